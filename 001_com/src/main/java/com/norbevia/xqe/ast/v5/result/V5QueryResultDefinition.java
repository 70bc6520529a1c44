/*
 * Models a named query result definition that points at a query in the enclosing query set and
 * owns edges and master-detail links. capture reads the allowed attributes and builds child nodes
 * through the node factory. The children may come through wrapper elements (edges,
 * masterDetailLinks) or stand directly as "V5Edge" and "V5MasterDetailLink" elements. It then
 * checks that rowset descendants have unique names. Later steps resolve the referenced query
 * through the query set ancestor, may swap it for a clone, and keep flags in the node's property
 * map.
 */
package com.norbevia.xqe.ast.v5.result;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5QueryResultDefinition extends V5QueryNode {
	
	public static final String NODE_TYPE_NAME = "V5QueryResultDefinition";
	public static final String V5_NODE_NAME = "queryResultDefinition";
	public static final String PROP_STRING_NAME = "name";
	public static final String PROP_STRING_REF_QUERY = "refQuery";
	public static final String PROP_STRING_ORIG_REF_QUERY = "originalRefQuery";
	public static final String PROP_STRING_SHAPE = "shape";
	public static final String PROP_STRING_CROSSTAB = "crosstab";
    private static final String PROP_EXECUTION_SUPPORTED = "executionSupported";
    private static final String EDGES = "edges";
    private static final String MASTER_DETAIL_LINKS = "masterDetailLinks";
    private static final String PROP_REFERENCES_WALKED = "referencesWalked";
    public static final String PROP_TOPNROWS = "topNRows";
    public static final String PROP_IS_DETAILQUERY = "isDetailQuery";
    
    //for query feedback
    private Set<String> queryFeedbacks = null;
	    
	public int getType() {
		return V5NodeTypeEnum.QUERYRESULTDEFINITION;
	}

	public String getNodeTypeName(){
		return NODE_TYPE_NAME;
	}
	
	public void capture(PlanningEnvironment env, Element inputNode) 
		throws V5InvalidAttributeException, V5InvalidElementException 
	{
		// In spec-format mode, unknown attributes throw. Otherwise they are ignored.
		boolean readV5SpecFormat = env.isReadV5SpecFormat();
		XQENodeFactory factory = env.getNodeFactory();
    
	    int size = inputNode.attributeCount();
	    for (int i=0; i<size; i++) 
	    {
	    	Attribute att = inputNode.attribute(i);
	    	String attname  = att.getName();
	        // Five attribute names, topNRows included, are kept as string properties. Every other
	        // name is dropped, or rejected when spec-format reading is on.
	        if (attname.equals(PROP_STRING_NAME) ||
	            attname.equals(PROP_STRING_REF_QUERY) ||
	            attname.equals(PROP_STRING_SHAPE) ||
	            attname.equals(PROP_TOPNROWS) ||
	            attname.equals(PROP_STRING_ORIG_REF_QUERY))
	        	setStringPropertyValue(attname, att.getValue());
			else if (readV5SpecFormat)
				throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());  
	    }
	    
	    List children = inputNode.elements();
	    size = children.size();
	    for (int i=0; i<size; i++) 
	    {
	    	Element child = (Element)children.get(i);
		    String childname = child.getName();
		    // For wrapper elements, each grandchild name goes straight to the factory without
		    // being checked against a list. A null node skips that grandchild.
		    if (childname.equals(EDGES) || childname.equals(MASTER_DETAIL_LINKS))
		    {
		    	List grandchildren = child.elements();
		    	int gsize = grandchildren.size();
		    	for (int j=0; j<gsize; j++)
		    	{
		    		Element grandchild = (Element)grandchildren.get(j);
		    		String grandchildname = grandchild.getName();
		    		V5QueryNode node = factory.createV5Node(grandchildname);
			
		    		if (node != null)
		    		{
		    			addChild(node);
		    			node.capture(env, grandchild);
		    		}
		        
		    	}
		    } 
		    else if (childname.equals("V5Edge") || childname.equals(V5MasterDetailLink.NODE_TYPE_NAME) )
		    {
			    V5QueryNode node = factory.createV5Node(childname);
			    if (node != null)
			    {
			    	addChild(node);
			    	node.capture(env, child);
			    }
		    }
		    else
		    {
		    	// Any other child element aborts capture.
		    	throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());   
		    }
	    }

	    // Runs last because it inspects the whole descendant subtree that the loops above built.
	    validateRowsetNames();
	}
	
	public String getRefQueryProperty() {
		return (String)getPropertyValue(PROP_STRING_REF_QUERY);
	}
	
	public void setRefQueryProperty(String name) {
		setPropertyValue(PROP_STRING_REF_QUERY, name);
	}

	public String getOriginalRefQueryProperty() {
		return (String)getPropertyValue(PROP_STRING_ORIG_REF_QUERY);
	}
	
	public void setOriginalRefQueryProperty(String name) {
		setPropertyValue(PROP_STRING_ORIG_REF_QUERY, name);
	}

	public String getShapeProperty() {
		return (String)getPropertyValue(PROP_STRING_SHAPE);
	}
	
	public void setShapeProperty(String name) {
		setPropertyValue(PROP_STRING_SHAPE, name);
	}


	public void setExecutionSupported(boolean isExecutionSupported)
    {
        setPropertyValue(PROP_EXECUTION_SUPPORTED, isExecutionSupported);
    }
    
    public boolean isExecutionSupported ()
    {
        // An unset flag counts as supported, so the result is true until
        // setExecutionSupported(false) has been called.
        Boolean isExecutionSupport = (Boolean)getPropertyValue(PROP_EXECUTION_SUPPORTED);
        if (isExecutionSupport != null)
            return isExecutionSupport.booleanValue();
        else
            return true;
    }

	public V5Query getV5Query() {
		// Requires a query set ancestor. The query is looked up by the current refQuery value, so
		// it changes when setRefQueryProperty is called.
		V5QuerySet querySet = (V5QuerySet)getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		return querySet.getV5Query(getRefQueryProperty());
	}

	public String getName() {
        return (String) getPropertyValue(PROP_STRING_NAME);
	}
	
    /**
     * see if this V5QRD references a specific master detail QRD
     * Node.  If so, return true.
     * @param v5QueryResultDefinition
     */
    public boolean referencesDetailQRD (V5QueryResultDefinition v5QueryResultDefinition)
    {
        // Matching is by name. The method returns true as soon as one master-detail link child
        // reports a detail context that references the given QRD's name.
        boolean result = false;
        String qrdName = v5QueryResultDefinition.getName();
        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while (childIterator.hasNext()) {
            IXQEQueryNode child = childIterator.next();
            if (child.getType() == V5NodeTypeEnum.MASTERDETAILLINK) {
                if (((V5MasterDetailLink)child).referencesDetailQRD(qrdName))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;    
    }
    
    public void setReferencesWalked()
    {
    	this.setPropertyValue(PROP_REFERENCES_WALKED, Boolean.TRUE);    	
    }
    
    public boolean referencesWalked()
    {
    	// Reports the mark stored by setReferencesWalked.
    	return (this.getBooleanPropertyValue(PROP_REFERENCES_WALKED) == Boolean.TRUE);
    }
    
    /**
     * Throws if two rowset descendants of this qrd share the same name.
     */
    private void validateRowsetNames() {
    	// Value sets, group headers and group footers share one name space. For example, a value
    	// set and a group footer both named "Totals" throw V5_NonUniqueRowsetName with "Totals"
    	// and this QRD's name.
    	HashSet<String> rowSetNames = new HashSet<String>();
    	int[] nodeTypes = {V5NodeTypeEnum.VALUESET, V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER};
    	IXQEQueryNode[] descendants = getDescendantsOfTypes(nodeTypes, false);
    	for (IXQEQueryNode child: descendants) { 
    		String rowsetName =  (String)child.getPropertyValue(PROP_STRING_NAME);
    		if (rowSetNames.contains(rowsetName)) {
    			throw new XQERuntimeException(XQEMessageKeys.V5_NonUniqueRowsetName, rowsetName, getName());
    		}
    		rowSetNames.add(rowsetName);
    	}
    }
    
    
	/**
	 * @return true if this qrd should be treated as list.
	 */
	public boolean isList(){
		// A dataset ancestor that is not marked invalid decides the answer outright. Otherwise a
		// crosstab shape means not a list, and any other shape is a list only with exactly one
		// edge child. For example, no shape and two edges gives false.
		IXQEQueryNode dataset = getAncestorOfType(RSAPINodeTypeEnum.DATASET);
		if ((dataset != null) && (!((RSAPIDataset)dataset).isInvalidReport())){
			return ((RSAPIDataset)dataset).isListReport();
		}
		//check crosstab specified or not
		IXQEQueryNode[] edges = getChildrenOfType(V5NodeTypeEnum.EDGE);
		if (PROP_STRING_CROSSTAB.equals(getPropertyValue(PROP_STRING_SHAPE))) {
			return false;
		}
		return edges.length == 1;
	}
	
	
	public void addQueryFeedback(String feedbackName){
		// The set is created lazily, and a repeated name is stored only once.
		if (queryFeedbacks == null){
			queryFeedbacks =  new HashSet<String>();						
		}		
		queryFeedbacks.add(feedbackName);
	}
	
	public Set<String> getQueryFeedbacks(){
		return queryFeedbacks;
	}
	
	/**
	 * Replaces the referenced query with a clone named after this qrd.
	 * @param environment
	 */
	public void cloneReferencedQuery(PlanningEnvironment environment){
		// For a query whose getV5QueryName is "Q1" and a QRD named "Sales", the clone is named
		// "Q1_ForQrd_Sales". It keeps "Q1" as originalQueryName and loses rootQueryName.
		// getV5Query reads refQuery, so it must run before refQuery is changed below.
		String queryNameMarker = "_ForQrd_";
		XQENodeFactory factory = environment.getNodeFactory();
		V5Query query = getV5Query();
		V5Query clone = (V5Query)factory.deepCopyNode(query);
		clone.removeProperty("rootQueryName");
		clone.setStringPropertyValue("originalQueryName", query.getV5QueryName());
		clone.setStringPropertyValue("name", query.getV5QueryName()+ queryNameMarker + getName());
		// The new refQuery is read from the clone after its name property has been set. The clone
		// is then inserted into this node's parent just ahead of this QRD.
		setRefQueryProperty(clone.getV5QueryName());
		getParent().addChildBeforeNode(clone, this);
		//tag the clone with the name of this qrd
		clone.setStringPropertyValue("rootQRDName", this.getName());
	}
	
	
	
	public Boolean isMixedDMRRelational(){
		return (Boolean)getPropertyValue("mixedDMRRelational");
	}

	public void setMixedDMRRelational(final Boolean mixedDMRRelational){
		// Null removes the property instead of storing it, so an absent setting stays distinct
		// from false.
		if(mixedDMRRelational == null){
			removeProperty("mixedDMRRelational");
		}
		else{
			setPropertyValue("mixedDMRRelational", mixedDMRRelational);
		}
	}
}
