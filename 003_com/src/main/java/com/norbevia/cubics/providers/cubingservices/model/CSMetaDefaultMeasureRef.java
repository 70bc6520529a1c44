package com.norbevia.cubics.providers.cubingservices.model;

/**
 * Default measure reference whose name CSMetaCubeFacts reports as the default measure.
 */
public class CSMetaDefaultMeasureRef extends CSMetaMeasureRef {

	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		this.clearDOMNode();
	}
	
}
