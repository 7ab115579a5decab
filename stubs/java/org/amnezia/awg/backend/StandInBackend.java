// Stand-in for the VPN device: no tunnel interface exists; it keeps each tunnel's state
// and counts the handshake (with its junk packets) that bringing a tunnel up would make.
package org.amnezia.awg.backend;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.Interface;

import java.util.HashMap;
import java.util.Map;

public final class StandInBackend implements Backend {
    static final int INITIATION_BYTES = 148;
    static final int RESPONSE_BYTES = 92;

    /** False simulates a network that blocks the handshake: tunnels come UP but never connect. */
    public volatile boolean reportsHandshake = true;

    private final Map<Tunnel, Config> upConfigs = new HashMap<>();
    private final Map<Tunnel, Statistics> statistics = new HashMap<>();
    private Tunnel up;

    @Override
    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return tunnel == up ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Override
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel previous = null;
        Tunnel.State result;
        synchronized (this) {
            if (state == Tunnel.State.TOGGLE) state = tunnel == up ? Tunnel.State.DOWN : Tunnel.State.UP;
            if (state == Tunnel.State.UP) {
                if (config == null) throw new IllegalArgumentException("Tunnel " + tunnel.getName() + " has no config");
                if (up != null && up != tunnel) {
                    previous = up;
                    takeDown(previous);
                }
                if (up != tunnel) {
                    up = tunnel;
                    upConfigs.put(tunnel, config);
                    statistics.put(tunnel, new Statistics());
                    recordHandshake(tunnel);
                }
            } else if (tunnel == up) {
                takeDown(tunnel);
            }
            result = getState(tunnel);
        }
        // Called outside the lock so the listener may call back into the backend from any thread.
        if (previous != null) previous.onStateChange(Tunnel.State.DOWN);
        return result;
    }

    @Override
    public synchronized Statistics getStatistics(Tunnel tunnel) {
        // A handshake unblocked after the tunnel came up is completed on the next look.
        if (tunnel == up) recordHandshake(tunnel);
        Statistics stats = statistics.get(tunnel);
        return stats != null ? stats : new Statistics();
    }

    private void takeDown(Tunnel tunnel) {
        up = null;
        upConfigs.remove(tunnel);
        statistics.remove(tunnel);
    }

    private void recordHandshake(Tunnel tunnel) {
        Statistics stats = statistics.get(tunnel);
        if (!reportsHandshake || stats == null || stats.handshakes() > 0) return;
        Interface iface = upConfigs.get(tunnel).getInterface();
        long junk = number(iface, "Jc") * number(iface, "Jmin");
        long sent = junk + INITIATION_BYTES + number(iface, "S1");
        long received = RESPONSE_BYTES + number(iface, "S2");
        statistics.put(tunnel, new Statistics(stats.totalRx() + received, stats.totalTx() + sent, 1));
    }

    private static long number(Interface iface, String key) {
        String value = iface.get(key);
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }
}
