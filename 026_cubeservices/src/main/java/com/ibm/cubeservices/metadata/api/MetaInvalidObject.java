package com.ibm.cubeservices.metadata.api;

import java.util.Vector;

public class MetaInvalidObject {
    private MetaObjectBase mMetaObject;
    private Vector mErrorCodes = new Vector();
    private Vector mErrorMessages = new Vector();
    
    /**
     * Class constructor.
     */
    public MetaInvalidObject() {
    }

    /**
     * Class constructor.
     */
    public MetaInvalidObject(MetaObjectBase metaObject) {
        this();
        this.mMetaObject = metaObject;
    }
    
    /**
     * Sets the MetaObjectBase attribute of the MetaInvalidObject object
     *
     * @param metaObject   The new MetaObjectBase value
     */
    protected void setMetaObject(MetaObjectBase metaObject) {
        this.mMetaObject = metaObject;
    }
    
    /**
     * Returns the MetaObjectBase object that is invalid.
     * 
     * @return MetaObjectBase   MetaObjectBase that is invalid.
     */
    public MetaObjectBase getMetaObject() {
        return mMetaObject;
    }
    
    /**
     * Adds a detected error information for shared object.
     *
     * @param errorCode   Error code.
     * @param errorMessage    Error message.
     *
     * @return boolean  Indicate whether error was added. 
     */          
    protected boolean addErrorInfo(int errorCode, String errorMessage) {
        // Each error code is kept once; the code and message vectors stay in step by index because
        // they are only added to together.
        if (mErrorCodes.contains(errorCode) == false) {
            mErrorCodes.add(Integer.valueOf(errorCode));
            mErrorMessages.add(errorMessage);
            return true;
        }
        return false;
    }
    
    /**
     * Returns the error codes of the invalid object.
     *
     * @return errorCodes   Error codes.
     */
    public Vector getErrorCodes() {
        // This returns the live vector, so changes made by a caller affect this object.
        return mErrorCodes;
    }

    /**
     * Returns the error messages of the invalid object.
     * 
     * @return errorMessages   Error messages.
     */
    public Vector getErrorMessages(){
        return mErrorMessages;
    }
    
    public String getFullPath() {
        // This throws a NullPointerException if the object was built with the no-argument
        // constructor and no meta object was set.
        return mMetaObject.getFullPath();
    }
    
}
