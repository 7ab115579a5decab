package org.amnezia.awg.generated.callback

import android.view.View

/** A click listener that hands the click to a binding's own callback. */
class OnClickListener(private val listener: Listener) : View.OnClickListener {
    override fun onClick(view: View?) {
        listener._internalCallbackOnClick()
    }

    interface Listener {
        fun _internalCallbackOnClick()
    }
}
