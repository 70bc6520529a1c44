/*
 * Connection parameter holding the server type string under the name SAPBW_SERVER_TYPE, with both
 * base-class flags set to true.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * Represents the SAP BW Server type.
 */
public class ServerTypeParameter extends AbstractConnectionParameter<String> 
{
    public ServerTypeParameter(String serverType) 
    {
        super("SAPBW_SERVER_TYPE", serverType, true, true);
    }
}
