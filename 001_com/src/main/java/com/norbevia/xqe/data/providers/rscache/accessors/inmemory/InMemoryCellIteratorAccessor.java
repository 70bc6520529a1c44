/*
 * Serves cells out of a ResultSetData cache, scanning in ordinal order or jumping to an ordinal,
 * without touching the underlying result set. A single cursor, pos, is shared by every method:
 * absolute and next move it, and current and byOrdinal read the cell under it. Where the cache
 * cannot tell whether more cells exist, because the last cell was never recorded as seen, hasNext
 * and absolute count a miss and throw IncompleteCacheException so the caller can go to the real
 * result set instead.
 */
package com.norbevia.xqe.data.providers.rscache.accessors.inmemory;

import com.norbevia.xqe.data.providers.rscache.IncompleteCacheException;
import com.norbevia.xqe.data.providers.rscache.RSCacheLog;
import com.norbevia.xqe.data.providers.rscache.RSCacheMetrics;
import com.norbevia.xqe.data.providers.rscache.ResultSetData;
import com.norbevia.xqe.data.providers.rscache.accessors.ICellIteratorAccessor;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.usage.UsageTrackingService;

/**
 * InMemoryCellIterator
 * 1. handles the underpopulated hasNext() which returns a null
 * 2. the data always needs to have its maxDataOrdinal (number instead of null)
 * unless there is really no data
 * 
 */
public class InMemoryCellIteratorAccessor implements ICellIteratorAccessor {
    
    private ResultSetData data;
    private int pos = -1;
    /**
     * Fixed at construction: getCell and getNextNonNullCellPos get true only when usage tracking
     * or TRACE cell logging is on, so the flag is not re-read on each cell.
     */
    private boolean executeLoggingAndMetrics = false;
    
    public InMemoryCellIteratorAccessor(ResultSetData dat) {
        this.data = dat;
        executeLoggingAndMetrics = 
            UsageTrackingService.isEnabled() ||
            RSCacheLog.getCellDataLogger().isOn(LogLevel.TRACE);
    }
    
    
    @Override
    public boolean absolute(long index) {
        // Negative ordinals are rejected without moving the cursor or counting a hit or miss.
        if (index < 0) {
            return false;
        }
        // Beyond the highest cached ordinal the answer is known only if the real iterator reported
        // its end; for example, with max ordinal 9, absolute(10) returns false if the last cell
        // was seen and throws otherwise.
        if (index > data.getMaxCellOrdinal()) {
            if (data.wasLastCellSeen()) {
                RSCacheMetrics.getCellHitCount().increment();
                return false;
            }
            RSCacheMetrics.getCellMissCount().increment();
            throw new IncompleteCacheException(index);
            
        }
        // The long ordinal is cast to int, matching the int positions ResultSetData is indexed by.
        pos = (int) index;
        return true;
    }

    @Override
    public ICell byOrdinal(long ordinal) {
        if (!absolute(ordinal)) {
            return null;
        }
        return current();
    }

    @Override
    public ICell current() {
        // pos stays -1 until absolute or next succeeds, so current returns null before the first
        // move.
        if (pos == -1) {
            return null;
        }
        return data.getCell(pos, executeLoggingAndMetrics);
    }

    @Override
    public boolean hasNext() {
        // hasData() can return null when the cache does not yet know; the first branch answers
        // directly only for a known false, or a known true with the cursor not yet moved.
        Boolean resultSetHasData = data.hasData();
        if (null != resultSetHasData &&
                (!resultSetHasData || pos == -1)) {
            RSCacheMetrics.getCellHitCount().increment();
            return resultSetHasData;
        } else if (pos < data.getMaxCellOrdinal()) {
            // Otherwise it looks for data after the cursor: with pos 3 and max 7 it checks
            // ordinals 4 to 7, and a true answer is a hit.
            Boolean hasDataInRange = data.hasData(pos + 1, data.getMaxCellOrdinal());
            if (null != hasDataInRange && hasDataInRange) {
                RSCacheMetrics.getCellHitCount().increment();
                return hasDataInRange;
            }
        }
        // A false or null range check is trusted only if the real iterator reported its end;
        // otherwise cells past max may exist but are not cached.
        if (data.wasLastCellSeen()) {
            RSCacheMetrics.getCellHitCount().increment();
            return false;
        }
        RSCacheMetrics.getCellMissCount().increment();
        throw new IncompleteCacheException(pos);
    }

    @Override
    public ICell next() {
        // next skips null cells and returns null at the end, leaving pos unchanged; unlike hasNext
        // it never throws.
        int nextPos = data.getNextNonNullCellPos(pos + 1, executeLoggingAndMetrics);
        if (nextPos == -1) {
            return null;
        } else {
            pos = nextPos;
            return data.getCell(pos, executeLoggingAndMetrics);
        }
    }

    @Override
    public boolean reset() {
        return absolute(0);
    }

    @Override
    public void release() {
       // After release the iterator must not be used, since every method reads data.
       data = null;
    }
}
