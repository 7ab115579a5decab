/*
 * Drives MainActivity's main screen under Robolectric with two tunnels and two subscription
 * entries, and a stub server that answers ping and config requests. Each test launches the
 * activity, then taps the big connect button or changes the spinner selection. It then moves the
 * paused main looper's clock in 250 ms steps through advance and waitUntil until tunnel states and
 * status texts match. The backend's reportsHandshake flag decides whether a raised tunnel ever
 * reaches the connected status, so a connect attempt can be held open, cancelled or pushed to
 * another preset. The view helpers need launch to have run first, because they read the activity
 * from controller.
 */
package org.amnezia.awg.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.cevikvpn.app.R
import java.io.BufferedReader
import java.io.StringReader
import java.time.Duration
import org.amnezia.awg.Application
import org.amnezia.awg.activity.MainActivity
import org.amnezia.awg.backend.StandInBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.crypto.KeyPair
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.pauseFrames
import org.amnezia.awg.runOnMainLooper
import org.amnezia.awg.stubserver.StubServer
import org.amnezia.awg.util.CredentialsStore
import org.amnezia.awg.util.SubscriptionEntry
import org.amnezia.awg.util.SubscriptionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnMainFragmentTest {
    private lateinit var server: StubServer
    /**
     * Null until launch runs, so tearDown only shuts down an activity when a test started one.
     */
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Tests compare this by identity with tunnels() to tell that the manager replaced the tunnel
     * rather than renaming it.
     */
    private lateinit var nl: ObservableTunnel
    private lateinit var de: ObservableTunnel

    /**
     * Re-read on each access; the cast throws if Application holds a backend of any other type.
     */
    private val backend get() = Application.getBackend() as StandInBackend

    @Before
    fun setUp() {
        pauseFrames()
        // Points the ping hosts and the config API at 127.0.0.1.
        server = StubServer.start()
        // The two tunnels differ only in endpoint host, and each config() call gets fresh key
        // pairs.
        nl = runOnMainLooper { Application.getTunnelManager().create("Acme-NL", config("vpn-node.example")) }
        de = runOnMainLooper { Application.getTunnelManager().create("Acme-DE", config("de.vpn-node.example")) }
        // Both entries share the code "ACME-2024" and map it to a tunnel name; the last field is
        // the country code that presetKey later combines with that code.
        SubscriptionStore.setAll(listOf(
            SubscriptionEntry("ACME-2024", "Acme-NL", "Нидерланды", "nl"),
            SubscriptionEntry("ACME-2024", "Acme-DE", "Германия", "de"),
        ))
        // The screen starts on Acme-NL, so the first tap acts on nl.
        SubscriptionStore.setSelectedTunnel("Acme-NL")
    }

    @After
    fun tearDown() {
        // The safe calls skip the activity when a test never called launch.
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    @Test
    fun connectsThroughConsentAndDisconnects() {
        val activity = launch()
        tap()
        // Refused consent: nothing comes up.
        val refused = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(refused)
        shadowOf(activity).receiveResult(refused.intent, Activity.RESULT_CANCELED, null)
        advance(Duration.ofSeconds(1))
        assertEquals(Tunnel.State.DOWN, nl.state)
        assertEquals("Отключено", text(R.id.tvConnectionStatus))

        tap()
        val granted = shadowOf(activity).nextStartedActivityForResult
        // Set before the OK result, so any prepare check after the grant finds consent already
        // given.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(granted.intent, Activity.RESULT_OK, null)
        // Connected alone is not enough; the wait also needs the traffic line to have been filled
        // in.
        waitUntil(Duration.ofSeconds(30)) {
            text(R.id.tvConnectionStatus) == "Подключено" && text(R.id.tvTrafficStats).isNotEmpty()
        }
        assertEquals(Tunnel.State.UP, nl.state)
        // The timer reads mm:ss, or hh:mm:ss with an hour field.
        assertTrue(text(R.id.tvConnectionTimer).matches(Regex("\\d\\d:\\d\\d(:\\d\\d)?")))

        tap()
        waitUntil(Duration.ofSeconds(10)) { nl.state == Tunnel.State.DOWN && text(R.id.tvConnectionStatus) == "Отключено" }
    }

    @Test
    fun secondTapCancelsConnect() {
        // With no handshake reported, the tunnel reaches UP while the status text stays on
        // connecting.
        backend.reportsHandshake = false
        ShadowVpnService.setPrepareResult(null)
        launch()
        tap()
        waitUntil(Duration.ofSeconds(5)) { nl.state == Tunnel.State.UP }
        // Status begins with the connecting text, since the tunnel is up but no handshake has
        // come.
        assertTrue(text(R.id.tvConnectionStatus).startsWith("Подключение"))

        // A second tap while still connecting cancels the attempt.
        tap()
        waitUntil(Duration.ofSeconds(10)) { nl.state == Tunnel.State.DOWN && text(R.id.tvConnectionStatus) == "Отключено" }
        // Another 30 s checks that nothing brings the tunnel back up after the cancel.
        advance(Duration.ofSeconds(30))
        assertEquals(Tunnel.State.DOWN, nl.state)
        assertNotEquals("Подключено", text(R.id.tvConnectionStatus))

        // Choosing another subscription during a connect ends it as well.
        tap()
        waitUntil(Duration.ofSeconds(5)) { nl.state == Tunnel.State.UP }
        // Picking the DE entry mid-connect must stop the attempt without raising de.
        selectInSpinner("🇩🇪 Германия")
        waitUntil(Duration.ofSeconds(10)) { nl.state == Tunnel.State.DOWN && text(R.id.tvConnectionStatus) == "Отключено" }
        advance(Duration.ofSeconds(30))
        assertEquals(listOf(Tunnel.State.DOWN, Tunnel.State.DOWN), listOf(nl.state, de.state))
        assertEquals("Отключено", text(R.id.tvConnectionStatus))
    }

    @Test
    fun blockedHandshakeFetchesAndTriesNextPreset() {
        // Credentials are saved so that a blocked handshake can lead to fetching another config
        // from the stub server.
        backend.reportsHandshake = false
        ShadowVpnService.setPrepareResult(null)
        CredentialsStore.saveCredentials("Acme-NL", "demo", "demo123")
        launch()
        tap()
        // Preset 0 gets four cycles of 20 s; then the tunnel is replaced by preset 1's config.
        waitUntil(Duration.ofSeconds(120)) { tunnels().none { it === nl } && tunnels().any { it.name == "Acme-NL" } }
        val next = tunnels().first { it.name == "Acme-NL" }
        // The replacement's Jc reads 5, not the 4 written by config(), which shows the fetched
        // config is in use.
        assertEquals("5", runOnMainLooper { next.getConfigAsync() }!!.`interface`.get("Jc"))

        // Turning handshakes on lets the replacement tunnel finish connecting.
        backend.reportsHandshake = true
        waitUntil(Duration.ofSeconds(30)) { text(R.id.tvConnectionStatus) == "Подключено" }
        assertEquals(Tunnel.State.UP, next.state)
        // The working preset index "1" is stored under the key built from the subscription code
        // and the country code.
        assertEquals("1", SubscriptionStore.lastPresetMap()[SubscriptionStore.presetKey("ACME-2024", "nl")])
    }

    @Test
    fun choosingSubscriptionTakesOldTunnelDown() {
        // nl is raised before launch, so the screen must open in the connected state.
        runOnMainLooper { Application.getTunnelManager().setTunnelState(nl, Tunnel.State.UP) }
        launch()
        val spinner = view<Spinner>(R.id.subscriptionSpinner)
        val items = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }
        // Each item starts with flag and country followed by " | "; the item list is the failure
        // message.
        assertTrue(items.toString(), items.any { it.startsWith("🇳🇱 Нидерланды | ") } && items.any { it.startsWith("🇩🇪 Германия | ") })
        assertEquals("Подключено", text(R.id.tvConnectionStatus))

        selectInSpinner("🇩🇪 Германия")
        waitUntil(Duration.ofSeconds(5)) { nl.state == Tunnel.State.DOWN && text(R.id.tvCountry) == "🇩🇪 Германия" }
        // The selection is kept in the CevikVPN_Prefs file under selected_tunnel.
        val prefs = Application.get().getSharedPreferences("CevikVPN_Prefs", Context.MODE_PRIVATE)
        assertEquals("Acme-DE", prefs.getString("selected_tunnel", null))
        // Choosing a subscription takes the old tunnel down but does not raise the new one.
        assertEquals(Tunnel.State.DOWN, de.state)
        assertEquals("Отключено", text(R.id.tvConnectionStatus))

        // A switch from the add-subscription dialog (new selection, then "tunnel_created") too.
        runOnMainLooper { Application.getTunnelManager().setTunnelState(de, Tunnel.State.UP) }
        waitUntil(Duration.ofSeconds(5)) { text(R.id.tvConnectionStatus) == "Подключено" }
        // The store is changed directly, then the fragment result is posted, in the order the
        // add-subscription dialog uses.
        SubscriptionStore.setSelectedTunnel("Acme-NL")
        controller!!.get().supportFragmentManager.setFragmentResult("tunnel_created", Bundle())
        waitUntil(Duration.ofSeconds(5)) { de.state == Tunnel.State.DOWN && text(R.id.tvCountry) == "🇳🇱 Нидерланды" }
        assertEquals(Tunnel.State.DOWN, nl.state)
        assertEquals("Отключено", text(R.id.tvConnectionStatus))
    }

    private fun selectInSpinner(prefix: String) {
        val spinner = view<Spinner>(R.id.subscriptionSpinner)
        // Selects the first item whose text starts with prefix; first throws when none matches.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString().startsWith(prefix) })
    }

    private fun launch(): MainActivity {
        // setup carries the activity through create, start and resume.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller = c
        // Both subscription entries are loaded once the spinner adapter holds two items.
        waitUntil(Duration.ofSeconds(5)) { view<Spinner>(R.id.subscriptionSpinner).adapter?.count == 2 }
        return c.get()
    }

    private fun tap() {
        view<View>(R.id.btnBigConnect).performClick()
        // 100 ms of looper time lets work posted by the click handler run.
        advance(Duration.ofMillis(100))
    }

    /**
     * Both !! throw when no activity was launched or the id is not in its layout.
     */
    private fun <T : View> view(id: Int): T = controller!!.get().findViewById<T>(id)!!

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun tunnels() = runOnMainLooper { Application.getTunnelManager().getTunnels() }

    /** Moves the paused main looper's clock on, letting background work finish between steps. */
    private fun advance(time: Duration) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = time
        while (!left.isNegative && !left.isZero) {
            // The last step is shortened; for 600 ms the steps are 250, 250 and 100.
            val step = if (left < STEP) left else STEP
            looper.idleFor(step)
            // Looper time does not move background threads, so a short real sleep gives them wall
            // time to finish.
            Thread.sleep(5)
            left = left.minus(step)
        }
        // Runs tasks that are due exactly at the final time.
        looper.idle()
    }

    /**
     * The condition is checked before each step; with a 5 s limit it is tried at 0, 250 ms and so
     * on up to 5000 ms, 21 times. At 5000 ms waited is no longer below the limit, so a false
     * condition then fails the assertion.
     */
    private fun waitUntil(limit: Duration, condition: () -> Boolean) {
        var waited = Duration.ZERO
        while (!condition()) {
            assertTrue("condition not met within $limit", waited < limit)
            advance(STEP)
            waited = waited.plus(STEP)
        }
    }

    /**
     * Each call makes fresh key pairs, so no two tunnels share keys; Jc 4 is the value the preset
     * test compares against.
     */
    private fun config(endpointHost: String): Config = Config.parse(BufferedReader(StringReader("""
        [Interface]
        PrivateKey = ${KeyPair().privateKey.toBase64()}
        Address = 10.8.0.2/32
        Jc = 4
        Jmin = 40
        Jmax = 70
        H1 = 1
        H2 = 2
        H3 = 3
        H4 = 4

        [Peer]
        PublicKey = ${KeyPair().publicKey.toBase64()}
        AllowedIPs = 0.0.0.0/0
        Endpoint = $endpointHost:51820
    """.trimIndent())))

    private companion object {
        // Step size shared by advance and waitUntil; waitUntil's limits count in whole steps.
        val STEP: Duration = Duration.ofMillis(250)
    }
}
