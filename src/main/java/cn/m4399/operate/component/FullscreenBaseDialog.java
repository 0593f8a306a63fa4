/*
 * Gives subclasses a full-screen, no-title black dialog whose content view is a match-parent
 * FrameLayout, which createContent fills during onCreate. Back is routed to closeDialog instead of
 * the default handling, so the dialog stays open unless the subclass dismisses it there.
 */
package cn.m4399.operate.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/**
 * A full-screen black dialog whose content the subclass adds to a FrameLayout; back calls
 * closeDialog.
 */
public abstract class FullscreenBaseDialog extends Dialog {

    public FullscreenBaseDialog(@NonNull Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(getContext());
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Called once per creation, after the container has become the content view.
        createContent(container);
    }

    protected abstract void createContent(@NonNull FrameLayout container);

    /**
     * The user closed the dialog (back).
     */
    protected abstract void closeDialog();

    @Override
    public void onBackPressed() {
        closeDialog();
    }
}
