package app.ads.report;

import app.ads.model.Placement;
import app.ads.util.AdLog;

/**
 * Show and click reports of a placement; type is the ad channel's report type.
 */
public class AdReporter {
    private static final String TAG = "AdReporter";

    public static void reportShow(Placement placement, String type) {
        AdLog.info(TAG, "show unitId = " + placement.unitId + ", type = " + type);
    }

    public static void reportClick(Placement placement, String type) {
        AdLog.info(TAG, "click unitId = " + placement.unitId + ", type = " + type);
    }
}
