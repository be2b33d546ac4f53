package com.alrilix.phonegap.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {
    private final List<Message> messages = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };
    private final List<String> received = new ArrayList<String>();
    private final byte[] file = new byte[3000];
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            synchronized (received) {
                received.add(ex.getRequestHeaders().getFirst("Content-Type") + " " + new String(in, StandardCharsets.ISO_8859_1));
            }
            boolean download = ex.getRequestURI().getPath().equals("/app.apk");
            byte[] out = download ? file : ("ok" + received.size()).getBytes();
            boolean refused = ex.getRequestURI().getPath().equals("/once") && received.size() == 1;
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/none.apk") ? 404 : refused ? 500 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void run(HttpApi api) throws InterruptedException {
        api.start();
        api.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textPostSendsRecordsWithATextId() throws Exception {
        run(new HttpApi(handler, base + "/sms", "a1;b2", "13800000000"));
        assertEquals(1, messages.size());
        assertEquals(HttpApi.RESULT_STATE_SUCC, messages.get(0).what);
        assertEquals("ok1", messages.get(0).obj);
        String body = received.get(0);
        assertTrue(body, body.startsWith("application/x-www-form-urlencoded &smsid=ANDROID_DG&sendflag=rm&textid="));
        assertTrue(body, body.matches(".*&textid=\\d{13}&code=01&pp=13800000000&records=a1;b2"));
    }

    @Test
    public void imagePostSendsEachBuffer() throws Exception {
        Vector<byte[]> images = new Vector<byte[]>();
        images.add(new byte[] { 1, 2, 3 });
        images.add(new byte[] { (byte) 0xff, (byte) 0xd8 });
        run(new HttpApi(handler, base + "/img", images));
        assertEquals(2, received.size());
        assertEquals("application/octet-stream \u0001\u0002\u0003", received.get(0));
        assertEquals("application/octet-stream \u00ff\u00d8", received.get(1));
        assertEquals(HttpApi.RESULT_STATE_SUCC, messages.get(0).what);
        assertEquals("ok2", messages.get(0).obj);
    }

    @Test
    public void refusedImageAloneIsSentAgain() throws Exception {
        Vector<byte[]> images = new Vector<byte[]>();
        images.add(new byte[] { 1 });
        images.add(new byte[] { 2 });
        run(new HttpApi(handler, base + "/once", images));
        assertEquals(3, received.size());
        assertEquals("application/octet-stream \u0001", received.get(2));
        assertEquals(HttpApi.RESULT_STATE_SUCC, messages.get(0).what);
        assertEquals(2, images.size());
    }

    @Test
    public void downloadWritesTheFileReportingStartProgressAndEnd() throws Exception {
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        run(new HttpApi(dir.getPath(), base + "/app.apk", "1", handler));
        assertArrayEquals(file, Files.readAllBytes(new File(dir, "app.apk").toPath()));
        List<Integer> whats = new ArrayList<Integer>();
        for (Message m : messages) whats.add(m.what);
        assertEquals(HttpApi.DOWNLOADFILE_START, (int) whats.get(0));
        assertEquals(HttpApi.DOWNLOADFILE_ING, (int) whats.get(1));
        int end = whats.indexOf(HttpApi.DOWNLOADFILE_END);
        assertEquals(whats.lastIndexOf(HttpApi.DOWNLOADFILE_ING) + 1, end);
        assertEquals(3000, messages.get(end).getData().getInt("nowsize"));

        messages.clear();
        run(new HttpApi(dir.getPath(), base + "/none.apk", "2", handler));
        assertEquals(HttpApi.RESULT_STATE_FAIL_NOTFOUND_URL, messages.get(0).what);
        assertEquals(1, messages.size());
    }

    @Test
    public void failedTextPostIsRetriedThenReportsFail() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        try (ServerSocket dropping = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                while (true) {
                    try (Socket s = dropping.accept()) {
                        attempts.incrementAndGet();
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            t.start();
            run(new HttpApi(handler, "http://127.0.0.1:" + dropping.getLocalPort() + "/sms", "a1", "1", "id1"));
        }
        assertTrue(attempts.get() >= 5);
        assertEquals(1, messages.size());
        assertEquals(HttpApi.RESULT_STATE_FAIL, messages.get(0).what);
    }
}
