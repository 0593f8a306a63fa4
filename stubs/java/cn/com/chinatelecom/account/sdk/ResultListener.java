package cn.com.chinatelecom.account.sdk;

/**
 * Stand-in for the telecom account SDK's (cn.com.chinatelecom.account.sdk) ResultListener: the
 * SDK's answer as JSON text.
 */
public interface ResultListener {
    void onResult(String json);
}
