/*
 * Runs MsgSyncService and MsgSyncCenter after Bridge.servers has run once per class, with zhangsan
 * logged in through the Xmpp plugin before each test. Messages are sent to zhangsan through the
 * centre's sendMsg. The tests then watch the shadow NotificationManager, PushMsgDao and the
 * system_set preferences. A new pushed message is stored and notified; one already stored only
 * sets msgstatus and is broadcast; a service destroyed, or started after logout, never connects.
 * tearDown destroys any service a test kept in the service field.
 */
package com.selvono.msgsync;

import static com.alrilix.phonegap.fotileas.Bridge.await;
import static com.alrilix.phonegap.fotileas.Bridge.exec;
import static com.alrilix.phonegap.fotileas.Bridge.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import com.alrilix.phonegap.fotileas.AfterSalesActivity;
import com.alrilix.phonegap.fotileas.Bridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MsgSyncServiceTest {
    private AfterSalesActivity app;
    private MsgSyncCenter center;
    private ShadowNotificationManager notifications;
    private SharedPreferences systemSet;
    private ServiceController<MsgSyncService> service;

    @BeforeClass
    public static void servers() throws Exception {
        Bridge.servers();
    }

    @Before
    public void setUp() throws Exception {
        app = Bridge.start();
        center = MsgSyncCenter.getInstance(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        systemSet = app.getSharedPreferences("system_set", Context.MODE_PRIVATE);
        await(exec(app, "Xmpp", "login", "['zhangsan', '123456']")::isFinished);
        assertTrue(center.isLogined());
    }

    @After
    public void tearDown() {
        // Only tests that assign service build one; the others leave it null.
        if (service != null) service.destroy();
    }

    /** Sends a message to zhangsan through the message centre; returns its msgID. */
    private String send(String label, String content) throws Exception {
        // A one-element array lets the anonymous listener hand its result back. Success and
        // failure both fill it, so await ends either way, and a failure shows as a missing
        // data.msgID.
        JSONObject[] answer = new JSONObject[1];
        center.sendMsg("/jsse/mchl/sendMsg", new JSONObject().put("to", "zhangsan").put("label", label).put("content", content),
                new MsgSyncCenter.RequstListener() {
                    public void success(JSONObject result) {
                        answer[0] = result;
                    }

                    public void faild(JSONObject result) {
                        answer[0] = result;
                    }
                });
        await(() -> answer[0] != null);
        return answer[0].getJSONObject("data").getString("msgID");
    }

    @Test
    public void pushedMessageIsFetchedAndNotified() throws Exception {
        // The intent the app passed to startService during setUp is reused, so the service is
        // built as the app would start it.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(MsgSyncService.class, start).create().startCommand(0, 1);
        // Sending waits until the service is authenticated, so the push can reach it.
        await(() -> service.get().isAuthenticated());

        String id = send("新工单", "请上门维修热水器");
        await(() -> notifications.size() == 1);
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("新工单", shadowOf(n).getContentTitle());
        assertEquals("请上门维修热水器", shadowOf(n).getContentText());
        // The notification's content intent opens AfterSalesActivity.
        assertEquals(AfterSalesActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(new PushMsgDao(app).exist(id, "zhangsan"));

        // getstatus answers 1 once after a new message and 0 on the next call, so reading the
        // status also resets it.
        assertEquals("1", last(exec(app, "Xmpp", "getstatus", "[]")).getMessage());
        assertEquals("0", last(exec(app, "Xmpp", "getstatus", "[]")).getMessage());
    }

    @Test
    public void messageAlreadyStoredIsNotShownAgain() throws Exception {
        String id = send("旧工单", "已处理");
        // Saving the id before handlePushMsg makes the message count as already stored, so no
        // notification should follow.
        new PushMsgDao(app).save(id, "zhangsan", "zhangsan", "", "", "text", "{}");
        center.handlePushMsg(new JSONObject().put("msgID", id));
        // msgstatus turning to 1 marks that the handling finished; only after that does the
        // absence of a notification mean anything.
        await(() -> "1".equals(systemSet.getString("msgstatus", "")));
        assertEquals(0, notifications.size());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is addressed to this app's package.
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
    }

    @Test
    public void serviceDoesNotConnectOnceDestroyedOrLoggedOut() throws Exception {
        ServiceController<MsgSyncService> destroyed = Robolectric.buildService(MsgSyncService.class).create().startCommand(0, 1);
        destroyed.destroy(); // while its connect thread runs
        // The second service is started only after logout, so it has no login to connect with.
        await(exec(app, "Xmpp", "logout", "[]")::isFinished);
        service = Robolectric.buildService(MsgSyncService.class).create().startCommand(0, 1);
        // A fixed 4 s wait gives both connect threads time to run; a late connection would show as
        // isConnected returning true.
        Thread.sleep(4000);
        assertFalse(destroyed.get().isConnected());
        assertFalse(service.get().isConnected());
    }
}
