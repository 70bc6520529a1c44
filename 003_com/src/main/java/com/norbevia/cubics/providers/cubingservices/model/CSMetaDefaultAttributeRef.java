package com.norbevia.cubics.providers.cubingservices.model;

/**
 * Marks a default attribute. It resolves and renders exactly as CSMetaAttributeRef does.
 */
public class CSMetaDefaultAttributeRef extends CSMetaAttributeRef
{
	public CSMetaDefaultAttributeRef() {
		super();
	}

	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		this.clearDOMNode();
	}
}
