package org.amnezia.awg.util

import android.content.SharedPreferences
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Subscriptions (code, tunnel name, label, server) kept as a JSON array in "CevikVPN_Prefs",
 * together with the selected tunnel and the working preset per code and server.
 */
object SubscriptionStore {
    private const val KEY_SUBSCRIPTIONS = "subscriptions"
    private const val KEY_SELECTED_TUNNEL = "selected_tunnel"
    private const val KEY_LAST_PRESET_MAP = "last_preset_map"

    // The same "CevikVPN_Prefs" as the credentials, read on every call.
    private fun prefs(): SharedPreferences = CredentialsStore.prefs()

    fun getAll(): List<SubscriptionEntry> {
        val json = prefs().getString(KEY_SUBSCRIPTIONS, null) ?: return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                SubscriptionEntry(
                    obj.optString("code", ""),
                    obj.getString("tunnelName"),
                    obj.optString("label", ""),
                    if (obj.isNull("server")) null else obj.optString("server")
                )
            }
        } catch (e: Exception) {
            // An unreadable list counts as no subscriptions.
            emptyList()
        }
    }

    fun setAll(entries: List<SubscriptionEntry>) {
        val array = JSONArray()
        for (entry in entries) {
            array.put(
                JSONObject()
                    .put("code", entry.code)
                    .put("tunnelName", entry.tunnelName)
                    .put("label", entry.label)
                    .put("server", entry.server ?: JSONObject.NULL)
            )
        }
        prefs().edit().putString(KEY_SUBSCRIPTIONS, array.toString()).apply()
    }

    /** Replaces the entry with the same tunnel name, or appends it. */
    fun addOrUpdate(entry: SubscriptionEntry) {
        val all = getAll().toMutableList()
        val index = all.indexOfFirst { it.tunnelName == entry.tunnelName }
        if (index >= 0) all[index] = entry else all.add(entry)
        setAll(all)
    }

    /**
     * Moves the entry, the credentials and the selection of tunnel [from] to its new name [to];
     * an entry that [to] had before gives way.
     */
    fun renameTunnel(from: String, to: String) {
        if (from == to) return
        setAll(getAll().filter { it.tunnelName != to }.map { if (it.tunnelName == from) it.copy(tunnelName = to) else it })
        CredentialsStore.move(from, to)
        if (prefs().getString(KEY_SELECTED_TUNNEL, null) == from) setSelectedTunnel(to)
    }

    fun setSelectedTunnel(name: String) {
        prefs().edit().putString(KEY_SELECTED_TUNNEL, name).apply()
    }

    fun getByTunnelName(name: String): SubscriptionEntry? = getAll().firstOrNull { it.tunnelName == name }

    /**
     * A code as the dialogs store it: trimmed. The dialogs upper-case a code themselves and keep a
     * login as typed, so both find their own entry.
     */
    fun normalize(code: String): String = code.trim()

    /** Key of "last_preset_map": the normalized code and the server, e.g. "ABC123|nl". */
    fun presetKey(code: String?, server: String?): String =
        normalize(code ?: "") + "|" + (server ?: "nl").lowercase(Locale.ROOT)

    /** "last_preset_map": preset key -> preset number as text. */
    fun lastPresetMap(): Map<String, String> = CredentialsStore.jsonMap(KEY_LAST_PRESET_MAP)

    fun getLastPreset(code: String?, server: String?): Int? =
        lastPresetMap()[presetKey(code, server)]?.toIntOrNull()
}
