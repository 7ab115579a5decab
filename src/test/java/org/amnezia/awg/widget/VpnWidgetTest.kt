/*
 * Checks the home-screen widget together with ToggleActivity. Placing a widget runs the provider's
 * onUpdate. Each ToggleActivity launch switches the first tunnel, asking for VPN consent when
 * needed, and then finishes. After each step the widget's status text and background resource are
 * read back through Robolectric's AppWidgetManager shadow.
 */
package org.amnezia.awg.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.cevikvpn.app.R
import java.io.BufferedReader
import java.io.StringReader
import java.time.Duration
import org.amnezia.awg.Application
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.crypto.KeyPair
import org.amnezia.awg.pumpUntil
import org.amnezia.awg.runOnMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnWidgetTest {
    /**
     * A getter, so each use reads the current Application instance.
     */
    private val app get() = Application.get()

    /** Places one widget of the provider; Robolectric calls its onUpdate. */
    private fun placeWidget(): Int =
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(VpnWidgetProvider::class.java, R.layout.widget_vpn)

    /**
     * Reads the widget's current view each call, so it shows the latest update.
     */
    private fun status(widgetId: Int): String =
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
            .findViewById<TextView>(R.id.widgetStatus)!!.text.toString()

    /**
     * createdFromResId is the drawable resource that set the button background, compared against
     * the on and off drawables.
     */
    private fun background(widgetId: Int): Int =
        shadowOf(
            shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
                .findViewById<ImageView>(R.id.widgetButton)!!.background
        ).createdFromResId

    /**
     * setup runs the activity through create, start and resume.
     */
    private fun toggle(): ToggleActivity = Robolectric.buildActivity(ToggleActivity::class.java).setup().get()

    /** Answers the consent request that [activity] made; it closes once that is handled. */
    private fun answerConsent(activity: ToggleActivity, resultCode: Int) {
        // The activity must have asked for consent and still be open waiting for the answer.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertTrue(request != null && !activity.isFinishing)
        shadowOf(activity).receiveResult(request.intent, resultCode, null)
        pumpUntil("активность закрылась") { activity.isFinishing }
    }

    @Test
    fun toggleActivitySwitchesFirstTunnelAndWidgetShowsIt() {
        val config = "[Interface]\nPrivateKey = ${KeyPair().privateKey.toBase64()}\nAddress = 10.8.0.2/32\n\n" +
            "[Peer]\nPublicKey = ${KeyPair().publicKey.toBase64()}\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n"
        val tunnel = runOnMainLooper {
            Application.getTunnelManager().create("Acme-NL", Config.parse(BufferedReader(StringReader(config))))
        }
        val widgetId = placeWidget()
        pumpUntil("виджет после onUpdate") { status(widgetId) == "Отключено" }
        assertEquals(R.drawable.widget_bg_off, background(widgetId))

        // No consent yet: a refusal connects nothing, a grant connects.
        answerConsent(toggle(), Activity.RESULT_CANCELED)
        assertEquals(Tunnel.State.DOWN, tunnel.state)
        assertEquals("Отключено", status(widgetId))
        answerConsent(toggle(), Activity.RESULT_OK)
        pumpUntil("туннель поднят") { tunnel.state == Tunnel.State.UP && status(widgetId) == "Подключено" }
        assertEquals(R.drawable.widget_bg_on, background(widgetId))

        // With consent already granted, this launch makes no request; it takes the tunnel down and
        // finishes.
        val off = toggle()
        pumpUntil("туннель опущен") { tunnel.state == Tunnel.State.DOWN && status(widgetId) == "Отключено" && off.isFinishing }
        assertEquals(R.drawable.widget_bg_off, background(widgetId))
    }

    @Test
    fun toggleWithoutTunnelsChangesNothing() {
        val widgetId = placeWidget()
        pumpUntil("виджет после onUpdate") { status(widgetId) == "Отключено" }

        // With no tunnels the activity finishes by itself without a consent request.
        val activity = Robolectric.buildActivity(ToggleActivity::class.java).setup().get()
        pumpUntil("активность закрылась") { activity.isFinishing }
        // Another second of looper time checks that no late update changes the widget.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Отключено", status(widgetId))
        assertTrue(runOnMainLooper { Application.getTunnelManager().getTunnels() }.isEmpty())
    }
}
