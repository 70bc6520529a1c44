package com.ibm.cognos.aurora.api.model.cache;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.physical.event.IPhysicalModelWatcher;
import com.norbevia.xqe.util.IReleasable;

import java.util.Date;

/**
 * A hold on a cached model; the cache keeps the model while it is reserved. It goes stale when
 * the watchers of the model's data sources report a change.
 */
public interface IAssociativeModelReservation extends IReleasable
{
    IAssociativeModelCache getCache();

    Object getCacheKey();

    IAssociativeModel getModel();

    boolean isStale();

    boolean isAvailable();

    Date getLastMetadataChange();

    Date getLastDataChange();

    IPhysicalModelWatcher[] getWatchers();

    /**
     * How many holds the model currently has.
     */
    int reservationCount();
}
