package com.ibm.ba.gemini.commons.rs.binding;

import com.ibm.ba.gemini.commons.api.GeminiServiceException;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.helpers.MessageFormatter;

/**
 * Turns a GeminiServiceException into a JSON body of statusCode and error, with the exception's
 * status.
 */
@Provider
public class GeminiServiceExceptionMapper implements ExceptionMapper<GeminiServiceException> {

	private static final Logger LOGGER = LoggerFactory.getLogger(GeminiServiceExceptionMapper.class);
	private static final String LOG_MESSAGE = " Service Exception - Status Code: {}.";
	/**
	 * Key of the HTTP status code in an error response entity.
	 */
	public static final String STATUS_CODE = "statusCode";
	/**
	 * Key of the error message in an error response entity. The value is the
	 * localized message of the exception.
	 */
	public static final String ERROR_MSG = "error";

	@Context
	private ServletContext servletContext;

	GeminiServiceExceptionMapper() {
	}

	GeminiServiceExceptionMapper(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	public Response toResponse(GeminiServiceException cause) {

		String errorMsg = buildErrorMessage(cause);

		// 5xx is logged as error always; lower codes only at info level, and only when info is
		// enabled.
		if (cause.getStatusCode() >= 500) {
			LOGGER.error(errorMsg);
			LOGGER.error(cause.getMessage(), cause);
		} else {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(errorMsg);
				LOGGER.info(cause.getMessage(), cause);
			}
		}

		return Response.status(cause.getStatusCode())
				.type(MediaType.APPLICATION_JSON).entity(buildEntity(cause))
				.build();

	}
	
	/**
	 * Uses slf4j formatting mechanism to build the {@code cause} message string.
	 * 
	 * @return Cause message, which includes the cause message itself, status code and context map.
	 */
	String buildErrorMessage(final GeminiServiceException cause) {
		
		// Includes a copy of the MDC so the log line shows the request context; the map can be
		// null when the MDC is empty.
		String errorMsg = MessageFormatter.arrayFormat("Cause: '{}' - StatusCode: '{}' - Context: '{}' ", 
				new Object[] { cause.getMessage(), cause.getStatusCode(), MDC.getCopyOfContextMap() }).getMessage();

		return errorMsg;
	}

	private JSONObject buildEntity(GeminiServiceException exception) {
		JSONObject entity = new JSONObject();
		try {
			entity.put(STATUS_CODE, exception.getStatusCode());
			entity.put(ERROR_MSG, exception.getLocalizedMessage());
		} catch (JSONException e) {
			// On failure the partly filled object is still returned, so the client may get fewer
			// keys.
			LOGGER.error(
					"An error ocurred while an error response was being created.",
					e);
		}
		return entity;
	}

}
