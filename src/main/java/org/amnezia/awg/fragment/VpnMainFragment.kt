/*
 * Drives the main VPN screen. It picks the current tunnel from the tunnel manager, fills a
 * subscription spinner with country flags and ping results, and turns the big button into connect
 * or disconnect. Views are reached through _binding, which exists only between onCreateView and
 * onDestroyView, so code that runs later from coroutines or posted handlers checks it first.
 * currentTunnel is the shared pivot: loadUI, selectSubscription and refetchTunnelAsPreset each set
 * it, move the single state observer onto it and rebuild the spinner. cancelRequested and
 * connectingInProgress coordinate a running connect with switches and second taps.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.cevikvpn.app.R
import com.cevikvpn.app.databinding.FragmentVpnMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import org.amnezia.awg.Application
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.model.ObservableTunnel.ConnectionStatus
import org.amnezia.awg.util.ApiConfigFetcher
import org.amnezia.awg.util.CredentialsStore
import org.amnezia.awg.util.SubscriptionEntry
import org.amnezia.awg.util.SubscriptionStore
import org.amnezia.awg.util.TunnelImporter
import org.amnezia.awg.widget.VpnWidgetProvider
import org.amnezia.awg.fragment.loadTunnelsWithRetry as retryLoadTunnels
import org.json.JSONObject
import java.net.InetAddress
import java.util.Locale
import java.util.Timer

/**
 * The helper callbacks, runnables and timer task built in this class are handed this instance, and
 * much of the state below is internal rather than private.
 */
class VpnMainFragment : Fragment() {

    internal val TAG = "CevikVPN"
    private val TIMER_TAG = "CevikVPN_Timer"
    internal val GEOIP_TAG = "CevikVPN_GeoIP"
    internal val STATS_TAG = "CevikVPN_Stats"

    var _binding: FragmentVpnMainBinding? = null
    /**
     * Throws while _binding is null, so it only suits code that runs while the view exists;
     * delayed code reads _binding directly.
     */
    private val binding get() = _binding!!

    /**
     * Cleared at the start of each tap in performTunnelConnection and set by leaveCurrentTunnel.
     * tryConnectOnce and refetchTunnelAsPreset poll it between steps.
     */
    internal var cancelRequested = false
    internal var pendingTunnel: ObservableTunnel? = null
    /**
     * True only while connectWithPresets runs. Together with connectInProgressIsConnect, it lets
     * leaveCurrentTunnel cancel a connect but never a disconnect.
     */
    internal var connectingInProgress = false
    internal var connectInProgressIsConnect = false

    /**
     * Registered while the fragment is being constructed, as the Activity Result API requires
     * registration before the fragment is started; results go to VpnMainFragmentCallbacks.
     */
    internal val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), VpnMainFragmentCallbacks(this))

    private val SERVER_COUNTRIES = mapOf(
        "203.0.113.10" to "Нидерланды",
        "203.0.113.20" to "Германия",
        "nl-entry.example" to "Нидерланды",
        "de-entry.example" to "Германия",
    )

    /**
     * Only labels with an entry here get a flag and a ping in the spinner, and only these
     * countries replace a vague label in buildSubscriptionSpinner.
     */
    private val COUNTRY_FLAGS = mapOf(
        "Нидерланды" to "🇳🇱",
        "Германия" to "🇩🇪",
    )

    // Название страны → IP входа для пинга
    // The setting cevikvpn.ping_host, when set, replaces every host.
    private val COUNTRY_TO_IP get() = mapOf(
        "Нидерланды" to System.getProperty("cevikvpn.ping_host", "203.0.113.10"),
        "Германия" to System.getProperty("cevikvpn.ping_host", "203.0.113.20"),
    )

    // tunnel_name → ping string ("87 ms" / "⏳" / "✗")
    internal val pingValues = mutableMapOf<String, String>()
    /**
     * At most one ping refresh runs at a time: loadUI cancels the previous job before launching a
     * new one, and onDestroyView cancels it.
     */
    internal var pingJob: Job? = null

    /**
     * Uses binary units with Russian suffixes. For example, 1536 is below 1048576, so it gives
     * 1536/1024.0 = "1.5 КБ", and 1073741824 reaches the last branch as "1.00 ГБ". The decimal
     * separator follows the default locale.
     */
    internal fun formatBytes(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes Б"
            bytes < 1024 * 1024 -> "%.1f КБ".format(bytes / 1024.0)
            bytes < 1024 * 1024 * 1024 -> "%.1f МБ".format(bytes / (1024.0 * 1024.0))
            else -> "%.2f ГБ".format(bytes / (1024.0 * 1024.0 * 1024.0))
        }
    }

    // Таймер
    private var connectionTimer: Timer? = null
    /**
     * Epoch milliseconds of the connection start, mirrored in prefs under
     * KEY_CONNECTION_START_TIME so the count survives a recreated view; 0 means no running
     * connection.
     */
    internal var connectionStartTime = 0L
    /**
     * The tunnel the screen shows and acts on. It is null before loadUI has run and after
     * applyEmptyState.
     */
    internal var currentTunnel: ObservableTunnel? = null
    private var subscriptionSpinner: Spinner? = null
    /**
     * Pairs of tunnel name and label, in the same order as the spinner rows, so a selected
     * position maps back to a tunnel name.
     */
    private var subscriptionItems: List<Pair<String, String>> = emptyList()
    /**
     * True while buildSubscriptionSpinner installs its adapter and selection, so the listener
     * ignores the selections this produces.
     */
    private var programmaticSpinnerSelect = false
    // The one state observer and the tunnel it is registered on.
    private var tunnelObserver: Pair<ObservableTunnel, TunnelStateObserver>? = null
    internal val timerHandler = Handler(Looper.getMainLooper())
    
    /**
     * The same file name is spelled out literally in loadUI and selectSubscription, which keep the
     * chosen tunnel under "selected_tunnel".
     */
    private val PREFS_NAME = "CevikVPN_Prefs"
    private val KEY_CONNECTION_START_TIME = "connection_start_time"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d(TAG, "[UI] onCreateView вызван")
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentVpnMainBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(TAG, "[UI] onViewCreated вызван")
        // Kept in a nullable field so buildSubscriptionSpinner reaches the spinner without going
        // through binding.
        subscriptionSpinner = binding.subscriptionSpinner
        binding.subscriptionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                v: View?,
                position: Int,
                id: Long
            ) {
                // Ignores selections made by buildSubscriptionSpinner itself.
                if (programmaticSpinnerSelect) return
                // A position with no matching item is ignored.
                val tunnelName = subscriptionItems.getOrNull(position)?.first ?: return
                // The spinner also reports the selection it was built with, after the flag is reset.
                if (tunnelName == currentTunnel?.name) return
                // selectSubscription suspends while loading the tunnel list, so it runs in a
                // coroutine bound to the fragment's lifecycle.
                lifecycleScope.launch { selectSubscription(tunnelName) }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        binding.btnBigConnect.setOnClickListener(VpnMainFragmentClickListener(0, this))

        // Registered with viewLifecycleOwner, so "tunnel_created" results arrive only while this
        // view exists and the listener goes away with it.
        parentFragmentManager.setFragmentResultListener("tunnel_created", viewLifecycleOwner, VpnMainFragmentCallbacks(this))

        // Runs on every new view, so the tunnel list, current tunnel and spinner are rebuilt after
        // the view is recreated.
        loadTunnelsWithRetry()
        // A failing animation is only logged; the screen works without the glow.
        try {
            val pulseAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.pulse_glow)
            binding.glowView.startAnimation(pulseAnim)
        } catch (e: Exception) {
            Log.e(TAG, "[UI] Не удалось запустить анимацию свечения", e)
        }
    }

    /**
     * Загрузка туннелей с подписками для "CevikVPN".
     */
    internal fun loadTunnelsWithRetry() {
        // The retrying load: with no tunnels it shows the first-launch dialog and the empty state.
        lifecycleScope.launch { retryLoadTunnels() }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "[UI] onResume вызван - проверяем туннели")
        // The state is re-read on resume because it can change while the screen is hidden. This
        // also restarts the timer that onPause cancelled. If no tunnel matches currentTunnel's
        // name, nothing is redrawn.
        lifecycleScope.launch {
            val tunnels = Application.getTunnelManager().tunnels.await()
            val tunnel = tunnels.firstOrNull { it.name == currentTunnel?.name } ?: return@launch
            updateUiState(tunnel.state)
        }
    }
    
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "[UI] onPause - останавливаем визуальный таймер (но сохраняем время)")
        // Останавливаем только визуальное обновление, но сохраняем время подключения
        connectionTimer?.cancel()
        connectionTimer = null
    }
    
    override fun onDestroyView() {
        Log.d(TAG, "[UI] onDestroyView")
        // Everything that can touch views is stopped before _binding is cleared: the timer, the
        // ping job, and the observer on its tunnel. _binding is nulled last, after super.
        connectionTimer?.cancel()
        connectionTimer = null
        pingJob?.cancel()
        pingJob = null
        tunnelObserver?.let { (t, o) -> t.removeOnPropertyChangedCallback(o) }
        tunnelObserver = null
        super.onDestroyView()
        _binding = null
    }

    /** Подключает туннель или отключает его, если он уже поднят. */
    fun performTunnelConnection(tunnel: ObservableTunnel) {
        Log.d(TAG, "[CONNECT] Начинаем подключение...")
        // Any state other than UP counts as a connect, including a transitional one.
        val connect = tunnel.state != Tunnel.State.UP
        cancelRequested = false
        connectInProgressIsConnect = connect
        // Posted rather than run, so it executes on the main looper after this call returns.
        Handler(Looper.getMainLooper()).post(VpnMainFragmentActionRunnable(this, connect, 0))

        // The disconnect body (UpdateTrafficStats, classId 1) holds connectingInProgress while it
        // runs, then redraws the screen from the new state.
        if (!connect) {
            // The disconnect runs as a suspend call inside this coroutine; its failures are only
            // logged, and the connect branch below is skipped by the return.
            lifecycleScope.launch {
                try {
                    suspendCoroutineUninterceptedOrReturn<Any?> { UpdateTrafficStats(this@VpnMainFragment, tunnel, null, 1).invoke(this, it) }
                } catch (e: Throwable) {
                    Log.e(TAG, "[CONNECT] Ошибка DOWN", e)
                }
            }
            return
        }
        lifecycleScope.launch {
            // Set inside the coroutine and cleared in finally, so the flag is false again whether
            // connectWithPresets returns, throws or is cancelled.
            connectingInProgress = true
            try {
                connectWithPresets(tunnel)
            } finally {
                connectingInProgress = false
            }
        }
    }

    /**
     * Redraws the status, button, country line and timer for a state. With no view it returns at
     * once, so callbacks that arrive after onDestroyView are dropped.
     */
    fun updateUiState(state: Tunnel.State?) {

        Log.d(TAG, "[STATE] Обновляем UI: $state")
        val b = _binding ?: run {
            Log.d(TAG, "[STATE] updateUiState пропущен: binding == null (фрагмент не прикреплён)")
            return
        }
        // The button is re-enabled first; only the transitional branch disables it again, which
        // blocks taps while a change is under way.
        b.btnBigConnect.isEnabled = true
        when (state) {
            Tunnel.State.UP -> {
                binding.tvConnectionStatus.text = "Подключено"
                binding.ivPower.setImageResource(R.drawable.ic_power_disconnect)
                binding.btnBigConnect.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1E88E5"))
                binding.tvCountry.visibility = View.VISIBLE
                binding.tvConnectionTimer.visibility = View.VISIBLE
                // Время старта хранится в Prefs: возобновляем с него или начинаем новый отсчёт
                val savedStartTime = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getLong(KEY_CONNECTION_START_TIME, 0L)
                // A saved nonzero start is reused, so the shown time keeps counting across view
                // recreation. Otherwise the start is now, and it is saved.
                if (savedStartTime > 0) {
                    connectionStartTime = savedStartTime
                    Log.d(TIMER_TAG, "[TIMER] Возобновляем с сохранённого времени: $savedStartTime")
                } else {
                    connectionStartTime = System.currentTimeMillis()
                    requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putLong(KEY_CONNECTION_START_TIME, connectionStartTime).apply()
                    Log.d(TIMER_TAG, "[TIMER] Запущен новый отсчёт: $connectionStartTime")
                }
                // The old timer is cancelled before a new one is made, so repeated UP updates
                // never leave two timers ticking. The first tick runs at once (delay 0) and then
                // every 1000 ms.
                connectionTimer?.cancel()
                connectionTimer = Timer().also {
                    // Each tick shows the time and, while UP, the traffic.
                    it.scheduleAtFixedRate(ConnectionTimerTask(this), 0, 1000)
                }
            }
            Tunnel.State.DOWN -> {
                binding.tvConnectionStatus.text = "Отключено"
                binding.ivPower.setImageResource(R.drawable.ic_power_connect)
                binding.btnBigConnect.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1565C0"))
                binding.tvCountry.visibility = View.GONE
                connectionTimer?.cancel()
                connectionTimer = null
                // DOWN clears the start time in memory and in prefs, so the next UP begins a fresh
                // count.
                connectionStartTime = 0
                requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .remove(KEY_CONNECTION_START_TIME).apply()
                binding.tvConnectionTimer.visibility = View.GONE
                Log.d(TIMER_TAG, "[TIMER] Остановлен и сброшен")
            }
            else -> {
                // null and every state that is neither UP nor DOWN land here. The timer is left as
                // it is, and the button is disabled.
                binding.tvConnectionStatus.text = "Подключение..."
                binding.ivPower.setImageResource(android.R.drawable.ic_popup_sync)
                binding.btnBigConnect.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FFB300"))
                binding.btnBigConnect.isEnabled = false
                binding.tvCountry.visibility = View.GONE
            }
        }
        // Обновляем виджет на рабочем столе
        refreshTileState()

    }

    /** Обновляет виджет на рабочем столе. */
    internal fun refreshTileState() {
        // context is null once the fragment is detached; the widget is then not refreshed.
        context?.let { VpnWidgetProvider.updateAll(it) }
    }

    /** Один тик таймера: время подключения и трафик. */
    internal fun updateConnectionTime() = VpnMainFragmentUiRunnable(this, 7).run()

    /** Перерисовывает экран по состоянию текущего туннеля. */
    internal fun updateUI() = VpnMainFragmentUiRunnable(this, 6).run()

    /** Состояние текущего туннеля изменилось вне подключения (например, из виджета). */
    internal fun onTunnelStateChanged(state: Tunnel.State?) {
        // On DOWN, the timer text and traffic are cleared before the full redraw.
        if (state == Tunnel.State.DOWN) onDisconnected()
        updateUiState(state)
    }

    /** После отключения: таймер остановлен, время и трафик сброшены. */
    internal fun onDisconnected() {
        // Stops the timer even when the view is gone; the texts are cleared only while a binding
        // exists.
        connectionTimer?.cancel()
        connectionTimer = null
        val b = _binding ?: return
        b.tvConnectionStatus.text = "Отключено"
        b.tvConnectionTimer.text = ""
        b.tvTrafficStats.text = ""
    }

    /** Читает статистику туннеля в плашку трафика (UpdateTrafficStats, classId 0). */
    internal suspend fun updateTrafficStats(tunnel: ObservableTunnel) {
        // Runs the stats body in the calling coroutine with lifecycleScope as receiver and
        // suspends until that body completes.
        suspendCoroutineUninterceptedOrReturn<Any?> { UpdateTrafficStats(this, tunnel, null, 0).invoke(lifecycleScope, it) }
    }

    /** Опускает туннель после неудачной или отменённой попытки, если он ещё не DOWN. */
    internal suspend fun bringTunnelDown(tunnel: ObservableTunnel) {
        // Skipped when the tunnel is already DOWN, so a repeated call does not issue a second
        // state change.
        if (tunnel.state != Tunnel.State.DOWN) Application.getTunnelManager().setTunnelState(tunnel, Tunnel.State.DOWN)
    }

    /** Нет подписок: пустой спиннер, подсказка, а кнопка просит добавить конфигурацию. */
    internal fun applyEmptyState(b: FragmentVpnMainBinding) {
        // Clearing currentTunnel and subscriptionItems keeps the spinner listener and onResume
        // from acting on a tunnel that is no longer listed.
        currentTunnel = null
        subscriptionItems = emptyList()
        b.subscriptionSpinner.adapter = null
        b.tvConnectionStatus.text = "Нет подписок"
        b.tvCountry.text = "Добавьте подписку"
        b.tvCountry.visibility = View.VISIBLE
    }

    /** Registers the one TunnelStateObserver on [tunnel], removing it from the previous tunnel. */
    private fun observeTunnel(tunnel: ObservableTunnel) {
        // Removing the observer from the old tunnel first keeps exactly one registered, so
        // switching back and forth never stacks callbacks.
        tunnelObserver?.let { (t, o) -> t.removeOnPropertyChangedCallback(o) }
        tunnelObserver = tunnel to TunnelStateObserver(this, 0, tunnel).also { tunnel.addOnPropertyChangedCallback(it) }
    }

    /**
     * Expects a non-empty list, since list.first() is the fallback choice. It makes the saved or
     * first tunnel current, observes it, fills the spinner and starts a ping refresh.
     */
    internal suspend fun loadUI(list: List<ObservableTunnel>) {
        // Если подписки ещё не загружены, собираем записи из туннелей
        if (SubscriptionStore.getAll().isEmpty() && list.isNotEmpty()) {
            val entries = list.map { t ->
                var label = extractCountryFromName(t.name)
                if (label == "Неизвестно") label = "Подписка"
                SubscriptionEntry("", t.name, label, "nl")
            }
            SubscriptionStore.setAll(entries)
            SubscriptionStore.setSelectedTunnel(entries.first().tunnelName)
        }
        // Выбираем текущую подписку: сохранённая или первая
        val prefs = Application.get().applicationContext.getSharedPreferences("CevikVPN_Prefs", Context.MODE_PRIVATE)
        val savedTunnelName = prefs.getString("selected_tunnel", null)
        val selected = list.firstOrNull { it.name == savedTunnelName } ?: list.first()
        // Called before currentTunnel changes, so the previous tunnel can still be taken down.
        leaveCurrentTunnel(selected.name)
        currentTunnel = selected
        val t = currentTunnel
        val vpnNetworkName = t?.name ?: "CevikVPN Сервер"
        Log.d(TAG, "[UI] Имя туннеля: $vpnNetworkName")
        // Страна сервера по конфигу туннеля
        lifecycleScope.launch {
            val config = Application.getTunnelManager().tunnels.await()
                .firstOrNull { it.name == vpnNetworkName }?.getConfigAsync()
            postCountry(TunnelImporter.countryFromConfig(config?.toAwgQuickString() ?: ""))
        }

        // Подписываемся на текущий туннель для мгновенного обновления UI
        currentTunnel?.let { tunnel ->
            Log.d(TAG, "[OBSERVER] Подписываемся на изменения состояния")
            observeTunnel(tunnel)
        }
        
        // Заполняем спиннер с флагами и пингом
        buildSubscriptionSpinner(list, vpnNetworkName)
        // Обновим спиннер, когда пинги придут
        Handler(Looper.getMainLooper()).post {
            pingJob?.cancel()
            pingJob = lifecycleScope.launch { refreshPingOnce() }
        }
        Handler(Looper.getMainLooper()).post(VpnMainFragmentUiRunnable(this, 2))
    }

    /**
     * Looks for two-letter codes as substrings of the upper-cased name, checked in the map's
     * insertion order, so the first hit wins. "EU-NODE" contains "DE" and gives "Германия", and
     * "NLDE" gives "Нидерланды" because NL is checked first. Blank names and names without a code
     * give "Неизвестно".
     */
    private fun extractCountryFromName(name: String): String {
        if (name.isNotBlank()) {
            val map = mapOf(
                "NL" to "Нидерланды", "DE" to "Германия", "US" to "США",
                "RU" to "Россия", "GB" to "Великобритания", "UK" to "Великобритания",
                "FR" to "Франция", "IT" to "Италия", "ES" to "Испания",
                "PT" to "Португалия", "PL" to "Польша", "UA" to "Украина",
                "BY" to "Беларусь", "KZ" to "Казахстан", "TR" to "Турция"
            )
            // Locale.ROOT keeps upper-casing independent of the device language, for example the
            // Turkish dotted i.
            val upper = name.uppercase(Locale.ROOT)
            for ((prefix, country) in map) {
                if (upper.contains(prefix)) return country
            }
        }
        return "Неизвестно"
    }

    /**
     * A name with any character in the 'А'..'я' range counts as already Russian and is returned
     * unchanged. Otherwise only an exact English match is translated, so "netherlands" in lower
     * case gives "Неизвестно".
     */
    internal fun mapEnglishToRussian(name: String): String {
        if (name.any { c -> c in 'А'..'я' }) {
            return name
        }
        val map = mapOf(
            "Netherlands" to "Нидерланды", "Germany" to "Германия", "United States" to "США",
            "Russia" to "Россия", "United Kingdom" to "Великобритания", "France" to "Франция",
            "Italy" to "Италия", "Spain" to "Испания", "Portugal" to "Португалия",
            "Poland" to "Польша", "Ukraine" to "Украина", "Belarus" to "Беларусь",
            "Kazakhstan" to "Казахстан", "Turkey" to "Турция", "Sweden" to "Швеция",
            "Finland" to "Финляндия", "Canada" to "Канада", "Switzerland" to "Швейцария",
            "Austria" to "Австрия", "Belgium" to "Бельгия", "Romania" to "Румыния",
            "Czechia" to "Чехия", "Norway" to "Норвегия", "Denmark" to "Дания",
            "Estonia" to "Эстония", "Latvia" to "Латвия", "Lithuania" to "Литва",
            "Japan" to "Япония", "Singapore" to "Сингапур", "United Arab Emirates" to "ОАЭ"
        )
        return map[name] ?: "Неизвестно"
    }

    /**
     * Adds a flag only for countries in COUNTRY_FLAGS, and does nothing when the view is gone by
     * the time the post runs.
     */
    private fun postCountry(country: String) {
        Handler(Looper.getMainLooper()).post {
            val flag = COUNTRY_FLAGS[country]
            _binding?.tvCountry?.text = if (flag != null) "$flag $country" else country
        }
    }

    /**
     * Строит спиннер подписок:
     *  - флаг страны + label + пинг ("🇳🇱 Нидерланды | 87 ms")
     *  - выбранный элемент = текущий туннель.
     */
    private suspend fun buildSubscriptionSpinner(list: List<ObservableTunnel>, currentName: String) {
        // Для подписок без понятного названия определяем страну по конфигу
        val known = SubscriptionStore.getAll()
        // Vague labels ("VPN", "Подписка", "Неизвестно") are replaced by the country read from the
        // tunnel's config, but only when that country has a flag. Tunnels without an entry and
        // entries with real labels are skipped.
        for (t in list) {
            val entry = known.firstOrNull { it.tunnelName == t.name } ?: continue
            val entryLabel = entry.label
            if (entryLabel != "VPN" && entryLabel != "Подписка" && entryLabel != "Неизвестно") continue
            // Any failure while reading a config leaves that entry's label unchanged.
            runCatching {
                val config = t.getConfigAsync()
                val country = TunnelImporter.countryFromConfig(config?.toAwgQuickString() ?: "")
                if (COUNTRY_FLAGS.containsKey(country)) {
                    SubscriptionStore.addOrUpdate(entry.copy(label = country))
                }
            }
        }
        // Read again so the labels updated above are used; a tunnel without an entry shows its own
        // name.
        val all = SubscriptionStore.getAll()
        val items = list.map { t ->
            val label = all.firstOrNull { it.tunnelName == t.name }?.label
                ?: t.name
            Pair(t.name, label)
        }
        subscriptionItems = items
        // Set before the adapter and setSelection, so the listener callbacks these trigger are
        // ignored; cleared afterwards.
        programmaticSpinnerSelect = true
        val display = items.map { (name, label) ->
            val flag = COUNTRY_FLAGS[label]
            if (flag != null) {
                // Until a result arrives, a flagged row shows "⏳". Rows without a flag show the
                // bare label and no ping.
                val ms = pingValues[name] ?: "\u23f3"
                "$flag $label | $ms"
            } else label
        }
        val adapter = ArrayAdapter(requireContext(), R.layout.spinner_item, display)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        subscriptionSpinner?.adapter = adapter
        // If the current name is not in the list, the first row is selected.
        val sel = items.indexOfFirst { it.first == currentName }.takeIf { it >= 0 } ?: 0
        subscriptionSpinner?.setSelection(sel)
        programmaticSpinnerSelect = false
    }

    /** Обновляет пинги на всех известных серверах и перестраивает спиннер. */
    internal suspend fun refreshPingOnce() {
        // Only rows whose label has a host in COUNTRY_TO_IP are probed. For example, a row
        // labelled "Германия" is probed, and one labelled "Подписка" is not.
        val targets = subscriptionItems.mapNotNull { (tname, label) ->
            val host = COUNTRY_TO_IP[label]
            host?.let { tname to it }
        }.toMap()
        if (targets.isEmpty()) return
        // Reachability calls block, so they run on the IO dispatcher one after another. Each waits
        // at most 2500 ms, so N targets take about N × 2.5 s at worst, plus name lookup.
        val results = withContext(Dispatchers.IO) {
            targets.mapValues { (_, host) ->
                try {
                    val start = System.currentTimeMillis()
                    // The measured time includes name resolution and the reachability check; an
                    // unreachable host or any exception becomes "✗".
                    if (InetAddress.getByName(host).isReachable(2500)) {
                        "${System.currentTimeMillis() - start} ms"
                    } else {
                        "\u2717"
                    }
                } catch (e: Exception) {
                    "\u2717"
                }
            }
        }
        // Kept even when the view is gone, so a later rebuild can show these results.
        pingValues.putAll(results)
        // The rebuild needs requireContext and the spinner, so it is skipped when the fragment is
        // detached or its view destroyed.
        if (!isAdded || _binding == null) return
        // Пересоздать спиннер с актуальными пингами
        val list = Application.getTunnelManager().tunnels.await()
        val current = currentTunnel?.name ?: ""
        buildSubscriptionSpinner(list, current)
    }

    /**
     * An unknown name returns early with nothing changed. Otherwise the previous tunnel is left
     * first, the choice is saved, and then the current tunnel, observer and country line move to
     * the new one.
     */
    private suspend fun selectSubscription(tunnelName: String) {
        val tunnel = Application.getTunnelManager().tunnels.await().firstOrNull { it.name == tunnelName } ?: return
        leaveCurrentTunnel(tunnelName)
        // Сохраняем выбор
        Application.get().applicationContext
            .getSharedPreferences("CevikVPN_Prefs", Context.MODE_PRIVATE)
            .edit().putString("selected_tunnel", tunnelName).apply()
        currentTunnel = tunnel
        val name = tunnel.name
        // Страна сервера по конфигу туннеля
        lifecycleScope.launch {
            val config = Application.getTunnelManager().tunnels.await()
                .firstOrNull { it.name == name }?.getConfigAsync()
            postCountry(TunnelImporter.countryFromConfig(config?.toAwgQuickString() ?: ""))
        }
        // Подписываемся на текущий туннель для мгновенного обновления UI
        currentTunnel?.let { observed ->
            Log.d(TAG, "[OBSERVER] Подписываемся на изменения состояния")
            observeTunnel(observed)
        }
        // Posted last, after currentTunnel and the observer have been updated.
        Handler(Looper.getMainLooper()).post(VpnMainFragmentTunnelRunnable(this, tunnel, 0))
    }

    /**
     * Another tunnel than the current one is shown: a running connect ends as a second tap ends
     * it, and the old tunnel is taken down when it is UP, so two tunnels are not left UP by a switch.
     */
    private suspend fun leaveCurrentTunnel(tunnelName: String) {
        // Nothing happens when no tunnel is current or the same tunnel is chosen again.
        val current = currentTunnel ?: return
        if (current.name == tunnelName) return
        // Only a running connect is cancelled; a disconnect in progress continues.
        if (connectingInProgress && connectInProgressIsConnect) cancelRequested = true
        // A failed DOWN is logged and the switch goes on.
        if (current.state == Tunnel.State.UP) {
            try {
                Application.getTunnelManager().setTunnelState(current, Tunnel.State.DOWN)
            } catch (e: Throwable) {
                Log.e(TAG, "[SWITCH] Не удалось отключить текущую подписку", e)
            }
        }
    }

    /**
     * Replaces a tunnel with a config fetched for a preset index using its stored login and
     * password, and returns the new tunnel. It returns null when credentials are missing or
     * unreadable, the fetch fails, a cancel arrives after the fetch, or the import fails.
     */
    internal suspend fun refetchTunnelAsPreset(tunnel: ObservableTunnel, presetIndex: Int): ObservableTunnel? {
        // 1. Получить логин/пароль из сохранённых credentials
        val credsJson = CredentialsStore.credsMap()[tunnel.name]
        val creds = credsJson?.let {
            try {
                // The stored JSON must hold "login" and "password" strings; bad JSON or a missing
                // key counts as no credentials.
                val obj = JSONObject(it)
                Pair(obj.getString("login"), obj.getString("password"))
            } catch (e: Exception) { null }
        }
        if (creds == null) {
            Log.w(TAG, "[PRESET] Нет сохранённых учётных данных для «${tunnel.name}» — перебор пресетов невозможен")
            return null
        }
        // The server falls back to "nl" when no subscription entry is stored.
        val server = SubscriptionStore.getByTunnelName(tunnel.name)?.server ?: "nl"
        val result = ApiConfigFetcher.fetchConfig(creds.first, creds.second, presetIndex, server)
        if (result.isFailure) {
            Log.e(TAG, "[PRESET] Не удалось получить конфиг пресета $presetIndex: ${result.exceptionOrNull()?.message}")
            return null
        }
        // Cancelled while fetching: the old tunnel and the screen's choice stay as they are.
        if (cancelRequested) return null
        val configText = result.getOrThrow()
        // 2. Удалить старый туннель и его учётные данные
        withContext(Dispatchers.IO) {
            Application.getTunnelManager().delete(tunnel)
        }
        // The old name is removed by rewriting the whole "credentials_map" JSON without it.
        val map = CredentialsStore.credsMap().toMutableMap()
        map.remove(tunnel.name)
        CredentialsStore.prefs().edit().putString("credentials_map", JSONObject(map.toMap()).toString()).apply()
        // 3. Импортировать новый конфиг
        val newTunnel = TunnelImporter.importTunnelDirect(configText, { Log.e(TAG, "[PRESET] $it") }) ?: run {
            Log.e(TAG, "[PRESET] Не удалось импортировать туннель пресета $presetIndex")
            return null
        }
        // 4. Сохранить credentials для нового туннеля
        CredentialsStore.saveCredentials(newTunnel.name, creds.first, creds.second)
        SubscriptionStore.setSelectedTunnel(newTunnel.name)
        // 5. Перейти на новый туннель и построить спиннер
        currentTunnel = newTunnel
        observeTunnel(newTunnel)
        // Posted to the main thread, then launched in lifecycleScope because building the spinner
        // suspends.
        Handler(Looper.getMainLooper()).post {
            lifecycleScope.launch {
                buildSubscriptionSpinner(Application.getTunnelManager().tunnels.await(), newTunnel.name)
            }
        }
        Log.d(TAG, "[PRESET] Переключились на пресет $presetIndex (туннель «${newTunnel.name}»)")
        return newTunnel
    }

    /**
     * Runs up to 4 cycles. Each raises the tunnel if needed, waits up to 20 s for CONNECTED, then
     * takes it down and waits up to 1.8 s before retrying. It returns true once connected, and
     * false on cancel or after all cycles. The worst case is roughly 4 × 21.8 s.
     */
    internal suspend fun tryConnectOnce(tunnel: ObservableTunnel): Boolean {
        var cycle = 0
        while (cycle < 4 && !cancelRequested) {
            val shownCycle = cycle
            // Posts the 0-based cycle index to the main thread before each attempt.
            Handler(Looper.getMainLooper()).post(VpnMainFragmentDelayedRunnable(shownCycle, 0, this))
            if (tunnel.connectionStatus == ConnectionStatus.CONNECTED) {
                return true
            }
            // Raised only when not UP. If raising fails, the error is logged, and the wait below
            // breaks at once because the state is not UP.
            if (tunnel.state != Tunnel.State.UP) {
                try {
                    withContext(Dispatchers.IO) {
                        Application.getTunnelManager().setTunnelState(tunnel, Tunnel.State.UP)
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "[CONNECT] Ошибка setTunnelState (cycle ${cycle + 1})", e)
                }
            }
            // Ждём handshake до 20 с (40 × 500 мс)
            var handshakeOk = false
            var waitCounter = 0
            while (waitCounter < 40) {
                if (cancelRequested) return false
                // Leaving UP ends the wait early and counts as a failed cycle.
                if (tunnel.state != Tunnel.State.UP) break
                if (tunnel.connectionStatus == ConnectionStatus.CONNECTED) {
                    handshakeOk = true
                    break
                }
                delay(500)
                waitCounter++
            }
            if (handshakeOk) return true
            Log.w(TAG, "[CONNECT] cycle ${cycle + 1}: handshake не прошёл за 20с, пересоздаём туннель (свежий handshake)")
            // Taken down so the next cycle starts with a fresh handshake; a failure here is only
            // logged.
            try {
                withContext(Dispatchers.IO) {
                    Application.getTunnelManager().setTunnelState(tunnel, Tunnel.State.DOWN)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "[CONNECT] Ошибка DOWN (cycle ${cycle + 1})", e)
            }
            var downCounter = 0
            // Waits at most 6 × 300 ms = 1.8 s for DOWN; the next cycle starts even if DOWN never
            // arrives.
            while (downCounter < 6 && tunnel.state != Tunnel.State.DOWN) {
                delay(300)
                downCounter++
            }
            cycle++
        }
        return false
    }

}
