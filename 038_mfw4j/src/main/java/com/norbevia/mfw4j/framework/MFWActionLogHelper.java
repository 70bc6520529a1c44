/*
 * Writes XML records of gateway actions into a caller-supplied MFWXMLDump: gateway creation and
 * closing, cluster and object queries, metadata source and property value lookups, child object
 * searches and CRN ID resolution. Most public writers open an element named after the action, tag
 * it with a thread id from GetThreadId and the gateway id, and describe the target object by a
 * path from BuildIDPath. When the caller's flag asks for it, they then add the results. Results go
 * through GetXMLRepresentationForResultSet, which recurses through GetXMLRepresentationForNode,
 * and that in turn re-enters GetXMLRepresentationForCluster for clusters linked to project nodes.
 * The class holds no state of its own and each call appends to the dump in order, so the open and
 * close calls inside each method must keep the order shown to pair up.
 */
package com.norbevia.mfw4j.framework;

import com.norbevia.ccl4j.util.CCLXMLUtils;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.norbevia.mfw4j.utilities.MFWXMLDump;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Every member is static, so no instance is needed; the only shared data read are the MFWModelRes
 * and MFWModel singletons.
 */
public class MFWActionLogHelper {
	// object query types
	public final static short ObjectQueryType_queryTypeXPath = 0;
	/**
	 * With the XPath code above, these are the queryType codes for
	 * GetXMLRepresentationForObjectQueryResultSet, whose switch maps 0, 1 and 3 to the matching
	 * QUERY_TYPE_* string written as the queryType attribute.
	 */
	public final static short ObjectQueryType_queryTypeRidName = 1;
	public final static short ObjectQueryType_queryTypeAllChildren = 3;
	public final static String QUERY_TYPE_XPATH = "xPath";
	public final static String QUERY_TYPE_RIDNAME = "ridName";
	public final static String QUERY_TYPE_ALL_CHILDREN = "allChildren";
	public final static String QUERY_TYPE = "queryType";

	// API names
	public final static String GATEWAY_CLOSE = "gatewayclose"; 
	/**
	 * Element names for the action records; QUERY_PROPERTY and QUERY_PROPERTIES are the only
	 * apiName values GetXMLRepresentationForPropertyValueQuery accepts.
	 */
	public final static String CLUSTER_QUERY = "clusterQuery";
	public final static String OBJECT_QUERY = "objectQuery";
	public final static String GATEWAYCONNECTION = "gatewayconnection";
	public final static String GET_PROPERTY_VALUE = "getPropertyValue";
	public final static String FIND_CHILD_OBJECTS = "findChildObjects";
	public final static String QUERY_PROPERTY = "queryProperty";
	public final static String QUERY_PROPERTIES = "queryProperties";
	public final static String METADATASOURCE_QUERY = "mfwMetadataSourceQuery";
	
	// attribute names
	public final static String API_TYPE = "apiType";
	/**
	 * STRING, BOOLEAN and ENUM are not element names but the text written inside the apiType
	 * element for each property value type.
	 */
	public final static String STRING = "string";
	public final static String BOOLEAN = "boolean";
	public final static String ENUM = "enum";
	public final static String OBJECT = "object";
	public final static String RID = "rid";
	public final static String VALUE = "value";
	public final static String CHILD_OBJ_NAME = "childObjName";
	public final static String PROP_NAME = "propName";
	public final static String PROP_VALUE = "propValue";
	public final static String THREAD_ID = "threadid";
	public final static String GATEWAY_ID = "gatewayid";
	public final static String RESULT_SET = "resultSet";
	public final static String METADATASOURCE = "metadatasource";
	public final static String RESOLVE_CRN_ID = "resolveCrnID";
	public final static String CRNID = "crnId";

	// property query value types
	public final static short PropertyQueryType_string = 0;
	/**
	 * With the string code above, these value types map 0, 1 and 2 to the STRING, BOOLEAN and ENUM
	 * texts; any other value leaves the apiType element empty.
	 */
	public final static short PropertyQueryType_boolean = 1;
	public final static short PropertyQueryType_enum = 2;
	
	
	/**
	 * The id is the thread name with the Thread object's hash code appended and no separator, so a
	 * thread named main with hash 12345 gives main12345.
	 */
	private static String GetThreadId()
	{
        return Thread.currentThread().getName()+Thread.currentThread().hashCode();       
	}
	
	/**
	 * Writes a metadatasource element whose type attribute comes from the source, with the
	 * connectInfo, scopes and signons lists inside it.
	 */
	public static void GetXMLRepresentationForMetadataSource(MFWMetadataSource aMetadataSrc, MFWXMLDump xmlRepresentation)
	{
		xmlRepresentation.addElement(METADATASOURCE, 0);
		xmlRepresentation.addAttribute("type", aMetadataSrc.getType());
		xmlRepresentation.endElement(false);

		getXMLRepresentationForMetadataSourceEntries(aMetadataSrc, xmlRepresentation);

		xmlRepresentation.addElement(METADATASOURCE, 2);
	}
	
	/**
	 * Writes three lists of name/value pairs, for connection info, scopes and signons, in that
	 * fixed order. Each key comes from the map's keySet and its value is fetched by key through
	 * the matching getter and written with toString, so every value must be non-null. Pair order
	 * follows each map's iteration order.
	 */
	private static void getXMLRepresentationForMetadataSourceEntries(MFWMetadataSource aMetadataSrc, MFWXMLDump xmlRepresentation)
	{
		Iterator theIt;
		String theElem;		

		xmlRepresentation.addElement("connectInfo", 1);
		theIt = aMetadataSrc.getConnectionInfo().keySet().iterator();
		while (theIt.hasNext()) 
		{
			theElem = (String) theIt.next();
			xmlRepresentation.addElement("pair", 1);
			xmlRepresentation.addElement("name", 1);
			xmlRepresentation.addText(theElem);
			xmlRepresentation.addElement("name", 2);
			xmlRepresentation.addElement("value", 1);
			xmlRepresentation.addText(aMetadataSrc.getConnectionItem(theElem).toString());
			xmlRepresentation.addElement("value", 2);
			xmlRepresentation.addElement("pair", 2);
		}
		xmlRepresentation.addElement("connectInfo", 2);			
	
		theIt = aMetadataSrc.getScopeInfo().keySet().iterator();
		xmlRepresentation.addElement("scopes", 1);
		while (theIt.hasNext()) 
		{
			theElem = (String) theIt.next();
			xmlRepresentation.addElement("pair", 1);
			xmlRepresentation.addElement("name", 1);
			xmlRepresentation.addText(theElem);
			xmlRepresentation.addElement("name", 2);
			xmlRepresentation.addElement("value", 1);
			xmlRepresentation.addText(aMetadataSrc.getScope(theElem).toString());
			xmlRepresentation.addElement("value", 2);
			xmlRepresentation.addElement("pair", 2);
		}
		xmlRepresentation.addElement("scopes", 2);			

		theIt = aMetadataSrc.getSignonInfo().keySet().iterator();
		xmlRepresentation.addElement("signons", 1);
		while (theIt.hasNext()) 
		{
			theElem = (String) theIt.next();
			xmlRepresentation.addElement("pair", 1);
			xmlRepresentation.addElement("name", 1);
			xmlRepresentation.addText(theElem);
			xmlRepresentation.addElement("name", 2);
			xmlRepresentation.addElement("value", 1);
			xmlRepresentation.addText(aMetadataSrc.getSignon(theElem).toString());
			xmlRepresentation.addElement("value", 2);
			xmlRepresentation.addElement("pair", 2);
		}
		xmlRepresentation.addElement("signons", 2);				
	}
	
	/**
	 * Writes a single gatewayclose element carrying only the calling thread's id and the gateway
	 * id: the tag is opened with mode 0, both attributes are added, the start tag is ended and the
	 * element is closed with no content between.
	 */
	public static void GetXMLRepresentationForGatewayDeletion(String gatewayID, MFWXMLDump xmlRepr)
	{
		xmlRepr.addElement(GATEWAY_CLOSE, 0);
		String threadID = GetThreadId();
		xmlRepr.addAttribute(THREAD_ID, threadID);
		xmlRepr.addAttribute(GATEWAY_ID, gatewayID);
		xmlRepr.endElement(false);
		xmlRepr.addElement(GATEWAY_CLOSE, 2);
	}
		
	/**
	 * Records a gateway connection attempt with thread id, source type, gateway id and both
	 * locales as attributes, an empty userName attribute, and a uid attribute only when the
	 * context holds a passport. The source's connection, scope and signon pairs follow inside this
	 * element, without the metadatasource wrapper that GetXMLRepresentationForMetadataSource adds.
	 */
	public static void GetXMLRepresentationForGatewayCreation(  String gatewayID,
			   													MFWRequestContext aContext,
			   													MFWMetadataSource aMetadataSrc,						
			   													String failureReason,
			   													MFWXMLDump xmlRepresentation)
	{
		xmlRepresentation.addElement(GATEWAYCONNECTION, 0);
		// Builds the same name-plus-hashCode id that GetThreadId returns.
		String threadID = Thread.currentThread().getName()+Thread.currentThread().hashCode();
		xmlRepresentation.addAttribute(THREAD_ID, threadID);
		xmlRepresentation.addAttribute("type", aMetadataSrc.getType());
		xmlRepresentation.addAttribute(GATEWAY_ID, gatewayID);
		xmlRepresentation.addAttribute("productLocale", aContext.getProductLocale());
		xmlRepresentation.addAttribute("contentLocale", aContext.getContentLocale());
		xmlRepresentation.addAttribute("userName", "");
		// The passport is logged only as a CRC32 checksum
		if (aContext.getUserPassport() != null)
		{
			// getBytes uses the platform default charset, so one passport gives the same uid only
			// under the same charset; the checksum is an unsigned 32-bit value held in a long and
			// written in decimal.
			CRC32 myCRC = new CRC32();
			myCRC.update(aContext.getUserPassport().getBytes());
			xmlRepresentation.addAttribute("uid", Long.toString(myCRC.getValue()));
		}
		xmlRepresentation.endElement(false);
		// A null or empty failureReason writes no FAILURE element; the text is written as given,
		// without the xmlEncode step the result-set methods apply.
		if ((failureReason != null) && (!"".equals(failureReason)))
		{
			xmlRepresentation.addElement("FAILURE", 1);
			xmlRepresentation.addText(failureReason);
			xmlRepresentation.addElement("FAILURE", 2);
		}		
		// Add metadata source entries
		getXMLRepresentationForMetadataSourceEntries(aMetadataSrc, xmlRepresentation);		
		xmlRepresentation.addElement(GATEWAYCONNECTION, 2);
	}
	
	/**
	 * Wraps the tree under the cluster's root node in a cluster element.
	 * GetXMLRepresentationForNode calls back here for each cluster linked to a project node, so
	 * linked clusters appear in the same dump after the project's element.
	 */
	public static void GetXMLRepresentationForCluster(MFWCluster cluster, MFWXMLDump xmlRepr)
	{
		xmlRepr.addElement("cluster",1);
		MFWNode node = cluster.getRootNode();
		GetXMLRepresentationForNode(node, xmlRepr);
		xmlRepr.addElement("cluster", 2);
	}	
   
	/**
	 * Records an object query: thread and gateway ids, an object element with the query type and
	 * the start node's ID path, then the query expression unless the type is allChildren, and the
	 * result set when dumpResultNodes is true. vResultNodes and failureReason are read only in
	 * that last step.
	 */
	public static void GetXMLRepresentationForObjectQueryResultSet(short 		queryType,
																   String 		expression,
																   int			queryDepth,	
																   MFWGateway	gateway,
																   MFWNodeHandle node,
																   MFWNodeHandle[] vResultNodes, 
																   String failureReason,
																   boolean		dumpResultNodes,
																   MFWXMLDump xmlRepresentation)
	{
		xmlRepresentation.addElement(OBJECT_QUERY, 0);
		String threadID = GetThreadId();        
		xmlRepresentation.addAttribute(THREAD_ID, threadID);		
		xmlRepresentation.addAttribute(GATEWAY_ID, gateway.getID());
		xmlRepresentation.endElement(false);
		xmlRepresentation.addElement(OBJECT, 0);
		// A queryType other than 0, 1 or 3 adds no queryType attribute, and the start tag is still
		// ended below.
		switch (queryType)
		{
			case ObjectQueryType_queryTypeXPath:
				xmlRepresentation.addAttribute(QUERY_TYPE, QUERY_TYPE_XPATH);			
				break;
			case ObjectQueryType_queryTypeRidName:
				xmlRepresentation.addAttribute(QUERY_TYPE, QUERY_TYPE_RIDNAME);
				break;
			case ObjectQueryType_queryTypeAllChildren:
				xmlRepresentation.addAttribute(QUERY_TYPE, QUERY_TYPE_ALL_CHILDREN);
				break;
		}
		xmlRepresentation.endElement(false);		
		MFWNodeHandle handle = node;
		// The handle is cast to MFWNode, so the caller must pass a node object rather than another
		// MFWNodeHandle implementation.
		BuildIDPath((MFWNode)handle, xmlRepresentation);
		xmlRepresentation.addElement(OBJECT, 2);
		// Only put in the query expression if it isn't an "allChildren" query
		if (queryType != ObjectQueryType_queryTypeAllChildren)
		{
			// A negative queryDepth means no depth attribute: depth 2 gives a queryExpression
			// start tag with depth 2 and the expression as its text, while -1 opens the plain
			// element with the same text.
			if (queryDepth >= 0)
			{
				xmlRepresentation.addElement("queryExpression", 0);
				xmlRepresentation.addAttribute("depth", queryDepth);	
				xmlRepresentation.endElement(false);
			}
			else
				xmlRepresentation.addElement("queryExpression", 1);				
			xmlRepresentation.addText(expression);
			xmlRepresentation.addElement("queryExpression", 2);
		}
		// Without dumpResultNodes the record holds only the request, not what it returned.
		if (dumpResultNodes)
			GetXMLRepresentationForResultSet(vResultNodes, failureReason, xmlRepresentation);
		xmlRepresentation.addElement(OBJECT_QUERY, 2);
	}
	
	/**
	 * Writes a resultSet element. With at least one node, each node is wrapped in a result element
	 * and written through GetXMLRepresentationForNode, and failureReason is ignored. With a null
	 * or empty array the XML-encoded failure text becomes the element's text, and if that is also
	 * null or empty the element stays empty.
	 */
	public static void GetXMLRepresentationForResultSet(MFWNodeHandle[] vResultNodes, String failureReason, MFWXMLDump xmlRepresentation)
	{
		xmlRepresentation.addElement(RESULT_SET, 1);
		if( (vResultNodes != null) && (vResultNodes.length > 0) )
		{
			for (int i = 0; i < vResultNodes.length; i++)
			{	 
				xmlRepresentation.addElement("result", 1);
				GetXMLRepresentationForNode((MFWNode)vResultNodes[i], xmlRepresentation);
				xmlRepresentation.addElement("result", 2);
			}
		}
		else
		{
			if ( (failureReason != null) && (! "".equals(failureReason)) )
			{
				StringBuffer outString = new StringBuffer();
				// The failure text is not XML-encoded yet
				CCLXMLUtils.xmlEncode(failureReason, outString);
				xmlRepresentation.addText(outString.toString());
			}
		}
		xmlRepresentation.addElement(RESULT_SET, 2);
	}
	
	/**
	 * Like GetXMLRepresentationForResultSet, but each handle is written by
	 * GetXMLRepresentationForHandleID as an element holding only its ID value, with no result
	 * wrapper; the gateway is passed through because it supplies that value.
	 */
	public static void GetXMLRepresentationForCRNIDResultSet(MFWNodeHandle[] vResultNodes, MFWGateway gateway, String failureReason, MFWXMLDump xmlRepresentation)
	{
		xmlRepresentation.addElement(RESULT_SET, 1);
		if( (vResultNodes != null) && (vResultNodes.length > 0) )
		{
			for (int i = 0; i < vResultNodes.length; i++)
			{	 
				GetXMLRepresentationForHandleID(vResultNodes[i], gateway, xmlRepresentation);
			}
		}
		else
		{
			if ( (failureReason != null) && (! "".equals(failureReason)) )
			{
				StringBuffer outString = new StringBuffer();
				// The failure text is not XML-encoded yet
				CCLXMLUtils.xmlEncode(failureReason, outString);
				xmlRepresentation.addText(outString.toString());
			}
		}
		xmlRepresentation.addElement(RESULT_SET, 2);
	}
	
	/**
	 * Records a CRN ID resolution: thread and gateway ids, the crnId text as given, then, when
	 * dumpResultNodes is true, the ID-only result set from GetXMLRepresentationForCRNIDResultSet.
	 */
	public static void GetXMLRepresentationForCrnIdResolutionResultSet(String crnId,
			                                   										MFWGateway gateway,
			                                   										MFWNodeHandle[] vResultNodes, 
			                                   										String failureReason,
			                                   										boolean dumpResultNodes,
			                                   										MFWXMLDump xmlRepresentation)
	{
		xmlRepresentation.addElement(MFWActionLogHelper.RESOLVE_CRN_ID, 0);
		String threadID = GetThreadId();
		xmlRepresentation.addAttribute(MFWActionLogHelper.THREAD_ID, threadID);
		xmlRepresentation.addAttribute(MFWActionLogHelper.GATEWAY_ID, gateway.getID());
		xmlRepresentation.endElement(false);
		xmlRepresentation.addElement(MFWActionLogHelper.CRNID, 1);
		xmlRepresentation.addText(crnId);
		xmlRepresentation.addElement(MFWActionLogHelper.CRNID, 2);			
		if (dumpResultNodes)
			GetXMLRepresentationForCRNIDResultSet(vResultNodes, gateway, failureReason, xmlRepresentation);
		xmlRepresentation.addElement(MFWActionLogHelper.RESOLVE_CRN_ID, 2);
	}
	
	/**
	 * Writes an element named after the handle's name, holding one ID element whose text is the
	 * handle's ID property as the gateway reports it; the ID resource number is looked up by name
	 * on every call.
	 */
	public static void GetXMLRepresentationForHandleID(MFWNodeHandle aHandle, MFWGateway gateway, MFWXMLDump xmlRepresentation)
	{
		String objectType = aHandle.getName();
		xmlRepresentation.addElement(objectType, 1);
		xmlRepresentation.addElement("ID", 1);
		short rid = MFWModelRes.getInstance().getResourceID( "ID" );
		String id = gateway.getObjectPropertyValue(aHandle, rid);
		xmlRepresentation.addText(id);
		xmlRepresentation.addElement("ID", 2);
		xmlRepresentation.addElement(objectType, 2);
	}
	
    /**
     * Writes the ID path as text inside whatever element the caller has opened; an empty path, as
     * returned for a null node, adds nothing.
     */
    private static void BuildIDPath(MFWNode handle, MFWXMLDump dump)
    {
        // first find all the parents of the bit that we've found.
        String idPath = BuildIDPath(handle);

        if(idPath != null && idPath.length() > 0)
        {
            dump.addText(idPath);
        }
    }

    /**
     * Builds a path from the top of the model down to node by walking parents upward, collecting
     * one step per node and joining the steps in reverse. A node whose parent object is the model
     * root gives its bare name and ends the walk. A node whose type has an ID child gives an ID
     * predicate and also ends the walk, so the path is anchored at the nearest object with an ID.
     * Any other node gives name[index], its 0-based position among the parent's same-named values
     * or child objects, and the walk moves up to the parent.
     */
    protected static String BuildIDPath(MFWNode node) 
    {
    	MFWModelRes gModelRes = MFWModelRes.getInstance();
    	
    	ArrayList<String> vNames = new ArrayList<>();
    	MFWNode pCurrNode = node;
    	
    	// Example: property c under object b, whose type has no ID child, under top-level object
    	// a; if c's value is the first of its parent's c values and b is the second b, the steps
    	// collected are c[0], b[1], a and the loop below joins them as /a/b[1]/c[0].
    	while (pCurrNode != null)
    	{
    		StringBuffer identificationString = new StringBuffer();
    		MFWNodeObject pParent = null;
    		
    		// A node directly under the root object is named as is, without an index, and pParent
    		// stays null so the loop ends after this step.
    		if (pCurrNode.getParentObject().getInfo() == MFWModel.getInstance().getRootObjInfo())
    		{
    			// Don't specify it in the query
    			identificationString.setLength(0);
    			identificationString.append(pCurrNode.getName());
    		}
    		else
    		{
		    	// The assertion states that any node below the top level has a parent, and the
		    	// cast requires that parent to be an MFWNodeObject.
		    	pParent = (MFWNodeObject)pCurrNode.getParent();
		    	MFWException.ASSERT(pParent != null, "Expecting a valid parent node");
				// The test is on the node's type info, not on whether an ID value is set; a type
				// with an ID child but no value gives the bare name instead, and the walk still
				// stops.
				if ( pCurrNode.getInfo().findChildInfo(gModelRes.RID_ID) != null )
				{
					MFWNodeObject no = (MFWNodeObject)pCurrNode;
					String id = no.getPropertyValue(gModelRes.RID_ID);
					if(id != null)
					{
						identificationString.setLength(0);
						identificationString.append("/*[ID='");
						// The id is XML-escaped first, and any apostrophe left afterwards becomes
						// &apos; so it cannot end the quoted literal early.
						String encoded = MFWStringHelper.escapeXMLChars(id);
						id = encoded.replaceAll("'", "&apos;");
						
						// If the id exists then use the ID = value.
						identificationString.append(id);
						identificationString.append("']");
					}
					else
					{
						// fall back to the name.
						identificationString.setLength(0);
						identificationString.append(no.getName());
					}
					
					// Clearing pParent stops the walk here, so nodes above an object with an ID
					// add nothing to the path.
					pParent = null;
				}
				else
				{			
					// index stays 0 when the parent has no value list for a property; indexOf
					// gives -1 when the value or node is not in the parent's list, and that -1
					// goes into the step as is.
					int index = 0;
					if ( pCurrNode.isProperty() ) 
					{
						// perform index lookup of the property value.
						List<String> vPropVals = pParent.getPropertyValues(pCurrNode.getNameRID());
						// For a property, the position is that of its value among the parent's
						// values of the same name; when two values are equal, indexOf finds the
						// first, so both get the same index.
						if(vPropVals != null)
							index = vPropVals.indexOf(((MFWNodeProperty)pCurrNode).getValue());
					}
					else 
					{
						// perform index lookup of the child object
						List<MFWNode> vObjs= pParent.getObjectNodes(pCurrNode.getNameRID());
						index = vObjs.indexOf(pCurrNode);
						// index is 0 based
					}
					
					identificationString.setLength(0);
					identificationString.append(pCurrNode.getName());
					
					// append the index to the current identification string
					identificationString.append("[");			
					identificationString.append(Integer.toString(index));
					identificationString.append("]");	
				}
    		}
    		
			vNames.add(identificationString.toString());
			
			// In the root-level and ID cases pParent is null here, which ends the loop.
			pCurrNode = pParent;
    	}
    	
    	// now, all we need to do is go through the vector back to front to get the IDPath.
    	StringBuffer idPath = new StringBuffer();
    	
    	// Steps were collected from node upward, so they are read back to front, each prefixed
    	// with a slash; an empty list gives an empty string.
    	int idx = vNames.size()-1;
    	while(idx >= 0)
    	{
    		idPath.append("/");
    		idPath.append(vNames.get(idx));
    		--idx;
    	}

    	return idPath.toString();
    }
	
	/**
	 * Records a cluster query: thread and gateway ids, a query element holding the query text with
	 * a depth attribute only when queryDepth is 0 or more, and the result set when dumpResultNodes
	 * is true.
	 */
	public static void GetXMLRepresentationForQueryResultResultSet(	String clusterQuery, 
																	int queryDepth,
																	MFWGateway gateway,																	
																	MFWNodeHandle[] vResultNodes, 
																	String failureReason,
																	boolean dumpResultNodes,
																	MFWXMLDump xmlRepresentation)
	{
		xmlRepresentation.addElement(CLUSTER_QUERY, 0);
		String threadID = GetThreadId();        
		xmlRepresentation.addAttribute(THREAD_ID, threadID);
		xmlRepresentation.addAttribute(GATEWAY_ID, gateway.getID());
		xmlRepresentation.endElement(false);
		// Query should have "depth" if depth specified
		if (queryDepth >= 0)
		{
			xmlRepresentation.addElement("query", 0);
			xmlRepresentation.addAttribute("depth", queryDepth);	
			xmlRepresentation.endElement(false);
		}
		else
			xmlRepresentation.addElement("query", 1);							
		// Only the cluster query text uses the two-argument addText; the other texts here go
		// through the one-argument form.
		xmlRepresentation.addText(clusterQuery, true);
		xmlRepresentation.addElement("query", 2);	
		if (dumpResultNodes)
			GetXMLRepresentationForResultSet(vResultNodes, failureReason, xmlRepresentation);
		xmlRepresentation.addElement(CLUSTER_QUERY, 2);
	}
	
	/**
	 * Writes one node and, for object nodes, its whole subtree by recursion. The node type picks
	 * the form: a property becomes an element with its XML-encoded value, or an empty element when
	 * the value is null or empty; an object becomes an element enclosing its children in list
	 * order; a link becomes a single element carrying its query path. Other node types write
	 * nothing for the node itself.
	 */
	public static void GetXMLRepresentationForNode(MFWNode node, MFWXMLDump xmlRepr)
	{      
		switch (node.getInfo().getNodeType())
		{
			// property node
			case MFWInfo.NODE_TYPE_PROPERTY:
			{
				MFWNodeProperty prop = (MFWNodeProperty)node;
				if ( (prop.getValue() != null) && (! "".equals(prop.getValue())) )
				{
		            xmlRepr.addElement(node.getName(), 1);
		            StringBuffer sEscapedValue = new StringBuffer();
		            CCLXMLUtils.xmlEncode(prop.getValue(), sEscapedValue);
					xmlRepr.addText(sEscapedValue.toString());
		            // The property element is closed with mode 3, the only place that mode is used
		            // in this class.
		            xmlRepr.addElement( node.getName(), 3 );
				}
				else
					xmlRepr.addEmptyElement(prop.getName());
	            break;
			}

			// object node
	          case MFWInfo.NODE_TYPE_OBJECT:
	         {
	        	xmlRepr.addElement(node.getName(), 1);
	        	MFWNodeObject pObj = (MFWNodeObject)node;
	            List<MFWNode> vChildren = pObj.getChildNodes();
	            for (MFWNode aNode : vChildren)
	            {
		             GetXMLRepresentationForNode(aNode, xmlRepr);
	            }
	          xmlRepr.addElement(node.getName() , 2 );
	          break;
	         }

			// link node
			case MFWInfo.NODE_TYPE_LINK:
			{          
				MFWNodeLink pLink = (MFWNodeLink)node;
				xmlRepr.addElement(node.getName(), 0);
				String sQPath = pLink.getQuerySpec().getXPathQuery();
				xmlRepr.addAttribute("queryPath", sQPath);
				// endElement(true) is used here, unlike the endElement(false) elsewhere, and no
				// closing call follows, so the link element gets no content.
				xmlRepr.endElement(true);
				break;  
			}
		}
    
		// A project node is followed by every cluster linked to its cluster, each written as its
		// own cluster element after the project element closes; the cast requires a project node
		// to be an MFWNodeObject.
		if ( node.getNameRID() == MFWModelRes.getInstance().RID_project )
		{
			MFWNodeObject objNode = (MFWNodeObject)node;
			 
			List<MFWCluster> vLinkedClusters = objNode.getCluster().getAllLinkedClusters();     
			 
			for(int idx = 0; idx < vLinkedClusters.size(); ++idx)
			{
				MFWCluster pCluster = vLinkedClusters.get(idx);
				GetXMLRepresentationForCluster( pCluster, xmlRepr); 
			}
		}
	}
	
	/**
	 * Same output as GetXMLRepresentationForNode; the handle must be an MFWNode for the cast.
	 */
	public static void GetXMLRepresentationForHandle(MFWNodeHandle aHandle, MFWXMLDump xmlRepr)
	{      
		GetXMLRepresentationForNode((MFWNode)aHandle, xmlRepr);
	}
	
	/**
	 * Records a metadata source query: thread and gateway ids, an object element with the node's
	 * ID path, and the full source description when dumpSource is true; source is read only in
	 * that case.
	 */
	public static void GetXMLRepresentationForMetadataSourceQuery(	MFWGateway gateway,   
																	MFWNodeHandle node,
																	MFWMetadataSource source,
																	MFWXMLDump xmlRepresentation, 
																	boolean dumpSource)
	{
		xmlRepresentation.addElement(METADATASOURCE_QUERY, 0);
		String threadID = GetThreadId();        
		xmlRepresentation.addAttribute(THREAD_ID, threadID);
		xmlRepresentation.addAttribute(GATEWAY_ID, gateway.getID());
		xmlRepresentation.endElement(false);
		xmlRepresentation.addElement(OBJECT, 1);
		MFWNodeHandle handle = node;
		BuildIDPath((MFWNode)handle, xmlRepresentation);
		xmlRepresentation.addElement(OBJECT, 2);		
		if (dumpSource)
			GetXMLRepresentationForMetadataSource(source, xmlRepresentation);
		xmlRepresentation.addElement(METADATASOURCE_QUERY, 2);
	}
	
	/**
	 * Records a queryProperty or queryProperties call under an element named by apiName: ids, the
	 * object path, the property name in a rid element, and the value type as text in apiType.
	 */
	public static void GetXMLRepresentationForPropertyValueQuery(	String apiName, 
																	MFWGateway gateway,																	   
																	MFWNodeHandle handle,
																	String propName, 
																	short valueType,
																	MFWXMLDump xmlRepresentation, 
																	List<String> values,
																	String failureReason, 
																	boolean dumpValue)
	{
		// apiName is written directly as the name of the element that opens and closes the record,
		// so the assertion holds it to the two names.
		MFWException.ASSERT( (QUERY_PROPERTY.equals(apiName)) || (QUERY_PROPERTIES.equals(apiName)), 
							 "API name must be either 'queryProperty' or 'queryProperties'");

		xmlRepresentation.addElement(apiName, 0);
		String threadID = GetThreadId();        
		xmlRepresentation.addAttribute(THREAD_ID, threadID);
		xmlRepresentation.addAttribute(GATEWAY_ID, gateway.getID());
		xmlRepresentation.endElement(false);
		xmlRepresentation.addElement(OBJECT, 1);
		BuildIDPath((MFWNode)handle, xmlRepresentation);
		xmlRepresentation.addElement(OBJECT, 2);
		xmlRepresentation.addElement(RID, 1);
		xmlRepresentation.addText(propName);
		xmlRepresentation.addElement(RID, 2);
		xmlRepresentation.addElement(API_TYPE, 1);
		
		switch (valueType)
		{
			case PropertyQueryType_string:
				xmlRepresentation.addText(STRING);
				break;
				
			case PropertyQueryType_boolean:
				xmlRepresentation.addText(BOOLEAN);
				break;
				
			case PropertyQueryType_enum:
				xmlRepresentation.addText(ENUM);
				break;
		}	
		
		xmlRepresentation.addElement(API_TYPE, 2);
		// Values are written only when the list is non-null and dumpValue is set. A non-empty
		// failureReason then replaces them with one value element holding that reason; otherwise
		// each value gets its own value element in list order. A null list writes nothing, even
		// with a failure reason.
		if ( (values != null) && (dumpValue) )
		{
			if( (failureReason != null) && (failureReason.length() > 0) )
			{
				xmlRepresentation.addElement(VALUE, 1);
				xmlRepresentation.addText(failureReason);
				xmlRepresentation.addElement(VALUE, 2);
			}
			else
			{
				for (String aVal : values)
				{
					xmlRepresentation.addElement(VALUE, 1);
					xmlRepresentation.addText(aVal);
					xmlRepresentation.addElement(VALUE, 2);
				}
			}
		}
		xmlRepresentation.addElement(apiName, 2);
	}
		
	/**
	 * Records a findChildObjects call: ids, the start object's path, then the child object name,
	 * property name and property value texts as given, and the result set when fullActionLogs is
	 * true.
	 */
	public static void GetXMLRepresentationForFindChildObjectsResultSet(String method,
																	  MFWGateway gateway,
																	  MFWNodeHandle node,
																	  String childObjName, 
																	  String propName, 
																	  String propValue,
																	  MFWNodeHandle[] resultNodes,
																	  String failureReason,
																	  boolean fullActionLogs,
																	  MFWXMLDump xmlRepresentation)
	{
		xmlRepresentation.addElement(FIND_CHILD_OBJECTS, 0);
		String threadID = GetThreadId();        
		xmlRepresentation.addAttribute(THREAD_ID, threadID);
		xmlRepresentation.addAttribute(GATEWAY_ID, gateway.getID());
		xmlRepresentation.endElement(false);
		xmlRepresentation.addElement(OBJECT, 1);
		MFWNodeHandle handle = node;
		BuildIDPath((MFWNode)handle, xmlRepresentation);
		xmlRepresentation.addElement(OBJECT, 2);
		xmlRepresentation.addElement(CHILD_OBJ_NAME, 1);
		xmlRepresentation.addText(childObjName);
		xmlRepresentation.addElement(CHILD_OBJ_NAME, 2);
		xmlRepresentation.addElement(PROP_NAME, 1);
		xmlRepresentation.addText(propName);
		xmlRepresentation.addElement(PROP_NAME, 2);
		xmlRepresentation.addElement(PROP_VALUE, 1);
		xmlRepresentation.addText(propValue);
		xmlRepresentation.addElement(PROP_VALUE, 2);
		if (fullActionLogs)
			GetXMLRepresentationForResultSet(resultNodes, failureReason, xmlRepresentation);
		xmlRepresentation.addElement(FIND_CHILD_OBJECTS, 2);	
	}
	
	/**
	 * Records a getPropertyValue call: ids and the object's path, and, when fullActionLogs is
	 * true, one value element holding failureReason if it is non-empty and result otherwise.
	 */
	public static void GetXMLRepresentationForValueQuery(MFWGateway gateway,
			MFWNodeHandle handle,
			MFWXMLDump xmlRepresentation, 
			String result,
			String failureReason,
			boolean fullActionLogs)
	{
	xmlRepresentation.addElement(GET_PROPERTY_VALUE, 0);
	String threadID = GetThreadId();        
	xmlRepresentation.addAttribute(THREAD_ID, threadID);
	xmlRepresentation.addAttribute(GATEWAY_ID, gateway.getID());
	xmlRepresentation.endElement(false);
	xmlRepresentation.addElement(OBJECT, 1);
	BuildIDPath((MFWNode)handle, xmlRepresentation);
	xmlRepresentation.addElement(OBJECT, 2);
	if (fullActionLogs)
	{
		xmlRepresentation.addElement(VALUE, 1);    
		if ( (failureReason != null) && (failureReason.length() > 0) )            	
			xmlRepresentation.addText(failureReason);
		else
			xmlRepresentation.addText(result);
		xmlRepresentation.addElement(VALUE, 2);
	}
	xmlRepresentation.addElement(GET_PROPERTY_VALUE, 2);
}		
}
