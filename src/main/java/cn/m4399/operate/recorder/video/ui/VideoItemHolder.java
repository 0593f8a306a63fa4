/*
 * Binds one video row: a thumbnail taken from the static thumbnail cache of VideoListFragment or
 * decoded from its file, and a duration formatted by the repository. DraftListFragment's holder
 * extends it to add more fields.
 */
package cn.m4399.operate.recorder.video.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.recorder.video.db.VideoModel;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.video.record.container.RecordContainerManager;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class VideoItemHolder extends ItemHolder<VideoModel> {
    private ImageView thumbnail;
    private TextView durationView;

    @Override
    protected void findViews(View itemView) {
        thumbnail = (ImageView) itemView.findViewById(ResourceUtils.viewId("m4399_record_video_thumbnail"));
        durationView = (TextView) itemView.findViewById(ResourceUtils.viewId("m4399_record_video_item_duration"));
    }

    @Override
    protected void bind(int position, VideoModel video) {
        // onDestroy sets the cache to null, so a bind that runs after it rebuilds the cache rather
        // than failing.
        if (null == VideoListFragment.thumbnailCache) {
            VideoListFragment.initThumbnailCache();
        }

        // On a cache miss, the file is decoded with the shared quarter-size options. A null decode
        // is neither cached nor shown, and clears the recycled row's image.
        Bitmap bitmap = VideoListFragment.thumbnailCache.get(video.getThumbnailPath()) == null ?
                BitmapFactory.decodeFile(video.getThumbnailPath(), VideoListFragment.decodeOptions) :
                VideoListFragment.thumbnailCache.get(video.getThumbnailPath());
        if (bitmap != null) {
            VideoListFragment.thumbnailCache.put(video.getThumbnailPath(), bitmap);
            thumbnail.setImageBitmap(bitmap);
        } else {
            thumbnail.setImageDrawable(null);
        }

        // The repository formats the raw duration, so this row and the player can share one
        // format.
        durationView.setText(RecordContainerManager.getInstance().recordRepository.formatDuration(video.getDuration()));
    }
}
