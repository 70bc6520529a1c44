package com.ibm.bi.qs.common.binding;

import javax.enterprise.inject.Produces;
import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;

/**
 * Produces the DSS context path from the servlet context.
 */
class DssContextProvider
{

  @Context private transient ServletContext servletContext;

  DssContextProvider()
  {
    // nothing to do
  }
  
  /**
   * Initializes a new context provider.
   * @param servletContext servlet context passed by injection
   */
  DssContextProvider(final ServletContext servletContext)
  {
    this.servletContext = servletContext;
  }

  /**
   * Gets the DSS context root.
   * @return DSS context root
   */
  @Produces @DssContext String getContextPath()
  {
    return servletContext.getContextPath();
  }
}
