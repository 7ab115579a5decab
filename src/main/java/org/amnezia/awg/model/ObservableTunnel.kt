package org.amnezia.awg.model

import android.util.Log
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Statistics
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/**
 * Туннель, за состоянием которого может следить интерфейс.
 * Изменение состояния сообщается как свойство [STATE_PROPERTY_ID].
 */
class ObservableTunnel internal constructor(
    private val manager: TunnelManager,
    name: String,
    config: Config?,
    state: Tunnel.State
) : BaseObservable(), Tunnel {

    enum class ConnectionStatus { DISCONNECTED, CONNECTING, CONNECTED }

    private var tunnelName: String = name

    /** Последний прочитанный или сохранённый конфиг; null, если файл не прочитался. */
    @Volatile
    internal var config: Config? = config

    @get:Bindable
    @Volatile
    var state: Tunnel.State = state
        private set

    override fun getName(): String = tunnelName

    internal fun onNameChanged(name: String) {
        tunnelName = name
    }

    /** CONNECTED, когда туннель поднят и бэкенд сообщил о завершённом рукопожатии. */
    val connectionStatus: ConnectionStatus
        get() {
            if (state != Tunnel.State.UP) return ConnectionStatus.DISCONNECTED
            val handshakes = try {
                manager.backend.getStatistics(this)?.handshakes() ?: 0L
            } catch (e: Exception) {
                Log.w(TAG, "Статистика туннеля $tunnelName недоступна", e)
                0L
            }
            return if (handshakes > 0) ConnectionStatus.CONNECTED else ConnectionStatus.CONNECTING
        }

    /** Статистика от бэкенда; вызов блокирующий. */
    fun getStatistics(): Statistics? = manager.backend.getStatistics(this)

    suspend fun getStatisticsAsync(): Statistics = withContext(Dispatchers.IO) {
        manager.backend.getStatistics(this@ObservableTunnel)
    }

    suspend fun getConfigAsync(): Config? = manager.getTunnelConfig(this)

    suspend fun setStateAsync(state: Tunnel.State): Tunnel.State = manager.setTunnelState(this, state)

    /** Вызывается бэкендом, когда он сам меняет состояние туннеля. */
    override fun onStateChange(newState: Tunnel.State) {
        onStateChanged(newState)
    }

    internal fun onStateChanged(newState: Tunnel.State): Tunnel.State {
        if (newState != Tunnel.State.TOGGLE && newState != state) {
            state = newState
            notifyPropertyChanged(STATE_PROPERTY_ID)
        }
        return state
    }

    override fun toString(): String = tunnelName

    companion object {
        private const val TAG = "CevikVPN/Tunnel"

        /** Идентификатор свойства состояния, который ждут наблюдатели. */
        const val STATE_PROPERTY_ID = 51
    }
}
