/*
 * Pairs a placement with an enabled flag; the no-argument constructor leaves enabled false and
 * placement null.
 */
package app.ads.reflect;

import app.ads.model.Placement;

public class PlacementHolder {
    protected boolean enabled;
    protected Placement placement;

    public PlacementHolder() {
    }

    public PlacementHolder(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPlacement(Placement placement) {
        this.placement = placement;
    }
}
