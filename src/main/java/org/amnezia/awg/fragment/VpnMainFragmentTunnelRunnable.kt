/*
 * Refreshes VpnMainFragment's UI from a given tunnel's current state, posted as a Runnable. Any
 * classId other than 0 also re-enables the connect button, but only while the view binding still
 * exists.
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.model.ObservableTunnel

class VpnMainFragmentTunnelRunnable(val fragment: VpnMainFragment, val tunnel: ObservableTunnel, val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                fragment.updateUiState(tunnel.state)
                return
            }
            else -> {
                val f = fragment
                if (f._binding != null) {
                    val state = tunnel.state
                    f.updateUiState(state)
                    // Re-enabled after the state update.
                    f._binding!!.btnBigConnect.isEnabled = true
                }
                return
            }
        }
    }
}
