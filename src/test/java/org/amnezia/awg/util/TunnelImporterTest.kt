/*
 * Covers importing configs and the tunnel manager's bookkeeping around it. A zip import keeps the
 * valid entries and reports partial success, a config with an unknown key is refused with its
 * error, and a repeat direct import gets a numbered name. Tunnels persist into a fresh
 * TunnelManager, and state changes reach the backend, observers and the files on disk. Config text
 * comes from configText with fresh keys, and manager calls run through runOnMainLooper.
 */
package org.amnezia.awg.util

import android.content.Context
import android.net.Uri
import androidx.databinding.Observable
import androidx.test.core.app.ApplicationProvider
import com.cevikvpn.app.R
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.amnezia.awg.Application
import org.amnezia.awg.backend.StandInBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.crypto.KeyPair
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.model.TunnelManager
import org.amnezia.awg.runOnMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelImporterTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The defaults give the NL host and Jc 4; the text ends in a newline.
     */
    private fun configText(host: String = "vpn-node.example", jc: Int = 4): String = """
        [Interface]
        PrivateKey = ${KeyPair().privateKey.toBase64()}
        Address = 10.8.0.2/32
        DNS = 1.1.1.1
        Jc = $jc
        Jmin = 40
        Jmax = 70

        [Peer]
        PublicKey = ${KeyPair().publicKey.toBase64()}
        AllowedIPs = 0.0.0.0/0
        Endpoint = $host:51820
    """.trimIndent() + "\n"

    private fun parse(text: String) = Config.parse(ByteArrayInputStream(text.toByteArray()))

    @Test
    fun zipWithOneBrokenEntryImportsTheGoodOnes() {
        val zip = File(context.cacheDir, "tunnels.zip")
        // One entry sits under a directory and one is not a valid config.
        ZipOutputStream(FileOutputStream(zip)).use { out ->
            for ((name, text) in listOf(
                "alpha.conf" to configText(),
                "configs/beta.conf" to configText("de.vpn-node.example"),
                "broken.conf" to "[Interface]\nThis is not a config\n"
            )) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        val messages = ArrayList<String?>()

        runOnMainLooper { TunnelImporter.importTunnel(context.contentResolver, Uri.fromFile(zip)) { messages.add(it) } }

        val names = runOnMainLooper { Application.getTunnelManager().getTunnels().map { it.name } }
        // Tunnel names come from the entry file names without directory or extension, so
        // "configs/beta.conf" becomes beta.
        assertEquals(listOf("alpha", "beta"), names)
        assertEquals(
            listOf(context.resources.getQuantityString(R.plurals.import_partial_success, 3, 2, 3)),
            messages
        )
        // Each imported tunnel is stored as name.conf in filesDir.
        assertTrue(File(context.filesDir, "beta.conf").isFile)
    }

    @Test
    fun configWithUnknownKeyIsRefusedWithItsError() {
        val file = File(context.cacheDir, "odd.conf")
        // The unknown key is appended after the Peer section.
        file.writeText(configText() + "Colour = blue\n")
        val messages = ArrayList<String?>()

        runOnMainLooper { TunnelImporter.importTunnel(context.contentResolver, Uri.fromFile(file)) { messages.add(it) } }

        assertEquals(1, messages.size)
        // The message starts with the import_error prefix and names the unknown key.
        assertTrue(messages[0], messages[0]!!.startsWith(context.getString(R.string.import_error, "")) && messages[0]!!.contains("Colour"))
        assertTrue(runOnMainLooper { Application.getTunnelManager().getTunnels() }.isEmpty())
    }

    @Test
    fun importTunnelDirectTwiceAddsASuffix() {
        val text = configText()
        val messages = ArrayList<String?>()

        val first = runOnMainLooper { TunnelImporter.importTunnelDirect(text) { messages.add(it) } }
        val second = runOnMainLooper { TunnelImporter.importTunnelDirect(text) { messages.add(it) } }

        assertEquals("Acme-NL", first?.name)
        // The second import of the same text gets the -1 suffix instead of failing.
        assertEquals("Acme-NL-1", second?.name)
        assertEquals(
            listOf(
                context.getString(R.string.import_success, "Acme-NL"),
                context.getString(R.string.import_success, "Acme-NL-1")
            ),
            messages
        )
        // Calling create directly with a taken name throws rather than renaming.
        val error = runCatching { runOnMainLooper { Application.getTunnelManager().create("Acme-NL", parse(text)) } }
            .exceptionOrNull()
        assertTrue(error?.message.orEmpty().contains("already exists"))
        // ErrorMessages maps that exception to the localized already-exists string.
        assertEquals(context.getString(R.string.tunnel_error_already_exist, "Acme-NL"), ErrorMessages.get(error))
    }

    @Test
    fun tunnelIsListedAfterRestart() {
        val config = parse(configText(jc = 7))
        runOnMainLooper { Application.getTunnelManager().create("home", config) }

        // A new manager reads the tunnels back from storage.
        val restarted = TunnelManager(context)
        val tunnel = runOnMainLooper { restarted.getTunnels() }.single()

        assertEquals("home", tunnel.name)
        assertEquals(Tunnel.State.DOWN, tunnel.state)
        // Configs are compared by their awg-quick text, since they are separate objects.
        assertEquals(config.toAwgQuickString(), runOnMainLooper { tunnel.getConfigAsync() }?.toAwgQuickString())
    }

    @Test
    fun stateChangesReachTheBackendAndObservers() {
        val manager = Application.getTunnelManager()
        val (nl, de) = runOnMainLooper {
            manager.create("nl", parse(configText())) to manager.create("de", parse(configText("de.vpn-node.example")))
        }
        val changes = ArrayList<Int>()
        nl.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                changes.add(propertyId)
            }
        })
        (Application.getBackend() as StandInBackend).reportsHandshake = false

        // setStateAsync returns UP while the status stays at connecting.
        assertEquals(Tunnel.State.UP, runOnMainLooper { nl.setStateAsync(Tunnel.State.UP) })
        assertEquals(ObservableTunnel.ConnectionStatus.CONNECTING, nl.connectionStatus)
        (Application.getBackend() as StandInBackend).reportsHandshake = true
        // Only the flag changed here, yet the status reads connected, so the status is derived
        // from the backend when read.
        assertEquals(ObservableTunnel.ConnectionStatus.CONNECTED, nl.connectionStatus)

        // Raising de through the manager takes nl down.
        runOnMainLooper { manager.setTunnelState(de, Tunnel.State.UP) }
        assertEquals(Tunnel.State.DOWN, nl.state)
        assertEquals(ObservableTunnel.ConnectionStatus.DISCONNECTED, nl.connectionStatus)
        // The observer saw exactly two notifications, both with the same property id.
        assertEquals(listOf(51, 51), changes)

        runOnMainLooper { manager.delete(de) }
        assertEquals(Tunnel.State.DOWN, de.state)
        assertEquals(listOf("nl"), runOnMainLooper { manager.getTunnels().map { it.name } })
        // Deleting a tunnel also removes its conf file.
        assertTrue(!File(context.filesDir, "de.conf").exists())
    }
}
