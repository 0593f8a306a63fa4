/*
 * Checks that TrackingReporter.report sends a parameter map as the query of a GET request to the
 * server that Started runs, and that the map arrives unchanged.
 */
package cn.m4399.operate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.video.Started;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The tracking pixel. */
@RunWith(RobolectricTestRunner.class)
public class TrackingReporterTest {

    @Test
    public void reportSendsTheMapAsTheQueryOfAGet() throws Exception {
        Started started = new Started();
        try {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("action", "pre_login");
            // A space, ampersand, equals sign, slash and a CJK character all need
            // percent-encoding, so comparing the decoded map with the sent one shows the encoding
            // round-trips.
            params.put("p3rdErr", "a b&c=d/中");
            TrackingReporter.report(params);

            // take waits up to 10000 ms for a request on this path and returns null if none
            // arrives.
            StubServer.Request request = started.server.take("/8010/o.jpg", 10000);
            assertNotNull(request);
            assertEquals("GET", request.method);
            assertEquals(params, request.params);
        } finally {
            started.stop();
        }
    }
}
