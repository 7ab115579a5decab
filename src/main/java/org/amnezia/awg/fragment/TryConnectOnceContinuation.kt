@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package org.amnezia.awg.fragment

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import org.amnezia.awg.model.ObservableTunnel

/**
 * Saved frame of one tryConnectOnce call: label marks where to resume, and the other fields keep
 * values across suspensions.
 */
class TryConnectOnceContinuation(
    private val fragment: VpnMainFragment,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var label: Int = 0
    var l0: ObservableTunnel? = null
    var i0: Int = 0
    var i1: Int = 0
    var i2: Int = 0
    var i3: Int = 0
    var i4: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Stored so tryConnectOnce can read the resumed value or failure.
        this.result = result
        // Flags the frame as resumed so tryConnectOnce continues from the saved state
        label = label or Int.MIN_VALUE
        return fragment.tryConnectOnce(null, this)
    }
}
