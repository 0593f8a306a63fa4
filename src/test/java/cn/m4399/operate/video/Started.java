/*
 * Brings up the library as a game does. The constructor starts the stub server, routes ApiRequest
 * to it through HOST_PROPERTY, launches GameActivity and waits until AccountProvider reports it is
 * initialized, and stop undoes the property and the server. Tests then use the server and game
 * fields, with take and waitFor to step the Robolectric main looper while background work
 * finishes, and resolve to make an intent answerable.
 */
package cn.m4399.operate.video;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.example.GameActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Setup;
import cn.m4399.operate.support.network.ApiRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library started as a game starts it, against the stand-in server, for the recording tests.
 */
public class Started {
    public final StubServer server;
    public final GameActivity game;

    public Started() throws Exception {
        server = StubServer.start();
        // Set before the activity is built, so any request made during its launch already goes to
        // the stub server.
        System.setProperty(ApiRequest.HOST_PROPERTY, server.baseUrl());
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        waitFor(AccountProvider.getInstance()::isInitialized);
    }

    public void stop() {
        System.clearProperty(ApiRequest.HOST_PROPERTY);
        server.stop();
    }

    /** Starts the library again from the game's Activity for another game key; the list gets what the start's callback hears. */
    public List<Result<ProviderConfig>> restart(String gameKey) {
        // The start's callback may run later as the looper is idled, so the returned list can
        // still be empty when this method returns.
        List<Result<ProviderConfig>> heard = new ArrayList<>();
        Setup.init(new Setup.Options(game).gameKey(gameKey).debug(true));
        AccountProvider.getInstance().start(game, heard::add);
        return heard;
    }

    /** The next request on path, running the main looper while it waits (5 s at most). */
    public StubServer.Request take(String path) throws InterruptedException {
        // 500 rounds of a 10 ms server wait plus a looper idle give the 5 s bound. Unlike waitFor,
        // it returns null instead of failing when nothing comes.
        for (int i = 0; i < 500; i++) {
            StubServer.Request request = server.take(path, 10);
            if (request != null) {
                return request;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    /** Lets the activity named answer the intent, in the intent's package. */
    public void resolve(Intent intent, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = intent.getPackage();
        info.activityInfo.name = activity;
        // Registered on the shadow package manager, so lookups for this intent find the named
        // activity.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds returns at once.
        // After 1000 rounds of 10 ms, the final assertTrue fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
