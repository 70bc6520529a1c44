package com.ibm.bi.qs.xqe.request;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.xqe.service.XQEServiceImpl;
import com.ibm.bi.qs.xqe.util.SafeRunnable;
import com.ibm.bi.qs.xqe.v5.BaseExecutor;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages workflow throughput of the system. 
 * 
 * Workloads are grouped into pools, each with different numbers of available permits. Before a request
 * can be executed a permit must be acquired. When all permits are exhausted requests will wait until another
 * request completes and a permit is returned OR their maximum wait duration has elapsed.
 * 
 * Under workload pressure, the number of availble permits is reduced across all request types. Once the pressure
 * is lifted, two mechanisms are used to restore permits.
 * 
 * First, existing requests will automatically release permits as before, which will allow new requests to 
 * make use of them immediately. However, when a request completes under a workload pressure, it does not release
 * it's permit, instead marking it as unavailable. 
 * 
 * Second, a timed service will restore a certain number of permits per restore period, based on configuration. This 
 * service only operates when not under workload pressure.   
 * 
 *
 */
public class WorkloadManager
{			
	/**
	 * Used when the configuration has no interval property.
	 */
	static final Integer DEFAULT_SUPERVISE_INTERVAL_MS = 1000;
	
	private final static Logger LOGGER = LoggerFactory.getLogger(WorkloadManager.class);
	
	/** Used to schedule tasks */
	private final XQEServiceImpl xqeServiceImpl;
	
	/** Interval between calls to {@link #supervise()} method */
	private final int superviseIntervalMs;
	
	/** Policies, configuration and current decisions for workflow management */
	private final WorkloadPolicy policy;
	
	/** Map of the permit pools, key is pool name */
	private final Map<String, PermitPool> name2Pool = new HashMap<>();
	
	/** Map of the permit pools, key is request type value is policy */
	private final Map<String, PermitPool> type2PermitPool = new HashMap<>();
	
	/** Future that is set upon start, gives the control to track + stop the task service. */
	private ScheduledFuture<?> superviseFuture;

	

	
	public WorkloadManager(XQEServiceImpl xqeServiceImpl)
	{
	   this.xqeServiceImpl = xqeServiceImpl;
	   XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
	   this.superviseIntervalMs = configuration.getIntegerProperty(
			   "queryExecution.RESTWorkloadManagement.superviseIntervalMs[@value]", DEFAULT_SUPERVISE_INTERVAL_MS);
	   // The policy gets the same interval as the supervise schedule.
	   this.policy = new WorkloadPolicy(superviseIntervalMs, xqeServiceImpl);
	   
	   setupPermitPool();
	}

	/**
	 * For each [permit] pool in the policy, creates a permit pool.  Then maps each specified
	 * type to the pool.  Checks for duplicates as it builds.
	 */
	private void setupPermitPool()
	{
		for (PermitPoolPolicy poolPolicy : policy.getPermitPoolPolicies())
		{
			PermitPool pool = new PermitPool(poolPolicy);
			// A repeated pool name or request type is rejected at construction.
			if (null != name2Pool.putIfAbsent(poolPolicy.getName(), pool))
				throw new IllegalArgumentException("More than one PermitPoolPolicy was defined with the same name: " + poolPolicy.getName());
			
			for (String type : poolPolicy.getRequestTypes())
			{
				if (null != type2PermitPool.putIfAbsent(type, pool))
					throw new IllegalArgumentException("More than one PermitPoolPolicy was associated with RequestType: " + type);
			}
		}
	}

   /**
    * Constructs the workload manager with the given policy
    * 
    * @param xqeServiceImpl not null
    * @param policy not null
    */
   public WorkloadManager(XQEServiceImpl xqeServiceImpl, WorkloadPolicy policy)
   {   
      this.xqeServiceImpl = xqeServiceImpl;
	  XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
	  this.superviseIntervalMs = configuration.getIntegerProperty(
			   "queryExecution.RESTWorkloadManagement.superviseIntervalMs[@value]", DEFAULT_SUPERVISE_INTERVAL_MS);
      this.policy = policy;
      setupPermitPool();
   }
   
   /**
    * Starts the service. A runnable will be launched that periodically supervises the state of existing WLM
    * permits and their derived status.
    */
   synchronized public void start()
   {
      // Fixed delay, so a slow supervise pass never overlaps the next one; errors are logged
      // instead of ending the schedule.
      superviseFuture = xqeServiceImpl.getScheduler().scheduleWithFixedDelay(SafeRunnable.wrapWithHandler(this::supervise, t -> {
		LOGGER.error("An unexpected error occured while supervising workloads", t);
      }), superviseIntervalMs, superviseIntervalMs, TimeUnit.MILLISECONDS);      
   }   
      
   synchronized public void stop()
   {
	   // Throws if start was never called, because the future is still null.
	   superviseFuture.cancel(true);
   }
   
   /**
    * Executes the request
    * @param executor not null the executor to run when permission is granted
    * @param requestStatus the request status associated to the request
    * @return the result of the executed function
    * @throws QueryServiceException thrown if under workload pressure or a permit cannot be acquired within the timeout period
    */
	public Object executeRequest(BaseExecutor executor, RequestStatus requestStatus) throws Exception
	{
		String type = requestStatus.getRequestType();
				
		PermitPool pool = getPermitPoolByType(type);		
		if (null != pool)
		{			
			// Under pressure, managed types are rejected at once without waiting for a permit.
			if (policy.isUnderPressure())
			{
				throw new QueryServiceException(
					new CancellationException(requestStatus.getRequestId(), CancellationReason.WORKLOAD_MANAGEMENT), 
					503,
					QueryServiceMessageKeys.SERVICE_UNAVAILABLE);
			}
			else
			{
				acquirePermit(pool, requestStatus);				
			}
		}
		
		// Types with no pool and no default pool run without any permit.
		try
		{
			return executor.executeImpl();
		}
		finally
		{			
			// Runs only after a successful acquire, because a failed acquire throws before the
			// try.
			if (null != pool)
				releasePermit(type, pool);
		}
	}
	
	/**
	 * Acquires a permit for a given pool
	 * 
	 * @param pool not null the pool to acquire a permit from
	 * @param requestStatus not null the request acquiring the permit
	 * @throws QueryServiceException thrown if the operation cannot acquire a permit within the timeout period
	 */
	private void acquirePermit(PermitPool pool, RequestStatus requestStatus) throws Exception
	{				
		// Blocks up to the pool's acquire timeout.
		if (pool.tryAcquire())
		{
			return;
		}
		else
		{
			LOGGER.error("A request [id:{}, type:{}] was aborted by workload manager, because a permit could not be obtained within the timeout period [{} second(s)]",
					requestStatus.getRequestId(), requestStatus.getRequestType(), pool.getPolicy().getAcquireTimeoutSec());						
			
			throw new QueryServiceException(
					new CancellationException(requestStatus.getRequestId(), CancellationReason.WORKLOAD_MANAGEMENT), 
					503,
					QueryServiceMessageKeys.SERVICE_UNAVAILABLE);
		}	
	}

	/**
	 * Acquires a permit from the pool
	 * @param pool not null the pool to acquire a permit from
	 * @throws InterruptedException
	 */
	boolean acquirePermit(PermitPool pool) throws InterruptedException
	{
		return pool.tryAcquire();
	}
   
	/**
	 * Release the permit corresponding to the request.
	 * 
	 * @param type not null the type of the request
	 * @param pool not null the pool associated with the request
	 */
	void releasePermit(String type, PermitPool pool)
	{
		// Under pressure the permit is held back, so the pool shrinks as requests finish.
		if (policy.isUnderPressure())
		{
			LOGGER.warn("A permit for request type ({}) was released, but marked as unavailable due to workload pressure", type);
			pool.releaseAsUnavailable();
		}
		else
			pool.releaseAsAvailable();		
	}
	
	/**
	 * Associates a requestType with a permit group
	 * @param type not null to associate
	 * @return the PermitPool associated with type, or null if this requestType is not managed by the workload manager
	 */
	PermitPool getPermitPoolByType(String type)
	{
		PermitPool pool = type2PermitPool.get(type);
		// Unmapped types fall back to the default pool when one is named.
		if (null == pool && null != policy.getDefaultPoolName())
			pool = getPermitPoolByName(policy.getDefaultPoolName());		
		
		return pool;
	}
	
	/**
	 * Gets the permit pool by name
	 * @param name
	 * @return
	 */
	PermitPool getPermitPoolByName(String name)
	{
		return name2Pool.get(name);
	}

	
   /**
    * Synchronous method that inspects the state of the workflow management system. In particular permits may
    * be released back to their semaphores as workload pressure subsides. These permits may only be restored
    * once all pressure has subsided and/or a period of elapsed time.
    */
   private void supervise()
   {		
	   boolean isUnderPressure = policy.isUnderPressure();
	   
	   for (PermitPool pool : name2Pool.values())
	   {
		   supervise(pool, isUnderPressure);
	   }	   
   }
   
   /* Called when a pool should be supervised to ensure it's accurately respecting system state. */
   private void supervise(PermitPool pool, boolean isUnderPressure)
   {
	   PermitPoolPolicy poolPolicy = pool.getPolicy();
	   // Picks up a changed permit maximum from the refreshed policy.
	   pool.policyChanged();
	   
	   if (isUnderPressure)
	   {				
		   // Takes all idle permits; permits held by running requests are counted later, as they
		   // are released.
		   int numDrained = pool.drainToUnavailable(); 	   
		   if (numDrained > 0)
			   LOGGER.warn("Marked {} permit(s) as unavailable in pool ({}), due to ongoing workload pressure", numDrained, poolPolicy.getName());
	   }
	   else
	   {
		   if (pool.unavailablePermits() > 0)
		   {
			   Duration elapsedTime = Duration.between(pool.lastRestoreTime(), Instant.now());  
			   // Must strictly exceed the period. lastRestoreTime starts at EPOCH, so the first
			   // restore is not delayed.
			   if (elapsedTime.compareTo(poolPolicy.getRestorePeriod()) > 0)
			   {   
				   // Example: 10 unavailable permits and a delta of 3 restore 3 permits, then 3
				   // more each period.
				   int numRestored = pool.restoreToAvailable(poolPolicy.getRestoreDelta());
				   if (numRestored > 0)
					   LOGGER.warn("Marked {} permit(s) as available in pool ({}), due to release of workload pressure", numRestored, poolPolicy.getName());
			   }
		   }
	   }	
   }
   
	public static final class PermitPool
	{		
		/** Policy that governs this pool */
		private final PermitPoolPolicy policy;
		
		/** Available permits in this group */
		private Semaphore available;
		
		/** Total number of permits the current semaphore was sized for */
		private int maxPermits;
				
		/** 0, 1 ... policy.poolSize */
		private final AtomicInteger unavailable = new AtomicInteger();
		
		/** Time that permits in this group were last restored */
		private Instant lastRestoreTime = Instant.EPOCH;
		
		
		/**
		 * Constructs the policy
		 * 
		 * @param policy not null
		 */
		PermitPool(PermitPoolPolicy policy)
		{
			this.policy = policy;
			// Fair semaphore, so waiting requests get permits in arrival order.
			maxPermits = policy.getMaxPermits();
			available = new Semaphore(maxPermits, true);
		}
		
		public PermitPoolPolicy getPolicy()
		{
			return policy;
		}
		
		/**
		 * Gets the number of permits available in the current permit group
		 * 
		 * @return
		 */
		public int availablePermits()
		{
			return available.availablePermits();
		}
		
		/**
		 * Gets the number of unavailable permits. Under workload pressure all available permits
		 * are drained to this state.
		 * @return
		 */
		public int unavailablePermits()
		{
			return unavailable.get();
		}
		
		/**
		 * Last time that a set of unavailable permits were restored
		 * @return
		 */
		Instant lastRestoreTime()
		{
			return lastRestoreTime;
		}
		
		/**
		 * Acquires a permit, waiting up to the policy's acquire timeout.
		 * 
		 * @throws InterruptedException
		 */
		private boolean tryAcquire() throws InterruptedException
		{
			return available.tryAcquire(policy.getAcquireTimeoutSec(), TimeUnit.SECONDS);
		}
		
		/**
		 * Releases an available permits
		 */
		private void releaseAsAvailable()
		{
			available.release();			
		}
		
		/**
		 * Releases a unavailable permits
		 */
		private void releaseAsUnavailable()
		{
			unavailable.incrementAndGet();
		}
		
		/**
		 * Transfers available permits to the unavailable state, based on system constraints
		 * 
		 * @return the number of permits transfered
		 */
		private int drainToUnavailable()
		{
			int numDrained = available.drainPermits();
			unavailable.addAndGet(numDrained);
			return numDrained;
		}
		
		/**
		 * Transfer unavailable permits to the available state. Each call is capped at 
		 * the given number of permits.
		 *  
		 * @return number of permits restored
		 */
		private int restoreToAvailable(int numPermits)
		{
			// Capped by the current unavailable count, so this never restores more permits than
			// were held back.
			int actualPermits = Math.min(numPermits, unavailable.get());
			unavailable.addAndGet(-actualPermits);
			available.release(actualPermits);			
			lastRestoreTime = Instant.now();
			
			return actualPermits;			
		}
		
		@Override
		public String toString()
		{
			return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
					.append("max", policy.getMaxPermits())
					.append("available", availablePermits())
					.append("unavailable", unavailablePermits()).toString();
		}

		public void policyChanged() {
			// Permits held by running requests or marked unavailable are deducted from the new
			// semaphore, since they are released or restored to it later.
			if (maxPermits!=policy.getMaxPermits()) {
				int outstanding = maxPermits - available.availablePermits();
				maxPermits = policy.getMaxPermits();
				available = new Semaphore(maxPermits - outstanding, true);
			}
			
		}
	}


}
