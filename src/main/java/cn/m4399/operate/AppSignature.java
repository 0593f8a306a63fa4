package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Signature reader.
 */
public class AppSignature {

    /**
     * Get app signature
     *
     * @return App signature in byte array if checked OK, otherwise, {@code null}.
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static byte[] getSignature(Context context, String prePackageName) {
        PackageManager pm = context.getPackageManager();
        // Returns null unless prePackageName matches this app's own package name, ignoring case.
        if (context.getPackageName().equalsIgnoreCase(prePackageName)) {
            PackageInfo packageInfo;
            try {
                packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            // This second comparison is case-sensitive, so a name that differs only in case still
            // gets null.
            if (packageInfo.packageName.equals(prePackageName)) {
                // Use the first signature
                return packageInfo.signatures[0].toByteArray();
            }
        }

        return null;
    }
}
