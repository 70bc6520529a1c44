/*
 * Handles the shutdown operation, named by the "shutdown" element. It opts out of cancelable
 * registration and of a multi-request context. Executing it only returns the shared
 * NULL_RESPONSE_ADAPTER, so the environment argument is never read.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.exception.XQEException;

import java.io.IOException;

public class ShutDownRequestAdapter extends RequestAdapter
{

    public static final String SHUTDOWN_ELEMENT_NAME = "shutdown";  
    
    protected boolean requiresCancelableRegistration()
    {
        return false;
    }
        
    
    public ResponseAdapter executeRequest(RequestEnvironment environment)throws XQEException, IOException
    {
        // the shutdown request produces no response content
        return NULL_RESPONSE_ADAPTER;
    }
    
    public boolean requiresMultiRequestContext()
    {
        return false;
    }
    
    public String getOperationName()
    {
        return SHUTDOWN_ELEMENT_NAME;
    }
}
