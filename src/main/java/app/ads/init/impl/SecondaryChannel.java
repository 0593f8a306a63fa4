/*
 * Marker subclass for channel "5". Its private constructor leaves creation to reflection.
 */
package app.ads.init.impl;

import app.ads.init.channel.AdChannel;

/**
 * Channel "5": the second ad SDK (UnifiedBannerAdapter).
 */
public class SecondaryChannel extends AdChannel {
    private SecondaryChannel() {
    }
}
