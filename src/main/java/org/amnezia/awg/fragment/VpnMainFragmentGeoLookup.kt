/*
 * Looks up the country for an address off the main thread. resolveHost passes an address of
 * dotted-quad shape through unchanged or resolves a domain through DNS. geoLookup queries two
 * IP-geolocation services in order, pulls the country out of each reply with a regex, and returns
 * the first mapped name or the fallback.
 */
package org.amnezia.awg.fragment

import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun VpnMainFragment.geoLookup(ip: String): String =
    withContext(Dispatchers.IO) {
        // Order matters: ipapi.co is queried only when ipwho.is fails, throws or yields no usable
        // country.
        val services = listOf(
            "https://ipwho.is/$ip"   to Regex("\"country\"\\s*:\\s*\"([^\"]+)\""),
            "https://ipapi.co/$ip/json/" to Regex("\"country_name\"\\s*:\\s*\"([^\"]+)\"")
        )
        val unknown = "Неизвестно"
        for ((url, regex) in services) {
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod  = "GET"
                    connectTimeout = 5000
                    readTimeout    = 5000
                }
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val body    = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                    // The raw JSON is matched with a regex, not parsed; for "country": "Germany",
                    // group 1 is Germany.
                    val country = regex.find(body)?.groupValues?.get(1)
                    if (country != null) {
                        val ru = mapEnglishToRussian(country)
                        // A country that maps to the fallback does not end the loop, so the next
                        // service still gets a chance.
                        if (ru != unknown) return@withContext ru
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.e(GEOIP_TAG, "[GEOIP] Сервис $url недоступен: ${e.message}")
            }
        }
        unknown
    }

// Резолвим домен → IP, или отдаём IP как есть
private suspend fun VpnMainFragment.resolveHost(ip: String): String? =
    withContext(Dispatchers.IO) {
        if (!ip.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))) {
            try {
                InetAddress.getByName(ip)?.hostAddress
            } catch (e: Exception) {
                Log.e(GEOIP_TAG, "[GEOIP] Не удалось резолвить $ip", e)
                null
            }
        } else {
            ip
        }
    }
