package org.amnezia.awg

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Runs [block] on the main dispatcher from the test (main) thread and pumps the paused main
 * looper, its clock following real time, until the block ends; returns its result or rethrows.
 */
fun <T> runOnMainLooper(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.Main.immediate).async { block() }
    val looper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + 60_000
    while (!result.isCompleted) {
        looper.idleFor(Duration.ofMillis(10))
        if (result.isCompleted) break
        if (System.currentTimeMillis() > deadline) {
            result.cancel()
            throw AssertionError("The block did not finish within 60 s")
        }
        Thread.sleep(10)
    }
    return runBlocking { result.await() }
}

/** Pumps the main looper, its clock moving on, until [condition] holds: 10 s at most. */
fun pumpUntil(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/**
 * Runs screen frames only as the looper clock moves, one each 16 ms: with the default, each frame
 * advances the clock itself, so an endless animation (the main screen's glow) never lets idle() end.
 */
fun pauseFrames() {
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
}
