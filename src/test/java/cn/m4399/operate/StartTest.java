/*
 * Follows the start that Started performs by creating the game's Activity. It checks the config
 * request that start sends, the AppContext and provider state afterwards, and how the served game
 * JSON maps into ProviderConfig. It also checks observer notification on logout, and a second
 * start with an unknown game key that fails. Started is made fresh per test and stopped
 * afterwards, and its server records each request for take to return.
 */
package cn.m4399.operate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.example.GameActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.stub.ConfigHandler;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Setup;
import cn.m4399.operate.video.Started;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The start (Setup.init, then the provider's start from the game's Activity). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String PATH = "/openapiv2/config-index.html";
    private Started started;

    @Before
    public void setUp() throws Exception {
        started = new Started();
    }

    @After
    public void tearDown() {
        started.stop();
    }

    @Test
    public void startLoadsTheGameConfigOrStaysUninitialized() throws Exception {
        AccountProvider provider = AccountProvider.getInstance();

        // The game's Activity started the library.
        StubServer.Request request = started.server.take(PATH, 5000);
        // Setup.init ran with the game's key, debug enabled and the application as context before
        // the config request went out.
        assertEquals(GameActivity.GAME_KEY, AppContext.getInstance().getConfig().getGameKey());
        assertTrue(AppContext.getOptions().isDebugEnabled());
        assertSame(RuntimeEnvironment.getApplication(), AppContext.getContext());
        assertEquals(GameActivity.GAME_KEY, request.params.get("game_key"));
        assertEquals(provider.getDeviceId(), request.params.get("device"));
        // The provider keeps the Activity the start was run from.
        assertSame(started.game, provider.getActivity());

        // Each section is compared with the JSON the server serves for this key, so the asserts
        // follow that data rather than fixed values.
        JSONObject served = ConfigHandler.GAMES.get(GameActivity.GAME_KEY);
        ProviderConfig config = provider.getConfig();
        assertEquals(served.getJSONObject("game").getString("id"), config.game.id);
        assertEquals(served.getJSONObject("client").getString("clientId"), config.client.clientId);
        assertEquals(served.getJSONObject("gameBox").getInt("postBoardId"), config.gameBox.postBoardId);
        assertEquals(served.getJSONObject("login").getBoolean("webLogin"), config.login.webLogin);
        assertEquals(served.getJSONObject("activationPrompt").getString("message"), config.activationPrompt.message);
        assertEquals(served.getJSONObject("userCenter").getString("url"), config.userCenter.url);

        // An observer hears the user change.
        final AtomicReference<Object> heard = new AtomicReference<>();
        // registerObserver takes a java.util.Observer. logout notifies it with the provider's
        // current UserModel as the argument.
        provider.registerObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                heard.set(arg);
            }
        });
        provider.logout();
        assertTrue(heard.get() instanceof UserModel);
        assertSame(provider.getUser(), heard.get());
        assertFalse(provider.isLoggedIn());
        // After logout the user is no longer logged in, but the udid is still set.
        assertNotNull(provider.getUdid());

        // A key the server doesn't know: the config request fails and the provider is not initialized.
        Setup.init(new Setup.Options(RuntimeEnvironment.getApplication()).gameKey("no-such-game"));
        // Holds the callback's result so waitFor can poll it after the new start with an unknown
        // key.
        final AtomicReference<Result<ProviderConfig>> failed = new AtomicReference<>();
        provider.start(Robolectric.buildActivity(GameActivity.class).get(), new Callback<ProviderConfig>() {
            @Override
            public void onResult(Result<ProviderConfig> result) {
                failed.set(result);
            }
        });
        // The failure arrives only through the callback, so the test waits for it before checking
        // the provider.
        Started.waitFor(() -> failed.get() != null);
        assertFalse(failed.get().isSuccess());
        assertFalse(provider.isInitialized());
        // The server saw the unknown key as game_key, so the failure came from its answer and not
        // from a request that was never sent.
        assertEquals("no-such-game", started.server.take(PATH, 5000).params.get("game_key"));
    }
}
