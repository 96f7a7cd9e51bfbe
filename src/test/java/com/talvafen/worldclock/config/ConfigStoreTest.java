/*
 * Checks ConfigStore's save-and-load round trip on the app's files folder, the index behaviour of
 * moveClock, and ClockType's lookup by display name. Each test starts from load, which gives an
 * empty store while no file has been written.
 */
package com.talvafen.worldclock.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talvafen.worldclock.config.ClockConfig.ClockType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the description is set, so every other field keeps its default, which the round trip
     * checks for the second clock.
     */
    private static ClockConfig clock(String description) {
        ClockConfig clock = new ClockConfig();
        clock.setDescription(description);
        return clock;
    }

    private static List<String> descriptions(ConfigStore store) {
        List<String> names = new ArrayList<String>();
        for (ClockConfig clock : store.getClocks()) {
            names.add(clock.getDescription());
        }
        return names;
    }

    @Test
    public void savedStoreLoadsBackWithEveryField() throws Exception {
        ConfigStore store = ConfigStore.load(context);
        // No file has been saved yet, so load returns an empty store.
        assertTrue(store.getClocks().isEmpty());
        ClockConfig first = clock("New York");
        first.setType(ClockType.DIGITAL);
        first.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        first.setUseImage(true);
        // A fixed string that is only compared verbatim after reloading, trailing newline
        // included.
        first.setBase64Image("iVBORw0KGgo=\n");
        store.getClocks().add(first);
        store.getClocks().add(clock("Here"));
        // Survives the reload because the counter is serialized along with the clocks.
        store.getTopClockPosition().set(1);
        store.save();

        ConfigStore loaded = ConfigStore.load(context);

        assertEquals(1, loaded.getTopClockPosition().get());
        assertEquals(2, loaded.getClocks().size());
        ClockConfig newYork = loaded.getClocks().get(0);
        assertEquals("New York", newYork.getDescription());
        assertEquals(ClockType.DIGITAL, newYork.getType());
        assertEquals("America/New_York", newYork.getTimeZone().getID());
        assertTrue(newYork.isUseImage());
        assertEquals("iVBORw0KGgo=\n", newYork.getBase64Image());
        ClockConfig here = loaded.getClocks().get(1);
        // The defaults survive as well: ANALOG, the default zone and no image.
        assertEquals(ClockType.ANALOG, here.getType());
        assertEquals(TimeZone.getDefault().getID(), here.getTimeZone().getID());
        assertNull(here.getBase64Image());
    }

    @Test
    public void moveClockTakesItOutAndPutsItInAtTheTarget() throws Exception {
        ConfigStore store = ConfigStore.load(context);
        for (String name : new String[] {"a", "b", "c"}) {
            store.getClocks().add(clock(name));
        }
        // [a,b,c] with move(0,2): removing a leaves [b,c], then inserting at 2 gives [b,c,a].
        store.moveClock(0, 2);
        assertEquals(List.of("b", "c", "a"), descriptions(store));
        // Removing index 2 takes a out, leaving [b,c]; inserting at 1 gives [b,a,c].
        store.moveClock(2, 1);
        assertEquals(List.of("b", "a", "c"), descriptions(store));
    }

    @Test
    public void clockTypeFromDisplayName() {
        for (ClockType type : ClockType.values()) {
            // Every constant round-trips through its display name, while an unknown name such as
            // "Sundial" gives null.
            assertEquals(type, ClockType.fromName(type.getDisplayName()));
        }
        assertEquals(ClockType.DIGITAL, ClockType.fromName("Digital"));
        assertNull(ClockType.fromName("Sundial"));
    }
}
