/*
 * Probes for a class by name with Class.forName. Only a ClassNotFoundException maps to false.
 */
package app.ads.util;

/**
 * Tells whether an ad SDK's class is on the class path.
 */
public class Classes {
    public static boolean isAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
