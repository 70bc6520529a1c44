package com.norbevia.xqebifw.adminconsole.server;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.QName;

public class QueryServerGroupCMCommand extends ContentManagerCommand
{
    // Item names.
    private static final String               SERVERGROUP      = "serverGroup";
    private static final String               DISPATCHERPATH   = "dispatcherPath";
    public static final String                DISPATCHERDEFAULTNAME =
                                                                       "defaultName";
    private static final String               DISPATCHERID     = "dispatcherID";
    public static final String                CUBENAME         = "name";

    private static final String               BUS_PROP_ENUM    = "bus:propEnum";
    private static final String               ITEM             = "item";
    
    /**
     * Content Manager search path that selects the dispatchers whose properties are returned.
     */
    private String serverGroupSearchPath = null;

    protected static final QName              BUS_QUERY        = new QName(
                                                                       "query",
                                                                       BUS_NAMESPACE);

    private static final QName                BUS_QUERYRESPONSE =
                                                                new QName(
                                                                       "queryResponse",
                                                                       BUS_NAMESPACE);
    // Hashtable to store the dispatcher defaultName => serverGroup
    private Map<String, String> dispatcherToServerGroupMap = new HashMap<String, String>();
    
    // Hashtable to store the dispatcher defaultName => dispatcherID
    private Map<String, String> dispatcherNameToIDMap = new HashMap<String, String>();
    
    // Hashtable to store the dispatcher defaultName => dispatcherPath
    private Map<String, String> dispatcherNameToPathMap = new HashMap<String, String>();
    
    public QueryServerGroupCMCommand(String searchPath) {
        this.serverGroupSearchPath = searchPath;
    }

    /**
     * This method does the work of creating the xml for the query request for
     * the server groups and dispatchers.
     * 
     * @param bodyElement
     *            Enclosure for the xml element.
     * @throws CommandExecutionException
     */
    protected void executeImpl(Element bodyElement)
            throws CommandExecutionException
    {
        // The Query request
        Element queryElement = bodyElement.addElement(BUS_QUERY);

        // Search for the serverGroup
        Element searchElement = queryElement.addElement("search");
        searchElement.addAttribute(SOAPEnvelope.XSI_TYPE,
                SOAPEnvelope.XSD_STRING);
        searchElement.addText(this.serverGroupSearchPath);

        // List the properties to return.
        Element propertiesElement = queryElement.addElement("properties");
        propertiesElement.addAttribute(SOAPEnvelope.XSI_TYPE,
                BIBusEnvelope.SOAP_ENC_ARRAY);
        // The array type declares 2 entries while four property items are added below.
        propertiesElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
                BUS_PROP_ENUM + "[2]");

        // Return all of the server groups in the model
        Element itemElementServerGroup = propertiesElement.addElement(ITEM);
        itemElementServerGroup.addAttribute(SOAPEnvelope.XSI_TYPE,
                BUS_PROP_ENUM);
        itemElementServerGroup.addText(SERVERGROUP);

        // Return all of the dispatcher names within a server group.
        Element itemElementDispatcherName = propertiesElement.addElement(ITEM);
        itemElementDispatcherName.addAttribute(SOAPEnvelope.XSI_TYPE,
                BUS_PROP_ENUM);
        itemElementDispatcherName.addText(DISPATCHERDEFAULTNAME);
        
        // Return all of the dispatcher id within a server group.
        Element itemElementDispatcherID = propertiesElement.addElement(ITEM);
        itemElementDispatcherID.addAttribute(SOAPEnvelope.XSI_TYPE,
                BUS_PROP_ENUM);
        itemElementDispatcherID.addText(DISPATCHERID);
        
        // Return all of the dispatcher path within a server group.
        Element itemElementDispatcherPath = propertiesElement.addElement(ITEM);
        itemElementDispatcherPath.addAttribute(SOAPEnvelope.XSI_TYPE,
                BUS_PROP_ENUM);
        itemElementDispatcherPath.addText(DISPATCHERPATH);

        // Attaches the session and request ids under the runtimeInfo header.
        addSessionRequestIds("runtimeInfo");

    }

    /**
     * This method parses out the query response.
     * 
     * @param bodyElement
     *            The query response element.
     * @throws CommandExecutionException
     */
    protected void handleResponseImpl(Element bodyElement)
            throws CommandExecutionException
    {
        Element queryResponse = bodyElement.element(BUS_QUERYRESPONSE);

        if (queryResponse != null)
        {
            Element resultElement = queryResponse.element("queryResult");
            if (resultElement != null)
            {
                // Each child of queryResult is one object, and its children are the properties
                // requested above.
                List<Element> itemElements = resultElement.elements();

                Iterator<Element> iiterator = itemElements.iterator();
                // for each query result item
                while (iiterator.hasNext())
                {
                    Element itemElement = iiterator.next();
                    // Get the server group and dispatcher names out of each
                    // search result.
                    List<Element> serverGroupOrDispatcherPathList = itemElement.elements();
                    // Reset for every result item, so a property missing from an item is stored as
                    // null in the maps.
                    String serverGroup = null;
                    String dispatcherDefaultName = null;
                    String dispatcherID = null;
                    String dispatcherPath = null;

                    for (int j = 0; j < serverGroupOrDispatcherPathList.size(); j++)
                    {
                        Element serverGroupOrDispatcherElement = serverGroupOrDispatcherPathList.get(j);
                        List<Element> valueList = serverGroupOrDispatcherElement.elements();

                        if (serverGroupOrDispatcherElement.getName().equals(
                                SERVERGROUP))
                        {
                            // A missing or blank server group is reported as "Default Server
                            // Group" so that every dispatcher gets a group name.
                            if(valueList.size() > 0)
                            {
                                Iterator<Element> vIter = valueList.iterator();
                                // If the property holds several values, the last non-blank one
                                // wins.
                                while (vIter.hasNext()) 
                                {
                                    Element value = vIter.next();
                                    String result = value.getTextTrim();
                                    if (result == null || result.equals(""))
                                    {
                                        result = "Default Server Group";
                                    }
                                    serverGroup = result;
                                }
                            } 
                            else
                            {
                                serverGroup = "Default Server Group";
                            }
                        }
                        else if(serverGroupOrDispatcherElement.getName().equals(
                            DISPATCHERDEFAULTNAME))
                        {
                            // As with the server group, only the last value is kept; with no
                            // values the name stays null and the entries below are stored under a
                            // null key.
                            Iterator<Element> vIter = valueList.iterator();
                            while (vIter.hasNext())
                            {
                                Element value = vIter.next();
                                String result = value.getTextTrim();
                                dispatcherDefaultName = result;
                            }
                        }
                        else if(serverGroupOrDispatcherElement.getName().equals(
                            DISPATCHERID))
                        {
                            Iterator<Element> vIter = valueList.iterator();
                            while (vIter.hasNext())
                            {
                                Element value = vIter.next();
                                String result = value.getTextTrim();
                                dispatcherID = result;
                            }
                        }
                        else if(serverGroupOrDispatcherElement.getName().equals(
                            DISPATCHERPATH))
                        {
                            Iterator<Element> vIter = valueList.iterator();
                            while (vIter.hasNext())
                            {
                                Element value = vIter.next();
                                String result = value.getTextTrim();
                                dispatcherPath = result;
                            }
                        }
                    }
                    // All three maps share the same key, so the lookups line up for each
                    // dispatcher.
                    addDispatcherToServerGroupEntry(dispatcherDefaultName, serverGroup);
                    
                    addDispatcherNameToIDEntry(dispatcherDefaultName, dispatcherID);
                    
                    addDispatcherNameToPathEntry(dispatcherDefaultName, dispatcherPath);
                    
                }
            }
        }
    }

    /**
     * This method is used by the handleResponseImpl method to add the
     * dispatcher default name and server group to the appropriate map.
     * @param dispatcherDefaultName The defaultName of the dispatcher.
     * @param serverGroup The name of the server group.
     */
    private void addDispatcherToServerGroupEntry(String dispatcherDefaultName, String serverGroup)
    {
       dispatcherToServerGroupMap.put(dispatcherDefaultName, serverGroup);
       
    }
    /**
     * This method is used by the handleResponseImpl method to add the
     * dispatcher default name and dispatcher id to the appropriate map.
     * @param dispatcher The defaultName of the dispatcher .
     * @param dispatcherID The id of the dispatcher.
     */
    private void addDispatcherNameToIDEntry(String dispatcher, String dispatcherID)
    {
        dispatcherNameToIDMap.put(dispatcher, dispatcherID);
    }
    
    /**
     * Returns a map of dispatcher defaultNames and the server groups associated with them
     * @return dispatcherToServerGroupMap The map that contains the dispatcher defaultNames
     * and the server groups associated with them
     */
    public Map<String, String> getDispatcherDefaultNameToServerGroupMap()
    {
        // Returns the live map rather than a copy, so callers see and can change the command's
        // state.
        return this.dispatcherToServerGroupMap;
    }
    
    /**
     * This method is used by the handleResponseImpl method to add the
     * dispatcher default name and dispatcher path to the appropriate map.
     * @param dispatcherName The defaultName of the dispatcher.
     * @param dispatcherPath The path to the dispatcher.
     */
    private void addDispatcherNameToPathEntry(String dispatcherName, String dispatcherPath)
    {
        dispatcherNameToPathMap.put(dispatcherName, dispatcherPath);
    }
    
    /**
     * Returns a map of dispatcher defaultNames and the dispatcher ids associated with them
     * @return dispatcherNameToIDMap The map that contains the dispatcher defaultNames
     * and the dispatcher ids associated with them
     */
    public Map<String, String> getDispatcherDefaultNameToIDMap()
    {
        return this.dispatcherNameToIDMap;
    }
    
    /**
     * Returns a map of dispatcher defaultNames and the dispatcher paths associated with them
     * @return dispatcherNameToPathMap The map that contains the dispatcher defaultNames
     * and the dispatcher paths associated with them
     */
    public Map<String, String> getDispatcherDefaultNameToPathMap()
    {
        return this.dispatcherNameToPathMap;
    }
}
