/*
 * Wraps an OLAP cube name under the key CUBE, with matching on unless a caller opts out.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 *
 * Parameter to identify and match OLAP cube.
 */
public final class CubeParameter extends AbstractConnectionParameter<String> {

    public CubeParameter(final String cubeName) {
        this(cubeName, true);
    }

    /**
     * A false isMatchable is forwarded to the fourth base argument, while the third flag stays
     * true.
     */
    public CubeParameter(final String cubeName, final boolean isMatchable) {
        super("CUBE", cubeName, true, isMatchable);
    }
}
