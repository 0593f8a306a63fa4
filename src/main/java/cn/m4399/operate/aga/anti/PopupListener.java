/*
 * Lets PopupManager hand popups back to its owner, which decides how to show each one. Every call
 * carries the map of the other popups.
 */
package cn.m4399.operate.aga.anti;

import java.util.Map;

import cn.m4399.operate.AlertPopup;
import cn.m4399.operate.BubbleModel;
import cn.m4399.operate.DialogModel;
import cn.m4399.operate.PopupItem;

/**
 * Hears the popups that PopupManager passes on (each with the map of other popups by id) and
 * the end of a popup chain.
 */
interface PopupListener {
    void onAlert(AlertPopup popup, Map<String, Object> popups);

    void onBubble(BubbleModel bubble, Map<String, Object> popups);

    void onDialog(DialogModel dialog, Map<String, Object> popups);

    void onPopupItem(PopupItem item, Map<String, Object> popups);

    /**
     * AntiAddiction uses this call to clear its popup gate.
     */
    void onExit(Map<String, Object> popups);
}
