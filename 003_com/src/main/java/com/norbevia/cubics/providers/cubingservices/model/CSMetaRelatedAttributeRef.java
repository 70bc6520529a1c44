/*
 * Attribute reference that releases its XML node once the inherited capture finishes.
 */
package com.norbevia.cubics.providers.cubingservices.model;

public class CSMetaRelatedAttributeRef extends CSMetaAttributeRef {

	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		clearDOMNode();
	}

}
