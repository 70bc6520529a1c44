/*
 * Builds a BiBusHeader for an outgoing service call from the dom4j elements carried by a
 * BIBusEnvelope, and reads one back from an Axis stub. buildBiBusHeaderFrom creates an empty
 * header and runs one private copy method per header section. Each copy reads an element from the
 * envelope, turns its child elements into generated bean arrays and stores them on the header. The
 * cookie, set-cookie, environment and form-field copies share one HdrSession, created by whichever
 * of them first finds data, while preferences, dispatcher transport variables, the capability
 * cache, CAF and CAM go straight onto the header. hasTextChild gates most optional values.
 */
package com.norbevia.mfw4j.utilities;

import com.norbevia.cclcfgapi.base64;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAF;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.CAMSettings;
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

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Stateless helper: every member is static and no fields are kept, so calls share no state beyond
 * the header passed between them.
 */
public class MFWBiBusHelper {

    /**
     * Reads the biBusHeader SOAP header from the stub's last response, falling back to the header
     * of the same namespace and name held on the stub itself; Axis then deserializes the chosen
     * element into a BiBusHeader.
     */
    public static final BiBusHeader getBiBusHeader(Stub aStub) throws Exception {
        SOAPHeaderElement she = aStub.getResponseHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader");
        if (she == null) {
            she = aStub.getHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader");
        }
        BiBusHeader hdrBiBus = (BiBusHeader) she.getObjectValue(BiBusHeader.class);
        return hdrBiBus;
    }

    /**
     * Returns null for a null envelope, otherwise a new header filled section by section, with
     * sections absent from the envelope left unset. The UnsupportedEncodingException that only the
     * CAM copy declares is rethrown unchecked.
     */
    public static BiBusHeader buildBiBusHeaderFrom(BIBusEnvelope clientEnvelope) {
        if (clientEnvelope == null) {
            return null;
        }

        BiBusHeader header = new BiBusHeader();

        try {
            // The copies write disjoint fields, so their order only decides which session copy
            // creates the shared HdrSession.
            copyCAMToService(clientEnvelope, header);
            copyCAFToService(clientEnvelope, header);
            copyCookiesToService(clientEnvelope, header);
            copySetCookiesToService(clientEnvelope, header);
            copyPrefsToService(clientEnvelope, header);
            copyEnvironmentVarsToService(clientEnvelope, header);
            copyFormFieldVarsToService(clientEnvelope, header);
            copyUserCapabilitiesCache(clientEnvelope, header);
            copyDispatcherTransportVarsToService(clientEnvelope, header);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Failed to round trip BUS header", e);
        }

        return header;
    }

    /**
     * True only for a non-null element node whose text is non-empty; whitespace-only text passes,
     * so a caller that then trims, e.g. <name>  </name>, stores an empty string rather than
     * leaving the field unset.
     */
    private static boolean hasTextChild(Node aNode) {
        if ((aNode == null) || (aNode.getNodeType() != Node.ELEMENT_NODE))
            return false;
        String txt = aNode.getText();
        if ((txt == null) || (txt.length() <= 0))
            return false;

        return true;
    }
    
    /**
     * Sets the capability cache only when the envelope has the cache element, a userCapabilities
     * child, a signature with text and at least one capability element; failing any of these
     * leaves the header's cache unset.
     */
    private static void copyUserCapabilitiesCache(BIBusEnvelope clientEnvelope, BiBusHeader bibus) {
        Element elmUserCapabilitiesCache = clientEnvelope.getUserCapabilitiesCache();
        if (elmUserCapabilitiesCache == null) {
            return;
        }
        
        Element elmCapabilities = elmUserCapabilitiesCache.element("userCapabilities");
        if (elmCapabilities == null) {
            return;
        }
                
        Element elmSignature = elmUserCapabilitiesCache.element("signature");
        if (!hasTextChild(elmSignature)) {
            return;
        }        
        
        List listCapabilities = elmCapabilities.elements();
        if (listCapabilities == null || listCapabilities.size() == 0) {
            return;
        }
        
        // One slot per child element, so a child without text leaves null at its index: children
        // x, empty, z give [X, null, Z] in document order.
        UserCapabilityEnum[] eCapabilities = new UserCapabilityEnum[listCapabilities.size()];
        
        for (int idx = 0; idx < listCapabilities.size(); idx++) {
            Node anItem = (Node) listCapabilities.get(idx);
            
            if (hasTextChild(anItem)) {
                // The text is trimmed before lookup, so surrounding whitespace does not change
                // which enum constant is chosen.
                eCapabilities[idx] = UserCapabilityEnum.fromValue(((Element) anItem).getTextTrim());                
            }
        }

        UserCapabilityCache myCache = new UserCapabilityCache();
        
        myCache.setUserCapabilities(eCapabilities);

        // Unlike the CAM tokens, which keep the raw UTF-8 bytes of their text, the signature text
        // is base64-decoded into bytes before it is stored.
        byte[] decodedValue = base64.decode(0, elmSignature.getText());
        
        myCache.setSignature(decodedValue);
        
        bibus.setUserCapabilityCache(myCache);
    }
    
    /**
     * Turns each child element into an EnvironmentVar with trimmed name and value and stores the
     * array in the shared HdrSession; an empty or absent container leaves the session untouched.
     */
    private static void copyEnvironmentVarsToService(BIBusEnvelope clientEnvelope, BiBusHeader bibus) {
        Element elmEnvVars = clientEnvelope.getEnvironmentVars();

        if (elmEnvVars == null) {
            return;
        }

        List listEnvVars = elmEnvVars.elements();
        if (listEnvVars == null || listEnvVars.size() == 0) {
            return;
        }

        EnvironmentVar[] cVars = new EnvironmentVar[listEnvVars.size()];

        for (int idx = 0; idx < listEnvVars.size(); idx++) {
            // elements() yields only child elements, so this cast holds for every item; only each
            // item's name and value children are read.
            Element eEnvVarNode = (Element) listEnvVars.get(idx);

            EnvironmentVar envVar = new EnvironmentVar();

            Element eEnvVarName = eEnvVarNode.element("name");
            Element eEnvVarValue = eEnvVarNode.element("value");

            // A nameless entry still takes its slot, with its name unset.
            if (hasTextChild(eEnvVarName))
                envVar.setName(eEnvVarName.getTextTrim());

            if (hasTextChild(eEnvVarValue))
                envVar.setValue(eEnvVarValue.getTextTrim());
            else
                // a missing value is sent as an empty string
                envVar.setValue("");
            
            cVars[idx] = envVar;
        }

        // Create the session only if an earlier copy has not, so the cookie and set-cookie arrays
        // already stored there are kept.
        if (bibus.getHdrSession() == null)
            bibus.setHdrSession(new HdrSession());

        bibus.getHdrSession().setEnvironmentVars(cVars);
    }
    
    /**
     * Same shape as the environment copy, but the array goes straight onto the header and a
     * missing value stays unset instead of becoming an empty string.
     */
    private static void copyDispatcherTransportVarsToService(BIBusEnvelope clientEnvelope, BiBusHeader bibus) {
        Element elmDispVars = clientEnvelope.getDispatcherTransportVars();

        if (elmDispVars == null) {
            return;
        }

        List listDispVars = elmDispVars.elements();
        if (listDispVars == null || listDispVars.size() == 0) {
            return;
        }

        DispatcherTransportVar[] cVars = new DispatcherTransportVar[listDispVars.size()];

        for (int idx = 0; idx < listDispVars.size(); idx++) {
            Element eFormFieldVarNode = (Element) listDispVars.get(idx);

            DispatcherTransportVar dispVar = new DispatcherTransportVar();

            Element eFormFieldVarName = eFormFieldVarNode.element("name");
            Element eFormFieldVarValue = eFormFieldVarNode.element("value");

            if (hasTextChild(eFormFieldVarName))
                dispVar.setName(eFormFieldVarName.getTextTrim());

            if (hasTextChild(eFormFieldVarValue))
                dispVar.setValue(eFormFieldVarValue.getTextTrim());
            
            cVars[idx] = dispVar;
        }

        bibus.setDispatcherTransportVars(cVars);
    }
    
    /**
     * Copies form fields into the shared HdrSession with trimmed name and value, creating the
     * session if no earlier copy did.
     */
    private static void copyFormFieldVarsToService(BIBusEnvelope clientEnvelope, BiBusHeader bibus) {
        Element elmFormFieldVars = clientEnvelope.getFormFieldVars();

        if (elmFormFieldVars == null) {
            return;
        }

        List listFormFieldVars = elmFormFieldVars.elements();
        if (listFormFieldVars == null || listFormFieldVars.size() == 0) {
            return;
        }

        FormFieldVar[] cVars = new FormFieldVar[listFormFieldVars.size()];

        for (int idx = 0; idx < listFormFieldVars.size(); idx++) {
            Element eFormFieldVarNode = (Element) listFormFieldVars.get(idx);

            FormFieldVar formFieldVar = new FormFieldVar();

            Element eFormFieldVarName = eFormFieldVarNode.element("name");
            Element eFormFieldVarValue = eFormFieldVarNode.element("value");

            if (hasTextChild(eFormFieldVarName))
                formFieldVar.setName(eFormFieldVarName.getTextTrim());

            if (hasTextChild(eFormFieldVarValue))
                formFieldVar.setValue(eFormFieldVarValue.getTextTrim());

            // Every form field is marked not_encrypted, whatever its source element holds.
            formFieldVar.setFormat(FormatEnum.not_encrypted);
            
            cVars[idx] = formFieldVar;
        }

        if (bibus.getHdrSession() == null) {
            bibus.setHdrSession(new HdrSession());
        }

        bibus.getHdrSession().setFormFieldVars(cVars);
    }
    
    /**
     * User preferences go straight onto the header; unlike the other variable copies, name and
     * value keep their untrimmed text, so a value of " en " is stored as " en ".
     */
    private static void copyPrefsToService(BIBusEnvelope clientEnvelope, BiBusHeader bibus) {
        Element elmUserPrefs = clientEnvelope.getUserPreferenceVars();

        if (elmUserPrefs == null) {
            return;
        }

        List listUserPrefs = elmUserPrefs.elements();
        if (listUserPrefs == null || listUserPrefs.size() == 0) {
            return;
        }

        UserPreferenceVar[] uPrefs = new UserPreferenceVar[listUserPrefs.size()];
        for (int idx = 0; idx < listUserPrefs.size(); idx++) {
            Element eNode = (Element) listUserPrefs.get(idx);
            UserPreferenceVar uVar = new UserPreferenceVar();

            Element eName = eNode.element("name");
            Element eValue = eNode.element("value");

            if (hasTextChild(eName))
                uVar.setName(eName.getText());

            if (hasTextChild(eValue))
                uVar.setValue(eValue.getText());

            uPrefs[idx] = uVar;
        }

        bibus.setUserPreferenceVars(uPrefs);
    }

    /**
     * Copies set-cookie entries into the shared HdrSession with trimmed name and value, leaving
     * either unset when its element has no text.
     */
    private static void copySetCookiesToService(BIBusEnvelope clientEnvelope, BiBusHeader bibus) {
        Element elmSetCookieVars = clientEnvelope.getSetCookieVars();

        if (elmSetCookieVars == null) {
            return;
        }

        List listSetCookieVars = elmSetCookieVars.elements();
        if (listSetCookieVars == null || listSetCookieVars.size() == 0) {
            return;
        }

        SetCookieVar[] cVars = new SetCookieVar[listSetCookieVars.size()];

        for (int idx = 0; idx < listSetCookieVars.size(); idx++) {
            Element eCookieNode = (Element) listSetCookieVars.get(idx);

            SetCookieVar cCookie = new SetCookieVar();

            Element eCookieName = eCookieNode.element("name");
            Element eCookieValue = eCookieNode.element("value");

            if (hasTextChild(eCookieName))
                cCookie.setName(eCookieName.getTextTrim());

            if (hasTextChild(eCookieValue))
                cCookie.setValue(eCookieValue.getTextTrim());

            cVars[idx] = cCookie;
        }

        if (bibus.getHdrSession() == null)
            bibus.setHdrSession(new HdrSession());

        bibus.getHdrSession().setSetCookieVars(cVars);
    }

    /**
     * Same as the set-cookie copy but fills the session's cookie array; an entry with no name or
     * value text is kept with those fields unset.
     */
    private static void copyCookiesToService(BIBusEnvelope clientEnvelope, BiBusHeader bibus) {
        Element elmCookieVars = clientEnvelope.getCookieVars();

        if (elmCookieVars == null) {
            return;
        }

        List listCookieVars = elmCookieVars.elements();
        if (listCookieVars == null || listCookieVars.size() == 0) {
            return;
        }

        CookieVar[] cVars = new CookieVar[listCookieVars.size()];

        for (int idx = 0; idx < listCookieVars.size(); idx++) {
            Element eCookieNode = (Element) listCookieVars.get(idx);

            CookieVar cCookie = new CookieVar();

            Element eCookieName = eCookieNode.element("name");
            Element eCookieValue = eCookieNode.element("value");

            if (hasTextChild(eCookieName))
                cCookie.setName(eCookieName.getTextTrim());

            if (hasTextChild(eCookieValue))
                cCookie.setValue(eCookieValue.getTextTrim());

            cVars[idx] = cCookie;
        }

        if (bibus.getHdrSession() == null)
            bibus.setHdrSession(new HdrSession());

        bibus.getHdrSession().setCookieVars(cVars);
    }

    /**
     * Reuses the header's CAF or creates one, then copies the envelope's secure state exactly as
     * given, null included.
     */
    private static void copyCAFToService(BIBusEnvelope clientEnvelope, BiBusHeader bibus) {
        CAF caf = bibus.getCAF();
        if (caf == null) {
            caf = new CAF();
            bibus.setCAF(caf);
        }

        String secureState = clientEnvelope.getCAFSecureState();
        caf.setSecureState(secureState);
    }

    /**
     * Fills the CAM section: passport id and flags, action, byte tokens, credential path and
     * settings. The envelope's CAM element is dereferenced without a check, so it must be present;
     * absent children leave their fields as they were.
     */
    private static void copyCAMToService(BIBusEnvelope clientEnvelope, BiBusHeader bibus) throws UnsupportedEncodingException {
        CAM cSecurity = bibus.getCAM();
        if (cSecurity == null) {
            cSecurity = new CAM();
            bibus.setCAM(cSecurity);
        }

        // A new passport is created when the CAM has none; it is attached to the CAM only after
        // all its fields are set.
        CAMPassport cPassport = cSecurity.getCAMPassport();
        if (null == cPassport) {
            cPassport = new CAMPassport();
        }

        cPassport.setId(clientEnvelope.getPassportID());

        Element canCallLogon = null;
        Element generation = null;
        Element ipfLogEnabled = null;
        Element isAnnoymous = null;

        Element cam = clientEnvelope.getCAM();

        // All four passport flags come from the CAMPassport child; without it none of them is
        // touched.
        Element camPassport = cam.element("CAMPassport");
        if (camPassport != null) {
            canCallLogon = camPassport.element("canCallLogon");
            generation = camPassport.element("generation");
            ipfLogEnabled = camPassport.element("ipfLogEnabled");
            isAnnoymous = camPassport.element("isAnonymous");
        }

        if (canCallLogon != null) {
            // Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE" gives
            // true while " true" with spaces, "1" or empty text gives false; the same rule applies
            // to every flag below.
            boolean canCall = Boolean.parseBoolean(canCallLogon.getText());
            cPassport.setCanCallLogon(canCall);
        }

        if (generation != null) {
            try {
                // The text is parsed untrimmed, so " 3" fails just like "abc", while "3" sets
                // generation 3.
                cPassport.setGeneration(Integer.parseInt(generation.getText()));
                }
                catch (NumberFormatException ex) {
                    // a non-numeric generation leaves the passport's generation unset
                }
        }

        if (ipfLogEnabled != null) {
            cPassport.setLogEnabled(Boolean.parseBoolean(ipfLogEnabled.getText()));
        }

        if (isAnnoymous != null) {
            cPassport.setIsAnonymous(Boolean.parseBoolean(isAnnoymous.getText()));
        }
        
        cSecurity.setCAMPassport(cPassport);

        /*
         * Clear any exception already set on the CAM header.
         */
        if (cSecurity.getException() != null) {
            cSecurity.setException(null);
        }

        // The action comes from the envelope's own accessor rather than from a child of the CAM
        // element.
        cSecurity.setAction(clientEnvelope.getCAMAction());

        Node authencityToken = cam.element("authenticityToken");

        // The token's raw text is stored as UTF-8 bytes without trimming or decoding; getBytes is
        // the source of the UnsupportedEncodingException this method declares.
        if (hasTextChild(authencityToken))
            cSecurity.setAuthenticityToken(authencityToken.getText().getBytes("UTF8"));

        Node securityBlob = cam.element("securityBlob");

        if (hasTextChild(securityBlob))
            cSecurity.setSecurityBlob(securityBlob.getText().getBytes("UTF8"));

        Node CAMCredentialPath = cam.element("CAMCredentialPath");

        // The credential path is the only CAM child kept as a String rather than bytes.
        if (hasTextChild(CAMCredentialPath))
            cSecurity.setCAMCredentialPath(CAMCredentialPath.getText());

        Node userSessionID = cam.element("userSessionID");

        if (hasTextChild(userSessionID))
            cSecurity.setUserSessionID(userSessionID.getText().getBytes("UTF8"));

        // When present, settings replace any existing ones with a fresh CAMSettings; a flag whose
        // element is absent is left unset on it.
        Element settings = cam.element("settings");
        if (settings != null) {
            Element annoymousAllowed = settings.element("anonymousAllowed");
            Element namespacesConfigured = settings.element("namespacesConfigured");
            CAMSettings camSettings = new CAMSettings();

            if (annoymousAllowed != null)
                camSettings.setAnonymousAllowed(Boolean.parseBoolean(annoymousAllowed.getText()));
            
            if (namespacesConfigured != null)
                camSettings.setNamespacesConfigured(Boolean.parseBoolean(namespacesConfigured.getText()));

            cSecurity.setSettings(camSettings);
        }
    }
}
