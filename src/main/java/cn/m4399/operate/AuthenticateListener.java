/*
 * A single-method callback, so callers can pass a lambda. data is nullable.
 */
package cn.m4399.operate;

import androidx.annotation.Nullable;

/**
 * Hears the answer of the user's authentication (Authenticator): the server's code and, on
 * success, its data as JSON text.
 */
public interface AuthenticateListener {
    void onResult(int code, @Nullable String data);
}
