package com.soldavel.util.memory;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;

/**
 * Tracks the memory available to all requests, derived from the JVM heap and the configuration.
 */
public class MemoryManager {

	private static final int MAX_GC_ROUNDS = 15;

	private static final double PERCENT_DIVISOR = 100.0;
	
	private static final int RESERVED_MEMORY_DEFAULT= 60;

	private static final int ONE_MB = 1000000;

	private static final int MANAGED_PERCENT_DEFAULT = 70;
	
	private static final int REQUEST_QUOTA_PERCENT_DEFAULT= 100;
	
	//
	// reserved memory expressed in bytes
	//
	private static long reservedMemory;
	
	//
	// fraction of the free memory that is managed
	//
	private static double managedPercent;
	
	//
	// query memory quota 
	//
	private static long queryMemQuota;
	
	//
	// Amount of memory currently available to process requests
	//
	private static long memAvailable;
	
	//
	// Amount of memory currently being used to process requests
	//
	private static long memUsed;
	
	//
	// initialize the properties we need from the configuration. 
	//
	static {
			
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);		
		// Configured in megabytes; 60 becomes 60,000,000 bytes (decimal, not 2^20).
		reservedMemory = (configuration.getLongProperty("memory.managed.reserved[@value]", RESERVED_MEMORY_DEFAULT) * ONE_MB);
		managedPercent 		 = configuration.getLongProperty("memory.managed.managedPercent[@value]", MANAGED_PERCENT_DEFAULT)/PERCENT_DIVISOR;
		calculateMemory();
		// Computed after calculateMemory, because the quota is a percentage of memAvailable; 100
		// gives the whole budget to one request.
		queryMemQuota             = (long)(memAvailable * (configuration.getLongProperty("memory.managed.requestQuotaPercent[@value]", REQUEST_QUOTA_PERCENT_DEFAULT)/PERCENT_DIVISOR));
	}
	
	//
	// set configuration values and recalculate the available memory
	//
	public static synchronized void setConfiguration(long theReservedMemory, double theFreeMemoryFraction, long theQueryMemoryQuota) {
		
		reservedMemory = theReservedMemory;
		managedPercent = theFreeMemoryFraction;
		queryMemQuota = theQueryMemoryQuota;
	  
		
		// calculateMemory resets memUsed, so the amount still held by requests is kept across it.
		long used = memUsed;
		calculateMemory();
		memUsed = used;
	}
	
	//
	// calculate available memory based upon storage
	//
	private static void calculateMemory() {
		
		long maxMemory  = Runtime.getRuntime().maxMemory();
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		
		memUsed       = 0;
		// Free heap = unallocated headroom plus free space in the current heap. With 1000 MB max,
		// 400 MB total, 100 MB free and 60 MB reserved at 70%, this gives (600+100-60)*0.7 = 448
		// MB.
		memAvailable   = (long) ((((maxMemory - totalMemory) + freeMemory) - reservedMemory) * managedPercent);
		if (memAvailable < 0) {
			memAvailable = 0;
		}
		
	}
	
    //
    // allocate from the manager.
	//
	public static synchronized boolean allocateMemory(long numBytes, boolean forced){

		// A forced allocation always succeeds and may push memUsed above memAvailable.
		if((memUsed + numBytes) > memAvailable && !forced)
			return false;
		memUsed += numBytes;
		return true;
	}

	public static synchronized void releaseMemory(long numBytes){

		memUsed -= numBytes;
		// Clamped so that over-release cannot build up a negative balance.
		if(memUsed < 0) 
			memUsed = 0;
		return;
	}

	public static long getAvailableMemory(){
		return memAvailable;
	}

	public static long getUsedMemory(){
		return memUsed;
	}
	
	public static long getQueryMemoryQuota() {
		return queryMemQuota;
	}


    //Runs through garbage collection until no more objects can be released
    public static long getJavaUsedMemory(){
    	long memory = 0;
    	long i;
    	// Stops once free memory is unchanged between rounds, or after MAX_GC_ROUNDS calls to gc.
    	for(i = 0; i < MAX_GC_ROUNDS; i++){
    		if(Runtime.getRuntime().freeMemory() == memory ) break;
    		memory = Runtime.getRuntime().freeMemory();
    		Runtime.getRuntime().gc();
    	}
    	return Runtime.getRuntime().totalMemory()- Runtime.getRuntime().freeMemory();
	}
}
