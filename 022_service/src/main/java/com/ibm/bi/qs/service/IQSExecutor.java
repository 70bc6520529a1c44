package com.ibm.bi.qs.service;

import com.ibm.bi.qs.model.api.DataSet;

import java.util.Date;
import java.util.concurrent.TimeoutException;

public interface IQSExecutor {

    /**
     * Can throw any checked exception, unlike execute, which declares only TimeoutException.
     */
    String getExecutionPlan() throws Exception;

    /**
     * Execute the IQSExecutor
     * @return Object type depends on the implementation.
     */
    Object execute() throws TimeoutException;

    Date getLastModified();

    DataSet getDataSet();

    void close();
    
    /**
     * Tells callers whether the executor itself turns XML output into JSON.
     */
    boolean convertsXMLToJSON();

    long getDataCacheExpiry();
}
