/*
 * Supplies one typed Handler for each vendor access event: Java begin, SQL begin, execution
 * information, execution error, result set processing information and result set processing error.
 * VendorAccessToolkit builds such a handler from six separate handlers and also creates the
 * matching event objects. VendorAccessResults exposes the handler to whoever consumes the results.
 */
package com.ibm.norbevia.relmd.vendor.access;

import com.ibm.cognos.relmd.vendor.access._schema.BeginJava;
import com.ibm.cognos.relmd.vendor.access._schema.BeginSql;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionError;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionInformation;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingError;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingInformation;
import com.ibm.cognos.relmd.xmlapi.Handler;

/**
 * Used to interpret vendor access events
 *
 */
public interface VendorAccessHandler  
{
  public Handler<BeginJava> beginJavaHandler();
  public Handler<BeginSql> beginSqlHandler();
  public Handler<ExecutionInformation> executionInformationHandler();
  public Handler<ExecutionError> executionErrorHandler();
  public Handler<ResultSetProcessingInformation> resultSetProcessingInformationHandler();
  public Handler<ResultSetProcessingError> resultSetProcessingErrorHandler();
}
