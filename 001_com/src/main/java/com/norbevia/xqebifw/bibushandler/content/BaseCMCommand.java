/*
 * Builds the SOAP header that content manager calls carry and hands out Axis service ports stamped
 * with it. buildBiBusHeaderFrom walks the dom4j elements of a client BIBusEnvelope and copies
 * security, session and capability data into a typed BiBusHeader. The port getters then attach
 * that header to a stub aimed at the dispatcher URL, which is read from configuration once and
 * cached. Content manager ports come from a shared pool and go back through
 * returnContentManagerServicePort. getBiBusHeader and getBIBusEnvelope read the header back after
 * a call. The pool is created by the first constructor call, so the static port methods need an
 * instance to exist first.
 */
package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cclcfgapi.base64;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAF;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.CAMSettings;
import com.norbevia.developer.schemas.bibus._3.ContentManagerCacheService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerCacheService_ServiceLocator;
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

public abstract class BaseCMCommand {
	
	private static final String UTF8 = "UTF8";
	private static final String PART_NAME = "biBusHeader";
	private static final String NAMESPACE = "http://developer.norbevia.com/schemas/bibus/3/";
	/**
	 * Cached dispatcher endpoint, null until getDispatcherURL first succeeds; volatile so the
	 * unsynchronized first check in that method sees a fully built URL.
	 */
	private static volatile URL gDispatcherURL = null;
    /**
     * Besides building content manager ports, this locator is the lock object that guards the
     * one-time lookup of gDispatcherURL.
     */
    private static ContentManagerService_ServiceLocator gCMServiceLocator = new ContentManagerService_ServiceLocator();
    
    /**
     * Shared by all subclasses and assigned by the first BaseCMCommand constructor call, so it is
     * null until some instance has been built.
     */
    private static ObjectPool<ContentManagerService_PortType> cmServicePool;    
    private static ContentManagerCacheService_ServiceLocator gCMCacheServiceLocator = new ContentManagerCacheService_ServiceLocator();

    public BaseCMCommand() {
    	// Only the first instance creates the pool, with 20 as its constructor argument; later
    	// instances reuse it.
    	if (cmServicePool==null)
    		cmServicePool = new ObjectPool<ContentManagerService_PortType>(20);
    }
    // Private names
    private static final String ELEMENT_VALUE = "value";
    private static final String ELEMENT_NAME = "name";

	protected static URL getDispatcherURL() throws MalformedURLException, CCLConfigurationException {
		// Double-checked lazy load: the first caller reads the "internalDispatcher" configuration
		// value and parses it into a URL, and later callers return the cached value without
		// locking. If the value is not a valid URL, the MalformedURLException escapes before
		// assignment, so the field stays null and the next call tries again.
		if ( gDispatcherURL == null ) {
			synchronized (gCMServiceLocator) {
                if ( gDispatcherURL == null ) {
                	final ICCLConfiguration config = CCLConfigurationFactory.getInstance();
                	config.init();
                	final String value = config
                			.getValue("internalDispatcher", false);
                	gDispatcherURL = new URL(value);
                }
				else {
					return gDispatcherURL;
				}
            }
		}
		return gDispatcherURL;
	}

	public static ContentManagerService_PortType getContentManagerServicePort(
			BiBusHeader header) throws MalformedURLException, ServiceException, CCLConfigurationException {
		// A pooled port is reused when one is available; a null from borrow means none is, and a
		// new stub is built against the dispatcher URL.
		ContentManagerService_PortType port = cmServicePool.borrow();
		if(  port == null ){
			port = gCMServiceLocator.getcontentManagerService( getDispatcherURL() );
		}
		( (Stub) port).clearHeaders();
		( (Stub) port).setHeader(NAMESPACE, PART_NAME, header);		
		( (Stub) port)._setProperty("sendMultiRefs", Boolean.FALSE);
		return port;
	}
	   
    /**
     * Callers of getContentManagerServicePort hand the port back here once done, so a later borrow
     * can reuse it.
     */
    protected static void returnContentManagerServicePort( ContentManagerService_PortType port ){
    	cmServicePool.returnTo( port );
    }
    
	public static ContentManagerCacheService_PortType getContentManagerCacheServicePort(
			BiBusHeader header) throws MalformedURLException, ServiceException, CCLConfigurationException {
	 	// Unlike the content manager port, this one is not pooled: a stub is requested from the
	 	// locator on every call, and there is no matching return method.
	 	final ContentManagerCacheService_PortType port = gCMCacheServiceLocator.getcontentManagerCacheService( getDispatcherURL() );
		( (Stub) port).setHeader(NAMESPACE, PART_NAME, header);
		( (Stub) port)._setProperty("sendMultiRefs", Boolean.FALSE);
		return port;
	}
	
	public static BiBusHeader buildBiBusHeaderFrom(BIBusEnvelope clientEnvelope)
	{
		// Each copy step finds this fresh header empty and creates the sections it fills. The
		// cookie, set-cookie, environment and form field steps share one HdrSession, created by
		// whichever of them runs first with data. An exception from any step skips the later steps
		// and is rethrown through XQERuntimeException.wrap.
		BiBusHeader header = new BiBusHeader();
		
		try {
			copyCAMToService(clientEnvelope, header);
			copyCAFToService(clientEnvelope, header);
			copyCookiesToService(clientEnvelope, header);
			copySetCookiesToService(clientEnvelope, header);
			copyPrefsToService(clientEnvelope, header);
			copyEnvironmentVarsToService(clientEnvelope, header);
			copyFormFieldVarsToService(clientEnvelope, header);
			copyUserCapabilitiesCache(clientEnvelope, header);
			
			copyDispatcherTransportVarsToService(clientEnvelope, header);
		} catch (Exception e) {
			throw XQERuntimeException.wrap(e);			
		}
		
		return header;
	}
	
	private static void copyCAFToService(BIBusEnvelope clientEnvelope,
			BiBusHeader bibus) {
		// Only the secure state is copied into the CAF, and it is set even when the envelope
		// returns null for it.
		CAF caf = bibus.getCAF();
		if (caf == null) {
			caf = new CAF();
			bibus.setCAF(caf);
		}
		String secureState = clientEnvelope.getCAFSecureState();
		caf.setSecureState(secureState);
	}
	
	private static void copyCAMToService(BIBusEnvelope clientEnvelope,
			BiBusHeader bibus) throws UnsupportedEncodingException {
		CAM cSecurity =  bibus.getCAM();
		if ( cSecurity == null) {
			cSecurity = new CAM();
			bibus.setCAM(cSecurity);
		}

		// A new passport stands in for a missing one; it is stored back into the CAM only after
		// its optional fields are filled below.
		CAMPassport cPassport = cSecurity.getCAMPassport();
	
		if (null == cPassport) {
			cPassport = new CAMPassport();
		}
	
		cPassport.setId(clientEnvelope.getPassportID());
			
		Element canCallLogon = null;
		Element generation = null;
		Element ipfLogEnabled = null;
		Element isAnnoymous = null;
		
		// The envelope's CAM element is required here: its children supply the passport flags,
		// tokens and settings read below.
		Element cam = clientEnvelope.getCAM();
		Element camPassport = cam.element("CAMPassport");
		
		// Passport flags are read only when a CAMPassport child exists; each missing flag leaves
		// the passport's own value unchanged.
		if(camPassport != null){
			canCallLogon = camPassport.element("canCallLogon");
			generation =camPassport.element("generation");
			ipfLogEnabled = camPassport.element("ipfLogEnabled");
			isAnnoymous = camPassport.element("isAnonymous");
		}
		if (canCallLogon!=null)
		{
			// Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
			// become false.
			boolean canCall = Boolean.parseBoolean(canCallLogon.getText());
			cPassport.setCanCallLogon(canCall);
		}
		if (generation!=null)
		{
			try
			{
				// A non-numeric generation such as "abc" is ignored, and the passport keeps its
				// current generation.
				cPassport.setGeneration(Integer.parseInt(generation.getText()));
			}
			catch (NumberFormatException ex) { }
		}
		if (ipfLogEnabled!=null)
		{
			cPassport.setLogEnabled(Boolean.parseBoolean(ipfLogEnabled.getText()));
		}
		if (isAnnoymous!=null)
		{
			cPassport.setIsAnonymous(Boolean.parseBoolean(isAnnoymous.getText()));
		}					
	
		cSecurity.setCAMPassport(cPassport);
				
		// Any exception already carried by the CAM is cleared so that the outgoing header does not
		// repeat it.
		if(cSecurity.getException() != null){
			cSecurity.setException(null);
		}
		
		cSecurity.setAction(clientEnvelope.getCAMAction());
		
		// The token, security blob and session id are sent as the UTF-8 bytes of their element
		// text, and the credential path as a string. Each is set only when its element has
		// non-empty text.
		Node authencityToken = cam.element("authenticityToken");
		if (hasTextChild(authencityToken))			
			cSecurity.setAuthenticityToken(authencityToken.getText().getBytes(UTF8));
		
		Node securityBlob = cam.element("securityBlob");
		if (hasTextChild(securityBlob))
			cSecurity.setSecurityBlob(securityBlob.getText().getBytes(UTF8));
		
		Node camCredentialPath = cam.element("CAMCredentialPath");
		if (hasTextChild(camCredentialPath))			
			cSecurity.setCAMCredentialPath(camCredentialPath.getText());
		
		Node userSessionID = cam.element("userSessionID");
		if (hasTextChild(userSessionID))
			cSecurity.setUserSessionID(userSessionID.getText().getBytes(UTF8));

		// A settings element yields a new CAMSettings that replaces any existing one; flags absent
		// from the element keep the CAMSettings defaults.
		Element settings = cam.element("settings");
		if (settings!=null)
		{
			Element annoymousAllowed = settings.element("anonymousAllowed");
			Element namespacesConfigured = settings.element("namespacesConfigured");
			CAMSettings camSettings = new CAMSettings();
			if (annoymousAllowed!=null)
			{
				camSettings.setAnonymousAllowed(Boolean.parseBoolean(annoymousAllowed.getText()));
			}
			if (namespacesConfigured!=null)
			{
				camSettings.setNamespacesConfigured(Boolean.parseBoolean(namespacesConfigured.getText()));
			}
			cSecurity.setSettings(camSettings);
		}
	}
	
		

	private static void copyCookiesToService(
			BIBusEnvelope clientEnvelope, BiBusHeader bibus) {
		// Each child of cookieVars becomes one CookieVar in document order, with trimmed name and
		// value; a child lacking either leaves that field unset. For example, a child holding name
		// " sid " and value "42" gives a cookie "sid"="42". An absent or childless element leaves
		// the header untouched.
		Element elmCookieVars = clientEnvelope.getCookieVars();
		if( elmCookieVars == null ) {
			return;
		}
		List listCookieVars = elmCookieVars.elements();
		if (listCookieVars == null  || listCookieVars.isEmpty() ) {
			return;
		}		
		
		CookieVar[] cVars =  new CookieVar[listCookieVars.size()];
        for(int idx = 0; idx < listCookieVars.size(); idx++) {
        	Element eCookieNode = (Element)listCookieVars.get(idx);
        	CookieVar cCookie = new CookieVar();
        	Element eCookieName = eCookieNode.element(ELEMENT_NAME);
        	Element eCookieValue = eCookieNode.element(ELEMENT_VALUE);

        	if (hasTextChild(eCookieName))         		
        		cCookie.setName(eCookieName.getTextTrim());
        	if (hasTextChild(eCookieValue))
        		cCookie.setValue(eCookieValue.getTextTrim());

            cVars[idx] = cCookie;
        }

        // Created on demand because the cookie, set-cookie, environment and form field steps all
        // store into this same HdrSession.
        if (bibus.getHdrSession() == null) {
    		bibus.setHdrSession(new HdrSession());
    	}
        bibus.getHdrSession().setCookieVars(cVars);
	}
	
	private static void copyDispatcherTransportVarsToService(
			BIBusEnvelope clientEnvelope, BiBusHeader bibus) {
		// Same name/value mapping as the cookie step, but the array goes directly onto the header
		// rather than into the HdrSession.
		Element elmDispVars = clientEnvelope.getDispatcherTransportVars();
		if( elmDispVars == null ) {
			return;
		}
		List listDispVars = elmDispVars.elements();
		if (listDispVars == null  || listDispVars.isEmpty() ) {
			return;
		}

		DispatcherTransportVar[] cVars =  new DispatcherTransportVar[listDispVars.size()];
        for(int idx = 0; idx < listDispVars.size(); idx++) {
        	Element eFormFieldVarNode = (Element)listDispVars.get(idx);
        	DispatcherTransportVar dispVar = new DispatcherTransportVar();
        	Element eFormFieldVarName = eFormFieldVarNode.element(ELEMENT_NAME);
        	Element eFormFieldVarValue = eFormFieldVarNode.element(ELEMENT_VALUE);

        	if (hasTextChild(eFormFieldVarName))         		
        		dispVar.setName(eFormFieldVarName.getTextTrim());
        	if (hasTextChild(eFormFieldVarValue))
        		dispVar.setValue(eFormFieldVarValue.getTextTrim());

            cVars[idx] = dispVar;
        }

        bibus.setDispatcherTransportVars( cVars );
      }
	
	private static void copyEnvironmentVarsToService(
			BIBusEnvelope clientEnvelope, BiBusHeader bibus) {
		// Same mapping as the cookie step, stored in the shared HdrSession as environment
		// variables.
		Element elmEnvVars = clientEnvelope.getEnvironmentVars();
		if( elmEnvVars == null ) {
			return;
		}
		List listEnvVars = elmEnvVars.elements();
		if (listEnvVars == null  || listEnvVars.isEmpty() ) {
			return;
		}

		EnvironmentVar[] cVars =  new EnvironmentVar[listEnvVars.size()];
        for(int idx = 0; idx < listEnvVars.size(); idx++) {
        	Element eEnvVarNode = (Element)listEnvVars.get(idx);
        	EnvironmentVar envVar = new EnvironmentVar();
        	Element eEnvVarName = eEnvVarNode.element(ELEMENT_NAME);
        	Element eEnvVarValue = eEnvVarNode.element(ELEMENT_VALUE);

        	if (hasTextChild(eEnvVarName))         		
        		envVar.setName(eEnvVarName.getTextTrim());
        	if (hasTextChild(eEnvVarValue))
        		envVar.setValue(eEnvVarValue.getTextTrim());

            cVars[idx] = envVar;
        }

        if (bibus.getHdrSession() == null) {
    		bibus.setHdrSession(new HdrSession());
    	}
        bibus.getHdrSession().setEnvironmentVars( cVars );
      }
	
	private static void copyFormFieldVarsToService(
			BIBusEnvelope clientEnvelope, BiBusHeader bibus) {
		Element elmFormFieldVars = clientEnvelope.getFormFieldVars();
		if( elmFormFieldVars == null ) {
			return;
		}
		List listFormFieldVars = elmFormFieldVars.elements();
		if (listFormFieldVars == null  || listFormFieldVars.isEmpty() ) {
			return;
		}

		FormFieldVar[] cVars =  new FormFieldVar[listFormFieldVars.size()];
        for(int idx = 0; idx < listFormFieldVars.size(); idx++) {
        	Element eFormFieldVarNode = (Element)listFormFieldVars.get(idx);
        	FormFieldVar formFieldVar = new FormFieldVar();
        	Element eFormFieldVarName = eFormFieldVarNode.element(ELEMENT_NAME);
        	Element eFormFieldVarValue = eFormFieldVarNode.element(ELEMENT_VALUE);

        	if (hasTextChild(eFormFieldVarName))         		
        		formFieldVar.setName(eFormFieldVarName.getTextTrim());
        	if (hasTextChild(eFormFieldVarValue))
        		formFieldVar.setValue(eFormFieldVarValue.getTextTrim());
        	// Every form field is marked not_encrypted, whatever the source element holds.
        	formFieldVar.setFormat(FormatEnum.not_encrypted);

            cVars[idx] = formFieldVar;
        }

        if (bibus.getHdrSession() == null) {
    		bibus.setHdrSession(new HdrSession());
    	}
        bibus.getHdrSession().setFormFieldVars( cVars );
      }

	private static void copyPrefsToService(
			BIBusEnvelope clientEnvelope, BiBusHeader bibus) {
		// Unlike the other name/value steps, preference texts are copied untrimmed with getText,
		// so " en " keeps its spaces; the array goes on the header itself, not the HdrSession.
		Element elmUserPrefs = clientEnvelope.getUserPreferenceVars();
		if( elmUserPrefs == null ) {
			return;
		}
		List listUserPrefs = elmUserPrefs.elements();
		if (listUserPrefs == null  || listUserPrefs.isEmpty() ) {
			return;
		}
		
		UserPreferenceVar[] uPrefs =  new UserPreferenceVar[listUserPrefs.size()];
        for(int idx = 0; idx < listUserPrefs.size(); idx++) {
        	Element eNode = (Element)listUserPrefs.get(idx);
        	UserPreferenceVar uVar = new UserPreferenceVar();
        	Element eName = eNode.element(ELEMENT_NAME);
        	Element eValue = eNode.element(ELEMENT_VALUE);

        	if (hasTextChild(eName))         		
        		uVar.setName(eName.getText());
        	if (hasTextChild(eValue))
        		uVar.setValue(eValue.getText());

            uPrefs[idx] = uVar;
        }

        bibus.setUserPreferenceVars( uPrefs );
    }
	
	private static void copySetCookiesToService(
			BIBusEnvelope clientEnvelope, BiBusHeader bibus) {
		Element elmSetCookieVars = clientEnvelope.getSetCookieVars();
		if( elmSetCookieVars == null ) {
			return;
		}
		List listSetCookieVars = elmSetCookieVars.elements();
		if (listSetCookieVars == null  || listSetCookieVars.isEmpty() ) {
			return;
		}		
		
		SetCookieVar[] cVars =  new SetCookieVar[listSetCookieVars.size()];
        for(int idx = 0; idx < listSetCookieVars.size(); idx++) {
        	Element eCookieNode = (Element)listSetCookieVars.get(idx);
        	SetCookieVar cCookie = new SetCookieVar();
        	// The literal "name" and "value" are the same strings as ELEMENT_NAME and
        	// ELEMENT_VALUE.
        	Element eCookieName = eCookieNode.element( "name" );
        	Element eCookieValue = eCookieNode.element( "value" );

        	if (hasTextChild(eCookieName))         		
        		cCookie.setName(eCookieName.getTextTrim());
        	if (hasTextChild(eCookieValue))
        		cCookie.setValue(eCookieValue.getTextTrim());

            cVars[idx] = cCookie;
        }

        if (bibus.getHdrSession() == null) {
    		bibus.setHdrSession(new HdrSession());
    	}
        bibus.getHdrSession().setSetCookieVars(cVars);
	}

	private static void copyUserCapabilitiesCache(
			BIBusEnvelope clientEnvelope, BiBusHeader bibus) {
		// The cache is copied only when userCapabilities has at least one child and signature has
		// non-empty text; otherwise the header gets no capability cache.
		Element elmUserCapabilitiesCache = clientEnvelope.getUserCapabilitiesCache();
		if( elmUserCapabilitiesCache == null ) {
			return;
		}

		Element elmCapabilities = elmUserCapabilitiesCache.element("userCapabilities");
		if( elmCapabilities == null ) {
			return;
		}
		Element elmSignature = elmUserCapabilitiesCache.element("signature");
		if (!hasTextChild(elmSignature))
			return;
		
		List listCapabilities = elmCapabilities.elements();
		if (listCapabilities == null  || listCapabilities.isEmpty() ) {
			return;
		}

		// One slot per child, in order. A child with no text leaves its slot null, so three
		// children with an empty middle one give a length-3 array with index 1 null.
		UserCapabilityEnum[] eCapabilities = new UserCapabilityEnum[listCapabilities.size()];
        for(int idx = 0; idx < listCapabilities.size(); idx++) {
        	Node anItem = (Node)listCapabilities.get(idx);
        	
        	if (hasTextChild(anItem))
        		eCapabilities[idx] = UserCapabilityEnum.fromValue(((Element)anItem).getTextTrim());
        }
        
        UserCapabilityCache myCache = new UserCapabilityCache();
       	myCache.setUserCapabilities(eCapabilities);
       	byte[] decodedValue;

       	// The signature text is base64-decoded into the raw bytes stored on the cache.
       	decodedValue= base64.decode(0, elmSignature.getText());
       	myCache.setSignature(decodedValue);
       	
       	bibus.setUserCapabilityCache(myCache);
	}

	private static boolean hasTextChild(Node aNode)
	{
		// True only for an element whose text is non-empty; null, a non-element node or an empty
		// element give false. Whitespace-only text counts as non-empty, and the callers that trim
		// it then store "".
		if (null == aNode || aNode.getNodeType() != Node.ELEMENT_NODE)
			return false;
		String txt = aNode.getText();
		if (txt != null && txt.length() > 0)		
			return true;
		return false;
	}
	
	protected final static BiBusHeader getBiBusHeader( Stub aStub ) throws Exception
	{
		// WebService passes the BiBusHeader back in the header
		SOAPHeaderElement she = aStub.getResponseHeader(NAMESPACE, PART_NAME);
		// The response header is preferred; when the reply carried none, the header set on the
		// stub for the request is read back instead.
		if (she == null) {
			she = aStub.getHeader(NAMESPACE, PART_NAME);
		}
		return (BiBusHeader)she.getObjectValue( BiBusHeader.class );
	}
	
	protected final static BIBusEnvelope getBIBusEnvelope( Stub aStub ) throws Exception
	{
		// WebService passes the BiBusHeader back in the header
		SOAPHeaderElement she = aStub.getResponseHeader(NAMESPACE, PART_NAME);
		// Same fallback as getBiBusHeader; the chosen header's DOM form is converted to a dom4j
		// element and wrapped in a new envelope.
		if (she == null) {
			she = aStub.getHeader(NAMESPACE, PART_NAME);
		}
		BIBusEnvelope envelope = new BIBusEnvelope();
		envelope.setBIBusHeader(convert(she.getAsDocument()));
		return envelope;
	}

	public static Element convert(Document doc) throws ParserConfigurationException
	{
		// Reads the whole W3C DOM document into dom4j and returns its root element.
		DOMReader reader = new DOMReader();
		org.dom4j.Document doc2 = reader.read( doc );
		return doc2.getRootElement();
	}
}
