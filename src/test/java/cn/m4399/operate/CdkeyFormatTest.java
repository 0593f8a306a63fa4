/*
 * Pins FileVerifier.digest to the well-known MD5 hex of "abc", then checks
 * CdkeyActivation.isValidCdkey on keys built with that digest.
 */
package cn.m4399.operate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The format check: the last char of a CD key is the first char of the MD5 hex of the rest. */
@RunWith(RobolectricTestRunner.class)
public class CdkeyFormatTest {

    @Test
    public void keyEndsWithFirstCharOfDigestOfTheRest() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileVerifier.digest("abc"));

        String rest = "ABCD-EFGH-";
        char check = FileVerifier.digest(rest).charAt(0);
        // Picks a char sure to differ from the check char: '1' if the check char is '0', else '0'.
        char other = check == '0' ? '1' : '0';

        assertTrue(CdkeyActivation.isValidCdkey(rest + check));
        assertFalse(CdkeyActivation.isValidCdkey(rest + other));
        // This key follows the check-char rule yet is refused, so the rule alone is not enough.
        // null is refused without throwing.
        assertFalse(CdkeyActivation.isValidCdkey("ABCDEFGH" + FileVerifier.digest("ABCDEFGH").charAt(0)));
        assertFalse(CdkeyActivation.isValidCdkey(null));
    }
}
