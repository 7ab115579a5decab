/*
 * Keeps the tunnels as ObservableTunnel objects in a list sorted by name, backed by one ".conf"
 * file per tunnel in filesDir. The init block reads those files once on the IO dispatcher and
 * completes tunnels with the live list, so every public method that awaits it sees the tunnels
 * from disk. Create, delete and rename hold a mutex around their file and list changes. Configs
 * are cached on each tunnel after the first read or write. State changes go through the backend
 * and are mirrored into the tunnel with onStateChanged.
 */
package org.amnezia.awg.model

import android.content.Context
import android.util.Log
import com.cevikvpn.app.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/**
 * Список туннелей. Каждый туннель хранится в файле <имя>.conf в filesDir приложения,
 * список читается из этих файлов при создании менеджера.
 */
class TunnelManager(
    context: Context,
    scope: CoroutineScope = Application.get().coroutineScope
) {
    /**
     * The application context keeps the manager from holding an activity; the given context is
     * used only when it has none.
     */
    private val context: Context = context.applicationContext ?: context
    /**
     * Readers iterate without a lock, while insertSorted locks the list so its index search and
     * add happen together.
     */
    private val tunnelList = CopyOnWriteArrayList<ObservableTunnel>()
    /**
     * Completed with the live list itself, so tunnels added or removed later show in the same
     * list.
     */
    private val loaded = CompletableDeferred<List<ObservableTunnel>>()
    // Создание, переименование и удаление идут по одному
    private val mutex = Mutex()

    internal val backend: Backend
        get() = Application.getBackend()

    /** Живой список, отсортированный по имени; готов после чтения файлов. */
    val tunnels: Deferred<List<ObservableTunnel>> = loaded

    init {
        scope.launch(Dispatchers.IO) {
            try {
                load()
            } catch (e: Throwable) {
                Log.e(TAG, "Не удалось прочитать туннели", e)
            }
            // Completed even after a failed load, so callers awaiting the list never hang; the
            // list may then be partial or empty.
            loaded.complete(tunnelList)
        }
    }

    private fun load() {
        val files = context.filesDir.listFiles { f -> f.isFile && f.name.endsWith(SUFFIX) } ?: return
        for (file in files) {
            // For example, "home.conf" gives the name "home".
            val name = file.name.substring(0, file.name.length - SUFFIX.length)
            // Files with invalid names are skipped, such as a name with a space or one longer than
            // 15 characters.
            if (!isNameValid(name)) continue
            // An unreadable file still gives a listed tunnel, with a null config.
            val tunnel = ObservableTunnel(this, name, readConfig(file), Tunnel.State.DOWN)
            try {
                // If the backend cannot report a state, the tunnel stays DOWN.
                tunnel.onStateChanged(backend.getState(tunnel))
            } catch (e: Exception) {
                Log.w(TAG, "Состояние туннеля $name недоступно", e)
            }
            insertSorted(tunnel)
        }
    }

    suspend fun getTunnels(): List<ObservableTunnel> = tunnels.await()

    suspend fun create(name: String, config: Config?): ObservableTunnel {
        checkName(name)
        // Awaiting the load makes the duplicate check see tunnels that already exist on disk.
        val list = tunnels.await()
        return mutex.withLock {
            // Checked under the lock, so two creates of the same name cannot both pass.
            if (list.any { it.name == name }) throw TunnelExistsException(context, name)
            // A failed write throws before the tunnel is added, leaving the list unchanged.
            withContext(Dispatchers.IO) { writeConfig(name, config) }
            val tunnel = ObservableTunnel(this, name, config, Tunnel.State.DOWN)
            insertSorted(tunnel)
            tunnel
        }
    }

    suspend fun delete(tunnel: ObservableTunnel) {
        // A running tunnel is taken down before its file and list entry are removed.
        if (tunnel.state == Tunnel.State.UP) setTunnelState(tunnel, Tunnel.State.DOWN)
        mutex.withLock {
            withContext(Dispatchers.IO) {
                val file = fileOf(tunnel.name)
                // A missing file is not an error; only a failed delete throws.
                if (file.exists() && !file.delete()) {
                    throw IOException(context.getString(R.string.tunnel_error_delete, tunnel.name))
                }
            }
            tunnelList.remove(tunnel)
        }
    }

    suspend fun getTunnelConfig(tunnel: ObservableTunnel): Config? {
        // A cached config is returned without reading the disk.
        tunnel.config?.let { return it }
        return withContext(Dispatchers.IO) {
            val file = fileOf(tunnel.name)
            // Only a successful read fills the cache, so a missing or unreadable file gives null
            // and is tried again next time.
            if (file.exists()) readConfig(file)?.also { tunnel.config = it } else null
        }
    }

    suspend fun setTunnelConfig(tunnel: ObservableTunnel, config: Config): Config {
        withContext(Dispatchers.IO) {
            writeConfig(tunnel.name, config)
            tunnel.config = config
            // Поднятый туннель сразу получает новый конфиг
            if (tunnel.state == Tunnel.State.UP) {
                // A running tunnel is set UP again with the new config so the backend applies it.
                tunnel.onStateChanged(backend.setState(tunnel, Tunnel.State.UP, config))
            }
        }
        return config
    }

    suspend fun setTunnelName(tunnel: ObservableTunnel, name: String): String {
        // The same name returns at once, without validation.
        if (name == tunnel.name) return name
        checkName(name)
        val wasUp = tunnel.state == Tunnel.State.UP
        // A running tunnel is taken down for the rename and brought back up after the lock is
        // released.
        if (wasUp) setTunnelState(tunnel, Tunnel.State.DOWN)
        mutex.withLock {
            if (tunnelList.any { it.name == name }) throw TunnelExistsException(context, name)
            withContext(Dispatchers.IO) {
                // If renameTo fails, the list and the tunnel keep the old name.
                if (!fileOf(tunnel.name).renameTo(fileOf(name))) {
                    throw IOException(context.getString(R.string.tunnel_error_rename, tunnel.name))
                }
            }
            // Removing and reinserting keeps the list sorted under the new name.
            tunnelList.remove(tunnel)
            tunnel.onNameChanged(name)
            insertSorted(tunnel)
        }
        if (wasUp) setTunnelState(tunnel, Tunnel.State.UP)
        return name
    }

    /** Меняет состояние через бэкенд; бэкенд сам опускает другой поднятый туннель. */
    suspend fun setTunnelState(tunnel: ObservableTunnel, state: Tunnel.State): Tunnel.State =
        withContext(Dispatchers.IO) {
            // Going DOWN uses only the cached config, which may be null; other states read it from
            // disk when it is not cached.
            val config = if (state == Tunnel.State.DOWN) tunnel.config else getTunnelConfig(tunnel)
            val newState = try {
                backend.setState(tunnel, state, config)
            } catch (e: Exception) {
                // On failure the real state is read back before rethrowing, so observers do not
                // keep a stale state.
                tunnel.onStateChanged(backend.getState(tunnel))
                throw e
            }
            tunnel.onStateChanged(newState)
        }

    private fun insertSorted(tunnel: ObservableTunnel) {
        synchronized(tunnelList) {
            // The new tunnel goes before the first name that sorts after it. For example,
            // inserting "beta" into [alpha, Beta, gamma] ties with "Beta" on case, then sorts
            // after it because 'B' comes before 'b', giving [alpha, Beta, beta, gamma].
            var index = tunnelList.indexOfFirst { COMPARATOR.compare(it.name, tunnel.name) > 0 }
            // When no name sorts after it, the tunnel is appended.
            if (index < 0) index = tunnelList.size
            tunnelList.add(index, tunnel)
        }
    }

    private fun fileOf(name: String) = File(context.filesDir, name + SUFFIX)

    private fun writeConfig(name: String, config: Config?) {
        // A null config writes an empty file, replacing any old content.
        val text = config?.toAwgQuickString() ?: ""
        FileOutputStream(fileOf(name), false).use { it.write(text.toByteArray(StandardCharsets.UTF_8)) }
    }

    private fun readConfig(file: File): Config? = try {
        FileInputStream(file).use { Config.parse(it) }
    } catch (e: Exception) {
        // Any parse or read failure is logged and turns into a null config.
        Log.e(TAG, "Не удалось прочитать конфиг ${file.name}", e)
        null
    }

    private fun checkName(name: String) {
        if (!isNameValid(name)) {
            throw IllegalArgumentException(context.getString(R.string.tunnel_error_invalid_name, name))
        }
    }

    /**
     * The message keeps "already exists" for callers that try the next name;
     * the localized message is the one shown to the user.
     */
    private class TunnelExistsException(context: Context, name: String) :
        IllegalArgumentException("Tunnel $name already exists") {
        /**
         * Computed once, when the exception is made.
         */
        private val shown = context.getString(R.string.tunnel_error_already_exist, name)
        override fun getLocalizedMessage(): String = shown
    }

    companion object {
        private const val TAG = "CevikVPN/TunnelManager"
        private const val SUFFIX = ".conf"
        // Имена туннелей как у имён сетевых интерфейсов: до 15 символов из [a-zA-Z0-9_=+.-]
        private val NAME_REGEX = Regex("[a-zA-Z0-9_=+.-]{1,15}")
        private val COMPARATOR = String.CASE_INSENSITIVE_ORDER.then(naturalOrder())

        @JvmStatic
        fun isNameValid(name: String?): Boolean = name != null && NAME_REGEX.matches(name)
    }
}
