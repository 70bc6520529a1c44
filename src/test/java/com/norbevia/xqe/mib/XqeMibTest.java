/*
 * Checks composite metric values, the configuration bean's typed attributes and a restart of the
 * RMI registry, each built directly without a running service.
 */
package com.norbevia.xqe.mib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.openmbean.CompositeData;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.jupiter.api.Test;

import com.norbevia.xqe.metrics.Metric;
import com.norbevia.xqe.metrics.MetricTimestamp;
import com.norbevia.xqe.metrics.MetricsCompositeMetric;
import com.norbevia.xqe.metrics.MetricsCounter;

/**
 * The query service's management objects: composite metrics, the configuration bean and the RMI
 * registry its JMX connector uses.
 */
class XqeMibTest
{
    @Test
    void compositeMetricsOfDifferentMembersEachGiveTheirOwnItems()
    {
        // Two prefixes give two composites with different item names in the same run, so items
        // from the first must not show up in the second.
        for (String prefix : new String[] { "Request", "Query" }) {
            CompositeData data = (CompositeData) new MetricsCompositeMetric(prefix + "Composite", new Metric[] {
                    new MetricsCounter(prefix + "Time", 7), new MetricTimestamp(prefix + "Update") }).getValue();
            // The counter built with 7 is read back as the long 7 under its own name.
            assertEquals(7L, data.get(prefix + "Time"));

            XqeSystemMetricsCounter counter = new XqeSystemMetricsCounter(prefix + "SystemTime");
            counter.increment();
            data = (CompositeData) new XqeSystemMetricsCompositeMetric(prefix + "SystemComposite", new XqeSystemMetric[] {
                    counter, new XqeSystemMetricTimestamp(prefix + "SystemUpdate") }).getValue();
            // One increment from zero gives 1.
            assertEquals(1L, data.get(prefix + "SystemTime"));
        }
    }

    @Test
    void configurationBeanReturnsTheKnownAttributesAndNamesTheirClasses()
    {
        BaseConfiguration config = new BaseConfiguration();
        config.addProperty("cacheQueries", "true");
        config.addProperty("refreshInterval", "30000");
        CommonsConfigurationMBean bean = new CommonsConfigurationMBean(config);

        // The unknown name is left out, so three names give two attributes, in the order they were
        // asked for.
        AttributeList attributes = bean.getAttributes(new String[] { "cacheQueries", "noSuchSetting", "refreshInterval" });
        assertEquals(2, attributes.size());
        // String values come back typed: "true" as Boolean and "30000" as Long.
        assertEquals(Boolean.TRUE, ((Attribute) attributes.get(0)).getValue());
        assertEquals(30000L, ((Attribute) attributes.get(1)).getValue());

        for (MBeanAttributeInfo info : bean.getMBeanInfo().getAttributes()) {
            // Every attribute other than cacheQueries is expected to be described as Long.
            assertEquals(info.getName().equals("cacheQueries") ? "java.lang.Boolean" : "java.lang.Long", info.getType());
        }
    }

    @Test
    void rmiRegistryStartsAgainAfterItIsStopped()
    {
        XqeRmiRegistry registry = new XqeRmiRegistry();
        // Start, stop and start again. The final check must still find the registry, and finally
        // stops it so the port is free afterwards.
        registry.checkRMIRegistryAndStart();
        registry.stopRMIRegistry();
        registry.checkRMIRegistryAndStart();
        try {
            assertTrue(registry.checkRMIRegistry());
        } finally {
            registry.stopRMIRegistry();
        }
    }
}
