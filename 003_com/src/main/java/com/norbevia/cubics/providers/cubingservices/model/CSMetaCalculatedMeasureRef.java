package com.norbevia.cubics.providers.cubingservices.model;

public class CSMetaCalculatedMeasureRef extends CSMetaMeasureRef {
	
	/**
	 * Looks up a CSMetaCalculatedMeasure rather than a plain measure, scoped by the parent's name
	 * and class. The parent must therefore be non-null.
	 */
	public CSMetaMeasure getMeasure(CSMetaObject parent)
	{
        String schema = this.getSchema();
        String name = this.getName();
        CSMetaMdSchema schemaObj = this.getMdSchema();
        CSMetaCalculatedMeasure result = (CSMetaCalculatedMeasure) schemaObj.get(CSMetaCalculatedMeasure.class, schema, name, parent.getName(), parent.getClass());
        return result;
	}
	
	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		this.clearDOMNode();
	}
}
