package com.norbevia.xqe.data.providers.relational.jdbc.util;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;

/**
 * JDBCConnectionUtil
 * 
 * This class is responsible for building JDBC connection strings.
 * It contains functions that build a valid JDBC connection string 
 * for different data sources, based on their OD connection string.
 * 
 *
 */
public final class JDBCConnectionUtil {

  /**
   * Build JDBC connection string based on the OD connection string
   * and the data source to be used.
   */
  public static String buildJDBCConnectionString(IDataSource dataSource, String connectionString) throws Exception {
    if (connectionString.startsWith("jdbc:"))     // Connection string format is already OK
      return connectionString;
    
    StringBuilder buffer=new StringBuilder();
    String dataSourceType=dataSource.getType();
    
    // Convert connection string according to the data source type being used
    try {
      if (DataSourceTypeEnum.isDB2(dataSourceType))
        return JDBCDB2ConnectionStringConverter.convertConnectionString(connectionString);
     
      if (DataSourceTypeEnum.isSQLServer(dataSourceType))
        return JDBCSSConnectionStringConverter.convertConnectionString(connectionString);

      if (DataSourceTypeEnum.isOracle(dataSourceType))
        return JDBCORConnectionStringConverter.convertConnectionString(connectionString);

      if (DataSourceTypeEnum.isTeradata(dataSourceType))
      {
        return JDBCTDConnectionStringConverter.convertConnectionString(connectionString);
      }
      
      // Netezza and "OD" sources both go through the ODBC ini converter.
      if (DataSourceTypeEnum.isNetezza(dataSourceType))
      {
        return JDBCODConnectionStringConverter.convertConnectionString(connectionString);
      }
      
      if (dataSourceType.equals("OD"))
      {
        return JDBCODConnectionStringConverter.convertConnectionString(connectionString);
      }
      
    }
    catch(LogonFailureException ex) {
      ex.setDataSource(dataSource);
      throw ex;
    }
    catch (Exception e) {
      throw e;
    }
    
    // Returns an empty string when the type matches none of the checks above.
    return buffer.toString();
  }
}
