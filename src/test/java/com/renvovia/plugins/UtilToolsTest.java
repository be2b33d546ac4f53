/*
 * Exercises the UtilTools plugin's downloadfile and deletefile actions against a local HTTP server
 * that serves a fixed 5000-byte body at /app.bin and 404 elsewhere. Each test starts a fresh app
 * through Bridge, calls an action with JSON arguments as the page would, and checks the callback
 * results and the files written.
 */
package com.renvovia.plugins;

import static com.alrilix.phonegap.fotileas.Bridge.exec;
import static com.alrilix.phonegap.fotileas.Bridge.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alrilix.phonegap.fotileas.AfterSalesActivity;
import com.alrilix.phonegap.fotileas.Bridge;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilToolsTest {
    /**
     * Body bytes are i*7 cut to a byte, so a misplaced or dropped chunk shows up in the byte
     * comparison.
     */
    private final byte[] body = new byte[5000];
    /**
     * Counts every request the server gets, so a test can tell whether a download skipped the
     * network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AfterSalesActivity app;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 7);
        // Port 0 lets the system pick a free port, read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            boolean found = ex.getRequestURI().getPath().equals("/app.bin");
            // A length of -1 sends the 404 with no body; the found case declares the fixed length
            // 5000.
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream os = ex.getResponseBody()) {
                if (found) os.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = Bridge.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadWritesFileReportingProgressThenEnd() throws Exception {
        CallbackContext cb = exec(app, "UtilTools", "downloadfile", "['" + base + "app.bin', {}]");
        List<PluginResult> results = cb.getResults();
        assertTrue(results.size() > 2);
        // Every result but the last must be a progress report with status 0; the last, status 1,
        // carries the total and the file name.
        for (PluginResult r : results.subList(0, results.size() - 1)) {
            assertEquals(0, ((JSONObject) r.getMessage()).getInt("status"));
        }
        JSONObject end = (JSONObject) last(cb).getMessage();
        assertEquals(1, end.getInt("status"));
        assertEquals(5000, end.getInt("total"));
        assertEquals("app.bin", end.getString("file"));
        // With no fileName or dirName the file lands in the app's files dir, named after the URL's
        // last path segment.
        assertArrayEquals(body, Files.readAllBytes(new File(app.getFilesDir(), "app.bin").toPath()));
    }

    @Test
    public void promptClosesOnceTheDownloadEndsOnTheBridgeThread() throws Exception {
        CallbackContext cb = new CallbackContext();
        // Runs execute on its own thread, as the web bridge does, then drains the main looper so
        // work queued for the UI thread runs before the prompt dialog is checked as closed.
        Thread bridge = new Thread(() -> {
            try {
                app.getPlugin("UtilTools").execute("downloadfile", new JSONArray("['" + base + "app.bin', {prompttitle: '下载'}]"), cb);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PluginResult.Status.OK, last(cb).getStatus());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadErrorsComeBackAsErrors() throws Exception {
        PluginResult missing = last(exec(app, "UtilTools", "downloadfile", "['" + base + "none.bin', {}]"));
        assertEquals(PluginResult.Status.ERROR, missing.getStatus());
        assertTrue(missing.getMessage().toString().startsWith("文件没有找到"));

        // Binding then closing a socket yields a port with no listener, so the connection is
        // refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        PluginResult refused = last(exec(app, "UtilTools", "downloadfile", "['http://127.0.0.1:" + closedPort + "/app.bin', {}]"));
        assertEquals(PluginResult.Status.IO_EXCEPTION, refused.getStatus());
        assertTrue(refused.getMessage().toString().startsWith("网络连接失败"));
    }

    @Test
    public void downloadLandsInDirNameWhereOverwriteFalseFindsIt() throws Exception {
        File dir = new File(app.getCacheDir(), "dl");
        String args = "['" + base + "app.bin', {fileName: 'in-dir.bin', dirName: '" + dir.getPath() + "', overwrite: false}]";
        exec(app, "UtilTools", "downloadfile", args);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "in-dir.bin").toPath()));
        assertFalse(new File(app.getFilesDir(), "in-dir.bin").exists());

        // The second call, with overwrite false, finds the existing file: the request count stays
        // 1 and the end report shows total 0.
        JSONObject end = (JSONObject) last(exec(app, "UtilTools", "downloadfile", args)).getMessage();
        assertEquals(1, requests.get());
        assertEquals(0, end.getInt("total"));
    }

    @Test
    public void deleteFileRemovesIt() throws Exception {
        File file = new File(app.getFilesDir(), "gone.txt");
        Files.write(file.toPath(), "x".getBytes());
        // The action answers the plain string succ once the file is deleted.
        assertEquals("succ", last(exec(app, "UtilTools", "deletefile", "['" + file.getPath() + "']")).getMessage());
        assertFalse(file.exists());
    }
}
