package cn.m4399.operate.video;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import cn.m4399.operate.example.GameActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.stub.StubServer;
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
        System.setProperty(ApiRequest.HOST_PROPERTY, server.baseUrl());
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        waitFor(AccountProvider.getInstance()::isInitialized);
    }

    public void stop() {
        System.clearProperty(ApiRequest.HOST_PROPERTY);
        server.stop();
    }

    /** The next request on path, running the main looper while it waits (5 s at most). */
    public StubServer.Request take(String path) throws InterruptedException {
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
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
