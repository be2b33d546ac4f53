/*
 * Exercises MsgSyncCenter's HTTP helpers against a local JDK HttpServer that echoes the request
 * method, Content-Type and body as JSON. The first test uses the echo to check the JSON POST of
 * requst, the form-encoded POST and the GET of request, the mapping of a 404 to errorCode -404,
 * and a null answer when nothing listens. The second test logs in through the Xmpp plugin after
 * Bridge.servers. It then shows that clearing the current user removes only that user's stored
 * push messages, while clearing all data removes every message and the login info.
 */
package com.selvono.msgsync;

import static com.alrilix.phonegap.fotileas.Bridge.await;
import static com.alrilix.phonegap.fotileas.Bridge.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrilix.phonegap.fotileas.AfterSalesActivity;
import com.alrilix.phonegap.fotileas.Bridge;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsgSyncCenterTest {

    @Test
    public void requestSendsJsonFormOrGetAndMapsFailures() throws Exception {
        AfterSalesActivity app = Bridge.start();
        MsgSyncCenter center = MsgSyncCenter.getInstance(app);
        // Port 0 lets the system pick a free port, which is read back from getAddress to build
        // base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            JSONObject echo = new JSONObject();
            try {
                echo.put("method", ex.getRequestMethod())
                        .put("type", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")))
                        .put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] out = echo.toString().getBytes(StandardCharsets.UTF_8);
            // The path /missing answers 404 with the same echo body, so failure mapping is tested
            // apart from the content.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // requst posts the JSON object as the body. The echo returns that body as a string,
            // which is parsed again to read count.
            JSONObject json = center.requst(base + "/echo", new JSONObject().put("count", 10));
            assertEquals("POST", json.getString("method"));
            assertEquals(10, new JSONObject(json.getString("body")).getInt("count"));

            JSONObject form = center.request(base + "/echo", Http.HTTP_TYPE.post, null, null, Collections.singletonMap("q", "热水器"));
            assertTrue(form.getString("type").startsWith("application/x-www-form-urlencoded"));
            // The Chinese value arrives in the form body percent-encoded from its UTF-8 bytes.
            assertEquals("q=%E7%83%AD%E6%B0%B4%E5%99%A8", form.getString("body"));

            for (int i = 0; i < 2; i++) { // the shared client keeps two connections a server
                assertEquals(-404, center.request(base + "/missing", Http.HTTP_TYPE.get, null, null, null).getInt("errorCode"));
            }
            // The GET after the two failed requests runs on another thread with a 20 s limit. If
            // the 404 answers left both connections held, this shows as a timeout instead of
            // hanging the test.
            JSONObject get = Executors.newSingleThreadExecutor()
                    .submit(() -> center.request(base + "/echo", Http.HTTP_TYPE.get, null, null, null)).get(20, TimeUnit.SECONDS);
            assertEquals("GET", get.getString("method"));
        } finally {
            server.stop(0);
        }
        int closedPort;
        // Opening and closing a socket on a free port yields a port with no listener, so requst
        // meets a refused connection and returns null.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertNull(center.requst("http://127.0.0.1:" + closedPort + "/echo", new JSONObject()));
    }

    @Test
    public void loginInfoIsKeptAndClearingDropsTokenAndMessages() throws Exception {
        Bridge.servers();
        AfterSalesActivity app = Bridge.start();
        MsgSyncCenter center = MsgSyncCenter.getInstance(app);
        // await polls until the login callback finishes, so the login info is read only after the
        // login completes.
        await(exec(app, "Xmpp", "login", "['zhangsan', '123456']")::isFinished);
        assertEquals("zhangsan", new JSONObject(center.getLoginInfo()).getString("loginName"));
        assertEquals("zhangsan", center.getHttpUser());

        PushMsgDao dao = new PushMsgDao(app);
        dao.save("m1", "zhangsan", "s", "", "1", "text", "{}");
        dao.save("m2", "lisi", "s", "", "1", "text", "{}");
        // m1 belongs to the logged-in user and m2 to another, so clearCurUserData is seen to log
        // out and drop only zhangsan's messages.
        center.clearCurUserData();
        assertFalse(center.isLogined());
        assertFalse(dao.exist("m1", "zhangsan"));
        assertTrue(dao.exist("m2", "lisi"));

        center.clearAllData();
        assertFalse(dao.exist("m2", "lisi"));
        // After clearAllData the login info reads back as an empty JSON object.
        assertEquals("{}", center.getLoginInfo());
    }
}
