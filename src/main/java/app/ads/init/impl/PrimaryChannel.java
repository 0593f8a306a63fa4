/*
 * Marker subclass for channel "1". Its private constructor leaves creation to reflection.
 */
package app.ads.init.impl;

import app.ads.init.channel.AdChannel;

/**
 * Channel "1": the first ad SDK (TtBannerAdapter).
 */
public class PrimaryChannel extends AdChannel {
    private PrimaryChannel() {
    }
}
