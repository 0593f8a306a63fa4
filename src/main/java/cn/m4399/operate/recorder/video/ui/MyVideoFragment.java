/*
 * Shows the main list of recorded videos, type 0, built on VideoListFragment. The toolbar has an
 * edit toggle and a drafts button that pushes DraftListFragment. updateNavState keeps the drafts
 * button visible outside edit mode or when the list is empty. It enables that button only when at
 * least one draft passes isAvailable. The check runs on every adapter data change and 800 ms after
 * each resume, and back restores the configured orientation before exiting.
 */
package cn.m4399.operate.recorder.video.ui;

import android.database.DataSetObserver;
import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.recorder.video.db.VideoModel;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ui.ToolbarBuilder;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MyVideoFragment extends VideoListFragment {
    @Override
    public Class<? extends ItemHolder<VideoModel>> getItemViewClass() {
        return VideoItemHolder.class;
    }

    @Override
    public int getItemLayoutRes() {
        return ResourceUtils.layoutId("m4399_record_list_my_video_item");
    }

    @Override
    public int getVideoType() {
        return 0;
    }

    @Override
    public VideoModel[] getAllVideos() {
        return getVideoContainer().recordRepository.getAll();
    }

    /**
     * The drafts button is hidden only while editing a non-empty list. Its enabled state stops
     * scanning at the first available draft and passes 1 or 0 as the count, because
     * updateNavButton only tests for zero.
     */
    public void updateNavState() {
        setVisible(ResourceUtils.viewId("m4399_record_id_nav_tv_drafts"),
                !editMode || videos.size() == 0);

        boolean anyDrafts = false;
        for (VideoModel item : getVideoContainer().recordRepository.getDrafts()) {
            if (getVideoContainer().recordRepository.isAvailable(item)) {
                anyDrafts = true;
                break;
            }
        }
        updateNavButton(anyDrafts ? 1 : 0, ResourceUtils.viewId("m4399_record_id_nav_tv_drafts"));
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.layoutId("m4399_record_list_my_video_fragment");
    }

    @Override
    protected void initView() {
        super.initView();

        ToolbarBuilder nav = new ToolbarBuilder(rootView);
        nav.setTitle(ResourceUtils.stringId("m4399_record_menu_my_video"));
        nav.setRightButtons(ResourceUtils.layoutId("m4399_record_list_nav_right_multiple_text"),
                new ToolbarBuilder.ToolbarButton(
                        ResourceUtils.viewId("m4399_record_id_nav_tv_edit"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setEditMode(true);
                                // setEditMode has just flipped editMode, so the drafts button
                                // hides when edit mode was entered and returns when it was left.
                                setVisible(ResourceUtils.viewId("m4399_record_id_nav_tv_drafts"), !editMode);
                            }
                        }),
                new ToolbarBuilder.ToolbarButton(
                        ResourceUtils.viewId("m4399_record_id_nav_tv_drafts"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pushFragment(new DraftListFragment(), true);
                            }
                        }));
        nav.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Any notifyDataSetChanged, including those after a delete or a refresh, re-evaluates the
        // drafts button.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateNavState();
            }
        });

        updateNavButton(videos.size(), ResourceUtils.viewId("m4399_record_id_nav_tv_edit"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The delay matches the base refresh, so changes made to drafts on another screen show up
        // in the button state after returning here.
        getVideoContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNavState();
            }
        }, 800);
    }

    @Override
    public boolean onBackPressed() {
        // Undoes the portrait lock set in the base initView; the back event is always reported as
        // handled.
        setOrientation(AppContext.getInstance().getConfig().getOrientation());
        exit();
        return true;
    }
}
