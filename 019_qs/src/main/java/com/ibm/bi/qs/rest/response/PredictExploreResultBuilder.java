/*
 * Parses an explore specification string into an ExploreSpec and creates a predict explore
 * executor for it and the data set metadata. The inherited build returns the executor's result as
 * JSON and closes it.
 */
package com.ibm.bi.qs.rest.response;

import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.data.predict.generated.ExploreSpec;
import com.ibm.bi.qs.model.marshal.ModelFactory;
import com.ibm.bi.qs.service.QueryService;
import com.ibm.bi.qs.service.ServletRequestContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.codec.Charsets;

class PredictExploreResultBuilder extends AbstractResultBuilder {

	PredictExploreResultBuilder(final ModelFactory modelFactory, final DataSet dsMeta,
			final String exploreString, final QueryService datasetService,
			final ServletRequestContext servletRequestContext) {
		super(datasetService, servletRequestContext, modelFactory);

		// Runs during construction, so invalid input throws an HTTP 400 QueryServiceException and
		// the executor field stays unset.
		ExploreSpec exploreSpec = parseExploreSpec(exploreString);
		executor = datasetService.createPredictExploreExecutor(exploreSpec, dsMeta,
				servletRequestContext);
	}

	private ExploreSpec parseExploreSpec(final String exploreString) {
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(
					exploreString.getBytes(Charsets.UTF_8));
			// The UTF-8 bytes are read back through the model factory as an ExploreSpec. An
			// IOException here is the only failure this method turns into a bad-request error.
			return modelFactory.create(is, ExploreSpec.class);

		} catch (IOException e) {
			throw new QueryServiceException(e, HttpURLConnection.HTTP_BAD_REQUEST,
					QueryServiceMessageKeys.INTERNAL_ERROR,
					"Invalid explore spec");
		}
	}
}
