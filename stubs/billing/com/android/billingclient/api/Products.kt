/*
 * Stand-in for Google Play Billing's products, purchases and parameters (see BillingClient.kt).
 * Each parameter class is its own builder: newBuilder() makes one, the setters fill it, build()
 * answers it.
 */
package com.android.billingclient.api

class SkuDetails(
    val sku: String,
    val type: String,
    val title: String,
    val description: String,
    val price: String,
    val priceCurrencyCode: String
)

class ProductDetails(
    val productId: String,
    val productType: String,
    val title: String,
    val description: String,
    val subscriptionOfferDetails: MutableList<SubscriptionOfferDetails>?
) {
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase(
        val formattedPrice: String,
        val priceCurrencyCode: String,
        val billingPeriod: String,
        val billingCycleCount: Int
    )
}

class Purchase(val orderId: String?, val products: List<String>, val purchaseState: Int, val purchaseTime: Long) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class SkuDetailsParams private constructor() {
    var skusList: List<String> = emptyList(); private set
    var type = ""; private set
    fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }
    fun setType(type: String) = apply { this.type = type }
    fun build() = this

    companion object {
        fun newBuilder() = SkuDetailsParams()
    }
}

class QueryProductDetailsParams private constructor() {
    var productList: List<Product?> = emptyList(); private set
    fun setProductList(productList: List<Product?>) = apply { this.productList = productList }
    fun build() = this

    class Product private constructor() {
        var productId = ""; private set
        var productType = ""; private set
        fun setProductId(productId: String) = apply { this.productId = productId }
        fun setProductType(productType: String) = apply { this.productType = productType }
        /**
         * Here build() returns the builder itself and checks nothing, unlike Play Billing, whose
         * Product builder rejects a missing product ID or product type.
         */
        fun build() = this

        companion object {
            fun newBuilder() = Product()
        }
    }

    companion object {
        fun newBuilder() = QueryProductDetailsParams()
    }
}

class BillingFlowParams private constructor() {
    var skuDetails: SkuDetails? = null; private set
    var productDetailsParamsList: List<ProductDetailsParams?> = emptyList(); private set
    fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
    fun setProductDetailsParamsList(list: List<ProductDetailsParams?>) = apply { productDetailsParamsList = list }
    fun build() = this

    class ProductDetailsParams private constructor() {
        var productDetails: ProductDetails? = null; private set
        var offerToken: String? = null; private set
        fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
        fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
        /**
         * This build() accepts params with no ProductDetails set, unlike Play Billing, which
         * requires ProductDetails to build ProductDetailsParams.
         */
        fun build() = this

        companion object {
            fun newBuilder() = ProductDetailsParams()
        }
    }

    companion object {
        fun newBuilder() = BillingFlowParams()
    }
}
