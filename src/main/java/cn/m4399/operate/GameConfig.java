/*
 * Holds the game's startup options as copied from Setup.Options at construction. Fields are final,
 * so the config never changes afterwards. Several getters are aliases returning the same field.
 * Orientation is kept as a raw ActivityInfo constant; isLandscape and isPortrait classify it.
 */
package cn.m4399.operate;

import android.content.pm.ActivityInfo;

import cn.m4399.operate.support.Setup;

/**
 * The game's own options, as given to Setup.init: game key, debug switch, orientation and
 * full screen.
 */
public class GameConfig {
    public final String gameKey;
    public final boolean sdkDebug;
    private final int orientation;
    private final boolean fullScreen;

    /**
     * Values are copied once; later changes to the Options object do not reach this config.
     */
    public GameConfig(Setup.Options options) {
        gameKey = options.gameKey;
        sdkDebug = options.debug;
        orientation = options.orientation;
        fullScreen = options.fullScreen;
    }

    public String getGameKey() {
        return gameKey;
    }

    public String gameKey() {
        return gameKey;
    }

    public boolean isDebugEnabled() {
        return sdkDebug;
    }

    /** One of the ActivityInfo.SCREEN_ORIENTATION_* values. */
    public int getOrientation() {
        return orientation;
    }

    public int orientation() {
        return orientation;
    }

    public boolean isLandscape() {
        // Only the four landscape constants count; sensor, unspecified and any other value fall to
        // portrait.
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
    }

    public boolean isPortrait() {
        // The plain complement, so SCREEN_ORIENTATION_UNSPECIFIED or SENSOR also report portrait.
        return !isLandscape();
    }

    public boolean isFullScreen() {
        return fullScreen;
    }
}
