package org.amnezia.awg.util

import android.content.Context
import android.content.SharedPreferences
import org.amnezia.awg.Application
import org.json.JSONObject

/**
 * Login and password per tunnel: "credentials_map" in "CevikVPN_Prefs" is a JSON object of
 * tunnel name -> JSON text {"login", "password"}.
 */
object CredentialsStore {
    private const val KEY_CREDENTIALS_MAP = "credentials_map"

    fun prefs(): SharedPreferences =
        Application.get().applicationContext.getSharedPreferences("CevikVPN_Prefs", Context.MODE_PRIVATE)

    fun credsMap(): Map<String, String> = jsonMap(KEY_CREDENTIALS_MAP)

    /** The JSON object stored under [key] as a map of its values; empty if absent or unreadable. */
    internal fun jsonMap(key: String): Map<String, String> {
        val json = prefs().getString(key, null) ?: return emptyMap()
        return try {
            val obj = JSONObject(json)
            obj.keys().asSequence().associateWith { obj.getString(it) }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun saveCredentials(tunnelName: String, login: String, password: String) {
        val map = credsMap().toMutableMap()
        map[tunnelName] = JSONObject().put("login", login).put("password", password).toString()
        prefs().edit().putString(KEY_CREDENTIALS_MAP, JSONObject(map.toMap()).toString()).apply()
    }

    /** The login of tunnel [from], if any, now belongs to tunnel [to]. */
    fun move(from: String, to: String) {
        val map = credsMap().toMutableMap()
        map.remove(from)?.let { map[to] = it }
        prefs().edit().putString(KEY_CREDENTIALS_MAP, JSONObject(map.toMap()).toString()).apply()
    }
}
