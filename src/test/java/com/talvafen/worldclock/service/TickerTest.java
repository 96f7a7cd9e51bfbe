/*
 * Checks that a Ticker which meets a listener throwing from tick drops that listener and keeps
 * calling the others.
 */
package com.talvafen.worldclock.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TickerTest {
    @Test
    public void listenerThatThrowsIsDroppedAndOthersKeepTicking() throws Exception {
        final AtomicInteger ticks = new AtomicInteger();
        Tickable counter = new Tickable() {
            @Override
            public void tick() {
                ticks.incrementAndGet();
            }
        };
        Tickable failing = new Tickable() {
            @Override
            public void tick() {
                throw new IllegalStateException("broken");
            }
        };
        // There is no explicit start call: ticks arrive on their own during the sleep, and stop
        // ends them before the checks.
        Ticker ticker = new Ticker();
        // The failing listener is registered first, so the counter still counts even when another
        // listener in the same round throws.
        ticker.register(failing);
        ticker.register(counter);
        // Two seconds of real time, so at least one tick is expected.
        Thread.sleep(2000);
        ticker.stop();

        assertFalse(ticker.isRegistered(failing));
        assertTrue(ticker.isRegistered(counter));
        assertTrue(ticks.get() >= 1);
    }
}
