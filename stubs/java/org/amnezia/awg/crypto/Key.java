// Stand-in for the tunnel key library: a 32-byte Curve25519 key and its base64 text.
package org.amnezia.awg.crypto;

import org.bouncycastle.util.encoders.Base64;

import java.util.Arrays;

public final class Key {
    static final int LENGTH = 32;

    private final byte[] bytes;

    Key(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /** Reads the 44-character base64 text of a 32-byte key. */
    public static Key fromBase64(String text) throws KeyFormatException {
        String s = text == null ? "" : text.trim();
        byte[] decoded;
        try {
            decoded = Base64.decode(s);
        } catch (RuntimeException e) {
            throw new KeyFormatException("Key is not valid base64: \"" + s + "\"");
        }
        // Re-encoding rejects extra whitespace, missing padding and other non-canonical spellings.
        if (decoded.length != LENGTH || !Base64.toBase64String(decoded).equals(s))
            throw new KeyFormatException("Key must be " + LENGTH + " bytes in base64 (44 characters): \"" + s + "\"");
        return new Key(decoded);
    }

    public String toBase64() {
        return Base64.toBase64String(bytes);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key && Arrays.equals(bytes, ((Key) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
