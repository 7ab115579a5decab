package org.amnezia.awg.config;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ConfigTest {
    private static final String ALICE_PRIVATE = "dwdtCnMYpX08FsFyUbJmRd9ML4frwJkqsXf7pR25LCo=";
    private static final String BOB_PUBLIC = "3p7bfXt9wbTTW2HC7OQ1Nz+DQ8hbeGdNrfx+FG+IK08=";
    private static final String ALICE_PUBLIC = "hSDwCYkwp1R0i33ctD73Wg2/Og0mOBr066SpjqqbTmo=";

    private static Map<String, String> interfaceValues() {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("Address", "10.8.0.2/32, fd00::2/128");
        v.put("DNS", "1.1.1.1, 2606:4700:4700::1111, dns.local");
        v.put("ListenPort", "51820");
        v.put("MTU", "1280");
        v.put("PrivateKey", ALICE_PRIVATE);
        v.put("Jc", "4");
        v.put("Jmin", "40");
        v.put("Jmax", "70");
        v.put("S1", "15");
        v.put("S2", "20");
        v.put("S3", "25");
        v.put("S4", "30");
        v.put("H1", "1234567");
        v.put("H2", "100-200");
        v.put("H3", "300-300");
        v.put("H4", "4294967295");
        v.put("I1", "<b 0xc0ffee><r 16>");
        v.put("I2", "<r 32>");
        v.put("I3", "<t>");
        v.put("I4", "<c>");
        v.put("I5", "<rc 8>");
        v.put("HeaderProtectionKey", "hpk-secret");
        v.put("ContentPaddingAddition", "16");
        v.put("RekeyAfterTime", "120");
        v.put("RekeyTimeout", "5");
        v.put("RejectAfterTime", "180");
        v.put("KeepaliveTimeout", "10");
        v.put("MaxHandshakeAttempts", "18");
        v.put("ExcludedApplications", "com.example.bank, com.example.tv");
        v.put("IncludedApplications", "org.example.browser");
        return v;
    }

    private static String section(String header, Map<String, String> values, boolean lowerCase) {
        StringBuilder out = new StringBuilder(header).append("\n# comment\n\n");
        for (Map.Entry<String, String> e : values.entrySet())
            out.append(lowerCase ? e.getKey().toLowerCase() : e.getKey()).append("=").append(e.getValue()).append('\n');
        return out.toString();
    }

    private static Config parse(String text) throws Exception {
        return Config.parse(new BufferedReader(new StringReader(text)));
    }

    @Test
    public void everyKeySurvivesWriteAndParse() throws Exception {
        Map<String, String> iface = interfaceValues();
        Map<String, String> peer1 = new LinkedHashMap<>();
        peer1.put("PublicKey", BOB_PUBLIC);
        peer1.put("PresharedKey", ALICE_PUBLIC);
        peer1.put("AllowedIPs", "0.0.0.0/0, ::/0");
        peer1.put("Endpoint", "vpn.local:51820");
        peer1.put("PersistentKeepalive", "25");
        Map<String, String> peer2 = new LinkedHashMap<>(peer1);
        peer2.put("PublicKey", ALICE_PUBLIC);
        peer2.put("AllowedIPs", "192.168.0.0/16");
        peer2.put("Endpoint", "[2001:db8::1]:443");
        String text = section("[Interface]", iface, true) + section("[Peer]", peer1, false) + section("[peer]", peer2, false);

        Config config = parse(text);
        Config again = Config.parse(new ByteArrayInputStream(config.toAwgQuickString().getBytes(StandardCharsets.UTF_8)));
        assertEquals(config, again);
        assertEquals(config.toAwgQuickString(), again.toAwgQuickString());
        assertEquals(iface, again.getInterface().getAttributes());
        assertEquals(2, again.getPeers().size());
        assertEquals(peer1, again.getPeers().get(0).getAttributes());
        assertEquals(peer2, again.getPeers().get(1).getAttributes());
        assertEquals(ALICE_PUBLIC, again.getInterface().getKeyPair().getPublicKey().toBase64());
    }

    @Test
    public void badValuesAndUnknownKeysAreRefused() {
        String peer = "\n[Peer]\nPublicKey = " + BOB_PUBLIC + "\n";
        String[] bad = {
                "[Interface]\nPrivateKey = abc\n",
                "[Interface]\nPrivateKey = " + ALICE_PRIVATE + "\nColour = blue\n",
                "[Interface]\nPrivateKey = " + ALICE_PRIVATE + "\nListenPort = 70000\n",
                "[Interface]\nPrivateKey = " + ALICE_PRIVATE + "\nAddress = 10.0.0.1/33\n",
                "[Interface]\nPrivateKey = " + ALICE_PRIVATE + "\nH1 = 9-3\n",
                "[Interface]\nPrivateKey = " + ALICE_PRIVATE + peer + "Endpoint = fd00::1:51820\n",
                "PrivateKey = " + ALICE_PRIVATE + "\n[Interface]\n",
                "[Interface]\nPrivateKey = " + ALICE_PRIVATE + "\n[Server]\n",
                "[Interface]\nPrivateKey\n",
                "[Interface]\nPrivateKey = " + ALICE_PRIVATE + "\n[Interface]\n",
                peer,
        };
        for (String text : bad) {
            try {
                parse(text);
                fail("accepted: " + text);
            } catch (BadConfigException e) {
                assertTrue(e.getMessage(), !e.getMessage().isEmpty());
            } catch (Exception e) {
                fail(e.toString());
            }
        }
    }
}
