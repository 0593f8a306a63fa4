package com.unicom.xiaowo.account.shield;

/**
 * Stand-in for the Unicom account SDK's (com.unicom.xiaowo.account.shield) ResultListener: the
 * SDK's answer as JSON text.
 */
public interface ResultListener {
    void onResult(String json);
}
