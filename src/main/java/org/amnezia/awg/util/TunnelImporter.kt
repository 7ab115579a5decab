/*
 * Turns config text into tunnels registered with the application's tunnel manager, and reports the
 * outcome as one user-facing message. Content URIs go through importTunnel, which reads one .conf
 * file or every .conf entry in a .zip on the IO dispatcher, creates each tunnel in its own async
 * job and collects the failures. Raw text goes through importTunnelDirect, which names the tunnel
 * itself, or through the fragment overload, which only validates the text and opens a naming
 * dialog. The two suspend paths always finish in onTunnelImportFinished on the main dispatcher.
 * The country helpers derive codes and names from the Endpoint line.
 */
package org.amnezia.awg.util

import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import androidx.fragment.app.FragmentManager
import com.cevikvpn.app.R
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.config.Config
import org.amnezia.awg.fragment.ConfigNamingDialogFragment
import org.amnezia.awg.model.ObservableTunnel

object TunnelImporter {

    // Маппинг домен/IP -> код страны
    val SERVER_CODE = mapOf(
        // IP-адреса
        "203.0.113.10" to "NL",
        "203.0.113.20" to "DE",
        // Домены
        "vpn-node.example" to "NL",
        "de.vpn-node.example" to "DE"
    )

    // Маппинг кода страны -> полное название
    val CODE_TO_COUNTRY = mapOf(
        "NL" to "Нидерланды",
        "DE" to "Германия",
        "US" to "США",
        "RU" to "Россия",
        "GB" to "Великобритания",
        "FR" to "Франция",
        "IT" to "Италия",
        "ES" to "Испания",
        "PT" to "Португалия",
        "PL" to "Польша",
        "UA" to "Украина",
        "BY" to "Беларусь",
        "KZ" to "Казахстан",
        "TR" to "Турция"
    )

    // Определяем код страны из Endpoint в конфиге
    fun countryCodeFromConfig(configText: String): String {
        // The group captures only the host of word characters, dots and hyphens before ":port". A
        // bracketed IPv6 endpoint does not match, so it falls through to "VPN".
        val endpointRegex = Regex("""Endpoint\s*=\s*([\w.\-]+):\d+""")
        val match = endpointRegex.find(configText)
        val hostPort = match?.groupValues?.getOrNull(1)
        if (hostPort != null) {
            // Прямое сравнение по карте серверов
            SERVER_CODE[hostPort]?.let { return it }
            // Поиск для доменных имён: ищем код по префиксу домена
            val host = hostPort.lowercase()
            // mapOf keeps insertion order, but every code has two letters, so at most one code can
            // match a given host. For example, "fr.host.net:443" misses SERVER_CODE and then
            // matches "fr." to give FR.
            for ((code, _) in CODE_TO_COUNTRY) {
                // Проверяем, начинается ли домен с кода (например, de.example.com)
                if (host.startsWith(code.lowercase() + ".")) {
                    return code
                }
            }
        }
        // This is the fallback when there is no Endpoint line, or the host is neither mapped nor
        // prefixed by a known code.
        return "VPN"
    }

    fun countryFromConfig(configText: String): String {
        val code = countryCodeFromConfig(configText)
        // "VPN" is not a key in CODE_TO_COUNTRY, so the fallback code maps to the same "VPN" text.
        return CODE_TO_COUNTRY[code] ?: "VPN"
    }

    suspend fun importTunnel(contentResolver: ContentResolver, uri: Uri, messageCallback: (String?) -> Unit) {
        return withContext(Dispatchers.IO) {
            try {
                val context = Application.get().applicationContext
                val futureTunnels = ArrayList<Deferred<ObservableTunnel>>()
                val throwables = ArrayList<Throwable>()
                var fileName = ""

                // Получаем имя файла — аналог try-with-resources
                contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // A null display name leaves fileName empty, so the URI path below is used
                        // instead.
                        if (!cursor.isNull(0)) {
                            fileName = cursor.getString(0)
                        }
                    }
                }

                if (fileName.isEmpty()) {
                    fileName = Uri.decode(uri.getLastPathSegment())
                }
                var lastSlashIndex = fileName.lastIndexOf('/')
                if (lastSlashIndex >= 0) {
                    // A name ending in '/' has nothing after the slash, so it is rejected rather
                    // than becoming empty.
                    if (lastSlashIndex >= fileName.length - 1) {
                        throw IllegalArgumentException(
                            context.getString(R.string.illegal_filename_error, fileName)
                        )
                    }
                    fileName = fileName.substring(lastSlashIndex + 1)
                }
                var zip = fileName.lowercase().endsWith(".zip")
                if (fileName.lowercase().endsWith(".conf")) {
                    // Only the tunnel name drops the extension, e.g. "home.conf" becomes "home".
                    // Zip names are kept, because each entry supplies its own name.
                    fileName = fileName.substring(0, fileName.length - ".conf".length)
                } else if (!zip) {
                    throw IllegalArgumentException(context.getString(R.string.bad_extension_error))
                }
                if (zip) {
                    ZipInputStream(contentResolver.openInputStream(uri)).use { zipIn ->
                        val reader = BufferedReader(InputStreamReader(zipIn, StandardCharsets.UTF_8))
                        while (true) {
                            val entry = zipIn.getNextEntry()
                            if (entry == null) break

                            var zipEntryName = entry.name
                            lastSlashIndex = zipEntryName.lastIndexOf('/')
                            if (lastSlashIndex >= 0) {
                                if (lastSlashIndex >= zipEntryName.length - 1) {
                                    continue  // пропускаем записи вида "dir/"
                                }
                                zipEntryName = zipEntryName.substring(lastSlashIndex + 1)
                            }
                            if (!zipEntryName.lowercase().endsWith(".conf")) {
                                // Не наш .conf — пропускаем
                                continue
                            }
                            val endIndex = zipEntryName.length - ".conf".length
                            val entryName = zipEntryName.substring(0, endIndex)

                            val config = try {
                                Config.parse(reader)
                            } catch (e: Throwable) {
                                // A parse failure in one entry is recorded, and the loop goes on
                                // with the remaining entries.
                                throwables.add(e)
                                null
                            }

                            if (config != null) {
                                futureTunnels.add(
                                    async(SupervisorJob()) { Application.getTunnelManager().create(entryName, config) }
                                )
                            }
                        }
                    }
                } else {
                    futureTunnels.add(
                        async(SupervisorJob()) {
                            // The stream is opened and parsed inside the job, so open and parse
                            // errors are reported through await like creation errors.
                            Application.getTunnelManager().create(fileName, contentResolver.openInputStream(uri).use { Config.parse(it) })
                        }
                    )
                }

                // Обрабатываем ошибки если ничего не импортировано
                if (futureTunnels.isEmpty()) {
                    // With nothing queued, a single error is rethrown to the outer catch, and no
                    // errors at all means the zip had no .conf entries. With several errors,
                    // execution falls through with an empty list, so all of them are reported.
                    if (throwables.size == 1) {
                        throw throwables[0]
                    } else if (throwables.isEmpty()) {
                        throw IllegalArgumentException(context.getString(R.string.no_configs_error))
                    }
                }

                val tunnels = ArrayList<ObservableTunnel?>()
                for (future in futureTunnels) {
                    try {
                        // Each await is caught separately, so one failed tunnel still lets the
                        // others be collected.
                        tunnels.add(future.await())
                    } catch (e: Throwable) {
                        throwables.add(e)
                    }
                }

                withContext(Dispatchers.Main.immediate) {
                    onTunnelImportFinished(tunnels, throwables, messageCallback)
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main.immediate) {
                    // Any earlier exception, including the filename and extension checks, is
                    // reported as a single failure with no tunnels.
                    onTunnelImportFinished(listOf<ObservableTunnel>(), listOf(e), messageCallback)
                }
            }
        }
    }

    suspend fun importTunnelDirect(configText: String, messageCallback: (String?) -> Unit): ObservableTunnel? {
        return withContext(Dispatchers.IO) {
            try {
                val config = Config.parse(ByteArrayInputStream(configText.toByteArray(StandardCharsets.UTF_8)))
                val baseName = "Acme-${countryCodeFromConfig(configText)}"
                var tunnel: ObservableTunnel? = null
                var lastError: Throwable? = null
                // This allows up to 50 names: base, then base-1 through base-49. If base and
                // base-1 already exist, the tunnel becomes base-2.
                for (attempt in 0..49) {
                    val name = if (attempt == 0) baseName else "$baseName-$attempt"
                    try {
                        tunnel = Application.getTunnelManager().create(name, config)
                        break
                    } catch (t: Throwable) {
                        // Only a message containing "already exists" tries the next suffix. Any
                        // other error stops at once and is kept for reporting.
                        if (t.message?.contains("already exists", ignoreCase = true) == true) continue
                        lastError = t
                        break
                    }
                }
                if (tunnel == null) {
                    // lastError is null only when all 50 names were taken, so a generic error is
                    // reported then.
                    val error = lastError ?: Exception("Не удалось создать туннель")
                    withContext(Dispatchers.Main.immediate) {
                        onTunnelImportFinished(emptyList(), listOf(error), messageCallback)
                    }
                    // This returns null from the withContext block, not from the function, and so
                    // the function result is null.
                    return@withContext null
                }
                withContext(Dispatchers.Main.immediate) {
                    onTunnelImportFinished(listOf(tunnel), emptyList(), messageCallback)
                }
                tunnel
            } catch (t: Throwable) {
                withContext(Dispatchers.Main.immediate) {
                    onTunnelImportFinished(emptyList(), listOf(t), messageCallback)
                }
                null
            }
        }
    }


    fun onTunnelImportFinished(
        tunnels: List<ObservableTunnel?>,
        throwables: Collection<Throwable?>,
        messageCallback: (String?) -> Unit
    ) {
        var message = ""
        val context = Application.get().applicationContext
        // Every error is logged, but message keeps only the last one's text.
        for (throwable in throwables) {
            message = context.getString(R.string.import_error, ErrorMessages.get(throwable))
            Log.e("AmneziaWG/TunnelImporter", message, throwable)
        }
        // Exactly one tunnel with no errors names that tunnel. The !! relies on the caller passing
        // a non-null entry.
        if (tunnels.size == 1 && throwables.isEmpty()) {
            message = context.getString(R.string.import_success, tunnels[0]!!.name)
        } else if (tunnels.isEmpty() && throwables.size == 1) {
            // Ошибка уже сохранена в переменную 'message' цикла выше
        } else if (throwables.isEmpty()) {
            // This branch covers only the case with no errors and a tunnel count other than one.
            message = context.getResources().getQuantityString(
                R.plurals.import_total_success, tunnels.size, tunnels.size
            )
        } else {
            // The partial count is successes out of all attempts. For example, 2 tunnels and 1
            // error give "2 of 3".
            val size = tunnels.size + throwables.size
            message = context.getResources().getQuantityString(
                R.plurals.import_partial_success, size, tunnels.size, size
            )
        }
        messageCallback(message)
    }

    fun serverCodeFromConfig(configText: String): String {
        val code = countryCodeFromConfig(configText)
        // Any code other than DE, including "VPN" and countries without their own server, maps to
        // "nl".
        return if (code == "DE") "de" else "nl"
    }

    fun importTunnel(fragmentManager: FragmentManager, configText: String, messageCallback: (String?) -> Unit) {
        try {
            // Проверяем, что конфиг корректен
            Config.parse(ByteArrayInputStream(configText.toByteArray(StandardCharsets.UTF_8)))

            val bundle = Bundle()
            // The dialog receives the raw text under "config_text" and does its own parsing and
            // naming.
            bundle.putString("config_text", configText)
            val fragment = ConfigNamingDialogFragment()
            fragment.arguments = bundle
            fragment.show(fragmentManager, null)
        } catch (t: Throwable) {
            // Unlike the suspend paths, this runs on the caller's thread, and the callback fires
            // only on failure.
            onTunnelImportFinished(emptyList(), listOf(t), messageCallback)
        }
    }
}
