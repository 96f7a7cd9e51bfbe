package com.talvafen.worldclock.config;

/**
 * Something that shows the clocks of the shared ConfigStore: the activity and the widget manager.
 */
public interface ConfigHost {
    /**
     * The shared store, or null while the service is not bound.
     */
    ConfigStore getConfigStore();

    /**
     * Saves the store and asks every host to redraw.
     */
    void refreshClocks();

    /**
     * Redraws this host's clocks from the store.
     */
    void onConfigUpdated();
}
