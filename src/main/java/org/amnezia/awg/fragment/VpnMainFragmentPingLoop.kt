package org.amnezia.awg.fragment

import kotlinx.coroutines.delay

private suspend fun VpnMainFragment.delayedTunnelLoad() {
    delay(1000)
    loadTunnelsWithRetry()
}

/** Пинг серверов подписок, пока корутина не отменена. */
internal suspend fun VpnMainFragment.checkServersOnline() = pingLoop()

private suspend fun VpnMainFragment.pingLoop() {
    refreshPingOnce()
    // The loop never exits on its own; it stops only when the calling coroutine is cancelled.
    while (true) {
        // Ждём 30 сек, если пинги уже получены, иначе 3 сек
        val delay = if (pingValues.isEmpty()) 3000L else 30000L
        delay(delay)
        refreshPingOnce()
    }
}
