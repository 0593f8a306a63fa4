/*
 * Times an action from start to succeed and sends the duration in milliseconds with the event.
 */
package cn.m4399.operate;

/**
 * An EventReport for an action that is started and later succeeds: succeed() sends it with the
 * time the action took.
 */
public class StatTracker extends EventReport {
    private long startTime;

    public void setSdk(String sdk, String appId) {
        put("sdk", sdk);
        put("appId", appId);
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void succeed() {
        // Without a prior start, startTime is 0 and the duration is the whole epoch time in ms.
        put("duration", String.valueOf(System.currentTimeMillis() - startTime));
        report();
    }
}
