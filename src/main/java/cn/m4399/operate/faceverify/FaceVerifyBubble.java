/*
 * Builds a cancelable bubble from a FaceVerifyNoticeInfo, with a title, aligned content text and a
 * close button, and routes taps on links in the content to UrlActionDispatcher. buildBubble stores
 * the activity that onResult later passes on, so it must run before any link can be tapped.
 */
package cn.m4399.operate.faceverify;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.BubbleView;
import cn.m4399.operate.support.ScreenUtils;
import cn.m4399.operate.component.UrlActionDispatcher;

public class FaceVerifyBubble implements Callback<String> {
    private Activity activity;

    @Override
    public void onResult(Result<String> result) {
        // The content view calls this when a link label is tapped. The tapped data goes to the
        // dispatcher with the stored activity and this object as callback.
        UrlActionDispatcher.handleJump(activity, this, result.getData());
    }

    public BubbleView buildBubble(Activity activity, FaceVerifyNoticeInfo info) {
        this.activity = activity;
        BubbleView bubbleView = BubbleView.create();
        View contentView = AppContext.inflate(ResourceUtils.getLayoutId("m4399_ope_face_verify_bubble"));
        bubbleView.setContentView(contentView);

        TextView title = contentView.findViewById(ResourceUtils.getViewId("m4399_ope_id_fv_title"));
        AlignTextView content = contentView.findViewById(ResourceUtils.getViewId("m4399_ope_id_fv_content"));
        content.setOnALabelClick(this);

        title.setText(info.title);
        // An empty title hides the view so it takes no space.
        title.setVisibility(TextUtils.isEmpty(info.title) ? View.GONE : View.VISIBLE);

        content.setAlignText(info.content, ResourceUtils.getColor("m4399_ope_color_deffffff"), 2.0f, 12);
        // closeButton is read without a check. The notice info must already have been parsed,
        // because parse is what creates it.
        bubbleView.setCloseButton(info.closeButton.text, 0);
        bubbleView.setWidth(activity.getResources().getDimensionPixelOffset(ResourceUtils.getDimenId("m4399_ope_banner_width")));

        // The vertical offset is 0 only in full-screen landscape mode. Otherwise it is
        // the screen's top offset.
        int bubbleVOffset = AppContext.getInstance().getConfig().isFullScreen()
                && ActivityUtils.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? 0 :
                ScreenUtils.getTopOffset(false, activity);
        bubbleView.setVerticalOffset(bubbleVOffset);

        bubbleView.setCancelable(true);

        return bubbleView;
    }
}
