/*
 * Checks the in-app purchase methods over the channel against the catalogue file that the system
 * property "billing.catalogue" names. Product lists come back as JSON after "success ". Purchase
 * updates arrive on the "iap" stream, which DartSide records with an "iap: " prefix.
 */
package app.iap

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.gson.Gson
import example.DartSide
import example.ExampleApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class IapTest {
    /**
     * Parses the JSON list after "success "; the cast is unchecked, so wrong element types fail
     * only when a value is read.
     */
    private fun products(reply: String) =
        Gson().fromJson(reply.removePrefix("success "), List::class.java) as List<Map<String, String>>

    @Test
    fun fetchProductsListsEachPricingPhase() {
        val maps = products(DartSide().call("fetchProducts", mapOf("productIds" to listOf("premium_monthly"))))
        // One map per pricing phase of the product: 0.00 for P1W, then 4.99 for P1M.
        assertEquals(listOf("0.00", "4.99"), maps.map { it["rawPrice"] })
        assertEquals(listOf("P1W", "P1M"), maps.map { it["billingPeriod"] })
        assertEquals("premium-monthly-trial", maps[0]["offerToken"])
    }

    @Test
    fun fetchProductsListsSkuDetailsWhenTheStoreLacksProductDetails() {
        // Writes a temporary copy of the catalogue with product details switched off and points
        // the property at it; the finally block restores the original path so later tests read the
        // normal file.
        val store = System.getProperty("billing.catalogue")
        val old = File.createTempFile("store", ".json").apply {
            writeText(File(store).readText().replace("\"productDetailsSupported\": true", "\"productDetailsSupported\": false"))
        }
        System.setProperty("billing.catalogue", old.path)
        try {
            val maps = products(DartSide().call("fetchProducts", mapOf("productIds" to listOf("remove_ads", "premium_monthly"))))
            // The answer lists premium_monthly before remove_ads, although they were asked for in
            // the other order.
            assertEquals(listOf("premium_monthly" to "4.99", "remove_ads" to "1.99"), maps.map { it["id"] to it["rawPrice"] })
            assertEquals("€", maps[1]["currencySymbol"])
        } finally {
            System.setProperty("billing.catalogue", store)
        }
    }

    @Test
    fun anUnpaidStoreOwnsNothingAndCancelsPurchases() {
        val dart = DartSide()
        // The first canMakePayments answers false and the third call answers true, so the answer
        // is not fixed for one DartSide.
        assertEquals("success false", dart.call("canMakePayments"))
        assertEquals("success false", dart.call("hasProduct", mapOf("productId" to "premium_monthly")))
        assertEquals("success true", dart.call("canMakePayments"))
        // An unknown id is refused with error code products_not_found and a null message.
        assertEquals("error products_not_found null", dart.call("purchase", mapOf("productId" to "nothing")))
        // The purchase call itself succeeds; its outcome, a cancellation with code 1, arrives
        // afterwards as the only stream event.
        assertEquals("success null", dart.call("purchase", mapOf("productId" to "premium_monthly", "offerToken" to "premium-monthly-trial")))
        assertEquals("iap: {\"status\":\"failed\",\"error\":\"1\",\"errorDescription\":\"USER_CANCELED\"}", dart.received.single())
    }

    @Test
    fun aDeliveredPurchaseReachesTheStream() {
        val dart = DartSide()
        // Reads private fields by name to reach the listener the billing client would call;
        // renaming iapMessageHandler, helper or purchasesListener breaks this test.
        val handler = getField<Any>(dart.plugin, "iapMessageHandler")
        val listener = getField<PurchasesUpdatedListener>(getField(handler, "helper"), "purchasesListener")
        // A result code of 0 with one purchased item becomes a "purchased" event carrying the
        // order id and the product id.
        listener.onPurchasesUpdated(BillingResult(0), listOf(Purchase("GPA.1", listOf("premium_monthly"), Purchase.PurchaseState.PURCHASED, 0)))
        val event = Gson().fromJson(dart.received.single().removePrefix("iap: "), Map::class.java)
        assertEquals(listOf("purchased", "GPA.1", "premium_monthly"), listOf(event["status"], event["purchaseId"], event["productId"]))
    }
}
