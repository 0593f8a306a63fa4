/*
 * Checks that initAll, given a config map after AdSdk.init has received the Robolectric
 * application, leaves AdSdkFactory able to build channels. Ids "1" and "5" yield a PrimaryChannel
 * and a SecondaryChannel that hold that application and the very config object passed in. Ids "3"
 * and "9", and a null config, yield null. AdSdk.init runs first, so the application the asserts
 * compare against is already in place.
 */
package app.ads.init.channel;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import app.ads.core.AdSdk;
import app.ads.init.AdSdkFactory;
import app.ads.init.ChannelInitializer;
import app.ads.init.impl.PrimaryChannel;
import app.ads.init.impl.SecondaryChannel;
import app.ads.model.ChannelConfig;

/** ChannelInitializer.initAll creates the channels through AdSdkFactory and inits them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelInitializerTest {

    /**
     * Builds a config whose only set field is channel, so the factory's choice can rest on nothing
     * else set here.
     */
    private static ChannelConfig config(String channel) {
        ChannelConfig config = new ChannelConfig();
        config.channel = channel;
        return config;
    }

    @Test
    public void initAll() {
        Application app = RuntimeEnvironment.getApplication();
        AdSdk.init(app);
        // LinkedHashMap keeps insertion order, so initAll sees the ids in the order 1, 3, 5, 9.
        Map<String, ChannelConfig> configs = new LinkedHashMap<>();
        for (String id : new String[]{"1", "3", "5", "9"}) {
            configs.put(id, config(id));
        }
        ChannelInitializer.initAll(configs);

        AdSdkFactory factory = AdSdkFactory.getInstance();
        AdChannel primary = factory.createChannel(configs.get("1"));
        assertTrue(primary instanceof PrimaryChannel);
        assertSame(app, primary.context);
        // assertSame, not assertEquals: the channel must hold the config instance from the map,
        // not a copy.
        assertSame(configs.get("1"), primary.config);
        AdChannel secondary = factory.createChannel(configs.get("5"));
        assertTrue(secondary instanceof SecondaryChannel);
        assertSame(app, secondary.context);
        assertSame(configs.get("5"), secondary.config);

        // Ids 3 and 9 also went through initAll, yet no channel is expected for them, and a null
        // config gives null rather than an exception.
        assertNull(factory.createChannel(configs.get("3")));
        assertNull(factory.createChannel(configs.get("9")));
        assertNull(factory.createChannel(null));
    }
}
