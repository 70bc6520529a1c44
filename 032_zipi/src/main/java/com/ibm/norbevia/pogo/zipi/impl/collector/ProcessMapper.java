/*
 * Resolves a service name to the name of the process that hosts it, falling back to a default for
 * any name that is not mapped. The map is built once in the constructor and is only read
 * afterwards.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps service names to their respective process names. 
 */
public class ProcessMapper {
    
    public final static String PROCESS_NAME_DEFAULT = "java";
    public final static String PROCESS_NAME_DQ = "dataset-service - java";
    public final static String PROCESS_NAME_RSVP = "BIBusTKServerMain";
    public final static String PROCESS_NAME_CGS = "cgsLauncher";
    
    private final Map<String, String> processNamesByService;
    
    public ProcessMapper(){
    	processNamesByService = createProcessMap();
    }
    
    /**
     * Several services share one process name: the two query services map to the same value, and
     * so do the three report services.
     */
    private Map<String, String> createProcessMap(){
		Map<String, String> map = new HashMap<String, String>();
		
		map.put("queryService", PROCESS_NAME_DQ);
		map.put("DQServer", PROCESS_NAME_DQ);				
		
		map.put("reportService", PROCESS_NAME_RSVP);
		map.put("batchReportService", PROCESS_NAME_RSVP);
		map.put("dispatcherCacheService", PROCESS_NAME_RSVP);
		
		map.put("graphicsService", PROCESS_NAME_CGS);
		return map;
    }
    
    /**
     * HashMap accepts a null key, so a null service name falls back to the default just like any
     * unmapped name. For example, "graphicsService" gives "cgsLauncher" and "unknown" gives
     * "java".
     */
    public String getProcessName(String serviceName){
    	String processName = processNamesByService.get(serviceName);
    	return (processName != null) ? processName : PROCESS_NAME_DEFAULT;
    }
    
}
