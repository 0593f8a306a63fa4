/*
 * Holds the single AppContext instance that the rest of the library reads through static getters,
 * many of them aliases of each other. Setup.init calls init to store the Application and the
 * GameConfig, and release drops only the config. commonParams reads the config, so it throws
 * before init or after release.
 */
package cn.m4399.operate.support;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.GameConfig;
import cn.m4399.operate.Platform;
import cn.m4399.operate.provider.AccountProvider;

/**
 * The library's state from Setup.init: the Application context and the game's options.
 * Before Setup.init (and after release) the options are null.
 */
public class AppContext {
    private static final AppContext INSTANCE = new AppContext();

    private final Platform platform = new Platform();
    private Application application;
    private GameConfig config;

    void init(Context context, GameConfig config) {
        // The cast needs an Application. Setup.init passes getApplicationContext(), which on
        // Android is the Application.
        this.application = (Application) context;
        this.config = config;
    }

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public static AppContext instance() {
        return INSTANCE;
    }

    public static Context getContext() {
        return INSTANCE.application;
    }

    public static Context get() {
        return INSTANCE.application;
    }

    public static Application application() {
        return INSTANCE.application;
    }

    public static GameConfig getOptions() {
        return INSTANCE.config;
    }

    public GameConfig getConfig() {
        return config;
    }

    public GameConfig options() {
        return config;
    }

    public static View inflate(int layout) {
        // Inflating with a null parent means the layout root's layout params are applied only once
        // the view is added to a parent.
        return LayoutInflater.from(INSTANCE.application).inflate(layout, null);
    }

    public static Environment environment() {
        // Returns a new Environment on each call, and each one reads the http.agent property
        // again.
        return new Environment();
    }

    /** The face-verify platform; the code names none of its values, so they stay blank. */
    public Platform platform() {
        return platform;
    }

    /** The parameters every report carries: the device id and the game key. */
    public ParamMap<String, String> commonParams() {
        // Builds a fresh map on each call, so callers may add their own parameters without
        // affecting other reports.
        return new ParamMap<String, String>()
                .append("device", AccountProvider.getInstance().getDeviceId())
                .append("game_key", config.getGameKey());
    }

    /** Drops the game's options: the library needs Setup.init again. */
    public void release() {
        config = null;
    }

    public void shutdown() {
        release();
    }

    /** userAgent: the one the library's requests go out with (the system's http.agent). */
    public static class Environment {
        public final String userAgent = System.getProperty("http.agent");
    }
}
