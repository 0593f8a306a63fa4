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
        AppContext.getInstance().init(options.context.getApplicationContext(), new GameConfig(options));
    }

    public static class Options {
        final Context context;
        public String gameKey;
        public boolean debug;
        /** ActivityInfo.SCREEN_ORIENTATION_*; by default the one the context is in. */
        public int orientation;
        public boolean fullScreen;
        String versionName, sdkName, buildType, module;
        int versionCode, theme, enterAnim, exitAnim, popEnterAnim, popExitAnim, animStyle;
        boolean recovered;

        public Options(Context context) {
            this.context = context;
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

        public Options versionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public Options versionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Options sdkName(String sdkName) {
            this.sdkName = sdkName;
            return this;
        }

        public Options buildType(String buildType) {
            this.buildType = buildType;
            return this;
        }

        public Options module(String module) {
            this.module = module;
            return this;
        }

        public Options theme(int theme) {
            this.theme = theme;
            return this;
        }

        public Options enterAnim(int enterAnim) {
            this.enterAnim = enterAnim;
            return this;
        }

        public Options exitAnim(int exitAnim) {
            this.exitAnim = exitAnim;
            return this;
        }

        public Options popEnterAnim(int popEnterAnim) {
            this.popEnterAnim = popEnterAnim;
            return this;
        }

        public Options popExitAnim(int popExitAnim) {
            this.popExitAnim = popExitAnim;
            return this;
        }

        public Options animStyle(int animStyle) {
            this.animStyle = animStyle;
            return this;
        }

        /** Set when a page re-runs the setup after finding the library's state lost. */
        public Options recovered(boolean recovered) {
            this.recovered = recovered;
            return this;
        }
    }
}
