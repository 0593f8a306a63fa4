/*
 * Maps the channel id in a ChannelConfig to an AdChannel class name and builds that class
 * reflectively through its no-argument constructor, reusing the instance cached for that class
 * name. Only ids "1" and "5" are mapped. createChannel returns null for a null config, and on any
 * exception, such as the failed class lookup for an unmapped id, it logs the message and returns
 * null.
 */
package app.ads.init;

import app.ads.init.channel.AdChannel;
import app.ads.init.impl.PrimaryChannel;
import app.ads.init.impl.SecondaryChannel;
import app.ads.model.ChannelConfig;
import app.ads.util.AdLog;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 广告sdk实例化
 */

public class AdSdkFactory {
    /**
     * Weak keys: an entry can vanish once its class-name string is no longer strongly referenced
     * elsewhere, and the next call then builds a new instance.
     */
    private static Map<String, AdChannel> instanceCache = new WeakHashMap<>();
    private static Map<String, String> channelClasses = new HashMap<>();

    static {
        channelClasses.put("1", PrimaryChannel.class.getName());
        channelClasses.put("5", SecondaryChannel.class.getName());
    }

    private AdSdkFactory() {

    }

    private AdChannel getOrCreateChannel(String className) throws Exception {
        AdChannel result;
        if (instanceCache.get(className) == null) {
            result = newChannelInstance(className, AdChannel.class);
            instanceCache.put(className, result);
        } else {
            result = instanceCache.get(className);
        }
        return result;
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first loads this nested class.
     */
    private static class InstanceHolder {
        public static final AdSdkFactory INSTANCE = new AdSdkFactory();
    }

    public static AdSdkFactory getInstance() {
        return AdSdkFactory.InstanceHolder.INSTANCE;
    }

    public AdChannel createChannel(ChannelConfig config) {
        AdChannel adChannel = null;
        if (config == null) {
            return adChannel;
        }
        try {
            String className = channelClasses.get(config.channel);
            adChannel = getOrCreateChannel(className);
            AdLog.info("InitializeFactory", "InitializeSDK instantiate success channelClassName = " + className);
        } catch (Exception e) {
            AdLog.error("InitializeFactory", "InitializeSDK instantiate failed," + e.getMessage());
        }
        return adChannel;
    }

    protected AdChannel newChannelInstance(String clsName, Class<AdChannel> cls) throws Exception {
        // asSubclass throws if the named class is not an AdChannel, and setAccessible lets a
        // non-public constructor be used.
        Class<? extends AdChannel> clazz = Class.forName(clsName).asSubclass(cls);
        Constructor<? extends AdChannel> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

}
