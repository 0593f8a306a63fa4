/*
 * Plain holder of one channel's settings, handed to AdChannel.init.
 */
package app.ads.model;

/**
 * Set-up of one ad channel; channel is its id ("1", "5" ...).
 */
public class ChannelConfig {
    public String channel;
}
