package org.amnezia.awg.util

import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiConfigFetcher {

    private val BASE_URL get() = System.getProperty("cevikvpn.api_url", "https://vpn-config.example/api/v1/get_config")

    /**
     * Читает ответ сервера:
     * - HTTP 200 с [Interface] → возвращает Result.success (WireGuard конфиг)
     * - HTTP 200 без [Interface] → возвращает Result.failure(Exception(message))
     * - HTTP 4xx/5xx           → возвращает Result.failure(Exception(message))
     */
    private fun readResponse(connection: HttpURLConnection): Result<String> {
        val code = connection.responseCode

        return if (code == 200) {
            val body = connection.inputStream
                .bufferedReader()
                .use { it.readText() }

            // Success depends on the body, not just the status. Only text starting with
            // "[Interface]" (after trimming) counts as a config; any other 200 body is treated as
            // an error message.
            if (body.trim().startsWith("[Interface]")) {
                // ✅ Валидный WireGuard конфиг
                Result.success(body)
            } else {
                // Сервер вернул ошибку даже при HTTP 200
                Result.failure(Exception(extractError(body)))
            }
        } else {
            // errorStream can be null when the server sent no error body, so a fixed message is
            // used instead.
            val body = connection.errorStream
                ?.bufferedReader()
                ?.use { it.readText() }
                ?: "Ошибка сервера"

            Result.failure(Exception(extractError(body)))
        }
    }

    /** Вытаскивает "error" из JSON-ответа */
    private fun extractError(body: String): String {
        return try {
            // JSON is parsed only when the body mentions an "error" key. Non-JSON text, a parse
            // failure or a missing key all fall back to the raw body.
            if (body.contains("\"error\"")) {
                JSONObject(body).optString("error", body)
            } else {
                body
            }
        } catch (e: Exception) {
            body
        }
    }

    /** GET-запрос конфига по коду активации. */
    private fun getByCode(code: String, server: String): Result<String> {
        val encodedCode = URLEncoder.encode(code, "UTF-8")
        // The server parameter is added only when non-empty. Both values are URL-encoded so that
        // "&" or spaces in a code cannot split the query.
        val serverParam = if (server.isNotEmpty()) "&server=" + URLEncoder.encode(server, "UTF-8") else ""
        val url = URL("$BASE_URL?code=$encodedCode$serverParam")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15_000 // 15 сек — таймаут подключения
        conn.readTimeout = 15_000    // 15 сек — таймаут чтения
        return readResponse(conn)
    }

    /** POST-запрос конфига по логину и паролю. */
    private fun postByLoginPassword(
        login: String,
        password: String,
        preset: Int,
        server: String
    ): Result<String> {
        val url = URL(BASE_URL)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.connectTimeout = 15_000 // 15 сек — таймаут подключения
        conn.readTimeout = 15_000    // 15 сек — таймаут чтения

        // Формируем JSON тело
        val body = JSONObject().apply {
            put("login", login)
            put("password", password)
            put("preset", preset)
            if (server.isNotEmpty()) {
                put("server", server)
            }
        }

        Log.d("TunnelApp_Activation", "POST get_config login=$login preset=$preset server=$server")

        // The body must be written before readResponse. Reading responseCode sends the request,
        // and the output stream cannot be opened after that.
        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }

        return readResponse(conn)
    }

    /**
     * Получает конфиг: по коду (GET), если пароль пуст, иначе по логину и паролю (POST).
     * Возвращает конфиг при успехе или [Result.failure] при ошибке.
     */
    suspend fun fetchConfig(
        login: String,
        password: String,
        preset: Int,
        server: String
    ): Result<String> = withContext(Dispatchers.IO) {
        // Blocking network calls run on Dispatchers.IO, so callers may invoke this from the main
        // thread.
        try {
            // An empty password selects the code flow, and the login is then sent as the
            // activation code.
            if (password.isEmpty()) {
                getByCode(login, server)
            } else {
                postByLoginPassword(login, password, preset, server)
            }
        } catch (e: SocketTimeoutException) {
            Result.failure(Exception("Нет сети или сервер не отвечает"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
