/*
 * One null test: isValid is true for any non-null object, even an empty string.
 */
package app.ads.util;

/**
 * Null checks of the ad code.
 */
public class Checks {
    public static boolean isValid(Object object) {
        return object != null;
    }
}
