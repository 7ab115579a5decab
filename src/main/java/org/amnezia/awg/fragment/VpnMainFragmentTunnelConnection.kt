/*
 * Connects a tunnel by trying up to three presets in rotation, starting from the preset last
 * remembered for the tunnel's subscription code and server, or else the one OperatorDetector
 * picks. After each failed attempt the tunnel is brought down and given a short wait to reach
 * DOWN, then refetchTunnelAsPreset supplies a tunnel for the next preset; a null from it ends the
 * loop. connectingInProgress is held for the whole run and cleared in finally, and cancelRequested
 * is checked between attempts. All final UI work is posted to the main looper, and on success the
 * winning preset is written to the last_preset_map preference.
 */
package org.amnezia.awg.fragment

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.util.CredentialsStore.prefs
import org.amnezia.awg.util.OperatorDetector
import org.amnezia.awg.util.SubscriptionStore.getByTunnelName
import org.amnezia.awg.util.SubscriptionStore.getLastPreset
import org.amnezia.awg.util.SubscriptionStore.lastPresetMap
import org.amnezia.awg.util.SubscriptionStore.presetKey
import org.json.JSONObject

/**
 * Подключает [tunnel], перебирая пресеты по кругу, начиная с сохранённого рабочего
 * или определённого по оператору. Рабочий пресет сохраняется для повторных подключений.
 */
internal suspend fun VpnMainFragment.connectWithPresets(tunnel: ObservableTunnel) {
        connectingInProgress = true
        try {
            // ── ПАРАМЕТРЫ ────────────────────────────────────────────────────
            val maxTries = 3

            // ── БЫСТРЫЙ СТАРТ: если знаем рабочий пресет для серверов туннеля — сразу его ──
            val bestForThis = getByTunnelName(tunnel.name)?.let { tc ->
                tc.code?.let { code -> getLastPreset(code, tc.server) }
            }
            // The start value is only used modulo maxTries, so a stored preset 2 gives the order
            // 2, 0, 1.
            val startIndex = bestForThis ?: OperatorDetector.detectPreset(requireContext())
            if (bestForThis != null) {
                Log.i(TAG, "[PRESET] Используем сохранённый рабочий пресет $bestForThis (без перебора)")
            }

            // Начинальное состояние для попыток
            var connected = false
            var usedPreset = -1
            var currentTunnel: ObservableTunnel = tunnel

            // ── ЕДИНЫЙ ЦИКЛ ПОПЫТОК ────────────────────────────────────────────
            var attempt = 0
            var userCancelled = false

            while (attempt < maxTries) {
                // Example: startIndex 1 gives presets 1, 2, 0 for attempts 0, 1, 2.
                val currentPreset = (startIndex + attempt) % maxTries
                Log.d(TAG, "[PRESET] Шаг $attempt: пробуем пресет $currentPreset")
                // ── Переключаемся на новый сервер (кроме первой попытки) ─────────
                if (attempt > 0) {
                    // The first attempt uses the passed tunnel unchanged; only later attempts
                    // switch. A null result ends the loop, and userCancelled copies
                    // cancelRequested so the final UI can tell a user stop from a failure.
                    val newTunnel = refetchTunnelAsPreset(currentTunnel, currentPreset)
                    if (newTunnel == null) {
                        userCancelled = cancelRequested
                        Log.w(TAG, "[PRESET] Не удалось переключиться на пресет $currentPreset, прерываем перебор")
                        break
                    }
                    currentTunnel = newTunnel
                }

                // ── ОДНА ПОПЫТКА ПОДКЛЮЧЕНИЯ ─────────────────────────────────────
                val success = tryConnectOnce(currentTunnel)
                if (success) {
                    // ── УСПЕХ! ────────────────────────────────────────────────────
                    connected = true
                    usedPreset = currentPreset
                    break
                }

                // Проверяем, не нажал ли пользователь кнопку "Стоп" / Disconnect
                if (cancelRequested) {
                    // On a user stop the tunnel is brought down without the DOWN wait below.
                    withContext(Dispatchers.IO) { bringTunnelDown(currentTunnel) }
                    userCancelled = true
                    break
                }

                // ── НЕУДАЧА → следующий сервер ───────────────────────────────────
                withContext(Dispatchers.IO) { bringTunnelDown(currentTunnel) }

                // Ждём, пока туннель опустится (не более 5 пауз по 300 мс)
                var wait = 0
                // The post-increment allows at most five 300 ms delays, about 1.5 s; the loop
                // moves on even if the tunnel is still not DOWN.
                while (wait++ < 5 && currentTunnel.state != Tunnel.State.DOWN) delay(300)
                attempt++
            } // ── КОНЕЦ ЕДИНОГО ЦИКЛА ────────────────────────────

            // ── ФИНАЛЬНЫЙ UI ────────────────────────────────────────────────
            Handler(Looper.getMainLooper()).post {
                // This block runs later on the main thread; if the view or context is gone it
                // returns early and nothing is saved or shown.
                _binding ?: return@post
                val ctx = context ?: return@post

                if (connected) {
                    // Сохраняем предпочтительный пресет для серверов этого туннеля.
                    val tc = getByTunnelName(currentTunnel.name)
                    if (tc != null) {
                        val k = presetKey(tc.code, tc.server)
                        val map = lastPresetMap().toMutableMap()
                        // The preset is stored as a string under the presetKey for this code and
                        // server, so the next connect can start from it via getLastPreset.
                        map[k] = usedPreset.toString()
                        prefs().edit().putString("last_preset_map", JSONObject(map.toMap()).toString()).apply()
                    }

                    // Отрисовываем конечное состояние
                    updateUiState(Tunnel.State.UP)
                    Toast.makeText(ctx, "Подключено (пресет $usedPreset)", Toast.LENGTH_SHORT).show()
                    Log.i(TAG, "[PRESET] Успешно подключено через пресет $usedPreset (сохранён для повтора)")
                    // Обновляем список туннелей.
                    loadTunnelsWithRetry()
                    // Перезапускаем отсчёт онлайна сервера.
                    pingJob?.cancel()
                    pingJob = lifecycleScope.launch { checkServersOnline() }
                } else {
                    if (userCancelled) {
                        Log.d(TAG, "[CONNECT] Подключение отменено пользователем")
                        updateUiState(Tunnel.State.DOWN)
                    } else {
                        Log.e(TAG, "[CONNECT] Не удалось подключиться ни на одном пресете")
                        Toast.makeText(ctx, "Не удалось подключиться. Попробуйте ещё раз.", Toast.LENGTH_LONG).show()
                        updateUiState(Tunnel.State.DOWN)
                    }
                }
            }

        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so it propagates; finally still runs.
            if (e is CancellationException) throw e
            Log.e(TAG, "[CONNECT] КРИТИЧЕСКАЯ ОШИБКА", e)
            context?.let {
                Toast.makeText(it, "Ошибка: ${e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
            }
            Handler(Looper.getMainLooper()).post {
                updateUiState(Tunnel.State.DOWN)
            }
        } finally {
            // Reset on every exit path, including errors and cancellation, so a new connect is not
            // blocked.
            connectingInProgress = false
            Handler(Looper.getMainLooper()).post { refreshTileState() }
        }
    }
