/*
 * Stand-in for Google Play Billing's client (not served here; billing is a service that is not
 * rebuilt). Connection succeeds; the store is unpaid: no purchase is owned, and a billing flow ends
 * with the user cancelling. Products come from the catalogue file that the system property
 * "billing.catalogue" names (none when it is unset), read once when the client is built.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.io.File

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    internal val catalogue = Catalogue.load()

    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    fun startConnection(listener: BillingClientStateListener) =
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))

    /** Only the product details feature ("fff") is known, supported as the catalogue says. */
    fun isFeatureSupported(feature: String) = BillingResult(
        if (feature == "fff" && catalogue.productDetailsSupported) BillingResponseCode.OK
        else BillingResponseCode.FEATURE_NOT_SUPPORTED
    )

    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), emptyList())

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        Handler(Looper.getMainLooper()).post {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) = ProductDetailsResult(
    BillingResult(BillingClient.BillingResponseCode.OK),
    catalogue.products.filter { entry ->
        params.productList.any { it?.productId == entry.productId && it.productType == entry.productType }
    }.map { ProductDetails(it.productId, it.productType, it.title, it.description, it.subscriptionOfferDetails) }
)

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams) = SkuDetailsResult(
    BillingResult(BillingClient.BillingResponseCode.OK),
    catalogue.products.filter { it.productId in params.skusList && it.productType == params.type }
        .map { SkuDetails(it.productId, it.productType, it.title, it.description, it.price, it.priceCurrencyCode) }
)

/** The store's catalogue, read with Gson from the file that "billing.catalogue" names. */
internal class Catalogue(val productDetailsSupported: Boolean, val products: List<Entry>) {
    class Entry(
        val productId: String,
        val productType: String,
        val title: String,
        val description: String,
        val price: String,
        val priceCurrencyCode: String,
        val subscriptionOfferDetails: MutableList<ProductDetails.SubscriptionOfferDetails>?
    )

    companion object {
        fun load(): Catalogue = System.getProperty("billing.catalogue")
            ?.let { Gson().fromJson(File(it).readText(), Catalogue::class.java) }
            ?: Catalogue(false, emptyList())
    }
}
