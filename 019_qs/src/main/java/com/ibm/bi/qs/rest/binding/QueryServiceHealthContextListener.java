/*
 * Plugs the query service's own health check into the inherited listener: each call builds a new
 * QueryServiceHealthCheck from the inherited context field.
 */
package com.ibm.bi.qs.rest.binding;

import com.codahale.metrics.health.HealthCheck;
import com.ibm.bi.health.HealthContextListener;
import com.ibm.bi.qs.rest.health.QueryServiceHealthCheck;

import javax.servlet.annotation.WebListener;

/**
 * {@link HealthContextListener} deploys the healthcheck mechanism for the system
 */
@WebListener
public class QueryServiceHealthContextListener extends HealthContextListener {

   @Override
   protected HealthCheck getHealthCheck() {
      return new QueryServiceHealthCheck(this.context);
   }
}
