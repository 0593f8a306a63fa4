/*
 * Base for strategies that walk a PlacementConfig's placements in round-robin order, leaving the
 * load of each placement to subclasses. next advances index and wraps to 0 once it reaches count,
 * so with 3 placements successive calls load indices 1, 2, 0, 1. loadAt does nothing when the list
 * is null or empty. The paused flag is only stored and reported here.
 */
package app.ads.reflect;

import app.ads.model.Placement;
import app.ads.model.PlacementConfig;
import app.ads.util.AdLog;

import java.util.List;

public abstract class AbstractStrategy {

    protected int index = 0;
    protected int offset = 0;
    protected int count = 0;

    protected boolean paused = false;

    protected PlacementConfig config;
    protected List<Placement> placements;

    public AbstractStrategy(PlacementConfig config) {
        this.config = config;
        if (config != null) {
            placements = config.placements;
            // count is taken once here, so next keeps wrapping by the size at construction.
            count = placements.size();
        }
    }

    protected boolean hasPlacements() {
        return placements != null && !placements.isEmpty();
    }

    public boolean isPaused() {
        return paused;
    }

    protected void loadAt(int index) {
        if (hasPlacements()) {
            Placement placement = placements.get(index);
            AdLog.debug("strategy", "index className =" + placement + ", index =" + index);
            loadPlacement(placement);
        }
    }

    protected abstract void loadPlacement(Placement placement);

    protected void next() {
        index++;
        if (index >= count) {
            index = 0;
        }
        loadAt(index);
    }

    protected void resume() {
        paused = false;
    }

    protected void pause() {
        paused = true;
    }
}
