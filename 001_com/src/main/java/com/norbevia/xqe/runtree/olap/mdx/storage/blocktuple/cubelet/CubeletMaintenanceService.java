package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Class CubeletMaintenanceService - service for maintenance of the {@link CubeletStorage} citizens
 * of the cache.
 * 
 */
public class CubeletMaintenanceService
{
    private static final int DEFAULT_MAINTENANCE_INTERVAL_SECONDS = 60;

    /**
     * The singleton helper for CubeletMaintenaceService.
     */
    private static SingletonHelper<CubeletMaintenanceService> singletonHelper = new SingletonHelper<CubeletMaintenanceService>()
        {
            @Override
            protected CubeletMaintenanceService newInstance()
            {
                return new CubeletMaintenanceService();
            }
            
            @Override
            protected void initializeImpl(CubeletMaintenanceService theInstance)
            {
                /* no initalization is done here.  The initialization is instead done
                 * at creation time ( the first call to newInstance() )
                 */
            }
            
            @Override
            protected void releaseImpl(CubeletMaintenanceService theInstance)
            {
                theInstance.release();
            }
        };
    
    /**
     * Interval in milliseconds: the configured seconds times 1000, so the default of 60 gives
     * 60000.
     */
    private static long maintenanceInterval = 0l;
    static
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        
        // Read once when the class loads; a later configuration change has no effect until reload.
        maintenanceInterval = configuration.getIntegerProperty("queryExecution.MDXEngineCellCache.MaintenanceTimeInterval[@value]",
                                             DEFAULT_MAINTENANCE_INTERVAL_SECONDS) * 1000;
    }

    /**
     * @return the singleton instance of CubeletMaintenenaceService
     */
    public static CubeletMaintenanceService getInstance()
    {
        return singletonHelper.getInstance();
    }

    /**
     * Shutdown handler that releases the single instance.
     */
    public static void releaseInstance()
    {
        singletonHelper.releaseInstance();
    }
    
    /**
     * Get the total size of the maintenance queue
     * 
     * @return int size of queue
     */
    protected int getMaintenanceQueueSize()
    {
        return serviceThread.getQueueSize();
    }
    
    private static class CubeletMaintenanceThread extends Thread
    {
        private CubeManager cubeManager = null;
        
        /**
         * Unbounded queue, so offer never fails and never blocks.
         */
        private LinkedBlockingQueue<CubeletMaintenanceRequest> cubeletStorageQueue = new LinkedBlockingQueue<CubeletMaintenanceRequest>();

        private static XQELogger log = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

        CubeletMaintenanceThread()
        {
            super("CubeletMaintenanceService-Thread");
            cubeManager = CubeManager.getCubeManager();
        }

        /**
         * add a request to maintain a particular cubelet storage
         * 
         * @param cs CubeletStorage cubeletStorage that needs maintenance
         * @param forceCubeletEvictPct percent to evict in cubelet storage
         */
        public void addToQueue(CubeletStorage cs, double forceCubeletEvictPct)
        {
            CubeletMaintenanceRequest request = new CubeletMaintenanceRequest(cs, forceCubeletEvictPct);
            // Requests for the same storage with the same eviction percent are merged while one is
            // still queued. The check and the offer are two steps, so two callers at the same
            // moment can both add one.
            if ( !cubeletStorageQueue.contains(request) )
            {
                cubeletStorageQueue.offer( request );
            }
        }
        
        @Override
        public void run()
        {
            // continue to run forever
            while (true)
            {
                try
                {
                    while (true)
                    {
                        // If no request arrives within one interval, general maintenance of all
                        // cube managers runs instead, so it happens at least every idle interval.
                        CubeletMaintenanceRequest mr = cubeletStorageQueue.poll(maintenanceInterval,
                                TimeUnit.MILLISECONDS);
                        
                        if (mr == null)
                        {
                            maintain();
                        }
                        else
                        {
                            // Queued requests are served before any idle maintenance, so a steady
                            // stream of requests can postpone general maintenance.
                            mr.getCubeletStorage().maintain( mr.getForceCubeletEvictPct() );
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    log.log("Thread " + Thread.currentThread().getName() + " has encountered the following (uncaught) interrupted exception: ", e);
                }
                catch (Throwable t)
                {
                    log.log("Thread  " + Thread.currentThread().getName() + " has encountered the following (uncaught) exception: ", t);
                }
            }
            
        }

        void maintain()
        {
            cubeManager.maintain();
            
            // ROLAP Server Case
            ROLAPCubeManager rolapCubeManager = ROLAPCubeManager.getInstance();

            // getInstance() can return null here; ROLAP maintenance runs only when a manager
            // exists.
            if (rolapCubeManager != null)
            {
                rolapCubeManager.maintain();
            }

        }
        
        protected int getQueueSize()
        {
            return cubeletStorageQueue.size();
        }

        private static class CubeletMaintenanceRequest
        {
            private final CubeletStorage cubeletStorage;
            private final double forceCubeletEvictPct;
            
            CubeletMaintenanceRequest(CubeletStorage cs, double forceEvictPct)
            {
                cubeletStorage = cs;
                forceCubeletEvictPct = forceEvictPct;
            }

            /**  
             * @return the CubeletStorage
             */
            public CubeletStorage getCubeletStorage()
            {
                return cubeletStorage;
            }

            /** 
             * @return the double percent to evict from CubeletStorage
             */
            public double getForceCubeletEvictPct()
            {
                return forceCubeletEvictPct;
            }
            
            @Override
            public boolean equals( Object o )
            {
                if ( !(o instanceof CubeletMaintenanceRequest))
                {
                    return false;
                }
                CubeletMaintenanceRequest other = (CubeletMaintenanceRequest)o;
                // Storage is compared by identity and the percent by exact double value, so 0.5
                // and 0.50001 stay separate requests.
                return cubeletStorage == other.cubeletStorage && forceCubeletEvictPct == other.forceCubeletEvictPct;
            }
            
            @Override
            public int hashCode()
            {
                // Hash uses only the storage, which fits equals: equal requests always share a
                // storage.
                return cubeletStorage.hashCode();
            }
        }
    }
    
    private CubeletMaintenanceThread serviceThread = null;

    /**
     * Constructor for CubeletMaintenaceService.  This should only
     * be called by the singleton helper.
     */
    public CubeletMaintenanceService()
    {
        serviceThread = new CubeletMaintenanceThread();
        // The thread starts inside the constructor. Calling initialize() again would call start()
        // a second time and throw IllegalThreadStateException.
        initialize();
    }

    /**
     * one time initialization
     */
    public void initialize()
    {
        // Daemon, so this endless loop does not keep the JVM running.
        serviceThread.setDaemon(true);
        serviceThread.start();
    }

    /**
     * one time release of resources.  This may never happen practically if
     * all the references to Cubelets are lost so the finalizer for each
     * one will be run.  
     */
    public void release()
    {
        //TODO:  test into waiting for Cubelet's finalizers
    }

    /**
     * save off the cubeletStorage and forceCubeletEvictPct for later pickup by {@link CubeletMaintenanceThread}
     * 
     * @param cs CubeletStorage cs
     * @param forceCubeletEvictPct double
     */
    public void maintain(CubeletStorage cs, double forceCubeletEvictPct)
    {
        // Only queues the request; the storage is maintained later on the service thread.
        serviceThread.addToQueue(cs, forceCubeletEvictPct);
        return;
    }
}
