/*
 * Adapts a ContentEntity as the response body: build returns the entity itself, its own timestamp
 * serves as last-modified, and ResponseBuilderFactory closes it when preconditions make the body
 * unneeded.
 */
package com.ibm.ba.gemini.commons.rs;

import com.ibm.ba.gemini.commons.api.ContentEntity;

import java.io.IOException;

class ContentEntityBuilder implements CloseableEntityBuilder {

	private final ContentEntity contentEntity;
	
	ContentEntityBuilder(ContentEntity contentEntity) {
		this.contentEntity = contentEntity;
	}
	
	@Override
	public Object build() {
		return contentEntity;
	}

	@Override
	public long getLastModified() {
		return contentEntity.getLastModified();
	}

	@Override
	public void close() throws IOException {
		contentEntity.close();
	}

}
