// Stand-in for the tunnel key library: the error for text that is not a 32-byte base64 key.
package org.amnezia.awg.crypto;

public final class KeyFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public KeyFormatException(String message) {
        super(message);
    }
}
