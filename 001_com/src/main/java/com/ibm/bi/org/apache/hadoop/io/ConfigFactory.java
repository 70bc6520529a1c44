package com.ibm.bi.org.apache.hadoop.io;

/**
 * Settings that the dataset (Parquet) writers and readers ask at run time. The service installs
 * its own factory with {@link #initFactory(ConfigFactory)}.
 */
public abstract class ConfigFactory
{
    /**
     * Null until initFactory runs, and getFactory returns that null; volatile so an installed
     * factory is seen by every thread.
     */
    private static volatile ConfigFactory factory = null;

    public static void initFactory(ConfigFactory configFactory)
    {
        factory = configFactory;
    }

    public static ConfigFactory getFactory()
    {
        return factory;
    }

    public abstract boolean isEncryptionEnabled();
}
