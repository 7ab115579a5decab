/*
 * Serves as the click listener for three targets, picked by classId. Case 0 drives the main
 * connect button on VpnMainFragment: it cancels a pending connect, asks for VPN permission, or
 * connects directly. The permission path hands off to VpnMainFragmentCallbacks through
 * pendingTunnel. Case 5 toggles selection in AppListDialogFragment. Every other classId
 * regenerates the editor's private key.
 */
package org.amnezia.awg.fragment

import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast

import org.amnezia.awg.crypto.KeyPair
import org.amnezia.awg.databinding.TunnelEditorFragmentBinding

// Shared click listener; classId selects which target and action are used.
class VpnMainFragmentClickListener(val classId: Int, val target: Any) : View.OnClickListener {
    override fun onClick(it: View?) {
        when (classId) {
            0 -> {
                val f = target as VpnMainFragment
                val tunnel = f.currentTunnel
                if (tunnel == null) {
                    Log.w(f.TAG, "[UI] Клик по кнопке, но туннель не выбран")
                    Toast.makeText(f.requireContext(), "Сначала добавьте конфигурацию", Toast.LENGTH_SHORT).show()
                    return
                }

                // While an operation runs, a click only acts when it is a connect; a click during
                // a disconnect does nothing.
                if (f.connectingInProgress) {
                    if (f.connectInProgressIsConnect) {
                        // Only a flag is set here; the connection itself is not stopped by this
                        // click.
                        f.cancelRequested = true
                        Log.d(f.TAG, "[UI] Отмена подключения по клику")
                        Handler(Looper.getMainLooper()).post(VpnMainFragmentUiRunnable(f, 0))
                    }
                } else {
                    Log.d(f.TAG, "[UI] Клик по кнопке подключения")
                    // VpnService.prepare returns an Intent when the user must still grant VPN
                    // permission, and null when it is already granted.
                    val intent = VpnService.prepare(f.requireContext())
                    if (intent != null) {
                        Log.d(f.TAG, "[VPN] Запрашиваем разрешение у пользователя")
                        // Saved so that onActivityResult can connect this tunnel once the user
                        // agrees.
                        f.pendingTunnel = tunnel
                        f.vpnPermissionLauncher.launch(intent)
                    } else {
                        Log.d(f.TAG, "[VPN] Разрешение уже есть, подключаем сразу")
                        f.performTunnelConnection(tunnel)
                    }
                }
                return
            }
            5 -> {
                val f = target as AppListDialogFragment
                val items = f.appData
                // Select all unless something is already selected, in which case clear all.
                var markAsSelected = true
                // Example: with three items and the second selected, markAsSelected becomes false
                // and all three are cleared; with none selected, all are set. An empty list leaves
                // nothing to change.
                if (items == null || !items.isEmpty()) {
                    for (item in items!!) {
                        if (item.isSelected) {
                            markAsSelected = false
                            break
                        }
                    }
                }
                for (item in items!!) {
                    item.isSelected = markAsSelected
                    item.notifyPropertyChanged(45)
                }
                return
            }
            else -> {
                // Any classId other than 0 and 5 treats the target as the tunnel editor binding.
                val f = target as TunnelEditorFragmentBinding
                val iface = f.mConfig?.interface_
                if (iface != null) {
                    // A new KeyPair supplies a fresh private key, stored as Base64. Nothing
                    // happens when no config or interface is bound.
                    iface.setPrivateKey(KeyPair().privateKey.toBase64())
                    iface.notifyPropertyChanged(37)
                    iface.notifyPropertyChanged(38)
                }
                return
            }
        }
    }
}
