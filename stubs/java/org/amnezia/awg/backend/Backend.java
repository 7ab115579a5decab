// Stand-in for the VPN tunnel library: the device that brings tunnels up and down.
package org.amnezia.awg.backend;

import org.amnezia.awg.config.Config;

public interface Backend {
    Tunnel.State getState(Tunnel tunnel);

    /** Sets the tunnel's state (TOGGLE flips it) and returns the new state. */
    Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception;

    Statistics getStatistics(Tunnel tunnel);
}
