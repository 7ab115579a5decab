package org.amnezia.awg.util

import android.util.Log
import org.amnezia.awg.Application

/**
 * Обработчик необработанных исключений.
 * При сбое записывает отчёт и после этого передаёт исключение
 * предыдущему обработчику.
 */
class CrashReporterUncaughtHandler(
    private val application: Application,
    private val handler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        // Пишем отчёт о сбое
        // Reporting errors are caught so the previous handler still receives the original
        // exception. If there is no previous handler, nothing runs after the report.
        try {
            CrashReporter.writeReport(application, e)
        } catch (th: Throwable) {
            Log.e("TunnelApp_Crash", "Не удалось записать отчёт о сбое", th)
        }

        // Передаём исключение предыдущему обработчику
        handler?.uncaughtException(t, e)
    }
}
