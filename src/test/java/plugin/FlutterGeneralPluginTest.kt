/*
 * Checks how the plugin routes "flutter_general" calls: an unclaimed method answers not
 * implemented, a configuration change keeps calls answered, and after detaching from the engine no
 * handler answers.
 */
package plugin

import example.DartSide
import example.ExampleApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class FlutterGeneralPluginTest {
    @Test
    fun routesCallsToTheFirstHandlerThatClaimsThem() {
        val dart = DartSide()
        // No handler claims getPlatformVersion, while canMakePayments is answered.
        assertEquals("not implemented", dart.call("getPlatformVersion"))
        assertEquals("success false", dart.call("canMakePayments"))
    }

    @Test
    fun callsAnswerAfterAConfigurationChange() {
        val dart = DartSide()
        dart.reattach()
        assertEquals("success false", dart.call("hasProduct", mapOf("productId" to "remove_ads")))
    }

    @Test
    fun detachingFromTheEngineDropsTheChannel() {
        val dart = DartSide()
        dart.plugin.onDetachedFromEngine(dart.engineBinding)
        // After detaching, a formerly claimed method gets the same reply as an unclaimed one.
        assertEquals("not implemented", dart.call("canMakePayments"))
    }
}
