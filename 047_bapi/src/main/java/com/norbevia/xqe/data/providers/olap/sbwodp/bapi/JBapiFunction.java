/*
 * Wraps a native function handle made by JBapiClient.getFunction, and every method passes the
 * stored pointer to a static native method. Import parameters are set first, then the function is
 * executed, normally through JBapiClient.execute, which checks the connection first. Results are
 * then read as tables, structures or single values, and each table or structure wraps its own
 * native pointer and shares the client reference. release frees the handle once, and finalize
 * calls release.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp.bapi;

public class JBapiFunction {

    private long mFunctionPtr = 0;
    private String mFunctionName = null;
    private String mCharSet = null;
    private static final String ERROR_PARAMETER_FETCH = "Failed to retrieve parameter: ";
    /**
     * Handed to every child table and structure; cleared on release.
     */
    private JBapiClient client;
    
    public JBapiFunction(long functionPtr, String functionName, String charSet, JBapiClient clnt) {
   	    mFunctionPtr = functionPtr;
   	    mFunctionName = functionName;
   	    mCharSet = charSet;
   	    client = clnt;
    }
    public final void release() {
        // The pointer is copied and zeroed before the native free, so a second call, such as
        // finalize after an explicit release, skips the free.
        if (mFunctionPtr != 0) {
            long localPtr = mFunctionPtr;
    	    mFunctionPtr = 0;
    	    releaseFunction(localPtr);
    	    client = null;
        }
    }
    
    public final void execute(boolean checkRtn) throws JBapiException {
        // This skips the connection checks that JBapiClient.execute makes, so callers going
        // straight here get no not-connected error from Java.
        execute(mFunctionPtr, checkRtn);
    }
    
    public final void cancelSoft() throws JBapiException {
    	// A cancel after release is ignored instead of passing a zero pointer down.
    	if (mFunctionPtr != 0) {
    		cancelSoft(mFunctionPtr);
    	}
    }
    
    public final void setImportParameter(String key, String value) throws JBapiException {
        setImportParameter(mFunctionPtr, key, value);
    }
      
    @Override
    public final void finalize()
    {
       release();
    }
    
    public final JBapiTable getTableParameter(String tableParamName) throws JBapiException {
        // A zero pointer means the parameter could not be fetched. The label joins both names with
        // a colon, so function "F1" with table "ROWS" gives "F1:ROWS".
        long tablePtr = getTableParameter(mFunctionPtr, tableParamName);
        if (tablePtr == 0) {
            throw new JBapiException(ERROR_PARAMETER_FETCH + tableParamName);
        }
        return new JBapiTable(tablePtr, mFunctionName + ":" + tableParamName, mCharSet, client);
    }
    
    public final JBapiStructure getExportStructure(String paramName) throws JBapiException {
        // The export and import lookups share one pattern: a zero pointer throws, and otherwise a
        // structure is built that shares this function's client.
        long structPtr =  getExportParameter(mFunctionPtr, paramName);
        if (structPtr == 0) {
            throw new JBapiException(ERROR_PARAMETER_FETCH + paramName);
        }
        return new JBapiStructure(structPtr, client);
    }
    
    public final JBapiStructure getImportStructure(String paramName) throws JBapiException {
        long structPtr =  getImportParameter(mFunctionPtr, paramName);
        if (structPtr == 0) {
            throw new JBapiException(ERROR_PARAMETER_FETCH + paramName);
        }
        return new JBapiStructure(structPtr, client);
    }
    
    public final String getExportParameterValue(String paramName) throws JBapiException {
        return getExportParameterValue(mFunctionPtr, paramName);
    }
    
    public final String getFunctionName() {
        return mFunctionName;
    }
    
    private native static void execute(long functionPtr, boolean checkRtn) throws JBapiException;
    
    // request server to cancel the current BAPI
    private native static void cancelSoft(long functionPtr) throws JBapiException;  
    
    private native static void setImportParameter(long functionPtr, String key, String value) throws JBapiException;
    
    private native static long getTableParameter(long functionPtr, String tableParamName ) throws JBapiException;
    
    private native static long getImportParameter(long functionPtr, String paramName) throws JBapiException;
    
    private native static long getExportParameter(long functionPtr, String paramName) throws JBapiException;
    
    private native static String getExportParameterValue(long functionPtr, String paramName) throws JBapiException;
    
    private native static void releaseFunction(long functionPtr);
}
