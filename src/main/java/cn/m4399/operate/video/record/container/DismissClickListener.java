/*
 * Click listener that dismisses the insufficient-storage dialog it was built with; the dialog
 * attaches it to its close button.
 */
package cn.m4399.operate.video.record.container;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final InsufficientStorageDialog dialog;

    DismissClickListener(InsufficientStorageDialog insufficientStorageDialog) {
        this.dialog = insufficientStorageDialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
    }
}
