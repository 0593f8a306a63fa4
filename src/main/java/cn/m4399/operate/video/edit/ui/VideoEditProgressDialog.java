/*
 * Keeps max and progress in fields and pushes them to the progress bar through apply. apply does
 * nothing until setupViews has set created; setupViews then applies whatever was set earlier.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;
import android.widget.ProgressBar;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.CommonDialog;

/**
 * A titled progress bar; max and progress set before the dialog shows are applied when it does.
 */
public class VideoEditProgressDialog extends CommonDialog {
    /**
     * With the defaults, max 100 and progress 0, the bar shows empty.
     */
    private int max = 100;
    private int progress;
    private boolean created;

    public VideoEditProgressDialog(Activity activity, BaseDialog.DialogConfig config) {
        super(activity, config);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        created = true;
        apply();
    }

    public void setMax(int max) {
        this.max = max;
        apply();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        apply();
    }

    private void apply() {
        // Before setupViews the bar may not exist, so values are only stored. For example,
        // setProgress(40) before show stores 40, and setupViews later sets max 100 and progress
        // 40.
        if (created) {
            ProgressBar bar = findViewById(ResourceUtils.id("m4399_ope_id_progress"));
            bar.setMax(max);
            bar.setProgress(progress);
        }
    }
}
