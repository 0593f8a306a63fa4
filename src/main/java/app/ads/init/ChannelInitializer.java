/*
 * Initializes an AdChannel with the app context for each map key equal to "1", "3" or "5", getting
 * it from AdSdkFactory by the config's own channel field; a channel the factory cannot build is
 * skipped.
 */
package app.ads.init;

import app.ads.core.AdSdk;
import app.ads.init.channel.AdChannel;
import app.ads.model.ChannelConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 广告渠道sdk初始化
 */

public class ChannelInitializer {

    private static List<String> supportedChannels = Arrays.asList("1", "3", "5");

    public static void initAll(Map<String, ChannelConfig> standbys) {
        for (String channel : standbys.keySet()) {
            if (supportedChannels.contains(channel)) {
                ChannelConfig config = standbys.get(channel);
                AdChannel adChannel = AdSdkFactory.getInstance().createChannel(config);
                if (adChannel != null) {
                    adChannel.init(AdSdk.getContext(), config);
                }
            }
        }
    }

}
