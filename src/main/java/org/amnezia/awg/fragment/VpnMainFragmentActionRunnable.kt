package org.amnezia.awg.fragment

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.`AppCompatDelegateImpl$AutoNightModeManager$1`

import com.google.zxing.client.android.AmbientLightManager
import com.google.zxing.client.android.InactivityTimer
import com.journeyapps.barcodescanner.camera.CameraInstance

// Shared runnable; classId selects which target is used with the boolean flag.
class VpnMainFragmentActionRunnable(val target: Any, val flag: Boolean, val classId: Int) : Runnable {
    /**
     * Dispatches on classId; flag means connecting versus disconnecting for the fragment, torch on
     * or off for camera targets, and battery state for the inactivity timer.
     */
    override fun run() {
        when (classId) {
            0 -> {
                val f = target as VpnMainFragment
                val b = f._binding
                if (b != null) {
                    val btn = b.localBinaryDir as FrameLayout
                    val statusText = b.process as TextView
                    val lblType = b.lock as ImageView
                    if (flag) {
                        statusText.text = "Подключение..."
                    } else {
                        statusText.text = "Отключение..."
                    }
                    lblType.setImageResource(android.R.drawable.ic_popup_sync)
                    btn.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FFB300"))
                    // The button stays enabled during the transition so that a click can cancel a
                    // connect in progress.
                    btn.isEnabled = true
                }
                return
            }
            1 -> {
                val fm = target as AmbientLightManager
                val z = flag
                val cameraManager = fm.cameraManager
                cameraManager.setTorch(z)
                return
            }
            2 -> {
                val timer = (target as `AppCompatDelegateImpl$AutoNightModeManager$1`).`this$1` as InactivityTimer
                timer.onBattery = flag
                if (timer.registered) {
                    val handler = timer.handler
                    // Pending callbacks are dropped first, so at most one timeout is ever
                    // scheduled.
                    handler.removeCallbacksAndMessages(null)
                    if (timer.onBattery) {
                        // 300000 ms is five minutes; the timeout is armed only on battery, so
                        // while on external power it never fires.
                        handler.postDelayed(timer.callback, 300000L)
                    }
                }
                return
            }
            else -> {
                val f = target as CameraInstance
                f.cameraManager.setTorch(flag)
                return
            }
        }
    }
}
