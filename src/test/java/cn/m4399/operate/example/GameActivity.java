/*
 * Shows the order a game starts the SDK in: Setup.init with its key and debug on, then
 * AccountProvider.start from the game's Activity, which answers through the callback. The callback
 * prints the provider's state even on failure. Only on success does it read the ProviderConfig
 * holding the game, client and user-center settings. Tests compare request parameters and page
 * info against the public key.
 */
package cn.m4399.operate.example;

import android.app.Activity;
import android.os.Bundle;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Setup;

/**
 * A game's part of the start: Setup.init with the game's options, then the provider's start
 * from the game's Activity. Prints what the start gave.
 */
public class GameActivity extends Activity {
    public static final String GAME_KEY = "game-example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Setup.init(new Setup.Options(this).gameKey(GAME_KEY).debug(true));
        AccountProvider.getInstance().start(this, new Callback<ProviderConfig>() {
            @Override
            public void onResult(Result<ProviderConfig> result) {
                // The singleton is read again inside the callback, so it shows the provider as it
                // stands after the start.
                AccountProvider provider = AccountProvider.getInstance();
                System.out.println("start: " + result + ", initialized " + provider.isInitialized()
                        + ", device " + provider.getDeviceId());
                // data() is read only when the result succeeded.
                if (result.isSuccess()) {
                    ProviderConfig config = result.data();
                    System.out.println("game " + config.game.key + " id " + config.game.id
                            + ", client " + config.client.clientId + ", user center " + config.userCenter.url);
                }
            }
        });
    }
}
