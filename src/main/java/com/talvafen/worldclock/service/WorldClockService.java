/*
 * Android service that loads the clock configuration when created, owns a Ticker, and hands both
 * to bound clients through ServiceBinder. Clients add themselves as ConfigHost listeners.
 * refresh() saves the config, then calls onConfigUpdated on each listener in order. The service
 * registers with its own ticker, but its tick does nothing, so the ticking serves only the clients
 * that register. A static field exposes the latest instance to code that has no binding.
 */
package com.talvafen.worldclock.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.talvafen.worldclock.config.ConfigHost;
import com.talvafen.worldclock.config.ConfigStore;

import java.util.ArrayList;
import java.util.List;

public class WorldClockService extends Service  implements  Tickable {
    /**
     * Null until onCreate runs; ImageUtils.getAppContext falls back to it when no activity exists.
     */
    private static WorldClockService instance = null;
    private ConfigStore config;
    private Ticker ticker;
    private List<ConfigHost> listeners = new ArrayList<ConfigHost>();
    private ServiceBinder binder = new ServiceBinder();

    public static WorldClockService getInstance() {
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            instance = this;
            Log.d("WorldClockService", "Reading config from: worldclock.conf");
            config = ConfigStore.load(this);
            ticker = new Ticker();
            ticker.register(instance);
        } catch (Exception e) {
            // Checked exceptions from loading are wrapped so onCreate, which declares none, can
            // rethrow them; runtime exceptions pass through unchanged.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void tick() {
        // not used in service.
        // ticks are handled by registered clients instead (widget manager)
    }

    @Override
    public void onDestroy() {
        ticker.stop();
        super.onDestroy();
    }

    private void notifyListeners() {
        // The config is saved before any listener is told, so a listener that throws cannot
        // prevent the save.
        config.save();
        for (ConfigHost listener : listeners) {
            listener.onConfigUpdated();
        }
    }

    public class ServiceBinder extends Binder {

        public ConfigStore getConfig() {
            // Returns null once the binder is dead, so callers must handle a missing config.
            if (isBinderAlive() && pingBinder()) {
                return config;
            }
            return null;
        }

        public void refresh() {
            notifyListeners();
        }

        public void addListener(ConfigHost listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                // A new listener is notified at once so it can draw the current config without
                // waiting for a refresh; adding the same listener again does nothing.
                listener.onConfigUpdated();
            }
        }

        public void removeListener(ConfigHost listener) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }

        public Ticker getTicker() {
            return ticker;
        }
    }
}
