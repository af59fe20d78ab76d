package com.Pelnerex.WallShelves.NextDesignGeneration;

/**
 * Told when a photo of an index grid is tapped.
 */
public interface PhotoClickListener {
    void onItemClick(int position);
}
