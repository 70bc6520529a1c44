/*
 * Accumulates figures for one request: totals for duration and bytes returned, the largest set
 * size seen, a cubelet value count, the request timer, and metrics per cube keyed by cube name.
 * Cube entries are created on first lookup as virtual or base metrics and reused afterwards.
 * toString formats the totals and appends each cube's text after a separator line.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class holds metrics around requests run by the XQE. The metrics held include:
 * <UL>
 * <LI> report name used as the request tag
 * <LI> total request duration in ms
 * <LI> total bytes returned from the XML
 * <LI> cube specific metrics
 * </UL>
 * 
 */
public class RequestMetrics {
	private String reportName = null;
	private long requestDuration = 0;
	private long numberOfBytesReturned = 0;
	/**
	 * putIfAbsent followed by get means that concurrent first lookups of one name end up sharing a
	 * single entry.
	 */
	private final ConcurrentMap<String, CubeRequestMetrics>  cubeMetricsMap = new ConcurrentHashMap<String, CubeRequestMetrics>();
	private HighPrecisionStopWatch requestTimer;
	private BigInteger bigestSetSize = BigInteger.ZERO;
	private long cubeletsValueCount;
	
    private static final String CUBE_METRICS_SEPARATOR = "\n----"; //$NON-NLS-1$
    
	public String getReportName() {
		return reportName;
	}

	public void setReportName(String theReportName) {
		this.reportName = theReportName;
	}
	
	public long getRequestDuration() {
		return requestDuration;
	}

	public void setRequestDuration(long theRequestDuration) {
		this.requestDuration = theRequestDuration;
	}

	public long getNumberOfBytesReturned() {
		return numberOfBytesReturned;
	}
	
	public void incrementNumberOfBytesReturned(long bytesReturned) {
		this.numberOfBytesReturned += bytesReturned;
	}
	
	public Map<String, CubeRequestMetrics> getCubeMetricsMap() {
		return cubeMetricsMap;
	}

	/**
	 * isVC only matters when the entry is first created; if the first call passes false and a
	 * later call passes true, the base metrics stay.
	 */
	public CubeRequestMetrics getCubeMetrics(String uniqueName, boolean isVC) {
		CubeRequestMetrics cubeMetrics = cubeMetricsMap.get(uniqueName);
		if (cubeMetrics == null)  {
		    if (isVC){
	            cubeMetricsMap.putIfAbsent(uniqueName, new VirtualCubeRequestMetrics(uniqueName));
		    }else{
		        cubeMetricsMap.putIfAbsent(uniqueName, new BaseCubeRequestMetrics(uniqueName));
		    }
			cubeMetrics = cubeMetricsMap.get(uniqueName);
		}
		return cubeMetrics;
	}
	
	/**
	 * Cubes that are not ROLAPCube instances count as base cubes, and the entry is keyed by
	 * getName.
	 */
	public CubeRequestMetrics getCubeMetrics(ICube cube) {
		boolean isVC = false;
		if (cube instanceof ROLAPCube){
			isVC = ((ROLAPCube)cube).isVirtual();
		}
		return getCubeMetrics(cube.getName(), isVC);
	}
		
    /*
     * remember the request timer
     */
    public void setRequestTimer(HighPrecisionStopWatch timer){
    	requestTimer = timer;
    }
    
    public HighPrecisionStopWatch getRequestTimer() {
    	return requestTimer;
    }
	
	
	/**
	 * Keeps the maximum and ignores null; 10 followed by 7 leaves 10.
	 */
	public void setBiggestSetSize(BigInteger setSize) {
		if (setSize == null) {
			return;
		}
		if (setSize.compareTo(bigestSetSize) > 0) {
			bigestSetSize = setSize;
		}
		
	}
	public BigInteger getBiggestSetSize() {
		return bigestSetSize;
	}
	
	public void incrementCubeletsValueCount(long inc) {
		cubeletsValueCount += inc;
	}
	
	public long getCubeletsValueCount() {
		return cubeletsValueCount;
	}
	
	
    @Override
    public String toString()
    {
    	// %,d adds grouping separators for the default locale, so 12345 prints as 12,345ms.
    	final String formatString = "Total request time %,dms returning %,d bytes for report %s.";
        StringBuilder logMsgText = new StringBuilder(String.format(
        	   formatString, requestDuration, 
        	                 numberOfBytesReturned, 
        	                 reportName));
        
        
      // ConcurrentHashMap iteration order is not insertion order, so cube sections may appear in
      // any order.
      for(CubeRequestMetrics cubeRequestMetrics : cubeMetricsMap.values()) {
    	  logMsgText.append(CUBE_METRICS_SEPARATOR);
    	  logMsgText.append(cubeRequestMetrics.toString());
      }
        
        return logMsgText.toString();
    }


	public static RequestMetrics fromString(String txt) {
		// TODO parse and set up structure
		return null;
	}
}
