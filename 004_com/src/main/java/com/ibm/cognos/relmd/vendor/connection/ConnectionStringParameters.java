package com.ibm.cognos.relmd.vendor.connection;

import com.ibm.norbevia.relmd.metadata._schema.Database;

import java.util.Properties;

/**
 *
 * Facade interface for connection string parameters required to establish connections with JDBC.
 */
public interface ConnectionStringParameters
{
  /**
   * The type of vendor being connected to, e.g. VendorType. IBMDB2. This type may be normalized, if you need the type without normalizing it please call rawVendorType
   */
  Database.EVendorType vendorType();

  /**
   * The type of vendor being connected to, e.g. VendorType. IBMDB2, without any mapping applied.
   */
  Database.EVendorType rawVendorType();

  /**
   * The level of catalog support to use for the datasource
   */
  Database.ECatalogSupport catalogSupport();

  /**
   * The connection URL/string to use with the JDBC Driver, e.g. jdbc:cloudscape:c:/my.db
   */
  String jdbcConnectionString();

  /**
   * The name of the JDBC driver class, e.g. org.apache.cloudscape.jdbc.EmbeddedDriver
   */
  String driverClass();

  /**
   * Allows vendor to pass optional parameters to vendor driver to setup connection for example the support of the extendedMetaData property.
   */
  ExtendedParameterLookup extendedParameterLookup();
  
  /**
   * Replaces the value returned by vendorType(); rawVendorType() is set separately through
   * setRawVendorType.
   */
  void setVendorType(Database.EVendorType vendor);
  
  /**
   * Sets the unmapped type only; the normalized type from vendorType() is left as it was.
   */
  void setRawVendorType(Database.EVendorType vendor);
  
  /**
   * Extra connection properties kept alongside the named parameters above.
   */
  Properties getProperties();
}
