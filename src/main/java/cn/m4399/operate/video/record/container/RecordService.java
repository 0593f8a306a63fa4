/*
 * Runs screen recording as a foreground service controlled by an integer action extra. Action 1
 * builds the MediaProjection and ScreenRecorder from the capture grant, 2 runs a storage check and
 * lets StartRecordingCallback start recording, 3 stops the MediaRecorder but keeps the service,
 * and 4 releases everything and stops. StartRecordingCallback and StorageCheckCallback read and
 * write the recorder, executor and insufficientStorage fields directly. Progress is published
 * through RecordContainerManager.state: CONFIRMED after action 1, RECORDING after a successful
 * start, and PREPARED on destroy, where the finished file is registered and a storage-shortage
 * dialog may follow.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordService extends Service {
    /**
     * The field is static and shared by all instances. Each ensureForeground run picks a new value
     * from 4399 to 13397 (nextInt(8999) gives 0 to 8998), used as both the notification id and the
     * channel id; onDestroy cancels by it.
     */
    private static int notificationId;

    /**
     * Assigned in startCapture once the recorder is attached, and cleared by action 4 and
     * onDestroy. When null, StartRecordingCallback stops the service and onDestroy skips release
     * and file registration.
     */
    ScreenRecorder recorder;

    private NotificationManager notificationManager;
    private MediaProjection mediaProjection;
    /**
     * Created fresh by every action 1, even when capture fails. StartRecordingCallback schedules
     * the periodic storage task on it, and actions 3 and 4 and onDestroy shut it down.
     */
    ScheduledThreadPoolExecutor executor;
    /**
     * Set by StorageCheckCallback just before it stops the service, so that onDestroy shows the
     * shortage dialog.
     */
    boolean insufficientStorage;

    final RecordContainerManager getController() {
        return RecordContainerManager.getInstance();
    }

    /**
     * Packs the capture consent's result code and data together with action 1; obtainProjection
     * reads them back under the same keys.
     */
    static void startRecording(Activity activity, int resultCode, Intent data) {
        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_PERMISSION_CODE", resultCode);
        intent.putExtra("RecordService.KEY_PERMISSION_DATA", data);
        intent.putExtra("RecordService.KEY_ACTION", 1);
        startServiceCompat(activity, intent);
    }

    /**
     * The message already contains HTML markup for the duration, which InsufficientStorageDialog
     * renders.
     */
    private void showInsufficientStorageDialog(@NonNull Activity activity, String msg) {
        BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
        config.width(ResourceUtils.dimen("m4399_dialog_width_medium"));
        config.layout(ResourceUtils.layout("m4399_ope_insufficient_storage_space_dialog"));
        config.cancelable(false);
        config.positiveButton(ResourceUtils.string("m4399_record_insufficient_storage_space_positive_continue"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        new InsufficientStorageDialog(this, activity, config, msg).show();
    }

    static void startServiceCompat(Context context, Intent intent) {
        // From Android Q on, the start goes through startForegroundService, which obliges the
        // service to call startForeground soon afterwards; action 1 does so in ensureForeground.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Maps the space check on the record directory to SUCCESS or FAILURE, and calls the callback
     * synchronously before returning.
     */
    final void checkAvailability(StorageChecker storageChecker, @NonNull Callback<Void> callback) {
        boolean available = storageChecker.hasEnoughSpace(getController().recordRepository.getRecordDir());
        callback.onResult(available ? Result.SUCCESS : Result.FAILURE);
    }

    /**
     * Goes foreground first, then reuses or creates the projection and attaches a new recorder
     * writing to a fresh video path. When no projection is obtained, it returns false without
     * stopping the service. A setup exception also stops the projection and the service.
     */
    private boolean startCapture(Intent intent) {
        ensureForeground();

        MediaProjection projection = obtainProjection(intent);
        if (projection != null) {
            try {
                ScreenRecorder screenRecorder = new ScreenRecorder(getApplicationContext());
                screenRecorder.setOutputPath(getController().recordRepository.newVideoPath(true));
                screenRecorder.attach(projection);
                recorder = screenRecorder;

                // Recording errors are only reported by toast and log; the state and the service
                // are left as they are.
                recorder.mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder recorder, int what, int extra) {
                        Toast2.show(ResourceUtils.string("m4399_record_msg_error_recording"));
                        Logger.error(ResourceUtils.format(ResourceUtils.string("m4399_record_msg_cap_error_recording"), what, extra));
                    }
                });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // onDestroy stops the projection only with a recorder, so it is stopped here.
                mediaProjection.stop();
                mediaProjection = null;
                stopSelf();
            }
        }

        return false;
    }

    @Nullable
    private MediaProjection obtainProjection(Intent intent) {
        // Extras are read only while no projection exists, so a later action 1 on the same service
        // instance reuses the first grant.
        if (mediaProjection == null) {
            Intent data = intent.getParcelableExtra("RecordService.KEY_PERMISSION_DATA");
            int resultCode = intent.getIntExtra("RecordService.KEY_PERMISSION_CODE", -1);
            mediaProjection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, data);
        }
        return mediaProjection;
    }

    /**
     * Guarded by notificationManager, so the notification is built once per service lifetime and
     * rebuilt only after onDestroy clears the field.
     */
    private void ensureForeground() {
        // Startup foreground service.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // At least we can show a decent app title.
            CharSequence title = getString(ResourceUtils.string("m4399_record_ntf_title_fallback"));
            try {
                // If the label lookup fails, the fallback title is kept.
                title = getPackageManager().getApplicationLabel(getApplicationInfo());
            } catch (Throwable ignored) {
            }

            notificationId = new Random().nextInt(8999) + 4399;
            String channelId = String.valueOf(notificationId);

            Notification n = null;
            // Android O and later need a channel; it is created with the same id the notification
            // was built with, before startForeground posts it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                n = new Notification.Builder(this, channelId)
                        .setSmallIcon(ResourceUtils.drawable("m4399_ope_share_gamebox_icon"))
                        .setContentTitle(title)
                        .setContentText(getString(ResourceUtils.string("m4399_record_ntf_content")))
                        .build();

                NotificationChannel channel = new NotificationChannel(channelId, title,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            } else {
                n = new Notification.Builder(this)
                        .setSmallIcon(ResourceUtils.drawable("m4399_ope_share_gamebox_icon"))
                        .setContentTitle(title)
                        .setContentText(getString(ResourceUtils.string("m4399_record_ntf_content")))
                        .build();
            }

            // Ready to run as a foreground service.
            startForeground(notificationId, n);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Only a service that still holds a recorder releases capture and registers the file.
        // Action 4 clears the recorder before stopSelf, so that path skips both steps and the
        // shortage dialog.
        if (recorder != null) {
            // The path is read before release, because the recorder is dropped right after.
            final String path = recorder.outputPath;
            recorder.release();
            recorder = null;

            mediaProjection.stop();
            mediaProjection = null;

            executor.shutdownNow();

            // The file is only registered if the recorder actually wrote it; 0 marks it as
            // recorded.
            if (FileUtils.exists(path)) {
                getController().recordRepository.addRecord(path, 0);
            }

            if (insufficientStorage) {
                // After a delay of 400, the floating window is hidden and the shortage dialog
                // shows the recorded duration. The duration is 0 when the path was never
                // registered, and otherwise it is lastRecord's duration.
                getController().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SuspensionManager.getInstance().hide();

                        long duration = getController().recordRepository.findRecord(path) == null ? 0 : getController().recordRepository.lastRecord().getDuration();
                        // The duration is wrapped in a green font tag and formatted into the
                        // message string, which InsufficientStorageDialog renders with
                        // Html.fromHtml.
                        String durationText = "<font color='#54ba3d'>" + getController().recordRepository.formatDuration(duration) + "</font>";
                        showInsufficientStorageDialog(AccountProvider.getInstance().currentActivity(), getString(ResourceUtils.string("m4399_record_insufficient_storage_space_content"), durationText));
                    }
                }, 400);
            }
        }

        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
            notificationManager = null;
        }

        // Runs on every destroy, including after failed setups, so the container always returns to
        // PREPARED.
        getController().state = RecordContainerManager.STATE_PREPARED;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The value from super.onStartCommand can let the system restart the service with a null
        // intent; such a start does nothing.
        if (intent != null) {
            // A missing action reads as -1, and like any other unknown value it falls through
            // without effect.
            int action = intent.getIntExtra("RecordService.KEY_ACTION", -1);

            // Prepare the projection and the recorder
            if (action == 1) {
                boolean captured = startCapture(intent);

                // Created even when capture failed, so a later action 2 still finds an executor;
                // StartRecordingCallback then stops the service because recorder is null.
                executor = new ScheduledThreadPoolExecutor(1);

                if (captured) {
                    getController().state = RecordContainerManager.STATE_CONFIRMED;
                }
            }
            // Start recording once the storage check passes
            else if (action == 2) {
                StorageChecker storageChecker = new StorageChecker();

                storageChecker.check(AccountProvider.getInstance().currentActivity(), getController().recordRepository.getRecordDir(),
                        new StartRecordingCallback(this, storageChecker));
            }
            // Stop the recorder but keep the service
            else if (action == 3) {
                try {
                    // Detaching the surface first stops frames from reaching the encoder before
                    // stop(). Any failure here, such as stopping a recorder that never started, is
                    // only printed.
                    recorder.virtualDisplay.setSurface(null);
                    recorder.mediaRecorder.stop();
                    executor.shutdownNow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Release everything and stop the service
            else if (action == 4) {
                // Without a recorder, only stopSelf runs.
                if (recorder != null) {
                    recorder.release();
                    recorder = null;

                    mediaProjection.stop();
                    mediaProjection = null;

                    executor.shutdownNow();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
