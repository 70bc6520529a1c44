/*
 * Connection parameter that carries the system number string under key SAPNW_SYS_NR, with both
 * flags true.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class SystemNumberParameter extends AbstractConnectionParameter<String> {

  public SystemNumberParameter(String sysnr) {
    super("SAPNW_SYS_NR", sysnr, true, true);
  }

}
