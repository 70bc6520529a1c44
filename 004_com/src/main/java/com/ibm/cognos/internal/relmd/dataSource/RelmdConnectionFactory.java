package com.ibm.cognos.internal.relmd.dataSource;

import com.ibm.cognos.jdbc.adaptor.ConnectionFactory;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

public class RelmdConnectionFactory
{
	//this function creates and wraps the connection objects in the driver layer
    public static Connection getAndWrapConnection(ConnectionParameters cp, Driver driver, Properties properties)
    	    throws Exception
    {
        return createAndWrapConnection(driver,cp.jdbcConnectionString(), properties, false);
    }

    /**
     * The boolean is passed straight to the adaptor; catching and rethrowing does not change the
     * exception.
     */
    public static Connection createAndWrapConnection(Driver driver, String cp, Properties properties, Boolean retrunOriginal)
    		throws Exception
    {
    	try {
    		return ConnectionFactory.createAndWrapConnection(driver, cp, properties, retrunOriginal);
    	} catch (Throwable e) {
    		throw e;
    	}
    	
    }
  
    public static Connection connect(Driver driver, Database.EVendorType vendorType, String connectionString, Properties connectionProps) throws Exception
        {
            // The wrapper is used for generic vendors or when the destination key is present.
            return getConnection(driver, connectionString , connectionProps , true , (vendorType == Database.EVendorType.generic || connectionProps.containsKey("IBMCOGNOS_SG_DEST")) );
        }
    
    	private static Connection getConnection(Driver driver, String connectionString,Properties connectionProps, boolean retrunOriginal, boolean useWrapper) 
    			throws Exception 
    	{
        	if(useWrapper){
        		return createAndWrapConnection(driver, connectionString, connectionProps, retrunOriginal);
       	 	}
            // Without a wrapper the driver connects directly and the returned flag goes unused.
            try {
				return driver.connect(connectionString, connectionProps);
			} catch (Throwable e) {
				throw e;
			}
		}
    /** JDBC compliant call for connecting to data source
     * 
     * @param driver
     * @param jdbcConnectionString
     * @param connectionProps
     * @return
     * @throws Exception
     */
    //this function connects to the data source and wraps the connection objects in the driver layer when required.
    public static Connection connect(Driver driver, String jdbcConnectionString, Properties connectionProps) throws Exception
    {        
        // Here the wrapper asks the adaptor not to return the original connection, unlike the
        // vendor overload, which passes true.
        return getConnection(driver, jdbcConnectionString,   connectionProps, false, connectionProps.containsKey("IBMCOGNOS_SG_DEST"));
    }
}
