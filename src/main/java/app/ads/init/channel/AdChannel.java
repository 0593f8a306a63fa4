/*
 * Common base for one ad network's set-up. It holds the context and channel config that init
 * stores.
 */
package app.ads.init.channel;

import android.content.Context;

import app.ads.model.ChannelConfig;

/**
 * One ad network's set-up; AdSdkFactory creates the subclasses by reflection.
 */
public abstract class AdChannel {
    protected Context context;
    protected ChannelConfig config;

    /**
     * Only stores both values for subclasses to read, so both fields are null until this runs.
     */
    public void init(Context context, ChannelConfig config) {
        this.context = context;
        this.config = config;
    }
}
