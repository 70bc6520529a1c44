/*
 * Answers a v5 queryset request with the executor's execution plan instead of query results. It
 * reuses QueryResultBuilder's construction and overrides only build().
 */
package com.ibm.bi.qs.rest.response;

import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.marshal.ModelFactory;
import com.ibm.bi.qs.service.QueryService;
import com.ibm.bi.qs.service.ServletRequestContext;

/**
 * The builder for v5_querysets.
 */
class V5QuerySetBuilder extends QueryResultBuilder {
    
    V5QuerySetBuilder(ModelFactory modelFactory, DataSet dsMeta, String queryString,
            QueryService datasetService, ServletRequestContext servletRequestContext) {
        super(modelFactory, dsMeta, queryString, datasetService, servletRequestContext);
    }

    @Override
    public Object build() throws Exception {
        assert (null != executor);
        
        try {
            return executor.getExecutionPlan();
        } finally {
            // Closing in finally releases the executor whether getExecutionPlan succeeds or
            // throws.
            executor.close();
        }        
    }

}
