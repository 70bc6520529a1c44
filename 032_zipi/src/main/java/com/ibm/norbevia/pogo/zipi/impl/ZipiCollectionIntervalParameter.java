/*
 * ZipiParameter for the ".collectionIntervalInSeconds" key, with "10" as its default string value.
 */
package com.ibm.norbevia.pogo.zipi.impl;

public class ZipiCollectionIntervalParameter  extends ZipiParameter {
    private static final String DEFAULT_VALUE = "10";
    public ZipiCollectionIntervalParameter() {
        super(".collectionIntervalInSeconds", DEFAULT_VALUE );
    }
}
