/*
 * Carries an encrypted credential handle string as the CAMCRYPTOHANDLE connection parameter, with
 * the value handed to the base unchanged and both flags true.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 *
 * Parameter to hold the encrypted CAM credential.
 */
public final class CAMCryptoHandleParameter extends AbstractConnectionParameter<String> {

    public CAMCryptoHandleParameter(final String cryptoHandle) {
        super("CAMCRYPTOHANDLE", cryptoHandle, true, true);
    }
}
