/*
 * Sends one session event and answers the callback right away with success, without waiting on the
 * event request.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

/**
 * Reports the session state (false when the game exits) as an EventReport. The stats answer is
 * not read (as in TrackingReporter), so the callback hears once the report is handed on.
 */
public class SessionReporter {
    public static void report(boolean active, Callback<Void> callback) {
        EventReport event = new EventReport();
        event.setAction("session");
        event.put("active", String.valueOf(active));
        event.report();
        // Success is reported whether or not the event request later succeeds.
        callback.onResult(new Result<Void>(Result.SUCCESS));
    }
}
