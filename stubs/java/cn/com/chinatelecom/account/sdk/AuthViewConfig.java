package cn.com.chinatelecom.account.sdk;

import android.view.View;

/**
 * Stand-in for the telecom account SDK's AuthViewConfig: the views the game adds to the SDK's
 * auth page.
 */
public class AuthViewConfig {
    final View page;

    public AuthViewConfig(View page) {
        this.page = page;
    }
}
