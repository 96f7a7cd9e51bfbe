/*
 * Keeps the list of clocks and the widget's top position, persisted with Java serialization. load
 * either deserializes the saved file or starts an empty store, and in both cases attaches the
 * file; save writes the whole object back to that file. A store must come from load, because the
 * file reference is transient and only load sets it.
 */
package com.talvafen.worldclock.config;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The clocks and the widget's top position, kept in worldclock.conf in the app's files folder.
 */
public class ConfigStore implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String FILE_NAME = "worldclock.conf";

    private List<ClockConfig> clocks = new ArrayList<ClockConfig>();
    /**
     * Serialized together with the clocks, so the value set through the returned counter survives
     * a save and reload.
     */
    private AtomicInteger topClockPosition = new AtomicInteger(0);
    /**
     * Transient, so it is never written; a deserialized store has it null until load assigns it.
     */
    private transient File file;

    /**
     * Reads the saved store. Without a saved file the store is empty.
     */
    public static ConfigStore load(Context context) throws IOException, ClassNotFoundException {
        File file = new File(context.getFilesDir(), FILE_NAME);
        ConfigStore store = new ConfigStore();
        if (file.exists()) {
            // A corrupt or incompatible file makes this throw, and the exception reaches the
            // caller instead of producing an empty store.
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                store = (ConfigStore) in.readObject();
            } finally {
                in.close();
            }
        }
        store.file = file;
        return store;
    }

    /**
     * Synchronized so that two saves cannot write the file at the same time.
     */
    public synchronized void save() {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(this);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e("ConfigStore", "Failed to save " + file, e);
        }
    }

    /**
     * Returns the live list: changes affect the store at once but reach the disk only on save.
     */
    public List<ClockConfig> getClocks() {
        return clocks;
    }

    public AtomicInteger getTopClockPosition() {
        return topClockPosition;
    }

    public void moveClock(int from, int to) {
        // Removing first shifts the later elements, so to is an index into the shortened list; for
        // example, [a,b,c] with move(0,2) becomes [b,c] and then [b,c,a]. An out-of-range index
        // throws IndexOutOfBoundsException.
        clocks.add(to, clocks.remove(from));
    }
}
