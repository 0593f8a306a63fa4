/*
 * Process-wide singleton that drives the recording container. showContainer opens a translucent
 * permission activity and registers lifecycle callbacks on the calling activity; those callbacks
 * resume recording, or end it through onContainerPaused, by sending RecordService intents whose
 * action extra selects the step. After recording, checkVideoDuration reads the file's length and
 * either saves it or schedules a CutVideoTask that keeps only the last
 * RecordSettings.getMaxDuration() seconds. The package-visible state field is shared with the
 * dialogs and callbacks and gates every step. All delayed work runs through one main-looper
 * handler, so posted runnables execute in order of their due time.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.ActionReporter;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.PermissionRequester;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AndroidVersion;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.media.video.model.VideoExporter;
import cn.m4399.operate.media.video.model.VideoRepository;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordContainerManager {
    /**
     * Created eagerly at class load; every caller shares this one instance and its state.
     */
    private final static RecordContainerManager instance = new RecordContainerManager();
    /**
     * Bound to the main looper, so every delayed runnable posted here (resume, duration check,
     * cut) runs on the UI thread whatever thread posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final VideoRepository recordRepository = new VideoRepository();

    // Recording states
    static final int STATE_PREPARED = 1;
    /**
     * The resume callback acts only in this state, resuming recording or loading first.
     */
    static final int STATE_CONFIRMED = 2;
    /**
     * A pause seen in this state ends recording through onContainerPaused.
     */
    static final int STATE_RECORDING = 3;
    /**
     * Set while the duration check runs; showContainer accepts it like STATE_PREPARED, and a pause
     * in this state resets to STATE_PREPARED.
     */
    static final int STATE_CHECK_DURATION = 4;

    /**
     * Non-null only while the suspension callbacks are registered; showContainer uses the null
     * check to register once, and stopRecording unregisters and clears it.
     */
    private ActivityLifecycleAdapter lifecycleCallbacks;
    /**
     * Written directly by RecordDialogs, SuspendLifecycleCallbacks and DynamicLoadCallback as well
     * as by this class.
     */
    int state = STATE_PREPARED;
    /**
     * Copied from showContainer's needsLoad; when true, resuming first loads FFmpeg, and a pause
     * runs the duration check instead of a plain stop.
     */
    boolean needsDynamicLoad;

    private RecordContainerManager() {
    }

    public static RecordContainerManager getInstance() {
        return instance;
    }

    /**
     * The delay is in milliseconds; the runnable always runs on the main thread.
     */
    public void postDelayed(Runnable delayedRunner, long delayed) {
        this.mainHandler.postDelayed(delayedRunner, delayed);
    }

    /**
     * showContainer returns without doing anything when this is false.
     */
    public boolean isSupported() {
        return AndroidVersion.sdkInt >= Build.VERSION_CODES.LOLLIPOP;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startRecording(final Activity activity) {
        // Both service starts reuse one intent; the first start is issued with action 1 before the
        // extra is overwritten with action 2, so the two actions reach the service in that order.
        SuspensionManager.getInstance().show(true);

        final Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_ACTION", 1);
        RecordService.startServiceCompat(activity, intent);

        intent.putExtra("RecordService.KEY_ACTION", 2);
        RecordService.startServiceCompat(activity, intent);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    void resumeRecording(final Activity activity) {
        // Runs 10 ms later on the main handler, showing the suspension window with the
        // needsDynamicLoad flag and sending action 2 to the service.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                SuspensionManager.getInstance().show(needsDynamicLoad);
                Intent intent = new Intent(activity, RecordService.class);
                intent.putExtra("RecordService.KEY_ACTION", 2);
                RecordService.startServiceCompat(activity, intent);
            }
        }, 10L);
    }

    public void checkPermissionAndShow(Activity activity) {
        new PermissionRequester().request(activity, recordRepository.getPermissions(), new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // A denied permission request does nothing, so the main dialog is not shown.
                if (result.isSuccess()) {
                    RecordDialogs.showMainDialog(activity);
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopRecording(Activity activity, boolean success) {
        if (success) {
            // With success true the temporary recording from getRecordPath(false) is deleted
            // before anything else.
            FileUtils.delete(recordRepository.getRecordPath(false));
        }
        // Outside STATE_RECORDING the callbacks stay registered and the service keeps running; the
        // state field is not changed here in any case.
        if (state == STATE_RECORDING) {
            // Unregister the suspension callbacks once recording is over.
            if (lifecycleCallbacks != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                lifecycleCallbacks = null;
            }

            activity.stopService(new Intent(activity, RecordService.class));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void checkVideoDuration(final Activity activity, final String path) {
        // Set first so that a pause during the check resets the state to STATE_PREPARED through
        // SuspendLifecycleCallbacks.
        state = STATE_CHECK_DURATION;
        final Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_ACTION", 3);
        RecordService.startServiceCompat(activity, intent);

        // Check whether the video exceeds the maximum duration and needs to be cut.
        postDelayed(new Runnable() {
            // Runs 100 ms after action 3 is sent to the service, and before the 200 ms action 4
            // that onContainerPaused posts on the same handler.
            @Override
            public void run() {
                // Stays 0 when the metadata is missing or unreadable, because parseLong on null
                // throws and is caught; the run then returns without saving or reporting.
                long duration = 0;
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(path);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();
                    duration = Long.parseLong(time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (duration <= 0) {
                    return;
                }

                // Reports the raw duration before any cut, as a string under "duration".
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("duration", String.valueOf(duration));
                    ActionReporter.reportWithData(74, String.valueOf(jsonObject));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The setting is in seconds. For example, a 60 s limit gives 60000 ms; a 75000 ms
                // recording gives startMs 15000, so the cut keeps the last 60000 ms.
                final long maxDurationMs = RecordSettings.getMaxDuration() * 1000L;
                if (duration > maxDurationMs) {
                    long startMs = duration - maxDurationMs;
                    scheduleVideoCut(path, startMs, maxDurationMs);
                } else {
                    // Within the limit the file is saved as-is, with no cut.
                    recordRepository.save(path, 0);
                }

                try {
                    // Reuses the same JSON object, overwriting "duration" with the length that
                    // will be kept: 60000 in the example above, or the raw duration when no cut is
                    // made.
                    jsonObject.put("duration", (duration > maxDurationMs) ? String.valueOf(maxDurationMs) :
                            String.valueOf(duration));
                    ActionReporter.reportWithData(75, String.valueOf(jsonObject));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100L);
    }

    public void exportVideo(final Activity activity, String videoPath, Callback<Void> callback) {
        VideoExporter.export(activity, videoPath, callback);
    }

    /**
     * The output path is reserved now, and the cut task runs 1 s later on the main handler.
     */
    private void scheduleVideoCut(String path, long startMs, long lengthMs) {
        final String out = recordRepository.newVideoPath();
        postDelayed(new CutVideoTask(this, path, startMs, lengthMs, out), 1000L);
    }

    public void showContainer(Activity activity, boolean needsLoad, boolean force) {
        if (!isSupported()) {
            return;
        }
        // Forcing opens the container even in STATE_CONFIRMED or STATE_RECORDING, which would
        // otherwise be ignored.
        if (force) {
            // If forced, just reset state to 'STATE_PREPARED'.
            this.state = STATE_PREPARED;
        }

        int state = this.state;
        // In STATE_CONFIRMED or STATE_RECORDING without force, nothing is shown and
        // needsDynamicLoad keeps its previous value.
        if (state == STATE_PREPARED || state == STATE_CHECK_DURATION) {
            this.needsDynamicLoad = needsLoad;

            // Show the permission container.
            final Intent intent = new Intent(activity, OperateActivity.class);
            // Use the translucent theme.
            intent.putExtra("AbsActivity.KEY_ACTIVITY_THEME", ResourceUtils.getStyleId("m4399.Operate.Theme.Activity.Translucent"));
            // OperateActivity hosts RecordPermissionFragment as its entry fragment.
            intent.putExtra("AbsActivity.KEY_ENTRY_FRAGMENT", RecordPermissionFragment.class.getName());
            activity.startActivity(intent);

            // Only the first call registers, so the activity passed then stays the one the
            // callbacks watch until stopRecording unregisters them.
            if (lifecycleCallbacks == null) {
                // Register the suspension callbacks only once.
                registerSuspendCallbacks(activity);
            }
        }
    }

    private void registerSuspendCallbacks(Activity activity) {
        // Registered on the Application, so pauses and resumes of every activity reach the
        // callbacks.
        lifecycleCallbacks = new SuspendLifecycleCallbacks(this, activity);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public void notifyVideoSaved(String path) {
        // Saves the given path with flag 1, unlike the 0 and 2 used for checked and cut
        // recordings.
        recordRepository.save(path, 1);
    }

    /**
     * Called by SuspendLifecycleCallbacks when an activity pauses in STATE_RECORDING.
     */
    public void onContainerPaused(final Activity activity) {
        if (state == STATE_RECORDING) {
            // With dynamic loading the file is checked and possibly cut instead of stopped; the
            // 200 ms action 4 comes after the 100 ms duration runnable posted inside
            // checkVideoDuration.
            if (needsDynamicLoad) {
                // Check the duration and cut the video if it is too long.
                checkVideoDuration(activity, recordRepository.getRecordPath(false));

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, RecordService.class);
                        intent.putExtra("RecordService.KEY_ACTION", 4);
                        RecordService.startServiceCompat(activity, intent);
                    }
                }, 200L);
            } else {
                // Passes false, so the temporary file is kept while the callbacks are unregistered
                // and the service is stopped.
                stopRecording(activity, false);
            }

            // The toast appears in both branches, but only when recording was in progress.
            Toast2.show(ResourceUtils.getStringId("m4399_record_suspension_interrupt_save"));
        }
        // Runs on every call, so the suspension window is hidden even outside STATE_RECORDING.
        SuspensionManager.getInstance().hide();
    }

    public synchronized int getState() {
        return state;
    }
}
