/*
 * Builds and sends one monitoring report about a face verification action. create takes the action
 * name plus the user's uid and order number. putResult and putParams then fill one shared JSON
 * object and return the report, so the calls can be chained. send or sendWithLog fires the
 * request. The JSON is written into a single "params" field only when the request is built, so
 * every put must happen before sending.
 */
package cn.m4399.operate;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ParamMap;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.network.ApiRequest;

public class FaceMonitorReport {
    /**
     * userInfo must be non-null; uid and orderNo are read once here.
     */
    public static FaceMonitorReport create(String action, UserInfo userInfo) {
        FaceMonitorReport report = new FaceMonitorReport();
        report.action = action;
        report.uid = userInfo.uid;
        report.orderNo = userInfo.orderNo;
        return report;
    }

    private String action, uid, orderNo;
    /**
     * Shared by putResult and putParams; a later put on the same key overwrites the earlier value.
     */
    JSONObject params = new JSONObject();

    private ApiRequest buildRequest() {
        Platform platform = AppContext.getInstance().platform();

        // Common params come first, then the report fields; the time is taken when the request is
        // built, so each send stamps its own time.
        ParamMap<String, String> req = AppContext.getInstance().commonParams();
        req.append("platform", String.valueOf(platform.id))
                .append("action", action)
                .append("appid", platform.appId)
                .append("group", platform.group)
                .append("uid", uid)
                .append("orderNo", orderNo)
                .append("time", String.valueOf(System.currentTimeMillis()))
                .append("params", params.toString());

        ApiRequest request = ApiRequest.create();
        request.url("https://service.sdk-api.example/facedetector/monitor.html");
        request.params(req);
        return request;
    }

    public FaceMonitorReport putResult(final Result<?> res) {
        try {
            // putOpt skips null values, so a null message leaves no "message" key.
            params.putOpt("code", res.code())
                    .putOpt("success", res.isSuccess())
                    .putOpt("message", res.message());

            Object data = res.data();
            if (data != null) {
                // Stored as text via String.valueOf, whatever the data's type.
                params.putOpt("data", String.valueOf(data));
            }
        } catch (JSONException e) {
            // The error is only printed and this is still returned, so keys written before the
            // failure stay and the chain goes on.
            e.printStackTrace();
        }
        return this;
    }

    public FaceMonitorReport putParams(ParamMap<String, String> params) {
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // A key here such as "code" replaces the value putResult wrote.
                this.params.putOpt(param.getKey(), param.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    // This supports logging success or response errors.
    public void sendWithLog() {
        buildRequest().execute(ReportEvent.class, new Callback<ReportEvent>() {
            @Override
            public void onResult(Result<ReportEvent> result) {
                // The result is ignored; the log line appears once a response or error arrives.
                Logger.log("x. report fv action: %s", action);
            }
        });
    }

    public void send() {
        buildRequest().executeSilently();
        // Logged right after dispatch, not when a response comes back.
        Logger.log("x. report fv action: %s", action);
    }
}
