/*
 * Wraps a passport held as a plain String, taken from the request environment, as a connection
 * parameter named "CAM_PASSPORT". Unlike the element-based parameters, it does not override
 * matching, so comparison rules come entirely from the base class.
 */
package com.norbevia.xqe.data.olap.common;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;

/**
 * This class wraps a raw CAM passport
 */
public final class CAMPassportParameter extends AbstractConnectionParameter<String>
{
    // ------------------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------------------

    public CAMPassportParameter(String passport, boolean matchablePassport)
    {
        // The raw passport string is the parameter value as it stands; no id is extracted from it.
        super("CAM_PASSPORT", passport, false, matchablePassport);
    }

    // ------------------------------------------------------------------------------
    // Public static utility methods
    // ------------------------------------------------------------------------------

    /**
     * Ensures CAM passport exists and if so, adds it to the supplied list of connection parameters
     */
    public static void resolveCAMPassport(IExecutionEnvironment env, ConnectionParameters params, boolean matchablePassport)
    {
       // A missing environment fails with the internal-error key before the request environment is
       // read.
       if (env == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
        String camPassport = env.getRequestEnvironment().getCAMPassport();
        // A null passport adds nothing to params. An empty string is not null, so it would still
        // be added.
        if (null != camPassport)
        {
            params.put(new CAMPassportParameter(camPassport, matchablePassport));
        }
    }
}
