/*
 * Turns a builder of options into the library's state. Options collects values through chained
 * setters, and init wraps them in a GameConfig and stores it with the Application context in
 * AppContext. Calling init again replaces both. Only four settings are stored as fields. The other
 * setters accept their argument and return the builder unchanged.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import cn.m4399.operate.GameConfig;

/**
 * The game's first call: Setup.init(new Setup.Options(context).gameKey(..)...) keeps the
 * Application context and the game's options in AppContext.
 */
public class Setup {

    public static void init(Options options) {
        // getApplicationContext keeps the stored context from tying up any activity that was
        // passed in. It also lets AppContext's cast to Application hold.
        AppContext.getInstance().init(options.context.getApplicationContext(), new GameConfig(options));
    }

    /**
     * The library keeps the game key, debug switch, orientation and full screen; the version,
     * names, theme and animations that the game-box page passes when it runs the setup again
     * are taken and not kept.
     */
    public static class Options {
        final Context context;
        public String gameKey;
        public boolean debug;
        /** ActivityInfo.SCREEN_ORIENTATION_*; by default the one the context is in. */
        public int orientation;
        public boolean fullScreen;

        public Options(Context context) {
            this.context = context;
            // Only a landscape configuration maps to SCREEN_ORIENTATION_LANDSCAPE. Portrait,
            // square and undefined configurations all default to portrait.
            orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        public Options gameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        public Options debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Options orientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Options fullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }

        /**
         * From here down each setter stores nothing and only returns this. A caller can chain them
         * without any effect on the stored options.
         */
        public Options versionName(String versionName) {
            return this;
        }

        public Options versionCode(int versionCode) {
            return this;
        }

        public Options sdkName(String sdkName) {
            return this;
        }

        public Options buildType(String buildType) {
            return this;
        }

        public Options module(String module) {
            return this;
        }

        public Options theme(int theme) {
            return this;
        }

        public Options enterAnim(int enterAnim) {
            return this;
        }

        public Options exitAnim(int exitAnim) {
            return this;
        }

        public Options popEnterAnim(int popEnterAnim) {
            return this;
        }

        public Options popExitAnim(int popExitAnim) {
            return this;
        }

        public Options animStyle(int animStyle) {
            return this;
        }

        public Options recovered(boolean recovered) {
            return this;
        }
    }
}
