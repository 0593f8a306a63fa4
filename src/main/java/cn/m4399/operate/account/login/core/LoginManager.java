/*
 * Holds the one-key login state in a single shared instance: setProvider pairs a provider with the
 * listener that hears its result, and the activity stack keeps the pages it opened. Results pass
 * through deliver, which drops them when the listener is null; notifyFailure builds a failed
 * Result from a code and message.
 */
package cn.m4399.operate.account.login.core;

import android.app.Activity;

import cn.m4399.operate.LoginListener;
import cn.m4399.operate.account.login.ClientInfo;
import cn.m4399.operate.support.Result;

import java.util.Stack;

/**
 * The one-key login in progress: its provider, the listener that hears its end, and the login
 * pages it opened.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    /**
     * A hook that does nothing, handed out for every page.
     */
    private static final PageHook NO_HOOK = new PageHook() {
        @Override
        public void onPageResumed(Activity page) {
        }
    };

    /**
     * Returned as is, not copied, so callers push onto and pop the shared stack directly.
     */
    private final Stack<Activity> activityStack = new Stack<>();
    private LoginProvider provider;
    private LoginListener loginListener;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Makes provider the one-key login in use and listener the one that hears its logins. */
    public void setProvider(LoginProvider provider, LoginListener listener) {
        // Both are replaced together, and a later call drops the earlier listener.
        this.provider = provider;
        this.loginListener = listener;
    }

    public LoginProvider getProvider() {
        return provider;
    }

    public LoginListener getLoginListener() {
        return loginListener;
    }

    public String getClientId() {
        return ClientInfo.getInstance().getClientId();
    }

    public Stack<Activity> getActivityStack() {
        return activityStack;
    }

    /** What runs when a carrier's own login page shows; the library sets none of its own. */
    public PageHook getPageHook() {
        return NO_HOOK;
    }

    public static void notifyFailure(LoginListener listener, int code, String message) {
        deliver(listener, new Result<>(code, false, message));
    }

    static void deliver(LoginListener listener, Result result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }

    public interface PageHook {
        void onPageResumed(Activity page);
    }
}
