package com.ibm.datatools.dwe.log.appenders;

/**
 *
 * The CommonBaseEventAppender class defines an Appender for logging to CommonBase
 */

public class CommonBaseEventAppender {
    
    /**
     * The constructor does nothing, and the class holds no state and no methods.
     */
    public  CommonBaseEventAppender() 
    {
    }
    


}
