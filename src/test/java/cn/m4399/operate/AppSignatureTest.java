/*
 * Sets a signature on the Robolectric package manager for the app's own package and checks
 * AppSignature.getSignature. The own name gives that signature's bytes, while the upper-cased own
 * name and an unrelated package give null.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSignatureTest {

    @Test
    public void ownPackageGivesItsSignatureOthersGiveNull() {
        Context context = RuntimeEnvironment.getApplication();
        String own = context.getPackageName();
        Signature signature = new Signature("0a0b0c0d");
        // getInternalMutablePackageInfo changes the installed package info in place, so
        // getSignature reads this signature.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(own).signatures = new Signature[]{signature};

        assertArrayEquals(signature.toByteArray(), AppSignature.getSignature(context, own));
        // The second comparison is case-sensitive: another letter case passes the first check only.
        assertNull(AppSignature.getSignature(context, own.toUpperCase()));
        assertNull(AppSignature.getSignature(context, "com.example.other"));
    }
}
