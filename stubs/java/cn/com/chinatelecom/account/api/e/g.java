package cn.com.chinatelecom.account.api.e;

/**
 * Stand-in for the telecom account SDK's address book (cn.com.chinatelecom.account.api.e.g).
 * The SDK's log server is not part of this code: c gives a placeholder address of the
 * stand-in server's log-upload path.
 */
public class g {
    public static String c() {
        return "https://ctlog.example/log/upload";
    }
}
