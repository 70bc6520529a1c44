package com.ibm.cognos.aurora.api.model.physical.event;

import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;

import java.util.Date;

/**
 * Checks whether a physical model's data source is available and whether its data or metadata
 * changed, and tells its listeners; an asynchronous watcher checks on its own at an interval.
 */
public interface IPhysicalModelWatcher
{
    boolean isAsynchronous();

    IPhysicalModel getModel();

    /**
     * This is the time of the last check, whether or not anything changed.
     */
    Date getLastUpdate();

    Date getLastDataChange();

    Date getLastMetadataChange();

    /**
     * forceUpdate checks the source now instead of answering from the last check.
     */
    boolean isDataSourceAvailable(boolean forceUpdate);

    /**
     * Checks the data source now.
     *
     * @return true when something changed.
     */
    boolean update();

    void addListener(IPhysicalModelEventListener listener);

    void removeListener(IPhysicalModelEventListener listener);

    void dispose();

    boolean isDisposed();
}
