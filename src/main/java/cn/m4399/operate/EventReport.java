/*
 * Builds an ordered field map through setter methods, several of which are aliases: name and event
 * for setAction, plus result, sdk and build. It either sends the map or renders it as JSON.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.m4399.operate.support.Result;

/**
 * One stats event: its fields as query parameters, sent through TrackingReporter.report.
 * ErrorReport, StatEvent and StatTracker are this class under the names their callers use.
 */
public class EventReport {
    /**
     * LinkedHashMap keeps the fields in the order they were first set. Setting a key again
     * replaces its value in place.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    public void setAction(String action) {
        // Every alias writes this same key, so whichever of setAction, name or event runs last
        // wins.
        fields.put("action", action);
    }

    public void name(String name) {
        setAction(name);
    }

    public void event(String event) {
        setAction(event);
    }

    public void url(String url) {
        fields.put("url", url);
    }

    public void code(int code) {
        fields.put("code", String.valueOf(code));
    }

    public void message(String message) {
        fields.put("message", message);
    }

    public void userAgent(String userAgent) {
        fields.put("userAgent", userAgent);
    }

    public void put(String key, String value) {
        fields.put(key, value);
    }

    /** The result's code and message, and its data as text when there is some. */
    public void setResult(Result<?> result) {
        code(result.getCode());
        message(result.getMessage());
        // Without data the field is left out, but a "data" key from an earlier put stays.
        if (result.getData() != null) {
            // String.valueOf uses the data's toString, so an object without its own toString is
            // sent as its class name and hash.
            fields.put("data", String.valueOf(result.getData()));
        }
    }

    public void result(Result<?> result) {
        setResult(result);
    }

    public void setSdk(String sdk, String version, String carrier, String appId) {
        fields.put("sdk", sdk);
        fields.put("sdkVersion", version);
        fields.put("carrier", carrier);
        fields.put("appId", appId);
    }

    public void sdk(String sdk, String version, String carrier, String appId) {
        setSdk(sdk, version, carrier, appId);
    }

    public JSONObject toJson() {
        // Each call builds a new JSONObject from the current fields.
        return new JSONObject(fields);
    }

    public JSONObject build() {
        return toJson();
    }

    public void report() {
        // Sends the live map as it stands, so fields can still be changed and the event sent
        // again.
        TrackingReporter.report(fields);
    }
}
