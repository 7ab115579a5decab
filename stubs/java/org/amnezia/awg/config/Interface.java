// Stand-in for the tunnel config library: the [Interface] section, its attributes kept as text
// in canonical key order.
package org.amnezia.awg.config;

import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyFormatException;
import org.amnezia.awg.crypto.KeyPair;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Interface {
    private final Map<String, String> attributes;
    private final KeyPair keyPair;

    public Interface(Map<String, String> attributes) throws BadConfigException {
        this.attributes = Attributes.build("[Interface]", Attributes.INTERFACE, attributes, "PrivateKey");
        try {
            keyPair = new KeyPair(Key.fromBase64(this.attributes.get("PrivateKey")));
        } catch (KeyFormatException e) {
            throw new BadConfigException("[Interface]: invalid value for PrivateKey: " + e.getMessage());
        }
    }

    /** The attribute's text, "" when absent; the key may be spelled in any case. */
    public String get(String key) {
        return Attributes.get(Attributes.INTERFACE, attributes, key);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public Set<String> getExcludedApplications() {
        return names("ExcludedApplications");
    }

    public Set<String> getIncludedApplications() {
        return names("IncludedApplications");
    }

    private Set<String> names(String key) {
        Set<String> names = new LinkedHashSet<>();
        for (String name : get(key).split(",")) if (!name.trim().isEmpty()) names.add(name.trim());
        return Collections.unmodifiableSet(names);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Interface && attributes.equals(((Interface) other).attributes);
    }

    @Override
    public int hashCode() {
        return attributes.hashCode();
    }

    /**
     * The whole section is printed as config text, while the library's toString gives only a short
     * summary naming the public key and writes the config text from toWgQuickString instead.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        Attributes.write(out, "[Interface]", attributes);
        return out.toString();
    }
}
