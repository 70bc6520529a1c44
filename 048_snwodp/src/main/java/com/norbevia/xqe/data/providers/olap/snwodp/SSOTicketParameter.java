/*
 * Connection parameter that holds an SSO ticket string under the fixed key SAPNW_SSO_TCKT.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class SSOTicketParameter extends AbstractConnectionParameter<String> {

  public SSOTicketParameter(String tckt) {
    // First flag is false here, unlike the server type and system parameters.
    super("SAPNW_SSO_TCKT", tckt, false, true);
  }

}
