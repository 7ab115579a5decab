package org.amnezia.awg.fragment

import android.content.res.ColorStateList
import android.graphics.Color

// Shared runnable; classId selects which target is used with the boolean flag.
class VpnMainFragmentActionRunnable(val target: Any, val flag: Boolean, val classId: Int) : Runnable {
    /**
     * Dispatches on classId; flag means connecting versus disconnecting for the fragment.
     */
    override fun run() {
        when (classId) {
            0 -> {
                val f = target as VpnMainFragment
                val b = f._binding
                if (b != null) {
                    val btn = b.btnBigConnect
                    val statusText = b.tvConnectionStatus
                    val powerIcon = b.ivPower
                    if (flag) {
                        statusText.text = "Подключение..."
                    } else {
                        statusText.text = "Отключение..."
                    }
                    powerIcon.setImageResource(android.R.drawable.ic_popup_sync)
                    btn.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FFB300"))
                    // The button stays enabled during the transition so that a click can cancel a
                    // connect in progress.
                    btn.isEnabled = true
                }
                return
            }
        }
    }
}
