/*
 * Captures its contents like any metadata object, then clears its DOM node.
 */
package com.norbevia.cubics.providers.cubingservices.model;

public class CSMetaFacts extends CSMetaObject {

    @Override
    public void captureContents(boolean recurse) {

        super.captureContents(recurse);
        this.clearDOMNode();

    }
}
