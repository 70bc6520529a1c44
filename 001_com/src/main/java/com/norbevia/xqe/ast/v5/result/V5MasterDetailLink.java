/*
 * Represents a master-detail link in the query tree, built from an XML element that may hold only
 * masterContext and detailContext child elements. capture rejects any attribute, then for each
 * child asks the environment's node factory for a node, attaches it and lets it capture its own
 * element. Afterwards, referencesDetailQRD scans the attached detail-context children, and
 * V5QueryResultDefinition.referencesDetailQRD calls it by name. The provider link object lives in
 * the node's property map under PROPERTY_MDPROVIDER_LINK.
 */
package com.norbevia.xqe.ast.v5.result;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5MasterDetailLink extends V5QueryNode {
	
	public static final String NODE_TYPE_NAME = "V5MasterDetailLink";
	public static final String V5_NODE_NAME = "masterDetailLink";
	private static final String MASTER_CONTEXT = "masterContext";
	private static final String DETAIL_CONTEXT = "detailContext";
    public static final String PROPERTY_MDPROVIDER_LINK = "MDProviderLink";
    public static final String PROPERTY_LINK_PROCESSED = "linkProcessed";
    public static final String PROPERTY_PARAMETER_PARENT_LINK_REPROCESSED = "parameterParentLinkReProcessed";
    public static final String PROPERTY_DETAIL_FILTER_CREATED = "detailMDFilterCreated";
	public static final String PROPERTY_UPDATE_REQUIRED = "updateRequired";		
	public static final String PROPERTY_SINGLE_QUERY = "singleQuery";
	public static final String PROPERTY_SINGLE_DATAITEM = "singleDataItem";
	 
	public int getType() {
		return V5NodeTypeEnum.MASTERDETAILLINK;
	}

	public String getNodeTypeName(){
		return NODE_TYPE_NAME;
	}
	
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException{
		XQENodeFactory factory = env.getNodeFactory();
	    // Any attribute at all is an error, and only the first attribute's name is reported.
	    if (inputNode.attributeCount() > 0) {
	    	Attribute att = inputNode.attribute(0); 
	        String attname = att.getName();
	    	throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
	    }
	    List children = inputNode.elements();
	    int size = children.size();
	    for (int i=0; i<size; i++) {
	    	Element child = (Element)children.get(i);
		    String childname = child.getName();
		    // Names are checked before the factory is asked, so one unknown element fails the
		    // whole capture instead of being skipped.
		    if (!(childname.equals(MASTER_CONTEXT) || childname.equals(DETAIL_CONTEXT))) {
		    	throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());		    	
		    }
			// The node is attached before its own capture runs, so it is already in the tree while
			// it reads its element. A null from the factory drops that element with no error.
			V5QueryNode node = factory.createV5Node(childname);
			if (node != null) {
				addChild(node);
				node.capture(env, child);
			}		    
	    }
	}

    /**
     * Returns true if a detail context of this link references the given detail QRD.
     * @param qrdName name of the detail QRD
     */
    public boolean referencesDetailQRD (String qrdName)
    {
    	// Returns false when there are no children. Master contexts and other children are passed
    	// over by the type check, and the loop stops at the first detail context that matches.
    	boolean result = false;
    	Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while (childIterator.hasNext()) {
            IXQEQueryNode child = childIterator.next();
            if (child.getType() == V5NodeTypeEnum.DETAILCONTEXT) {
                if (((V5DetailContext)child).referencesDetailQRD(qrdName))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Reads back the object stored by setMDProviderLink, cast to MasterDetailLink.
     */
    public MasterDetailLink getMDProviderLink() {
        return (MasterDetailLink)getPropertyValue(PROPERTY_MDPROVIDER_LINK);
    }
    
    public void setMDProviderLink(MasterDetailLink link) {
    	setPropertyValue(PROPERTY_MDPROVIDER_LINK, link);
    }
}
