// Stand-in for the config API server (/api/v1/get_config) and the crash report endpoint
// (/api/v1/crash_report), served on 127.0.0.1; accounts and codes come from stub-accounts.properties.
package org.amnezia.awg.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer {
    public static final String API_PATH = "/api/v1/get_config";
    public static final String CRASH_PATH = "/api/v1/crash_report";

    /** Jc, Jmin, Jmax, S1, S2, H1, H2, H3, H4 of each obfuscation preset; preset 0 keeps plain headers. */
    private static final long[][] PRESETS = {
            {4, 40, 70, 0, 0, 1, 2, 3, 4},
            {5, 50, 1000, 15, 68, 1325416732, 1958823463, 1090541311, 1804253479},
            {8, 64, 1200, 42, 91, 3215781023L, 2746192835L, 2893007164L, 3609711429L},
    };
    private static final String[] PRESET_KEYS = {"Jc", "Jmin", "Jmax", "S1", "S2", "H1", "H2", "H3", "H4"};
    private static final Map<String, String> ENDPOINTS = Map.of(
            "nl", "vpn-node.example:51820", "de", "de.vpn-node.example:51820");

    private final HttpServer server;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, KeyPair> serverKeys = new HashMap<>();
    private final List<String> crashReports = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextHost = new AtomicInteger();

    private StubServer() throws IOException {
        Properties data = new Properties();
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-accounts.properties")) {
            if (in == null) throw new IOException("stub-accounts.properties is not on the class path");
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (String key : data.stringPropertyNames()) {
            String value = data.getProperty(key).trim();
            if (key.startsWith("account.")) accounts.put(key.substring(8), value);
            else if (key.startsWith("code.")) codes.put(normalize(key.substring(5)), value.toLowerCase(Locale.ROOT));
        }
        for (String name : ENDPOINTS.keySet()) serverKeys.put(name, new KeyPair());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(API_PATH, this::getConfig);
        server.createContext(CRASH_PATH, this::crashReport);
    }

    /** Starts on a free port and points the app's settings at it. */
    public static StubServer start() throws IOException {
        StubServer stub = new StubServer();
        stub.server.start();
        System.setProperty("cevikvpn.api_url", stub.url(API_PATH));
        System.setProperty("cevikvpn.crash_url", stub.url(CRASH_PATH));
        System.setProperty("cevikvpn.ping_host", "127.0.0.1");
        return stub;
    }

    public void stop() {
        server.stop(0);
        if (url(API_PATH).equals(System.getProperty("cevikvpn.api_url"))) {
            System.clearProperty("cevikvpn.api_url");
            System.clearProperty("cevikvpn.crash_url");
            System.clearProperty("cevikvpn.ping_host");
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Bodies of the crash reports received, oldest first. */
    public List<String> crashReports() {
        return Collections.unmodifiableList(new ArrayList<>(crashReports));
    }

    private void getConfig(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String code = normalize(query.getOrDefault("code", ""));
                if (code.isEmpty()) {
                    error(exchange, 400, "Не указан код");
                } else if (!codes.containsKey(code)) {
                    error(exchange, 404, "Код не найден");
                } else if (!"active".equals(codes.get(code))) {
                    error(exchange, 200, "Срок действия кода истёк");
                } else {
                    config(exchange, query.getOrDefault("server", "nl"), query.getOrDefault("preset", "0"));
                }
            } else if ("POST".equals(exchange.getRequestMethod())) {
                JSONObject body = new JSONObject(read(exchange));
                String login = body.optString("login", "").trim();
                String password = body.optString("password", "");
                if (login.isEmpty() || password.isEmpty()) {
                    error(exchange, 400, "Не указаны логин или пароль");
                } else if (!password.equals(accounts.get(login))) {
                    error(exchange, 401, "Неверный логин или пароль");
                } else {
                    config(exchange, body.optString("server", "nl"), body.optString("preset", "0"));
                }
            } else {
                error(exchange, 405, "Метод не поддерживается");
            }
        } catch (JSONException e) {
            error(exchange, 400, "Неверный JSON в запросе");
        }
    }

    /** Answers a freshly made config for the server and preset. */
    private void config(HttpExchange exchange, String server, String preset) throws IOException {
        String name = server.trim().toLowerCase(Locale.ROOT);
        int index = preset.matches("[0-9]") ? Integer.parseInt(preset) : -1;
        if (!ENDPOINTS.containsKey(name)) {
            error(exchange, 400, "Неизвестный сервер: " + server);
            return;
        }
        if (index < 0 || index >= PRESETS.length) {
            error(exchange, 400, "Неизвестный пресет: " + preset);
            return;
        }
        StringBuilder text = new StringBuilder("[Interface]\n")
                .append("PrivateKey = ").append(new KeyPair().getPrivateKey().toBase64()).append('\n')
                .append("Address = 10.8.0.").append(2 + nextHost.getAndIncrement() % 253).append("/32\n")
                .append("DNS = 1.1.1.1, 1.0.0.1\n");
        for (int i = 0; i < PRESET_KEYS.length; i++) {
            text.append(PRESET_KEYS[i]).append(" = ").append(PRESETS[index][i]).append('\n');
        }
        text.append("\n[Peer]\n")
                .append("PublicKey = ").append(serverKeys.get(name).getPublicKey().toBase64()).append('\n')
                .append("AllowedIPs = 0.0.0.0/0\n")
                .append("Endpoint = ").append(ENDPOINTS.get(name)).append('\n')
                .append("PersistentKeepalive = 25\n");
        send(exchange, 200, "text/plain; charset=utf-8", text.toString());
    }

    private void crashReport(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            error(exchange, 405, "Метод не поддерживается");
            return;
        }
        String body = read(exchange);
        if (body.isEmpty()) {
            error(exchange, 400, "Пустой отчёт");
            return;
        }
        crashReports.add(body);
        send(exchange, 200, "application/json; charset=utf-8", "{\"status\":\"ok\"}");
    }

    private static String normalize(String code) {
        return code.trim().toUpperCase(Locale.ROOT);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        String body;
        try {
            body = new JSONObject().put("error", message).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, status, "application/json; charset=utf-8", body);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
