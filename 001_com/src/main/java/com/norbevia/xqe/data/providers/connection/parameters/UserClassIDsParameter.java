/*
 * Defines the USER_CLASS_IDS connection parameter holding a string; its final superclass flag
 * comes from the caller.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public final class UserClassIDsParameter extends AbstractConnectionParameter<String>
{
    public UserClassIDsParameter(final String userClassIds)
    {
        // When the flag is omitted, false is passed as bMatchable.
        this(userClassIds, false);
    }

    public UserClassIDsParameter(final String userClassIds, final boolean bMatchable)
    {
        super("USER_CLASS_IDS", userClassIds, true, bMatchable);
    }
}
