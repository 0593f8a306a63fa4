/*
 * Base fragment that gives subclasses the shared AccountProvider instance through a final getter
 * they cannot override.
 */
package cn.m4399.operate.component;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ui.BaseFragment;

public abstract class ProviderFragment extends BaseFragment {

    protected final AccountProvider getProvider() {
        return AccountProvider.getInstance();
    }
}
