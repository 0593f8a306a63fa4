/*
 * Sends a one-off event whose action is the given name, with no extra fields.
 */
package cn.m4399.operate;

/**
 * Named one-off events, sent as an EventReport.
 */
public class StatEvents {
    public static void onEvent(String name) {
        EventReport event = new EventReport();
        event.setAction(name);
        event.report();
    }
}
