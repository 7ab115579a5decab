/*
 * Opens TunnelEditorFragment on an imported tunnel named home inside a plain AppCompatActivity,
 * then drives the form through its bindings. It covers showing, copying and generating keys,
 * renaming and adding peers, refused saves, and the excluded-applications picker. openEditor
 * creates the tunnel, adds the fragment with the tunnel's name as its argument and waits until the
 * binding holds a config. save clicks the save button and waits for the fragment to be removed.
 * Results are read back from the tunnel's .conf file in filesDir, from the tunnel manager, and
 * from the subscription and credential stores.
 */
package org.amnezia.awg.fragment

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.cevikvpn.app.R
import java.io.ByteArrayInputStream
import java.io.File
import org.amnezia.awg.Application
import org.amnezia.awg.config.Config
import org.amnezia.awg.crypto.KeyPair
import org.amnezia.awg.databinding.TunnelEditorFragmentBinding
import org.amnezia.awg.databinding.TunnelEditorPeerBinding
import org.amnezia.awg.pumpUntil
import org.amnezia.awg.runOnMainLooper
import org.amnezia.awg.util.CredentialsStore
import org.amnezia.awg.util.SubscriptionEntry
import org.amnezia.awg.util.SubscriptionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TunnelEditorFragmentTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    // RFC 7748 section 6.1, Alice's key pair.
    private val privateKey = "dwfdEzIKpN08UxAdMmUyMz8GB5lxoQdroFr5aF10XLh="
    /**
     * The public key that matches privateKey; the form's public key field is checked against it.
     */
    private val publicKey = "hSDwCYkwp1R0i33ctD73Wg2/Og0mOBr066SpjqqbTmo="
    /**
     * A fresh random peer key each run; only its base64 text is used.
     */
    private val peerKey = KeyPair().publicKey.toBase64()

    /**
     * trimIndent removes the final blank line, so a newline is appended to end the text with one.
     */
    private val configText = """
        [Interface]
        PrivateKey = $privateKey
        Address = 10.8.0.2/32
        DNS = 1.1.1.1
        MTU = 1420
        Jc = 4
        Jmin = 40
        Jmax = 70

        [Peer]
        PublicKey = $peerKey
        AllowedIPs = 0.0.0.0/0
        Endpoint = vpn-node.example:51820
    """.trimIndent() + "\n"

    private fun parse(text: String) = Config.parse(ByteArrayInputStream(text.toByteArray()))

    /**
     * Runs only the tasks already due on the main looper; anything delayed needs pumpUntil, which
     * moves the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Imports the tunnel "home" and opens the editor on it in a plain activity. */
    private fun openEditor(): TunnelEditorFragment {
        // The tunnel must exist before the fragment looks it up by name.
        runOnMainLooper { Application.getTunnelManager().create("home", parse(configText)) }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The editor takes its tunnel from the tunnel_name argument.
        val fragment = TunnelEditorFragment().apply { arguments = Bundle().apply { putString("tunnel_name", "home") } }
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment)
            .addToBackStack(null)
            .commit()
        // The config arrives asynchronously; binding.mConfig is set once it has loaded.
        pumpUntil("the config to be bound") { fragment.binding?.mConfig != null }
        // A final idle drains the work queued while the config was bound.
        idle()
        return fragment
    }

    /**
     * Parses the file named after the tunnel, which is where the tests expect a save to land.
     */
    private fun savedConfig(name: String): Config = File(context.filesDir, "$name.conf").inputStream().use { Config.parse(it) }

    private fun save(fragment: TunnelEditorFragment) {
        fragment.binding!!.root.findViewById<View>(R.id.save_button).performClick()
        // A successful save closes the editor; a refused one leaves it added.
        pumpUntil("the editor to close") { !fragment.isAdded }
    }

    /**
     * Depth-first search of the view tree for the first view whose content description matches; it
     * is used to reach the generate-key icon inside the key field's layout.
     */
    private fun findByContentDescription(view: View, description: String): View? {
        if (view.contentDescription?.toString() == description) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findByContentDescription(view.getChildAt(i), description)?.let { return it }
            }
        }
        return null
    }

    /**
     * Each peer row keeps its binding in its tag; index follows the order of peersLayout's
     * children.
     */
    private fun peer(binding: TunnelEditorFragmentBinding, index: Int) =
        binding.peersLayout.getChildAt(index).tag as TunnelEditorPeerBinding

    @Test
    fun editAndSave() {
        // A subscription, the selection and credentials all under home, so the test can check that
        // the rename moves all three.
        SubscriptionStore.addOrUpdate(SubscriptionEntry("ACME-2024", "home", "Нидерланды", "nl"))
        SubscriptionStore.setSelectedTunnel("home")
        CredentialsStore.saveCredentials("home", "demo", "demo123")
        val fragment = openEditor()
        val binding = fragment.binding!!

        // The form shows the imported config.
        assertEquals("home", binding.interfaceNameText.text.toString())
        assertEquals("1420", binding.mtuText.text.toString())
        assertEquals("10.8.0.2/32", binding.addressesLabelText.text.toString())
        // The key is present as text but masked by the transformation method checked below.
        assertEquals(privateKey, binding.privateKeyText.text.toString())
        assertEquals(publicKey, binding.publicKeyText.text.toString())
        assertEquals(context.getString(R.string.all_applications), binding.setExcludedApplications.text.toString())
        assertEquals(1, binding.peersLayout.childCount)
        assertEquals("vpn-node.example:51820", peer(binding, 0).endpointText.text.toString())

        // A tap on the public key copies it.
        binding.publicKeyText.performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is read back from the system clipboard.
        assertEquals(publicKey, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // The private key is masked until the prompt succeeds.
        assertTrue(binding.privateKeyText.transformationMethod is PasswordTransformationMethod)
        // The click only starts the prompt; the key stays masked until authentication succeeds.
        binding.privateKeyText.performClick()
        idle()
        assertTrue(binding.privateKeyText.transformationMethod is PasswordTransformationMethod)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        // A null transformation method means the key is shown in plain text.
        assertNull(binding.privateKeyText.transformationMethod)

        // The new-key icon changes both keys.
        findByContentDescription(binding.privateKeyTextLayout, context.getString(R.string.editor_generate_key))!!.performClick()
        idle()
        val newPrivateKey = binding.privateKeyText.text.toString()
        assertNotEquals(privateKey, newPrivateKey)
        // The form and the InterfaceProxy hold the same new key.
        assertEquals(newPrivateKey, binding.mConfig!!.interface_.privateKey)
        // The expected public key is derived from the new private key, so the one shown must match
        // it.
        val newPublicKey = KeyPair(org.amnezia.awg.crypto.Key.fromBase64(newPrivateKey)).publicKey.toBase64()
        assertEquals(newPublicKey, binding.publicKeyText.text.toString())

        // Rename, edit the MTU and the peer's endpoint, add a peer and fill it in.
        binding.interfaceNameText.setText("office")
        binding.mtuText.setText("1280")
        peer(binding, 0).endpointText.setText("de.vpn-node.example:443")
        // Adds an empty peer row, which is filled in below.
        binding.addPeerButton.performClick()
        idle()
        assertEquals(2, binding.peersLayout.childCount)
        val secondKey = KeyPair().publicKey.toBase64()
        peer(binding, 1).publicKeyText.setText(secondKey)
        peer(binding, 1).allowedIpsText.setText("10.9.0.0/24")
        // Lets the text watchers and bindings settle before saving.
        idle()

        save(fragment)

        // The rename deletes the old file and writes the config under the new name.
        assertTrue(!File(context.filesDir, "home.conf").exists())
        val saved = savedConfig("office")
        assertEquals("1280", saved.`interface`.get("MTU"))
        assertEquals(newPrivateKey, saved.`interface`.get("PrivateKey"))
        assertEquals(2, saved.peers.size)
        // The first peer keeps its key while its endpoint changes.
        assertEquals(peerKey, saved.peers[0].get("PublicKey"))
        assertEquals("de.vpn-node.example:443", saved.peers[0].get("Endpoint"))
        assertEquals(secondKey, saved.peers[1].get("PublicKey"))
        assertEquals("10.9.0.0/24", saved.peers[1].get("AllowedIPs"))
        // Exactly one tunnel remains, now under the new name.
        val tunnel = runOnMainLooper { Application.getTunnelManager().getTunnels() }.single()
        assertEquals("office", tunnel.name)
        assertEquals("1280", runOnMainLooper { tunnel.getConfigAsync() }!!.`interface`.get("MTU"))
        // The subscription, its login and the selection follow the new name.
        assertEquals(listOf(SubscriptionEntry("ACME-2024", "office", "Нидерланды", "nl")), SubscriptionStore.getAll())
        // The credentials are keyed by the new name only.
        assertEquals(setOf("office"), CredentialsStore.credsMap().keys)
        assertEquals("office", CredentialsStore.prefs().getString("selected_tunnel", null))
    }

    @Test
    fun refusedSaveChangesNothing() {
        // A second tunnel named other, so that this name is already taken.
        runOnMainLooper { Application.getTunnelManager().create("other", parse(configText)) }
        val fragment = openEditor()
        val binding = fragment.binding!!
        // The file's text before any edit, compared again after every refusal.
        val saved = File(context.filesDir, "home.conf").readText()
        // An unsaved edit that must never reach disk.
        binding.mtuText.setText("1400")

        // A name that another tunnel has, an empty name and a bad key are each refused with a message.
        for ((name, key, message) in listOf(
            Triple("other", peerKey, context.getString(R.string.tunnel_error_already_exist, "other")),
            Triple("", peerKey, context.getString(R.string.tunnel_error_invalid_name, "")),
            Triple("home", "not a key", "PublicKey"),
        )) {
            // Each round sets a name and a peer key, then tries to save.
            binding.interfaceNameText.setText(name)
            peer(binding, 0).publicKeyText.setText(key)
            binding.root.findViewById<View>(R.id.save_button).performClick()
            // Waits for a toast that contains the expected text; for the bad key, only the
            // attribute name is matched.
            pumpUntil("the refusal: $message") { ShadowToast.getTextOfLatestToast()?.contains(message) == true }
            // The editor stays open after each refusal.
            assertTrue(fragment.isAdded)
        }
        // The file is byte-for-byte unchanged.
        assertEquals(saved, File(context.filesDir, "home.conf").readText())
        // Both tunnels remain under their old names.
        assertEquals(listOf("home", "other"), runOnMainLooper { Application.getTunnelManager().getTunnels().map { it.name } })
    }

    @Test
    fun excludedApplications() {
        // Installs three packages with known labels, so the application list has known entries.
        val packageManager = shadowOf(context.packageManager)
        for ((packageName, label) in listOf("org.test.alpha" to "Alpha", "org.test.beta" to "Beta", "org.test.gamma" to "Gamma")) {
            packageManager.installPackage(PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = ApplicationInfo().apply {
                    this.packageName = packageName
                    nonLocalizedLabel = label
                }
            })
        }
        val biometricManager = context.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        // With authentication unavailable, a click on the private key shows it without a prompt,
        // as the next lines check.
        Shadow.extract<ShadowBiometricManager>(biometricManager).setCanAuthenticate(false)
        val fragment = openEditor()
        val binding = fragment.binding!!

        // With no way to authenticate the private key is shown at once.
        binding.privateKeyText.performClick()
        idle()
        assertNull(binding.privateKeyText.transformationMethod)

        binding.setExcludedApplications.performClick()
        idle()
        // The picker is a child fragment of the editor; single fails if there is none or more than
        // one.
        val dialogFragment = fragment.childFragmentManager.fragments.filterIsInstance<AppListDialogFragment>().single()
        val dialog = dialogFragment.dialog as AlertDialog
        val names = dialogFragment.appData.map { it.packageName }
        // containsAll is used because other installed packages may also be listed.
        assertTrue(names.containsAll(listOf("org.test.alpha", "org.test.beta", "org.test.gamma")))

        // The toggle selects every application, then clears them all.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertTrue(dialogFragment.appData.all { it.isSelected })
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertTrue(dialogFragment.appData.none { it.isSelected })

        // Selects alpha and gamma by hand, sending the change notification after each one as
        // ApplicationData expects.
        for (item in dialogFragment.appData) {
            if (item.packageName == "org.test.alpha" || item.packageName == "org.test.gamma") {
                item.isSelected = true
                item.notifyPropertyChanged(45)
            }
        }
        // The positive button hands the selection back to the editor.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // The button label becomes the plural text for two applications.
        assertEquals(
            context.resources.getQuantityString(R.plurals.set_excluded_applications, 2, 2),
            binding.setExcludedApplications.text.toString()
        )
        // Saving writes both package names as the interface's excluded applications.
        save(fragment)
        assertEquals(
            setOf("org.test.alpha", "org.test.gamma"),
            savedConfig("home").`interface`.excludedApplications
        )
    }
}
