/*
 * One process-wide packet counter whose increment, read and reset share the instance lock, so
 * counts from several threads aren't lost.
 */
package network;

/**
 * Counts the UDP packets of the running call; reset when a call stops.
 */
public class UdpProbe
{
    private static final UdpProbe instance = new UdpProbe();
    /**
     * Counts up from zero until reset sets it back.
     */
    private long packets = 0;

    public static UdpProbe getInstance()
    {
        return instance;
    }

    public synchronized void onPacket()
    {
        packets++;
    }

    public synchronized long getPackets()
    {
        return packets;
    }

    public synchronized void reset()
    {
        packets = 0;
    }
}
