package com.ibm.norbevia.relmd.vendor.access;

import com.ibm.cognos.relmd.vendor.access._schema.BeginJava;
import com.ibm.cognos.relmd.vendor.access._schema.BeginSql;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionError;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionInformation;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingError;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingInformation;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.xmlapi.Handler;

/**
 * Toolkit through which this package exposes certain services to external 
 * packages.  You may choose to use use other implementations than the ones provided
 * in this package so long as the toolkit returns the other implementations. As such, 
 * whenever you need to write use instances of classes defined on this package, you should 
 * declare it as this interface and get allocated the correct runtime type instead. This interface
 * then becomes the API to of the package.
 *
 */
public interface VendorAccessToolkit {
    /**
     * Wraps a handler as a bare results object.
     */
    public VendorAccessResults vendorAccessResults(VendorAccessHandler vendorAccessHandler);

    /**
     * Builds a handler from six per-event handlers; the order of the parameters differs from the
     * order of the getters, since beginSql comes first here.
     */
    public VendorAccessHandler vendorAccessHandler(
            Handler<BeginSql> beginSqlHandler, 
            Handler<BeginJava> beginJavaHandler, 
            Handler<ExecutionInformation> executionInformationHandler, 
            Handler<ExecutionError> executionErrorHandler, 
            Handler<ResultSetProcessingInformation> resultSetProcessingInformationHandler, 
            Handler<ResultSetProcessingError> resultSetProcessingErrorHandler
            );

    /**
     * Toolkit for SQL-based access functions.
     */
    public VendorAccessSqlToolkit vendorAccessSqlToolkit();
    
    /**
     * Event factories; their results go to the matching handler from vendorAccessHandler.
     */
    public BeginSql beginSql(String sql);
    
    public BeginJava beginJava(String methodName,String[] arg);
    
    public ExecutionError executionError(String message);
    
    public ExecutionInformation executionInformation(String message);
    
    /**
     * rsNumber identifies the result set the error belongs to.
     */
    public ResultSetProcessingError resultSetProcessingError(int rsNumber, String message);
    
    public ResultSetProcessingInformation resultSetProcessingInformation(int rsNumber, String message);
    
    
    /**
     * Access the vendor access implementation 
     * 
     * The vendor access is provided by a single object and as such the toolkit works like 
     * a gateway to the database 
     *
     * @deprecated left here for backward compatibility with previous API  
     */
    @Deprecated 
    public VendorAccess vendorAccess(VendorAccessHandler vendorAccessHandler);
}
