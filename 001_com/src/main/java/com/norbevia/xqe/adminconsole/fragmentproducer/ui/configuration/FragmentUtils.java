package com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.CookieVar;
import com.norbevia.developer.schemas.bibus._3.DispatcherTransportVar;
import com.norbevia.developer.schemas.bibus._3.EnvironmentVar;
import com.norbevia.developer.schemas.bibus._3.FormFieldVar;
import com.norbevia.developer.schemas.bibus._3.HdrSession;
import com.norbevia.developer.schemas.bibus._3.RoutingInfo;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityCache;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3.UserPreferenceVar;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.utils.XMLString;
import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.AtomElement;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.htmlgen.translator.XMLElementsParser;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.utilities.StringUtils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import javax.xml.stream.XMLStreamException;

import org.apache.axis.encoding.Base64;

/**
 * This class implements utility methods that can be invoked in order to operate inside a Fragment page
 * 
 */
public final class FragmentUtils
{
    /**
     * Attribute containing the string name of an item node
     */
    private static final String STR_ITEM = "item";

    /**
     * Attribute containing the string name of a name node
     */
    private static final String STR_NAME = "name";

    /**
     * Attribute containing the string name of a value node
     */
    private static final String STR_VALUE = "value";

    /**
     * Instance of the only existing FragmentUtils
     */
    private static FragmentUtils instance = null;

    /**
     * Load the utilities as a singleton
     * 
     * @return FragmentUtils the single instance of this class
     */
    protected static synchronized FragmentUtils getInstance()
    {
        // Lazy creation is guarded by the synchronized method so concurrent callers never build
        // two instances.
        if (instance == null)
        {
            instance = new FragmentUtils();
        }
        return instance;
    }

    /**
     * Constructor
     */
    private FragmentUtils()
    {
    }

    /**
     * construct an anemic busheader based on the incoming busheader
     * 
     * @param context stage context that knows what busheader is
     * @return the anemic bus header
     */
    public static com.norbevia.developer.schemas.bibus._3.BiBusHeader constructBiBusHeader(StageContext context)
    {
        try
        {
            // An empty header is returned when the stage context carries no bus header, so callers
            // always get a non-null object.
            BiBusHeader biBusHeader = new BiBusHeader();

            XMLString xmlBiBusHeader = context.getBusHeader();
            if (xmlBiBusHeader != null)
            {
                // Each setter below reads one independent section, so their order only matters to
                // the extent that setHdrSession always installs an HdrSession.
                AtomElement eBiBusHeader = XMLElementsParser.parse(xmlBiBusHeader.toString());
                setCAM(biBusHeader, eBiBusHeader);
                setHdrSession(biBusHeader, eBiBusHeader);
                setUserPreferenceVars(biBusHeader, eBiBusHeader);
                setDispatcherTransportVars(biBusHeader, eBiBusHeader);
                setUserCapabilityCache(biBusHeader, eBiBusHeader);
                setRoutingInfo(biBusHeader, eBiBusHeader);
            }
            return biBusHeader;

        }
        catch (XMLStreamException e)
        {
            // Parse failures are wrapped as unchecked so callers need not declare
            // XMLStreamException.
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
        }
    }

    /**
     * Set the routing server group from the Bus Header, if one is present
     * 
     * @param biBusHeader webService BiBusHeader to build
     * @param eBiBusHeader document containing the parameters of the bus header
     */
    protected static void setRoutingInfo(BiBusHeader biBusHeader, AtomElement eBiBusHeader)
    {
        AtomElement eRouting = eBiBusHeader.getElementIgnoreNamespace("routing");
        AtomElement eServerGroup = null;
        if (eRouting == null)
        {
            eServerGroup = null;
        }
        else
        {
            eServerGroup = eRouting.getElementIgnoreNamespace("routingServerGroup");
        }
        if (eServerGroup == null)
        {
            return;
        }
        String serverGroup = eServerGroup.getText();
        // A routing element without text leaves the header without RoutingInfo rather than sending
        // an empty server group.
        if (serverGroup == null || serverGroup.length() == 0)
        {
            return;
        }
        RoutingInfo rsgRouting = new RoutingInfo();
        rsgRouting.setRoutingServerGroup(serverGroup);
        biBusHeader.setRouting(rsgRouting);
    }

    /**
     * Set the passport and user session ID from the Bus Header
     * 
     * @param biBusHeader webService BiBusHeader to build
     * @param eBiBusHeader document containing the parameters of the bus header
     */
    public static void setCAM(BiBusHeader biBusHeader, AtomElement eBiBusHeader)
    {
        AtomElement eCAM = eBiBusHeader.getElementIgnoreNamespace("CAM");
        AtomElement eCAMPassport = null;
        if (eCAM == null)
        {
            eCAMPassport = null;
        }
        else
        {
            eCAMPassport = eCAM.getElementIgnoreNamespace("CAMPassport");
        }

        AtomElement eId = null;
        if (eCAMPassport == null)
        {
            eId = null;
        }
        else
        {
            eId = eCAMPassport.getElementIgnoreNamespace("id");
        }
        if (eId != null)
        {
            String sId = eId.getText();
            // The CAM block is set only when a non-empty passport id exists; without it the user
            // session ID is ignored too.
            if ((sId != null) && (sId.length() > 0))
            {
                CAMPassport camPassport = new CAMPassport();
                camPassport.setId(sId);

                CAM cam = new CAM();
                cam.setCAMPassport(camPassport);

                biBusHeader.setCAM(cam);

                AtomElement eUserSessionID = null;
                if (eCAM == null)
                {
                    eUserSessionID = null;
                }
                else
                {
                    eUserSessionID = eCAM.getElementIgnoreNamespace("userSessionID");
                }
                if (eUserSessionID != null)
                {
                    String sUserSessionID = eUserSessionID.getText();
                    if ((sUserSessionID != null) && (sUserSessionID.length() > 0))
                    {
                        // getBytes uses the platform default charset, so the session ID bytes
                        // depend on the JVM encoding.
                        cam.setUserSessionID(sUserSessionID.getBytes());
                    }
                }
            }
        }
    }

    /**
     * Set the hdrSession Parameters from the Bus header
     * 
     * @param biBusHeader BiBus header object to build
     * @param eBiBusHeader document containing the parameters of the busHeader
     */
    public static void setHdrSession(BiBusHeader biBusHeader, AtomElement eBiBusHeader)
    {
        // The HdrSession is always attached, even when the source has no hdrSession element,
        // leaving its variable arrays unset.
        HdrSession hdrSession = new HdrSession();
        biBusHeader.setHdrSession(hdrSession);

        AtomElement eHdrSession = eBiBusHeader.getElementIgnoreNamespace("hdrSession");

        setEnvironmentVars(hdrSession, eHdrSession);
        setFormFieldVars(hdrSession, eHdrSession);
        setCookieVars(hdrSession, eHdrSession);
    }

    /**
     * Set the environmentVars parameter for the BiBus header
     * 
     * @param hdrSession hdrSession parameter of the BiBus Header
     * @param eHdrSession document containing the current bus header
     */
    public static void setEnvironmentVars(HdrSession hdrSession, AtomElement eHdrSession)
    {
        AtomElement eEnvironmentVars = null;
        if (eHdrSession == null)
        {
            eEnvironmentVars = null;
        }
        else
        {
            eEnvironmentVars = eHdrSession.getElementIgnoreNamespace("environmentVars");
        }

        AtomElement[] eItems = null;
        if (eEnvironmentVars == null)
        {
            eItems = null;
        }
        else
        {
            eItems = eEnvironmentVars.getElementsIgnoreNamespace(FragmentUtils.STR_ITEM);
        }
        // An absent or empty item list leaves the environment variables unset rather than setting
        // an empty array.
        if ((eItems != null) && (eItems.length != 0))
        {
            EnvironmentVar[] environmentVars = new EnvironmentVar[eItems.length];
            hdrSession.setEnvironmentVars(environmentVars);
            for (int i = 0; i < eItems.length; i++)
            {
                environmentVars[i] = new EnvironmentVar();
                // Each item must contain both name and value children; a missing child makes
                // getElementIgnoreNamespace return null and this dereference fail.
                AtomElement eNode = eItems[i].getElementIgnoreNamespace(FragmentUtils.STR_NAME);
                String value = eNode.getText();
                environmentVars[i].setName(value);
                eNode = eItems[i].getElementIgnoreNamespace(FragmentUtils.STR_VALUE);
                value = eNode.getText();
                // A null value is stored as an empty string, while a null name is passed through
                // unchanged.
                if (value == null)
                {
                    environmentVars[i].setValue("");
                }
                else
                {
                    environmentVars[i].setValue(value);
                }
            }
        }
    }

    /**
     * Set the formFieldVars parameter for the BiBus header
     * 
     * @param hdrSession hdrSession parameter of the BiBus Header
     * @param eHdrSession document containing the current bus header
     */
    public static void setFormFieldVars(HdrSession hdrSession, AtomElement eHdrSession)
    {
        AtomElement eFormFieldVars = null;
        if (eHdrSession == null)
        {
            eFormFieldVars = null;
        }
        else
        {
            eFormFieldVars = eHdrSession.getElementIgnoreNamespace("formFieldVars");
        }

        AtomElement[] eItems = null;
        if (eFormFieldVars == null)
        {
            eItems = null;
        }
        else
        {
            eItems = eFormFieldVars.getElementsIgnoreNamespace(FragmentUtils.STR_ITEM);
        }
        // Same rules as environment variables: nothing is set for no items, and a null value
        // becomes "".
        if ((eItems != null) && (eItems.length != 0))
        {
            FormFieldVar[] formFieldVars = new FormFieldVar[eItems.length];
            hdrSession.setFormFieldVars(formFieldVars);
            for (int i = 0; i < eItems.length; i++)
            {
                formFieldVars[i] = new FormFieldVar();
                AtomElement eNode = eItems[i].getElementIgnoreNamespace(FragmentUtils.STR_NAME);
                String value = eNode.getText();
                formFieldVars[i].setName(value);
                eNode = eItems[i].getElementIgnoreNamespace(FragmentUtils.STR_VALUE);
                value = eNode.getText();
                if (value == null)
                {
                    formFieldVars[i].setValue("");
                }
                else
                {
                    formFieldVars[i].setValue(value);
                }
            }
        }
    }

    /**
     * Set the CookieVars parameter for the BiBus header
     * 
     * @param hdrSession hdrSession parameter of the BiBus Header
     * @param eHdrSession document containing the current bus header
     */
    public static void setCookieVars(HdrSession hdrSession, AtomElement eHdrSession)
    {
        AtomElement eCookieVars = null;
        if (eHdrSession == null)
        {
            eCookieVars = null;
        }
        else
        {
            eCookieVars = eHdrSession.getElementIgnoreNamespace("cookieVars");
        }

        AtomElement[] eItems = null;
        if (eCookieVars == null)
        {
            eItems = null;
        }
        else
        {
            eItems = eCookieVars.getElementsIgnoreNamespace(FragmentUtils.STR_ITEM);
        }
        // Same rules as environment variables: nothing is set for no items, and a null value
        // becomes "".
        if ((eItems != null) && (eItems.length != 0))
        {
            CookieVar[] cookieVars = new CookieVar[eItems.length];
            hdrSession.setCookieVars(cookieVars);
            for (int i = 0; i < eItems.length; i++)
            {
                cookieVars[i] = new CookieVar();
                AtomElement eNode = eItems[i].getElementIgnoreNamespace(FragmentUtils.STR_NAME);
                String value = eNode.getText();
                cookieVars[i].setName(value);
                eNode = eItems[i].getElementIgnoreNamespace(FragmentUtils.STR_VALUE);
                value = eNode.getText();
                if (value == null)
                {
                    cookieVars[i].setValue("");
                }
                else
                {
                    cookieVars[i].setValue(value);
                }
            }
        }
    }

    /**
     * Set the UserPreferenceVars parameter for the BiBus header
     * 
     * @param biBusHeader BiBus Header
     * @param eBiBusHeader document containing the current bus header
     */
    public static void setUserPreferenceVars(BiBusHeader biBusHeader, AtomElement eBiBusHeader)
    {
        AtomElement eUserPreferenceVars = null;
        if (eBiBusHeader == null)
        {
            eUserPreferenceVars = null;
        }
        else
        {
            eUserPreferenceVars = eBiBusHeader.getElementIgnoreNamespace("userPreferenceVars");
        }

        AtomElement[] eItems = null;
        if (eUserPreferenceVars == null)
        {
            eItems = null;
        }
        else
        {
            eItems = eUserPreferenceVars.getElementsIgnoreNamespace(FragmentUtils.STR_ITEM);
        }
        // Items keep document order; getUserPreference returns the first one matching a name, so
        // duplicates after it are never read.
        if ((eItems != null) && (eItems.length != 0))
        {
            UserPreferenceVar[] userPreferenceVars = new UserPreferenceVar[eItems.length];
            biBusHeader.setUserPreferenceVars(userPreferenceVars);
            for (int i = 0; i < eItems.length; i++)
            {
                userPreferenceVars[i] = new UserPreferenceVar();
                AtomElement eNode = eItems[i].getElementIgnoreNamespace(FragmentUtils.STR_NAME);
                String value = eNode.getText();
                userPreferenceVars[i].setName(value);
                eNode = eItems[i].getElementIgnoreNamespace(FragmentUtils.STR_VALUE);
                value = eNode.getText();
                if (value == null)
                {
                    userPreferenceVars[i].setValue("");
                }
                else
                {
                    userPreferenceVars[i].setValue(value);
                }
            }
        }
    }

    /**
     * Set the DispatcherTransportVars parameter for the BiBus header
     * 
     * @param biBusHeader BiBus Header
     * @param eBiBusHeader document containing the current bus header
     */
    public static void setDispatcherTransportVars(BiBusHeader biBusHeader, AtomElement eBiBusHeader)
    {
        AtomElement eDispatcherTransportVars = null;
        if (eBiBusHeader == null)
        {
            eDispatcherTransportVars = null;
        }
        else
        {
            eDispatcherTransportVars = eBiBusHeader.getElementIgnoreNamespace("dispatcherTransportVars");
        }

        AtomElement[] eItems = null;
        if (eDispatcherTransportVars == null)
        {
            eItems = null;
        }
        else
        {
            eItems = eDispatcherTransportVars.getElementsIgnoreNamespace(FragmentUtils.STR_ITEM);
        }
        // Same rules as environment variables: nothing is set for no items, and a null value
        // becomes "".
        if ((eItems != null) && (eItems.length != 0))
        {
            DispatcherTransportVar[] dispatcherTransportVars = new DispatcherTransportVar[eItems.length];
            biBusHeader.setDispatcherTransportVars(dispatcherTransportVars);

            for (int i = 0; i < eItems.length; i++)
            {
                dispatcherTransportVars[i] = new DispatcherTransportVar();
                AtomElement eNode = eItems[i].getElementIgnoreNamespace(FragmentUtils.STR_NAME);
                String value = eNode.getText();
                dispatcherTransportVars[i].setName(value);
                eNode = eItems[i].getElementIgnoreNamespace(FragmentUtils.STR_VALUE);
                value = eNode.getText();
                if (value == null)
                {
                    dispatcherTransportVars[i].setValue("");
                }
                else
                {
                    dispatcherTransportVars[i].setValue(value);
                }
            }
        }
    }

    /**
     * Set the setUserCapabilityCache parameter for the BiBus header
     * 
     * @param biBusHeader BiBus Header
     * @param eBiBusHeader document containing the current bus header
     */
    public static void setUserCapabilityCache(BiBusHeader biBusHeader, AtomElement eBiBusHeader)
    {
        AtomElement eUserCapabilityCache = null;
        if (eBiBusHeader == null)
        {
            eUserCapabilityCache = null;
        }
        else
        {
            eUserCapabilityCache = eBiBusHeader.getElementIgnoreNamespace("userCapabilityCache");
        }
        AtomElement eUserCapabilities = null;
        if (eUserCapabilityCache == null)
        {
            eUserCapabilities = null;
        }
        else
        {
            eUserCapabilities = eUserCapabilityCache.getElementIgnoreNamespace("userCapabilities");
        }

        AtomElement[] eItems = null;
        if (eUserCapabilities == null)
        {
            eItems = null;
        }
        else
        {
            eItems = eUserCapabilities.getElementsIgnoreNamespace(FragmentUtils.STR_ITEM);
        }
        // The cache, including its signature, is created only when at least one capability item
        // exists; a lone signature is dropped.
        if ((eItems != null) && (eItems.length != 0))
        {
            UserCapabilityCache userCapabilityCache = new UserCapabilityCache();
            biBusHeader.setUserCapabilityCache(userCapabilityCache);
            UserCapabilityEnum[] userCapabilities = new UserCapabilityEnum[eItems.length];
            userCapabilityCache.setUserCapabilities(userCapabilities);
            for (int i = 0; i < eItems.length; i++)
            {
                String value = eItems[i].getText();
                // Each item's text must name a UserCapabilityEnum value; fromString rejects
                // unknown text.
                userCapabilities[i] = UserCapabilityEnum.fromString(value);
            }

            AtomElement eSignature = null;
            if (eUserCapabilityCache == null)
            {
                eSignature = null;
            }
            else
            {
                eSignature = eUserCapabilityCache.getElementIgnoreNamespace("signature");
            }
            if (eSignature != null)
            {
                String signature = eSignature.getText();
                if (signature != null && signature.length() > 0)
                {
                    // The signature is carried as Base64 text in the header and stored as raw
                    // bytes.
                    byte[] bytes = Base64.decode(signature);
                    userCapabilityCache.setSignature(bytes);
                }
            }
        }
    }

    /**
     * Get a valid userPreferenceVar
     * 
     * @param biBusHeader BiBusHeader with preferences
     * @param sPreferenceName preference to retrieve
     * @return value of the parameter, if the value is not found, null is returned
     */
    public static String getUserPreference(BiBusHeader biBusHeader, String sPreferenceName)
    {
        if (biBusHeader != null)
        {
            UserPreferenceVar[] preferences = biBusHeader.getUserPreferenceVars();
            if (preferences != null)
            {
                for (int i = 0; i < preferences.length; i++)
                {
                    // sPreferenceName must be non-null; names are compared case-sensitively and
                    // the first match wins.
                    if (sPreferenceName.equals(preferences[i].getName()))
                    {
                        return preferences[i].getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Obtain a parameter from a fragment using the right hierarchy. First it tries the request parameters, next the
     * environment and finally it tries the transient parameters. When no value is found it uses the default value
     * 
     * @param stageContext contextual information containing the parameters
     * @param sName name of the parameter to get
     * @param sDefault default value if no parameter can be found
     * @return String the context parameters
     */
    public static String getFragmentStringParameter(StageContext stageContext, String sName, String sDefault)
    {
        // Lookup order is request parameters, then environment, then transient parameters; an
        // empty string found earlier stops the search.
        String sResult = stageContext.getRequestParameters().getValue(sName);
        if (sResult == null)
        {
            sResult = stageContext.getEnv().getParameter(sName);
            if (sResult == null)
            {
                // The default applies only at the transient stage, through StringUtils.getString.
                sResult = StringUtils.getString(stageContext.getTransientParams().getValue(sName), sDefault);
            }
        }

        return sResult;
    }

    /**
     * Get the int parameter from the stage context
     * 
     * @param stageContext context holding the parameters to query
     * @param sName name of the parameter to retrieve
     * @param nDefault default value if the parameter isn't present
     * @return int value of the parameter
     */
    public static int getFragmentIntParameter(StageContext stageContext, String sName, int nDefault)
    {
        // A null default is passed so that absence reaches getInt and nDefault is used.
        String sResult = FragmentUtils.getFragmentStringParameter(stageContext, sName, null);
        return StringUtils.getInt(sResult, nDefault);
    }

}
