/*
 * Holds a planned query set as a run-tree node. Its children are the planned queries, and it
 * carries the state gathered around planning: request parameters, governors, resolved macros,
 * scroll-cursor parameter values, cache flags and the metadata sources. The checksum and the
 * formatted XML dump are both computed over the children. getLastModified derives a timestamp from
 * the sources, and gives none when freshness cannot be judged from them. Most members are plain
 * accessors, and several flags can only be switched on, never back off.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEQueryNodeCheckSum;
import com.norbevia.xqe.ast.checksum.ICheckSum;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.source.ISource;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;

import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.Element;

public class PlannedV5QuerySet extends XNode {
    private static final long serialVersionUID = 23472835723L;

    private MasterDetailProvider masterdetailprovider = null;

    private Parameters parameters = new Parameters();

    private boolean isCacheable = true;

    // if not data to be fetched
    private boolean isNoDataMode = false;

    private boolean isVectorized = false;

    /**
     * Generated once per instance through java.rmi.server.UID, which is unique on the host that
     * creates it.
     */
    private final String uniqueID = new UID().toString();

    private long planTime;

    private String planKey = null;

    private Governors governors = null;

    // resolved macro values
    private TreeMap<String, String> resolvedMacros = null;

    // used with parameter values for scroll cursors
    private TreeMap<String, ParameterValues> paramValuesUsedByScrollCursor = null;

    // number of requestes that used the plan
    private int useCount = 0;

    // cached collation key
    private String cachedCollationKey = null;

    private boolean readFromPersistentStore = false;

    /**
     * Starts as an empty string, so getOperationName returns null only if null is set; reportName
     * has no default.
     */
    private String operationName = "";

    private String reportName;

    private String[] retrieveDatasets;

    private long timeToPlanQuery;

    private boolean isExecutingSqlQuery = false;

    // FM package(s) referenced in SQL query
    private Set<String> sqlQueryFMs = null;

    // metadata sources
    private List<ISource> sources = new ArrayList<ISource>();
    
    // true if plan refers to FM package
    private boolean queryRefersToFMPackage = false;

    @Override
    public int getType() {
        return XNodeTypeEnum.PLANNEDV5QUERYSET;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
    }

    /**
     * Returns an instance of a class implementing the interface
     * <code>MasterDetailProvider</code> that can interpret Master-Detail
     * statements for this query set.
     * 
     * @return the MasterDetailProvider, or null
     */
    public MasterDetailProvider getMasterDetailProvider() {
        return masterdetailprovider;
    }

    /**
     * Sets the Master-detail relationships, i.e. a class implementing the
     * <code>MasterDetailProvider</code> interface.
     * 
     * @param theMasterDetailProvider
     *            the MasterDetailProvider to set
     */
    public void setMasterDetailProvider(MasterDetailProvider theMasterDetailProvider) {
        this.masterdetailprovider = theMasterDetailProvider;
    }

    /**
     * Replaces the whole set: a fresh Parameters is built and only parameters with a non-null data
     * type are copied in, leaving the argument untouched. For example, three incoming parameters
     * of which one lacks a data type yield a set of two.
     */
    public void setRequestParameters(Parameters aParameters) {
        parameters = new Parameters();

        // keep only parameters with a data type
        for (Parameter parameter : aParameters.values()) {
            if (parameter.getDataType() != null) {
                parameters.addParameter(parameter.getName(), parameter);
            }
        }
    }

    /**
     * Returns the set built by setRequestParameters, or an empty one if that was never called.
     */
    public Parameters getRequestParameters() {
        return parameters;
    }

    /**
     * Casts whatever the planning environment holds, so a connection of another type fails with
     * ClassCastException.
     */
    public MetadataConnection getMetadataConnection() {
        return (MetadataConnection) getPlanningEnvironment().getMetadataConnection();
    }

    public void setCacheable(boolean value) {
        isCacheable = value;
    }

    public boolean isCacheable() {
        return isCacheable;
    }

    /**
     * One-way switch; no member here clears it, and the same holds for the SQL-query and
     * FM-package flags.
     */
    public void setNoDataMode() {
        isNoDataMode = true;
    }

    public boolean isNoDataMode() {
        return isNoDataMode;
    }

    /**
     * Feeds each child in turn into one new checksum object; with no children, the checksum is
     * returned without any input.
     */
    @Override
    public ICheckSum getCheckSum() {
        XQEQueryNodeCheckSum nodeCheckSum = new XQEQueryNodeCheckSum();
        for (IXQEQueryNode child : getChildren()) {
            nodeCheckSum.compute(child);
        }
        return nodeCheckSum;
    }

    /**
     * Writes nothing itself; each child dumps its own query, in index order.
     */
    @Override
    public void dumpFormattedXMLQuery(XQETrace trace) {
        for (int i = 0; i < getNumberChildren(); i++) {
            getChild(i).dumpFormattedXMLQuery(trace);
        }
    }
    
    public String getUniqueID() {
        return this.uniqueID;
    }

    /********************************* Planning Context *********************************/

    public List<ISource> getSources() {
        return sources;
    }
    
    /**
     * A null list is accepted, and getLastModified treats it like an empty one.
     */
    public void setSources(List<ISource> s) {
        sources = s;
    }

    public Date getLastModified() {
        // if any one of the sources is live, that means this plan depends on something that is
        // not plan related i.e the content of that source. So the last modification date does not
        // make sense. If there are no sources, thats fine too.
        if (sources == null || sources.isEmpty() || queryRefersToFMPackage) {
            return null;
        }
        // Keeps the largest source timestamp: sources stamped 100 and 250 give new Date(250).
        long lastModified = 0;
        for (ISource s : sources) {
            if (s.isLive()) {
                return null;
            }
            if (lastModified < s.getLastModified()) {
                lastModified = s.getLastModified();
            }
        }
        return new Date(lastModified);
    }

    public long getPlanTime() {
        return planTime;
    }

    public void setPlanTime(long thePlanTime) {
        planTime = thePlanTime;
    }

    public String getPlanKey() {
        return planKey;
    }

    public void setPlanKey(String thePlanKey) {
        planKey = thePlanKey;
    }

    public void setGovernorsObj(Governors iGovernors) {
        governors = iGovernors;
    }

    /**
     * Null until setGovernorsObj is called; getPropertyValue("governors") returns the same object.
     */
    public Governors getGovernorsObj() {
        return governors;
    }

    /**
     * Only the key "governors" is answered; any other key throws, and a null key fails on equals.
     */
    @Override
    public Object getPropertyValue(String key) {
        if (key.equals("governors")) {
            return governors;
        }
        throw new UnsupportedOperationException();
    }

    public TreeMap<String, String> getResolvedMacros() {
        return resolvedMacros;
    }

    /**
     * Returns null until a map is set.
     */
    public TreeMap<String, ParameterValues> getParamValuesUsedByScrollCursor() {
        return paramValuesUsedByScrollCursor;
    }

    public void setParamValuesUsedByScrollCursor(TreeMap<String, ParameterValues> map) {
        paramValuesUsedByScrollCursor = map;
    }

    public void setResolvedMacros(TreeMap<String, String> map) {
        resolvedMacros = map;
    }

    /**
     * Plain increment with no locking.
     */
    public void incrementUseCount() {
        useCount++;
    }

    public int getUseCount() {
        return useCount;
    }

    public void setCachedCollationKey(String theCachedCollationKey) {
        cachedCollationKey = theCachedCollationKey;
    }
    
    public String getCachedCollationKey() {
        return cachedCollationKey;
    }
    
    public void setReadFromPersistentStore(boolean flag) {
        readFromPersistentStore = flag;
    }
    
    public boolean getReadFromPersistentStore() {
        return readFromPersistentStore;
    }

    public void setOperation(String theOperationName) {
        operationName = theOperationName;
    }
    
    public String getOperationName() {
        return operationName;
    }
    
    public String getReportName() {
        return reportName;
    }
    
    public void setReportName(String theReportName) {
        reportName = theReportName;
    }
   
    /**
     * Stores the caller's array reference as is, so later changes to that array show through
     * getRetrieveDatasets.
     */
    public void setRetrieveDatasets(String[] retrieveDatasetArray)
    {
        retrieveDatasets = retrieveDatasetArray;
    }

    public String[] getRetrieveDatasets()
    {
        return retrieveDatasets;
    }

    /**
     * Writes timeToPlanQuery, which getPlanDuration reads back, not planTime.
     */
    public void setPlanDuration(long thePlanTime) {
        timeToPlanQuery = thePlanTime;
    }
    
    public long getPlanDuration() {
        return timeToPlanQuery;
    }
    
    public boolean isExecutingSqlQuery() {
        return isExecutingSqlQuery;
    }

    public void setExecutingSqlQuery() {
        isExecutingSqlQuery = true;
    }

    /**
     * Once this is set, getLastModified returns null, because the flag is checked before any
     * source is examined.
     */
    public void setQueryRefersToFMPackage() {
        queryRefersToFMPackage = true;
    }

    public void setSqlQueryFMPackages(Set<String> s) {
        sqlQueryFMs = s;
    }
    
    public Set<String> getSqlQueryFMPackages() {
        return sqlQueryFMs;
    }
}
