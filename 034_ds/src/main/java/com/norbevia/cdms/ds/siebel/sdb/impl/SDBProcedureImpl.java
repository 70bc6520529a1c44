/*
 * Holds one business service method call: input values and declared output names live in two maps,
 * invoke hands this object to the owning connection, and the property set it returns fills the
 * output map. Declared outputs read null until a successful invoke. getOutParameter and
 * getParameter read the same map.
 */
package com.norbevia.cdms.ds.siebel.sdb.impl;

import com.norbevia.cdms.ds.siebel.sdb.SDBException;
import com.norbevia.cdms.ds.siebel.sdb.SDBProcedure;
import com.siebel.data.SiebelPropertySet;

import java.util.HashMap;
import java.util.Map;

public class SDBProcedureImpl implements SDBProcedure {

    private String  mSchemaName = null;

    private String  mProcedureName = null;

    private SDBConnectionImpl  mConn  = null;

    /**
     * Values to send, keyed by parameter name; setting a name again keeps the last value.
     */
    private Map<String, String> mInParams  = new HashMap<String, String>();

    /**
     * Declared output names map to null until invoke copies results in.
     */
    private Map<String, String> mOutParams = new HashMap<String, String>();

    public SDBProcedureImpl( String schemaName,
                             String procedureName,
                             SDBConnectionImpl conn) {
        mProcedureName = procedureName;
        mSchemaName    = schemaName;
        mConn          = conn;
    }

    public String getParameter(String name) {
        return mOutParams.get(name);
    }

    public boolean invoke() throws SDBException {
        // If the connection returns null, the helper below is not called and false is
        // returned.
        SiebelPropertySet ps = mConn.executeProcedure(this);
        if (ps != null) {
            SDBParamsHelper.setOutParamsFromPropertySet(mOutParams,ps);
        }
        return (ps != null);
    }

    public void setInParameter(String name, String value) {
        mInParams.put(name,value);
    }

    /**
     * Goes into both maps, so the value is sent and its returned value can be read back.
     */
    public void setInOutParameter(String name, String value) {
        mInParams.put(name,value);
        declareOutParam(name);
    }

    public void declareOutParam(String name) {
        mOutParams.put(name, null);
    }

    public String getSchemaName() {
        return mSchemaName;
    }


    public String getProcedureName() {
        return mProcedureName;
    }


    public String getOutParameter(String name) {
       return mOutParams.get(name);
    }

    /**
     * Returns the map itself rather than a copy, so callers share it with this object.
     */
    Map<String, String> getInputParams() {
        return mInParams;
    }

    Map<String, String> getOutputParams() {
        return mOutParams;
    }
}
