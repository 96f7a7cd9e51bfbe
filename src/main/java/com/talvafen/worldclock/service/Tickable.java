/*
 * Single callback that Ticker calls on each pass of its loop.
 */
package com.talvafen.worldclock.service;

public interface Tickable {
    void tick();
}
