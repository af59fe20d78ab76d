/*
 * Stand-in for the ad service's placements (see AdLoader): no ad is served for any of them.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

public final class AdPlacement {
    private AdPlacement() {
    }

    public enum Type {
        CONTENT
    }
}
