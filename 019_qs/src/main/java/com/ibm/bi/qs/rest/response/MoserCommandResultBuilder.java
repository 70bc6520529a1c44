/*
 * Parses a function specification string into a FunctionSpec and creates a function executor for
 * it through the query service. It overrides build to return the result as a string rather than
 * JSON.
 */
package com.ibm.bi.qs.rest.response;

import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.data.queryspec.generated.FunctionSpec;
import com.ibm.bi.qs.model.marshal.ModelFactory;
import com.ibm.bi.qs.service.QueryService;
import com.ibm.bi.qs.service.ServletRequestContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.Charsets;

public class MoserCommandResultBuilder extends AbstractResultBuilder {

	public MoserCommandResultBuilder(final ModelFactory modelFactory,
			final String functionSpec, final QueryService datasetService,
			final ServletRequestContext servletRequestContext) {
		super(datasetService, servletRequestContext, modelFactory);

		// A parse failure throws an HTTP 400 QueryServiceException from the constructor, so the
		// executor field stays unset.
		FunctionSpec parsedFunctionSpec = parseFunctionSpecs(functionSpec);
		executor = datasetService.createFunctionExecutor(parsedFunctionSpec,
				servletRequestContext);
	}

	@Override
	public Object build() throws TimeoutException {

		assert null != executor;
		try {
			return datasetService.executeStringResult(executor);
		} finally {
			// Closed in finally, as in the base build, so the executor is released even when
			// execution throws, including on a timeout.
			executor.close();
		}
	};

	private FunctionSpec parseFunctionSpecs(final String functionSpec) {
		try {
			final ByteArrayInputStream is = new ByteArrayInputStream(
					functionSpec.getBytes(Charsets.UTF_8));
			return modelFactory.create(is, FunctionSpec.class);

		} catch (final IOException e) {
			throw new QueryServiceException(e, HttpURLConnection.HTTP_BAD_REQUEST,
					QueryServiceMessageKeys.INTERNAL_ERROR, "Invalid query");
		}
	}

}
