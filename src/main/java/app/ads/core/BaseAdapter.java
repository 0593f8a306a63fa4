/*
 * Gives every ad adapter one shared test of whether a placement's params mark an ad as cached.
 */
package app.ads.core;

/**
 * Base of the ad adapters: a placement whose params name an ad already cached is not loaded again.
 */
public abstract class BaseAdapter {

    /**
     * Params hold the key of the ad cached for the placement, or nothing.
     */
    protected boolean isCached(String params) {
        // Null and empty both count as not cached, while any non-empty text, such as "k", counts
        // as cached.
        return params != null && params.length() > 0;
    }
}
