/*
 * Drives MainActivity's first-launch and activation dialogs against a StubServer, which starts
 * before each test and stops after it. It then checks the tunnels, subscriptions, stored
 * credentials, toasts and selected tunnel left behind. Each test pumps the main looper through
 * pumpUntil or runOnMainLooper, so coroutine and dialog work finishes before the assertions run.
 * The cases are a login that adds two servers, destroying the screen during activation, an empty
 * login, a wrong password, and renewing a code that is already subscribed.
 */
package org.amnezia.awg.fragment

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.cevikvpn.app.R
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import java.time.Duration
import org.amnezia.awg.Application
import org.amnezia.awg.activity.MainActivity
import org.amnezia.awg.pauseFrames
import org.amnezia.awg.pumpUntil
import org.amnezia.awg.runOnMainLooper
import org.amnezia.awg.stubserver.StubServer
import org.amnezia.awg.util.ApiConfigFetcher
import org.amnezia.awg.util.CredentialsStore
import org.amnezia.awg.util.SubscriptionEntry
import org.amnezia.awg.util.SubscriptionStore
import org.amnezia.awg.util.TunnelImporter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        // Set before any activity is built in the test.
        pauseFrames()
        server = StubServer.start()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Starts the launcher with no tunnels and returns the first-launch dialog it shows. */
    private fun firstLaunchDialog(
        controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    ): Pair<MainActivity, FirstLaunchDialogFragment> {
        // controller defaults to a freshly set-up MainActivity; a test passes its own when it
        // needs to destroy the activity later.
        val activity = controller.get()
        // Moves the looper clock on by 3 s first, then polls until the fragment tagged
        // FirstLaunchDialog exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        pumpUntil("диалог первого запуска") {
            activity.supportFragmentManager.findFragmentByTag("FirstLaunchDialog") is FirstLaunchDialogFragment
        }
        val dialog = activity.supportFragmentManager.findFragmentByTag("FirstLaunchDialog") as FirstLaunchDialogFragment
        return activity to dialog
    }

    /**
     * Fields are found in the dialog's own view; !! fails the test at once if an id is absent.
     */
    private fun FirstLaunchDialogFragment.field(id: Int): TextInputEditText = requireDialog().findViewById(id)!!
    private fun FirstLaunchDialogFragment.applyButton(): Button = requireDialog().findViewById(R.id.cancelButton)!!

    /**
     * Sorted so the result can be compared with an ordered list whatever order the manager
     * returns; it is read inside runOnMainLooper.
     */
    private fun tunnelNames(): List<String> =
        runOnMainLooper { Application.getTunnelManager().getTunnels().map { it.name }.sorted() }

    @Test
    fun firstLaunchWithLoginAndPasswordAddsBothServers() {
        val (activity, dialog) = firstLaunchDialog()
        assertEquals("Активировать", dialog.applyButton().text.toString())

        dialog.field(R.id.loginEditText).setText("demo")
        dialog.field(R.id.passwordEditText).setText("demo123")
        dialog.applyButton().performClick()
        // Removal of the dialog fragment marks the end of activation.
        pumpUntil("закрытие диалога") { activity.supportFragmentManager.findFragmentByTag("FirstLaunchDialog") == null }

        // One tunnel per server, nl and de.
        assertEquals(listOf("Acme-DE", "Acme-NL"), tunnelNames())
        val subscriptions = SubscriptionStore.getAll()
        // Each subscription keeps its server, and the login typed in the dialog becomes its code.
        assertEquals(setOf("Acme-NL" to "nl", "Acme-DE" to "de"), subscriptions.map { it.tunnelName to it.server }.toSet())
        assertTrue(subscriptions.all { it.code == "demo" })
        // Credentials are stored per tunnel name as JSON holding the login and password typed.
        val creds = CredentialsStore.credsMap()
        for (name in listOf("Acme-NL", "Acme-DE")) {
            val json = JSONObject(creds.getValue(name))
            assertEquals("demo", json.getString("login"))
            assertEquals("demo123", json.getString("password"))
        }
        // Главный экран перечитывает список и показывает обе подписки
        val spinner = activity.findViewById<Spinner>(R.id.subscriptionSpinner)!!
        // The spinner's adapter fills asynchronously, so the test polls until it holds both
        // entries.
        pumpUntil("две подписки в списке") { spinner.adapter?.count == 2 }
    }

    @Test
    fun closingDuringActivationEndsItQuietly() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Its own controller, so that this activity can be paused, stopped and destroyed below.
        val (_, dialog) = firstLaunchDialog(controller)
        dialog.field(R.id.loginEditText).setText("demo")
        dialog.field(R.id.passwordEditText).setText("demo123")
        dialog.applyButton().performClick()
        // The screen and its dialog are destroyed while the dialog waits for the tunnels to appear.
        val added = "Серверы Нидерланды и Германия добавлены"
        // This toast appears once the tunnels exist while the dialog is still waiting, so
        // destroying right then exercises teardown during that wait.
        pumpUntil("ожидание туннелей") { ShadowToast.getTextOfLatestToast() == added }
        controller.pause().stop().destroy()
        // Two seconds of looper time let any late callbacks run after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals(added, ShadowToast.getTextOfLatestToast())
        // The toast is unchanged and no crash report file was written during teardown.
        assertFalse(File(Application.get().filesDir, "crash_report.txt").exists())
    }

    @Test
    fun emptyLoginIsRefused() {
        val (_, dialog) = firstLaunchDialog()
        // Clicked with both fields left empty.
        dialog.applyButton().performClick()
        assertEquals("Введите логин или код", dialog.field(R.id.loginEditText).error?.toString())
        // The button stays enabled, unlike a click that starts a request, which disables it as the
        // wrong-password test shows.
        assertTrue(dialog.applyButton().isEnabled)
    }

    @Test
    fun wrongPasswordShowsServerErrorAndRestoresButton() {
        // The expected text comes from calling the fetcher directly with the same wrong password,
        // so the server's message is not hard-coded.
        val expected = runOnMainLooper { ApiConfigFetcher.fetchConfig("demo", "wrong", 0, "nl") }
            .exceptionOrNull()?.message
        // A non-empty message keeps the toast comparison below meaningful.
        assertFalse(expected.isNullOrEmpty())
        val (_, dialog) = firstLaunchDialog()

        dialog.field(R.id.loginEditText).setText("demo")
        dialog.field(R.id.passwordEditText).setText("wrong")
        dialog.applyButton().performClick()
        // Disabled while the request runs.
        assertFalse(dialog.applyButton().isEnabled)
        // Enabled again once the failure has been handled.
        pumpUntil("кнопка снова доступна") { dialog.applyButton().isEnabled }

        // The toast shows the same message that the direct fetch failed with.
        assertEquals(expected, ShadowToast.getTextOfLatestToast())
        assertEquals("Активировать", dialog.applyButton().text.toString())
        // A failed activation creates no tunnel.
        assertTrue(tunnelNames().isEmpty())
    }

    @Test
    fun existingCodeOffersSwitchCancelAndRenewReplacesTunnels() {
        val code = "ACME-2024"
        // Подписка по коду уже есть: NL и DE
        runOnMainLooper {
            for (server in listOf("nl", "de")) {
                val text = ApiConfigFetcher.fetchConfig(code, "", 0, server).getOrThrow()
                val tunnel = TunnelImporter.importTunnelDirect(text) {}!!
                SubscriptionStore.addOrUpdate(SubscriptionEntry(code, tunnel.name, TunnelImporter.countryFromConfig(text), server))
                CredentialsStore.saveCredentials(tunnel.name, code, "")
            }
            SubscriptionStore.setSelectedTunnel("Acme-DE")
        }
        // The private keys are compared after renewal to show that each tunnel's config was
        // replaced.
        val keysBefore = privateKeys()
        assertEquals(setOf("Acme-NL", "Acme-DE"), keysBefore.keys)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Shows the activation dialog directly, without the first-launch path.
        ActivationDialogFragment().show(activity.supportFragmentManager, "ActivationDialog")
        pumpUntil("окно добавления подписки") {
            (activity.supportFragmentManager.findFragmentByTag("ActivationDialog") as? ActivationDialogFragment)?.dialog?.isShowing == true
        }
        val activation = activity.supportFragmentManager.findFragmentByTag("ActivationDialog") as ActivationDialogFragment
        // Код в другом регистре и с пробелами находит ту же подписку
        activation.requireDialog().findViewById<TextInputEditText>(R.id.loginEditText)!!.setText(" acme-2024 ")
        activation.requireDialog().findViewById<Button>(R.id.activateButton)!!.performClick()

        // The neutral button being shown means the already-subscribed dialog is up.
        pumpUntil("диалог уже добавленной подписки") {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_NEUTRAL)?.isShown == true
        }
        val subsDialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Positive switches, negative cancels and neutral renews; the labels are checked against
        // their string resources.
        assertEquals(activity.getString(R.string.subs_action_switch), subsDialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals(activity.getString(R.string.subs_action_cancel), subsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        assertEquals(activity.getString(R.string.subs_action_renew), subsDialog.getButton(DialogInterface.BUTTON_NEUTRAL).text.toString())

        subsDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // Renewal ends by removing the activation dialog fragment.
        pumpUntil("обновление и закрытие") { activity.supportFragmentManager.findFragmentByTag("ActivationDialog") == null }

        val keysAfter = privateKeys()
        assertEquals(keysBefore.keys, keysAfter.keys)
        // Each private key differs from its old value, so every config was swapped for a fresh one
        // and not kept.
        for (name in keysBefore.keys) assertNotEquals(keysBefore[name], keysAfter[name])
        assertEquals(setOf("Acme-NL" to "nl", "Acme-DE" to "de"), SubscriptionStore.getAll().map { it.tunnelName to it.server }.toSet())
        assertTrue(SubscriptionStore.getAll().all { it.code == code })
        // Credentials remain for exactly the two tunnels, with none left over.
        assertEquals(setOf("Acme-NL", "Acme-DE"), CredentialsStore.credsMap().keys)
        // The renewed tunnel of the matching entry (the code's first, NL) is selected
        assertEquals("Acme-NL", CredentialsStore.prefs().getString("selected_tunnel", null))
    }

    /**
     * Maps each tunnel name to its private key in base64; !! fails the test if a config does not
     * load.
     */
    private fun privateKeys(): Map<String, String> = runOnMainLooper {
        Application.getTunnelManager().getTunnels().associate { tunnel ->
            tunnel.name to tunnel.getConfigAsync()!!.getInterface().keyPair.privateKey.toBase64()
        }
    }
}
