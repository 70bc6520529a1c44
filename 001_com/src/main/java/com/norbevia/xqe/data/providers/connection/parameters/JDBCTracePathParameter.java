/*
 * Defines the JDBCTRACE_PATH connection parameter, which carries a caller-supplied string, with
 * both superclass flags passed as true.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public final class JDBCTracePathParameter extends AbstractConnectionParameter<String>
{
    public JDBCTracePathParameter(final String jdbcTracePath)
    {
        super( "JDBCTRACE_PATH", jdbcTracePath, true, true );
    }
}
