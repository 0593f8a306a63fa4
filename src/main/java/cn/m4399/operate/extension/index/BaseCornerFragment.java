package cn.m4399.operate.extension.index;

/**
 * Holds the user center's "accountAction" JS object of the account pages (BaseUserCenterDialog).
 */
public class BaseCornerFragment {

    /**
     * The pages' "accountAction" object. The code names none of its calls: the pages report
     * through their own objects (the bind pages' "bindPhoneCallback").
     */
    public static class AccountActionJsInterface {
    }
}
