/*
 * Each carrier's one-key login names itself, sets up from the client config, runs a pre-login step
 * that reports to a status callback, logs in on a page with the answer going to the listener, and
 * logs in by username.
 */
package cn.m4399.operate.account.login.core;

import android.app.Activity;

import cn.m4399.operate.LoginListener;
import cn.m4399.operate.LoginParams;
import cn.m4399.operate.LoginUiConfig;
import cn.m4399.operate.StatusCallback;
import cn.m4399.operate.account.login.ClientConfig;

/**
 * A carrier's one-key login: CarrierType.createLoginHelper gives the one for a carrier value.
 */
public interface LoginProvider {
    String getName();

    void init(ClientConfig config, StatusCallback callback);

    void preLogin(StatusCallback callback);

    void login(Activity activity, ClientConfig config, LoginUiConfig uiConfig, LoginListener listener,
               LoginParams params);

    void loginByUsername(String username);
}
