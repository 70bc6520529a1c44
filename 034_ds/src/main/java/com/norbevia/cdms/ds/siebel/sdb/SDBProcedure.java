package com.norbevia.cdms.ds.siebel.sdb;

/**
 * An interface to define the API for invoking methods in Siebel business
 * services.
 *
 */
public interface SDBProcedure {

    /**
     * This API executes this method in the Siebel web server.
     * @return true if successful, false otherwise.
     * @throws SDBException
     */
    public boolean invoke() throws SDBException;
    /**
     * Sets a named parameter to pass to the procedure. This is same as IN
     * parameter of java.sql.CallableStatement
     * @param paramName name of the procedure parameter
     * @param value value of the parameter
     * @see java.sql.CallableStatement#setString(String, String)
     */
    public void setInParameter(String paramName, String value);

    /**
     * Sets a named parameter to pass to the procedure. This is same as
     * IN OUT parameter of java.sql.CallableStatement
     * @param paramName name of the procedure parameter
     * @param value value of the parameter
     * @see java.sql.CallableStatement#setString(String, String)
     */
    public void setInOutParameter(String paramName, String value);

    /**
     * Declare a parameter as OUT parameter.This is same as
     * OUT parameter of java.sql.CallableStatement
     * @param paramName name of the procedure parameter
     * @see java.sql.CallableStatement#registerOutParameter(int, int)
     */
    public void declareOutParam(String paramName);

    /**
     * Gets the schema name of this procedure
     * @return the name of the schema for this procedure
     */
    public String getSchemaName();

    /**
     * Get the name of the stored procedure to be invoked.
     * @return name of the procedure
     */
    public String getProcedureName();

    /**
     * Get a named out parameter after method invocation
     * @param paramName name of the procedure parameter
     * @return the value a out parameter
     * @see java.sql.CallableStatement#getString(String)
     */
    public String getOutParameter(String paramName);


}
