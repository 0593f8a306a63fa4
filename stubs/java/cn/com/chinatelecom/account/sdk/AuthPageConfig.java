package cn.com.chinatelecom.account.sdk;

/**
 * Stand-in for the telecom account SDK's auth page config: the layout of its auth page.
 */
public class AuthPageConfig {
    final int layoutId;

    public AuthPageConfig(int layoutId) {
        this.layoutId = layoutId;
    }
}
