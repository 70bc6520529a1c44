/*
 * Adds a parameter under the key UNMATCHABLE whose match check fails whatever its own TRUE value
 * or the other parameter holds.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;
import com.norbevia.xqe.pool.connection.IConnectionParameter;

/**
 *
 * Intended to be used to block connection sharing.
 */
public class UnmatchableParameter extends AbstractConnectionParameter<Boolean> {

    public UnmatchableParameter() {
        super("UNMATCHABLE", Boolean.TRUE, true, true);
    }

    /**
     * The check returns false for every argument, including null or another UnmatchableParameter.
     */
    @Override
    public boolean matches(IConnectionParameter<?> otherParam) {
        return false;
    }
}
