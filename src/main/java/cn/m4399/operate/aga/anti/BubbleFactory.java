/*
 * Builds a bubble for a BubbleModel by inflating the bubble layout into a new BubbleView and
 * filling it in. The bubble is sized to the banner width and made cancelable. An empty title hides
 * the title view, and an empty closeText leaves the close item hidden. The caller positions and
 * shows the bubble this returns.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.BubbleModel;
import cn.m4399.operate.R;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.BubbleView;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Callback;

/**
 * Builds the bubble of a BubbleModel: title, content (a tapped label goes to labelCallback) and
 * close text.
 */
class BubbleFactory {

    static BubbleView create(Activity activity, BubbleModel model, Callback<String> labelCallback) {
        BubbleView bubble = BubbleView.create();
        View content = AppContext.inflate(R.layout.m4399_ope_aga_bubble);
        // Must come first, because the close item, the width and the cancel flag all live in the
        // window this call creates.
        bubble.setContentView(content);

        TextView title = content.findViewById(R.id.m4399_ope_id_tv_title);
        title.setVisibility(TextUtils.isEmpty(model.title) ? View.GONE : View.VISIBLE);
        title.setText(model.title);
        AlignTextView text = content.findViewById(R.id.m4399_ope_id_atv_content);
        // The content uses 2 dp of line spacing at 12 sp.
        text.bind(model.content, activity.getResources().getColor(R.color.m4399_ope_color_deffffff), 2, 12);
        text.setOnALabelClick(labelCallback);

        if (!TextUtils.isEmpty(model.closeText)) {
            // An icon of 0 puts no drawable beside the close text.
            bubble.setCloseButton(model.closeText, 0);
        }
        bubble.setWidth(activity.getResources().getDimensionPixelOffset(R.dimen.m4399_ope_banner_width));
        bubble.setCancelable(true);
        return bubble;
    }
}
