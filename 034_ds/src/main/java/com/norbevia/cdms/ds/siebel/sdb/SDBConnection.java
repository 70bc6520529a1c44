package com.norbevia.cdms.ds.siebel.sdb;

import com.norbevia.cdms.ds.siebel.beans.SiebelFieldBean;
import com.norbevia.cdms.ds.siebel.beans.SiebelMethodParamBean;
import com.norbevia.cdms.ds.siebel.beans.SiebelQueryBean;

import java.util.List;

/**
 * A Connection class to Siebel Web server directly using Siebel Data Bean.
 * SWIG wrappers on Siebel Data Bean jar handle the communication.
 *
 */
public interface SDBConnection {

    /**
     * Tests the connection to Siebel Web server.
     * @param connectStr URL string to web server. for example to connect
     * using HTTP protocol: http://servername:port/eaiobjmgr_lang
     * @param userName user name of Siebel user to connect with
     * @param password password of Siebel user to connect with
     * @return true if successful, false otherwise
     */
    public boolean testConnection(String connectStr, String userName,
                                        String password);
    /**
     * Updates the minimum &amp; maximum cursors for the connection.
     * @param min minimum number of session to maintain
     * @param max maximum number of session to maintain
     * @throws SDBException
     */
    public void connect(int min, int max, String encoding) throws SDBException;

    /**
     * Gets the names of all business objects in the Siebel web server
     * @param connectString  URL string to web server. for example to connect
     * using HTTP protocol: http://servername:port/eaiobjmgr_lang
     * @param userName user name of Siebel user to connect with
     * @return return a list of business object names
     */
    public List<String> getBusinessObjectNames(String connectString,
                                                    String userName);
    /**
     * Gets business services names in the Siebel web server
     * @param connectString URL string to web server. for example to connect
     * using HTTP protocol: http://servername:port/eaiobjmgr_lang
     * @param userName user name of Siebel user to connect with
     * @return return a list of business services names.
     */
    public List<String> getBusinessServiceNames(String connectString,
                                                    String userName);

    /**
     * Gets business components names in the Siebel web server.
     * @param connectString URL string to web server. for example to connect
     * using HTTP protocol: http://servername:port/eaiobjmgr_lang
     * @param userName user name of Siebel user to connect with
     * @param busObjName name of the business objects to query for the
     * component names
     * @return a list of business component names for the requested buseinss
     * object.
     */
    public List<String> getBusinessComponentNames(String connectString,
                                                       String userName,
                                                       String busObjName);

    /**
     * Gets business methods names in the Siebel web server
     * @param connectString URL string to web server. for example to connect
     * using HTTP protocol: http://servername:port/eaiobjmgr_lang
     * @param userName user name of Siebel user to connect with
     * @param busServiceName name of the business service to query for the
     * method names
     * @return a list of method names for the requested business service
     */
    public List<String> getBusinessMethodNames(String connectString,
                                                    String userName,
                                                    String busServiceName);

    /**
     * Gets the fields of a siebel business component
     * @param busObjName name of the business objects which owns the given
     * business component
     * @param busCompName name of the business component to query for fields
     * @return a list of {@link SiebelFieldBean} which represents the siebel
     * fields.
     */
    public List<SiebelFieldBean> getFields(String busObjName,
                                                       String busCompName);

    /**
     * Gets the parameters of a Siebel business service method
     * @param busServiceName name of the business service which owns the given
     * method name.
     * @param methodName name of the method (proc) to query for it's parameters
     * @param busObjName name of the buseinss objects which owns the business
     * service name.
     * @return a list of {@link SiebelMethodParamBean} which represents the
     * Siebel procedures parameters
     */
    public List<SiebelMethodParamBean> getMethodParams(
            String busServiceName, String methodName, String busObjName);
    /**
     * Executes the given query on web server.
     * @param queryBean  query bean object to execute
     * @return a {@link SDBResultSet} resultset object
     * @throws SDBException
     */
    public SDBResultSet executeQuery(SiebelQueryBean queryBean) throws SDBException;

    /**
     * Gets the reference to  procedure.
     * @param serviceName name of the service in Siebel
     * @param procedureName name of the procedure
     * @return a reference to Siebel procedure
     */
    public SDBProcedure getProcedure(String serviceName,String procedureName);

    /**
     * Close this connection.
     */
    public void close();
}
