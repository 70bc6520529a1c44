/*
 * Turns an incoming BIBusEnvelope, which is dom4j XML, into a typed BiBusHeader and attaches that
 * header to pooled SOAP ports for the content manager service. It also reads a header back from a
 * stub after a call. buildBiBusHeaderFrom fills a fresh header by running a fixed series of copy
 * helpers. Each helper reads one section of the envelope and writes typed objects, and the cookie,
 * set-cookie, environment and form-field helpers share one lazily created HdrSession.
 * getContentManagerServicePort borrows a port from a static pool or builds one against a
 * dispatcher URL that is read once from configuration, and callers hand the port back through
 * returnContentManagerServicePort. getBiBusHeader and getBIBusEnvelope read the header from a
 * stub, using the response header if there is one and otherwise the request header.
 */
package com.norbevia.xqe.bibushandler.content;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cclcfgapi.base64;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAF;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.CAMSettings;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.CookieVar;
import com.norbevia.developer.schemas.bibus._3.DispatcherTransportVar;
import com.norbevia.developer.schemas.bibus._3.EnvironmentVar;
import com.norbevia.developer.schemas.bibus._3.FormFieldVar;
import com.norbevia.developer.schemas.bibus._3.FormatEnum;
import com.norbevia.developer.schemas.bibus._3.HdrSession;
import com.norbevia.developer.schemas.bibus._3.SetCookieVar;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityCache;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3.UserPreferenceVar;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.ObjectPool;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;
import org.w3c.dom.Document;

/**
 * Base class for command classes which interact 
 * with Norbevia Content Manager over SOAP, using BiBus. 
 *
 */

public abstract class BaseCMCommand
{
	// Child element names
	private static final String ELEMENT_VALUE = "value";
	private static final String ELEMENT_NAME = "name";
	/**
	 * Charset name passed to String.getBytes when the authenticity token, security blob and user
	 * session ID are turned into byte arrays; getBytes throws UnsupportedEncodingException if the
	 * name is not recognised.
	 */
	private static final String UTF8 = "UTF8";
	
	// Strings for SOAP binding
   private static final String PART_NAME          = "biBusHeader";
   /**
    * Together with PART_NAME, this names the SOAP header when it is set on outgoing ports and when
    * it is read back from a stub's response or request headers.
    */
   private static final String NAMESPACE          = "http://developer.norbevia.com/schemas/bibus/3/";
   
   // The services and related values
   private static URL          gDispatcherURL     = null;  
   
   /**
    * Shared by all callers to create ports, and also used as the lock object for the one-time
    * setup of gDispatcherURL.
    */
   private static ContentManagerService_ServiceLocator gCMServiceLocator  = new ContentManagerService_ServiceLocator();
   
   /**
    * The shared pool is created only here, with argument 20, so at least one instance must be
    * built before the static port methods run. Later constructions keep the existing pool.
    */
   public BaseCMCommand()
   {
	   if (pool == null)
	   {
	      pool = new ObjectPool<ContentManagerService_PortType>(20);
	   }
   }
   
   /**
    * Double-checked setup: the outer null test skips the lock once the URL is set, and the inner
    * test under the lock lets only one thread read configuration. If the configured value is
    * malformed, MalformedURLException leaves the field null, so the next call tries again.
    */
   protected static URL getDispatcherURL() throws MalformedURLException,  CCLConfigurationException
   {
	  if( gDispatcherURL == null )
	  {
		  synchronized (gCMServiceLocator)
		  {
			 if( gDispatcherURL == null )
			 {
				ICCLConfiguration config = CCLConfigurationFactory.getInstance();
				// The configuration is initialised before the "internalDispatcher" key is read
				// from it.
				config.init();
				
				String value = config.getValue("internalDispatcher", false);
				gDispatcherURL = new URL( value );
			 }
			 else
			 {
				// Reached when another thread set the URL while this one waited for the lock; this
				// returns the same value as the final return.
				return gDispatcherURL;
			 }
		  }
	  }
	  
	  return gDispatcherURL;
   }
   
   
   /**
    * Static and shared by every instance and every caller of the static port methods; it is
    * assigned only in the constructor.
    */
   private static ObjectPool<ContentManagerService_PortType> pool;
   
   /**
    * Get a port for communication with Content Manager Services.
    * It is set up with the BiBus Header (derived from the Client Envelope) and
    * does not send multirefs.
    * 
    * @param inBiBusHeader - header to attach to the port
    * @return the configured port
    * @throws MalformedURLException
    * @throws ServiceException
    * @throws CCLConfigurationException
    */
	protected static ContentManagerService_PortType getContentManagerServicePort( BiBusHeader inBiBusHeader )
	throws MalformedURLException, ServiceException, CCLConfigurationException
	{
		// A reused port may still hold the header and properties of its earlier use. For that
		// reason every port returned here, pooled or new, has its headers cleared, then gets the
		// new BiBusHeader under NAMESPACE and PART_NAME, and has sendMultiRefs turned off.
		ContentManagerService_PortType service = pool.borrow();
		if (service == null)
		{
			// When borrow yields nothing, a new port is created from the shared locator against
			// the lazily loaded dispatcher URL. This path is where configuration and URL errors
			// can surface.
			service = gCMServiceLocator.getcontentManagerService( getDispatcherURL() );
		}
		
	     ((org.apache.axis.client.Stub)service).clearHeaders();
	     ((org.apache.axis.client.Stub)service).setHeader(NAMESPACE, PART_NAME, inBiBusHeader);
	     ((org.apache.axis.client.Stub)service)._setProperty("sendMultiRefs", Boolean.FALSE);
	     
	     return service;
	}
	
	/**
	 * Hands the port back for reuse. Its header stays attached until the next borrower clears it
	 * in getContentManagerServicePort.
	 */
	protected static void returnContentManagerServicePort(ContentManagerService_PortType inService)
	{
		pool.returnTo(inService);
	}

     
	/**
	 * Given a client envelope, build an equivalent BiBusHeader 
	 * 
	 * @param inClientEnvelope
	 * @return the built BiBusHeader
	 */
	public static BiBusHeader buildBiBusHeaderFrom(BIBusEnvelope inClientEnvelope)
	{
	   // A fresh header is built on every call, so nothing from an earlier envelope is carried
	   // over.
	   BiBusHeader myHeader = new BiBusHeader();
	   
	   try
	   {
		   // CAM and CAF are always written. Each of the other helpers returns early, leaving its
		   // part of the header unset, when the envelope lacks that section or the section has no
		   // child elements. The cookie, set-cookie, environment and form-field helpers create the
		   // shared HdrSession only if it is absent, so whichever runs first with data creates it.
		   copyCAMToService( inClientEnvelope, myHeader );
		   copyCAFToService( inClientEnvelope, myHeader );
		   copyCookiesToService( inClientEnvelope, myHeader );
		   copySetCookiesToService( inClientEnvelope, myHeader );
		   copyPrefsToService( inClientEnvelope, myHeader );
		   copyEnvironmentVarsToService( inClientEnvelope, myHeader );
		   copyFormFieldVarsToService( inClientEnvelope, myHeader );
		   copyUserCapabilitiesCache( inClientEnvelope, myHeader );
		   copyDispatcherTransportVarsToService( inClientEnvelope, myHeader );
		
		   return myHeader;
	   }
	   catch(Exception e)
	   {
		   // Any failure in the copy steps, checked or runtime (for example an
		   // UnsupportedEncodingException from the CAM copy), reaches the caller as an unchecked
		   // XQERuntimeException.
		   throw new XQERuntimeException(e);
	   }
	}

    /** Copy the CAF secure state from the client envelope to the BiBusHeader.
     * @param pClientEnvelope
     * @param bibus
     */
    private static void copyCAFToService(BIBusEnvelope pClientEnvelope, BiBusHeader bibus)
    {
        // An existing CAF on the header is reused; a new one is created and attached only when
        // none is present.
        CAF    caf         = bibus.getCAF();
        
        if(caf==null)
        {
            caf = new CAF();
            bibus.setCAF(caf);
        }
        
        // The secure state is copied exactly as the envelope returns it, and a null value is
        // passed through to setSecureState.
        String secureState = pClientEnvelope.getCAFSecureState();
        caf.setSecureState(secureState);
    }
    
    /** Configure the port for Norbevia authentication.
     * 
     * @param inClientEnvelope - Client Envelope which is the source of information for authentication.
     * @param bibus - BiBusHeader to update with the information
     * @throws UnsupportedEncodingException
     */
    private static void copyCAMToService(BIBusEnvelope inClientEnvelope, BiBusHeader bibus) throws UnsupportedEncodingException
    {
        // Reuses the header's CAM if present; otherwise a new one is created and attached before
        // any field is filled.
        CAM       cSecurity = bibus.getCAM();
        if(cSecurity==null)
        {
            cSecurity = new CAM();
            bibus.setCAM(cSecurity);
        }
        
        // The passport is filled first and attached to the CAM only after all its fields are set,
        // later in this method.
        CAMPassport cPassport = cSecurity.getCAMPassport();
        if( null == cPassport )
		{
	        cPassport = new CAMPassport();
		}

        cPassport.setId(inClientEnvelope.getPassportID());
        
        // Each optional passport flag is set only when its element exists. Boolean.parseBoolean
        // gives true only for "true" in any letter case, so "TRUE" sets true, while "yes" or empty
        // text sets false.
        Element canCallLogon = (Element)inClientEnvelope.getCAM().selectSingleNode("./CAMPassport/canCallLogon");
        if(canCallLogon != null){
        	boolean canCall = Boolean.parseBoolean(canCallLogon.getText());
        	cPassport.setCanCallLogon(canCall);
        }
        
        // The generation is applied only when it parses as an int: "3" sets 3, while "3a" is
        // ignored silently and the passport keeps its prior generation.
        Element generation = (Element)inClientEnvelope.getCAM().selectSingleNode("./CAMPassport/generation");
        if(generation != null)
        {
        	try{
	        	cPassport.setGeneration( Integer.parseInt(generation.getText()) );
        	}
        	catch(NumberFormatException nf){}
        }
        
        Element ipfLogEnabled = (Element)inClientEnvelope.getCAM().selectSingleNode("./CAMPassport/ipfLogEnabled");
        if(ipfLogEnabled != null){
        	cPassport.setLogEnabled( Boolean.parseBoolean( ipfLogEnabled.getText()) );
        }
        
        Element isAnnoymous = (Element)inClientEnvelope.getCAM().selectSingleNode("./CAMPassport/isAnonymous");
        if(isAnnoymous != null){
        	cPassport.setIsAnonymous( Boolean.parseBoolean( isAnnoymous.getText() ) );
        }
        
        cSecurity.setCAMPassport(cPassport);
        
        // Any exception already carried on the CAM is cleared, so it is not sent on to the
        // service.
        if( cSecurity.getException() != null )
        {
            cSecurity.setException(null);
        }
        
        cSecurity.setAction( inClientEnvelope.getCAMAction() );
        
        // hasTextChild requires an element with non-empty text. The token, blob and session ID are
        // stored as the UTF-8 bytes of that text, not decoded, so text "ab" becomes the two bytes
        // of 'a' and 'b'.
        Node authencityToken = inClientEnvelope.getCAM().selectSingleNode("./authenticityToken");
        if(hasTextChild(authencityToken))
        	cSecurity.setAuthenticityToken(authencityToken.getText().getBytes(UTF8));
        
        Node securityBlob = inClientEnvelope.getCAM().selectSingleNode("./securityBlob");
        if(hasTextChild(securityBlob))
        	cSecurity.setSecurityBlob( securityBlob.getText().getBytes(UTF8) );
        
        // The credential path is the only one of these four fields kept as a String rather than
        // bytes.
        Node camCredentialPath = inClientEnvelope.getCAM().selectSingleNode("./CAMCredentialPath");
        if(hasTextChild(camCredentialPath))
        	cSecurity.setCAMCredentialPath( camCredentialPath.getText() );
        
        Node userSessionID = inClientEnvelope.getCAM().selectSingleNode("./userSessionID");
        if(hasTextChild(userSessionID))
        	cSecurity.setUserSessionID( userSessionID.getText().getBytes(UTF8) );
        
        // The settings object
        Element settings=(Element) inClientEnvelope.getCAM().selectSingleNode("./settings");
        // When a settings element exists, a new CAMSettings replaces any earlier one. A flag whose
        // element is missing is left at the CAMSettings default.
        if( settings != null )
        {
		    Element annoymousAllowed 	   = (Element) settings.selectSingleNode("./anonymousAllowed");
		    Element namespacesConfigured   = (Element) settings.selectSingleNode("./namespacesConfigured");
		    
		    CAMSettings camSettings = new CAMSettings();
		    
		    if( annoymousAllowed != null )
		    {
		    	camSettings.setAnonymousAllowed( Boolean.parseBoolean( annoymousAllowed.getText() ) );
		    }
		    
		    if( namespacesConfigured != null )
		    {
		    	camSettings.setNamespacesConfigured( Boolean.parseBoolean( namespacesConfigured.getText() ) );
		    }
		    
		    cSecurity.setSettings(camSettings );
        }
    }
    
    /** Preserve cookie semantics that can occur in the client envelope
     * 
     * @param inClientEnvelope
     * @param bibus
     */
    private static void copyCookiesToService(BIBusEnvelope inClientEnvelope, BiBusHeader bibus)
    {
    	// A missing element or an element with no children returns early, so no HdrSession is
    	// created and the cookie vars stay unset.
    	Element elmCookieVars = inClientEnvelope.getCookieVars();
    	if( elmCookieVars == null ) return;

        List listCookieVars = elmCookieVars.elements();
        
        if( listCookieVars == null || listCookieVars.size() == 0 )
        {
            return;
        }
        
        // There is one entry for each child element, whatever that child is named. A name or value
        // child that is missing or has empty text leaves that field at the CookieVar default, and
        // values are trimmed, so " a " becomes "a".
        CookieVar[] cVars = new CookieVar[listCookieVars.size()];
        
        for( int idx=0; idx < listCookieVars.size(); idx++ )
        {
            Element eCookieNode  = (Element)listCookieVars.get(idx);
            CookieVar cCookie    = new CookieVar();
            Element   eCookieName  = eCookieNode.element( ELEMENT_NAME );
            Element   eCookieValue = eCookieNode.element( ELEMENT_VALUE );

            if( hasTextChild( eCookieName ) )
            {
                cCookie.setName( eCookieName.getTextTrim() );
            }
            
            if( hasTextChild( eCookieValue ) )
            {
	            cCookie.setValue( eCookieValue.getTextTrim() );
            }
            
            cVars[idx] = cCookie;
        }
        
        // The HdrSession is created lazily and shared with the set-cookie, environment and
        // form-field copies, so one call must not replace another's session.
        if( bibus.getHdrSession() == null )
        {
        	bibus.setHdrSession(new HdrSession());
        }
        
        bibus.getHdrSession().setCookieVars( cVars );
    }
    /** Copy dispatcher transport vars from the client envelope to the BiBusHeader.
     * @param pClientEnvelope
     * @param bibus
     */
    private static void copyDispatcherTransportVarsToService(BIBusEnvelope pClientEnvelope, BiBusHeader bibus)
    {
    	// Same pattern as the cookie copy, with trimmed name and value per child. The result is
    	// written directly on the header rather than into HdrSession, so no session is created
    	// here.
    	Element elmDispVars = pClientEnvelope.getDispatcherTransportVars();
    	if( elmDispVars == null ) return;

        List listDispVars = elmDispVars.elements();
        
        if( listDispVars == null || listDispVars.size() == 0 )
        {
            return;
        }
        
        DispatcherTransportVar[] cVars = new DispatcherTransportVar[listDispVars.size()];
        
        for( int idx=0; idx < listDispVars.size(); idx++ )
        {
            Element   eFormFieldVarNode  = (Element)listDispVars.get(idx);
            DispatcherTransportVar dispVar  = new DispatcherTransportVar();
            Element   eFormFieldVarName  = eFormFieldVarNode.element( ELEMENT_NAME );
            Element   eFormFieldVarValue = eFormFieldVarNode.element( ELEMENT_VALUE );

            if( hasTextChild( eFormFieldVarName ) )
            {
                dispVar.setName( eFormFieldVarName.getTextTrim() );
            }
            
            if( hasTextChild( eFormFieldVarValue ) )
            {
	            dispVar.setValue( eFormFieldVarValue.getTextTrim() );
            }

            cVars[idx] = dispVar;
            
        }
    
    	// Replaces any dispatcher transport vars already on the header with the array built from
    	// the envelope.
    	bibus.setDispatcherTransportVars(cVars);
    }
    
    /**  Copy environment vars from the client envelope to the BiBusHeader.
     * @param inClientEnvelope
     * @param bibus
     */
    private static void copyEnvironmentVarsToService(BIBusEnvelope inClientEnvelope, BiBusHeader bibus)
    {
    	// Same child-by-child pattern as the cookie copy: one EnvironmentVar per child element,
    	// with trimmed name and value when present.
    	Element elmEnvVars = inClientEnvelope.getEnvironmentVars();
    	if( elmEnvVars == null ) return;

        List listEnvVars = elmEnvVars.elements();
        
        if( listEnvVars == null || listEnvVars.size() == 0 )
        {
            return;
        }
        
        EnvironmentVar[] cVars = new EnvironmentVar[listEnvVars.size()];
        
        for( int idx=0; idx < listEnvVars.size(); idx++ )
        {
            Element   eEnvVarNode  = (Element)listEnvVars.get(idx);
            EnvironmentVar envVar  = new EnvironmentVar();
            Element   eEnvVarName  = eEnvVarNode.element( ELEMENT_NAME );
            Element   eEnvVarValue = eEnvVarNode.element( ELEMENT_VALUE );

            if( hasTextChild( eEnvVarName ) )
            {
                envVar.setName( eEnvVarName.getTextTrim() );
            }
            
            if( hasTextChild( eEnvVarValue ) )
            {
	            envVar.setValue( eEnvVarValue.getTextTrim() );
            }
            
            cVars[idx] = envVar;
        }
        
        // Reuses the HdrSession if an earlier copy step created it; otherwise it is created here.
        if( bibus.getHdrSession() == null )
        {
        	bibus.setHdrSession(new HdrSession());
        }
        
        bibus.getHdrSession().setEnvironmentVars(cVars);
    	
    }
    
    
    /** Copy form field vars from the client envelope to the BiBusHeader.
     * @param inClientEnvelope
     * @param bibus
     */
    private static void copyFormFieldVarsToService(BIBusEnvelope inClientEnvelope, BiBusHeader bibus)
    {
    	// Follows the same pattern as the other session copies, but each entry also has a format
    	// set.
    	Element elmFormFieldVars = inClientEnvelope.getFormFieldVars();
    	if( elmFormFieldVars == null ) return;

        List listFormFieldVars = elmFormFieldVars.elements();
        
        if( listFormFieldVars == null || listFormFieldVars.size() == 0 )
        {
            return;
        }
        
        FormFieldVar[] cVars = new FormFieldVar[listFormFieldVars.size()];
        
        for( int idx=0; idx < listFormFieldVars.size(); idx++ )
        {
            Element   eFormFieldVarNode  = (Element)listFormFieldVars.get(idx);
            FormFieldVar formFieldVar  = new FormFieldVar();
            Element   eFormFieldVarName  = eFormFieldVarNode.element( ELEMENT_NAME );
            Element   eFormFieldVarValue = eFormFieldVarNode.element( ELEMENT_VALUE );

            if( hasTextChild( eFormFieldVarName ) )
            {
                formFieldVar.setName( eFormFieldVarName.getTextTrim() );
            }
            
            if( hasTextChild( eFormFieldVarValue ) )
            {
            	formFieldVar.setValue( eFormFieldVarValue.getTextTrim() );
            }

            // Every form field is marked not_encrypted, whatever the envelope holds.
            formFieldVar.setFormat( FormatEnum.not_encrypted );
            
            cVars[idx] = formFieldVar;
            
        }
        
        if( bibus.getHdrSession() == null )
        {
        	bibus.setHdrSession(new HdrSession());
        }
        
        bibus.getHdrSession().setFormFieldVars(cVars);
    }

    
    /**  Copy user preferences from the client envelope to the BiBusHeader object
     *   used with Content Manager Services.  
     * @param inClientEnvelope - Client envelope holding user preferences
     * @param bibus - BiBusHeader to update
     */
    private static void copyPrefsToService(BIBusEnvelope inClientEnvelope, BiBusHeader bibus)
    {
    	// Unlike the other copies, name and value use getText rather than getTextTrim, so
    	// surrounding whitespace is kept: " en " stays " en ". The array goes on the header
    	// itself, not into HdrSession.
    	Element elmUserPrefs = inClientEnvelope.getUserPreferenceVars();
    	if( elmUserPrefs == null ) return;

        List listUserPrefs = elmUserPrefs.elements();
        
        if( listUserPrefs == null || listUserPrefs.size() == 0 )
        {
            return;
        }
        
        UserPreferenceVar[] uPrefs = new UserPreferenceVar[listUserPrefs.size()];
        
        for( int idx=0; idx < listUserPrefs.size(); idx++ )
        {
            Element eNode  = (Element)listUserPrefs.get(idx);
            UserPreferenceVar uVar  = new UserPreferenceVar();
            Element   eName  = eNode.element( ELEMENT_NAME );
            Element   eValue = eNode.element( ELEMENT_VALUE );

            if( hasTextChild( eName ) )
            {
                uVar.setName( eName.getText() );
            }
            
            if( hasTextChild( eValue ) )
            {
	            uVar.setValue( eValue.getText() );
            }
            
            uPrefs[idx] = uVar;
            
        }
    	
    	bibus.setUserPreferenceVars(uPrefs);
    	
    }

    /** Preserve cookie semantics that can occur in the client envelope
     * 
     * @param inClientEnvelope - Envelope deriving information
     * @param bibus  - BiBusHeader to update
     */
    private static void copySetCookiesToService(BIBusEnvelope inClientEnvelope, BiBusHeader bibus)
    {
    	// Mirrors copyCookiesToService but fills the set-cookie vars of the shared HdrSession.
    	Element elmSetCookieVars = inClientEnvelope.getSetCookieVars();
    	if( elmSetCookieVars == null ) return;

        List listSetCookieVars = elmSetCookieVars.elements();
        
        if( listSetCookieVars == null || listSetCookieVars.size() == 0 )
        {
            return;
        }
        
        SetCookieVar[] cVars = new SetCookieVar[listSetCookieVars.size()];
        
        for( int idx=0; idx < listSetCookieVars.size(); idx++ )
        {
            Element eCookieNode  = (Element)listSetCookieVars.get(idx);
            SetCookieVar cCookie    = new SetCookieVar();
            Element   eCookieName  = eCookieNode.element( ELEMENT_NAME );
            Element   eCookieValue = eCookieNode.element( ELEMENT_VALUE );

            if( hasTextChild( eCookieName ) )
            {
                cCookie.setName( eCookieName.getTextTrim() );
            }
            
            if( hasTextChild( eCookieValue ) )
            {
	            cCookie.setValue( eCookieValue.getTextTrim() );
            }
            
            cVars[idx] = cCookie;
        }
        
        if( bibus.getHdrSession() == null )
        {
        	bibus.setHdrSession(new HdrSession());
        }
        
        bibus.getHdrSession().setSetCookieVars( cVars );
    }
    
    /** Copy the signed user capability cache from the client envelope to the BiBusHeader.
     * @param inClientEnvelope
     * @param bibus
     */
    private static void copyUserCapabilitiesCache(BIBusEnvelope inClientEnvelope, BiBusHeader bibus)
    {
    	// The cache is copied only when the cache element, its userCapabilities child, a non-empty
    	// signature and at least one capability entry are all present. If any is missing, the
    	// header gets no cache at all.
    	Element elmUserCapabilitiesCache = inClientEnvelope.getUserCapabilitiesCache();
    	if( elmUserCapabilitiesCache == null ) return;

        Element elmCapabilities = (Element)elmUserCapabilitiesCache.selectSingleNode( "userCapabilities");
        if( elmCapabilities == null )  return;
        
        Element elmSignature = elmUserCapabilitiesCache.element( "signature" );
        if( !hasTextChild( elmSignature ) )  return;
        
        List listCapabilities = elmCapabilities.elements();
        if( listCapabilities == null || listCapabilities.size() == 0 )
        {
            return;
        }
        
        // The array has one slot for each child element. A child without text leaves its slot
        // null, so the array can hold null entries among the parsed values.
        UserCapabilityEnum[] eCapabilities = new UserCapabilityEnum[listCapabilities.size()];
        
        for( int idx=0; idx < listCapabilities.size(); idx++ )
        {
            Node anItem  = (Node)listCapabilities.get(idx);

            if( hasTextChild( anItem ) )
            {
            	eCapabilities[idx] = UserCapabilityEnum.fromValue( ((Element)anItem).getTextTrim() );
            }

        }

        UserCapabilityCache myCache = new UserCapabilityCache();
        myCache.setUserCapabilities( eCapabilities );
        
        // The signature text is base64-decoded into the byte array that is stored on the cache.
        byte[] decodedValue=base64.decode(0,elmSignature.getText());
        myCache.setSignature( decodedValue );

        bibus.setUserCapabilityCache(myCache);
    }

    /**
     * Returns true only for element nodes whose getText is non-empty. Whitespace-only text counts,
     * so "  " passes here and then trims to "" in callers that use getTextTrim.
     */
    private static boolean hasTextChild( Node inNode )
    {
        if( inNode == null || inNode.getNodeType() != Node.ELEMENT_NODE ) return false;
        String txt = inNode.getText();
        if( txt == null || txt.length() <= 0 )
        {
            return false;
        }
        return true;
    }
    
    /**
     * Get the BiBusHeaderElement from the stub, preferring the response header
     * and falling back to the request header.
     * 
     * @param aStub - SOAP portType for the request and response.
     * @throws Exception Unable to extract the header
     * 
     * @return BiBusHeader read from the stub.
     */
    protected final static BiBusHeader getBiBusHeader( Stub aStub ) throws Exception
    {
         // The response header exists only after a call whose reply carried one. Otherwise this
         // reads the request header that getContentManagerServicePort set on the port.
         SOAPHeaderElement she = aStub.getResponseHeader( NAMESPACE, PART_NAME );
         
         if( she == null )
         {
        	 she = aStub.getHeader( NAMESPACE, PART_NAME );
         }

         // Deserialises the chosen header element into a typed BiBusHeader.
         BiBusHeader header = (BiBusHeader)she.getObjectValue(BiBusHeader.class);

         return header;
    }
    
    /**
     * Get an equivalent of the BIBusHeaderElement from the stub, preferring the
     * response header and falling back to the request header.
     * 
     * @param aStub - SOAP portType for the request and response.
     * @throws Exception Unable to extract the header
     * 
     * @return BIBusEnvelope built from the header.
     */
    protected final static BIBusEnvelope getBIBusEnvelope( Stub aStub ) throws Exception
    {
         // Chooses the header the same way as getBiBusHeader, but keeps it as XML instead of
         // deserialising it.
         SOAPHeaderElement she = aStub.getResponseHeader( NAMESPACE, PART_NAME );
         if( she == null )
         {
        	 she = aStub.getHeader( NAMESPACE, PART_NAME );
         }
         
         // Construct the new BIBusEnvelope
         BIBusEnvelope envelope = new BIBusEnvelope();
         // The header's W3C DOM form is converted to dom4j, and its root becomes the new
         // envelope's BiBusHeader.
         envelope.setBIBusHeader( convert( she.getAsDocument()) );

         return envelope;
    }
    
	/**
	 * @param doc - W3c Document
	 * @return Root element of the equivalent Dom4J document	 
	 * @throws ParserConfigurationException If the conversion can't be made 	 	 
	 */
	public static Element convert( Document doc ) throws ParserConfigurationException
	{		
		// DOMReader builds a separate dom4j document from the W3C one; only the root element of
		// that copy is returned.
		DOMReader reader = new DOMReader();
		org.dom4j.Document doc2 = reader.read(doc);
		return doc2.getRootElement();
	}
}
