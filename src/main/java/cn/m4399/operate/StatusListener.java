/*
 * Callback for a check's integer status and its optional token.
 */
package cn.m4399.operate;

import androidx.annotation.Nullable;

/**
 * Hears the status a check gives, with the token that came with it.
 */
public interface StatusListener {
    void onStatus(int result, @Nullable String token);
}
