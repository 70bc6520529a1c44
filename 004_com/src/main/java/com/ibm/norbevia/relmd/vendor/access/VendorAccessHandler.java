package com.ibm.norbevia.relmd.vendor.access;

import com.ibm.norbevia.relmd.vendor.access._schema.BeginJava;
import com.ibm.norbevia.relmd.vendor.access._schema.BeginSql;
import com.ibm.norbevia.relmd.vendor.access._schema.ExecutionError;
import com.ibm.norbevia.relmd.vendor.access._schema.ExecutionInformation;
import com.ibm.norbevia.relmd.vendor.access._schema.ResultSetProcessingError;
import com.ibm.norbevia.relmd.vendor.access._schema.ResultSetProcessingInformation;
import com.ibm.norbevia.relmd.xmlapi.Handler;

/**
 * Used to interpret vendor access events
 *
 */
public interface VendorAccessHandler  
{
  /**
   * One handler per event type that is emitted while SQL or JDBC is being accessed.
   */
  public Handler<BeginJava> beginJavaHandler();
  public Handler<BeginSql> beginSqlHandler();
  public Handler<ExecutionInformation> executionInformationHandler();
  public Handler<ExecutionError> executionErrorHandler();
  public Handler<ResultSetProcessingInformation> resultSetProcessingInformationHandler();
  public Handler<ResultSetProcessingError> resultSetProcessingErrorHandler();
}
