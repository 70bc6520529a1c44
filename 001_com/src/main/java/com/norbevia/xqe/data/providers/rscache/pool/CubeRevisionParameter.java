package com.norbevia.xqe.data.providers.rscache.pool;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * Current revision of the Cube. Only the cached result set exactly same as the 
 * specified revision will be accepted as available. 
 */
public class CubeRevisionParameter extends AbstractConnectionParameter<Long> {

    public CubeRevisionParameter(long timeMillis) {
        // The revision is stored as a boxed Long; the selector compares it with the cached entry's
        // value through equals.
        super("CUBE_REVISION", timeMillis, true, true);
    }

}
