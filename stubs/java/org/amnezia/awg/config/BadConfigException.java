// Stand-in for the tunnel config library: the error for config text or values that cannot be used.
package org.amnezia.awg.config;

public final class BadConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    public BadConfigException(String message) {
        super(message);
    }
}
