/*
 * Fills the shared pool exactly, forces one more megabyte past it, then releases everything and
 * checks that the available memory is back to its starting value.
 */
package com.norbevia.xqe.runtree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The shared memory pool as the run tree's allocators use it.
 */
class MemoryBookKeeperTest
{
    @Test
    void aForcedAllocationWhileThePoolIsFullIsGivenBackOnRelease()
    {
        MemoryBookKeeper keeper = new MemoryBookKeeper();
        keeper.allocateMemory(1, false);
        keeper.releaseAllMemory();
        long available = MemoryBookKeeper.getAvailableMemory();

        assertTrue(keeper.allocateMemory(available, false));
        // The true flag forces this allocation although the pool has nothing left.
        assertTrue(keeper.allocateMemory(MemoryBookKeeper.ONE_MB, true));
        keeper.releaseAllMemory();

        assertEquals(available, MemoryBookKeeper.getAvailableMemory());
    }
}
