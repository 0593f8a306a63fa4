/*
 * Configured through setter-style calls, after which launch builds one Intent. A scheme takes
 * priority over a router route, and a route takes priority over the package's launch Intent.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens another app: the game center's home or a game's detail page (through the game center's
 * router action), a mini game, a scheme or just the app of the package.
 * The code names no Intent extras for the detail type, the "from" text, the mini game id or the
 * back text, so they are not sent.
 */
public class AppLauncher {
    private String routerUrl;
    private int gameId;
    private String scheme;
    private String packageName;
    private boolean newTask;

    public void toGameBox() {
        // Clearing the route makes launch fall back to the package's launch Intent, unless a
        // scheme is set.
        routerUrl = null;
    }

    public void toGameDetail(int gameId, int type, String from) {
        // Setting a route makes launch send the router action with the routerUrl and game_id
        // extras. The type and from arguments are dropped.
        routerUrl = "gamedetail/activity";
        this.gameId = gameId;
    }

    public void toMiniGame(String miniGameId, String packageName) {
        // Only the package is kept. launch then opens that package's launch Intent unless a scheme
        // or a route is set.
        this.packageName = packageName;
    }

    public void toScheme(String scheme) {
        this.scheme = scheme;
    }

    public void packageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * The back text is accepted and dropped.
     */
    public void backText(String backText) {
    }

    public void newTask(boolean newTask) {
        this.newTask = newTask;
    }

    /**
     * Starts the app; throws (ActivityNotFoundException and the like) when nothing answers.
     */
    public void launch(Activity activity) {
        Intent intent;
        if (scheme != null) {
            // With a null package, setPackage leaves the Intent open to any app that handles the
            // scheme.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme)).setPackage(packageName);
        } else if (routerUrl != null) {
            intent = new Intent("com.m4399.gamecenter.action.ROUTER").setPackage(packageName);
            intent.putExtra("routerUrl", routerUrl);
            intent.putExtra("game_id", gameId);
        } else {
            // getLaunchIntentForPackage returns null when the package has no launcher Activity or
            // is not installed. That case is turned into an IllegalStateException.
            intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                throw new IllegalStateException("No launch activity in " + packageName);
            }
        }
        if (newTask) {
            // The target starts in a new task instead of joining the caller's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }
}
