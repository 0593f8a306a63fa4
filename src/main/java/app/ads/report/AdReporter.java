/*
 * Turns a show or a click of a placement into one log line and one tracking report. Both carry the
 * unit id and the channel type.
 */
package app.ads.report;

import java.util.HashMap;
import java.util.Map;

import app.ads.model.Placement;
import app.ads.util.AdLog;
import cn.m4399.operate.TrackingReporter;

/**
 * Show and click reports of a placement; type is the ad channel's report type. Each report is
 * logged and handed on to the library's stats address.
 */
public class AdReporter {
    private static final String TAG = "AdReporter";

    public static void reportShow(Placement placement, String type) {
        report("show", placement, type);
    }

    public static void reportClick(Placement placement, String type) {
        report("click", placement, type);
    }

    /**
     * A null placement throws a NullPointerException at the log line, before anything is sent.
     */
    private static void report(String action, Placement placement, String type) {
        AdLog.info(TAG, action + " unitId = " + placement.unitId + ", type = " + type);
        Map<String, String> parameters = new HashMap<>();
        // The action gets an "ad_" prefix, so a show is sent as "ad_show" and a click as
        // "ad_click".
        parameters.put("action", "ad_" + action);
        parameters.put("unit_id", placement.unitId);
        parameters.put("type", type);
        TrackingReporter.report(parameters);
    }
}
