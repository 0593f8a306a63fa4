/*
 * Shared base for the video grids: subclasses supply the video source, type, item holder and
 * layouts. This class filters out unavailable items, drives the grid adapter, and handles edit
 * mode with per-row checkboxes, select-all and confirmed batch deletion. videos and selections are
 * parallel lists; every add or remove touches both, and selectedCount tracks how many entries are
 * true. initView loads the data and wires the views, and each later onResume schedules
 * refreshAfterChange 800 ms out to drop items changed elsewhere. The thumbnail cache and decode
 * options are static, shared with VideoItemHolder and released in onDestroy.
 */
package cn.m4399.operate.recorder.video.ui;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.VideoAdapter;
import cn.m4399.operate.VideoLauncher;
import cn.m4399.operate.support.ui.BaseFragment;
import cn.m4399.operate.recorder.video.db.VideoModel;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.ConfirmDialog;
import cn.m4399.operate.video.record.container.RecordContainerManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
abstract class VideoListFragment extends BaseFragment {
    VideoAdapter<VideoModel> adapter;

    /**
     * Index-aligned with selections: grid position p is videos.get(p) with its checked state at
     * selections.get(p).
     */
    List<VideoModel> videos = new ArrayList<>();
    private List<Boolean> selections = new ArrayList<>();

    /**
     * getView reads this on every bind to show or hide each row's checkbox, so it must be set
     * before the adapter redraws.
     */
    boolean editMode;
    private TextView deleteButton;
    private GridView gridView;
    private CheckBox selectAllBox;

    /**
     * Set in initView so the onResume that follows creation does not refresh freshly loaded data;
     * that onResume clears it again.
     */
    private boolean skipNextResume;

    /**
     * Static, so every instance of every subclass shares one count; loadVideos and the delete path
     * reset it to 0.
     */
    private static int selectedCount;
    /**
     * Written by updateVisibleCount as the number of available items in the full source, and read
     * by DraftItemHolder to hide the last divider.
     */
    static int visibleCount;

    /**
     * Shows the count on a green button when anything is selected and a grey plain label
     * otherwise. It then syncs select-all: checked when every item is selected, such as 3 of 3,
     * and unchecked for none or a partial count such as 2 of 3.
     */
    private void updateDeleteButton() {
        if (selectedCount > 0) {
            deleteButton.setText(ResourceUtils.formatString(ResourceUtils.stringId("m4399_record_video_delete_count"), selectedCount));
            deleteButton.setBackgroundResource(ResourceUtils.drawableId("m4399_ope_ripple_r4_green"));
            deleteButton.setTextColor(Color.WHITE);
        } else {
            deleteButton.setText(ResourceUtils.stringId("m4399_record_video_delete"));
            deleteButton.setBackgroundResource(ResourceUtils.drawableId("m4399_ope_shape_r4_gray"));
            deleteButton.setTextColor(Color.BLACK);
        }

        if (selectedCount > 0 && selectedCount == videos.size() && !selectAllBox.isChecked()) {
            selectAllBox.setChecked(true);
        } else if (selectedCount <= 0 || (selectedCount != videos.size() && selectAllBox.isChecked())) {
            selectAllBox.setChecked(false);
        }
    }

    static LruCache<String, Bitmap> thumbnailCache;
    static BitmapFactory.Options decodeOptions;

    /**
     * Capacity and entry sizes are both in KiB. A 256 MiB heap limit gives 262144 KiB and a 65536
     * KiB cache; a bitmap 1000 rows high with 4096 row bytes counts 4000 KiB.
     */
    static void initThumbnailCache() {
        // Get the max available memory
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // The cache size
        int cacheSize = maxMemory / 4;

        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * Rebuilds both lists from getAllVideos, skipping items the repository reports unavailable,
     * and resets the count, the cache and edit mode. inSampleSize 4 decodes thumbnails at a
     * quarter of the width and height, one sixteenth of the pixels.
     */
    private void loadVideos() {
        videos = new ArrayList<>();
        selections = new ArrayList<>();
        selectedCount = 0;

        for (VideoModel item : getAllVideos()) {
            if (!getVideoContainer().recordRepository.isAvailable(item)) {
                continue;
            }
            videos.add(item);
            selections.add(false);
        }

        initThumbnailCache();

        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = 4;

        editMode = false;
    }

    /**
     * Runs after returning to the list. Unavailable items are removed along with their records, an
     * item whose stored type changed leaves the list, and selectedCount drops for any of them that
     * were checked.
     */
    private void refreshAfterChange() {
        Iterator<Boolean> selectItr = selections.iterator();
        Iterator<VideoModel> videoItr = videos.iterator();
        // Removed after the loop by index, because the loop is already walking both lists through
        // their iterators.
        VideoModel needToRemove = null;
        while (selectItr.hasNext() && videoItr.hasNext()) {
            boolean selection = selectItr.next();
            VideoModel item = videoItr.next();
            if (!getVideoContainer().recordRepository.isAvailable(item)) {
                if (selection) {
                    --selectedCount;
                }
                selectItr.remove();

                // The stored record is deleted as well, so the item does not come back on the next
                // load.
                getVideoContainer().recordRepository.delete(item, true);
                videoItr.remove();
                continue;
            } else {
                // The stored type no longer matches this list
                if (getVideoContainer().recordRepository.findByKey(item.getKey()).getType() != getVideoType()) {
                    needToRemove = item;
                }
            }
        }
        if (null != needToRemove) {
            int index = videos.indexOf(needToRemove);
            // List.remove(int) returns the removed Boolean, so a checked item also lowers
            // selectedCount.
            if (selections.remove(index)) {
                --selectedCount;
            }
            videos.remove(index);
        }

        // An empty list hides the delete bar; otherwise the button and select-all are resynced
        // with the reduced count.
        if (videos.size() == 0) {
            setVisible(ResourceUtils.viewId("m4399_record_video_rl_edit"), false);
        } else {
            updateDeleteButton();
        }

        setVisible(ResourceUtils.viewId("m4399_record_video_empty_content"),
                videos.size() == 0);

        updateNavButton(videos.size(), ResourceUtils.viewId("m4399_record_id_nav_tv_edit"));
        updateVisibleCount();

        adapter.notifyDataSetChanged();
    }

    /**
     * Leaves 48 dp at the bottom in edit mode, where the edit bar is shown, and none otherwise; it
     * must run after editMode changes.
     */
    private void adjustGridMargin() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
        int bottomMargin = ResourceUtils.dpToPx(editMode ? 48.0F : 0.0F);

        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
        gridView.setLayoutParams(params);
    }

    /**
     * The positive button removes every selected item from the repository and from both lists in
     * one pass. It then zeroes the count, leaves edit mode, and updates the nav button,
     * visibleCount, the empty view and the adapter it was given.
     */
    private void confirmDelete(final VideoAdapter<VideoModel> adapter) {
        final FragmentActivity activity = getActivity();

        BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
        config.setTitle(ResourceUtils.stringId("m4399_record_video_is_delete_title"));
        config.setNegativeButton(ResourceUtils.stringId("m4399_action_cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        config.setPositiveButton(ResourceUtils.stringId("m4399_record_video_delete"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Iterator<Boolean> selectItr = selections.iterator();
                        Iterator<VideoModel> videoItr = videos.iterator();
                        while (selectItr.hasNext() && videoItr.hasNext()) {
                            boolean selection = selectItr.next();
                            VideoModel item = videoItr.next();
                            if (selection) {
                                selectItr.remove();

                                getVideoContainer().recordRepository.delete(item, true);
                                videoItr.remove();
                            }
                        }
                        selectedCount = 0;

                        // With false the empty-list early return never applies; the checkboxes are
                        // visible here, so the toggle switches edit mode off.
                        setEditMode(false);

                        updateNavButton(videos.size(), ResourceUtils.viewId("m4399_record_id_nav_tv_edit"));
                        updateVisibleCount();

                        setVisible(ResourceUtils.viewId("m4399_record_video_empty_content"),
                                videos.size() == 0);

                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
        new ConfirmDialog(activity, config,
                ResourceUtils.stringId("m4399_record_video_is_delete_content")).show();
    }

    /**
     * Counts the available items in the full source. When the source has more than the list holds,
     * the first source entry is inserted at the head, unselected.
     */
    void updateVisibleCount() {
        visibleCount = 0;
        for (VideoModel item : getAllVideos()) {
            if (getVideoContainer().recordRepository.isAvailable(item)) {
                visibleCount++;
            }
        }
        // visibleCount stays the available count of the whole source even after the extra entry is
        // inserted.
        if (visibleCount > videos.size()) {
            videos.add(0, getAllVideos()[0]);
            selections.add(0, false);
        }
    }

    public abstract Class<? extends ItemHolder<VideoModel>> getItemViewClass();

    public abstract int getItemLayoutRes();

    RecordContainerManager getVideoContainer() {
        return RecordContainerManager.getInstance();
    }

    public abstract int getVideoType();

    public abstract VideoModel[] getAllVideos();

    /**
     * Order matters: loadVideos must build videos before the adapter wraps that list, and
     * skipNextResume must be set before the first onResume.
     */
    @Override
    protected void initView() {
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActivityUtils.prepare(getActivity());

        skipNextResume = true;

        loadVideos();

        gridView = (GridView) findView(ResourceUtils.viewId("m4399_record_video_grid_videos"));

        // The adapter holds the videos list made by loadVideos; deletions mutate that same list,
        // so notifyDataSetChanged alone redraws them.
        adapter = new VideoAdapter<VideoModel>(gridView, videos, getItemViewClass(), getItemLayoutRes()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                final CheckBox indicator = (CheckBox) view.findViewById(ResourceUtils.viewId("m4399_record_video_indicator"));
                indicator.setVisibility(editMode ? View.VISIBLE : View.GONE);
                // The old listener is cleared before setChecked, so restoring a recycled
                // checkbox's state does not count as a user change.
                indicator.setOnCheckedChangeListener(null);

                // A position one past the end of selections gets a false entry, keeping the two
                // lists aligned after videos grows.
                if (position == selections.size()) {
                    selections.add(false);
                }

                indicator.setChecked(selections.get(position));
                indicator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // position is captured per bind, so the listener updates the entry of the
                        // row it was attached for.
                        selections.set(position, isChecked);
                        if (isChecked) {
                            selectedCount++;
                        } else {
                            selectedCount--;
                        }
                        updateDeleteButton();
                    }
                });
                return view;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private long lastClickTime;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap toggles the checkbox, which goes through the listener in
                // getView and updates the count.
                if (editMode) {
                    CheckBox indicator = (CheckBox) view.findViewById(ResourceUtils.viewId("m4399_record_video_indicator"));
                    indicator.setChecked(!indicator.isChecked());
                } else {
                    if (!ActivityChecker.isValid(getActivity())) {
                        return;
                    }
                    // Ignore clicks that follow the previous one within a second
                    long thisClickTime = SystemClock.elapsedRealtime();
                    if (thisClickTime - lastClickTime > 1000) {
                        VideoLauncher.launch(getActivity(), videos.get(position).getKey(),
                                getVideoContainer().recordRepository.getLaunchOptions());
                    }
                    // Updated even for ignored taps, so taps at 0, 0.6 and 1.2 seconds launch only
                    // once; each tap restarts the one-second wait.
                    lastClickTime = thisClickTime;
                }
            }
        });

        deleteButton = (TextView) findView(ResourceUtils.viewId("m4399_ope_record_video_delete"));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the button does nothing.
                if (selectedCount > 0) {
                    confirmDelete(adapter);
                }
            }
        });

        selectAllBox = (CheckBox) findView(ResourceUtils.viewId("m4399_record_video_all_select"));
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            boolean checked;

            @Override
            public void onClick(View v) {
                // Only rows attached to the grid are toggled on screen, and their listeners adjust
                // the count along the way. The count and every selections entry are then set
                // directly, so rows scrolled off screen show the right state when rebound.
                checked = selectAllBox.isChecked();
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    final CheckBox indicator = (CheckBox) gridView.getChildAt(i).findViewById(ResourceUtils.viewId("m4399_record_video_indicator"));
                    indicator.setChecked(checked);
                }

                if (checked) {
                    selectedCount = selections.size();
                } else {
                    selectedCount = 0;
                }
                updateDeleteButton();

                for (int i = 0; i < selections.size(); i++) {
                    selections.set(i, checked);
                }
            }
        });

        setVisible(ResourceUtils.viewId("m4399_record_video_empty_content"), videos.size() == 0);
    }

    @Override
    public void onDestroy() {
        // The cache is static, so evicting and clearing it here releases the bitmaps; the next
        // loadVideos or bind builds a new one.
        if (null != thumbnailCache) {
            thumbnailCache.evictAll();
            thumbnailCache = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume after the first schedules refreshAfterChange through the container, 800 ms
        // later.
        if (!skipNextResume) {
            getVideoContainer().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshAfterChange();
                }
            }, 800);
        }
        skipNextResume = false;
    }

    /**
     * cancel is true from the edit button, which does nothing on an empty list; entering edit mode
     * with it clears the visible checkboxes. With no rows attached, no checkbox is found and
     * editMode becomes false.
     */
    void setEditMode(boolean cancel) {
        if ((videos.size() <= 0 && cancel)) {
            return;
        }

        // Edit mode is entered when the indicators are currently hidden, and left otherwise
        editMode = null != gridView.findViewById(ResourceUtils.viewId("m4399_record_video_indicator")) &&
                (gridView.findViewById(ResourceUtils.viewId("m4399_record_video_indicator")).
                        getVisibility() == View.GONE);
        setText(ResourceUtils.viewId("m4399_record_id_nav_tv_edit"),
                ResourceUtils.getString(
                        ResourceUtils.stringId(editMode ? "m4399_action_cancel" : "m4399_record_video_edit")
                ));

        for (int i = 0; i < gridView.getChildCount(); i++) {
            final CheckBox indicator = (CheckBox) gridView.getChildAt(i).
                    findViewById(ResourceUtils.viewId("m4399_record_video_indicator"));
            indicator.setVisibility(editMode ? View.VISIBLE : View.GONE);
            if (editMode && cancel) {
                indicator.setChecked(false);
            }
        }

        setVisible(ResourceUtils.viewId("m4399_record_video_rl_edit"), editMode);

        // The edit bar follows editMode but stays hidden for an empty list, even in edit mode.
        if (videos.size() == 0) {
            setVisible(ResourceUtils.viewId("m4399_record_video_rl_edit"), false);
        }

        adjustGridMargin();
        updateDeleteButton();
    }

    /**
     * A count of 0 disables the button, greys its text and removes its background. For the edit
     * button, the label reads cancel only while it is enabled and edit mode is on.
     */
    void updateNavButton(int count, int navId) {
        TextView btn = (TextView) findView(navId);

        boolean disable = count == 0;
        btn.setClickable(!disable);
        btn.setTextColor(ResourceUtils.getColor(
                ResourceUtils.colorId(disable ?
                        "m4399_ope_color_bbbbbb" : "m4399_ope_color_333333"
                )));
        btn.setBackground(
                disable ? null : btn.getResources().getDrawable(
                        ResourceUtils.drawableId("m4399_ope_support_ripple_border_radius_grey")
                )
        );

        if (navId == ResourceUtils.viewId("m4399_record_id_nav_tv_edit")) {
            btn.setText(
                    ResourceUtils.getString(ResourceUtils.stringId(
                            !disable && editMode ? "m4399_action_cancel" : "m4399_record_video_edit"
                    ))
            );
        }
    }
}
