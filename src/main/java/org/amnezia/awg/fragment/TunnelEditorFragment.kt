/*
 * Loads the tunnel named in the arguments, binds its config through a ConfigProxy together with
 * its name, and writes both back on save. The private key field starts masked and is revealed only
 * through BiometricAuthenticator. The application list dialog is shown on the child fragment
 * manager, and its result comes back through the listener registered in onCreate. Save resolves
 * the proxy, renames the tunnel if the name changed, writes the config, posts "tunnel_created" and
 * leaves the screen.
 */
package org.amnezia.awg.fragment

import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.cevikvpn.app.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.amnezia.awg.Application
import org.amnezia.awg.databinding.TunnelEditorFragmentBinding
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.util.BiometricAuthenticator
import org.amnezia.awg.util.ErrorMessages
import org.amnezia.awg.util.SubscriptionStore
import org.amnezia.awg.viewmodel.ConfigProxy

/**
 * Edits the config and the name of the tunnel named by the argument "tunnel_name" and saves them
 * through the tunnel manager.
 */
class TunnelEditorFragment : Fragment() {
    /**
     * Null before onCreateView and after onDestroyView; every handler returns early when it is
     * null.
     */
    internal var binding: TunnelEditorFragmentBinding? = null
    /**
     * Set only after the load finds both the tunnel and its config, so save does nothing until
     * then.
     */
    private var tunnel: ObservableTunnel? = null
    /**
     * Once true, later focus changes skip the prompt.
     */
    private var privateKeyShown = false
    /**
     * True while a prompt is open, so a click and a focus change cannot start two prompts.
     */
    private var authenticating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with the fragment itself as lifecycle owner, so a result from
        // AppListDialogFragment still arrives if the view was rebuilt meanwhile.
        childFragmentManager.setFragmentResultListener(AppListDialogFragment.REQUEST_KEY, this) { _, result ->
            val selected = result.getStringArrayList(AppListDialogFragment.KEY_SELECTED) ?: arrayListOf()
            // A missing flag counts as an exclusion list.
            val excluded = result.getBoolean(AppListDialogFragment.KEY_IS_EXCLUDED, true)
            setApplications(selected, excluded)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = TunnelEditorFragmentBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.setFragment(this)
        // Each new view starts masked.
        binding.privateKeyText.transformationMethod = PasswordTransformationMethod.getInstance()
        // The end icon makes a new private key; the public key follows it.
        binding.privateKeyTextLayout.setEndIconOnClickListener(VpnMainFragmentClickListener(6, binding))
        binding.root.findViewById<View>(R.id.save_button).setOnClickListener { save() }
        binding.executePendingBindings()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no argument the name is null, so no tunnel matches and the missing-tunnel toast
        // appears.
        val name = requireArguments().getString(KEY_TUNNEL_NAME)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val tunnel = Application.getTunnelManager().getTunnels().firstOrNull { it.name == name }
                val config = tunnel?.getConfigAsync()
                // The config is null when the tunnel's file could not be read, and the editor then
                // refuses to open it.
                if (tunnel == null || config == null) {
                    Toast.makeText(requireContext(), getString(R.string.editor_tunnel_missing, name), Toast.LENGTH_LONG).show()
                    return@launch
                }
                this@TunnelEditorFragment.tunnel = tunnel
                val binding = binding ?: return@launch
                binding.setConfig(ConfigProxy(config))
                binding.setName(tunnel.name)
                binding.executePendingBindings()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), ErrorMessages.get(e), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onDestroyView() {
        binding?.setFragment(null)
        binding = null
        super.onDestroyView()
    }

    /** A tap on the private key asks for the prompt as focus does. */
    fun onKeyClick(view: View) {
        onKeyFocusChange(view, true)
    }

    /** The private key stays masked until the prompt succeeds or the device has no way to ask. */
    fun onKeyFocusChange(view: View, hasFocus: Boolean) {
        // The prompt is skipped when focus is leaving, when the key is already shown, or while a
        // prompt is open.
        if (!hasFocus || privateKeyShown || authenticating) {
            return
        }
        val edit = view as? EditText ?: return
        authenticating = true
        BiometricAuthenticator.authenticate(R.string.biometric_prompt_private_key_title, this) { result ->
            // A Failure without a code is one rejected attempt: the prompt stays open.
            if (result is BiometricAuthenticator.Result.Failure && result.code == null) {
                return@authenticate
            }
            // Every result that ends the prompt frees the next attempt.
            authenticating = false
            when (result) {
                is BiometricAuthenticator.Result.Success,
                is BiometricAuthenticator.Result.HardwareUnavailableOrDisabled -> {
                    privateKeyShown = true
                    // Removing the transformation shows the key as plain text.
                    edit.transformationMethod = null
                }
                is BiometricAuthenticator.Result.Failure ->
                    Toast.makeText(edit.context, result.message, Toast.LENGTH_SHORT).show()
                is BiometricAuthenticator.Result.Cancelled -> edit.clearFocus()
            }
        }
    }

    /** Opens the application list with the current selection: the included one if any, else the excluded one. */
    fun onRequestSetExcludedIncludedApplications(view: View) {
        val iface = binding?.mConfig?.interface_ ?: return
        // For example, included [] and excluded [a, b] opens the list with [a, b] in exclusion
        // mode, while included [c] opens [c] in inclusion mode.
        val isExcluded = iface.includedApplications.isEmpty()
        // The dialog gets a copy, so its edits do not touch the config until the result arrives.
        val selected = ArrayList(if (isExcluded) iface.excludedApplications else iface.includedApplications)
        AppListDialogFragment.newInstance(selected, isExcluded).show(childFragmentManager, null)
    }

    private fun setApplications(selected: List<String>, isExcluded: Boolean) {
        val iface = binding?.mConfig?.interface_ ?: return
        val target = if (isExcluded) iface.excludedApplications else iface.includedApplications
        val other = if (isExcluded) iface.includedApplications else iface.excludedApplications
        // The two lists are kept mutually exclusive: choosing [x] as excluded empties the included
        // list and leaves excluded as just [x].
        other.clear()
        target.clear()
        target.addAll(selected)
    }

    private fun save() {
        val binding = binding ?: return
        val tunnel = tunnel ?: return
        val proxy = binding.mConfig ?: return
        // A null name becomes empty and is left to the manager to refuse.
        val newName = binding.mName?.trim().orEmpty()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val manager = Application.getTunnelManager()
                // The config is checked and the name taken before anything is written, so a
                // refused save changes nothing.
                val config = proxy.resolve()
                // Captured before the rename, because setTunnelName changes tunnel.name.
                val oldName = tunnel.name
                if (newName != oldName) {
                    manager.setTunnelName(tunnel, newName)
                    // The store is renamed only after the manager accepted the new name, so a
                    // refused name leaves it as it was.
                    SubscriptionStore.renameTunnel(oldName, newName)
                }
                // Written under the new name, since the tunnel is renamed by now.
                manager.setTunnelConfig(tunnel, config)
                Toast.makeText(requireContext(), getString(R.string.editor_saved, tunnel.name), Toast.LENGTH_SHORT).show()
                // The main screen reloads its tunnels on this result.
                parentFragmentManager.setFragmentResult("tunnel_created", Bundle())
                // Pops the editor when it came from the back stack, otherwise removes it directly.
                if (parentFragmentManager.backStackEntryCount > 0) {
                    parentFragmentManager.popBackStack()
                } else {
                    parentFragmentManager.beginTransaction().remove(this@TunnelEditorFragment).commit()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // The editor stays open with the user's edits after a failed save.
                Toast.makeText(requireContext(), getString(R.string.editor_save_error, ErrorMessages.get(e)), Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        const val KEY_TUNNEL_NAME = "tunnel_name"
    }
}
