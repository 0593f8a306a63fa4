/*
 * Sends the given tracking parameters as the query of a GET request to a fixed stats endpoint and
 * ignores the response.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.ApiResponse;

import java.util.Map;

public class TrackingReporter {
    public static void report(Map<String, String> parameters) {
        ApiRequest request = ApiRequest.get();
        request.url("https://stats.example/8010/o.jpg");
        request.query(parameters);
        // The callback is empty, so failures are neither retried nor passed on, and callers get no
        // outcome.
        request.execute(new Callback<ApiResponse>() {
            @Override
            public void onResult(Result<ApiResponse> result) {
            }
        });
    }
}
