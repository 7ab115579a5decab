package org.amnezia.awg.fragment

import android.widget.TextView

import androidx.core.content.res.CamUtils

import com.google.android.material.sidesheet.SideSheetBehavior

// Shared runnable; classId selects which target is used with the int value.
class VpnMainFragmentDelayedRunnable(val value: Int, val classId: Int, val target: Any) : Runnable {
    /**
     * Dispatches on classId; target must be the type used for that id.
     */
    override fun run() {
        when (classId) {
            0 -> {
                val f = target as VpnMainFragment
                val b = f._binding
                if (b != null) {
                    (b.process as TextView).text = "Подключение... (попытка ${value + 1})"
                }
                return
            }
            1 -> {
                (target as CamUtils).onFontRetrievalFailed(value)
                return
            }
            else -> {
                val b = target as SideSheetBehavior<*>
                // The view is held weakly; if it has already been released, nothing settles.
                val view = b.viewRef.get()
                if (view != null) {
                    b.startSettling(view, value, false)
                }
                return
            }
        }
    }
}
