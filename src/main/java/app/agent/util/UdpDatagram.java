/*
 * Immutable IPv4/UDP datagram read from the tunnel: its source and destination addresses and ports
 * and the UDP data. The byte arrays are kept as the references passed in, so later changes to
 * those arrays show through.
 */
package app.agent.util;

public final class UdpDatagram {
    public final byte[] sourceAddress;
    public final byte[] destinationAddress;
    public final int sourcePort;
    public final int destinationPort;
    public final byte[] data;

    public UdpDatagram(byte[] sourceAddress, byte[] destinationAddress, int sourcePort, int destinationPort, byte[] data) {
        this.sourceAddress = sourceAddress;
        this.destinationAddress = destinationAddress;
        this.sourcePort = sourcePort;
        this.destinationPort = destinationPort;
        this.data = data;
    }
}
