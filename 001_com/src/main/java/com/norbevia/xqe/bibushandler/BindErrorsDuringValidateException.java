package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Thrown when an identifier cannot be found during validate.
 *
 */
public class BindErrorsDuringValidateException extends XQERuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Carries no message parameters, so it always reports the same identifier-not-found key during
     * validate.
     */
    public BindErrorsDuringValidateException()
    {
        super(XQEMessageKeys.V5_IdentifierNotFoundDuringValidate);
    }

}
