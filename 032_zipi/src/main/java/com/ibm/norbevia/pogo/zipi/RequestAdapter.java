package com.ibm.norbevia.pogo.zipi;

/**
 * Abstraction to allow us to pass later the thread information without
 * actually preserving the HTTP servlet request or other actual httpTranportinfo
 * like Title/Content uri in portal or report servie or information from the
 * threadlocals..
 */
public interface RequestAdapter {
    /**
     * The step used to start the timer
     * @return the step
     */
    String getStep();

    /**
     * The SOAP action, if any
     * @return the soapAction or null if there is an http request or neither
     */
    String getSoapAction();

    /**
     * The "source" if any
     * @return the source
     */
    String getSource();

    /**
     * The "source service" if any
     * @return the source service
     */
    String getSourceService();

    /**
     * The ID for referencing several Timers into one master timer
     * @return the timer ID
     */
    String getId();
    
    /**
     * The ZipID for the request.
     * @return  zipID to use for logging.
     */
    ZipiID getZipiID();
}
