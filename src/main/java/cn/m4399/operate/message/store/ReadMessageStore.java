/*
 * isRead splits the stored list on commas and looks for an exact match. The empty-id check comes
 * first, so an empty or null id never counts as read.
 */
package cn.m4399.operate.message.store;

import android.text.TextUtils;

import java.util.Arrays;

import cn.m4399.operate.Prefs;

/**
 * The ids of the messages the user has read, kept in the library's preferences as a
 * comma-separated list.
 */
public class ReadMessageStore {
    static final String KEY = "key_read_message_ids";

    public boolean isRead(String id) {
        String ids = Prefs.getString(KEY, "");
        return !TextUtils.isEmpty(id) && Arrays.asList(ids.split(",")).contains(id);
    }
}
