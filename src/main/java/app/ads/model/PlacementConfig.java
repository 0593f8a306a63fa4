/*
 * Plain holder of the placement list, which is null until it is set.
 */
package app.ads.model;

import java.util.List;

/**
 * The placements a strategy rotates through.
 */
public class PlacementConfig {
    public List<Placement> placements;
}
