package com.ibm.cognos.aurora.qls.model.physical;

import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.physical.event.IPhysicalModelEventListener;
import com.ibm.cognos.aurora.api.model.physical.event.IPhysicalModelWatcher;

import java.util.Date;

/**
 * This watcher considers that the underlying data of the model is never changing and
 * cached information remain valid for ever.
 *
 */
public class NoChangeModelWatcher implements IPhysicalModelWatcher
{
    private final IPhysicalModel mModel;
    /**
     * Captured once at construction and returned for every change query, so callers never see a
     * change.
     */
    private final Date mFixedDate = new Date();
    /**
     * Volatile so a dispose on one thread is seen by isDisposed on others.
     */
    private volatile boolean mDisposed = false;
    
    
    
    public NoChangeModelWatcher(IPhysicalModel model)
    {
        mModel = model;
    }
    
    
    
    /**
     * @return false always
     */
    public boolean isAsynchronous()
    {
        return false;
    }
    
    
    
    public IPhysicalModel getModel()
    {
        return mModel;
    }
    
    
    
    /**
     * @return the fixed date taken when this watcher was created
     */
    public Date getLastUpdate()
    {
        return mFixedDate;
    }

    
    
    /**
     * @return the fixed date taken when this watcher was created
     */
    @Override
    public Date getLastDataChange()
    {
        return mFixedDate;
    }

    
    
    /**
     * @return the fixed date taken when this watcher was created
     */
    @Override
    public Date getLastMetadataChange()
    {
        return mFixedDate;
    }
    
    
    
    /**
     * @return true always; the data source is considered available.
     */
    @Override
    public boolean isDataSourceAvailable(boolean forceUpdate)
    {
        // The argument is ignored.
        return true;
    }
    
    
    
    /**
     * Does nothing
     * 
     * @return false always
     */
    @Override
    public boolean update()
    {
        // does nothing
        return false;
    }
    
    
    
    @Override
    public void addListener(IPhysicalModelEventListener listener)
    {
        // do nothing, since this will never notify a change
    }

    
    
    public void removeListener(IPhysicalModelEventListener listener)
    {
        // do nothing, since this will never notify a change
    }
    
    
    
    /**
     * Sets the disposed flag to <code>true</code>
     */
    @Override
    public void dispose()
    {
        mDisposed = true;
    }
    
    
    /**
     * @return flag of disposable.
     */
    public boolean isDisposed()
    {
        return mDisposed;
    }
}
