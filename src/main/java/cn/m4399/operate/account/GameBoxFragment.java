/*
 * A fragment with no view of its own that starts an OAuth login through OauthLoginHelper and hands
 * the returned activity result back to that helper. On creation it first checks that the game
 * config exists and the provider is initialized. If either check fails, it re-runs Setup.init
 * flagged as recovered, shows a broken-state toast, dispatches a failed result with code 5 to
 * UserSession and closes. Otherwise it reads the OAuth intent action from its arguments, falling
 * back to a default action, and asks the helper to launch the login.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.GameConfig;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Setup;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.component.ProviderFragment;
import cn.m4399.operate.provider.AccountProvider;

/**
 * Relays the OAuth login through the game box.
 */
public class GameBoxFragment extends ProviderFragment {
    /**
     * Created with the fragment, so the launch in onCreate and the reply in onActivityResult go
     * through the same helper instance.
     */
    private final OauthLoginHelper oauthHelper = new OauthLoginHelper();

    /**
     * Zero means no layout resource is inflated.
     */
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void setupViews() {
    }

    /**
     * Returning null leaves the fragment without a view; it exists only to relay the login and its
     * result.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is forwarded unfiltered, together with the host activity and the
        // raw request and result codes.
        oauthHelper.handleActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GameConfig gameConfig = AppContext.getInstance().getConfig();
        try {
            // A null config and an uninitialized provider both lead to the recovery branch, and in
            // that branch the login is never started.
            if (gameConfig == null || !getProvider().isInitialized()) {
                if (getContext() != null) {
                    // Restore the toolkit setup, then report the broken state.
                    Setup.Options builder = new Setup.Options(getContext().getApplicationContext());
                    // With no config, the game key is passed as null, and debug below then
                    // resolves to false.
                    builder.gameKey(gameConfig == null ? null : gameConfig.getGameKey());
                    builder.versionName(AccountProvider.versionName);
                    builder.sdkName(ResourceUtils.getString(ResourceUtils.stringId("m4399_ope_init_prompt_sdk_name")));
                    builder.versionCode(AccountProvider.getVersionCode());
                    builder.buildType("release");
                    builder.module("operate");
                    builder.theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    builder.enterAnim(ResourceUtils.animId("m4399_ope_support_slide_in_right"));
                    builder.exitAnim(ResourceUtils.animId("m4399_ope_support_slide_out_left"));
                    builder.popEnterAnim(ResourceUtils.animId("m4399_ope_support_slide_in_left"));
                    builder.popExitAnim(ResourceUtils.animId("m4399_ope_support_slide_out_right"));
                    builder.animStyle(ResourceUtils.styleId("m4399.Anim.Slide"));
                    builder.debug(gameConfig != null && gameConfig.isDebugEnabled());
                    builder.recovered(true);
                    Setup.init(builder);

                    Toast2.show(ResourceUtils.stringId("m4399_error_broken_state"));
                    // A failed result with code 5 is dispatched before finish, so session
                    // listeners learn of the failure before the fragment closes.
                    UserSession.get().dispatch(new Result<>(5, false,
                            ResourceUtils.stringId("m4399_error_broken_state")));
                    finish();
                } else {
                    Logger.info("GameBoxFragment onCreate getContext is null");
                }
                // This return skips the login launch in both sub-cases, including when there is no
                // context and nothing is dispatched.
                return;
            }
            Bundle args = getArguments();
            if (args != null) {
                // The argument key and the default action are the same ones read in
                // LoginWebFragment.onPrepare.
                oauthHelper.login(this,
                        args.getString("LoginRelayFragment.KEY_ACTION_OAUTH", "com.m4399.gamecenter.action.OAUTH"));
            } else {
                Logger.info("GameBoxFragment onCreate getArguments is null");
            }
        } catch (Exception e) {
            // Any exception thrown during recovery or the login launch is printed and swallowed,
            // and no result is dispatched for it.
            e.printStackTrace();
        }
    }
}
