/*
 * Looks up a named data source through a content-manager query and fills the inherited fields with
 * its data source, connections, model and signons. The first lookup runs runCMQuery on the
 * request's CM executor. A CAM fault whose errorCodeString is camAuthNegotiate becomes an
 * SSOException carrying a security blob, which the caller hands back through createDS4SSO. That
 * second pass loops a negotiation, native when the OS name contains WINDOW and otherwise or when
 * isKerberos matches through JCAMImpersonator, feeding each new blob into runCMQuery until the
 * query succeeds. populate then sorts the result items by CM class name.
 */
package com.norbevia.xqebifw.bibushandler.content.Dispatcher;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.base64;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.bibushandler.Commands;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.secbridge.CAMImpersonate;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.MapCast;
import com.norbevia.xqebifw.bibushandler.content.CMConnection;
import com.norbevia.xqebifw.bibushandler.content.CMDataSource;
import com.norbevia.xqebifw.bibushandler.content.CMEntity;
import com.norbevia.xqebifw.bibushandler.content.CMEntityPool;
import com.norbevia.xqebifw.bibushandler.content.CMModel;
import com.norbevia.xqebifw.bibushandler.content.CMObject;
import com.norbevia.xqebifw.bibushandler.content.CMROLAPConnection;
import com.norbevia.xqebifw.bibushandler.content.CMSignon;
import com.norbevia.xqebifw.bibushandler.datasource.JCAMImpersonator;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.Flat3Map;
import org.dom4j.Element;

/**
 * Each instance is built by one of the two factories, which choose the constructor path by whether
 * a security blob is passed.
 */
public final class CMDataSourceViaDispatcher extends CMDataSource {

   /**
    * System property whose upper-cased value decides whether the native negotiation is tried
    * first.
    */
   private static final String OS_NAME = "os.name";

   private static final String UNEXPECTED_EXCEPTION = "Unexpected exception occurred ";
   private static final String UNEXPECTED_XQE_EXCEPTION = "Unexpected XQERuntimeException exception occurred ";
   private static final String CAM_SOAP_FAULT_NEGOTIATING = "CAM soap fault recieved as part of negotiation process";
   private static final String SECURITY_BLOB_NULL = "security blob null";

    /**
     * Four alternatives joined by |, so one query returns a plain data source, the personal signon
     * and any readable rolap or rolap virtual source of that name; buildSearchPath replaces every
     * NAME.
     */
    private static  final String CM_SEARCH_PATH_TEMPLATE = 
           "CAMID(\":\")/dataSource[@name='NAME'] " +
           "| personalDataSourceSignon('NAME') " +
           "| CAMID(\":\")/rolapDataSource[@name='NAME' and permission('read')] " +
           "| CAMID(\":\")/rolapVirtualDataSource[@name='NAME' and permission('read')]";
    /**
     * Matches the literal token NAME, which occurs four times in the template.
     */
    private static final Pattern PATTERN = Pattern.compile("NAME");
    /**
     * Element name used both when adding the blob to the outgoing CAM header and when reading it
     * from exception/promptInfo in a fault.
     */
    private static final String SECURITYBLOB = "securityBlob";
    private static final String CAM = "CAM";
    private static final String EXCEPTION = "exception";
    private static final String PROMPT_INFO = "promptInfo";
    /**
     * Child of the CAM exception element whose text parseAuthException compares with
     * camAuthNegotiate.
     */
    private static final String ERRORCODESTRING = "errorCodeString";
    private static final  XQELogger SECBRIDGE_EXCEPTION_LOGGER = 
        XQELog.getLogger(ServiceEnumeration.XQE, "XQE","Exception", LogLevel.ERROR);
    /**
     * CM class names compared in populate and isKerberos; result items of any other class are
     * ignored.
     */
    private static final String CM_CLASS_DATA_SOURCE_CONNECTION = "cm:dataSourceConnection";
    private static final String CM_CLASS_DATA_SOURCE = "cm:dataSource";
    private static final String CM_CLASS_DATA_SOURCE_SIGNON = "cm:dataSourceSignon";
    private static final String CM_CLASS_DATA_SOURCE_CREDENTIAL = "cm:dataSourceCredential";
    private static final String CM_CLASS_ROLAP_DATA_SOURCE = "cm:rolapDataSource";
    private static final String CM_CLASS_ROLAP_VIRTUAL_DATA_SOURCE = "cm:rolapVirtualDataSource";
    private static final XQELogger SECBRIDGE_LOGGER = 
        XQELog.getLogger(ServiceEnumeration.XQE, "XQE","SecBridge", LogLevel.TRACE);
   

    /**
     * Factory method for creating CMDataSouce instances via the CAM disaptcher.
     * <p>
     * @param name The name of the data source to lookup
     * @param cmEntity Document that contained reference to the entity
     * @param env Current request environment
     * @return Instance of CMDataSource
     * @throws SSOException Thrown to indicate SSO processing is required by caller
     */
    public static CMDataSource createDS(final String name, 
            final CMEntity cmEntity,
            final IRequestEnvironment env) throws CMDataSource.SSOException {
        
        CMDataSource  cmD = null;
        // The SSOException is rethrown unchanged, so the caller can take the security blob from it
        // and retry with createDS4SSO.
        try {
            cmD = new CMDataSourceViaDispatcher(name, cmEntity, env, null);
        }catch(final CMDataSource.SSOException e) {
            throw e;
        }
        
        return cmD;
        
    }
    
    /**
     * Factory method for creating DS and retrying after SSO.
     * <p>
     * @param name The name of the data source to lookup
     * @param cmEntity Document that contained reference to the entity
     * @param securityBlob The base64 encoded SSO security blob returned from the SSO black box
     * @param env Current request environment
     * @return Instance of CMDataSource
     */
    public static CMDataSource createDS4SSO(final String name, 
            final CMEntity cmEntity, 
            final String securityBlob,
            final IRequestEnvironment env) {
        
        CMDataSource  cmD = null;
        // A non-null blob sends the constructor down the negotiation branch; if an SSOException
        // still escapes, cmD stays null and null is returned.
        try {
            cmD = new CMDataSourceViaDispatcher(name, cmEntity, env, securityBlob);
        }catch(SSOException e) {
            //Exception not expected to be thrown
        }
        
        return cmD;
        
    }
    
    /**
     * Constructor ensures initial dispatcher operations to populate data
     * <p>
     * @param name The name of the data source to lookup
     * @param cmEntity Document that contained reference to the entity
     * @param env Current request environment
     * @param securityBlob The base64 encoded SSO security blob, or null for the initial lookup
     */
    private CMDataSourceViaDispatcher(final String name, 
            final CMEntity cmEntity,
            final IRequestEnvironment env,
            String securityBlob)  throws CMDataSource.SSOException {

        super(name, cmEntity);
        
        // A null blob means the first lookup; any other value means the caller is resuming after
        // an SSOException.
        if (securityBlob == null) {
            // Runnable.run cannot throw checked exceptions, so SSOException is wrapped in a
            // RuntimeException here and unwrapped in the catch below.
            try {
                ((RequestEnvironment)env).getCMRequestExecutor().execute(new Runnable() {
                    public void run() {
                        try {
                            ((RequestEnvironment)env).resetEnvelopeFromExecutor();
                            queryForCMInfo(env);
                        } catch (SSOException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                });
            } catch (RuntimeException e) {
                // Only a wrapped SSOException is unwrapped and rethrown, so createDS's caller sees
                // it; every other runtime failure propagates as it is.
                Throwable cause = e.getCause();
                if (cause != null && cause instanceof SSOException) {
                    throw (SSOException)cause;
                }
                throw e;
            }
            
        }
        else
        {
            //JCAM Crypto Dance
          SECBRIDGE_LOGGER.log("CAM Soap fault caught start the crypto dance");
          
          // Stored before negotiating because both dance methods read this field and overwrite it
          // on each round.
          this.base64EncodedSecurityBlob = securityBlob;
          SECBRIDGE_LOGGER.log("Operating system detected"+System.getProperty(OS_NAME));
  
          List<CMClass> resultList = null;
          boolean kerberos = false;
          boolean windows = false;
          
          // Locale.ENGLISH keeps upper-casing independent of the default locale, so a value such
          // as "Windows Server" becomes "WINDOWS SERVER" and matches.
          if(System.getProperty(OS_NAME).toUpperCase(Locale.ENGLISH).contains("WINDOW"))
          {
              windows = true;
              
              // Retries the whole native negotiation for as long as it fails with
              // GEN_ResourceWasReleased; any other XQERuntimeException leaves the constructor.
              while(true)
              {
                  try
                  {
                    resultList = doNativeCryptoDance(env);
                    break;
                  }
                  catch (XQERuntimeException ex) 
                  {
                    if (ex.getMessageKey()== XQEMessageKeys.GEN_ResourceWasReleased)
                    {
                         continue;
                    }
                    else
                    {
                        throw ex;
                    }
                  }
               }
              
              // When isKerberos matches an enabled connection, the native result is set aside and
              // a plain query is run again to get a fresh blob for the Java negotiation below.
              if(isKerberos(resultList))
              {
                  kerberos = true;
                  // With the blob cleared, runCMQuery sends the header without a securityBlob
                  // element.
                  this.base64EncodedSecurityBlob = null;
                  
                  //standard dispatcher call this to signon to the underlying CMN server
                  try {
                      ((RequestEnvironment)env).getCMRequestExecutor().execute(new Runnable() {
                          public void run() {
                              try {
                                  ((RequestEnvironment)env).resetEnvelopeFromExecutor();
                                  runCMQuery(env);
                              } catch (SSOException ex) {
                                  throw new RuntimeException(ex);
                              }
                          }
                      });
                      // Reached only if the query returned normally; this exception has no cause,
                      // so the catch below rethrows it.
                      throw new RuntimeException("SSO exception expected, but not thrown");
                  } catch (RuntimeException e) {
                      Throwable cause = e.getCause();
                      if (cause != null && cause instanceof SSOException) {
                          // The blob from the new fault replaces the field and is what
                          // doCryptoDance starts from.
                          this.base64EncodedSecurityBlob = ((SSOException)cause).getSecurityBlob();
                      } else {
                          throw e;
                      }
                  }
              }
          }
          
          // Non-Windows hosts and the isKerberos case both use the Java negotiation; on Windows
          // without a match the native result is kept.
          if (!windows || kerberos)
          {
              //to handle Resource released exception raised by worker thread
              while(true)
              {
                  try
                  {
                      resultList = doCryptoDance(env);
                      break;
                  }
                  catch (XQERuntimeException ex) 
                  {
                     if (ex.getMessageKey()== XQEMessageKeys.GEN_ResourceWasReleased)
                          {
                              continue;
                          }
                          else
                          {
                             throw ex;
                          }
                  }
               }
          }
          // resultList comes from whichever negotiation ran last, and populate fills the fields
          // the same way as on the first-lookup path.
          populate(resultList);
      }
    }
    
    /**
     * Queries CM for the data source and its connections and populates this object.
     *   
     * @param env Current request environment
     */
    @SuppressWarnings("unchecked")
    private void queryForCMInfo(IRequestEnvironment env) throws SSOException {
            
            // Runs on the CM executor thread; an SSOException from runCMQuery leaves the object
            // unpopulated.
            List<CMClass> resultList = runCMQuery(env);
            populate(resultList);    
     
    }

    /**
     * Builds and executes one content-manager query for dsName and returns a non-empty result
     * list. Otherwise it throws SSOException with the fault's blob when CAM asks to negotiate,
     * XQESOAPFaultException for other SOAP faults, and XQERuntimeException when the command fails
     * or nothing is found. On success it marks derivedFromEntity valid, and on either failure
     * invalid.
     */
    @SuppressWarnings("unchecked")
    private List<CMClass> runCMQuery(IRequestEnvironment env) throws SSOException 
    {
        // Work on a detached copy of the bibus header
        final Element localbiBusHeader =(Element) ( ( Element ) env.getBibusHeader().clone() ).detach();
        // Only the detached clone of the header is changed below, so the shared request header
        // never gets a securityBlob.
        ContentManagerQueryCommand query = CMEntityPool.instance().createCMQuery();
        
        // If dataSourceName is a macro, calculate the resolved name so
        // we pass the correct search path to CM        
        if (MacroExpander.isMacro(this.dsName)) {
            // A macro name is expanded once and overwrites dsName, so later rounds of the
            // negotiation and the error messages use the resolved name.
            IPlanningEnvironment planningEnv = QueryPlanner.setupEnvironment(env);
            MacroExpander expander = new MacroExpander();
            this.dsName = expander.expand(null, planningEnv, this.dsName);
        }
        
        query.setQueryObject(buildSearchPath(this.dsName));
        
        String encryptedString = null;
        // With a blob present, its string bytes are encoded with base64.encode and added under the
        // clone's CAM element as a securityBlob typed xsd:base64Binary.
        if(base64EncodedSecurityBlob != null)
        {
            byte[] bstream = base64EncodedSecurityBlob.getBytes();
            encryptedString = base64.encode( 0, bstream );
            SECBRIDGE_LOGGER.log("Encoded Blob To Be Sent Back To CM");
  
            localbiBusHeader.element(CAM).addElement(SECURITYBLOB).addAttribute("xsi:type", "xsd:base64Binary").setText(encryptedString);
        }
        query.setBIBusHeader(localbiBusHeader);
        
        // Requests the properties read later, including defaultName, disabled and
        // connectionString, which populate and isKerberos use.
        query.addQueryPropertyName(PropEnum.defaultName.getValue());
        query.addQueryPropertyName(PropEnum.searchPath.getValue());
        query.addQueryPropertyName(PropEnum.connectionString.getValue());
        query.addQueryPropertyName(PropEnum.credentials.getValue());
        query.addQueryPropertyName(PropEnum.disabled.getValue());
        query.addQueryPropertyName(PropEnum.credentialNamespaces.getValue());
        query.addQueryPropertyName(PropEnum.dataSourceConnectionName.getValue());
        query.addQueryPropertyName(PropEnum.dataSourceName.getValue());  
        query.addQueryPropertyName(PropEnum.apiToken.getValue());
        
        // Adds one extra query property for each Commands constant, named by getName.
        for (Commands cmd : Commands.values())
        {
            query.addQueryPropertyName(cmd.getName());
        }

        List<CMClass> resultList = null;
        
        SECBRIDGE_LOGGER.log("CMQuery:"+query.toString());
        try {
            query.execute();
            resultList = CollectionCast.uncheckedCast(query.getResultList());
            derivedFromEntity.validate();
         }catch (SoapFaultException sfe) {
             derivedFromEntity.invalidate();
             BIBusEnvelope faultEnvelope = query.getResponseEnvelope();
             // True only for a CAM exception whose errorCodeString is camAuthNegotiate, ignoring
             // case.
             boolean bCAMException = parseAuthException(faultEnvelope);
             
             if(bCAMException)
             {
                 // The blob is kept on this object as well as carried by the exception, so the
                 // negotiation loops on this instance pick it up directly on the next round.
                 base64EncodedSecurityBlob = faultEnvelope.getCAM().element(EXCEPTION).element(PROMPT_INFO).element(SECURITYBLOB).getText();
                 SECBRIDGE_LOGGER.log("CAM Soap fault caught returning security blob to caller.");
                 throw new SSOException(base64EncodedSecurityBlob);
             }else
             {
                 SECBRIDGE_EXCEPTION_LOGGER.log("Unexpected SOAP fault occurred: "+sfe.getMessage());
                 throw new XQESOAPFaultException(faultEnvelope, sfe);
             }
        }catch (CommandExecutionException e){
            derivedFromEntity.invalidate();
            throw new XQERuntimeException(XQEMessageKeys.CM_UnableToRetrieveDataSource, e, dsName);
        }
        // An empty result, for example when no data source is named dsName, is an error rather
        // than an empty object.
        if (resultList == null || resultList.isEmpty())
        {
            throw new XQERuntimeException(XQEMessageKeys.DS_DataSourceNotFound, dsName);
        }
        
        return resultList;
    }

	/**
	 * Rebuilds connections as a new map and routes each item by class name: data source items set
	 * dataSource, enabled connections go into connections keyed by default name, and enabled
	 * signons and credentials are collected and then attached to the connections.
	 */
	private void populate(List<CMClass> resultList) {
		List<CMSignon> dataSourceSignons = new LinkedList<CMSignon>();
        List<CMSignon> dataSourceCredentials = new LinkedList<CMSignon>();
        // Flat3Map holds up to three entries in fields before switching to a hash map; a repeated
        // default name overwrites the earlier connection.
        connections = MapCast.uncheckedCast(new Flat3Map());
        for (CMClass cmResult : resultList) {
            String cmClassName = cmResult.getCMClassName();
            
            if (CM_CLASS_DATA_SOURCE.equals(cmClassName)) {
                dataSource = new CMObject(cmResult.getItemElement());          
            }
            else if (CM_CLASS_DATA_SOURCE_CONNECTION.equals(cmClassName)){
                CMConnection conn = new CMConnection(cmResult.getItemElement());
                // A missing disabled property counts as false, so the connection is kept.
                if (!conn.getBooleanProperty("disabled", false)){
                    connections.put(conn.getDefaultName(), conn);
                }
            }
            else if (CM_CLASS_DATA_SOURCE_SIGNON.equals(cmClassName)){
                CMSignon signon = new CMSignon(cmResult.getItemElement());
                if (!signon.getBooleanProperty("disabled", false)){
                	dataSourceSignons.add(signon);
                }
            }
            else if (CM_CLASS_DATA_SOURCE_CREDENTIAL.equals(cmClassName)){
                CMSignon signon = new CMSignon(cmResult.getItemElement());
                if (!signon.getBooleanProperty("disabled", false)){
                    dataSourceCredentials.add(signon);
                }
            }
            else if (CM_CLASS_ROLAP_DATA_SOURCE.equals(cmClassName)
                  || CM_CLASS_ROLAP_VIRTUAL_DATA_SOURCE.equals(cmClassName)){
                // Put ROLAP cubes into datasource connections
                dataSource = new CMObject(cmResult.getItemElement());     
                // A rolap source also serves as its own connection, keyed by its default name, and
                // sets model from its search path; a later data source item in the list would
                // replace dataSource again.
                model = new CMModel(dataSource.getSearchPath());
                CMROLAPConnection conn = new CMROLAPConnection(cmResult.getItemElement());
                this.connections.put(dataSource.getDefaultName(), conn);
            }
        }
        
        // Called once every item has been read, so both lists and the connections map are complete
        // when the signons are attached.
        addSignonsAsChildrenOfConnection(dataSourceSignons, dataSourceCredentials);
	}

    /**
     * Assumption that there is only 1 candidate name.
     * @param name the data source name
     * @return the CM search path for the name
     */
    private static String buildSearchPath(String name){
        // Matcher.quoteReplacement keeps $ and backslash in the name literal; for example, the
        // name sales$x gives [@name='sales$x'] in all four alternatives.
        return PATTERN.matcher(CM_SEARCH_PATH_TEMPLATE).replaceAll(Matcher.quoteReplacement(name));
    }
    
    //determines if the exception is WSB authentication exception
    public static boolean parseAuthException(BIBusEnvelope faultEnvelope)
    {
       // Walks CAM/exception/errorCodeString and returns false as soon as any level or the text is
       // missing; the result is true only when that text equals camAuthNegotiate, ignoring case.
       Element camFault = faultEnvelope.getCAM();
       boolean exception = false;

       if(null != camFault){
          if(null!= camFault.element("exception")){
            if(null!= camFault.element(EXCEPTION).element(ERRORCODESTRING)){
                if(camFault.element(EXCEPTION).element(ERRORCODESTRING).getText() != null)
                {
                    exception = true;
                    if(camFault.element(EXCEPTION).element(ERRORCODESTRING).getText().equalsIgnoreCase("camAuthNegotiate"))
                    {
                        exception = true;
                    }else
                    {
                        exception = false;
                    }
                }
            }
           }
       }
       return exception;
    }
    
    /*
     * Method for doing the JCAM Crypto Dance
     */
    private List<CMClass> doCryptoDance(IRequestEnvironment env)
    {
        // Each round passes the current blob to JCAMImpersonator.camImpUsrNegotiate, stores its
        // reply as the new blob and runs the query with it. A further SSOException means another
        // round is needed, and the loop continues with the blob that runCMQuery has just stored.
        boolean bFinishedDance = false;
        String camSecBlobCryptoHandle = null;
        JCAMImpersonator helper =  new JCAMImpersonator();   
        SECBRIDGE_LOGGER.log("Starting a JGSS crypto dance.");
        
        List<CMClass> resultList = null;
        while(!bFinishedDance)
        {
            try
            {
                // A null blob ends the negotiation through the XQERuntimeException handler below.
                if(this.base64EncodedSecurityBlob == null)
                {
                    SECBRIDGE_LOGGER.log(SECURITY_BLOB_NULL);
                    throw new XQERuntimeException();
                }
                SECBRIDGE_LOGGER.log("doCryptoDance calling GSS_Helper.camImpUsrNegotiate with encrypted blob");
                camSecBlobCryptoHandle = helper.camImpUsrNegotiate(this.base64EncodedSecurityBlob);
                this.base64EncodedSecurityBlob = camSecBlobCryptoHandle;
                SECBRIDGE_LOGGER.log("doCryptoDance calling back to process new base64EncodedSecurityBlob");
               
                resultList = runCMQuery(env);
                          
                bFinishedDance = true;
                SECBRIDGE_LOGGER.log("doCryptoDance complete - Subject ready for use");
            }
            catch (SSOException e) 
            {
                SECBRIDGE_LOGGER.log(CAM_SOAP_FAULT_NEGOTIATING);
                /* Continue the loop */
            }
            catch (XQERuntimeException ex) {
                SECBRIDGE_EXCEPTION_LOGGER.log(UNEXPECTED_XQE_EXCEPTION+ex.toString());
                // Only WSB_BRIDGE_INIT_ERROR escapes unchanged; every other XQE error, including
                // one from runCMQuery, is rethrown as WSB_CAM_NEGOTIATION_FAILURE.
                if (ex.getMessageKey()!= XQEMessageKeys.WSB_BRIDGE_INIT_ERROR)
                {
                    throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_NEGOTIATION_FAILURE, ex);
                }
                else
                {
                      throw ex;
                }
            }
            catch (Exception ex) 
            {
                SECBRIDGE_EXCEPTION_LOGGER.log(UNEXPECTED_EXCEPTION+ex.toString());
                throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_NEGOTIATION_FAILURE, ex);
            }
          
        }
        // The delegated credential is read from the same helper, and only after a query has
        // succeeded.
        this.credential = helper.getDelegatedCredential();
        return resultList;
    }
    
    /*
     * Method for doing the Native Crypto Dance
     */
    private List<CMClass> doNativeCryptoDance(IRequestEnvironment env)
    {
        boolean bFinishedDance = false;
        // The product locale is passed to CAMImpersonate along with tmpCryptoHandleId, so each
        // round continues from the handle id returned by the one before.
        Locale errMsgLocale = env.getProductLocale();
        String camSecBlobCryptoHandle = null;

        SECBRIDGE_LOGGER.log("Operating System is Windows, starting a native crypto dance.");
        List<CMClass> resultList = null;
        while(!bFinishedDance)
        {
            try
            {
                if(this.base64EncodedSecurityBlob == null)
                {
                    SECBRIDGE_LOGGER.log(SECURITY_BLOB_NULL);
                    throw new XQERuntimeException();
                }
                SECBRIDGE_LOGGER.log("doNativeCryptoDance calling CAMImpersonate.camImpUsrNegotiate ");
                camSecBlobCryptoHandle = CAMImpersonate.camImpUsrNegotiate(errMsgLocale, this.base64EncodedSecurityBlob, this.tmpCryptoHandleId);
                
                // The result is "<blob><><cryptoHandleId>"
                int index = camSecBlobCryptoHandle.indexOf("<>");
                
                // For a reply such as X<>7, index is 1 and the length of 4 exceeds 3, so the blob
                // becomes X and the handle id becomes 7; a reply with no <> or nothing after it is
                // treated as a negotiation failure.
                if ( index != -1  && camSecBlobCryptoHandle.length() > (index + 2) )
                {
                    this.base64EncodedSecurityBlob = camSecBlobCryptoHandle.substring(0, index);
                    this.tmpCryptoHandleId = camSecBlobCryptoHandle.substring(index + 2);
                    
                    SECBRIDGE_LOGGER.log("doNativeCryptoDance calling processInit to process new base64EncodedSecurityBlob");
                    resultList = runCMQuery(env);
                    // Set only after runCMQuery returns; an SSOException skips it and starts
                    // another round with the blob runCMQuery stored.
                    bFinishedDance = true;
                    
                    SECBRIDGE_LOGGER.log("doNativeCryptoDance complete - cryptoHandle ready for use");
                }
                else
                {
                    SECBRIDGE_EXCEPTION_LOGGER.log("Unexpected exception occurred while parsing camSecBlobCryptoHandle");
                    throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_NEGOTIATION_FAILURE);
                }
            }
            catch (SSOException e) 
            {
                SECBRIDGE_LOGGER.log(CAM_SOAP_FAULT_NEGOTIATING);
                /* Continue the loop */
            }
            catch (XQERuntimeException ex) 
            {
                SECBRIDGE_EXCEPTION_LOGGER.log(UNEXPECTED_XQE_EXCEPTION+ex.toString());
                if (ex.getMessageKey()!= XQEMessageKeys.WSB_BRIDGE_INIT_ERROR)
                {
                    throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_NEGOTIATION_FAILURE, ex);
                }
                else
                {
                      throw ex;
                }
            }
            catch (Exception ex) 
            {
                SECBRIDGE_EXCEPTION_LOGGER.log(UNEXPECTED_EXCEPTION+ex.toString());
                throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_NEGOTIATION_FAILURE, ex);
            }
          
        }
        
        // updateCryptoHandle runs only after the loop has ended with a successful query.
        updateCryptoHandle();
        return resultList;
    }
    
    /**
     * Returns true at the first enabled connection whose connection string contains either of the
     * two markers. Disabled connections and items of other classes are skipped, and an empty list
     * gives false.
     */
    @SuppressWarnings("unchecked")
    
    private boolean isKerberos(List<CMClass> resultList)
    {
        for (CMClass cmResult : resultList){

            String cmClassName = cmResult.getCMClassName();
            if (CM_CLASS_DATA_SOURCE_CONNECTION.equals(cmClassName)){
                CMConnection conn = new CMConnection(cmResult.getItemElement());
                if (!conn.getBooleanProperty("disabled", false))
                {
                    String connectionString = conn.getConnectionString();
                    if(connectionString.contains("ibmcognos.authentication=java_krb5"))
                    {
                        return true;
                    }else if(connectionString.contains(";BW;"))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
