/*
 * Runs a background thread that calls tick() on every registered Tickable and then sleeps about a
 * second, until it is stopped. Registration and the loop lock the same synchronized list, so a
 * listener added mid-pass waits until that pass ends. A listener whose tick throws is dropped for
 * good. stop() only sets a flag, and the thread exits after its current sleep. start() creates a
 * thread only when isRunning reports false.
 */
package com.talvafen.worldclock.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class Ticker {
    private Thread thread;
    private List<Tickable> listeners = Collections.synchronizedList(new ArrayList<Tickable>());
    private AtomicBoolean stopped = new AtomicBoolean(false);

    public Ticker() {
        start();
    }

    /**
     * Synchronized so two callers cannot both see no running thread and start two loops.
     */
    public synchronized void start() {
        Log.d("Ticker", "in start.");
        if (!isRunning()) {
            Log.d("Ticker", "in start. starting");
            // Clears the flag before the new thread starts; a previous stop() left it true, and
            // the loop would otherwise exit at once.
            stopped.set(false);
            thread = new Thread("Ticker") {
                @Override
                public void run() {
                    while (!stopped.get()) {
                        // Holding the list lock for the whole pass keeps register and unregister
                        // from changing it mid-iteration, which would throw
                        // ConcurrentModificationException.
                        synchronized (listeners) {
                            Iterator<Tickable> iterator = listeners.iterator();
                            while (iterator.hasNext()) {
                                Tickable tickable = iterator.next();
                                try {
                                    tickable.tick();
                                } catch (Exception t) {
                                    Log.d("Ticker", "Failed in tick.", t);
                                    // Removal goes through the iterator, the only way to drop an
                                    // element during iteration without breaking it.
                                    iterator.remove();
                                }
                            }
                        }
                        try {
                            // Interrupts are swallowed, so the loop ends only when the flag is
                            // set.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            };
            thread.start();
        }
    }

    public void register(Tickable tickable) {
        Log.d("Ticker", "in register. " + tickable);
        synchronized (listeners) {
            if (!listeners.contains(tickable)) {
                listeners.add(tickable);
            }
        }
    }

    public void unregister(Tickable tickable) {
        Log.d("Ticker", "in unregister. " + tickable);
        synchronized (listeners) {
            if (listeners.contains(tickable)) {
                listeners.remove(tickable);
            }
        }
    }

    public boolean isRunning() {
        try {
            // NEW, BLOCKED and TERMINATED count as not running, while a stopped thread still in
            // its last sleep counts as running.
            switch (thread.getState()) {
                case RUNNABLE:
                case WAITING:
                case TIMED_WAITING:
                    return true;
                default:
                    return false;
            }
        } catch (Exception t) {
            return false;
        }
    }

    public void stop() {
        Log.d("Ticker", "in stop.");
        stopped.set(true);
    }

    public boolean isRegistered(Tickable tickable) {
        synchronized (listeners) {
            return listeners.contains(tickable);
        }
    }
}
