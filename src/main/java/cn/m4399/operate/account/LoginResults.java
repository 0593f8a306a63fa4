/*
 * Static helpers that classify login Result codes and end the session. Several names share two
 * checks. isError, isFailed and needsReauth are true for any failed result or for codes 401 to
 * 403. shouldReset, needsReset and isLoginAccepted are true for codes 100, 200, 201 and 202.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.support.Result;

public class LoginResults {

    public static void logoutUser() {
        UserSession.get().logout();
    }

    public static void reset() {
        logoutUser();
    }

    public static boolean isError(Result<?> result) {
        return needsReauth(result);
    }

    public static boolean isFailed(Result<?> result) {
        return needsReauth(result);
    }

    public static boolean shouldReset(Result<?> result) {
        return isLoginAccepted(result);
    }

    public static boolean needsReset(Result<?> result) {
        return isLoginAccepted(result);
    }

    public static boolean isKickedOffline(Result<PopupConfig> result) {
        return result.getCode() == 203;
    }


    public static boolean isSuccessCode(Result<PopupConfig> result) {
        final int code = result.getCode();
        return ((code == 100) || (code == 200));
    }

    public static boolean needsReauth(Result<?> result) {
        final int code = result.getCode();
        // A failed result needs reauth whatever its code; a successful one needs it only with code
        // 401, 402 or 403.
        return (!result.isSuccess()) || (code == 401) || (code == 402) || (code == 403);
    }

    public static boolean isLoginAccepted(Result<?> result) {
        final int code = result.getCode();
        return code == 100 || code == 200 || code == 201 || code == 202;
    }

    public static boolean hasPayload(Result<PopupConfig> result) {
        // Requires the result to carry non-null data.
        return result.getData().type7Popup != null;
    }
}
