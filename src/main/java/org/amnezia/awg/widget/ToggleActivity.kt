package org.amnezia.awg.widget

import android.net.VpnService
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.amnezia.awg.Application
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.model.ObservableTunnel

class ToggleActivity : ComponentActivity() {
    private val TAG = "CevikVPN_Widget"

    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val tunnel = pendingTunnel
        pendingTunnel = null
        if (result.resultCode == RESULT_OK && tunnel != null) {
            // Разрешение получено — подключаем, обновляем виджеты и закрываем активность
            lifecycleScope.launch {
                connect(tunnel)
                VpnWidgetProvider.updateAll(this@ToggleActivity)
                finish()
            }
        } else {
            // Пользователь отклонил — активность просто закрывается
            finish()
        }
    }

    // Хранит туннель который нужно подключить, когда разрешение получено
    private var pendingTunnel: ObservableTunnel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "ToggleActivity открыта")

        lifecycleScope.launch {
            val tunnelManager = Application.getTunnelManager()
            val tunnels = tunnelManager.getTunnels()
            // Only the first tunnel is toggled. With no tunnels, the coroutine returns before the
            // widgets are refreshed.
            val tunnel = tunnels.firstOrNull() ?: run { finish(); return@launch }

            // Any state other than UP is treated as off and leads to a connect attempt.
            if (tunnel.state == Tunnel.State.UP) {
                try {
                    Log.d(TAG, "Отключаем VPN из виджета")
                    // Failures are only logged. The refresh below still runs and shows whatever
                    // state the tunnel ended in.
                    tunnelManager.setTunnelState(tunnel, Tunnel.State.DOWN)
                } catch (e: Exception) {
                    Log.e(TAG, "Ошибка отключения", e)
                }
            } else {
                // Without consent the activity stays open for the answer, which connects.
                val intent = VpnService.prepare(this@ToggleActivity)
                if (intent != null) {
                    pendingTunnel = tunnel
                    vpnPermissionLauncher.launch(intent)
                    return@launch
                }
                connect(tunnel)
            }

            // Обновляем Widget после переключения
            // This runs after setTunnelState has returned, so every widget instance reads the new
            // state.
            VpnWidgetProvider.updateAll(this@ToggleActivity)
            // The activity has no screen of its own: it closes once the toggle is done.
            finish()
        }
    }

    private suspend fun connect(tunnel: ObservableTunnel) {
        try {
            Log.d(TAG, "Подключаем VPN из виджета")
            Application.getTunnelManager().setTunnelState(tunnel, Tunnel.State.UP)
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка подключения", e)
        }
    }
}
