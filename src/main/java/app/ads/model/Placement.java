/*
 * Plain data holder filled by the caller. AdReporter reports its unitId.
 */
package app.ads.model;

/**
 * One ad placement: the SDK's unit id and the params checked by BaseAdapter.isCached.
 */
public class Placement {
    public String unitId;
    public String params;
}
