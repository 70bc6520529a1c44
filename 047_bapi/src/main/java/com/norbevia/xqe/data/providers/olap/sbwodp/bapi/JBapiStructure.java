/*
 * Wraps a native structure pointer taken from a JBapiFunction import or export parameter. Fields
 * are read or written by name, or read by index, through static natives. release frees the pointer
 * once.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp.bapi;

public class JBapiStructure {
    private long mStructPtr = 0;
    private JBapiClient client;
    
    public JBapiStructure(long structPtr, JBapiClient clnt) {
        mStructPtr = structPtr;
        client = clnt;
    }
    
    public final void release() {
        // The pointer is zeroed before the native free, so repeated calls free nothing more.
        if (mStructPtr != 0) {
            long localPtr = mStructPtr;
            mStructPtr = 0;
            releaseStructure(localPtr);
            client = null;
        }
    }
    
    public final String getString(String fieldName) throws JBapiException {
        return getString(mStructPtr, fieldName);
    }
    
    public final void setString(String fieldName, String fieldValue) throws JBapiException {
        setString(mStructPtr, fieldName, fieldValue);
    }
    
    public final String getString(int fieldIndex) throws JBapiException {
        return getString(mStructPtr, fieldIndex);
    }
    
    private native static String getString(long structPtr, String fieldName) 
    throws JBapiException;
        
    private native static String getString(long structPtr, int fieldIndex) 
    throws JBapiException;
    
    private native static void setString(long structPtr, String fieldName, String fieldValue) 
    throws JBapiException;
    
    private native static void releaseStructure(long structPtr);
}
