/*
 * Collects a name for a tunnel whose config text arrives in the fragment arguments, then parses
 * that text and creates the tunnel through the tunnel manager. The binding made in onCreateDialog
 * is shared with createTunnelAndDismiss until onDestroyView clears it. The positive button is
 * wired in onStart, so the dialog stays open while a create runs. Success reports through
 * TunnelImporter, posts the "tunnel_created" result and dismisses. A failure puts its message on
 * the name field instead.
 */
package org.amnezia.awg.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.cevikvpn.app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.amnezia.awg.Application
import org.amnezia.awg.config.Config
import org.amnezia.awg.databinding.ConfigNamingDialogFragmentBinding
import org.amnezia.awg.util.TunnelImporter

/**
 * Asks for the name of a tunnel imported from the config text in the argument "config_text" and
 * creates it under that name.
 */
class ConfigNamingDialogFragment : DialogFragment() {
    /**
     * Null outside the dialog's view lifetime; createTunnelAndDismiss does nothing then.
     */
    private var binding: ConfigNamingDialogFragmentBinding? = null
    /**
     * True while a launched create runs, so a second tap on the button is ignored; the finally
     * block resets it even after a failure, which lets the user correct the name and retry.
     */
    private var creating = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val binding = ConfigNamingDialogFragmentBinding.inflate(LayoutInflater.from(requireContext()))
        this.binding = binding
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.config_naming_title)
            .setView(binding.root)
            .setPositiveButton(R.string.config_naming_create, null)
            .setNegativeButton(R.string.config_naming_cancel, null)
            .create()
    }

    override fun onStart() {
        super.onStart()
        // Set here rather than in the builder, so a refused name keeps the dialog open.
        (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener { createTunnelAndDismiss() }
    }

    private fun createTunnelAndDismiss() {
        val binding = binding ?: return
        if (creating) {
            return
        }
        val name = binding.tunnelNameText.text?.toString()?.trim().orEmpty()
        // A missing argument becomes empty text, which goes to Config.parse like any other text.
        val configText = requireArguments().getString(KEY_CONFIG_TEXT).orEmpty()
        // Clears the message of an earlier refused attempt before trying again.
        binding.tunnelNameTextLayout.error = null
        creating = true
        lifecycleScope.launch {
            try {
                // Parsing sits inside the try, so a bad config is reported on the name field the
                // same way a refused name is.
                val config = Config.parse(ByteArrayInputStream(configText.toByteArray(StandardCharsets.UTF_8)))
                val tunnel = Application.getTunnelManager().create(name, config)
                // The application context is taken before dismiss, so the toast lambda does not
                // rely on the fragment.
                val context = requireContext().applicationContext
                TunnelImporter.onTunnelImportFinished(listOf(tunnel), emptyList()) { message ->
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                }
                // The main screen reloads its tunnels on this result.
                parentFragmentManager.setFragmentResult("tunnel_created", Bundle())
                dismiss()
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled scope ends the coroutine instead of
                // showing an error.
                if (e is CancellationException) throw e
                TunnelImporter.onTunnelImportFinished(emptyList(), listOf(e)) { message ->
                    binding.tunnelNameTextLayout.error = message
                }
            } finally {
                creating = false
            }
        }
    }

    override fun onDestroyView() {
        // Later clicks then find no binding and return early.
        binding = null
        super.onDestroyView()
    }

    private companion object {
        const val KEY_CONFIG_TEXT = "config_text"
    }
}
