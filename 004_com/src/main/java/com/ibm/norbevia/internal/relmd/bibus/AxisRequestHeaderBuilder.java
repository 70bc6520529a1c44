package com.ibm.norbevia.internal.relmd.bibus;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAF;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.CookieVar;
import com.norbevia.developer.schemas.bibus._3.EnvironmentVar;
import com.norbevia.developer.schemas.bibus._3.FormFieldVar;
import com.norbevia.developer.schemas.bibus._3.FormatEnum;
import com.norbevia.developer.schemas.bibus._3.HdrSession;
import com.norbevia.developer.schemas.bibus._3.SetCookieVar;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityCache;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3.UserPreferenceVar;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
* This class builds the bi bus header Axis object (used in building and sending a SOAP message to 
* a Norbevia service) from a <code>BIBusEnvelope</code>.
* A <code>BIBusEnvelope</code> contains a dom4j BIBus SOAP header, which is essentially the Axis header but built from a DOM4J structure
* rather than an Axis structure. The Axis header can be used to perform Axis calls on the service.
* 
**/
public class AxisRequestHeaderBuilder 
{
	/** the wrapped bibus header */
	private BiBusHeader m_axisHeader;
	
	/**
	 * Constructor creates the axis header from the supplied BIBusEnvelope.
	 * @param clientEnvelope input BIBusEnvelope containing the raw BIBus header data
	 */
	public AxisRequestHeaderBuilder(BIBusEnvelope clientEnvelope)
	{
		// Each copy step fills part of one header; the cookie, env and form steps share one
		// HdrSession, created lazily by whichever runs first.
		m_axisHeader = new BiBusHeader();
		copyCAMToService(clientEnvelope, m_axisHeader);
		copyCAFToService(clientEnvelope, m_axisHeader);
		copyCookiesToService(clientEnvelope, m_axisHeader);
		copySetCookiesToService(clientEnvelope, m_axisHeader);
		copyPrefsToService(clientEnvelope, m_axisHeader);
		copyEnvironmentVarsToService(clientEnvelope, m_axisHeader);
		copyFormFieldVarsToService(clientEnvelope, m_axisHeader);
		copyUserCapabilitiesCache(clientEnvelope, m_axisHeader);
	}

	/**
	 * Determines if an element exists and has text within it.
	 * @param aNode the element to query for text.
	 * @return true if both text and an element exists;
     * otherwise false.
	 */
	private static boolean hasTextChild(Node aNode){
		if (aNode != null && aNode.getNodeType() == Node.ELEMENT_NODE)
		{
			String txt = aNode.getText();
			// Whitespace-only text counts as present, so callers using getTextTrim may set an
			// empty string.
			return txt != null && txt.length() > 0; //NOTE: the text is not trimmed.
		} else
		{
			return false;
		}
	}
	
	/**
	 * Copies over user capabilities header.
	 * @param clientEnvelope the incoming dom4j request.
	 * @param bibus the bibusHeader for the outgoing request.
	 */
	private static void copyUserCapabilitiesCache(BIBusEnvelope clientEnvelope, BiBusHeader bibus)
	{
		Element userCapabilities = clientEnvelope.getUserCapabilitiesCache();
		if (userCapabilities != null)
		{
 	    	 // Items with no text leave a null entry in the array, so its length always matches
 	    	 // the item count.
 	    	 List listCapabilities = userCapabilities.selectNodes("userCapabilities/item");
 	    	 // An empty capability list leaves the header with no cache at all instead of an empty
 	    	 // one.
 	    	 if (listCapabilities.size() == 0)
 	    		 return;
 	    	 
             UserCapabilityEnum[] eCapabilities = new UserCapabilityEnum[listCapabilities.size()];
             for (int idx = 0; idx < listCapabilities.size(); idx++)
             {
            	 Node anItem = (Node)listCapabilities.get(idx);
            	 if (hasTextChild(anItem))
            		 eCapabilities[idx] = UserCapabilityEnum.fromValue(((Element)anItem).getTextTrim()); 
             }
             
             UserCapabilityCache myCache = new UserCapabilityCache();
             myCache.setUserCapabilities(eCapabilities);
             bibus.setUserCapabilityCache(myCache);
		}

	}
	
	/**
	 * Copies environment vars from the <clientEnvelope> to the provided BIBus Header, <bibus>
	 * @param clientEnvelope the incoming dom4j request.
	 * @param bibus the bibusHeader for the outgoing request.
	 */
	private static void copyEnvironmentVarsToService(BIBusEnvelope clientEnvelope, BiBusHeader bibus)
	{
		Element envVars = clientEnvelope.getEnvironmentVars();
		if (envVars != null) {
			
			// The array is sized from the same "item" children that are iterated, so the counter
			// can never overrun it.
			EnvironmentVar [] cVars = new EnvironmentVar[envVars.elements("item").size()];
			
			Iterator itEnvVars = envVars.elementIterator("item");
			int iEnvVarCount = 0;
			
			while(itEnvVars.hasNext()) {
				
				EnvironmentVar envVar = new EnvironmentVar();
				Element eEnvVarNode = (Element) itEnvVars.next();
				Element eEnvVarName = eEnvVarNode.element("name");
				Element eEnvVarValue = eEnvVarNode.element("value");
				
				// A missing or empty name or value is left unset on the var, but the var is still
				// added.
				if (hasTextChild(eEnvVarName))
					envVar.setName(eEnvVarName.getTextTrim());
				if (hasTextChild(eEnvVarValue))
					envVar.setValue(eEnvVarValue.getTextTrim());
					
				cVars[iEnvVarCount] = envVar;
				iEnvVarCount++;							
			}
			
			if (bibus.getHdrSession() == null){
				bibus.setHdrSession(new HdrSession());
			}
			
			bibus.getHdrSession().setEnvironmentVars(cVars);
			
		}
		
	}
	
	/**
	 * Copies form field vars from the <clientEnvelope> to the provided BIBus Header, <bibus>
	 * @param clientEnvelope the incoming dom4j request.
	 * @param bibus the bibusHeader for the outgoing request.
	 */
	private static void copyFormFieldVarsToService(BIBusEnvelope clientEnvelope, BiBusHeader bibus)
	{
		Element formFieldVars = clientEnvelope.getFormFieldVars();
		if (formFieldVars != null) {
			
			FormFieldVar [] cVars = new FormFieldVar[formFieldVars.elements("item").size()];
			
			Iterator itFormFieldVars = formFieldVars.elementIterator("item");
			int iFormFieldVarCount = 0;
			
			while(itFormFieldVars.hasNext()) {
				
				FormFieldVar formFieldVar = new FormFieldVar();
				Element eFormFieldVarNode = (Element) itFormFieldVars.next();
				Element eFormFieldVarName = eFormFieldVarNode.element("name");
				Element eFormFieldVarValue = eFormFieldVarNode.element("value");
				
				if (hasTextChild(eFormFieldVarName))
					formFieldVar.setName(eFormFieldVarName.getTextTrim());
				if (hasTextChild(eFormFieldVarValue))
					formFieldVar.setValue(eFormFieldVarValue.getTextTrim());
				// Every form field is marked not_encrypted, whatever the incoming request held.
				formFieldVar.setFormat(FormatEnum.not_encrypted);
				
				cVars[iFormFieldVarCount] = formFieldVar;
				iFormFieldVarCount++;							
			}
			
			if (bibus.getHdrSession() == null){
				bibus.setHdrSession(new HdrSession());
			}
			
			bibus.getHdrSession().setFormFieldVars(cVars);
			
		}
	}
	
	/**
	 * Copies user <preferences> from the <clientEnvelope> to the provided BIBus Header, <bibus>
	 * @param clientEnvelope the incoming dom4j request.
	 * @param bibus the bibusHeader for the outgoing request.
	 */
	private static void copyPrefsToService(BIBusEnvelope clientEnvelope, BiBusHeader bibus){
		
		Element eUserPrefs = clientEnvelope.getUserPreferenceVars();
		
		// Unlike the other copies, there is no null check, so an envelope without user preferences
		// throws NullPointerException.
		UserPreferenceVar [] uPrefs = new UserPreferenceVar[eUserPrefs.elements("item").size()];
		
		Iterator it = eUserPrefs.elementIterator("item");
		int iCount = 0;
		
		while(it.hasNext()) {
			
			UserPreferenceVar uVar = new UserPreferenceVar();
			
			Element eNode = (Element) it.next();
			Element eName = eNode.element("name");
			Element eValue = eNode.element("value");
			// Preference names and values keep their untrimmed text, unlike cookies and vars.
			if (hasTextChild(eName))
				uVar.setName(eName.getText());
			if (hasTextChild(eValue))
				uVar.setValue(eValue.getText());
			uPrefs[iCount] = uVar;
			iCount++;
		}
		
		bibus.setUserPreferenceVars(uPrefs);

	}
	
	/**
	 * Copies set <cookies> from the <clientEnvelope> to the provided BIBus Header, <bibus>
	 * @param clientEnvelope the incoming dom4j request.
	 * @param bibus the bibusHeader for the outgoing request.
	 */
	private static void copySetCookiesToService(BIBusEnvelope clientEnvelope, BiBusHeader bibus){

		Element eCookieVars = clientEnvelope.getSetCookieVars();
		
		if (eCookieVars != null) {
			
			SetCookieVar [] cVars = new SetCookieVar[eCookieVars.elements("item").size()];
			
			Iterator itCookies = eCookieVars.elementIterator("item");
			int iCookieCount = 0;
			
			while(itCookies.hasNext()) {
				
				SetCookieVar cCookie = new SetCookieVar();
				Element eCookieNode = (Element) itCookies.next();
				Element eCookieName = eCookieNode.element("name");
				Element eCookieValue = eCookieNode.element("value");
				
				if (hasTextChild(eCookieName))
					cCookie.setName(eCookieName.getTextTrim());
				if (hasTextChild(eCookieValue))
					cCookie.setValue(eCookieValue.getTextTrim());
					
				cVars[iCookieCount] = cCookie;
				iCookieCount++;							
			}
			
			if (bibus.getHdrSession() == null){
				bibus.setHdrSession(new HdrSession());
			}
			
			bibus.getHdrSession().setSetCookieVars(cVars);
			
		}


	}
	
	/**
	 * Copies <cookies> from the <clientEnvelope> to the provided BIBus Header, <bibus>
	 * @param clientEnvelope the incoming dom4j request.
	 * @param bibus the bibusHeader for the outgoing request.
	 */
	private static void copyCookiesToService(BIBusEnvelope clientEnvelope, BiBusHeader bibus){

		Element eCookieVars = clientEnvelope.getCookieVars();
		
		if (eCookieVars != null)
		{			
			CookieVar [] cVars = new CookieVar[eCookieVars.elements("item").size()];
			
			Iterator itCookies = eCookieVars.elementIterator("item");
			int iCookieCount = 0;
			
			while(itCookies.hasNext()) {
				
				CookieVar cCookie = new CookieVar();
				Element eCookieNode = (Element) itCookies.next();
				Element eCookieName = eCookieNode.element("name");
				Element eCookieValue = eCookieNode.element("value");
				
				if (hasTextChild(eCookieName))
					cCookie.setName(eCookieName.getTextTrim());
				if (hasTextChild(eCookieValue))
					cCookie.setValue(eCookieValue.getTextTrim());
				cVars[iCookieCount] = cCookie;
				iCookieCount++;							
			}
			
			if (bibus.getHdrSession() == null){
				bibus.setHdrSession(new HdrSession());
			}
			
			bibus.getHdrSession().setCookieVars(cVars);
			
		}
	}
	
	/**
	 * Copies the <CAF> state from <clientEnvelope> to <bibus>.
	 * @param clientEnvelope the incoming dom4j request.
	 * @param bibus the bibusHeader for the outgoing request.
	 */
	private static void copyCAFToService(BIBusEnvelope clientEnvelope, BiBusHeader bibus){
		
		CAF caf = bibus.getCAF(); 
		if (caf == null){
			caf = new CAF();
			bibus.setCAF(caf);
		}
		
		String secureState = clientEnvelope.getCAFSecureState();		
		// A null secure state from the envelope is set as is.
		caf.setSecureState(secureState);
	}
	
	/**
	 * Copies the <CAM> state from <clientEnvelope> to <bibus>.
	 * @param clientEnvelope the incoming dom4j request.
	 * @param bibus the bibusHeader for the outgoing request.
	 */
	private static void copyCAMToService(BIBusEnvelope clientEnvelope, BiBusHeader bibus){
		
		CAM cSecurity = bibus.getCAM();
		if (cSecurity == null){
			cSecurity = new CAM();
			bibus.setCAM(cSecurity);
		}	
		
		CAMPassport cPassport = cSecurity.getCAMPassport();
		if (null==cPassport)
			cPassport = new CAMPassport();
		// Only the passport id comes from the envelope accessor; the flags below come from the CAM
		// element's CAMPassport child.
		cPassport.setId( clientEnvelope.getPassportID());
		
		Element logEnabled = null;
		Element generation = null;
		Element canCallLogon = null;
		Element isAnoymous = null;
		Element cam = clientEnvelope.getCAM();
		// getCAM() is assumed non-null; a request without a CAM element throws
		// NullPointerException here.
		Element camPassport = cam.element("CAMPassport");
		
		if( camPassport != null )
		{
		  logEnabled = camPassport.element("logEnabled");
		  generation = camPassport.element("generation");
		  canCallLogon = camPassport.element("canCallLogon");
		  isAnoymous = camPassport.element("isAnonymous");
		}

		if( logEnabled != null )
			cPassport.setLogEnabled( Boolean.parseBoolean( logEnabled.getText()));
		
		if( generation != null )
		{
			try
			{
			   // A non-numeric generation is skipped and the passport keeps its default.
			   cPassport.setGeneration( Integer.parseInt( generation.getText()));
			}
			catch( NumberFormatException e )
			{
				// Not numeric.  Use default
			}
			
		}
		
		if( canCallLogon != null )
			cPassport.setCanCallLogon( Boolean.parseBoolean( canCallLogon.getText()));
		

		if( isAnoymous != null )
			cPassport.setIsAnonymous( Boolean.parseBoolean( isAnoymous.getText()));
		
		cSecurity.setCAMPassport( cPassport );
		
		if( cSecurity.getException() != null )
		{
			// Any exception on the outgoing CAM is cleared so it is not passed on.
			cSecurity.setException( null );
		}
		
		
		try
		{
			cSecurity.setAction(clientEnvelope.getCAMAction());
		
		    Node authencityToken =  clientEnvelope.getCAM().selectSingleNode("./authenticityToken");
		    if(hasTextChild(authencityToken)){
			    // The token, blob and session id are sent as the UTF-8 bytes of their text, not
			    // base64-decoded.
			    cSecurity.setAuthenticityToken(authencityToken.getText().getBytes("UTF8"));
		    }
		    
		    Node securityBlob =  clientEnvelope.getCAM().selectSingleNode("./securityBlob");
		    if(hasTextChild(securityBlob)){
			    cSecurity.setSecurityBlob(securityBlob.getText().getBytes("UTF8"));
		    }
		    
		    Node CAMCredentialPath =  clientEnvelope.getCAM().selectSingleNode("./CAMCredentialPath");
		    if(hasTextChild(CAMCredentialPath)){
		    	cSecurity.setCAMCredentialPath(CAMCredentialPath.getText());
		    }
		    
		    Node userSessionID =  clientEnvelope.getCAM().selectSingleNode("./userSessionID");
		    if(hasTextChild(userSessionID)){
		    	cSecurity.setUserSessionID(userSessionID.getText().getBytes("UTF8"));
		    }
		}
		catch( UnsupportedEncodingException e )
		{
			// We should never throw this UTF8 is always supported in Java.
		}
		
	}

	/**
	 * @return Returns the wrapped BiBusHeader
	 */
	public BiBusHeader getAxisHeader() {
		return m_axisHeader;
	}
}
