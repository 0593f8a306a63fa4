/*
 * Stores the longest clip length in preferences as a string and shows a single-choice dialog of
 * 15, 30 and 60 seconds for changing it. getMaxDuration reads it back and defaults to 30.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.support.ResourceUtils;

/**
 * The record settings: the longest clip the trim mode keeps, in seconds, chosen from a short list.
 */
public class RecordSettings {
    private static final String KEY_MAX_DURATION = "key_record_max_duration";
    private static final int[] DURATIONS = {15, 30, 60};
    private static final int DEFAULT_DURATION = 30;

    public static int getMaxDuration() {
        // The value is stored as a decimal string, so it is parsed here; with nothing stored, the
        // default "30" is parsed.
        return Integer.parseInt(Prefs.getString(KEY_MAX_DURATION, String.valueOf(DEFAULT_DURATION)));
    }

    /**
     * The menu below refreshes its limit when this dialog closes and it regains the focus.
     */
    static void show(Activity activity) {
        String[] labels = new String[DURATIONS.length];
        // The entry equal to the stored value is preselected. A stored value outside the list
        // leaves index 0 (15 seconds) checked.
        int checked = 0;
        for (int i = 0; i < DURATIONS.length; i++) {
            labels[i] = ResourceUtils.formatString(ResourceUtils.getStringId("m4399_record_menu_set_time"), DURATIONS[i]);
            if (DURATIONS[i] == getMaxDuration()) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(ResourceUtils.getStringId("m4399_record_menu_set"))
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped index, so tapping the third label stores "60". The
                        // choice is saved at once and the dialog closes, with no confirm button.
                        Prefs.putString(KEY_MAX_DURATION, String.valueOf(DURATIONS[which]));
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
