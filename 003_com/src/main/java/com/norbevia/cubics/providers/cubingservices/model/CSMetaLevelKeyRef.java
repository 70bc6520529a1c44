/*
 * Captures contents through the attribute-reference superclass, then clears its DOM node.
 */
package com.norbevia.cubics.providers.cubingservices.model;

public class CSMetaLevelKeyRef extends CSMetaAttributeRef {

    @Override
    public void captureContents(boolean recurse) {
        super.captureContents(recurse);
        this.clearDOMNode();

    }

}
