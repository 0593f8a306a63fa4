/*
 * Checks that ApiRequest delivers every outcome as a Result parsed through PopupItem: a 200
 * answer, a refused code, a server error and an unreachable host. startServer registers a path on
 * the stub server whose answer depends on the "case" parameter. It also sets
 * ApiRequest.HOST_PROPERTY so the request URLs below are answered by that server, and stopServer
 * clears the property before stopping the server. The popup helper sends one request and idles the
 * main looper until the callback runs or ten seconds pass.
 */
package cn.m4399.operate.support.network;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.PopupItem;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: answers and failures reach the callback as Results, through the parser PopupItem. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // A test-only path: its answer is chosen by the "case" parameter.
        server.handle("/test/popup.html", request -> {
            // Only "ok" and "refused" get an answer; any other value, here "error", throws. The
            // test expects that to reach the client as code 500.
            switch (request.params.get("case")) {
                case "ok":
                    // transparency is sent as the string '0.5'; PopupItem must read it as the
                    // float 0.5.
                    return new JSONObject("{code:200,message:'ok',result:{title:'T',transparency:'0.5'}}");
                case "refused":
                    // A JSON answer with code 403 must give a failed Result that keeps the
                    // server's code and message.
                    return new JSONObject("{code:403,message:'denied'}");
                default:
                    throw new IllegalStateException("server error");
            }
        });
        System.setProperty(ApiRequest.HOST_PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty(ApiRequest.HOST_PROPERTY);
        server.stop();
    }

    @Test
    public void answersAndFailuresReachTheCallbackAsResults() throws Exception {
        Result<PopupItem> ok = popup("ok");
        assertTrue(ok.isSuccess());
        assertEquals(200, ok.getCode());
        assertEquals("T", ok.getData().title);
        assertEquals(0.5f, ok.getData().transparency, 0f);

        Result<PopupItem> refused = popup("refused");
        assertFalse(refused.isSuccess());
        assertEquals(403, refused.getCode());
        assertEquals("denied", refused.getMessage());

        Result<PopupItem> error = popup("error");
        assertFalse(error.isSuccess());
        assertEquals(500, error.getCode());

        // Binding port 0 takes a free port, and try-with-resources closes the socket at once,
        // leaving a port nothing listens on.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Replaces the stub server's address for this last case only; stopServer clears the
        // property anyway.
        System.setProperty(ApiRequest.HOST_PROPERTY, "http://127.0.0.1:" + closedPort);
        Result<PopupItem> unreachable = popup("ok");
        assertFalse(unreachable.isSuccess());
        // A connection failure has no server code to check, so only a failed Result with some
        // message is required.
        assertNotNull(unreachable.getMessage());
    }

    private static Result<PopupItem> popup(String answer) throws InterruptedException {
        final AtomicReference<Result<PopupItem>> received = new AtomicReference<>();
        ApiRequest request = ApiRequest.get();
        request.url("https://api.example/test/popup.html");
        request.param("case", answer);
        request.execute(PopupItem.class, new Callback<PopupItem>() {
            @Override
            public void onResult(Result<PopupItem> result) {
                received.set(result);
            }
        });
        // Polls every 10 ms for up to 10000 ms, idling the main looper each round so work posted
        // to it runs. The assert message names the case that got no callback.
        long deadline = System.currentTimeMillis() + 10000;
        while (received.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no callback for " + answer, received.get());
        return received.get();
    }
}
