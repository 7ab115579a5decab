/*
 * Runs one of two suspendable jobs for VpnMainFragment, chosen by classId: 0 reads the tunnel's
 * statistics on the IO dispatcher and writes the received and sent totals into the traffic text
 * view, and any other id takes the tunnel down on the IO dispatcher, then posts onDisconnected and
 * updateUI to the main looper. invoke builds a fresh instance through create and starts it. label
 * records whether the IO call has already been started, so a suspended call resumes the same
 * instance at step 1. Exceptions from the IO call are caught and logged.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER", "EXPOSED_SUPER_CLASS")

package org.amnezia.awg.fragment

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Statistics
import org.amnezia.awg.model.ObservableTunnel

class UpdateTrafficStats(
    private val fragment: VpnMainFragment,
    private val tunnel: ObservableTunnel,
    completion: Continuation<Any?>?,
    private val classId: Int

) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Resume point: 0 means the IO call has not been started and 1 means it has; any other value
     * makes invokeSuspend raise an error.
     */
    var label: Int = 0

    /**
     * Copies fragment and tunnel into a new instance bound to completion; classId 0 stays 0 and
     * every other id becomes 1, which still selects the disconnect branch.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return when (classId) {
            0 -> UpdateTrafficStats(fragment, tunnel, completion as Continuation<Any?>, 0)
            else -> UpdateTrafficStats(fragment, tunnel, completion as Continuation<Any?>, 1)
        }
    }

    /**
     * Each call starts a new instance at label 0 with a success result, so the label of the
     * instance invoke is called on never changes.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        return when (classId) {
            0 -> (create(value, completion as Continuation<*>) as UpdateTrafficStats).invokeSuspend(Result.success(Unit))
            else -> (create(value, completion as Continuation<*>) as UpdateTrafficStats).invokeSuspend(Result.success(Unit))
        }
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (classId) {
            0 -> {
                val f = fragment
                val TAG = f.STATS_TAG
                val value: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        value = try {
                            val fetch: suspend () -> Any? = { withContext(Dispatchers.IO) { tunnel.getStatistics() } }
                            // label is set before starting, so if the IO call suspends, its later
                            // resume of this instance lands in branch 1 with the statistics or the
                            // error.
                            label = 1
                            fetch.startCoroutineUninterceptedOrReturn(this)
                        } catch (e: Exception) {
                            Log.e(TAG, "[STATS] Ошибка получения статистики", e)
                            return Unit
                        }
                        if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    // Resumed after the IO call: take its result or its failure
                    1 -> {
                        value = try {
                            result.getOrThrow()
                        } catch (e: Exception) {
                            Log.e(TAG, "[STATS] Ошибка получения статистики", e)
                            return Unit
                        }
                    }
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    val stats = value as Statistics?
                    val rx = stats?.totalRx() ?: 0L
                    val tx = stats?.totalTx() ?: 0L
                    Log.d(TAG, "[STATS] RX: $rx, TX: $tx")
                    // A null binding means the view is gone; the totals are still logged, but
                    // nothing is drawn.
                    val binding = f._binding ?: return Unit
                    binding.tvTrafficStats.text = "⬇ ${f.formatBytes(rx)}   ⬆ ${f.formatBytes(tx)}"
                } catch (e: Exception) {
                    Log.e(TAG, "[STATS] Ошибка получения статистики", e)
                }
                return Unit
            }
            else -> {
                val f = fragment
                var failure: Throwable? = null
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // While this flag is set, TunnelStateObserver ignores tunnel state
                        // changes, so the fragment does not react to the DOWN transition this job
                        // starts.
                        f.connectingInProgress = true
                        val value = try {
                            val disconnect: suspend () -> Any? = { withContext(Dispatchers.IO) { tunnel.setStateAsync(org.amnezia.awg.backend.Tunnel.State.DOWN) } }
                            label = 1
                            disconnect.startCoroutineUninterceptedOrReturn(this)
                        } catch (e: Throwable) {
                            failure = e
                            null
                        }
                        // Still disconnecting: the flag stays set until this frame resumes
                        if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        try {
                            result.getOrThrow()
                        } catch (e: Throwable) {
                            failure = e
                        }
                    }
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                // onDisconnected is posted only when the state change succeeded; a failure from
                // the IO call or from posting is kept and logged below.
                if (failure == null) {
                    try {
                        Handler(Looper.getMainLooper()).post { f.onDisconnected() }
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                try {
                    if (failure != null) {
                        Log.e(f.TAG, "[CONNECT] Ошибка отключения", failure)
                    }
                } finally {
                    // The finally block clears the flag and queues a UI refresh once the
                    // disconnect call has finished or failed, even if the logging throws.
                    f.connectingInProgress = false
                    Handler(Looper.getMainLooper()).post { f.updateUI() }
                }
                return Unit
            }
        }
    }
}
