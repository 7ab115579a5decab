package org.amnezia.awg

import android.content.Context
import android.os.Build
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.StandInBackend
import org.amnezia.awg.model.TunnelManager
import org.amnezia.awg.util.CrashReporterUncaughtHandler

/**
 * Приложение: хранит бэкенд VPN и менеджер туннелей, ставит обработчик сбоев.
 */
class Application : android.app.Application() {

    /** Область корутин на всё время жизни приложения. */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private lateinit var backend: Backend
    private lateinit var tunnelManager: TunnelManager

    override fun onCreate() {
        super.onCreate()
        instance = this
        USER_AGENT = userAgent(this)
        // Отчёт о сбое пишется до того, как исключение уйдёт прежнему обработчику
        Thread.setDefaultUncaughtExceptionHandler(
            CrashReporterUncaughtHandler(this, Thread.getDefaultUncaughtExceptionHandler())
        )
        backend = StandInBackend()
        tunnelManager = TunnelManager(this)
    }

    companion object {
        private const val TAG = "CevikVPN/Application"

        @Volatile
        private var instance: Application? = null

        /** Set again in onCreate, when the version name can be read. */
        @JvmField
        @Volatile
        var USER_AGENT: String = userAgent(null)

        @JvmStatic
        fun get(): Application =
            instance ?: throw IllegalStateException("Application is not created yet")

        @JvmStatic
        fun getTunnelManager(): TunnelManager = get().tunnelManager

        @JvmStatic
        fun getBackend(): Backend = get().backend

        private fun userAgent(context: Context?): String {
            val version = try {
                context?.packageManager?.getPackageInfo(context.packageName, 0)?.versionName
            } catch (e: Exception) {
                Log.w(TAG, "Версия приложения недоступна", e)
                null
            } ?: "1.0"
            val abi = Build.SUPPORTED_ABIS?.firstOrNull() ?: "unknown"
            return String.format(
                Locale.ENGLISH, "CevikVPN/%s (Android %d; %s; %s)",
                version, Build.VERSION.SDK_INT, abi, Build.MODEL
            )
        }
    }
}
