/*
 * Static helpers that build plain error texts by joining a fixed pattern with the caller's values.
 */
package app.ads.error;

/**
 * Builds the error messages handed to AdListener.onError.
 */
public class AdErrors {

    public static String fromParams(String params) {
        return "ad already cached, params = " + params;
    }

    public static String format(String type, int code, String msg) {
        // For example, format("load", 3, "x") gives "load error, code = 3, msg = x". A null
        // argument is printed as "null".
        return type + " error, code = " + code + ", msg = " + msg;
    }

    public static String buildError(String type, String msg) {
        return type + " error, " + msg;
    }

    public static String unavailableMessage(String className) {
        return className + " not found, the ad SDK is missing";
    }
}
