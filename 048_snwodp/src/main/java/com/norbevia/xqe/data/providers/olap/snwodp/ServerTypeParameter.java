/*
 * Connection parameter that carries the server type string under key SAPNW_SERVER_TYPE, with both
 * flags true.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class ServerTypeParameter extends AbstractConnectionParameter<String>{
  
  public ServerTypeParameter(String serverType) {
    super("SAPNW_SERVER_TYPE", serverType, true, true);
 }

}
