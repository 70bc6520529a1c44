package com.norbevia.xqe.data.providers.rscache.pool;

/**
 * Interface for the ResultSet Cache Pool configuration loader.
 */

public interface IRSCacheConfigLoader {
    
    /**
     * Read and retrieve max-life time for connections from pool.
     * @param providerName provider name.
     * @return max-life time
     */
    int getMaxLifeTime(String providerName);
    
    /**
     * Read and retrieve max-idle time for connections from the pool.
     * @param providerName provider name.
     * @return max-idle time
     */
    int getMaxIdleTime(String providerName);
    
    /**
     * Read and retrieve maximum number of objects the pool can hold.
     * @param providerName provider name.
     * @return maximum objects the pool can hold.
     */
    int getMaxObjects(String providerName);
    
    /**
     * Read and retrieve maximum memory that can be retained by the pool.
     * @param providerName provider name.
     * @return maximum memory retained by the pool.
     */
    long getMaxRetainedSize(String providerName);
    
    
    /**
     * Read and retrieve check period for the pool.
     * @param providerName provider name.
     * @return check period
     */
    int getCheckPeriod(String providerName);
}
