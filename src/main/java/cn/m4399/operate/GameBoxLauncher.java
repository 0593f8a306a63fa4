/*
 * Builds an Intent for the game center app and starts it. Each open or route call sets the target
 * page and adds that page's extras to one shared bundle; launch then sends them. With no page set,
 * the app's launch intent is used. If the app is missing or nothing resolves the intent, launch
 * only logs a warning. Callers must pick a page before calling launch.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.Logger;

/**
 * Opens a page of the game center app through its router action, as comment/GameBoxActivity
 * does: extra "routerUrl" names the page, "game_id" the game, and each open call adds the
 * page's own extras. Without a page (init, openHome) the app opens on its start page. The code
 * gives no route names for these pages; each is named after its target (circle, gift ...).
 */
public class GameBoxLauncher {
    private static final String PACKAGE = "com.m4399.gamecenter";
    private static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";

    /**
     * One bundle for the whole launcher; nothing shown ever clears it, so extras from every
     * earlier call go with each launch.
     */
    private final Bundle extras = new Bundle();
    /**
     * Null selects the app's own launch intent in launch; any other value becomes the "routerUrl"
     * extra.
     */
    private String route;

    /** The app's start page. */
    public void init() {
        // Only the route is reset; extras already put stay in the bundle.
        route = null;
    }

    public void openHome() {
        init();
    }

    public void openCircle() {
        route = "circle";
    }

    public void openStrategy() {
        route = "strategy";
    }

    public void openDynamic() {
        route = "dynamic";
    }

    public void openWebsite() {
        route = "website";
    }

    public void openGift(int giftBoxId) {
        route = "gift";
        extras.putInt("gift_box_id", giftBoxId);
    }

    public void openPostDetail(int postId, int postBoardId, String from) {
        route = "post";
        extras.putInt("post_id", postId);
        extras.putInt("post_board_id", postBoardId);
        extras.putString("from", from);
    }

    public void openPostCoupon(String couponId) {
        route = "coupon";
        extras.putString("coupon_id", couponId);
    }

    public void setCouponId(String couponId) {
        openPostCoupon(couponId);
    }

    public void openGameBoxActivity(int id, String url) {
        route = "activity";
        extras.putInt("activity_id", id);
        extras.putString("url", url);
    }

    public void setActivityPage(int id, String url) {
        openGameBoxActivity(id, url);
    }

    public void setToolTitle(String title) {
        extras.putString("tool_title", title);
    }

    public void setToolName(String name) {
        extras.putString("tool_name", name);
    }

    public void openTool(int id, String title, String name) {
        route = "tool";
        extras.putInt("tool_id", id);
        // Reuses the setters, so openTool writes the same "tool_title" and "tool_name" keys that
        // setToolTitle and setToolName write.
        setToolTitle(title);
        setToolName(name);
    }

    /** A route of the server's config (a popup link's code and extra). */
    public void route(int code, String extra, String from) {
        // The server's code and extra are passed through unchanged; "from" shares its key with
        // openPostDetail's, so the last value written wins.
        route = "route";
        extras.putInt("code", code);
        extras.putString("extra", extra);
        extras.putString("from", from);
    }

    /** Starts the page; without the game center app nothing opens. */
    public void launch(Activity activity) {
        Intent intent;
        if (route == null) {
            // getLaunchIntentForPackage gives null when the package is not installed; the null
            // check below covers that case.
            intent = activity.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        } else {
            // setPackage limits the router action to the game center app, so no other app can
            // receive it.
            intent = new Intent(ACTION_ROUTER).setPackage(PACKAGE);
            intent.putExtra("routerUrl", route);
            // The game id is read from the account provider's config at launch time, not at the
            // open call.
            intent.putExtra("game_id", AccountProvider.getInstance().getConfig().game.id);
            // Bundle extras are added after routerUrl and game_id, so a bundle key of the same
            // name would replace them.
            intent.putExtras(extras);
        }
        // Checking before starting avoids the exception startActivity throws when nothing handles
        // the intent.
        if (intent == null || !ActivityChecker.canResolve(intent)) {
            Logger.warn("No game center app for page %s", route);
            return;
        }
        activity.startActivity(intent);
    }
}
