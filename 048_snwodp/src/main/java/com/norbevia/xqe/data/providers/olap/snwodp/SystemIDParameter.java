/*
 * Connection parameter that carries the system ID string under key SAPNW_SYS_ID, with both flags
 * true.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class SystemIDParameter extends AbstractConnectionParameter<String> {

  public SystemIDParameter(String id) {
    super("SAPNW_SYS_ID", id, true, true);
  }
}
