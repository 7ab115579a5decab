// Stand-in for the VPN tunnel library: a named tunnel that a Backend brings up and down.
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State {
        DOWN, TOGGLE, UP
    }

    String getName();

    void onStateChange(State newState);
}
