/*
 * Builds the result of a stats request. The constructor parses the request body as a StatsSpec
 * through the ModelFactory, then asks the QueryService for a stats executor bound to that spec,
 * the dataset and the servlet context. Parsing happens eagerly during construction, so a malformed
 * spec fails before any response builder is created.
 */
package com.ibm.bi.qs.rest.response;

import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.data.stats.generated.StatsSpec;
import com.ibm.bi.qs.model.marshal.ModelFactory;
import com.ibm.bi.qs.service.QueryService;
import com.ibm.bi.qs.service.ServletRequestContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.Charsets;

/**
 * The builder for generating the result of the stats query
 */
class StatsResultBuilder extends AbstractResultBuilder {
    
    StatsResultBuilder(ModelFactory modelFactory, DataSet dsMeta, String statsString,
            QueryService datasetService, ServletRequestContext servletRequestContext) {

        super(datasetService, servletRequestContext, modelFactory);

        StatsSpec statsSpec = parseStatsSpec(statsString);
        executor = datasetService.createStatsExecutor(statsSpec, dsMeta, servletRequestContext);
    }

    private com.ibm.bi.qs.model.api.data.stats.generated.StatsSpec parseStatsSpec( String statsString ) {
        try {
            // The spec text is encoded as UTF-8 bytes because the ModelFactory reads from a
            // stream.
            ByteArrayInputStream is = new ByteArrayInputStream(statsString.getBytes(Charsets.UTF_8));
            return modelFactory.create(is, StatsSpec.class);
        } catch (IOException e) {
            // Unmarshalling failures become a 400 Bad Request carrying the text "Invalid stats
            // spec".
            throw new QueryServiceException(e, HttpServletResponse.SC_BAD_REQUEST,
                    QueryServiceMessageKeys.INTERNAL_ERROR, "Invalid stats spec");
        }
    }
}
