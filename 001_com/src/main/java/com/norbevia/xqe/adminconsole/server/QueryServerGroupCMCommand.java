/*
 * Builds a content manager "query" request for the serverGroup and dispatcherPath properties of
 * objects under a search path. It then turns the queryResponse into a map from dispatcher path to
 * server group name. executeImpl fills the request body, and handleResponseImpl fills the map,
 * which getDispatcherToServerGroupMap exposes once the response has been handled. The map is an
 * instance field, so each handled response adds to the same map.
 */
package com.norbevia.xqe.adminconsole.server;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.QName;

public class QueryServerGroupCMCommand extends ContentManagerCommand {
	
	private static final String SERVERGROUP = "serverGroup";
	private static final String DISPATCHERPATH = "dispatcherPath";
	private static final String BUS_PROP_ENUM = "bus:propEnum";
	private static final String ITEM = "item";
	
	private String serverGroupSearchPath = null;
	
	//For "query" and "queryResponse" dom handling
    protected static final QName BUS_QUERY = new QName("query", BUS_NAMESPACE);
	private static final QName BUS_QUERYRESPONSE = new QName("queryResponse", BUS_NAMESPACE);
	
	// contains the map of DispatcherPath to ServerGroup Names
	private Map<String, String> dispatcherToServerGroupMap = new HashMap<String, String>();
	
    public QueryServerGroupCMCommand(String searchPath) {
    	this.serverGroupSearchPath = searchPath;
    }

	@Override
    protected void executeImpl(Element bodyElement)
        throws CommandExecutionException
    {    		
		Element queryElement = bodyElement.addElement(BUS_QUERY); 
		
		Element searchElement = queryElement.addElement("search");
 		searchElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
 		searchElement.addText(serverGroupSearchPath);
  		
  		//add serverGroup and dispatcherPath
  		Element propertiesElement = queryElement.addElement("properties");
  		propertiesElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.SOAP_ENC_ARRAY);
  		// The "[2]" array size matches the two property items added just below.
  		propertiesElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BUS_PROP_ENUM + "[2]");
  		
  		Element itemElementServerGroup = propertiesElement.addElement(ITEM);
  		itemElementServerGroup.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_PROP_ENUM);
  		itemElementServerGroup.addText(SERVERGROUP);
  		
  		Element itemElementDispatcherPath = propertiesElement.addElement(ITEM);
  		itemElementDispatcherPath.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_PROP_ENUM);
  		itemElementDispatcherPath.addText(DISPATCHERPATH);
  		
  		addSessionRequestIds("runtimeInfo");
  		          
    }
 
  
  	protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
  		Element queryResponse = bodyElement.element(BUS_QUERYRESPONSE);
  		if(queryResponse != null) {
  			Element resultElement = queryResponse.element("queryResult");
  			if (resultElement != null) {
	  			// Each child of queryResult is one object, its children are property elements, and
	  			// their children hold the values.
	  			List<Element> itemElements = resultElement.elements();
	  			for (Element itemElement : itemElements) {
	  				List<Element> serverGroupOrDispatcherPathList = itemElement.elements();
	  				String serverGroup = null;
	  				String dispatcherPath = null;
	  				for (int j = 0; j < serverGroupOrDispatcherPathList.size(); j++) {
	  					Element serverGroupOrDispatcherPathElement = serverGroupOrDispatcherPathList.get(j);
	  					List<Element> valueList = serverGroupOrDispatcherPathElement.elements();
	  					// When serverGroup has several value children the last one wins, and a
	  					// blank value or no value child both become "Default Server Group".
	  					if (serverGroupOrDispatcherPathElement.getName().equals(SERVERGROUP)) {
	  						if(valueList.size() > 0){
		  						for (int k = 0; k < valueList.size(); k++) {
		  							Element value = valueList.get(k);
		  							String result = value.getTextTrim();
		  							// an empty server group means the default one
		  						    if(result == null || result.equals("")){
		  						    	result = "Default Server Group";
		  						    }
		  						  serverGroup = result;
		  						}
	  						} else {
	  							serverGroup = "Default Server Group";
	  						}
	  					    
	  					}	
	  					else if (serverGroupOrDispatcherPathElement.getName().equals(DISPATCHERPATH)) {
	  						// The last dispatcherPath value wins, and if the property is absent
	  						// dispatcherPath stays null.
	  						for (int k = 0; k < valueList.size(); k++) {
	  							Element value = valueList.get(k);
	  							String result = value.getTextTrim();
	  							dispatcherPath = result;
	  						}
	  					}	  					
	  				}
	  				// An entry is added for every object even when a property was missing, and a
	  				// repeated dispatcher path overwrites the earlier server group.
	  				addDispatcherToServerGroupEntry(dispatcherPath, serverGroup);
	  			}
  			}
  		}  
  	}
  	
  	private void addDispatcherToServerGroupEntry(String dispPath, String serverGroup) {
  		dispatcherToServerGroupMap.put(dispPath, serverGroup);
  	}
  	
  	/**
  	 * Returns the field itself, so callers see later additions.
  	 */
  	public Map<String, String> getDispatcherToServerGroupMap() {
  		return dispatcherToServerGroupMap;
  	}
  	

}
