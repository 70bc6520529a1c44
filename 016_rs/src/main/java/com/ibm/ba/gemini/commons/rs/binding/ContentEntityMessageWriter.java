/*
 * Streams a ContentEntity into the HTTP response body. isWriteable accepts any ContentEntity
 * subtype, and getSize reports the entity's own content length. writeTo first fills in
 * Last-Modified and Content-Type unless the response already carries them, then copies the
 * entity's content stream to the output. Both the stream and the entity are closed afterwards,
 * even when copying fails.
 */
package com.ibm.ba.gemini.commons.rs.binding;

import com.ibm.ba.gemini.commons.api.ContentEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

@Provider
public class ContentEntityMessageWriter implements MessageBodyWriter<ContentEntity> {

	ContentEntityMessageWriter() {
	}

	@Override
	public long getSize(ContentEntity entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return entity.getContentLength();
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return ContentEntity.class.isAssignableFrom(type);
	}

	@Override
	public void writeTo(ContentEntity entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, 
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		// Starts as null so the finally block can quietly close whatever was actually opened;
		// closeQuietly ignores the null if getContentStream threw.
		InputStream entityContent = null;
		try {
			// Headers are updated before any byte is copied, because the JAX-RS contract only lets
			// the header map change before body output begins.
			updateHeaders(entity, httpHeaders);
			entityContent = entity.getContentStream();
			IOUtils.copy(entityContent, entityStream);
		} finally {
			IOUtils.closeQuietly(entityContent);
			IOUtils.closeQuietly(entity);
		}
	}

	void updateHeaders(ContentEntity entity, MultivaluedMap<String, Object> httpHeaders) {
		addHeaderIfAbsent(httpHeaders, "Last-Modified", new Date(entity.getLastModified()));
		addHeaderIfAbsent(httpHeaders, "Content-Type", entity.getContentType());
	}
	
	/**
	 * An existing value wins, e.g. a Last-Modified already set through ResponseBuilderFactory is
	 * not overwritten.
	 */
	void addHeaderIfAbsent(MultivaluedMap<String, Object> httpHeaders, String headerName, Object value) {
		if (!httpHeaders.containsKey(headerName)) {
			httpHeaders.putSingle(headerName, value);
		}
	}

}
