/*
 * Abstract base that gives its subclasses the "TM" and "TMR" provider type strings, passed to
 * ProviderTransformation.
 */
package com.norbevia.xqe.transformation.olap.provider.tm1;

import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

public abstract class TM1Transformation extends ProviderTransformation {

	public TM1Transformation() {
		super(new String[] {"TM", "TMR"});
	}
}
