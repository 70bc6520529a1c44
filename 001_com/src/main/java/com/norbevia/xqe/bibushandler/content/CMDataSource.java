package com.norbevia.xqe.bibushandler.content;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.base64;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.secbridge.CAMImpersonate;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.MapCast;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.reference.IResourceHolder;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.Flat3Map;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * A representation of a DataSource within CM for a user.
 */
public class CMDataSource
{    
    private static final XQELogger SECBRIDGE_LOGGER = XQELog.getLogger(
                ServiceEnumeration.XQE, "XQE", "SecBridge", LogLevel.TRACE);
    private static final XQELogger SECBRIDGE_EXCEPTION_LOGGER = XQELog.getLogger(
                ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
    /**
     * Every occurrence of NAME is replaced, so the search covers both the public data source and
     * the user's personal signon for the same name.
     */
    private static final String CM_SEARCH_PATH_TEMPLATE =  "CAMID(\":\")/dataSource[@name='NAME'] | personalDataSourceSignon('NAME')";
    private static final Pattern PATTERN = Pattern.compile("NAME");
    
    private static final String SECURITYBLOB = "securityBlob";
    private static final String CM_CLASS_DATA_SOURCE = "cm:dataSource";
    private static final String CM_CLASS_DATA_SOURCE_CONNECTION = "cm:dataSourceConnection";
    private static final String CM_CLASS_DATA_SOURCE_SIGNON = "cm:dataSourceSignon";
    private static final String CM_CLASS_DATA_SOURCE_CREDENTIAL = "cm:dataSourceCredential";
    private static final String EXCEPTION = "exception";
    private static final String ERRORCODESTRING = "errorCodeString";
	private static final String DISABLED = "disabled"; 
	private static final Namespace BI_BUS_NS = new Namespace("bus", "http://developer.norbevia.com/schemas/bibus/3/");
    
    // The name of the DataSource -- not case sensitive
    private final String dsName;
    // The parent entity to which the data source is known.
    private final CMEntity derivedFromEntity;
    // True if this DataSource model has been initialized
    private volatile boolean initialized = false;
    // A map of Connection Name --> Connection
    private volatile Map<String, CMConnection> connections = null;
    private volatile CMObject dataSource = null;
    private volatile String base64EncodedSecurityBlob = null;
    private volatile String tmpCryptoHandleId = null;
    private volatile IResourceHolder<CAMCryptoHandle> cryptoHandleRef = null;
    
    /**
     * Construction with the specified name and parent entity
     * @param name The name of the Data Source
     * @param myEntity The parent entity that owns this data source
     */
    CMDataSource(String name, CMEntity myEntity)
    {
        dsName = name;
        derivedFromEntity = myEntity;
    }
    
    /**
     * Get the name of the DataSource modeled by this CMDataSource
     * @return The name of the data source
     */
    public String getName()
    {
        return dsName;
    }
    
    /**
     * The CMObject representation of a <cm:dataSource />
     * @param biBusHeader BIBus soap header information
     * @return The <cm:dataSource /> CMObject or Null if the object was not found.
     */
    public CMObject getDataSource(Element biBusHeader)
    {
        init(biBusHeader);
        return dataSource;
    }
    
    /**
     * Check to see if the data source exists in CM
     * @param biBusHeader BIBus soap header information
     * @return True if the data source exists, False otherwise
     */
    public boolean exist(Element biBusHeader) {
        init(biBusHeader);
        return (dataSource != null); 
    }
    
    /**
     * A collection of all the known connections for this package
     * 
     * @param biBusHeader BIBus soap header information
     * @return A Collection of all connections for this datasource
     */
    public Collection<CMConnection> getConnections(Element biBusHeader)
    {
        init(biBusHeader);
        // connections is assigned during init, so after a successful init it is never null here;
        // disabled connections were left out of it.
        return connections.values();
    }
    
    /**
     * Get a specific connection based on the name of the connection 
     * @param name The name of the connection to retrieve
     * @param biBusHeader BIBus soap header information
     * @return The CMConnection object
     */
    public CMConnection getConnection(String name,Element biBusHeader)
    {
        init(biBusHeader);
        return connections.get(name);
    }
    
    /**
     * Null until a CAM negotiation has completed through doCryptoDance; data sources that never
     * needed one keep returning null.
     */
    public IResourceHolder<CAMCryptoHandle> getCryptoHandle() {
        return cryptoHandleRef;
    }    
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Reads connections without calling init, so it may print null.
        return super.toString() + ":Connections=" + connections;
    }
    
    /**
     * Initialize to populate this object from CM    
     * @param biBusHeader BIBus soap header information
     */
    private void init(Element biBusHeader)
    {
        // Double-checked lazy init: the volatile flag lets the common path skip the lock, and the
        // second check inside the lock stops two threads from both querying CM.
        if(initialized) return;
        synchronized (this)
        {
            if(initialized) return;
            // Try it once,  if we have a SOAP fault to handle the crypto stuff
            // need to do that a second time.
            try
            {
                processInit(biBusHeader);      		
            }
            catch (SSOException e) {
                SECBRIDGE_LOGGER.log("CAM Soap fault caught start the crypto dance.");
                // The loop only repeats when the crypto handle found in the pool had already been
                // released (GEN_ResourceWasReleased); every other runtime failure propagates.
                while (true) {
                    try {
                        doCryptoDance(biBusHeader);
                        break;
                    }
                    catch (XQERuntimeException ex) {
                        if (ex.getMessageKey() != XQEMessageKeys.GEN_ResourceWasReleased) {
                             throw ex;
                        }
                    }
                }
            }                
            
	        // Only set after a full successful load, so a thrown exception leaves the object
	        // uninitialized and the next call queries CM again.
	        initialized = true;
    	}
    }
    
    /**
     * Initialize to populate this object from CM    
     * @param biBusHeader BIBus soap header information
     */
    private void processInit(Element biBusHeader) throws SSOException
    {
        Element localbiBusHeader = null;
        // Query CM for its information
        ContentManagerQueryCommand query = 
            CMEntityPool.instance().createCMQuery();
        query.setQueryObject(buildSearchPath(dsName));
        
        if(biBusHeader != null)
        {
            // Work on a detached copy of the header
            localbiBusHeader = (Element)(((Element)biBusHeader.clone()).detach());
        }
        else
        {
            ExecutionEnvironment env = ExecutionEnvironmentContext.getExecutionEnvironment();
            if(env == null)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
            }
            localbiBusHeader = 
                (Element)(((Element)env.getRequestEnvironment().getBibusHeader().clone()).detach());                
        }
        // Add the securityBlob to the CAM header -- but only if it is present
        if (base64EncodedSecurityBlob != null) {
            byte[] blobBytes = base64EncodedSecurityBlob.getBytes();
            // The stored string is base64 encoded again before it goes into the header.
            String encryptedString = base64.encode(0, blobBytes);
            localbiBusHeader.element(new QName("CAM", BI_BUS_NS))
                            .addElement(new QName(SECURITYBLOB, BI_BUS_NS))
                            .addAttribute("xsi:type", "xsd:base64Binary")
                            .setText(encryptedString);
        }
	    query.setBIBusHeader(localbiBusHeader);
        query.addQueryPropertyName(PropEnum.defaultName.getValue());
        query.addQueryPropertyName(PropEnum.searchPath.getValue());
        query.addQueryPropertyName(PropEnum.connectionString.getValue());
        query.addQueryPropertyName(PropEnum.credentials.getValue());
		query.addQueryPropertyName(PropEnum.disabled.getValue());
        query.addQueryPropertyName(PropEnum.credentialNamespaces.getValue());
        query.addQueryPropertyName(PropEnum.dataSourceConnectionName.getValue());
        query.addQueryPropertyName(PropEnum.dataSourceName.getValue());
        
        for (CMQuery.Commands cmd : CMQuery.Commands.values()) {
            query.addQueryPropertyName(cmd.getName());
        }

        List<CMClass> resultList = null;
        try
        {
            query.execute();;
            resultList = CollectionCast.uncheckedCast(query.getResultList());
            // A successful query marks the owning entity valid again, undoing any earlier
            // invalidate.
            derivedFromEntity.validate();
        } 
        catch (SoapFaultException sfe) {
            // The entity is invalidated on every failure path, so CMEntityPool.get stops handing
            // it out and creates a fresh one.
            derivedFromEntity.invalidate();
            
            BIBusEnvelope faultEnvelope = query.getResponseEnvelope();        
            // Check for the errorCodeString = camAuthNegotiate
            boolean bCAMException = parseAuthException(faultEnvelope);
            
            if (bCAMException) {
                // if this is an authentication exception we will get the continueMessage 
                // this will be base64encoded ordinarily...
                this.base64EncodedSecurityBlob = faultEnvelope.getCAM().
                                                               element(EXCEPTION).
                                                               element("promptInfo").
                                                               element(SECURITYBLOB).
                                                               getText();
                
                // go-around the crypto dance we need to do the genericRequest with this info,
                // we will get into negotiation and the soapfault will be when we have the
                // crypto handle for the negotiation.
                SECBRIDGE_LOGGER.log("CAM Soap fault caught returning security blob to caller.");
                // SSOException tells init and doCryptoDance that negotiation should continue, not
                // that the request has failed.
                throw new SSOException();
            } else {
                // unknown soap fault report as Norbevia error 
                SECBRIDGE_EXCEPTION_LOGGER.log("Unexpected SOAP fault occurred: " + sfe.toString());
                throw new XQESOAPFaultException(faultEnvelope, sfe);
            }
        }
        catch (CommandExecutionException e)
        {            
            derivedFromEntity.invalidate();
            throw new XQERuntimeException(XQEMessageKeys.CM_UnableToRetrieveDataSource, e,dsName);
        }
        
        // A query that succeeds but finds nothing counts as a missing data source: dataSource stays
        // null (exist answers false, getDataSource null), there are no connections, and the entity
        // is invalidated.
        if (resultList == null || resultList.isEmpty())
        {
            derivedFromEntity.invalidate();       
            connections = MapCast.uncheckedCast(new Flat3Map());
            return;
        }
        
        // Populate the Connections, DataSource, signon info ...
        List<CMSignon> dataSourceSignons = new LinkedList<CMSignon>();
        List<CMSignon> dataSourceCredentials = new LinkedList<CMSignon>();
        // Flat3Map is optimised for three entries or fewer; if two enabled connections share a
        // default name, the later one replaces the earlier.
        connections = MapCast.uncheckedCast(new Flat3Map());
        for(CMClass cmResult : resultList)
        {
            String cmClassName = cmResult.getCMClassName();
            if(CM_CLASS_DATA_SOURCE.equals(cmClassName))
            {
                // If the result holds more than one data source item, the last one wins.
                dataSource = new CMObject(cmResult.getItemElement());
            }
            else if(CM_CLASS_DATA_SOURCE_CONNECTION.equals(cmClassName))
            {
                CMConnection conn = new CMConnection(cmResult.getItemElement());
                if (!conn.getBooleanProperty(DISABLED, false)) {
                    connections.put(conn.getDefaultName(), conn);
                }
                
            }
            else if(CM_CLASS_DATA_SOURCE_SIGNON.equals(cmClassName))
            {
                CMSignon signon = new CMSignon(cmResult.getItemElement());
                if (!signon.getBooleanProperty(DISABLED, false)) {
                    dataSourceSignons.add(signon);
                }
            }
            else if(CM_CLASS_DATA_SOURCE_CREDENTIAL.equals(cmClassName))
            {
                CMSignon signon = new CMSignon(cmResult.getItemElement());
                if (!signon.getBooleanProperty(DISABLED, false)) {
                    dataSourceCredentials.add(signon);
                }
            }                
        }
        // Which list of signons are we going to use:
        //   We presume that if signons exists we use them, otherwise try the credentials (if exists)
        List<CMSignon> signons = dataSourceSignons;
        // Credentials are used only when there is no enabled signon; the two lists are never
        // merged.
        if(dataSourceSignons.isEmpty()) {
            signons = dataSourceCredentials;
        }
        // Associate the signon info with the connection.
        for(CMSignon signon : signons) {
            String connectionName = signon.getConnectionName();
            CMConnection connection = connections.get(connectionName);
            // Signons for connections that are disabled or unknown are dropped without notice.
            if (null != connection) {
                connection.addSignon(signon);
            }
        }
    }
    
    private boolean parseAuthException(BIBusEnvelope faultEnvelope) {
        
        Element camFault = faultEnvelope.getCAM();

        // Every level is checked for null, so a fault without the CAM exception structure is
        // reported as an ordinary SOAP fault.
        if(null != camFault && null != camFault.element(EXCEPTION) && null != camFault.element(EXCEPTION).element(ERRORCODESTRING) && 
          null != camFault.element(EXCEPTION).element(ERRORCODESTRING).getText()) {
             
            return (camFault.element(EXCEPTION).element(ERRORCODESTRING).getText().equalsIgnoreCase("camAuthNegotiate"));
        }
        return false;
    }
    
    /**
     * Repeats negotiation until processInit succeeds, passing each new blob and handle id back to
     * CAMImpersonate. Every SSOException means another round, so the loop ends only on success or
     * on a non-SSO exception.
     */
    private void doCryptoDance(Element biBusHeader) {
        
        boolean bFinishedDance = false;
        String camSecBlobCryptoHandle = null;
        ExecutionEnvironment env = ExecutionEnvironmentContext.getExecutionEnvironment();
        if(null == env)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
        Locale errMsgLocale = env.getRequestEnvironment().getProductLocale();
        while (!bFinishedDance) {
            try {
                // so long as we are not finished we will keep doing it
                SECBRIDGE_LOGGER.log("doCryptoDance calling CAMImpersonate.camImpUsrNegotiate ");
                camSecBlobCryptoHandle =CAMImpersonate.camImpUsrNegotiate(errMsgLocale, base64EncodedSecurityBlob, 
                                                                          tmpCryptoHandleId);
                
                // The result is "<securityBlob><><cryptoHandleId>"
                int index = camSecBlobCryptoHandle.indexOf("<>");
                // Needs the "<>" separator and at least one character after it, so an empty handle
                // id counts as a failed negotiation.
                if (index != -1 && camSecBlobCryptoHandle.length() > (index + 2)) {
                    base64EncodedSecurityBlob = camSecBlobCryptoHandle.substring(0, index);
                    tmpCryptoHandleId = camSecBlobCryptoHandle.substring(index + 2);
                    SECBRIDGE_LOGGER.log("doCryptoDance calling processInit to process new base64EncodedSecurityBlob");
                    // Re-queries with the new blob; a further camAuthNegotiate fault lands in the
                    // SSOException handler and the loop goes on.
                    processInit(biBusHeader);
                    bFinishedDance = true;
                    SECBRIDGE_LOGGER.log("doCryptoDance complete - cryptoHandle ready for use");
                }
                else {
                    SECBRIDGE_EXCEPTION_LOGGER.log("Unexpected exception occurred while parsing camSecBlobCryptoHandle");
                    throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_NEGOTIATION_FAILURE);
                }
            }
		    catch (SSOException e) {
		        // not finished yet ... negotiation continues
		        SECBRIDGE_LOGGER.log("CAM soap fault recieved as part of negotiation process");
            }
            catch (XQERuntimeException ex) {
			    SECBRIDGE_EXCEPTION_LOGGER.log("Unexpected XQERuntimeException exception occurred "+ex.toString());
			    // WSB_BRIDGE_INIT_ERROR is rethrown unchanged; other runtime errors are wrapped as a
			    // negotiation failure.
			    if (ex.getMessageKey() != XQEMessageKeys.WSB_BRIDGE_INIT_ERROR) {
				        throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_NEGOTIATION_FAILURE, ex);
			    }
			    else {
			        throw ex;
			    }
		    }
            catch (Exception ex) {
                SECBRIDGE_EXCEPTION_LOGGER.log("Unexpected exception occurred "+ex.toString());
                throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_NEGOTIATION_FAILURE, ex);
            }
        }
        // transfer ownership of the cryptoHandleId to new longer lived CAMCryptoHandle
        try {
	        // GEN_ResourceWasReleased thrown here reaches the retry loop in init and starts a new
	        // negotiation.
	        cryptoHandleRef = CMEntityPool.instance().getOrCreateCryptoHandle(tmpCryptoHandleId);
        }
        finally {
            // The temporary id is cleared even on failure, so the next negotiation starts without
            // a handle id.
            tmpCryptoHandleId = null;
        }
    }
    
    /**
     * Helper method, builds a query path based on a DataSource/Package 
     * @param name The name of the DataSource/Package to query
     * @return A query path that can be passed directly to ContentManager
     */
    private static String buildSearchPath(String name)
    {
        // quoteReplacement keeps '$' or '\' in a data source name from being read as group
        // references, so the name goes in literally; quotes inside the name are not escaped.
        return PATTERN.matcher(CM_SEARCH_PATH_TEMPLATE).replaceAll(Matcher.quoteReplacement(name));
    }    

    /*
     * Private inner exception class used for SOAPFaults needed to process the Authentication
     * Norbevia data exceptions are thrown instead. 
     */
    private class SSOException extends XQEException {
        /**
         * Declared as an inner class, so each SSOException instance holds a reference to its
         * CMDataSource.
         */
        private static final long serialVersionUID = -9020589604887152485L;
    }
}
