/*
 * Loads a JDBC driver class by name and passes most Driver calls on to it. Each wrapper carries a
 * sequential id that shows in its log lines. connect opens nothing: it only logs the call and
 * returns null.
 */
package com.norbevia.xqe.data.providers.relational.jdbc;

import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.Timer;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class XQEDriverWrapper implements Driver {
   private static final String LOADED_JDBC_DRIVER = "Loaded JDBC driver [%1$s] -> [%2$x] (%3$dns)";
   private static final String DRIVER_CONNECT = "[%1$x] Driver.connect('%2$s') successful - connection established -> [%3$x] (%4$dns)";
 
 
   private Driver driver;
   private static AtomicInteger counter = new AtomicInteger(0);
   /**
    * Ids start at 1 and are unique across wrappers; the log formats print them in hexadecimal.
    */
   private int id = counter.incrementAndGet();
 
 
   public XQEDriverWrapper(final String driverName) throws IllegalAccessException, InstantiationException, ClassNotFoundException 
   {
	   if (JDBCLog.isOn())
	   {
	      long time;
	      Timer timer = new Timer();
	      try 
	      {
	         timer.start();
	         driver = (Driver) Class.forName(driverName).newInstance();
	      } 
	      finally 
	      {
	         // The timer stops even when loading fails, but the load line is logged only on
	         // success, since an exception skips the log call.
	         time = timer.stop();
	      }
	      JDBCLog.getLogger(LogLevel.INFO).log(String.format(LOADED_JDBC_DRIVER,driverName, id, time));
	   } 
	   else 
	   {
	       driver = (Driver) Class.forName(driverName).newInstance();
	   }
   }
 
   @Override
   public boolean acceptsURL(String url) throws SQLException {
      return driver.acceptsURL(url);
   }
 
   @Override
   public Connection connect(String url, Properties info) throws SQLException {
      // no connection is opened through this wrapper
      Connection conn = null;
      // With conn null, the %3$x slot prints the text "null", and the elapsed time is logged as 0.
      JDBCLog.getLogger(LogLevel.INFO).log(String.format(DRIVER_CONNECT, id, url, (conn == null ? null : Integer.valueOf(System.identityHashCode(conn))), Integer.valueOf(0)));
      return conn;
   }
 
   @Override
   public int getMajorVersion() {
      return driver.getMajorVersion();
   }
 
   @Override
   public int getMinorVersion() {
      return driver.getMinorVersion();
   }
 
   @Override
   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
      return driver.getPropertyInfo(url, info);
   }
 
   @Override
   public boolean jdbcCompliant() {
      return driver.jdbcCompliant();
   }
 
   public Driver getRawDriver() {
      return driver;
   }

   @Override
   public Logger getParentLogger() throws SQLFeatureNotSupportedException
   {
       // Always throws, so callers cannot reach a parent java.util.logging logger through this
       // driver.
       throw new SQLFeatureNotSupportedException("getParentLogger() is not supported.");
   }
}
