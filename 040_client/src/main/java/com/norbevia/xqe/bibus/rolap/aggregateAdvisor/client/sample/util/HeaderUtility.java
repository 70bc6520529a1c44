package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.sample.util;

import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.ConversationContext;
import com.norbevia.developer.schemas.bibus._3.Dispatcher_Type;
import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.developer.schemas.bibus._3.FormFieldVar;
import com.norbevia.developer.schemas.bibus._3.FormatEnum;
import com.norbevia.developer.schemas.bibus._3.HdrSession;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Tracking;
import com.norbevia.developer.schemas.bibus._3.UserPreferenceVar;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.AggregateAdvisorClient;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACMessageKeys;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACRuntimeException;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.util.BiBusHeaderUtility;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * Utility class for CM BiBusHeader manipulation
 */

public class HeaderUtility {
    /**
     * The protocol and host separator: ://
     */
    private static final String PROTOCOL_HOST_SEPARATOR = "://";

    /**
     * The localhost name: localhost
     */
    private static final String LOCALHOST = "localhost";

    /**
     * The FORM field var size
     */
    private static final int FORM_FIELD_VAR_SIZE = 3;

    /**
     * Method to create a BIBus Header containing the logon information
     *
     * @param camNamespace The CAM namespace
     * @param camUser The user
     * @param camPassword The password
     * @param productLocale The product locale
     * @return The BiBusHeader
     */
    private static BiBusHeader createBiBusHeader(String camNamespace, String camUser, String camPassword, String productLocale) {
        BiBusHeader       biBusHeader = new BiBusHeader();
        CAM               cam = new CAM();

        //determine if we are calling a normal logon or a logonAs
        if ((camNamespace != null) && (camNamespace.length() > 0) && (camUser != null) && (camUser.length() > 0)) {

            cam.setAction("logonAs");

            //set up logon parameters using session wrapper
            HdrSession hdrSession = new HdrSession();
            FormFieldVar[] vars = new FormFieldVar[FORM_FIELD_VAR_SIZE];
            vars[0] = new FormFieldVar();
            vars[0].setName("CAMNamespace");
            vars[0].setValue(camNamespace);
            vars[0].setFormat(FormatEnum.not_encrypted);

            vars[1] = new FormFieldVar();
            vars[1].setName("CAMUsername");
            vars[1].setValue(camUser);
            vars[1].setFormat(FormatEnum.not_encrypted);

            vars[2] = new FormFieldVar();
            vars[2].setName("CAMPassword");
            // An empty or null password leaves the value unset, but the CAMPassword field is still
            // sent.
            if ((camPassword != null) && (camPassword.length() > 0)) {
                vars[2].setValue(camPassword);
            }
            vars[2].setFormat(FormatEnum.not_encrypted);

            hdrSession.setFormFieldVars(vars);
            biBusHeader.setHdrSession(hdrSession);
        } else {
            //no credentials were passed in
            cam.setAction("logon");
        }

        biBusHeader.setCAM(cam);
        // Skipped silently when the locale is null or empty.
        setUserPreference(biBusHeader, "productLocale", productLocale);
        return biBusHeader;
    }

    /**
     * Add a user preference to the BiBusHeader
     *
     * @param biBusHeader the biBusHeader
     * @param varName the pref's name
     * @param varValue  the pref's value
     */
    private static void setUserPreference(BiBusHeader biBusHeader, String varName, String varValue) {
        // Null or empty name or value leaves the header untouched.
        if (biBusHeader == null || varName == null || varName.length() == 0 ||
                        varValue == null || varValue.length() == 0) {
            return;
        }

        UserPreferenceVar[] vars = biBusHeader.getUserPreferenceVars();
        List<UserPreferenceVar> newList;
        if (vars == null) {
            newList = new ArrayList<UserPreferenceVar>();
        }
        else {
            // Copied into an ArrayList because the list from Arrays.asList cannot have elements
            // removed.
            newList = new ArrayList<UserPreferenceVar>(Arrays.asList(vars));
        }

        boolean addUserPref = true;
        for (Iterator<UserPreferenceVar> ii = newList.iterator(); ii.hasNext(); ) {
            UserPreferenceVar anUserPref = ii.next();

            // An existing entry with the same name and value makes this a no-op; a differing value
            // is removed and replaced. Only the first same-named entry is checked once a removal
            // happens.
            if (anUserPref.getName().equals(varName) ) {
                if (anUserPref.getValue().equals(varValue) ) {
                    addUserPref = false;
                }
                else {
                    ii.remove();
                    break;
                }
            }
        }

        // The array is rebuilt only when something changed; the header's original array is never
        // modified in place.
        if (addUserPref) {
            newList.add(new UserPreferenceVar(varName, varValue));
            vars = new UserPreferenceVar[newList.size()];
            newList.toArray(vars);
            biBusHeader.setUserPreferenceVars(vars);
        }
    }

    /**
     * Method to get the BiBusHeader with the right dispatcher guid
     *
     * @param dispatcherURL the dispatcher URL
     * @param camNamespace the CAM namespace
     * @param camUser  the username
     * @param camPassword the password
     * @param productLocale the product locale
     * @return BiBusHeader
     */
    public static BiBusHeader getBiBusHeader(URL dispatcherURL, String camNamespace, String camUser, String camPassword, String productLocale) {
        BiBusHeader biBusHeader = null;

        try {

            biBusHeader = createBiBusHeader(camNamespace, camUser, camPassword, productLocale);

            ContentManagerService_ServiceLocator cmServiceLocator
                = new ContentManagerService_ServiceLocator();
            ContentManagerService_PortType cmService = cmServiceLocator.getcontentManagerService(dispatcherURL);
            ((Stub) cmService).setHeader(
                BiBusHeaderUtility.BI_BUS_HEADER_QNAME.getNamespaceURI(),
                BiBusHeaderUtility.BI_BUS_HEADER_QNAME.getLocalPart(),
                biBusHeader);
            ((Stub) cmService)._setProperty("sendMultiRefs", Boolean.FALSE);

            // Dummy query to obtain the response BiBusHeader from CM
            SearchPathMultipleObject searchPathMultipleObject = new SearchPathMultipleObject("~");
            PropEnum[] props = new PropEnum[1];
            props[0] = PropEnum.defaultName;
            QueryOptions queryOptions = new QueryOptions();
            queryOptions.setSchemaInfo(false);
            queryOptions.setPermission("read");
            queryOptions.setMaxObjects(BigInteger.ZERO);
            queryOptions.setSkipObjects(BigInteger.ZERO);
            queryOptions.setDataEncoding(EncodingEnum.base64);
            queryOptions.setMaxDataBytes(BigInteger.ZERO);
            queryOptions.setSkipDataBytes(BigInteger.ZERO);

            // The query asks for zero objects and zero data bytes; it is made only for the
            // response header CM sends back.
            cmService.query(searchPathMultipleObject, props, null, queryOptions);
            SOAPHeaderElement soapHeaderElementResponse
                = ((org.apache.axis.client.Stub) cmService).getResponseHeader(
                    BiBusHeaderUtility.BI_BUS_HEADER_QNAME.getNamespaceURI(),
                    BiBusHeaderUtility.BI_BUS_HEADER_QNAME.getLocalPart());

            // If CM returns no header, the request header built above is kept and still gets the
            // dispatcher tracking.
            if (soapHeaderElementResponse != null) {
                biBusHeader = (BiBusHeader) soapHeaderElementResponse.getObjectValue(BiBusHeader.class);
            }

            // This must follow the header replacement above, otherwise the tracking would be set
            // on the header that gets discarded.
            setDispatcherGuidInBiBusHeader(dispatcherURL, biBusHeader, cmService);

        } catch (Exception e) {

            AggregateAdvisorClient.getLogger().log(Level.SEVERE,
                            String.format("Failed to get the BiBusHeader from CM: URL=%s, namespace=%s, user=%s",
                                            dispatcherURL, camNamespace, camUser),
                            e);
            // Every failure, including one in the dispatcher lookup, is logged with URL, namespace
            // and user (never the password) and rethrown as a runtime exception.
            throw AACRuntimeException.wrap(AACMessageKeys.GEN_FailedToQueryCM, e);
        }

        return biBusHeader;
    }

    /**
     * Set the dispatcher GUID in the BiBus header
     *
     * @param dispatcherURL The bus URL of the targeted dispatcher
     * @param biBusHeader The BiBusHeader to to set the dispatcher id in.
     * @param cmService The CM service
     * @exception Exception An exception occured while getting the dispatcher bus ID
     *                      from CM
     */
    private static void setDispatcherGuidInBiBusHeader(URL dispatcherURL, BiBusHeader biBusHeader, ContentManagerService_PortType cmService) throws Exception {
        // Get the guid of the dispatcher from its node id
        String nodeID = getDispatcherGuidFromCM(dispatcherURL, cmService);

        // Add the guid to the BiBusHeader
        ConversationContext conversationContext = new ConversationContext();
        conversationContext.setNodeID(nodeID);
        Tracking tracking = new Tracking();
        tracking.setConversationContext(conversationContext);
        biBusHeader.setTracking(tracking);
    }

    /**
     * Get the GUID of the dispatcher from its node id
     *
     * @param dispatcherURL The bus URL of the targeted dispatcher
     * @param cmService The CM service
     * @return String with the GUID of the dispatcher
     * @exception Exception An exception occured while getting the dispatcher bus ID
     *                      from CM
     */
    private static String getDispatcherGuidFromCM(URL dispatcherURL, ContentManagerService_PortType cmService) throws Exception {
        String dispatcherURI = dispatcherURL.toString();

        AggregateAdvisorClient.getLogger().log(Level.FINE, String.format("Getting guid of dispatcher \"%s\" from CM", dispatcherURI));

        // Get Dispatcher GUID
        NodeID dispatcherNodeID = NodeID.getNodeID(dispatcherURI);

        InetAddress dispatcherInetAddress = null;
        String dispatcherHostFromNodeID = dispatcherNodeID.getHost();
        // A "localhost" URL is resolved to this machine's real address, since CM stores dispatcher
        // paths with real host names and would never match "localhost".
        if (LOCALHOST.equalsIgnoreCase(dispatcherHostFromNodeID)) {
            dispatcherInetAddress = InetAddress.getLocalHost();
        } else {
            dispatcherInetAddress = dispatcherNodeID.getHostInetAddress();
        }
        String dispatcherHostName = dispatcherInetAddress.getHostName();
        String dispatcherCanonicalHostName = dispatcherInetAddress.getCanonicalHostName();
        String dispatcherHostAddress = dispatcherInetAddress.getHostAddress();

        int dispatcherPort = dispatcherNodeID.getPort();
        String dispatcherContext =  dispatcherNodeID.getContext();

        String dispatcherHostNamePortContext = dispatcherHostName + ":" + dispatcherPort + dispatcherContext;
        String dispatcherCanonicalHostNamePortContext = dispatcherCanonicalHostName + ":" + dispatcherPort + dispatcherContext;
        String dispatcherHostAddressPortContext = dispatcherHostAddress + ":" + dispatcherPort + dispatcherContext;

        AggregateAdvisorClient.getLogger().log(Level.FINE,
            String.format("Searching for dispatcherPath containing \"%s\" or \"%s\" or \"%s\"",
                            dispatcherHostNamePortContext, dispatcherCanonicalHostNamePortContext, dispatcherHostAddressPortContext));
        SearchPathMultipleObject searchPathMultipleObject = new SearchPathMultipleObject("/configuration/descendant::dispatcher");

        PropEnum[] props = new PropEnum[2];
        props[0] = PropEnum.dispatcherPath;
        props[1] = PropEnum.dispatcherID;

        // Lists every dispatcher under the configuration with only its path and ID, which are the
        // two properties read below.
        BaseClass[] query_resp = cmService.query(searchPathMultipleObject, props, null, null);

        String dispatcherGuid = null;

        // The first matching dispatcher wins; later ones are not examined.
        for ( BaseClass baseClass : query_resp ) {
            if (baseClass instanceof Dispatcher_Type) {
                Dispatcher_Type dispatcherType = (Dispatcher_Type) baseClass;
                String currentDispatcherPath = dispatcherType.getDispatcherPath().getValue();

                AggregateAdvisorClient.getLogger().log(Level.FINE,
                                String.format("Processing dispatcherPath \"%s\"", currentDispatcherPath));

                // When the path has no "://", indexOf gives -1 and the sum is 2, so the first two
                // characters are dropped and the comparison simply fails rather than throwing.
                int indexOfHostPortContext = currentDispatcherPath.indexOf(PROTOCOL_HOST_SEPARATOR) + PROTOCOL_HOST_SEPARATOR.length();
                String currentDispatcherHostPortContext = currentDispatcherPath.substring(indexOfHostPortContext);
                // The dispatcher is matched against three spellings of its host (plain name,
                // canonical name, IP address), each followed by port and context, because CM may
                // store any of them; e.g. "host:9300/p2pd". Matching ignores case.
                if (currentDispatcherHostPortContext.equalsIgnoreCase(dispatcherHostNamePortContext)
                                || currentDispatcherHostPortContext.equalsIgnoreCase(dispatcherCanonicalHostNamePortContext)
                                || currentDispatcherHostPortContext.equalsIgnoreCase(dispatcherHostAddressPortContext)) {
                    dispatcherGuid = dispatcherType.getDispatcherID().getValue().get_value();
                    break;
                }
            }
        }

        AggregateAdvisorClient.getLogger().log(Level.FINE,
                        String.format("Returning guid of dispatcher \"%s\": %s", dispatcherURI, dispatcherGuid));

        // Returns null when no dispatcher path matches; that null is then set as the node ID.
        return dispatcherGuid;
    }
}
