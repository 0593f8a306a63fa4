/*
 * Drives AbstractStrategy through a subclass that only records the unit ids it is asked to load,
 * so the rotation order can be compared as a list. The second test makes ReflectiveCache concrete
 * with an empty anonymous subclass and has it create PrimaryChannel from its class name. It then
 * checks PlacementHolder's two constructors and setPlacement.
 */
package app.ads.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ads.init.channel.AdChannel;
import app.ads.init.impl.PrimaryChannel;
import app.ads.model.Placement;
import app.ads.model.PlacementConfig;

/** Placement rotation, the reflective cache and PlacementHolder. */
@RunWith(RobolectricTestRunner.class)
public class StrategyAndCacheTest {

    /**
     * Records each load instead of loading, so the test sees the exact order in which the base
     * class walks the placements.
     */
    private static class Strategy extends AbstractStrategy {
        final List<String> loaded = new ArrayList<>();

        Strategy(PlacementConfig config) {
            super(config);
        }

        @Override
        protected void loadPlacement(Placement placement) {
            loaded.add(placement.unitId);
        }
    }

    private static Placement placement(String unitId) {
        Placement placement = new Placement();
        placement.unitId = unitId;
        return placement;
    }

    @Test
    public void strategyRotates() {
        PlacementConfig config = new PlacementConfig();
        config.placements = Arrays.asList(placement("a"), placement("b"), placement("c"));
        Strategy strategy = new Strategy(config);
        // loadAt(0) loads "a". Four next() calls then give b, c, a wrapped round, and b: five
        // loads from a three-item list.
        strategy.loadAt(0);
        for (int i = 0; i < 4; i++) {
            strategy.next();
        }
        assertEquals(Arrays.asList("a", "b", "c", "a", "b"), strategy.loaded);

        // pause and resume only flip the state that isPaused reports here; loading is not checked
        // while paused.
        strategy.pause();
        assertTrue(strategy.isPaused());
        strategy.resume();
        assertFalse(strategy.isPaused());

        // A null config must not throw, and loadAt and next are expected to load nothing.
        Strategy empty = new Strategy(null);
        empty.loadAt(0);
        empty.next();
        assertTrue(empty.loaded.isEmpty());
    }

    @Test
    public void cacheAndHolder() throws Exception {
        ReflectiveCache<AdChannel> cache = new ReflectiveCache<AdChannel>() {
        };
        String name = PrimaryChannel.class.getName();
        AdChannel first = cache.getOrCreate("1", name, AdChannel.class);
        assertTrue(first instanceof PrimaryChannel);
        // The same key "1" returns the cached instance. Key "2" with the same class name gives a
        // new one, so entries are keyed by the first argument, not by the class.
        assertSame(first, cache.getOrCreate("1", name, AdChannel.class));
        assertNotSame(first, cache.getOrCreate("2", name, AdChannel.class));

        // The no-arg holder starts disabled. The boolean constructor sets enabled, and
        // setPlacement keeps the given object itself.
        assertFalse(new PlacementHolder().enabled);
        PlacementHolder holder = new PlacementHolder(true);
        Placement placement = placement("a");
        holder.setPlacement(placement);
        assertTrue(holder.enabled);
        assertSame(placement, holder.placement);
    }
}
