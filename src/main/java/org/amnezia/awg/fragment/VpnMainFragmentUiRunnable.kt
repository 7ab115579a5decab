/*
 * Performs one of several UI updates on VpnMainFragment, chosen by classId, so they can be posted
 * to a Handler. Most cases check _binding first, because the fragment's view may be gone by the
 * time the runnable executes. The default case renders the connection timer and starts a traffic
 * stats refresh.
 */
package org.amnezia.awg.fragment

import android.util.Log

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import org.amnezia.awg.backend.Tunnel

// Shared UI runnable; classId selects the UI update to perform.
class VpnMainFragmentUiRunnable(val fragment: VpnMainFragment, val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                val b = fragment._binding
                if (b != null) {
                    // Shown after a cancel click; VpnMainFragmentClickListener posts classId 0.
                    b.tvConnectionStatus.text = "Отмена..."
                }
                return
            }
            1 -> {
                // Posted by VpnMainFragmentCallbacks when VPN permission is denied.
                fragment.updateUiState(Tunnel.State.DOWN)
                return
            }
            2 -> {
                val f = fragment
                if (f._binding != null) {
                    val tunnel = f.currentTunnel
                    // A null tunnel passes a null state to updateUiState.
                    val state = tunnel?.state
                    f.updateUiState(state)
                    f._binding!!.btnBigConnect.isEnabled = true
                    Log.d(f.TAG, "[UI] Интерфейс загружен успешно, кнопка активна")
                }
                return
            }
            3 -> {
                fragment.updateUiState(Tunnel.State.DOWN)
                return
            }
            4 -> {
                val b = fragment._binding
                if (b != null) {
                    b.btnBigConnect.isEnabled = true
                }
                return
            }
            5 -> {
                val f = fragment
                val b = f._binding
                if (b != null) {
                    b.btnBigConnect.isEnabled = true
                    Log.d(f.TAG, "[CONNECT] Завершили операцию")
                }
                return
            }
            6 -> {
                val f = fragment
                val tunnel = f.currentTunnel
                val state = tunnel?.state
                f.updateUiState(state)
                return
            }
            else -> {
                val f = fragment
                if (f._binding != null) {
                    // Elapsed connection time as mm:ss, or hh:mm:ss once an hour has passed.
                    val seconds = (System.currentTimeMillis() - f.connectionStartTime) / 1000
                    val text = if (seconds / 3600 > 0) {
                        String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                    } else {
                        String.format("%02d:%02d", seconds / 60 % 60, seconds % 60)
                    }
                    f._binding!!.tvConnectionTimer.text = text
                    val tunnel = f.currentTunnel
                    if (tunnel != null) {
                        if (tunnel.state == Tunnel.State.UP) {
                            // Traffic stats are fetched in a coroutine tied to the fragment's
                            // lifecycle, and only while the tunnel is UP.
                            f.lifecycleScope.launch {
                                f.updateTrafficStats(tunnel)
                            }
                        }
                    }
                }
                return
            }
        }
    }
}
