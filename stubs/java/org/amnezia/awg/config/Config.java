// Stand-in for the tunnel config library: a tunnel config read from and written to
// config text of [Interface] and [Peer] sections of "Key = Value" lines.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Config {
    private final Interface iface;
    private final List<Peer> peers;

    /**
     * This constructor is public. The library builds a Config only through its Config.Builder.
     */
    public Config(Interface iface, List<Peer> peers) {
        if (iface == null) throw new NullPointerException("iface");
        this.iface = iface;
        this.peers = Collections.unmodifiableList(new ArrayList<>(peers == null ? Collections.<Peer>emptyList() : peers));
    }

    /** Reads the text as UTF-8; the stream is read to its end and left open. */
    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        // A null stream gives an IOException here. The library hands the stream to an
        // InputStreamReader, which throws NullPointerException for null.
        if (stream == null) throw new IOException("No config data to read");
        return parse(new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)));
    }

    /** Reads the text to the reader's end; the reader is left open. */
    public static Config parse(BufferedReader reader) throws IOException, BadConfigException {
        Map<String, String> iface = null;
        List<Map<String, String>> peers = new ArrayList<>();
        Map<String, String> current = null;
        Map<String, Attributes.Check> keys = null;
        String section = null;
        String line;
        for (int n = 1; (line = reader.readLine()) != null; n++) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                if (line.equalsIgnoreCase("[Interface]")) {
                    if (iface != null) throw new BadConfigException("Line " + n + ": duplicate [Interface] section");
                    current = iface = new LinkedHashMap<>();
                    keys = Attributes.INTERFACE;
                    section = "[Interface]";
                } else if (line.equalsIgnoreCase("[Peer]")) {
                    current = new LinkedHashMap<>();
                    peers.add(current);
                    keys = Attributes.PEER;
                    section = "[Peer]";
                } else {
                    throw new BadConfigException("Line " + n + ": unknown section " + line);
                }
                continue;
            }
            if (current == null)
                throw new BadConfigException("Line " + n + ": text before the first section: \"" + line + "\"");
            int eq = line.indexOf('=');
            if (eq < 0) throw new BadConfigException("Line " + n + ", " + section + ": no '=' in \"" + line + "\"");
            String key = Attributes.canonical(keys, line.substring(0, eq));
            if (key == null)
                throw new BadConfigException("Line " + n + ", " + section + ": unknown key \"" + line.substring(0, eq).trim() + "\"");
            String value = line.substring(eq + 1).trim();
            String previous = current.get(key);
            if (previous != null) {
                if (!Attributes.LISTS.contains(key))
                    throw new BadConfigException("Line " + n + ", " + section + ": duplicate key \"" + key + "\"");
                value = previous + ", " + value;
            }
            current.put(key, value);
        }
        if (iface == null) throw new BadConfigException("No [Interface] section");
        List<Peer> parsedPeers = new ArrayList<>();
        for (Map<String, String> peer : peers) parsedPeers.add(new Peer(peer));
        return new Config(new Interface(iface), parsedPeers);
    }

    public Interface getInterface() {
        return iface;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    /** The config as text of [Interface] and [Peer] sections, keys in canonical spelling and order. */
    public String toAwgQuickString() {
        StringBuilder out = new StringBuilder();
        Attributes.write(out, "[Interface]", iface.getAttributes());
        for (Peer peer : peers) {
            out.append('\n');
            Attributes.write(out, "[Peer]", peer.getAttributes());
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Config && iface.equals(((Config) other).iface) && peers.equals(((Config) other).peers);
    }

    @Override
    public int hashCode() {
        return 31 * iface.hashCode() + peers.hashCode();
    }

    @Override
    public String toString() {
        // The full config text is returned, private key included. The library's toString gives
        // only a short summary of the interface and the peer count.
        return toAwgQuickString();
    }
}
