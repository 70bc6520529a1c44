/*
 * A cube's facts node. Its default measure name comes from the first CSMetaDefaultMeasureRef
 * child, or is null when there is none.
 */
package com.norbevia.cubics.providers.cubingservices.model;

public class CSMetaCubeFacts extends CSMetaObject {
    public CSMetaCubeFacts() {
        super();
    }

    public String getDefaultMeasureName() {
        CSMetaDefaultMeasureRef defaultMeasureRef = (CSMetaDefaultMeasureRef) this.getFirstChildByType(CSMetaDefaultMeasureRef.class);
        if (defaultMeasureRef == null) {
            return null;
        }
        
        return defaultMeasureRef.getName();
    }
    
	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		clearDOMNode();
	}
}
