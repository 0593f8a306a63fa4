package cn.m4399.operate.video;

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

    /** Runs the main looper until the condition holds, 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
