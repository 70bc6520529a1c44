/*
 * Parses a key driver specification string into a KeyDriverSpec through the model factory. It then
 * asks the query service for an executor built from that spec and the data set metadata, which the
 * inherited build and caching methods use.
 */
package com.ibm.bi.qs.rest.response;

import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.data.predict.generated.KeyDriverSpec;
import com.ibm.bi.qs.model.marshal.ModelFactory;
import com.ibm.bi.qs.service.QueryService;
import com.ibm.bi.qs.service.ServletRequestContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.codec.Charsets;

class KeyDriverResultBuilder extends AbstractResultBuilder {

	KeyDriverResultBuilder(final ModelFactory modelFactory, final DataSet dsMeta,
			final String keyDriverString, final QueryService datasetService,
			final ServletRequestContext servletRequestContext) {
		super(datasetService, servletRequestContext, modelFactory);

		// Parsing happens in the constructor, so a bad spec fails construction with an HTTP 400
		// QueryServiceException before any executor is created.
		KeyDriverSpec keyDriverSpec = parseKeyDriver(keyDriverString);
		executor = datasetService.createKeyDriverExecutor(keyDriverSpec, dsMeta,
				servletRequestContext);

	}

	private KeyDriverSpec parseKeyDriver(final String keyDriverString) {
		try {
			// The string is encoded as UTF-8 bytes because the model factory reads from a stream.
			ByteArrayInputStream is = new ByteArrayInputStream(
					keyDriverString.getBytes(Charsets.UTF_8));
			return modelFactory.create(is, KeyDriverSpec.class);

		} catch (IOException e) {
			throw new QueryServiceException(e, HttpURLConnection.HTTP_BAD_REQUEST,
					QueryServiceMessageKeys.INTERNAL_ERROR,
					"Invalid keydriver spec");
		}
	}

}
