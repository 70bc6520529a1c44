/*
 * Converts application/json bodies to and from JSONArtifact objects, using UTF-8 in both
 * directions. Writing serializes the artifact straight to the stream, and JSON errors become
 * GeminiServiceException. Reading parses the stream and then checks that the parsed value has the
 * requested type. Parse failures and type mismatches both become GeminiServiceException with
 * status 400, which GeminiServiceExceptionMapper turns into a JSON error response.
 */
package com.ibm.ba.gemini.commons.rs.binding;

import com.ibm.ba.gemini.commons.api.GeminiServiceException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.Charsets;
import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONArtifact;
import org.apache.commons.json.JSONException;

@Provider
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JsonMessageEntityMarshaller<T extends JSONArtifact> implements MessageBodyWriter<JSONArtifact>, MessageBodyReader<T> {

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return JSONArtifact.class.isAssignableFrom(type);
	}

	@Override
	public long getSize(JSONArtifact t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Returning -1 tells JAX-RS the length is unknown, so no Content-Length has to be computed
		// before writing.
		return -1L;
	}

	@Override
	public void writeTo(JSONArtifact t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) {
		try {
			// The writer uses UTF-8, matching the reader.
			t.write(new OutputStreamWriter(entityStream, Charsets.UTF_8));
		} catch (JSONException e) {
			// Unlike the errors in readFrom, no status code is passed here.
			throw new GeminiServiceException(e.getMessage(), e);
		}
	}

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return JSONArtifact.class.isAssignableFrom(type);
	}

	@Override
	public T readFrom(Class<T> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) {
		InputStreamReader reader = new InputStreamReader(entityStream, Charsets.UTF_8);
		try {
			JSONArtifact object = JSON.parse(reader);
			// For example, a body holding a JSON array, read for a parameter typed as JSONObject,
			// fails here and yields 400 instead of a ClassCastException at the cast.
			if (!type.isInstance(object)) {
				throw new GeminiServiceException(Response.Status.BAD_REQUEST.getStatusCode(), "Invalid request entity format.");
			}
			// This unchecked cast cannot fail, since isInstance has just confirmed the type.
			return (T) object;
		} catch (JSONException e) {
			throw new GeminiServiceException(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage(), e);
		}
	}

}
