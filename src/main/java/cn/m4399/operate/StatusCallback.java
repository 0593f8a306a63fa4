/*
 * Callback for a one-key login provider's status code and message.
 */
package cn.m4399.operate;

/**
 * Hears the state of a one-key login provider: its init and pre-login codes (0 is ready).
 */
public interface StatusCallback {
    void onStatus(long code, String message);
}
