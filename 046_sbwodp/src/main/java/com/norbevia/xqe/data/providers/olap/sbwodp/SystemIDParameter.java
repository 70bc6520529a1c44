package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * Represents the SAP Business Warehouse system identifier.
 */
public class SystemIDParameter extends AbstractConnectionParameter<String> 
{
    public SystemIDParameter(String id) 
    {
        // Connection parameter for the system identifier, passed as true and true to the base.
        super("SAPBW_SYS_ID", id, true, true);
    }
}
