/*
 * Turns the comment-prompt server response into plain fields that CommentDialog and CommentManager
 * read: the message text, up to three button labels, whether a close icon shows, the two toast
 * texts, and the counters and cycle that decide when the prompt appears. isSuccess accepts a
 * response only when its code is 200 and its result flag is true. parse reads the settings from
 * the "auto" object, and uses "manual" only when "auto" is absent. The opt getters turn missing
 * keys into empty strings, zeros or false.
 */
package cn.m4399.operate.comment;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

class CommentConfig implements ResponseParser, Serializable {

    String message;
    String notCommentText;
    String commentSuccessText;
    boolean hasCloseButton;
    ButtonConfig topButton, negativeButton, positiveButton;
    int experienceTimes;
    int notPromptTimes;
    int cycleDays;

    /**
     * All three ButtonConfig objects are created even when there is no buttons array, so the
     * dialog can read each label directly. A two-element array fills only top and negative and
     * leaves positive's label null.
     */
    private void applyConfig(JSONObject config) {
        experienceTimes = config.optInt("times");
        notPromptTimes = config.optInt("total_times");
        cycleDays = config.optInt("cycle");
        message = config.optString("content");
        // Only the presence of a "btn_x" object matters here; its contents are never read.
        hasCloseButton = config.optJSONObject("btn_x") != null;
        JSONArray buttons = config.optJSONArray("buttons");
        topButton = new ButtonConfig();
        negativeButton = new ButtonConfig();
        positiveButton = new ButtonConfig();
        // Buttons are given in order: top, negative, positive.
        if (buttons != null) {
            if (buttons.length() > 0) {
                topButton.parseButton(buttons.optJSONObject(0));
            }
            if (buttons.length() > 1) {
                negativeButton.parseButton(buttons.optJSONObject(1));
            }
            if (buttons.length() > 2) {
                positiveButton.parseButton(buttons.optJSONObject(2));
            }
        }
    }

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        JsonChecker checker = new JsonChecker();
        checker.expect(200, "code");
        checker.expectTrue("result");
        return checker.check(response);
    }

    @Override
    public void parse(JSONObject response) {
        // A null response returns before applyConfig runs, so the three button fields stay null as
        // well as the texts.
        if (response == null) {
            return;
        }
        JSONObject auto = response.optJSONObject("auto");
        JSONObject manual = response.optJSONObject("manual");
        if (auto != null) {
            applyConfig(auto);
        } else if (manual != null) {
            applyConfig(manual);
        }
        JSONObject comment = response.optJSONObject("comment");
        if (comment != null) {
            notCommentText = comment.optString("not_comment");
            commentSuccessText = comment.optString("comment_success");
        }
    }

    /**
     * Holds one button's label. The label stays null when the source object is null, and
     * CommentDialog then hides that button.
     */
    static class ButtonConfig implements Serializable {
        String label;

        private void parseButton(JSONObject button) {
            if (button == null) {
                return;
            }
            label = button.optString("name");
            button.optString("func");
        }
    }
}
