// Stand-in for the tunnel config library: a [Peer] section, its attributes kept as text
// in canonical key order.
package org.amnezia.awg.config;

import java.util.Map;

public final class Peer {
    private final Map<String, String> attributes;

    public Peer(Map<String, String> attributes) throws BadConfigException {
        this.attributes = Attributes.build("[Peer]", Attributes.PEER, attributes, "PublicKey");
    }

    /** The attribute's text, "" when absent; the key may be spelled in any case. */
    public String get(String key) {
        return Attributes.get(Attributes.PEER, attributes, key);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Peer && attributes.equals(((Peer) other).attributes);
    }

    @Override
    public int hashCode() {
        return attributes.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        Attributes.write(out, "[Peer]", attributes);
        return out.toString();
    }
}
