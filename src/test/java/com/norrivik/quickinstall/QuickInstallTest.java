/*
 * Checks the SDK's install request against an in-process HTTP server that records each request
 * body and answers with the status and reply the test set. startServer puts the server's URL in
 * the quickinstall.server system property. install runs init and getInstall, then pumps the main
 * looper until a callback fills result.
 */
package com.norrivik.quickinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h851dp-440dpi")
public class QuickInstallTest {
    private HttpServer server;
    /**
     * The server's handler thread adds here while the test thread reads, hence a copy-on-write
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private int status = 200;
    private String reply;
    /**
     * Stays null until a callback fires, and install waits on that, so a second install in one
     * test needs it reset first.
     */
    private String result;

    private final QuickInstallCallback callback = new QuickInstallCallback() {
        public void onSuccess(String param) { result = "param: " + param; }
        public void onFail(int code, String msg) { result = "fail " + code + ": " + msg; }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only posts for app key app1 reach this handler; other paths get HttpServer's default
        // 404.
        server.createContext("/Trace/cTrace/appKey/app1/", ex -> {
            requests.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] body = reply.getBytes("UTF-8");
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("quickinstall.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String install(String appKey) throws InterruptedException {
        QuickInstall.init(RuntimeEnvironment.getApplication(), appKey);
        String returned = QuickInstall.getInstall(callback);
        // Waits at most 500 rounds of 10 ms, idling the main looper so posted callbacks can run.
        for (int i = 0; i < 500 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return returned;
    }

    @Test
    public void paramReachesOnSuccessAfterPostingScreenSize() throws Exception {
        reply = "{\"param\":\"room=7\"}";
        // getInstall returns an empty string at once; the param arrives only through onSuccess.
        assertEquals("", install("app1"));
        assertEquals("param: room=7", result);
        // Density is 440/160 = 2.75, so 393x851 dp is 1080.75x2340.25 px, posted as w=1080 and
        // h=2340; fields are compared as a set, so their order doesn't matter.
        assertTrue(Arrays.asList(requests.get(0).split("&")).containsAll(Arrays.asList(
                "dpw=393", "dph=851", "w=1080", "h=2340", "density=2.75", "version=2.0")));
    }

    @Test
    public void badReplyAndFailedRequestEndInOnFail() throws Exception {
        reply = "{\"error\":\"unknown appKey\"}";
        install("app1");
        assertEquals("fail 100: return error: (json needed ) " + reply, result);

        result = null;
        status = 500;
        install("app1");
        assertEquals("fail 100: onRequest Failed", result);
    }

    @Test
    public void emptyAppKeyOrNullCallbackSendsNothing() throws Exception {
        QuickInstall.init(RuntimeEnvironment.getApplication(), "");
        assertEquals("", QuickInstall.getInstall(callback));
        QuickInstall.init(RuntimeEnvironment.getApplication(), "app1");
        assertEquals("", QuickInstall.getInstall(null));
        // The sleep and the idle give any request or callback time to show up before asserting
        // that none came.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(requests.isEmpty());
        assertNull(result);
    }
}
