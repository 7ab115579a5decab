package org.amnezia.awg.util

import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.amnezia.awg.Application

/**
 * Writes crash_report.txt in the app's files directory: time, app and Android versions, device
 * model and the full stack trace. No personal data goes into it.
 */
object CrashReporter {
    private const val FILE_NAME = "crash_report.txt"

    @JvmStatic
    fun writeReport(application: Application, throwable: Throwable) {
        val packageInfo = try {
            application.packageManager.getPackageInfo(application.packageName, 0)
        } catch (e: Exception) {
            null
        }
        val versionCode = when {
            packageInfo == null -> "?"
            Build.VERSION.SDK_INT >= 28 -> packageInfo.longVersionCode.toString()
            else -> @Suppress("DEPRECATION") packageInfo.versionCode.toString()
        }
        // printStackTrace keeps every cause, including network ones that Log.getStackTraceString drops.
        val stackTrace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
        val report = buildString {
            append("Время: ").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())).append('\n')
            append("Версия приложения: ").append(packageInfo?.versionName ?: "?").append(" (").append(versionCode).append(")\n")
            append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
            append("Устройство: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append("\n\n")
            append(stackTrace)
        }
        File(application.filesDir, FILE_NAME).writeText(report, Charsets.UTF_8)
    }
}
