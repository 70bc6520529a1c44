/*
 * Parses a query specification string into a QuerySpec and creates a query executor for it against
 * the given data set metadata. The inherited base methods then supply the last-modified date, the
 * entity tag and the JSON result.
 */
package com.ibm.bi.qs.rest.response;

import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QuerySpec;
import com.ibm.bi.qs.model.marshal.ModelFactory;
import com.ibm.bi.qs.service.QueryService;
import com.ibm.bi.qs.service.ServletRequestContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.codec.Charsets;

class QueryResultBuilder extends AbstractResultBuilder {

	QueryResultBuilder(final ModelFactory modelFactory, final DataSet dsMeta,
			final String queryString, final QueryService datasetService,
			final ServletRequestContext servletRequestContext) {
		super(datasetService, servletRequestContext, modelFactory);
		// Parsing comes before executor creation, so a malformed query throws an HTTP 400
		// QueryServiceException and no executor is created.
		QuerySpec query= parseQuery(queryString);
		executor = datasetService.createQueryExecutor(query, dsMeta,
				servletRequestContext);
	}

	private QuerySpec parseQuery(final String queryString) {
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(
					queryString.getBytes(Charsets.UTF_8));
			return modelFactory.create(is, QuerySpec.class);

		} catch (IOException e) {
			// The IOException is kept as the cause, along with the bad-request status.
			throw new QueryServiceException(e,
					HttpURLConnection.HTTP_BAD_REQUEST,
					QueryServiceMessageKeys.INTERNAL_ERROR, "Invalid query");
		}
	}
}
