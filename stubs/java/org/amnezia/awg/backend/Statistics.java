// Stand-in for the VPN tunnel library: a tunnel's traffic counters and completed handshakes.
package org.amnezia.awg.backend;

public final class Statistics {
    private final long totalRx;
    private final long totalTx;
    private final long handshakes;

    public Statistics() {
        this(0, 0, 0);
    }

    public Statistics(long totalRx, long totalTx, long handshakes) {
        this.totalRx = totalRx;
        this.totalTx = totalTx;
        this.handshakes = handshakes;
    }

    /** Bytes received. */
    public long totalRx() {
        return totalRx;
    }

    /** Bytes sent. */
    public long totalTx() {
        return totalTx;
    }

    /** Count of completed handshakes. */
    public long handshakes() {
        return handshakes;
    }
}
