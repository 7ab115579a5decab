/*
 * Polls the tunnel manager up to five times and hands the first non-empty list to loadUI. If every
 * attempt comes back empty, it shows the first-launch dialog, unless one already exists. It then
 * posts the empty-state layout, but only while the fragment is added and its view is alive.
 */
package org.amnezia.awg.fragment

import android.os.Handler
import android.os.Looper
import android.util.Log

import kotlinx.coroutines.delay

import org.amnezia.awg.Application

internal suspend fun VpnMainFragment.loadTunnelsWithRetry() {
    val maxAttempts = 5

    for (attempt in 1..maxAttempts) {
        Log.d(TAG, "[LOAD] Попытка #$attempt загрузить туннели...")
        val tunnelList = Application.getTunnelManager().tunnels.await()
        Log.d(TAG, "[LOAD] Найдено туннелей: ${tunnelList.size}")
        if (tunnelList.isNotEmpty()) {
            Log.d(TAG, "[LOAD] Успех! Загружаем интерфейс...")
            loadUI(tunnelList)
            return
        }
        // No wait follows the last attempt, so five attempts add at most four pauses, about two
        // seconds.
        if (attempt < maxAttempts) {
            Log.d(TAG, "[LOAD] Туннелей нет, ждём 500мс...")
            delay(500)
        }
    }

    Log.e(TAG, "[LOAD] Не удалось загрузить туннели после $maxAttempts попыток")
    Log.d(TAG, "[UI] Показываем пустое состояние")
    // Once the fragment is detached, its state is saved or its view is gone, showing the dialog or
    // touching the binding would fail.
    if (!isAdded || isStateSaved || _binding == null) {
        Log.d(TAG, "[UI] showEmptyState пропущен: isAdded=$isAdded isStateSaved=$isStateSaved")
        return
    }
    // Looking the dialog up by tag keeps a second copy from stacking on one already shown.
    if (parentFragmentManager.findFragmentByTag("FirstLaunchDialog") == null) {
        try {
            val dialog = FirstLaunchDialogFragment()
            dialog.show(parentFragmentManager, "FirstLaunchDialog")
            Log.d(TAG, "[UI] Диалог активации показан через parentFragmentManager")
        } catch (e: IllegalStateException) {
            Log.w(TAG, "[UI] Не удалось показать диалог активации (состояние сохранено): ${e.message}")
        }
    }
    // The binding is captured now, so the posted block does not read _binding again later.
    val b = _binding ?: return
    // Обновление разметки пустого состояния выполняется в главном потоке
    Handler(Looper.getMainLooper()).post {
        applyEmptyState(b)
    }
}
