/*
 * Connection parameter holding the system number string under the name SAPBW_SYS_NR, with both
 * base-class flags set to true.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * Represents the SAP system number.
 */
public class SystemNumberParameter extends AbstractConnectionParameter<String> 
{
    public SystemNumberParameter(String sysnr) 
    {
        super("SAPBW_SYS_NR", sysnr, true, true);
    }
}
