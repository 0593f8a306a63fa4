/*
 * Parses the popup configuration response into typed fields. It reads the token, interval,
 * remaining time and a verified flag. It fills one slot per popup type 1 to 7, a countdown of
 * bubble popups keyed by moment, an offline dialog, and a map of further popups keyed by their
 * JSON key. Only code 200 counts as success. After the map is filled, the type 1, 2 and 3 slots
 * are also added to it under their popupId, unless that key already exists, so lookups by id reach
 * them too.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.faceverify.FaceVerifyAccountInfo;
import cn.m4399.operate.faceverify.FaceVerifyInfo;
import cn.m4399.operate.faceverify.FaceVerifyNoticeInfo;
import cn.m4399.operate.support.network.ResponseParser;

public class PopupConfig implements ResponseParser {
    /**
     * True only when verify_status and idcard_status are both 1; either missing counts as 0.
     */
    public boolean identityVerified;
    public String token;
    /**
     * Both are 0 when their keys are missing.
     */
    public int interval, timeRemaining;

    public Countdown countdown;
    public BubbleModel type2Popup;
    public AlertPopup type3Popup;
    public PopupItem type4Popup;
    public PopupFive type5Popup;
    /**
     * type1Popup and offlinePopup share the DialogModel shape.
     */
    public DialogModel type1Popup, offlinePopup;
    public FaceVerifyNoticeInfo type6Popup;
    public FaceVerifyInfo type7Popup;

    /**
     * Non-null after parse. Values are of several model classes, so readers must cast by the
     * stored type.
     */
    public Map<String, Object> otherPopups;

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        return code == 200;
    }

    @Override
    public void parse(JSONObject data) {
        this.token = data.optString("token");
        this.interval = data.optInt("interval");
        this.timeRemaining = data.optInt("time_remaining");
        this.identityVerified = data.optInt("verify_status", 0) == 1
                && data.optInt("idcard_status", 0) == 1;

        JSONArray popups = data.optJSONArray("pop_config");
        if (popups != null && popups.length() > 0) {
            // When several entries share a type, the later one replaces the earlier; two type 4
            // entries leave only the second. Non-object entries and unknown types are skipped, and
            // a missing type reads as 0.
            for (int i = 0, len = popups.length(); i < len; i++) {
                JSONObject popupData = popups.optJSONObject(i);
                if (popupData != null) {
                    int type = popupData.optInt("type");
                    if (type == 1) {
                        this.type1Popup = new DialogModel();
                        this.type1Popup.fromJson(popupData);
                    } else if (type == 2) {
                        this.type2Popup = new BubbleModel();
                        this.type2Popup.fromJson(popupData);
                    } else if (type == 3) {
                        this.type3Popup = new AlertPopup();
                        this.type3Popup.parse(popupData);
                    } else if (type == 4) {
                        this.type4Popup = new PopupItem();
                        this.type4Popup.parse(popupData);
                    } else if (type == 5) {
                        this.type5Popup = new PopupFive();
                        this.type5Popup.parse(popupData);
                    } else if (type == 6) {
                        this.type6Popup = new FaceVerifyNoticeInfo();
                        this.type6Popup.parse(popupData);
                    } else if (type == 7) {
                        this.type7Popup = new FaceVerifyInfo();
                        this.type7Popup.parse(popupData);
                    }
                }
            }
        }

        JSONArray countdown = data.optJSONArray("countdown");
        // Countdown is created only for a non-empty array; otherwise the field stays null.
        if (countdown != null && countdown.length() > 0) {
            this.countdown = new Countdown();
            this.countdown.parseCountdown(countdown);
        }

        JSONObject offline = data.optJSONObject("offline");
        // Only support dialog by far.
        if (offline != null && offline.optInt("type") == 1) {
            this.offlinePopup = new DialogModel();
            this.offlinePopup.fromJson(offline);
        }

        JSONObject otherPopups = data.optJSONObject("other_popups");
        // Created even when other_popups is absent, so the map is never null after parse.
        this.otherPopups = new HashMap<>();
        if (otherPopups != null) {
            Iterator<String> others = otherPopups.keys();
            while (others.hasNext()) {
                String key = others.next();
                JSONObject popupData = otherPopups.optJSONObject(key);
                if (popupData == null) {
                    continue;
                }
                int type = popupData.optInt("type");
                Object stored;
                // The numbering differs from pop_config. Here type 1 builds PopupFour, type 5
                // builds DialogModel, and type 8 exists only in this map.
                if (type == 1) {
                    stored = new PopupFour();
                    ((PopupFour) stored).fromJson(popupData);
                } else if (type == 2) {
                    stored = new BubbleModel();
                    ((BubbleModel) stored).fromJson(popupData);
                } else if (type == 3) {
                    stored = new AlertPopup();
                    ((AlertPopup) stored).parse(popupData);
                } else if (type == 4) {
                    stored = new PopupItem();
                    ((PopupItem) stored).parse(popupData);
                } else if (type == 5) {
                    stored = new DialogModel();
                    ((DialogModel) stored).fromJson(popupData);
                } else if (type == 6) {
                    stored = new FaceVerifyNoticeInfo();
                    ((FaceVerifyNoticeInfo) stored).parse(popupData);
                } else if (type == 7) {
                    stored = new FaceVerifyInfo();
                    ((FaceVerifyInfo) stored).parse(popupData);
                } else if (type == 8) {
                    stored = new FaceVerifyAccountInfo();
                    ((FaceVerifyAccountInfo) stored).parse(popupData);
                } else {
                    // ignore unknown types
                    continue;
                }

                this.otherPopups.put(key, stored);
            }
        }
        // Add type1 popup to otherPopups if not exists
        if (type1Popup != null && !TextUtils.isEmpty(type1Popup.popupId)) {
            if (!this.otherPopups.containsKey(type1Popup.popupId)) {
                this.otherPopups.put(type1Popup.popupId, type1Popup);
            }
        }
        if (type2Popup != null && !TextUtils.isEmpty(type2Popup.popupId)) {
            if (!this.otherPopups.containsKey(type2Popup.popupId)) {
                this.otherPopups.put(type2Popup.popupId, type2Popup);
            }
        }
        if (type3Popup != null && !TextUtils.isEmpty(type3Popup.popupId)) {
            if (!this.otherPopups.containsKey(type3Popup.popupId)) {
                this.otherPopups.put(type3Popup.popupId, type3Popup);
            }
        }
    }

    /**
     * Bubble popups scheduled by moment. moments keeps parse order, duplicates included.
     * popupsByMoment holds one model per moment, so two items with the same moment list it twice
     * and the map keeps the later one.
     */
    public static class Countdown {
        public SparseArray<BubbleModel> popupsByMoment;
        public List<Integer> moments;

        {
            // Set in an instance initializer so both collections exist even when no item matches.
            this.popupsByMoment = new SparseArray<>();
            this.moments = new ArrayList<>();
        }

        private void parseCountdown(JSONArray jsonArray) {
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                JSONObject item = jsonArray.optJSONObject(i);
                // Only type 2 items are kept; an item without a moment is stored under -1.
                if (item != null && item.optInt("type") == 2) {
                    int moment = item.optInt("moment", -1);
                    BubbleModel model = new BubbleModel();
                    model.fromJson(item);
                    this.moments.add(moment);
                    this.popupsByMoment.put(moment, model);
                }
            }
        }
    }
}
