package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Registers the web application's health check when the application starts: in a
 * {@link HealthCheckRegistry} kept as the servlet context attribute {@link #REGISTRY_ATTRIBUTE}
 * (the one the metrics library's health check servlet reads), under the context path's name.
 */
public abstract class HealthContextListener implements ServletContextListener {
    public static final String REGISTRY_ATTRIBUTE = "com.codahale.metrics.servlets.HealthCheckServlet.registry";

    protected ServletContext context;

    protected abstract HealthCheck getHealthCheck();

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // Kept in the field because checkName reads it, in contextDestroyed as well.
        context = event.getServletContext();
        HealthCheckRegistry registry;
        // Locked so that two listeners starting at once don't each store a new registry and lose
        // the other's check.
        synchronized (HealthContextListener.class) {
            Object existing = context.getAttribute(REGISTRY_ATTRIBUTE);
            if (existing instanceof HealthCheckRegistry) {
                registry = (HealthCheckRegistry) existing;
            } else {
                registry = new HealthCheckRegistry();
                context.setAttribute(REGISTRY_ATTRIBUTE, registry);
            }
        }
        registry.register(checkName(), getHealthCheck());
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Uses the name taken from the context that contextInitialized stored, since checkName
        // reads that field.
        Object registry = event.getServletContext().getAttribute(REGISTRY_ATTRIBUTE);
        if (registry instanceof HealthCheckRegistry) {
            ((HealthCheckRegistry) registry).unregister(checkName());
        }
    }

    private String checkName() {
        String path = context.getContextPath();
        // Example: context path "/reports" gives "reports", and the root application's empty path
        // gives "root".
        return null == path || path.isEmpty() ? "root" : path.substring(1);
    }
}
