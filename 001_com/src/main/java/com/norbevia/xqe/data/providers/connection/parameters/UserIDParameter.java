package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 *
 *
 * Parameter class to store the user id associated with a connection.
 */
public final class UserIDParameter extends AbstractConnectionParameter<String> {

    public UserIDParameter(final String userID) {
        // Stored under key UID with both flags true.
        super("UID", userID, true, true);
    }

}
