/*
 * Inflates the floating control's layout and finds its main and close buttons. full records
 * whether the control shows the trim mode, and expand and shrink switch it while relabelling the
 * main button. handleClick turns a click position and RecordContainerManager's state into a
 * command code and message and passes them as a Result to the callback. create builds a
 * SuspensionWindow with the same options and the current mode.
 */
package cn.m4399.operate.video.record.sus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.video.record.container.RecordContainerManager;

/**
 * The floating record control: a main button and a close button. Expanded is the trim mode (the
 * main button keeps the last clip), shrunk the record mode (the main button stops and saves, or
 * starts when nothing records). A click becomes a command for SuspensionManager.onAction.
 */
@SuppressLint("ViewConstructor")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class SuspensionView extends LinearLayout {
    private final SuspensionOptions options;
    private final TextView mainButton;
    private final TextView closeButton;
    /**
     * True for the expanded trim mode; it starts from isFullDisplay.
     */
    private boolean full;

    SuspensionView(Context context, SuspensionOptions options, boolean isFullDisplay) {
        super(context);
        this.options = options;
        this.full = isFullDisplay;
        inflate(context, ResourceUtils.getLayoutId("m4399_record_sus_view"), this);
        mainButton = findViewById(ResourceUtils.getViewId("m4399_record_sus_main"));
        closeButton = findViewById(ResourceUtils.getViewId("m4399_record_sus_close"));
    }

    SuspensionWindow create() {
        return new SuspensionWindow(getContext(), options, full);
    }

    void expand() {
        full = true;
        mainButton.setText(ResourceUtils.getStringId("m4399_record_sus_clip"));
    }

    void shrink() {
        full = false;
        mainButton.setText(ResourceUtils.getStringId("m4399_record_sus_stop"));
    }

    /**
     * Same as shrink.
     */
    void collapse() {
        shrink();
    }

    /**
     * Commands: 1 close (message "true" drops the recording of the trim mode), 2 keep the clip,
     * 3 stop and save, 4 start, 5 stop without the save dialog. Messages 2 and 3 carry the record path.
     */
    void handleClick(int offsetX, Callback<Void> callback) {
        RecordContainerManager manager = RecordContainerManager.getInstance();
        // State 3 is what this method counts as recording.
        boolean recording = manager.getState() == 3;
        int cmd;
        String message;
        // The hit test uses x only: anything left of the close button's left edge counts as the
        // main button.
        if (offsetX < closeButton.getLeft()) {
            // Expanded gives 2 whatever the state; shrunk with state 3 gives 3; shrunk otherwise
            // gives 4.
            cmd = full ? 2 : recording ? 3 : 4;
            message = manager.recordRepository.getRecordPath(false);
        } else {
            // Shrunk while recording gives 5 with message "false"; expanded gives 1 with "true";
            // shrunk and idle gives 1 with "false".
            cmd = !full && recording ? 5 : 1;
            message = String.valueOf(full);
        }
        callback.onResult(new Result<Void>(cmd, true, message));
    }

    /**
     * Options of the floating window; it has none of its own yet.
     */
    static class SuspensionOptions {
    }
}
