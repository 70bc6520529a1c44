package com.ibm.cognos.aurora.qls.model.physical.olap;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.physical.event.EPhysicalModelEventType;
import com.ibm.cognos.aurora.api.model.physical.event.IPhysicalModelEventListener;
import com.ibm.cognos.aurora.api.model.physical.event.IPhysicalModelWatcher;
import com.ibm.cognos.aurora.api.model.physical.event.PhysicalModelEvent;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapCube;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapModel;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.provider.IRestrictions;
import com.ibm.cognos.aurora.api.query.provider.dim.ICubeRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionalDataProvider;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.norbevia.aurora.qls.query.QueryContext;
import com.ibm.cognos.aurora.qls.query.provider.Restrictions;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls a model's data source and cubes, and notifies listeners of availability, data and metadata
 * changes. Updates run either on demand or from a daemon timer.
 */
public class OlapModelWatcher implements IPhysicalModelWatcher
{
   // The number of retries (i.e. if a query fails because of a transient disconnect
   // then we retry the query a few times to see if the disconnect was temporary)
   private static final int UPDATE_RETRY_ATTEMPTS = 2;
   /**
    * Delay in milliseconds between retries. With 2 attempts, a failed check costs at least 2 × 500
    * = 1000 ms of sleep on the calling thread.
    */
   private static final int UPDATE_RETRY_DELAY = 500;
   
   // Logger
   private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls.model");

   // Parent QLS
   private final IQueryLogicalStorage mQLS;
   
   // The model being watched
   private final IOlapModel mModel;
   
   // Whether updates run asynchronously
   private final boolean mAsynchronous;
   
   // The interval between asynchronous updates
   private final long mUpdateInterval;
   
   // Timer for asynchronous updates
   private Timer mUpdateTimer;
   
   // Event listeners
   private final List<IPhysicalModelEventListener> mListeners = new LinkedList<IPhysicalModelEventListener>();
   
   // Set after this object is disposed
   private volatile boolean mDisposed = false;
   
   // The status of the data source
   private volatile boolean mDataSourceAvailable = true;
   
   // The time stamp of the last update attempt
   private volatile Date mLastUpdate;   
   
   // The time stamp of the last data change
   private volatile Date mLastDataChange;
   
   // The time stamp of the last metadata change
   private volatile Date mLastMetadataChange;

   /**
    * The constructor runs one update synchronously before the timer starts, so it can block and
    * may fire events, although no listener is registered yet at that point.
    */
   public OlapModelWatcher(IQueryLogicalStorage qls,IOlapModel model,boolean isAsynchronous,long updateInterval)
   {
      super();
      
      // Set the fields
      mQLS = qls;
      mModel = model;
      mAsynchronous = isAsynchronous;
      mUpdateInterval = updateInterval;
      // The interval is checked only in asynchronous mode; synchronous watchers ignore it.
      if(mAsynchronous && updateInterval<=0)
         throw new IllegalArgumentException("updateInterval <= 0");
      
      // Set the initial timestamps
      Date now = new Date();
      mLastUpdate = now;
      mLastDataChange = now;
      mLastMetadataChange = now;
      
      // Perform an update
      update();
      
      // Start the asynchronous updates
      if(mAsynchronous)
         startAsyncWatcher(updateInterval);
   }
   
   public boolean isAsynchronous()
   {
      return mAsynchronous;
   }
   
   public IPhysicalModel getModel()
   {
      return mModel;
   }
   
   public Date getLastUpdate()
   {
      return mLastUpdate;
   }
   
   @Override
   public Date getLastDataChange()
   {
      return mLastDataChange;
   }
   
   @Override
   public Date getLastMetadataChange()
   {
      return mLastMetadataChange;
   }

   @Override
   public boolean isDataSourceAvailable(boolean forceUpdate)
   {
      if(forceUpdate)
         update();
      return mDataSourceAvailable;
   }

   /**
    * Returns false without doing anything once disposed. Otherwise it returns true if availability
    * changed or any cube reported newer timestamps.
    */
   @Override
   public boolean update()
   {
      // Check for disposed
      if(mDisposed)
         return false;
      
      if(logger.isDebugEnabled())
         logger.debug("Updating watcher for model '"+mModel.toString()+"'",getClass().getName()+"::update()");
      
      // Set initial status
      boolean hasUpdates = false;
      
      // Update the last update time
      mLastUpdate = new Date();
      
      // Get the model and its data source
      IOlapModel olapModel = mModel;
      IDataSource dataSource = olapModel.getDataSource();
      
      // Get the data provider for this model
      IConnectionSpec connSpec = dataSource.getConnectionSpec();
      String providerType = connSpec.getParameterStringValue("providerType");
      IDimensionalDataProvider provider = (IDimensionalDataProvider)mQLS.getProviderManager().getDataProvider(providerType);
      
      // Test the data source 
      boolean dataSourceTestPassed = false;
      // Availability events fire only on a state transition, so repeated failures or successes do
      // not re-notify listeners.
      for(int i=0;i<UPDATE_RETRY_ATTEMPTS;++i)
      {
         try
         {
            // Perform the test
            provider.testDataSource(dataSource);
            dataSourceTestPassed = true;
            break;
         }
         catch(Exception ex)
         {
            logger.error("Error caught during test of data source '"+dataSource.toString()+"'",getClass().getName()+"::update()",ex);
            dataSourceTestPassed = false;

            // Sleep for a bit
            try{ Thread.sleep(UPDATE_RETRY_DELAY); }
            catch(InterruptedException ex2){}
         }
      }
      
      if(dataSourceTestPassed)
      {               
         // Check if changing to available state
         if(!mDataSourceAvailable)
         {
            mDataSourceAvailable = true;
            hasUpdates = true;
            
            if(logger.isWarnEnabled())
               logger.warn("Data source '"+dataSource.toString()+"' became available",getClass().getName()+"::update()");

            // Send dataSourceAvailable event
            dispatchEvent(new PhysicalModelEvent(mModel,EPhysicalModelEventType.DATASOURCE_AVAILABLE,null));
         }
         
         // Update each cube in this model
         for(IOlapCube cube : olapModel.getCubes())
         {
            hasUpdates |= updateCube(provider,dataSource,(OlapCube)cube);
         }
      }
      else
      {
         // Check if changing to unavailable state
         if(mDataSourceAvailable)
         {
            mDataSourceAvailable = false;
            hasUpdates = true;
            
            if(logger.isWarnEnabled())
               logger.warn("Data source '"+dataSource.toString()+"' became unavailable",getClass().getName()+"::update()");
            
            // Send dataSourceUnvailable event
            dispatchEvent(new PhysicalModelEvent(mModel,EPhysicalModelEventType.DATASOURCE_UNAVAILABLE,null));
         }
      }
      
      // Return a flag indicating whether any changes were detected
      return hasUpdates;
   }
   
   /**
    * Compares the provider's schema and data timestamps against those stored on the cube. A lookup
    * that fails on every attempt, or returns nothing, counts as no change.
    */
   private boolean updateCube(IDimensionalDataProvider provider, IDataSource dataSource, OlapCube cube)
   {
      // Set initial status
      boolean hasUpdates = false;
      
      // Query cube information
      IRestrictions rest = new Restrictions();
      rest.put("CATALOG_NAME",cube.getCatalogName());
      rest.put("CUBE_NAME",cube.getName());
      // This context has no session and a fresh one is made per cube. It is terminated in finally,
      // even after retries.
      QueryContext queryContext = new QueryContext(null);

      List<ICubeRecord> records = null;
      try
      {
         for(int i=0;i<UPDATE_RETRY_ATTEMPTS;++i)
         {
            try
            {
               records = provider.discoverCubes(dataSource, rest, queryContext);
               break;
            }
            catch(Exception ex)
            {
               logger.error("Exception caught during lookup of cube '"+cube.getName()+"'",getClass().getName()+"::updateCube()",ex);
               
               // Sleep for a bit
               try{ Thread.sleep(UPDATE_RETRY_DELAY); }
               catch(InterruptedException ex2){}
            }
         }
      }
      finally
      {
         queryContext.terminate();
      }
      
      // Check for no records
      if(null==records || records.isEmpty())
         return false;
      
      // Compare the data update time stamp and assume that if
      // the time stamp is greater than the previous one that the data changed
      ICubeRecord cubeRec = records.get(0);
      Date now = new Date();
      Date newLastSchemaUpdate = cubeRec.getLastSchemaUpdate();
      Date newLastDataUpdate = cubeRec.getLastDataUpdate();
      // Only a strictly newer timestamp counts as a change, so an older or equal value fires
      // nothing. A null timestamp from the record throws here.
      if(newLastSchemaUpdate.compareTo(cube.getLastSchemaUpdate())>0)
      {
         // Detected metadata change
         if(logger.isWarnEnabled())
            logger.warn("Detected metadata change for cube '"+cubeRec.getCubeName()+"'",getClass().getName()+"::updateCube()");
         
         mLastMetadataChange = now;
         hasUpdates = true;
         
         // Send metadataChange event
         dispatchEvent(new PhysicalModelEvent(mModel,EPhysicalModelEventType.METADATA_CHANGE,cube));
      }
      if(newLastDataUpdate.compareTo(cube.getLastDataUpdate())>0)
      {
         // Detected data change
         if(logger.isWarnEnabled())
            logger.warn("Detected data change for cube '"+cubeRec.getCubeName()+"'",getClass().getName()+"::updateCube()");
         
         mLastDataChange = now;
         hasUpdates = true;

         // Send dataChange event
         dispatchEvent(new PhysicalModelEvent(mModel,EPhysicalModelEventType.DATA_CHANGE,cube));
      }
      
      // Update cube time stamps
      cube.setLastSchemaUpdate(newLastSchemaUpdate);
      cube.setLastDataUpdate(newLastDataUpdate);
      
      // Return the update flag
      return hasUpdates;
   }
   
   /**
    * Listeners are called while holding the list lock, so a listener that adds or removes
    * listeners from another thread can block until dispatch ends.
    */
   private void dispatchEvent(PhysicalModelEvent event)
   {
      synchronized(mListeners)
      {
         for(IPhysicalModelEventListener l : mListeners)
            l.onEvent(event);
      }
   }

   @Override
   public void addListener(IPhysicalModelEventListener listener)
   {
      synchronized(mListeners)
      {
         if(mDisposed)
            throw new IllegalStateException("OlapModelWatcher was disposed");
         mListeners.add(listener);
      }
      // onConnect is called outside the lock, after the listener is registered.
      listener.onConnect(this);
   }
   
   public void removeListener(IPhysicalModelEventListener listener)
   {
      boolean removed = false;
      synchronized(mListeners)
      {
         removed = mListeners.remove(listener);
      }
      if(removed)
         listener.onDisconnect(this);
   }
   
   public boolean isDisposed()
   {
      return mDisposed;
   }

   /**
    * Marking disposed first makes later update() calls no-ops and rejects new listeners.
    */
   @Override
   public void dispose()
   {
      // Check if already disposed
      if(mDisposed)
         return;
      mDisposed = true;
      
      // Stop asynchronous watcher
      if(mAsynchronous)
         stopAsyncWatcher();
      
      // Remove all listeners
      synchronized(mListeners)
      {
         // Iterates over a copy because removeListener modifies the list; the lock is reentrant,
         // so the nested synchronized block in removeListener is allowed.
         for(IPhysicalModelEventListener l : mListeners.toArray(new IPhysicalModelEventListener[0]))
            removeListener(l);
         mListeners.clear();
      }
   }
   
   // Methods to start and stop asynchronous watcher
   private void startAsyncWatcher(long updateInterval)
   {
      if(logger.isInfoEnabled())
         logger.info("Starting UpdateTask with "+mUpdateInterval+" ms interval for model "+mModel.toString(),getClass().getName()+"::startAsyncWatcher()");
      // A daemon timer does not keep the JVM alive. The first run comes one interval after start,
      // since the constructor has already updated.
      mUpdateTimer = new Timer("OlapModelWatcher",true);
      mUpdateTimer.schedule(new UpdateTask(),mUpdateInterval,mUpdateInterval);
   }
   
   private void stopAsyncWatcher()
   {
      logger.info("Stopping UpdateTask for model "+mModel.toString(),getClass().getName()+"::stopAsyncWatcher()");
      if(null!=mUpdateTimer)
         mUpdateTimer.cancel();
   }
   
   // Task for asynchronous updates
   private final class UpdateTask extends TimerTask
   {
      @Override
      public void run()
      {
         // An unchecked exception thrown here cancels the timer, which stops all further
         // asynchronous updates.
         OlapModelWatcher.this.update();
      }      
   }
}
