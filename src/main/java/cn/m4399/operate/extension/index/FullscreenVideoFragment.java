/*
 * Hosts a full-screen video player dialog for the URL passed in the VIDEO_URL argument, and
 * forwards fragment pause and resume to that player. Dismissing the player also closes the
 * fragment and sends the local recover-video broadcast that UserCenterDialog's
 * RecoverVideoReceiver listens for.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ui.BaseFragment;
import cn.m4399.operate.component.FullscreenVideoDialog;

public class FullscreenVideoFragment extends BaseFragment {
    private String videoUrl;
    private FullscreenVideoDialog player;

    @Override
    protected int getLayoutId() {
        return ResourceUtils.layout("m4399_ope_fullscreen_video_fragment");
    }

    @Override
    protected boolean initArguments() {
        Bundle bundle = getArguments();
        if (null == bundle) {
            return false;
        }

        // A missing key yields an empty URL rather than null.
        videoUrl = bundle.getString("VIDEO_URL", "");
        return true;
    }

    @Override
    protected void initView() {
        Context ctx = getContext();
        // Without a context no player is created, and onPause and onResume then do nothing.
        if (ctx != null) {
            player = new FullscreenVideoDialog(ctx, videoUrl) {
                @Override
                public void dismiss() {
                    super.dismiss();
                    // The fragment is closed only after the player's own dismiss has run.
                    FullscreenVideoFragment.this.close();
                    LocalBroadcastManager.getInstance(ctx)
                            .sendBroadcast(new Intent("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE"));
                }
            };
            player.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != player) {
            player.pauseVideo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != player) {
            player.resumeVideo();
        }
    }
}
