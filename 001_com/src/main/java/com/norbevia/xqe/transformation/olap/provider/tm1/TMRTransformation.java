/*
 * Abstract base that gives its subclasses only the "TMR" provider type string, passed to
 * ProviderTransformation.
 */
package com.norbevia.xqe.transformation.olap.provider.tm1;

import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

public abstract class TMRTransformation extends ProviderTransformation {

    public TMRTransformation() {
        super(new String[] {"TMR"});
    }
}
