package cn.m4399.operate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.network.ApiRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class TrackingReporterTest {

    @Test
    public void reportSendsTheMapAsTheQueryOfAGet() throws Exception {
        StubServer server = StubServer.start();
        System.setProperty(ApiRequest.HOST_PROPERTY, server.baseUrl());
        try {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("action", "pre_login");
            params.put("p3rdErr", "a b&c=d/中");
            TrackingReporter.report(params);

            StubServer.Request request = server.take("/8010/o.jpg", 10000);
            assertNotNull(request);
            assertEquals("GET", request.method);
            assertEquals(params, request.params);
        } finally {
            System.clearProperty(ApiRequest.HOST_PROPERTY);
            server.stop();
        }
    }
}
