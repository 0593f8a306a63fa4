/*
 * A view-less ProviderFragment that, as soon as it is created, sends an explicit router intent
 * asking an external app to open this game's detail page with the user's credentials. If nothing
 * resolves the intent, it finishes and shows a download prompt instead. When the launched app
 * returns, it reports the outcome to the callback that CommentDialog installed on AccountProvider,
 * then finishes.
 */
package cn.m4399.operate.comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.AppConfigs;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.SdkVersion;
import cn.m4399.operate.component.ProviderFragment;
import cn.m4399.operate.provider.AccountProvider;

public class GameBoxActivity extends ProviderFragment {

    /**
     * The extras carry the game id, a fixed tab value, the uid, client id, access token and device
     * id, all read from AccountProvider. The package is set explicitly, so only that app can
     * receive the intent.
     */
    private void jumpToGameBox() {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        AccountProvider provider = AccountProvider.getInstance();

        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", provider.getConfig().game.id);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", 3);
        intent.putExtra("uid", provider.getUser().uid);
        intent.putExtra("client_id", provider.getConfig().client.clientId);
        intent.putExtra("access_token", provider.getUser().accessToken);
        intent.putExtra("device_id", provider.getDeviceId());

        // Request code 0 is not checked when the result comes back; any result is handled the same
        // way.
        if (ActivityChecker.canResolve(intent)) {
            startActivityForResult(intent, 0);
        } else {
            finish();
            AppConfigs appConfigs = new AppConfigs();
            appConfigs.show(AccountProvider.getInstance().getActivity(),
                    ResourceUtils.formatText
                            (ResourceUtils.
                                    string("m4399_ope_game_box_down_msg_ask")),
                    false);
        }
    }

    @Override
    protected void onInit() {

    }

    /**
     * Returns no view and a layout id of 0 because the fragment only launches the intent.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedState) {

        return null;
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (SdkVersion.current().compareTo("6.7.0.0") >= 0) {
            AccountProvider.getInstance().commentManager.requestCommentCheck(new Callback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    AccountProvider.getInstance().commentCallback
                            .onResult(result.isSuccess() ? Result.SUCCESS : Result.FAILURE);
                }
            });
        } else {
            AccountProvider.getInstance().commentCallback.onResult(Result.SUCCESS);
        }

        // finish runs right away, before the asynchronous check delivers its result to the
        // callback.
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        jumpToGameBox();
    }

}
