/*
 * Wraps a numbered action in an EventReport and sends it. The number becomes the action field as
 * text.
 */
package cn.m4399.operate;

/**
 * Numbered user actions, with optional data, sent as an EventReport.
 */
public class ActionReporter {
    public static void report(int action) {
        report(action, null);
    }

    public static void report(int action, String data) {
        EventReport event = new EventReport();
        event.setAction(String.valueOf(action));
        // A null data leaves the field out, so report(7) sends only the action "7".
        if (data != null) {
            event.put("data", data);
        }
        event.report();
    }

    public static void reportWithData(int action, String data) {
        report(action, data);
    }
}
