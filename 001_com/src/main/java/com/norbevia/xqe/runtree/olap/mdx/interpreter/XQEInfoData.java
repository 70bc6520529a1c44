/*
 * Holds per-query settings for the MDX interpreter as plain fields behind the QueryContext getters
 * and setters, with no checks and no link between fields. Cancellation is not tracked: isCanceled
 * always returns false and setCanceled stores nothing. getQueryId always returns null. The
 * constructor is protected, so instances come from this package or subclasses.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.runtree.XNode;

import java.util.Locale;

public class XQEInfoData implements QueryContext
{
    protected XQEInfoData() {}
    
    @Override
    public java.util.Locale getLocale()
    {
        return locale;
    }
    
    @Override
    public void setLocale(Locale theLocale)
    {
        this.locale = theLocale;
    }
    
    /**
     * Defaults to Locale.US until setLocale replaces it; setLocale stores whatever it is given,
     * including null.
     */
    protected Locale locale = Locale.US;
    
    private String catalogName;

    private long parseDuration;
    
    private boolean isPrimingQuery;
    
    private String queryName;
    
    private boolean isSummaryRequested;
    
    /**
     * Starts at 0 and is read and written only through the DMR summary optimization level getter
     * and setter.
     */
    private int summaryQueryOptimizationLevel;
    
    private String vdFilter;

    /**
     * Starts false; only setUseQueryContext changes it.
     */
    private boolean useQueryContext = false;
    
    private boolean hasUnresolvedDefaultMember = false;

    /**
     * Starts at 0, but the setter accepts any Integer, so getXmdxSelectId can return null after a
     * null is stored.
     */
    private Integer xmdxSelectId = 0;
    private boolean isDMR;
    private boolean oneMeasurePerSubquery;

	private boolean providerDefaultMemberRequested = false;
    /**
     * Backs canLoadExtraReportMeasures and setLoadExtraReportMeasures; it stays false unless that
     * setter is called.
     */
    private boolean loadExtraReportMeasuresFlagFromPropertiesFile = false;
    /**
     * Stays null until setQueryStrategyProfileNode is called, so callers of the getter must allow
     * for null.
     */
    private XNode queryStrategyProfileNode = null;
    
    private boolean interactive = false;
    
    @Override
    public String getCatalogName()
    {
        return catalogName;
    }
    
    @Override
    public void setCatalogName(String aCatalogName)
    {
        catalogName = aCatalogName;
    }

    
    @Override
    public long getParseDuration()
    {
        return parseDuration;
    }

    @Override
    public void setParseDuration(long aparseDuration)
    {
        parseDuration = aparseDuration;
    }
    
    @Override
    public boolean setCanceled(boolean trueOrFalse)
    {
        // Only echoes its argument; a later isCanceled still returns false.
        return trueOrFalse;
    }

    @Override
    public boolean isCanceled()
    {
        return false;
    }
    
    @Override
    public String[] getCancelMsgParms()
    {
        // Builds a new three-element array on every call, so a caller that changes it does not
        // affect later calls.
        String [] msgParms = {"","",""};
        return msgParms;
    }
    
    @Override
    public String getQueryId()
    {
        return null;
    }
     
    @Override
    public Integer getXmdxSelectId()
    {
        return xmdxSelectId;
    }
    
    @Override
    public void setXmdxSelectId(Integer xmdxTuleNodeId)
    {
        xmdxSelectId = xmdxTuleNodeId;
    }
    
    @Override
    public boolean isPrimingQuery()
    {
        return isPrimingQuery;
    }
    
    @Override
    public void setPrimingQuery(boolean primingQuery)
    {
        isPrimingQuery=primingQuery;
    }

    @Override
    public void setQueryName(String theQueryName)
    {
     queryName=theQueryName;
        
    }

    @Override
    public String getQueryName()
    {
        return queryName;
    }

    @Override
    public boolean isDMR()
    {
        return isDMR;
    }

    @Override
    public void setDMR(boolean dmr)
    {
        isDMR = dmr;
    }

    @Override
    public boolean isOneMeasurePerSubquery()
    {
        return oneMeasurePerSubquery;
    }

    @Override
    public void setOneMeasurePerSubquery(boolean oneMeasurePerSubq)
    {
        oneMeasurePerSubquery = oneMeasurePerSubq;
    }
    
    @Override
    public boolean canLoadExtraReportMeasures()
    {
        return loadExtraReportMeasuresFlagFromPropertiesFile;
    }
    
    @Override
    public void setLoadExtraReportMeasures (boolean loadExtraReportMeasures)
    {
        this.loadExtraReportMeasuresFlagFromPropertiesFile = loadExtraReportMeasures;
    }

    @Override
    public void setSummaryRequested(final boolean isSummary) 
    {
        isSummaryRequested = isSummary;
    }

    @Override
    public boolean isSummaryRequested() 
    {
        return isSummaryRequested;
    }
    
    @Override
    public void setProviderDefaultMemberRequested(boolean value) 
    {
    	providerDefaultMemberRequested = value;
    }

    @Override
    public boolean isProviderDefaultMemberRequested() 
    {
		return providerDefaultMemberRequested;
	}
    
    @Override
    public void setDMRQuerySummaryOptimizationLevel(int level) 
    {
        summaryQueryOptimizationLevel = level;
    }
 
    @Override
    public int getDMRQuerySummaryOptimizationLevel() 
    {
    	return summaryQueryOptimizationLevel;
    }
    
    @Override
    public void setQueryStrategyProfileNode(XNode xNode)
    {
    	queryStrategyProfileNode = xNode;
    }
    
    @Override
    public XNode getQueryStrategyProfileNode()
    {
    	return queryStrategyProfileNode;
    }
    
    @Override
    public void setVDFilter(String theVDFilter) {
        this.vdFilter = theVDFilter;
    }
    
    @Override
    public String getVDFilter() {
        return vdFilter;
    }


    @Override
    public void setUseQueryContext(boolean shouldUseQueryContext)
    {
        useQueryContext = shouldUseQueryContext;
    }

    @Override
    public boolean useQueryContext()
    {
        return useQueryContext;
    }

	@Override
	public boolean hasUnResolvedDefaultMember() {
		return hasUnresolvedDefaultMember;
	}

	@Override
	public void setHasUnResolvedDefaultMember(boolean hasUnresolvedDFM) {
		this.hasUnresolvedDefaultMember = hasUnresolvedDFM;
	}

	@Override
    public void setInteractive(boolean value) {
        this.interactive = value;
    }

    @Override
    public boolean isInteractive() {
        return interactive;
    }
}
