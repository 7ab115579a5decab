// Stand-in for the tunnel key library: an X25519 key pair, computed by BouncyCastle.
package org.amnezia.awg.crypto;

import org.bouncycastle.math.ec.rfc7748.X25519;

import java.security.SecureRandom;

public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    /** A new random (clamped) private key and its public key. */
    public KeyPair() {
        this(newPrivateKey());
    }

    public KeyPair(Key privateKey) {
        if (privateKey == null) throw new NullPointerException("privateKey");
        this.privateKey = privateKey;
        byte[] pub = new byte[Key.LENGTH];
        X25519.generatePublicKey(privateKey.getBytes(), 0, pub, 0);
        this.publicKey = new Key(pub);
    }

    private static Key newPrivateKey() {
        byte[] k = new byte[Key.LENGTH];
        X25519.generatePrivateKey(new SecureRandom(), k);
        return new Key(k);
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }
}
