/*
 * Replacement for the Android Smack fork's XEP-0199 ping manager, on Smack 3.2.1: one per
 * connection, it answers the server's pings, but not a ping that comes sooner than the minimum
 * interval after the one before.
 */
package org.jivesoftware.smackx.ping;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.xmlpull.v1.XmlPullParser;

public class PingManager {
    private static final Map<Connection, PingManager> instances = new WeakHashMap<Connection, PingManager>();

    static {
        ProviderManager.getInstance().addIQProvider(Ping.ELEMENT, Ping.NAMESPACE, new IQProvider() {
            public IQ parseIQ(XmlPullParser parser) {
                return new Ping();
            }
        });
    }

    private long pingMinimumInterval;
    private long lastPingStamp;

    public static synchronized PingManager getInstanceFor(Connection connection) {
        PingManager manager = instances.get(connection);
        if (manager == null) {
            manager = new PingManager(connection);
            instances.put(connection, manager);
        }
        return manager;
    }

    private PingManager(final Connection connection) {
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                Ping ping = (Ping) packet;
                if (ping.getType() != IQ.Type.GET) return;
                long now = System.currentTimeMillis();
                boolean tooSoon = now - lastPingStamp < pingMinimumInterval;
                lastPingStamp = now;
                if (!tooSoon) connection.sendPacket(IQ.createResultIQ(ping));
            }
        }, new PacketTypeFilter(Ping.class));
    }

    /** Pings from the server that come sooner than this after the last one get no answer. */
    public void setPingMinimumInterval(long ms) {
        pingMinimumInterval = ms;
    }
}
