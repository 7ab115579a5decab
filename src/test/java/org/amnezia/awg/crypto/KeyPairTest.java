package org.amnezia.awg.crypto;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class KeyPairTest {
    @Test
    public void publicKeyIsX25519OfPrivateKey() throws Exception {
        // RFC 7748 section 6.1, Alice's key pair.
        Key alice = Key.fromBase64("dwdtCnMYpX08FsFyUbJmRd9ML4frwJkqsXf7pR25LCo=");
        assertEquals("hSDwCYkwp1R0i33ctD73Wg2/Og0mOBr066SpjqqbTmo=", new KeyPair(alice).getPublicKey().toBase64());
    }

    @Test(expected = KeyFormatException.class)
    public void badBase64IsRefused() throws Exception {
        Key.fromBase64("not a key!");
    }
}
