/*
 * Lists draft videos, type 1, on top of the shared grid, selection and delete logic of
 * VideoListFragment. Rows come from the repository's drafts and are bound by DraftItemHolder,
 * which adds an edit timestamp and a divider. The toolbar gets an edit toggle and a back action.
 */
package cn.m4399.operate.recorder.video.ui;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.recorder.video.db.VideoModel;
import cn.m4399.operate.support.CheckUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ui.ToolbarBuilder;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DraftListFragment extends VideoListFragment {

    @Override
    public Class<? extends ItemHolder<VideoModel>> getItemViewClass() {
        return DraftItemHolder.class;
    }

    @Override
    public int getItemLayoutRes() {
        return ResourceUtils.layoutId("m4399_record_list_drafts_item");
    }

    @Override
    public int getVideoType() {
        // refreshAfterChange compares each item's stored type against this value, so a draft whose
        // stored type stops being 1 drops out of this list.
        return 1;
    }

    @Override
    public VideoModel[] getAllVideos() {
        return getVideoContainer().recordRepository.getDrafts();
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.layoutId("m4399_record_list_drafts_fragment");
    }

    @Override
    protected void initView() {
        // The base initView loads the videos and builds the adapter first, so videos is already
        // filled when the nav button state is computed below.
        super.initView();

        ToolbarBuilder nav = new ToolbarBuilder(rootView);
        nav.setTitle(ResourceUtils.stringId("m4399_record_my_video_drafts"));
        nav.setRightButtons(ResourceUtils.layoutId("m4399_record_list_nav_right_multiple_text"), new ToolbarBuilder.ToolbarButton(
                ResourceUtils.viewId("m4399_record_id_nav_tv_edit"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(true);
            }
        }));
        nav.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        // Disables the edit button for an empty list and recomputes visibleCount, which
        // DraftItemHolder reads to hide the last divider.
        updateNavButton(videos.size(), ResourceUtils.viewId("m4399_record_id_nav_tv_edit"));
        updateVisibleCount();
    }

    private static class DraftItemHolder extends VideoItemHolder {
        TextView editTimeView;
        View divider;

        @Override
        protected void findViews(View itemView) {
            super.findViews(itemView);
            editTimeView = (TextView) itemView.findViewById(ResourceUtils.viewId("m4399_record_drafts_item_edit_time"));
            divider = itemView.findViewById(ResourceUtils.viewId("m4399_id_divider"));
        }

        @Override
        protected void bind(int position, VideoModel video) {
            super.bind(position, video);

            editTimeView.setText(CheckUtils.formatTime(video.getEditTime(), "yyyy-MM-dd HH:mm:ss"));
            // With visibleCount 3, row 2 hides its divider while rows 0 and 1 show theirs.
            divider.setVisibility(position == visibleCount - 1 ? View.GONE : View.VISIBLE);
        }
    }
}
