/*
 * Builds a dialog from a DialogConfig. setupViews fills the title and message text views and wires
 * the positive and negative buttons, each only where the layout has that view. For every slot,
 * plain text wins over a resource id, and a slot with neither is hidden. A button tap either
 * passes this dialog and the button's code to the configured listener or, with no listener,
 * dismisses the dialog.
 */
package cn.m4399.operate.support.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.R;

/**
 * A dialog whose title, message and two buttons come from its DialogConfig. They are bound to
 * the layout's views m4399_id_tv_dialog_title, m4399_component_tv_message,
 * m4399_ope_id_btn_positive and m4399_ope_id_btn_negative where the layout has them; a button
 * without a label is hidden, a tap runs its listener (or dismisses when it has none).
 */
public class CommonDialog extends BaseDialog {

    public CommonDialog(@NonNull Activity activity, DialogConfig config) {
        super(activity, config);
    }

    @Override
    protected void setupViews() {
        DialogConfig config = config();
        bindText(R.id.m4399_id_tv_dialog_title, config.title, config.titleRes);
        bindText(R.id.m4399_component_tv_message, config.message, config.messageRes);
        bindButton(R.id.m4399_ope_id_btn_positive, config.positiveText, config.positiveRes,
                config.positiveListener, DialogInterface.BUTTON_POSITIVE);
        bindButton(R.id.m4399_ope_id_btn_negative, config.negativeText, config.negativeRes,
                config.negativeListener, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Resource id 0 counts as unset, so a null text with id 0 sets the view to GONE rather than
     * leaving it empty. A layout without viewId is skipped without error.
     */
    private void bindText(int viewId, CharSequence text, int textRes) {
        TextView view = findViewById(viewId);
        if (view == null) {
            return;
        }
        if (text == null && textRes == 0) {
            view.setVisibility(View.GONE);
        } else if (text != null) {
            view.setText(text);
        } else {
            view.setText(textRes);
        }
    }

    private void bindButton(int viewId, CharSequence text, int textRes,
                            final DialogInterface.OnClickListener listener, final int which) {
        TextView button = findViewById(viewId);
        if (button == null) {
            return;
        }
        // This reuses bindText, so a button without a label is set GONE but still gets its click
        // listener.
        bindText(viewId, text, textRes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets which (BUTTON_POSITIVE or BUTTON_NEGATIVE), so one listener
                // can serve both buttons. Nothing dismisses after it runs, so closing the dialog
                // is up to the listener.
                if (listener != null) {
                    listener.onClick(CommonDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
    }
}
