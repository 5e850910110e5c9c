// Stand-in for the mesh library's packet tracker: default retries and timeout, and the packets sent.
package com.calterex.internal.mesh_le;

import java.util.LinkedHashMap;
import java.util.Map;

final class PacketTracker
{
    private static final int  DEFAULT_REMAINING = 3;
    private static final long DEFAULT_TIMEOUT_MILLIS = 2000;
    private static final int  MAX_TRACKED = 64;

    private static final PacketTracker instance = new PacketTracker();

    /**
     * The last packets seen, by sequence; the oldest is dropped past MAX_TRACKED.
     */
    private final Map<Long, Packet> packets = new LinkedHashMap<Long, Packet>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Packet> eldest)
        {
            return size() > MAX_TRACKED;
        }
    };

    static PacketTracker getInstance()
    {
        return instance;
    }

    int getDefaultRemaining()
    {
        return DEFAULT_REMAINING;
    }

    long getDefaultTimestamp()
    {
        return DEFAULT_TIMEOUT_MILLIS;
    }

    synchronized void record(Packet packet)
    {
        packets.put(packet.getSequence(), packet);
    }

    synchronized Packet find(long sequence)
    {
        return packets.get(sequence);
    }
}
