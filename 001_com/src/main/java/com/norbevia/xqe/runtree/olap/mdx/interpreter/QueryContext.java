package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.cache.CacheMetricsTracker;
import com.norbevia.xqe.runtree.XNode;

import java.util.Locale;

/**
 * QueryContext represents information that needs to be obtained and maintained over the course of a single query execution.
 * information such as the detected query type are placed here so they can be communicated to other operators when appropriate.
 */
public interface QueryContext {

	/**
	 * the locale for the particular query.
	 * @return
	 */
	public Locale getLocale();

	public void setLocale(Locale locale);

	/**
	 * allows the parser to tell the XMDX driver what catalog was pulled from the MDX on the XMDX_CATALOG XMDX proprty (Transferred on the CONTEXT=... of the query
	 * @return
	 */
	public String getCatalogName();

	public void setCatalogName(String catalogName);

	/**
	 * the duration of the parse stage
	 * @return
	 */
	public long getParseDuration();

	public void setParseDuration(long l);

	/**
	 * Sets the query status to canceled.
	 * @return returns the original status
	 */
	public boolean setCanceled(boolean canceled);

	/**
	 * has this execution been canceled.
	 * @return
	 */
	public boolean isCanceled();

	/**
	 * what is the request ID for this execution.
	 * @return
	 */
	public String getQueryId();

	/**
	 * for primingquery or dmr this was the parent query
	 * @return
	 */
	public Integer getXmdxSelectId();
	
	public String[] getCancelMsgParms();

	public void setXmdxSelectId(Integer id);

	public void setPrimingQuery(boolean isPrimingQuery);

	public void setQueryName(String name);

	public String getQueryName();

	/**
	 * is this a priming query.
	 * @return
	 */
	public boolean isPrimingQuery(); 
	
	/**
	 * is this a DMR (drill through for compute errors.)
	 * @return
	 */
	public boolean isDMR();
	
	/**
	 * set this query to be a DMR.
	 * @param isDMR
	 */
	public void setDMR(boolean isDMR);
	
	public boolean isOneMeasurePerSubquery();
	
	public void setOneMeasurePerSubquery(boolean isOneMeasurePerSubquery);
	
	/**
	 * is this query requesting that extra measures may be inserted into the selection for shared subquery
	 * @return
	 */
	public boolean canLoadExtraReportMeasures();
	
	/**
	 * can extra measures from the report be loaded to allow sharing of subquery?
	 * @param extraMeasuresLoadable
	 */
	public void setLoadExtraReportMeasures(boolean extraMeasuresLoadable);

	/**
	 * is this query a summary query.
	 * @param isSummary
	 */
	public void setSummaryRequested(boolean isSummary);

	public boolean isSummaryRequested();

	public void setProviderDefaultMemberRequested(boolean isProviderDefaultMemberRequested);

	public boolean isProviderDefaultMemberRequested();
	
	public void setDMRQuerySummaryOptimizationLevel(int level);

	public int getDMRQuerySummaryOptimizationLevel();

	public void setQueryStrategyProfileNode(XNode node);

	public XNode getQueryStrategyProfileNode();
	public void setVDFilter(String vdFilter);
	public String getVDFilter();

	/*
	 * Return true if the cube has a unresolved default member in the primary axis
	 */
	boolean hasUnResolvedDefaultMember();
	
	/*
	 * Set the flag to indicate there is a unresolved member in the primary axis 
	 */
	void setHasUnResolvedDefaultMember(boolean b);

	public void setUseQueryContext(boolean useQueryContext);
	
	public boolean useQueryContext();

	void setInteractive(boolean isInteractive);

	boolean isInteractive();

	/*
	 * Request details that the cube server's context (CSInfoData) keeps and its callers read back;
	 * a context that does not keep them ignores the setters.
	 */
	default Object getCSSession() { return null; }
	default String getUserName() { return null; }
	default void setUserName(String userName) { }
	default String getCubeName() { return null; }
	default void setCubeName(String cubeName) { }
	default String getRequestType() { return null; }
	default void setRequestType(String requestType) { }
	default void setProviderName(String providerName) { }
	default long getQueryNumber() { return 0; }
	default void setQueryNumber(long queryNumber) { }
	default long getStartTime() { return 0; }
	default void setStartTime(long startTime) { }
	default long getUnblockedTime() { return 0; }
	default void setUnblockedTime(long unblockedTime) { }
	default long getEndTime() { return 0; }
	default void setEndTime(long endTime) { }
	default long getSqlDuration() { return 0; }
	default void setSqlDuration(long sqlDuration) { }
	default CacheMetricsTracker getMemberCacheStats() { return null; }
	default void setMemberCacheStats(CacheMetricsTracker stats) { }
	default CacheMetricsTracker getDataCacheStats() { return null; }
	default void setDataCacheStats(CacheMetricsTracker stats) { }
}
