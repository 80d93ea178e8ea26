/*
 * Wraps a Google Play BillingClient built on the given activity so that it can be used from
 * coroutines, and reports purchase outcomes as JSON strings through the event stream's sink.
 * connect must finish successfully before the query and purchase methods are useful. It resumes
 * with a Result and sets the connected flag, which the disconnect callback clears again.
 * requestProducts returns ProductDetails or SkuDetails objects, depending on a feature check, and
 * callers hand one of them back to launchBillingFlow. The outcome of that purchase does not come
 * back from the call; it arrives later at the single listener registered when the client is built.
 */
package app.iap

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.querySkuDetails
import com.google.gson.Gson
import java.util.ArrayList
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class IapHelper(private val activity: Activity, private val stream: EventStreamHandler) {

    // Gere l'état du client
    private var connected = false
    val isConnected: Boolean
        get() = connected


    /**
     * Registered on the client at build time, so it receives the result of every flow started by
     * launchBillingFlow. Each purchase becomes one JSON event such as
     * {"status":"purchased","purchaseId":...,"productId":...,"transactionDate":...}.
     */
    private val purchasesListener: PurchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult, purchases ->
                val encoder = Gson()
                // A null purchase list with an OK code also takes the error branch, and is
                // reported with error "0" and description "OK".
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                                purchases != null
                ) {
                    // On boucle si plusieurs achats arrivent en même temps
                    for (purchase in purchases) {

                        // Formatage
                        val data =
                                mapOf(
                                        "status" to purchaseStateName(purchase.purchaseState),
                                        "purchaseId" to purchase.orderId,
                                        "productId" to purchase.products[0],
                                        "transactionDate" to Date(purchase.purchaseTime).toString()
                                )

                        // Envoi
                        stream.getSink()?.success(encoder.toJson(data))
                    }
                } else {
                    // Gestion des erreurs (annulé, déjà possédé, etc.)
                    val errorData =
                            mapOf(
                                    "status" to "failed",
                                    "error" to billingResult.responseCode.toString(),
                                    "errorDescription" to
                                            billingResponseName(billingResult.responseCode)
                            )
                    // When getSink() returns null the safe call skips the send, so the event is
                    // simply dropped.
                    stream.getSink()?.success(encoder.toJson(errorData))
                }
            }

    /**
     * Pending purchases are enabled so that purchases in the PENDING state also reach the
     * listener, which reports them as "purchasing".
     */
    private var billingClient =
            BillingClient.newBuilder(activity)
                    .setListener(purchasesListener) // ECOUTE GLOBALE
                    .enablePendingPurchases()
                    .build()

    /**
     * Suspends until the setup callback fires. A non-OK setup resumes with a failure Result rather
     * than throwing, so callers must check the Result.
     */
    suspend fun connect(): Result<String> {
        return suspendCoroutine { continuation ->
            billingClient.startConnection(
                    object : BillingClientStateListener {
                        // Only this callback resumes the continuation. A continuation can be
                        // resumed just once, so the disconnect callback must never touch it.
                        override fun onBillingSetupFinished(result: BillingResult) {
                            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                continuation.resume(Result.success("ok"))
                                setConnected(true)

                            } else {
                                continuation.resume(
                                        Result.failure(Exception("Could not connect to billing"))
                                )
                            }
                        }

                        // This only clears the flag and does nothing to reconnect. Calling connect
                        // again is the only way in this class to get back to connected being true.
                        override fun onBillingServiceDisconnected() {
                            Log.d("IAP", "Disconnected of billing")
                            setConnected(false)
                        }
                    }
            )
        }
    }

    /**
     * Turns a billing response code into the name sent as errorDescription. For example, a user
     * cancel with code 1 gives "USER_CANCELED", and any code outside -3..8 gives "unknown".
     */
    private fun billingResponseName(code: Int): String {
        return when (code) {
            -3 -> "SERVICE_TIMEOUT"
            -2 -> "FEATURE_NOT_SUPPORTED"
            -1 -> "SERVICE_DISCONNECTED"
            0 -> "OK"
            1 -> "USER_CANCELED"
            2 -> "SERVICE_UNAVAILABLE"
            3 -> "BILLING_UNAVAILABLE"
            4 -> "ITEM_UNAVAILABLE"
            5 -> "DEVELOPER_ERROR"
            6 -> "ERROR"
            7 -> "ITEM_ALREADY_OWNED"
            8 -> "ITEM_NOT_OWNED"
            else -> "unknown"
        }
    }

    /**
     * Runs both purchase queries at once inside coroutineScope, so an exception in one cancels the
     * other. The fold is true only if some purchase is PURCHASED and lists sku. For example, with
     * INAPP [A purchased], SUBS [B pending] and sku B, the result is false.
     */
    suspend fun hasProduct(sku: String?): Boolean {
        return coroutineScope {
            val jobs =
                    listOf(
                            async { queryInAppPurchases() },
                            async { querySubsPurchases() }
                    )
            val allPurchases = jobs.awaitAll().flatten()
            allPurchases.fold(false) { acc, p ->
                acc ||
                        (p.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                p.products.contains(sku))
            }
        }
    }

    /**
     * A non-OK result is logged and turned into an empty list. hasProduct therefore cannot tell
     * "nothing owned" apart from "query failed".
     */
    private suspend fun queryInAppPurchases(): List<Purchase> {
        return suspendCoroutine { continuation ->
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, purchaseListResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    continuation.resume(purchaseListResult)
                } else {
                    Log.e("IAP", "Could not fetch INAPP purchases")
                    continuation.resume(ArrayList())
                }
            }
        }
    }

    /**
     * Works the same way as the in-app query, but for subscriptions, with the same empty-list
     * result on failure.
     */
    private suspend fun querySubsPurchases(): List<Purchase> {
        return suspendCoroutine { continuation ->
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchaseListResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    continuation.resume(purchaseListResult)
                } else {
                    Log.e("IAP", "Could not fetch SUBS purchases")
                    continuation.resume(ArrayList())
                }
            }
        }
    }


    /**
     * Returns List<Any?> because its elements are ProductDetails in one branch and SkuDetails in
     * the other. They must be passed to launchBillingFlow unchanged, since that method picks its
     * path from the runtime type.
     */
    private suspend fun querySkuDetails(skus: List<String>, skuType: String): List<Any?> {
        // Si la feature est supportée, on passe par ProductDetails
        if (billingClient.isFeatureSupported("fff").responseCode == BillingClient.BillingResponseCode.OK) {
            val productList: MutableList<QueryProductDetailsParams.Product?> = ArrayList()

            // Each id becomes one product entry, all with the same type, so one call covers a
            // single product type.
            for (sku in skus) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(skuType)
                                .build()
                )
            }

            val paramsBuilder = QueryProductDetailsParams.newBuilder().setProductList(productList)

            // The suspending queryProductDetails extension waits for the library's callback. A
            // null details list becomes an empty list.
            val queryResult = billingClient.queryProductDetails(paramsBuilder.build())
           return queryResult.productDetailsList ?: emptyList<Any?>()
        } else {
            // Fallback pour les anciennes versions
            val skuDetailsParams =
                    com.android.billingclient.api.SkuDetailsParams.newBuilder()
                            .setSkusList(skus)
                            .setType(skuType)
                            .build()

            // The older SkuDetails query handles the same ids and type when the feature check
            // fails, and likewise maps a null list to empty.
            val skuResult = billingClient.querySkuDetails(skuDetailsParams)
           return skuResult.skuDetailsList ?: emptyList<Any?>()
        }
    }

    /**
     * Only PURCHASED and PENDING have names here; every other state value falls through to
     * "unknown".
     */
    private fun purchaseStateName(state: Int): String {
        when (state) {
            Purchase.PurchaseState.PURCHASED -> return "purchased"
            Purchase.PurchaseState.PENDING -> return "purchasing"
        }

        return "unknown"
    }


    /**
     * Each id is looked up under both SUBS and INAPP at the same time. Subscription details come
     * first in the result, followed by in-app ones.
     */
    suspend fun requestProducts(skus: List<String>): List<Any?> {
        return coroutineScope {
            val jobs =
                    listOf(
                            async { querySkuDetails(skus, BillingClient.SkuType.SUBS) },
                            async { querySkuDetails(skus, BillingClient.SkuType.INAPP) }
                    )
            jobs.awaitAll().flatten()
        }
    }

    /**
     * Returns only the immediate response code of opening the purchase screen. The purchase result
     * reaches purchasesListener later. Any elem that is not a SkuDetails is cast to
     * ProductDetails, and that cast throws if it is neither type.
     */
    fun launchBillingFlow(elem: Any, offerToken: String?): Int {
        // elem est un SkuDetails ou un ProductDetail venant de la liste
        val resultCode =
                if (elem is SkuDetails) {
                    val billingFlowParams =
                            BillingFlowParams.newBuilder().setSkuDetails(elem).build()

                    val response =
                            billingClient.launchBillingFlow(activity, billingFlowParams)
                    response.responseCode
                } else {
                    val productDetailsParamsList: MutableList<BillingFlowParams.ProductDetailsParams?> =
                            ArrayList()

                    // The offer token chooses which offer of the ProductDetails is bought; it
                    // comes from that product's offer data.
                    if (offerToken != null) {
                        productDetailsParamsList.add(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(elem as ProductDetails)
                                        .setOfferToken(offerToken)
                                        .build()
                        )
                    }

                    val billingFlowParams =
                            BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build()

                    val response =
                            billingClient.launchBillingFlow(activity, billingFlowParams)
                    response.responseCode
                }

        return resultCode
    }

    /**
     * Public, so code outside the class can also change the flag that isConnected reports.
     */
    fun setConnected(connected: Boolean) {
        this.connected = connected
    }
}
