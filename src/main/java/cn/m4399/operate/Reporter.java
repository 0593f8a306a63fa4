/*
 * Flattens each built event into string fields and sends it with one TrackingReporter.report call
 * per event, in argument order.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends built events (EventReport.build / toJson) through TrackingReporter.report, one request
 * each. StatReporter is this class under the name its callers use.
 */
public class Reporter {
    public static void report(JSONObject... events) {
        for (JSONObject event : events) {
            // LinkedHashMap keeps fields in the order the JSON iterator gives them.
            Map<String, String> fields = new LinkedHashMap<>();
            Iterator<String> keys = event.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns numbers, booleans and nested objects into their string form.
                fields.put(key, event.optString(key));
            }
            TrackingReporter.report(fields);
        }
    }
}
