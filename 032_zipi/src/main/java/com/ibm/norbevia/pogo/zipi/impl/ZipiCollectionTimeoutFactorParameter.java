/*
 * ZipiParameter for the ".collectionTimeoutFactor" key, with "3" as its default string value.
 */
package com.ibm.norbevia.pogo.zipi.impl;

public class ZipiCollectionTimeoutFactorParameter extends ZipiParameter {
    private static final String DEFAULT_VALUE = "3";
    public ZipiCollectionTimeoutFactorParameter() {
        super(".collectionTimeoutFactor", DEFAULT_VALUE );
    }
}
