/*
 * Query service contract. Factory methods build an IQSExecutor from a query, function, key driver,
 * explore or stats spec plus a ServletRequestContext. The execute methods run one such executor
 * and return its output as an IResultPage, an ordered JSON object or a string, and each of them
 * can throw TimeoutException. A query context is created as a string id. Later calls pass that id
 * back to delete the context, to cancel its requests with a message, or to list its requests as
 * JSON.
 */
package com.ibm.bi.qs.service;

import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.data.predict.generated.ExploreSpec;
import com.ibm.bi.qs.model.api.data.predict.generated.KeyDriverSpec;
import com.ibm.bi.qs.model.api.data.queryspec.generated.FunctionSpec;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QuerySpec;
import com.ibm.bi.qs.model.api.data.stats.generated.StatsSpec;

import java.util.concurrent.TimeoutException;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;

public interface QueryService {

    void setUp();

    IQSExecutor createQueryExecutor(QuerySpec pSpec, DataSet pDataset, ServletRequestContext servletRequestContext) ;

    /**
     * Unlike the other executor factories, this one takes no DataSet.
     */
    IQSExecutor createFunctionExecutor(FunctionSpec functionSpec, ServletRequestContext servletRequestContext) ;

    IResultPage executeQueries(IQSExecutor qsExecutor) throws TimeoutException;

    OrderedJSONObject executeJSONResult(IQSExecutor qsExecutor) throws TimeoutException;

    String executeStringResult(IQSExecutor qsExecutor) throws TimeoutException;

    IQSExecutor createKeyDriverExecutor(KeyDriverSpec spec, DataSet dataset, ServletRequestContext servletRequestContext) ;

    IQSExecutor createPredictExploreExecutor(ExploreSpec spec, DataSet dataset, ServletRequestContext servletRequestContext) ;

    IQSExecutor createStatsExecutor(StatsSpec spec, DataSet dataset, ServletRequestContext servletRequestContext) ;

    String createQueryContext(ServletRequestContext servletRequestContext);

    void deleteQueryContext(String contextId, ServletRequestContext servletRequestContext);

    boolean cancelRequest(String contextId, String message, ServletRequestContext servletRequestContext);

    JSONObject getQueryContextRequests(String contextId, ServletRequestContext servletRequestContext) throws JSONException;
    
}
