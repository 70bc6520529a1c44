/*
 * Connection parameter holding a sign-on ticket string under the name SAPBW_SSO_TCKT, with
 * base-class flags false and true.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * Represents the Single Sign-On Ticket.
 */
public class SSOTicketParameter extends AbstractConnectionParameter<String> 
{
    public SSOTicketParameter(String tckt) 
    {
        super("SAPBW_SSO_TCKT", tckt, false, true);
    }
}
