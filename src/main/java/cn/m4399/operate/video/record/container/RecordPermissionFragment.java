/*
 * Drives the permission steps needed before screen recording, using no view of its own. On
 * creation it either shows a one-time intro dialog or goes straight to the microphone request
 * (code 1), then asks for screen capture (code 2). After some denials it offers a dialog that
 * opens the app settings page (code 3). onRequestPermissionsResult and onActivityResult route each
 * answer to the next step: a granted capture starts RecordService, while other endings finish the
 * host activity and bring back the main record dialog. The permanentlyDenied and retryDelay fields
 * carry state between these callbacks.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AndroidVersion;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.BaseFragment;
import cn.m4399.operate.support.ui.CommonDialog;
import cn.m4399.operate.video.record.sus.SuspensionManager;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordPermissionFragment extends BaseFragment {
    /**
     * Only RECORD_AUDIO is requested at runtime, since screen capture is granted through the
     * MediaProjection consent intent instead. Index 0 is also what the rationale and
     * self-permission checks read.
     */
    private final String[] audioPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
    /**
     * Each row is {title string, description string, icon drawable}, read by addPermissionItem at
     * indexes 0, 1 and 2. Row 0 is the microphone and row 1 the screen capture; the intro dialog
     * lists both rows, the settings dialog only row 0.
     */
    private final int[][] permissionItems = new int[][]{
            {ResourceUtils.string("m4399_record_permission_audio_title"),
                    ResourceUtils.string("m4399_record_permission_audio_desc"),
            ResourceUtils.drawable("m4399_record_permission_audio")},

            {ResourceUtils.string("m4399_record_permission_video_title"),
                    ResourceUtils.string("m4399_record_permission_video_desc"),
            ResourceUtils.drawable("m4399_record_permission_video")}
    };

    /**
     * Holds whether the rationale was unavailable at the moment the microphone request was issued.
     * onRequestPermissionsResult compares it with a fresh reading taken after the denial.
     */
    private boolean permanentlyDenied;
    /**
     * Delay given to the main dialog repost in onActivityResult. It starts at 0 and becomes 50
     * once the settings dialog has been built.
     */
    private int retryDelay = 0;

    /**
     * No view is created, because every visible step is a dialog shown over the host activity; for
     * the same reason the layout id is 0 and setupViews is empty.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void setupViews() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flow starts as soon as the fragment is created, using the host activity for every
        // dialog and request.
        showFirstPermissionDialog(getActivity());
    }

    /**
     * Stores and returns whether shouldShowRequestPermissionRationale is false for the microphone.
     * That is the case both before the first request and after the user chose not to be asked
     * again.
     */
    private boolean updatePermanentlyDenied(Activity activity) {
        permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(activity, audioPermissions[0]);
        return permanentlyDenied;
    }

    /**
     * On the user's first entry this shows the intro dialog listing both permissions: its positive
     * button continues to the microphone request, and its close icon abandons the flow. Later
     * entries skip straight to requestAudioPermission.
     */
    private void showFirstPermissionDialog(final Activity activity) {
        if (isFirstEnter()) {
            BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
            config.title(ResourceUtils.string("m4399_record_permission_open_title"));
            config.width(ResourceUtils.dimen("m4399_ope_dialog_width_304"));
            config.layout(ResourceUtils.layout("m4399_record_permission_set_dialog"));
            config.positiveButton(ResourceUtils.string("m4399_record_suspension_pop_known"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestAudioPermission(activity);
                }
            });

            new CommonDialog(activity, config) {

                @Override
                protected void initView() {
                    LinearLayout layout = findViewById(ResourceUtils.id("m4399_record_permission_item"));

                    for (int[] permissionItem : permissionItems) {
                        // Passing a null listener leaves each row as a plain, non-clickable
                        // description with no switch.
                        addPermissionItem(layout, permissionItem, null, null);
                    }

                    setClickListener(ResourceUtils.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closing finishes the host activity and reopens the main record
                            // dialog over whichever activity is current.
                            dismiss();
                            activity.finish();
                            RecordDialogs.showMainDialog(AccountProvider.getInstance().currentActivity());
                        }
                    });
                }
            }.show();
        } else {
            requestAudioPermission(activity);
        }
    }

    /**
     * Reads a per-user flag keyed by uid that defaults to true and is written false on the first
     * read. As a result, only the first call for each uid returns true.
     */
    private boolean isFirstEnter() {
        String key = "key_first_enter_permission_" + AccountProvider.getInstance().getUser().uid;
        boolean firstEnter = Prefs.getBoolean(key, true);
        if (firstEnter) {
            Prefs.putBoolean(key, false);
        }
        return firstEnter;
    }

    /**
     * Inflates one row into the given layout. With a listener, the row becomes clickable and shows
     * a switch tagged with the permission name. Without one, the row is made non-clickable and the
     * switch keeps the visibility set in its layout.
     */
    private void addPermissionItem(LinearLayout layout, int[] itemData, final String permission, View.OnClickListener listener) {
        View itemView = AppContext.inflate(ResourceUtils.layout("m4399_record_permission_item"));
        layout.addView(itemView);

        TextView titleView = itemView.findViewById(ResourceUtils.id("m4399_record_id_micro_title"));
        titleView.setText(itemData[0]);

        TextView descView = itemView.findViewById(ResourceUtils.id("m4399_record_id_micro_desc"));
        descView.setText(itemData[1]);

        ImageView icon = itemView.findViewById(ResourceUtils.id("m4399_record_permission_iv_icon"));
        icon.setImageResource(itemData[2]);

        if (listener != null) {
            itemView.setOnClickListener(listener);

            ImageView switchBtn = itemView.findViewById(ResourceUtils.id("m4399_record_id_micro_switch"));

            switchBtn.setVisibility(View.VISIBLE);
            switchBtn.setTag(permission);
            // The switch image follows hasAudioPermission whatever permission is passed; for the
            // single row the settings dialog builds, that is the microphone.
            switchBtn.setBackgroundResource(ResourceUtils.drawable(hasAudioPermission(getActivity()) ?
                    "m4399_record_set_voice_switch_on" : "m4399_record_sett_voice_switch_off"));
        } else {
            itemView.setClickable(false);
        }
    }

    /**
     * Below Android M, and on the one brand matched here, the answer comes from actually opening
     * the microphone; elsewhere it comes from the runtime permission state. Any exception during
     * the probe yields false.
     */
    private boolean hasAudioPermission(Activity activity) {
        boolean good = false;
        try {
            if (AndroidVersion.sdkInt < Build.VERSION_CODES.M || Build.BRAND.equalsIgnoreCase("blackshark")) {
                // Probe the microphone directly by trying to record
                int sampleRate = 44100;
                int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
                int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, minBufferSize);

                try {
                    // startRecording may throw or quietly fail to start; either way, the
                    // recording-state check below decides the answer.
                    audioRecord.startRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                good = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;

                if (good) {
                    // Stop is called only when recording really began, but release always runs, so
                    // the probe never keeps the microphone.
                    audioRecord.stop();
                }
                audioRecord.release();
            } else {
                return ContextCompat.checkSelfPermission(activity, audioPermissions[0]) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return good;
    }

    /**
     * Reached after a repeated denial and after returning from settings without the permission. If
     * the permission is now present, it goes straight to screen capture. Otherwise it shows a
     * dialog whose microphone row opens this app's settings page for request code 3.
     */
    private void showPermissionSettingsDialog(final Activity activity) {
        if (hasAudioPermission(activity)) {
            requestScreenCapture(activity);
        } else {
            BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
            config.title(ResourceUtils.string("m4399_record_permission_open_title"));
            config.width(ResourceUtils.dimen("m4399_ope_dialog_width_304"));
            config.layout(ResourceUtils.layout("m4399_record_permission_set_dialog"));

            new CommonDialog(activity, config) {
                @Override
                protected void initView() {
                    // Setting the delay here makes the later main dialog repost in
                    // onActivityResult wait 50 instead of 0.
                    retryDelay = 50;
                    LinearLayout layout = findViewById(ResourceUtils.id("m4399_record_permission_item"));

                    // permissionItems.length - 1 is 1, so only i = 0 runs: the microphone row,
                    // paired with audioPermissions[0].
                    for (int i = 0; i < permissionItems.length - 1; i++) {
                        final String permission = audioPermissions[i];

                        addPermissionItem(layout, permissionItems[i],
                                permission, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();

                                Intent intent = new Intent();
                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                // The activity is started from the fragment so the result returns
                                // to this fragment's onActivityResult with code 3.
                                RecordPermissionFragment.this.startActivityForResult(intent, 3);
                            }
                        });
                    }

                    setVisible(ResourceUtils.id("m4399_record_set_margin"), true);

                    setClickListener(ResourceUtils.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            activity.finish();
                            RecordDialogs.showMainDialog(AccountProvider.getInstance().currentActivity());
                        }
                    });
                }
            }.show();
        }
    }

    /**
     * The system capture consent screen answers in onActivityResult with request code 2. Its
     * result code and data are what RecordService needs to create the projection.
     */
    private void requestScreenCapture(Activity activity) {
        Intent intent = ((MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        startActivityForResult(intent, 2);
    }

    /**
     * Does nothing once the activity is gone. The rationale flag is read right after the request
     * is issued and before the user answers, so it reflects the state prior to this request.
     */
    private void requestAudioPermission(Activity activity) {
        if (ActivityChecker.isAlive(activity)) {
            if (!hasAudioPermission(activity)) {
                requestPermissions(audioPermissions, 1);
            } else {
                requestScreenCapture(activity);
            }
            updatePermanentlyDenied(activity);
        }
    }

    @Override
    public void close() {
        super.close();

        if (getActivity() != null) {
            // getOrientation yields the display rotation; only the 270-degree case overrides the
            // exit animation, with left slides.
            int rotation = getActivity().getWindowManager().getDefaultDisplay().getOrientation();
            if (rotation == Surface.ROTATION_270) {
                getActivity().overridePendingTransition(ResourceUtils.anim("m4399_ope_support_slide_in_left"), ResourceUtils.anim("m4399_ope_support_slide_out_left"));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Check audio permissions
        if (requestCode == 1) {
            Activity activity = getActivity();
            if (activity != null) {
                // granted ends true only if the results array is non-empty and every entry is
                // granted. An empty array, as delivered for an interrupted request, leaves it
                // false.
                boolean granted = false;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                    // result: granted
                    granted = true;
                }

                // Request screen capture permission
                if (granted && hasAudioPermission(activity)) {
                    // A grant is still confirmed through hasAudioPermission, which on probing
                    // devices opens the microphone for real.
                    requestScreenCapture(activity);
                } else {
                    // The settings dialog is offered only when the rationale was unavailable both
                    // before the request and after the denial. For example, a first-ever denial
                    // reads false before and true after, so the flow ends here. A request that the
                    // system refused silently because of an earlier don't-ask-again choice reads
                    // false twice and shows the settings dialog.
                    if (permanentlyDenied && updatePermanentlyDenied(activity)) {
                        showPermissionSettingsDialog(activity);
                    } else {
                        activity.finish();
                        RecordDialogs.showMainDialog(AccountProvider.getInstance().currentActivity());
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from settings with the permission granted, or from a refused or cancelled
        // capture, falls through to the repost branch. In that case the main dialog comes back
        // instead of capture being requested.
        Activity activity = getActivity();
        if (activity != null) {
            // Coming back from settings still without the permission repeats the settings dialog
            // and keeps the activity open.
            if (requestCode == 3 && ContextCompat.checkSelfPermission(getActivity(), audioPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
                showPermissionSettingsDialog(activity);
            } else {
                // Start recording service when screen capture authorized.
                if (resultCode == Activity.RESULT_OK && requestCode == 2) {
                    RecordService.startRecording(activity, resultCode, data);
                } else {
                    if (!SuspensionManager.getInstance().isShowing()) { // show the main dialog again unless the floating window is showing
                        // retryDelay is 0 unless the settings dialog was built during this
                        // fragment's life, in which case it is 50.
                        RecordContainerManager.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RecordDialogs.showMainDialog(AccountProvider.getInstance().currentActivity());
                            }
                        }, retryDelay);
                    }
                }

                // Anyway, permission activity is finished.
                activity.finish();
            }
        }
    }
}
