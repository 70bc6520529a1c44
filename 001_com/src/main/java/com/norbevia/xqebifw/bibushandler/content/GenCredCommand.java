package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.FormFieldVar;
import com.norbevia.developer.schemas.bibus._3.FormatEnum;
import com.norbevia.developer.schemas.bibus._3.HdrSession;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.content.ICryptoHandle;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.secbridge.CAMImpersonate;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.reference.IResourceHolder;
import com.norbevia.xqebifw.bibushandler.content.Dispatcher.CMDataSourceViaDispatcher;
import com.norbevia.xqebifw.bibushandler.datasource.JCAMImpersonator;

import java.util.Locale;

import org.apache.axis.client.Stub;
import org.dom4j.Element;

/**
 * Runs the credential exchange with Content Manager in its constructor, so a built instance
 * already holds its credentials or the constructor has thrown.
 */
public class GenCredCommand extends BaseCMCommand
{  		
    private static final int FORM_FIELD_SIZE = 1;
    /**
     * With a header of 7 and a trailer of 2, a trimmed namespace of 12 characters keeps the 3
     * characters between them.
     */
    private static final int NAMESPACE_HEADER_SIZE = 7;
    private static final int NAMESPACE_TRAILER_SIZE = 2;
    private static final String CAM_CREDENTIAL = "CAMCredential";
    private static final String CAM_NAMESPACE = "CAMNamespace";
    private static final String GENERATE_CREDENTIAL = "generateCredential";
    private static final String SEARCH_PATH = "/content";
    private static final String SECURITYBLOB = "securityBlob";
    private static final String EXCEPTION = "exception";
    private static final String PROMPT_INFO = "promptInfo";
    private static final String UNEXPECTED_EXCEPTION = "Unexpected exception occurred ";
    private static final String UNEXPECTED_XQE_EXCEPTION = "Unexpected XQERuntimeException exception occurred ";
    private JCAMImpersonator.DelegatedCredential credential = null;
    private IResourceHolder<? extends ICryptoHandle> cryptoHandle = null;
    private String encryptedCredentials = null;
    /**
     * Non-null means a negotiation is under way; queryCM reads it to decide whether to look for
     * the credential.
     */
    private volatile String base64EncodedSecurityBlob = null;

 	private static final XQELogger SECBRIDGE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "SecBridge", LogLevel.TRACE);

  	private BiBusHeader buildHeader(String namespace, CAMPassport camPassport)  
  	{             

        String newNamespace = null;
   	
    	// Create a header and point it to the CAMPassport
   		BiBusHeader bibusHeader = new BiBusHeader();

     	CAM cam = new CAM();				
    	cam.setAction(GENERATE_CREDENTIAL);
    	
		// The passport is changed in place, so the caller's object keeps these settings after the
		// call.
		camPassport.setCanCallLogon(false);
		camPassport.setIsAnonymous(false);								
		cam.setCAMPassport(camPassport);

		// On the first query no blob exists yet, so only the passport goes to Content Manager.
		if (base64EncodedSecurityBlob != null)
		{   				
			cam.setSecurityBlob(base64EncodedSecurityBlob.getBytes()); 
		}
				
		// Throws StringIndexOutOfBoundsException when the trimmed namespace is shorter than 9
		// characters.
		newNamespace = extractNamespace(namespace); 
			
		HdrSession hdrSession = new HdrSession();		
		FormFieldVar [] vars = new FormFieldVar[FORM_FIELD_SIZE];
		vars[0] = new FormFieldVar();
		vars[0].setName(CAM_NAMESPACE);
		vars[0].setFormat(FormatEnum.not_encrypted);
		vars[0].setValue(newNamespace);
		hdrSession.setFormFieldVars(vars);
		
		bibusHeader.setHdrSession(hdrSession);
 
        bibusHeader.setCAM(cam);		 	
        
		SECBRIDGE_LOGGER.log("Bibus Header:" + bibusHeader.toString());
          		
    	return bibusHeader; 
  	}

/**
 * Get the credential for the given CAM meta data.
 * 
 * If there's a negotiation, loop until CAM no longer asks to
 * "negotiate" and has returned the credentials.
 *  
 */
  	private void generateCredentials (String namespace, 
  										  CAMPassport camPassport,
  										  boolean isKerberos,
  										  Locale errMsgLocale)  
  	{                
      	// "done" is true when negotiation is done (i.e. we have credentials)
		// query the content manager
        boolean done = queryCM(namespace, camPassport);
      	// check to see if we got credentials or a negotiation request
		if (done == false)
        {
        	// if this is using Kerberos
        	if (isKerberos)
        	{
          		SECBRIDGE_LOGGER.log("Create Credential (Java) - instantiating JCAMImpersonator");
        		// The same helper serves every round, so the delegated credential read after the
        		// loop comes from this negotiation.
        		JCAMImpersonator helper = new JCAMImpersonator();
        		
            	// loop until CAM has returned authentication credentials
            	while (done == false)
            	{
              		SECBRIDGE_LOGGER.log("Generate Credential (Java) helper.camImpUsrNegotiate");
            		// Each round passes in the blob Content Manager last sent and replaces it with
            		// the reply.
            		base64EncodedSecurityBlob = helper.camImpUsrNegotiate(base64EncodedSecurityBlob);                 
              		SECBRIDGE_LOGGER.log("Create Credential (Java) - returning security token to CAM");

          			// return the authentication token to the CAM
          			// check to see if CAM returned and authentication credentials or a negotiation request
            		done = queryCM(namespace, camPassport);
            	}
              	SECBRIDGE_LOGGER.log("Create Credential (Java) - retrieving subject");
            	credential = helper.getDelegatedCredential();
        	}
        	else
        	{
        		// this is connecting using native authentication
        		// loop until CAM has returned authentication credentials
				String camSecBlobCryptoHandle = null;
        		// Null on the first round; later rounds pass the handle id returned by the round
        		// before.
        		String tmpCryptoHandleId = null;
        		
				try
				{
        			while (done == false)
            		{
              			SECBRIDGE_LOGGER.log("Generate Credential (native) calling CAMImpersonate.camImpUsrNegotiate");
						
						camSecBlobCryptoHandle = CAMImpersonate.camImpUsrNegotiate(errMsgLocale,base64EncodedSecurityBlob,tmpCryptoHandleId);
								
        				// parse the security blob and the crypto handle returned by camImpUsrNegotiate.
        				// The strings are separated by a "<>" tag.
        				int index = camSecBlobCryptoHandle.indexOf("<>");
        				// The reply must have at least one character after the "<>" separator, or
        				// no crypto handle id can be read.
        				if (index == -1 || camSecBlobCryptoHandle.length() <= (index + 2))
						{
							SECBRIDGE_LOGGER.log("Generate Credential (native) Unexpected exception occurred while parsing camSecBlobCryptoHandle");
            				throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_NEGOTIATION_FAILURE);
						}
        			
        				base64EncodedSecurityBlob = camSecBlobCryptoHandle.substring(0, index);
        				tmpCryptoHandleId = camSecBlobCryptoHandle.substring(index + 2);

            			// Send this info back to CAM.  Returns with auth credentials or a negotiation request
            			done = queryCM(namespace, camPassport);   
          			}
				}
        		catch (XQERuntimeException e_xqe)
        		{
					// Log this exception then handle it
					SECBRIDGE_LOGGER.log(UNEXPECTED_XQE_EXCEPTION + e_xqe.toString());
					
					// Any other key is wrapped as a negotiation failure, so callers see a single
					// message key.
					if (e_xqe.getMessageKey() != XQEMessageKeys.WSB_BRIDGE_INIT_ERROR)
					{
						throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_NEGOTIATION_FAILURE, e_xqe);
					}
					else
					{
						// The negotiation failed because the bridge isn't initialized, so the
						// original exception is passed on unchanged.
						throw e_xqe;
					}
        		} 
				catch ( Exception e) 
				{
					// log this exception then handle it
					SECBRIDGE_LOGGER.log(UNEXPECTED_EXCEPTION + e.toString());														
					// Also catches runtime exceptions thrown by the native call or the string
					// parsing.
					throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_NEGOTIATION_FAILURE, e);
				}		

				
				// Create the crypto handle token for the encrypted user credential
				cryptoHandle = CMEntityPool.instance().getOrCreateCryptoHandle(tmpCryptoHandleId);
        	}
		}        	
      	// Credentials should exist at this point
  	}

	/**
	 * Returns true when the query succeeds and false when Content Manager asks for another
	 * negotiation round. Any other failure is thrown as CM_UnableToRetrieveCredentials.
	 */
	private boolean queryCM(String namespace, CAMPassport camPassport)
	{
		ContentManagerService_PortType port = null;
  
  		try
  		{
   			// Create a header with appropriate information
    		BiBusHeader bibusHeader = buildHeader(namespace, camPassport); 
			port = BaseCMCommand.getContentManagerServicePort(bibusHeader);
  
    		// Build the SMO and properties array and query
			SearchPathMultipleObject smo = new SearchPathMultipleObject(SEARCH_PATH);
    		// The query is sent to drive the generateCredential action in the header, so no
    		// properties are asked for.
    		PropEnum [] props = new PropEnum[0]; 
  		
    		port.query(smo, props, null, null);

    		// Only if we aren't in a negotiation, check for credentials.
    		if (base64EncodedSecurityBlob == null)
    		{
    			// The credential is read from the response envelope, which the stub keeps after
    			// the call.
    			BIBusEnvelope envelope = BaseCMCommand.getBIBusEnvelope((Stub)port);
	
    			Element camElem = envelope.getCAM();
    			Element camCred = camElem.element(CAM_CREDENTIAL);

    			if (null != camCred) 
    			{
    				encryptedCredentials = camCred.getText();
    			}
    		}
    		
    		// Also returned when no CAMCredential element is present, in which case
    		// encryptedCredentials stays unchanged.
    		return true; // no failure so credentials should exist
  		}
  		catch(Throwable e)
  		{
  			// Check to see if both the generate credential call was successful AND the SOAP call has returned an exception
  			// only then can we conclude that this is a SSO exception related to the generateCredential call
  			Throwable ex = e;
  			boolean isNegotiateException = false;
  			
  			try
  			{
  				// When the port could not be obtained, this fails and that failure becomes the
  				// reported cause.
  				BIBusEnvelope envelope = BaseCMCommand.getBIBusEnvelope((Stub)port);
  				
  				if (CMDataSourceViaDispatcher.parseAuthException(envelope))
  				{
  					// Saving the new blob makes the next buildHeader send it back, which continues
  					// the negotiation.
  					base64EncodedSecurityBlob = envelope.getCAM().element(EXCEPTION).element(PROMPT_INFO).element(SECURITYBLOB).getText();
  					
  					isNegotiateException = true;
  			    	
  					SECBRIDGE_LOGGER.log("Generate Credential - SSO Exception recieved as part of negotiation");
  				}
  			}
  			catch (Exception exception)
  			{
  				// Replaces the original cause with the one from reading the envelope.
  				ex = exception;
  			}
  			  				  				    	  			
  			if(!isNegotiateException)
  			{
    			throw new XQERuntimeException(XQEMessageKeys.CM_UnableToRetrieveCredentials, ex, namespace);
  			} 
  			return false;			        					
  		}      	  
        finally
        {
        	// The port is returned on every path, including the negotiation path that returns
        	// false.
        	if(port != null)
        	{
        		returnContentManagerServicePort(port);
        	}     
        }
	}		  		  	

  	/**
   	 * Gets the namespace we are trying to authenticate with.
   	 * 
   	 * @param camNamespace     - the namespace
   	 * @return String          - namespace stripped of all non-namespace characters.
   	 */
	private static String extractNamespace(String camNamespace)
	{
		String namespace = null;
		
        namespace = camNamespace.trim();
        // Drops 7 leading and 2 trailing characters, with no check of what those characters are.
        int nsLength = namespace.length() - NAMESPACE_TRAILER_SIZE;
        namespace = namespace.substring(NAMESPACE_HEADER_SIZE, nsLength);

		return namespace;
	}	
	
	/**
	 * Generates new credentials to authenticate with CM with.  We call into this generate credentials method and it will
	 * return credentials to us.  The credentials are then stored into a member variable to be used by the other services,
	 * such as generating the delegated credentials. Will throw an exception if the credentials cannot be retrieved. 
	 * 
	 * @param namespace         - namespace 
	 * @param camPassport       - camPassport 
	 * @param connectionString  - Used to decide whether Kerberos is used. 
	 * @param locale            - Needed for the call to generate credentials.
	 * 
	 */
	public GenCredCommand(String namespace, CAMPassport camPassport, String connectionString, Locale locale)
	{							
		// Assume unless in the connection string that it is not Kerberos
		boolean isKerberos = connectionString.contains("ibmcognos.authentication=java_krb5"); 

		// Get the credentials from CM
		generateCredentials(namespace, camPassport, isKerberos, locale);						 										    				
	}	
	
	/**
	 * Gets the encrypted user credentials returned by the query in generateCredentials 
	 * 	 
	 * @return the encrypted user credentials
	 * 
	 */
	public String getEncryptedCredentials()
	{
		return encryptedCredentials;
	}
	
	/**
	 * Gets the delegated credentials to log on as - created as part of generateCredentials   
	 * 	  
	 * @return the Kerberos delegated credentials
	 */
	public JCAMImpersonator.DelegatedCredential getDelegatedCredential()
	{
		return credential;
	}
	
	/**
	 * Gets the crypto handle for the encrypted credentials returned by the query in generateCredentials 
	 * 	 
	 * @return the crypto handle
	 * 
	 */
	public IResourceHolder<? extends ICryptoHandle> getCryptoHandle()
	{
		return cryptoHandle;
	}
}
