/*
 * Shows a web page's full-screen video view in a separate activity hosting VideoHostFragment,
 * passing the view and callbacks through static fields because the launcher, not this class,
 * creates the fragment. launch stores the parameters and starts the activity only when no host
 * fragment is active. The fragment's constructor claims activeFragment, onCreate attaches the
 * video helper, and initView places the view in an overlay. onDestroy detaches and clears both
 * statics, which opens launch again for the next video.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.support.ui.BaseFragment;
import cn.m4399.operate.component.FullscreenBaseDialog;
import cn.m4399.operate.component.OperateActivity;

public class FullscreenVideoHelper {
    /**
     * Holds the video view, state helper and exit callback for the single video being shown;
     * cleared in onDestroy.
     */
    @SuppressLint("StaticFieldLeak")
    private static VideoParams pendingVideo;
    @SuppressLint("StaticFieldLeak")
    private static VideoHostFragment activeFragment;

    public static void launch(@NonNull Activity ctx, @NonNull VideoStateHelper videoHelper, @NonNull View view,
                              @NonNull Callback<Void> backCb) {
        // A non-null activeFragment means a host is still alive, so the call is dropped instead of
        // starting a second activity.
        if (activeFragment == null) {
            // This must be set before start(), because the fragment reads it in onCreate and the
            // overlay reads it in createContent.
            pendingVideo = new VideoParams(videoHelper, view, backCb);
            ActivityLauncher.LaunchBuilder builder = ActivityLauncher.with(ctx, OperateActivity.class);
            builder.fragment(VideoHostFragment.class);
            builder.start();
        }
    }

    public static void dismissActive() {
        if (activeFragment != null) {
            // Removes the overlay and closes the host; the statics are cleared later, in
            // onDestroy.
            activeFragment.dismiss();
        }
    }

    private static class VideoParams {
        final VideoStateHelper videoHelper;
        final View view;
        final Callback<Void> callback;

        public VideoParams(@NonNull VideoStateHelper videoHelper, @NonNull View view, @NonNull Callback<Void> callback) {
            this.videoHelper = videoHelper;
            this.view = view;
            this.callback = callback;
        }
    }

    public static class VideoHostFragment extends BaseFragment {
        private FullscreenBaseDialog overlay;

        public VideoHostFragment() {
            // Set in the constructor so the guard in launch sees the host as soon as it is
            // instantiated.
            activeFragment = this;
        }

        @Override
        public void dismiss() {
            if (overlay != null) {
                overlay.dismiss();
                // Nulled so a repeated dismiss does not dismiss the same overlay twice.
                overlay = null;
            }
            close();
        }

        @Override
        protected int getLayoutId() {
            return ResourceUtils.layout("m4399_ope_fullscreen_video_fragment");
        }

        @Override
        protected void initView() {
            showOverlay();
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (null != pendingVideo) {
                pendingVideo.videoHelper.attach(getHostActivity());
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (null != pendingVideo) {
                pendingVideo.videoHelper.detach(getHostActivity());
            }
            // Cleared only after the detach above, which still needs pendingVideo.
            pendingVideo = null;
            activeFragment = null;
        }

        @Override
        public boolean onBack() {
            if (pendingVideo != null) {
                // Back is always consumed here; leaving full screen is left to the callback, the
                // same one the overlay's closeDialog uses.
                pendingVideo.callback.onResult(Result.OK);
            }
            return true;
        }

        public void showOverlay() {
            overlay = new FullscreenBaseDialog(getHostActivity()) {
                @Override
                protected void createContent(@NonNull FrameLayout container) {
                    if (pendingVideo != null) {
                        // The web view's custom video view is added to the overlay's container.
                        container.addView(pendingVideo.view);
                    }
                }

                @Override
                protected void closeDialog() {
                    if (pendingVideo != null) {
                        pendingVideo.callback.onResult(Result.OK);
                    }
                }
            };
            overlay.show();
        }
    }
}
