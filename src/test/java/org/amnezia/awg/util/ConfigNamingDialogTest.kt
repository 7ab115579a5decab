/*
 * Checks the naming-dialog path of TunnelImporter.importTunnel, which is given a fragment manager
 * and config text. A dialog fragment appears whose name field filters characters as they are
 * typed. A name already in use keeps the dialog open with an error on the field, while a free name
 * creates the tunnel, shows a success toast and closes the dialog. The test creates "taken" first,
 * then clicks the dialog's buttons and pumps the main looper until each effect shows.
 */
package org.amnezia.awg.util

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.cevikvpn.app.R
import com.google.android.material.textfield.TextInputLayout
import java.io.ByteArrayInputStream
import org.amnezia.awg.Application
import org.amnezia.awg.config.Config
import org.amnezia.awg.crypto.KeyPair
import org.amnezia.awg.fragment.ConfigNamingDialogFragment
import org.amnezia.awg.pumpUntil
import org.amnezia.awg.runOnMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfigNamingDialogTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The text ends in a newline, and the keys are fresh for each test class instance.
     */
    private val configText = """
        [Interface]
        PrivateKey = ${KeyPair().privateKey.toBase64()}
        Address = 10.8.0.2/32

        [Peer]
        PublicKey = ${KeyPair().publicKey.toBase64()}
        AllowedIPs = 0.0.0.0/0
        Endpoint = vpn-node.example:51820
    """.trimIndent() + "\n"

    private fun tunnelNames() = runOnMainLooper { Application.getTunnelManager().getTunnels().map { it.name } }

    @Test
    fun namingDialogCreatesTheTunnelUnderTheTypedName() {
        runOnMainLooper {
            // Made beforehand so that typing "taken" later clashes with an existing tunnel.
            Application.getTunnelManager().create("taken", Config.parse(ByteArrayInputStream(configText.toByteArray())))
        }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val messages = ArrayList<String?>()

        // The callback collects messages; none are expected, because success is shown as a toast.
        TunnelImporter.importTunnel(activity.supportFragmentManager, configText) { messages.add(it) }
        // Idling lets the dialog fragment be added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<ConfigNamingDialogFragment>().single()
        val dialog = fragment.dialog as AlertDialog
        val layout = dialog.findViewById<TextInputLayout>(R.id.tunnel_name_text_layout)!!
        val nameText = layout.editText!!

        // The name filter drops characters a tunnel name can't have.
        nameText.setText("my tunnel/1")
        // The space and the slash are dropped as the text is set.
        assertEquals("mytunnel1", nameText.text.toString())

        // A taken name keeps the dialog open and shows the error on the field.
        nameText.setText("taken")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The error appears only after the create attempt completes, so the looper is pumped until
        // it shows.
        pumpUntil("the error") { layout.error != null }
        assertEquals(
            context.getString(R.string.import_error, context.getString(R.string.tunnel_error_already_exist, "taken")),
            layout.error.toString()
        )
        // The failed name leaves the fragment added, so the user can type again.
        assertTrue(fragment.isAdded)

        nameText.setText("office")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pumpUntil("the dialog to close") { !fragment.isAdded }

        // Sorted because the manager's list order is not what this test checks.
        assertEquals(listOf("office", "taken"), tunnelNames().sorted())
        assertEquals(context.getString(R.string.import_success, "office"), ShadowToast.getTextOfLatestToast())
        assertTrue(messages.isEmpty())
        assertFalse(dialog.isShowing)
    }
}
