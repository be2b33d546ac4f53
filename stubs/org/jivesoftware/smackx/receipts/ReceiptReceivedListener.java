/*
 * Replacement for the Android Smack fork's XEP-0184 receipts, which Smack 3.2.1 lacks.
 */
package org.jivesoftware.smackx.receipts;

public interface ReceiptReceivedListener {
    void onReceiptReceived(String fromJid, String toJid, String receiptId);
}
