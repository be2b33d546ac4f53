/*
 * Replacement for the Android Smack fork's XEP-0184 delivery receipts, on Smack 3.2.1: one per
 * connection, it answers a message that asks for a urn:xmpp:receipts receipt (once auto receipts
 * are on) and tells its listeners of the receipts that arrive.
 */
package org.jivesoftware.smackx.receipts;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceiptManager {
    static final String NAMESPACE = "urn:xmpp:receipts";
    private static final Map<Connection, DeliveryReceiptManager> instances = new WeakHashMap<Connection, DeliveryReceiptManager>();

    static {
        ProviderManager.getInstance().addExtensionProvider("received", NAMESPACE, new PacketExtensionProvider() {
            public PacketExtension parseExtension(XmlPullParser parser) {
                return new Received(parser.getAttributeValue("", "id"));
            }
        });
    }

    private final List<ReceiptReceivedListener> listeners = new CopyOnWriteArrayList<ReceiptReceivedListener>();
    private volatile boolean autoReceipts;

    public static synchronized DeliveryReceiptManager getInstanceFor(Connection connection) {
        DeliveryReceiptManager manager = instances.get(connection);
        if (manager == null) {
            manager = new DeliveryReceiptManager(connection);
            instances.put(connection, manager);
        }
        return manager;
    }

    /**
     * Smack's own manager also adds urn:xmpp:receipts to the connection's service discovery
     * features. This stub does not, so peers that query disco do not see receipt support.
     */
    private DeliveryReceiptManager(final Connection connection) {
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                if (!autoReceipts) return;
                Message receipt = new Message(packet.getFrom(), Message.Type.normal);
                receipt.addExtension(new Received(packet.getPacketID()));
                connection.sendPacket(receipt);
            }
        }, new PacketExtensionFilter("request", NAMESPACE));
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                Received received = (Received) packet.getExtension("received", NAMESPACE);
                for (ReceiptReceivedListener l : listeners) {
                    l.onReceiptReceived(packet.getFrom(), packet.getTo(), received.id);
                }
            }
        }, new PacketExtensionFilter("received", NAMESPACE));
    }

    public void enableAutoReceipts() {
        autoReceipts = true;
    }

    public void addReceiptReceivedListener(ReceiptReceivedListener listener) {
        listeners.add(listener);
    }

    private static class Received implements PacketExtension {
        final String id;

        Received(String id) {
            this.id = id;
        }

        public String getElementName() {
            return "received";
        }

        public String getNamespace() {
            return NAMESPACE;
        }

        public String toXML() {
            return "<received xmlns='" + NAMESPACE + "' id='" + id + "'/>";
        }
    }
}
