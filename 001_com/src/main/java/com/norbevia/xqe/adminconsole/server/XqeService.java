/*
 * Entry point for one dispatcher name. Every getter builds a new configuration, metrics or cache
 * bean, and main runs the configuration path for two dispatchers.
 */
package com.norbevia.xqe.adminconsole.server;

public class XqeService
{
    private String mDispatcherName = null;

    XqeService(String dispatcherName)
    {
        mDispatcherName = dispatcherName;
    }

    public String getDispatcherName()
    {
        return mDispatcherName;
    }

    public XqeConfigurationBean getConfiguration()
    {
        return XqeConfigurationBean.fetchConfiguration(mDispatcherName);
    }

    public XqeMetricsBean getMetrics()
    {
        return XqeMetricsBean.fetchMetrics(mDispatcherName);
    }

    /**
     * Fetches, prints and reloads the configuration for each dispatcher; the second dispatcher
     * reuses the already parsed base tree.
     */
    public static void main(String[] args)
    {
        String dispatcherName = "http://dispatcher-one.example:9300/p2pd";

        XqeService service = new XqeService(dispatcherName);

        XqeConfigurationBean config = service.getConfiguration();

        config.displayConfigOnConsole();

        config.load();

        {
            dispatcherName = "http://localhost:9300/p2pd";
            service = new XqeService(dispatcherName);
            config = service.getConfiguration();
            config.displayConfigOnConsole();
            config.load();

        }
    }

    public XqeSALBean getSALMetrics()
    {
        return new XqeSALBean("XqeSAL", mDispatcherName);
    }
}
