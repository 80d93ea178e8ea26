/*
 * Routes Flutter method-channel calls for in-app purchases to one IapHelper built from the
 * activity and the event stream. The three async methods run in the given coroutine scope, call
 * connect first whenever isConnected is false, and then query products, check ownership or start a
 * billing flow. Most replies go back through a child coroutine on Dispatchers.Main, because a
 * Flutter result must be answered on the main thread. The products_not_found error is the
 * exception: it is sent straight from the scope's coroutine. canMakePayments replies at once from
 * the connection flag and never connects.
 */
package app.iap

import android.app.Activity
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails
import com.google.gson.Gson
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Currency

/**
 * A single helper is created per handler, so every call shares its connection state.
 */
class IAPMessageHandler(activity: Activity, private val scope: CoroutineScope, stream: EventStreamHandler) {
    private val helper = IapHelper(activity, stream)

    /**
     * Returns true for the four handled method names and false for any other, so the caller can
     * route it elsewhere.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result): Boolean {
        when (call.method) {
            "fetchProducts" -> {
                // If productIds is absent, let skips the body, yet true is still returned and the
                // result is never answered.
                call.argument<List<String>>("productIds")?.let {
                    scope.launch {
                        if (!helper.isConnected) {
                            helper.connect()
                        }
                        val products = helper.requestProducts(it)
                        val maps = mutableListOf<Map<String, String>>()
                        if (products.isNotEmpty()) {
                            // The first element's type picks the branch, and the whole list is
                            // then cast to that type.
                            if (products.first() is SkuDetails) {
                                val skuDetailsList = products as List<SkuDetails>
                                skuDetailsList.forEach { skuDetails ->
                                    val currencySymbol = Currency.getInstance(skuDetails.priceCurrencyCode).symbol
                                    maps.add(
                                        mapOf(
                                            "id" to skuDetails.sku,
                                            "title" to skuDetails.title,
                                            "description" to skuDetails.description,
                                            "currencySymbol" to currencySymbol,
                                            "rawPrice" to skuDetails.price
                                                .replace(currencySymbol, "").trim()
                                        )
                                    )
                                }
                            } else {
                                // Any non-SkuDetails list is handled as subscription
                                // ProductDetails.
                                val subDetailsList = products as List<ProductDetails>
                                subDetailsList.forEach { subDetails ->
                                    val offerDetails: MutableList<ProductDetails.SubscriptionOfferDetails> =
                                        subDetails.subscriptionOfferDetails!!
                                    offerDetails.forEach { offerDetail ->
                                        val pricingPhaseList: List<ProductDetails.PricingPhase> =
                                            offerDetail.pricingPhases.pricingPhaseList
                                        // Each pricing phase becomes its own map, so one offer
                                        // with a trial phase and a recurring phase yields two
                                        // entries that share id and offerToken.
                                        pricingPhaseList.forEach { pricingPhase ->
                                            val currencySymbol = Currency.getInstance(pricingPhase.priceCurrencyCode).symbol
                                            val rawPrice = pricingPhase.formattedPrice.replace(currencySymbol, "").trim()
                                            maps.add(
                                                mapOf(
                                                    "id" to subDetails.productId,
                                                    "offerToken" to offerDetail.offerToken,
                                                    "title" to subDetails.title,
                                                    "description" to subDetails.description,
                                                    "currencySymbol" to currencySymbol,
                                                    "rawPrice" to rawPrice,
                                                    "billingPeriod" to pricingPhase.billingPeriod,
                                                    "billingCycleCount" to pricingPhase.billingCycleCount.toString(),
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        launch(Dispatchers.Main) {
                            result.success(
                                Gson().toJson(
                                    maps
                                )
                            )
                        }
                    }
                }

                return true
            }
            "hasProduct" -> {
                // A missing productId leaves the call unanswered, as with fetchProducts.
                call.argument<String>("productId")?.let {
                    scope.launch {
                        if (!helper.isConnected) {
                            helper.connect()
                        }
                        val hasProduct = helper.hasProduct(it)
                        launch(Dispatchers.Main) {
                            result.success(hasProduct)
                        }
                    }
                }

                return true
            }
            "purchase" -> {
                call.argument<String>("productId")?.let {
                    scope.launch {
                        if (!helper.isConnected) {
                            helper.connect()
                        }
                        // The same product query is reused with a single id, so the billing flow
                        // starts from freshly fetched details.
                        val products = helper.requestProducts(listOf(it))
                        if (products.isEmpty()) {
                            result.error("products_not_found", null, null)
                            return@launch
                        }
                        // The offer token may be null when the caller omits it, and it is passed
                        // to the helper unchanged.
                        val offerToken = call.argument<String>("offerToken")
                        // Only the first returned product is used, and its response code decides
                        // the reply below.
                        val code = helper.launchBillingFlow(products[0]!!, offerToken)

                        launch(Dispatchers.Main) {
                            // 0 is the billing library's OK response code
                            if (code == 0) {
                                result.success(null)
                            } else {
                                // Any non-zero code becomes the error code string; for example, 7
                                // is sent as "7".
                                result.error(code.toString(), null, null)
                            }
                        }
                    }
                }

                return true
            }

            "canMakePayments" -> {
                // Because this branch never connects, it reports false until another call has
                // connected the helper.
                result.success(helper.isConnected)
                return true
            }

            else -> return false
        }
    }
}
