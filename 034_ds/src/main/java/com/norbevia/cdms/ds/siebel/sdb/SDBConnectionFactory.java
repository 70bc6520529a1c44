package com.norbevia.cdms.ds.siebel.sdb;

import com.norbevia.cdms.ds.siebel.sdb.impl.SDBConnectionImpl;

/**
 * A factory class for SDBConnection objects.
 *
 */
public class SDBConnectionFactory {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static SDBConnectionFactory mInstance = new SDBConnectionFactory();

    private SDBConnectionFactory(){

    }

    /**
     * Gets the reference to the factory for creating
     * SDBConnection objects.
     * @return returns reference to SDBConnectionFactory
     */
    public static final SDBConnectionFactory getInstance(){
        return mInstance;
    }

    /**
     * Create a SDBConnection object.
     * @param connectString URL string to web server. for example to connect
     * using HTTP protocol: http://servername:port/eaiobjmgr_lang
     * @param userName user name of Siebel user to connect with
     * @param password password of Siebel user to connect with
     * @return a SDBConnection object
     */

    public SDBConnection getSDBConnection(String connectString,
                                          String userName,
                                          String password) {
        // Every call builds a new, unshared connection object; the factory keeps no reference to
        // it and does no pooling of its own.
        return new SDBConnectionImpl(connectString, userName, password);
    }

}
