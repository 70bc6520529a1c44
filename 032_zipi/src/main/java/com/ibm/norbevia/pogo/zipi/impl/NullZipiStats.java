package com.ibm.norbevia.pogo.zipi.impl;

/**
 * Does no work, returns nothing when used in place of a ZipiStats object.
 */
public class NullZipiStats extends ZipiStats {

    public NullZipiStats() {
        // Passes null arguments to super.
        super(null, null);
    }

    @Override
    public void collectionEnded() {
        // Does nothing.
    }

    @Override
    public void collectionEnded(int numEvents) {
        // Does nothing.
    }

    @Override
    public void collectionStarted() {
        // Does nothing.
    }

    @Override
    public long getCollectionCount() {
        return 0;
    }

    @Override
    public long getElapsedTime() {
        return 0;
    }

    @Override
    public int getEventCount() {
        return 0;
    }

    @Override
    public void writeToLog() {
        // Does nothing.
    }
}
