// Stand-in for the tunnel config library: the [Interface] and [Peer] keys in canonical order,
// with the check each value must pass.
package org.amnezia.awg.config;

import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyFormatException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Values stay strings, and each Check only tests their text. The library parses each value into a
 * typed field, such as address sets, key pairs or endpoints, as it reads it.
 */
final class Attributes {
    interface Check {
        boolean ok(String value);
    }

    static final Check KEY = v -> {
        try {
            Key.fromBase64(v);
            return true;
        } catch (KeyFormatException e) {
            return false;
        }
    };
    static final Check PORT = v -> number(v, 65535);
    static final Check UINT = v -> number(v, 0xFFFFFFFFL);
    static final Check MAGIC = v -> {
        int dash = v.indexOf('-');
        if (dash < 0) return UINT.ok(v);
        String a = v.substring(0, dash).trim(), b = v.substring(dash + 1).trim();
        return UINT.ok(a) && UINT.ok(b) && Long.parseLong(a) <= Long.parseLong(b);
    };
    static final Check TEXT = v -> !v.isEmpty();
    static final Check CIDRS = v -> each(v, Attributes::isCidr);
    static final Check DNS = v -> each(v, s -> isIp(s) || isHostName(s));
    static final Check NAMES = v -> each(v, s -> !s.matches(".*\\s.*"));
    static final Check ENDPOINT = Attributes::isEndpoint;

    static final Map<String, Check> INTERFACE = table(
            "Address", CIDRS, "DNS", DNS, "ListenPort", PORT, "MTU", UINT, "PrivateKey", KEY,
            "Jc", UINT, "Jmin", UINT, "Jmax", UINT, "S1", UINT, "S2", UINT, "S3", UINT, "S4", UINT,
            "H1", MAGIC, "H2", MAGIC, "H3", MAGIC, "H4", MAGIC,
            "I1", TEXT, "I2", TEXT, "I3", TEXT, "I4", TEXT, "I5", TEXT,
            "HeaderProtectionKey", TEXT, "ContentPaddingAddition", UINT,
            "RekeyAfterTime", UINT, "RekeyTimeout", UINT, "RejectAfterTime", UINT,
            "KeepaliveTimeout", UINT, "MaxHandshakeAttempts", UINT,
            "ExcludedApplications", NAMES, "IncludedApplications", NAMES);
    static final Map<String, Check> PEER = table(
            "PublicKey", KEY, "PresharedKey", KEY, "AllowedIPs", CIDRS, "Endpoint", ENDPOINT,
            "PersistentKeepalive", PORT);
    /** Keys whose value is a comma-separated list; a repeated line adds to the list. */
    static final List<String> LISTS = Arrays.asList(
            "Address", "DNS", "AllowedIPs", "ExcludedApplications", "IncludedApplications");

    private static final Map<String, String> CANONICAL = new HashMap<>();
    private static final Pattern HOST_LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    static {
        for (String key : INTERFACE.keySet()) CANONICAL.put(key.toLowerCase(Locale.ROOT), key);
        for (String key : PEER.keySet()) CANONICAL.put(key.toLowerCase(Locale.ROOT), key);
    }

    private Attributes() {
    }

    private static Map<String, Check> table(Object... pairs) {
        Map<String, Check> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], (Check) pairs[i + 1]);
        return Collections.unmodifiableMap(map);
    }

    /** The canonical spelling of a key of this section, or null when the section has no such key. */
    static String canonical(Map<String, Check> section, String key) {
        String name = key == null ? null : CANONICAL.get(key.trim().toLowerCase(Locale.ROOT));
        return name != null && section.containsKey(name) ? name : null;
    }

    /** Checks every value and returns the attributes in canonical order; empty values are dropped. */
    static Map<String, String> build(String section, Map<String, Check> keys, Map<String, String> input,
                                     String required) throws BadConfigException {
        Map<String, String> found = new HashMap<>();
        for (Map.Entry<String, String> e : input.entrySet()) {
            String key = canonical(keys, e.getKey());
            if (key == null) throw new BadConfigException(section + ": unknown key \"" + e.getKey() + "\"");
            String value = e.getValue() == null ? "" : e.getValue().trim();
            if (LISTS.contains(key)) value = normalizeList(value);
            if (value.isEmpty()) continue;
            if (found.containsKey(key)) throw new BadConfigException(section + ": duplicate key \"" + key + "\"");
            if (!keys.get(key).ok(value))
                throw new BadConfigException(section + ": invalid value for " + key + ": \"" + value + "\"");
            found.put(key, value);
        }
        if (!found.containsKey(required)) throw new BadConfigException(section + ": " + required + " is missing");
        Map<String, String> ordered = new LinkedHashMap<>();
        for (String key : keys.keySet()) if (found.containsKey(key)) ordered.put(key, found.get(key));
        return Collections.unmodifiableMap(ordered);
    }

    static String get(Map<String, Check> keys, Map<String, String> attributes, String key) {
        String value = attributes.get(canonical(keys, key));
        return value == null ? "" : value;
    }

    static void write(StringBuilder out, String header, Map<String, String> attributes) {
        out.append(header).append('\n');
        for (Map.Entry<String, String> e : attributes.entrySet())
            out.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
    }

    private static String normalizeList(String value) {
        StringBuilder out = new StringBuilder();
        for (String item : value.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) continue;
            if (out.length() > 0) out.append(", ");
            out.append(s);
        }
        return out.toString();
    }

    private static boolean each(String list, Check check) {
        for (String item : list.split(",")) if (!check.ok(item.trim())) return false;
        return true;
    }

    private static boolean number(String v, long max) {
        return v.matches("[0-9]{1,10}") && Long.parseLong(v) <= max;
    }

    private static boolean isCidr(String s) {
        int slash = s.indexOf('/');
        String ip = slash < 0 ? s : s.substring(0, slash);
        int max = isIpv4(ip) ? 32 : isIpv6(ip) ? 128 : -1;
        return max >= 0 && (slash < 0 || (s.substring(slash + 1).matches("[0-9]{1,3}")
                && Integer.parseInt(s.substring(slash + 1)) <= max));
    }

    private static boolean isEndpoint(String v) {
        String host, port;
        if (v.startsWith("[")) {
            int close = v.indexOf("]:");
            if (close < 0) return false;
            host = v.substring(1, close);
            port = v.substring(close + 2);
            if (!isIpv6(host)) return false;
        } else {
            int colon = v.lastIndexOf(':');
            if (colon < 0) return false;
            host = v.substring(0, colon);
            port = v.substring(colon + 1);
            if (!isIpv4(host) && !isHostName(host)) return false;
        }
        return PORT.ok(port);
    }

    private static boolean isIp(String s) {
        return isIpv4(s) || isIpv6(s);
    }

    private static boolean isIpv4(String s) {
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String p : parts) if (!p.matches("[0-9]{1,3}") || Integer.parseInt(p) > 255) return false;
        return true;
    }

    private static boolean isIpv6(String s) {
        int gap = s.indexOf("::");
        if (s.indexOf(':') < 0 || (gap >= 0 && s.indexOf("::", gap + 1) >= 0)) return false;
        if ((s.startsWith(":") && gap != 0) || (s.endsWith(":") && !s.endsWith("::"))) return false;
        String[] parts = s.split(":", -1);
        int groups = 0;
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.isEmpty()) {
                if (gap < 0) return false;
            } else if (i == parts.length - 1 && p.indexOf('.') >= 0) {
                if (!isIpv4(p)) return false;
                groups += 2;
            } else if (p.matches("[0-9A-Fa-f]{1,4}")) {
                groups++;
            } else {
                return false;
            }
        }
        return gap >= 0 ? groups <= 7 : groups == 8;
    }

    private static boolean isHostName(String s) {
        String name = s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
        if (name.isEmpty() || name.length() > 253 || name.matches("[0-9.]+")) return false;
        for (String label : name.split("\\.", -1)) if (!HOST_LABEL.matcher(label).matches()) return false;
        return true;
    }
}
