package org.amnezia.awg.fragment

import android.util.Log
import org.amnezia.awg.model.ObservableTunnel

/**
 * Observes a tunnel for the fragment: classId 0 treats outer as the VpnMainFragment.
 */
class TunnelStateObserver(
    private val outer: Any,
    private val classId: Int,
    private val tunnel: Any

) : androidx.databinding.Observable.OnPropertyChangedCallback() {

    override fun onPropertyChanged(sender: androidx.databinding.Observable?, propertyId: Int) {
        when (classId) {
            0 -> {
                val f = outer as VpnMainFragment
                // Only the tunnel state property is of interest, and not while a connect is running
                if (propertyId != ObservableTunnel.STATE_PROPERTY_ID) return
                if (f.connectingInProgress) return
                val state = (tunnel as ObservableTunnel).state
                Log.d(f.TAG, "[OBSERVER] Состояние изменилось: $state")
                // The state change is handed to the main looper before the fragment reacts.
                android.os.Handler(android.os.Looper.getMainLooper()).post { f.onTunnelStateChanged(state) }
                return
            }
        }
    }
}
