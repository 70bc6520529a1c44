package com.norbevia.xqe.query.masterdetail;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQEPersistCreate;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemContext;
import com.norbevia.xqe.ast.v5.result.V5DetailContext;
import com.norbevia.xqe.ast.v5.result.V5MasterContext;
import com.norbevia.xqe.ast.v5.result.V5MasterDetailLink;
import com.norbevia.xqe.ast.v5.result.V5ParameterContext;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class MasterDetailLink implements IXQEPersist {

	// link properties
	private String parameterName;
	private String name;
	private String nameForMessage;
	// link contexts
	private MDLinkContext masterContext;
	private MDLinkContext detailContext;
	
	// we can have parent MDlink and sibling MDLinks in the case of link cycles
	private MasterDetailLink parentMDLink = null;
	private List <MasterDetailLink> siblingMDLinks = new ArrayList<MasterDetailLink>();
	
	// set of query names that are referenced in the detail context 
	private Set<String> detailQueryRefs = new HashSet<String>();
	// set of query names that are referenced in the master context 
	private Set<String> masterQueryRefs = new HashSet<String>();
	
	// AST for the master link set expr
	private AbstractMDXSet masterLinkSet = null;
	
	//is single query
	private boolean isSingleQuery = false;
	//is single dataItem
	private boolean isSingleDataItem = false;

	private static final String ELEMENT_MASTER_CONTEXT = "masterContext";
	private static final String ELEMENT_DETAIL_CONTEXT = "detailContext";
	private static final String ELEMENT_PARENT_MD_LINK = "parentMDLink";
	private static final String ELEMENT_SIBLING_MD_LINK = "siblingMDLink";
	private static final String ELEMENT_QUERY_REFS = "queryRefs";
	private static final String ELEMENT_MASTER_LINK_SET = "masterLinkSet";
	private static final String LINK_CHAR = "_";
	private static final String HYPHEN = "-";
	private static final String LESS_THAN = "<";
	private static final String GREATER_THAN = ">";
	private static final String ATTRIBUTE_PARAMETER_NAME = "parameterName";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_NAME_FOR_MESSAGE = "nameForMessage";
	private static final String ATTRIBUTE_IS_SINGLE_QUERY = "isSingleQuery";
	private static final String ATTRIBUTE_IS_SINGLE_DATAITEM = "isSingleDataItem";

	/**
	 * master detail link is created based on the V5 representation of a link
	 * a link must have an unique name for master detail query.
	 * 
	 * @param linkNode
	 * @param querySet
	 */
	public MasterDetailLink(V5MasterDetailLink linkNode, V5QuerySet querySet) {
		super();
		
		String masterQrdName = new String();
		String detailQrdName = new String();
		V5MasterContext masterContextNode = new V5MasterContext();
		// Both context nodes start as empty placeholders so the add*Context calls below always get
		// a non-null node, even when the link has no master or detail child. In that case the qrd
		// name stays empty and the placeholder's first child decides the data item.
		V5DetailContext detailContextNode = new V5DetailContext();
		
		// extract the qrd name from the master (101060) and detail (101061) context
		IXQEQueryNode[] children = linkNode
				.getChildrenOfTypes(new int[] { V5NodeTypeEnum.MASTERCONTEXT, V5NodeTypeEnum.DETAILCONTEXT });
		for (int i = 0; i < children.length; i++) {
			if (children[i].getType() == V5NodeTypeEnum.MASTERCONTEXT) {
				masterContextNode = (V5MasterContext) children[i];
				masterQrdName = masterContextNode.getRefQueryResultDefinition();
			}
			else {
				detailContextNode = (V5DetailContext) children[i];
				detailQrdName = detailContextNode.getRefQueryResultDefinition();
			}
		}
		
		// find the query name for the qrd name (101055 = query result definition)
		String masterQueryName = "";
		String detailQueryName = "";
		String refQueryNameOrig = "";
		IXQEQueryNode[] qrds = querySet.getDescendantsOfType(
				V5NodeTypeEnum.QUERYRESULTDEFINITION, true);
		// Master and detail may name the same qrd, so a single qrd can match both checks. If
		// several qrds share a name, the last match wins. A qrd whose name matches neither leaves
		// the query name empty.
		for (int i = 0; i < qrds.length; i++) {
			V5QueryResultDefinition qrd = (V5QueryResultDefinition) qrds[i];
			String qrdName = (String)qrd.getPropertyValue("name");
							
			// keep track of the master query name
			if (qrdName.equals(masterQrdName)) {
				masterQueryName = qrd.getRefQueryProperty();
			}
			
			// check for the detail query name
			if (qrdName.equals(detailQrdName)) {
				detailQueryName = qrd.getRefQueryProperty();	
				// The original query name is read only for the detail side. The master side keeps
				// its original name equal to the current query name.
				refQueryNameOrig = (String)qrd.getV5Query().getPropertyValue("originalQueryName");
			}
		}
		
		// The contexts must exist before the original name is set and before the names are
		// generated, because all of those read masterContext and detailContext.
		addMasterContext(masterQueryName, masterQrdName, masterContextNode);
		addDetailContext(detailQueryName, detailQrdName, detailContextNode);
		
		// The property can be missing, giving null. An empty value is also skipped, so the detail
		// context keeps the query name as its original name.
		if (refQueryNameOrig != null && refQueryNameOrig.length() > 0) {
			// Set the Original Query Name if available
			setDetailQueryNameOrig(refQueryNameOrig);
		}
		// The names are computed once, here. Later calls to setMasterQueryName or
		// setDetailQueryName do not regenerate them. nameForMessage reads the original query
		// names, so it has to come after setDetailQueryNameOrig.
		name = generateUniqueLinkName();
		nameForMessage = generateUniqueLinkNameForMessage();

		// generate the parameter name
		if (detailContext.isParameterContext()) {
			parameterName = detailContext.getRefDataItem();
		}
		else {
			parameterName = name;
		}

		// Both flags default to false when the property is absent.
		isSingleQuery = linkNode.getBooleanPropertyValue("singleQuery",Boolean.FALSE);
		isSingleDataItem = linkNode.getBooleanPropertyValue("singleDataItem",Boolean.FALSE);
	}

	/**
	 * Used when restoring from XML. Every field stays at its default until restore fills it in.
	 */
	public MasterDetailLink() {
	}
	
	/**
	 * generate an unique name for this master detail link
	 * @return the link name
	 */
	private String generateUniqueLinkName() {
		StringBuilder strBuf = new StringBuilder();
		
		strBuf.append(masterContext.getQrdName());
		strBuf.append(LINK_CHAR);
		strBuf.append(masterContext.getRefDataItem());
		strBuf.append(LINK_CHAR);
		strBuf.append(detailContext.getQrdName());
		strBuf.append(LINK_CHAR);
		strBuf.append(detailContext.getRefDataItem());
		
		return strBuf.toString();
	}
	
	/**
	 * generated an unique name to be used in error messages.  This is the format
	 * [masterQuery].[masterRefDataItem]<->[detailQuery].[detailRefDataItem] 
	 * @return the link name for messages
	 */
	private String generateUniqueLinkNameForMessage() {
		StringBuilder strBuf = new StringBuilder();
		
		strBuf.append(masterContext.getNameForMessage());
		strBuf.append(LESS_THAN);
		strBuf.append(HYPHEN);
		strBuf.append(GREATER_THAN);
		strBuf.append(detailContext.getNameForMessage());
		
		return strBuf.toString();
	}
	
	/**
	 * add master context to this master detail link
	 * @param masterQueryName
	 * @param masterQrdName
	 * @param context
	 */
	public void addMasterContext(String masterQueryName, String masterQrdName, V5MasterContext context) {
		String refDataItemName = new String();

		// 101062 = data item context
		IXQEQueryNode refDataItem = context.getChild(0);
		if (null != refDataItem && refDataItem.getType() == V5NodeTypeEnum.DATAITEMCONTEXT) {
			refDataItemName = ((V5DataItemContext) refDataItem).getRefDataItem();	
		}		
		
		// The final argument is false because a master context is never a parameter context.
		this.masterContext = new MDLinkContext(masterQueryName, masterQrdName, refDataItemName, false);
		
	}

	/**
	 * add detail context to this master detail link
	 * @param detailQueryName
	 * @param detailQrdName
	 * @param context
	 */
	public void addDetailContext(String detailQueryName, String detailQrdName, V5DetailContext context) {
		String refDataItemName = new String();
		boolean paramContext = false;
		
		// 101062 = data item context, 101063 = parameter context
		IXQEQueryNode refDataItem = context.getChild(0);
		if (null != refDataItem) {
			if (refDataItem.getType() == V5NodeTypeEnum.DATAITEMCONTEXT) {
				refDataItemName = ((V5DataItemContext) refDataItem).getRefDataItem();
			}
			else if (refDataItem.getType() == V5NodeTypeEnum.PARAMETERCONTEXT) {
				paramContext = true;
				refDataItemName = ((V5ParameterContext) refDataItem).getParameter();
			}
		}

		this.detailContext = new MDLinkContext(detailQueryName, detailQrdName, refDataItemName, paramContext);		
	}
	
	public String getParameterName() {
		return parameterName;
	}

	public String getName() {
		return name;
	}
	
	public String getNameForMessage() {
		return nameForMessage;
	}

	public MDLinkContext getMasterContext() {
		return masterContext;
	}

	public MDLinkContext getDetailContext() {
		return detailContext;
	}
	
	/**
	 * return the masterQrdName
	 * @return String
	 */
	public String getMasterQrdName() {
		return masterContext.getQrdName();
	}

	/**
	 * get the original masterQueryName.
	 * @return String
	 */
	public String getMasterQueryNameOrig() {
		return masterContext.getQueryNameOrig();
	}
	
	/**
	 * return the masterQueryName
	 * @return String
	 */
	public String getMasterQueryName() {
		return masterContext.getQueryName();
	}
	
	/**
	 * set the masterQueryName
	 * @param queryName
	 */
	public void setMasterQueryName(String queryName) {
		masterContext.setQueryName(queryName);
	}
	
	public String getMasterRefDataItem() {
		return masterContext.getRefDataItem();
	}

	public String getDetailQrdName() {
		return detailContext.getQrdName();
	}
	
	public String getDetailQueryName() {
		return detailContext.getQueryName();
	}
	
	public void setDetailQueryName(String queryName) {
		detailContext.setQueryName(queryName);
	}

	/**
	 * get the original detailQueryName.
	 * @return String
	 */
	public String getDetailQueryNameOrig() {
		return detailContext.getQueryNameOrig();
	}
	
	/**
	 * This overrides the default that MDLinkContext sets, where the original name equals the query
	 * name.
	 */
	public void setDetailQueryNameOrig(String queryName) {
		detailContext.setQueryNameOrig(queryName);
	}

	
	public String getDetailRefDataItem() {
		return detailContext.getRefDataItem();
	}
	
	public String getDetailNameForMessage() {
		return detailContext.getNameForMessage();
	}

	public boolean isParameterLink() {
		return detailContext.isParameterContext();
	}
	
	public void setParentMDLink(MasterDetailLink parent) {
		parentMDLink = parent;
	}
	
	public MasterDetailLink getParentMDLink() {
		return parentMDLink;
	}
	
	/**
	 * This appends rather than replaces. Adding the same link twice stores it twice.
	 */
	public void setSiblingMDLink(MasterDetailLink sibling) {
		siblingMDLinks.add(sibling);
	}
	
	/**
	 * This returns the live list, so changes made by the caller are seen by this link.
	 */
	public List <MasterDetailLink> getSiblingMDLinks() {
		return siblingMDLinks;
	}

	/**
	 * Sectioned crosstab is reported from the singleDataItem flag.
	 */
	public boolean isSectionedCrosstab(){
		return isSingleDataItem;
	}
	
	public boolean isSingleQuery(){
		return isSingleQuery;
	}
	
	/**
	 * find if this parameter name belongs to this master detail link
	 * the query name will tell if it is a parameter for the detail query
	 * @param paramName
	 * @param queryName
	 * @return true if the parameter belongs to this link for the query
	 */
	protected boolean isMasterDetailLinkParameter(String paramName, String queryName) {

		if (getParameterName() != null && getParameterName().equals(paramName)) {
			boolean isInDetailReferenced = isDetailQueryRefName(queryName);
			boolean isInMasterReferenced = isMasterQueryRefName(queryName);
			
			// in the case where the linkMember is a parameter on the detail - and the detail
			// is in masterList, we need to make sure we are not writing the same parameter to the master
			boolean queryReferencedInMaster = getMasterQueryName().equals(queryName) || isInMasterReferenced;
			boolean queryReferencedInDetail = getDetailQueryName().equals(queryName) || isInDetailReferenced;
			
			if(isParameterLink() && queryReferencedInMaster) {
				return false;
			}
			
			// return true if this query is the detail query or referenced by it
			if(queryReferencedInDetail )	{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * set the master link set
	 * @param set
	 */
	public void setMasterLinkSetExpr(AbstractMDXSet set) {
		masterLinkSet = set;
	}
	
	/**
	 * get the master link set
	 * @return the master link set
	 */
	public AbstractMDXSet getMasterLinkSetExpr() {
		return masterLinkSet;
	}
	
	/**
	 * set the detail query ref names of this master detail link
	 * @param queryRefNames
	 */
	public void setDetailQueryRefNames(Set<String> queryRefNames) {
		// The given set is stored as is, not copied. Later changes to it by the caller affect
		// lookups here.
		detailQueryRefs = queryRefNames;
	}
	
	/**
	 * check if this query name is in the detail query refs set of the link
	 * @param queryName
	 * @return true if the query name is in the set
	 */
	private boolean isDetailQueryRefName(String queryName) {
		return detailQueryRefs.contains(queryName);
	}

	/**
	 * set the master query ref names of this master detail link
	 * @param queryRefNames
	 */
	public void setMasterQueryRefNames(Set<String> queryRefNames) {
		// The given set is stored as is, not copied.
		masterQueryRefs = queryRefNames;
	}
	
	/**
	 * check if this query name is in the master query refs set of the link
	 * @param queryName
	 * @return true if the query name is in the set
	 */
	private boolean isMasterQueryRefName(String queryName) {
		return masterQueryRefs.contains(queryName);
	}

	/**
	 * Get at the V5DataItem for this master detail link in the query
	 * passed in 
	 * @param v5Query
	 * @return the link data item, or null
	 */
	public V5DataItem getV5DataItemFromQuery(V5Query v5Query) {
		V5DataItem linkItem = null;
		
		V5Selection selection = v5Query.getV5Selection();
		// The item is first looked up by ref name. If nothing matches, it falls back to a lookup
		// through a V5 parameter of the same name. The result is null when neither matches.
		linkItem = selection.getDataItemByRefName(getParameterName());
		
		if (linkItem == null) {
			linkItem = selection.getDataItemByRefNameFromV5Parameter(getParameterName());
		}
		
		return linkItem;
	}
	
	/**
	 * master detail link context (could be for master or detail) holds the properties associated
	 * with that context
	 *
	 */
	private class MDLinkContext implements IXQEPersist {
		public static final String ATTRIBUTE_QRD_NAME = "qrdName";
		public static final String ATTRIBUTE_QUERY_NAME = "queryName";
		public static final String ATTRIBUTE_QUERY_NAME_ORIG = "queryNameOrig";
		public static final String ATTRIBUTE_REF_DATAITEM = "refDataItem";
		public static final String ATTRIBUTE_IS_PARAMETER_CONTEXT = "isParameterContext";

		private static final String OPEN_BRACKET = "[";
		private static final String CLOSE_BRACKET = "]";
		private static final String PERIOD = ".";
		
		// qrdName of the context
		private String qrdName;
		// queryName of the context
		private String queryName;
		// original queryName of the context
		private String queryNameOrig;
		// refDataItem of the context
		private String refDataItem;
		// is this a link via a parameter 
		private boolean isParameterContext;
		
		MDLinkContext() {
		}

		MDLinkContext(String aqueryName, String aqrdName, String arefDataItem, boolean paramContext) {
			queryName = aqueryName;
			// default this to the queryName
			queryNameOrig = aqueryName;
			qrdName = aqrdName;
			refDataItem = arefDataItem;
			isParameterContext = paramContext;
		}

		/**
		 * get qrdName
		 * @return qrdName
		 */
        public String getQrdName() {
        	return qrdName;
        }

		/**
		 * get queryName
		 * @return queryName
		 */
        public String getQueryName() {
        	return queryName;
        }

		/**
		 * get queryNameOrig
		 * @return queryNameOrig
		 */
        public String getQueryNameOrig() {
        	return queryNameOrig;
        }

		/**
		 * get refDataItem
		 * @return refDataItem
		 */
        public String getRefDataItem() {
        	return refDataItem;
        }

		/**
		 * is parameter context
		 * @return true for a parameter context
		 */
        public boolean isParameterContext() {
        	return isParameterContext;
        }

		/**
		 * set query name
		 * @param theQueryName
		 */
        public void setQueryName(String theQueryName) {
        	queryName = theQueryName;
        }

		/**
		 * set original query name
		 * @param theQueryName
		 */
        public void setQueryNameOrig(String theQueryName) {
        	queryNameOrig = theQueryName;
        }
        
        /**
         * generate link name to be used in message
         * @return [queryNameOrig].[refDataItem]
         */
        public String getNameForMessage() {
        	StringBuilder strBuf = new StringBuilder();
        			
        	strBuf.append(OPEN_BRACKET);
        	strBuf.append(getQueryNameOrig());
        	strBuf.append(CLOSE_BRACKET);
        	strBuf.append(PERIOD);
        	strBuf.append(OPEN_BRACKET);
        	strBuf.append(getRefDataItem());
        	strBuf.append(CLOSE_BRACKET);
        	
        	return strBuf.toString();
        }
        
        /**
         * persist this master detail link context
         * @param ctx
         * @param optionalName
         */
        @Override
        public void persist(XQEPersistContext ctx, String optionalName) {          
            // When beginElement returns false, nothing is written for this context.
            if( ctx.beginElement(this, optionalName,-1) ) {
                persistAttributeProperties( ctx );
                ctx.endElement();
            }
        }

        public void persistAttributeProperties(XQEPersistContext ctx) {
            ctx.property(ATTRIBUTE_QRD_NAME,qrdName);
            ctx.property(ATTRIBUTE_QUERY_NAME,queryName);
            ctx.property(ATTRIBUTE_QUERY_NAME_ORIG,queryNameOrig);
            ctx.property(ATTRIBUTE_REF_DATAITEM,refDataItem);
            ctx.property(ATTRIBUTE_IS_PARAMETER_CONTEXT,isParameterContext);
        }        

        /**
         * restore this master detail link context from the node
         */
        @Override
        public void restore(XQERestoreContext ctx, Element node) {
            restoreAttributes(ctx, node);
        }
        
        /**
         * load the master detail link context with attributes from the Element node
         * @param ctx
         * @param node
         */
        public void restoreAttributes(XQERestoreContext ctx, Element node) {
            // Attributes are matched by name, so their order in the XML does not matter.
            int size = node.attributeCount();

            for( int i = 0; i < size; i++ ) {
                Attribute att = node.attribute( i );
                restoreAttributeProperty( ctx, att, node );
            }
        }

        /**
         * Load the attributes for the property element for the master detail link context
         * @param ctx
         * @param att
         * @param node
         */
        protected void restoreAttributeProperty( XQERestoreContext ctx, Attribute att, Element node ) {
            String attName = att.getName();
            Object val;
            
            if( attName.equals(ATTRIBUTE_QRD_NAME)) {
            	val = ctx.attributeValue(att);
            	this.qrdName = (String)val;   	
            }
            else if( attName.equals(ATTRIBUTE_QUERY_NAME)) {
            	val = ctx.attributeValue(att);
            	this.queryName = (String)val;   	
            }
            else if( attName.equals(ATTRIBUTE_QUERY_NAME_ORIG)) {
            	val = ctx.attributeValue(att);
            	this.queryNameOrig = (String)val;   	
            }
            else if( attName.equals(ATTRIBUTE_REF_DATAITEM)) {
            	val = ctx.attributeValue(att);
            	this.refDataItem = (String)val;   	
            }
            else if( attName.equals(ATTRIBUTE_IS_PARAMETER_CONTEXT)) {
            	val = ctx.attributeValue(att);
            	// This unboxes, so the restored value must be a Boolean.
            	this.isParameterContext = (Boolean)val;   	
            }
        }
	}
	
	/**
	 * Primary object creator for reconstructing the object graph from XML.  
	 *
	 */
	private class MasterDetailLinkCreator extends XQEPersistCreate {
        public MasterDetailLinkCreator() {
        }

        /**
         * Create an instance of the IXQEPersist implementation object based on the input information
         */
        @Override
		public IXQEPersist create(XQERestoreContext ctx, Element inputNode) {
            IXQEPersist result = null;
            String nodeName = inputNode.getName();

            // This matches the element on the class's simple name, as written by persist.
            if( nodeName.equals(MDLinkContext.class.getSimpleName() ) ) {
                result = new MDLinkContext();
                result.restore(ctx, inputNode);
            }
            else {
                result = super.create(ctx, inputNode);
            }

            return result;
        }
    }
	
	/**
	 * persist this master detail link
	 * @param ctx
	 * @param optionalName
	 */
	@Override
	public void persist(XQEPersistContext ctx, String optionalName) {          
        // When beginElement returns false, nothing is written for this link.
        if( ctx.beginElement(this, optionalName,-1) ) {
            persistAttributeProperties( ctx );
            persistElementProperties( ctx );
            ctx.endElement();
        }
    }

    public void persistAttributeProperties(XQEPersistContext ctx) {
        ctx.property(ATTRIBUTE_PARAMETER_NAME,parameterName);
        ctx.property(ATTRIBUTE_NAME,name);
        ctx.property(ATTRIBUTE_NAME_FOR_MESSAGE,nameForMessage);
        ctx.property(ATTRIBUTE_IS_SINGLE_QUERY,isSingleQuery);
        ctx.property(ATTRIBUTE_IS_SINGLE_DATAITEM,isSingleDataItem);
    }

    /**
     * Each property is written only when it is non-null. On restore, any property missing from the
     * XML keeps its constructor default. Only the detail query refs are written; the master query
     * refs are not.
     */
    public void persistElementProperties(XQEPersistContext ctx) {
        if( masterContext != null ) {
            ctx.elementProperty(ELEMENT_MASTER_CONTEXT, masterContext);
        }
        if( detailContext != null ) {
            ctx.elementProperty(ELEMENT_DETAIL_CONTEXT, detailContext);
        }
        if( parentMDLink != null ) {
            // The parent and sibling links are written as element properties through the same
            // persist mechanism.
            ctx.elementProperty( ELEMENT_PARENT_MD_LINK, parentMDLink);
        }
        if( siblingMDLinks != null ) {
            ctx.elementProperty( ELEMENT_SIBLING_MD_LINK, siblingMDLinks);
        }
        if( detailQueryRefs != null ) {
            ctx.elementProperty( ELEMENT_QUERY_REFS, detailQueryRefs);
        }
        if( masterLinkSet != null ) {
        	ctx.elementProperty(ELEMENT_MASTER_LINK_SET, masterLinkSet);
        }
    }
    
    /**
	 * restore the node with information from the input element
	 */
	@Override
	public void restore(XQERestoreContext ctx, Element node) {
        // Attributes are restored before child elements.
        restoreAttributes(ctx, node);
        restoreChildren(ctx, node);
    }
	
	/**
	 * load the master detail link with attributes from the node
	 * @param ctx
	 * @param node
	 */
	public void restoreAttributes(XQERestoreContext ctx, Element node) {
        int size = node.attributeCount();

        for( int i = 0; i < size; i++ ) {
            Attribute att = node.attribute( i );
            restoreAttributeProperty( ctx, att, node );
        }
    }

    /**
     * load the attribute for the master detail link node
     * @param ctx
     * @param att
     * @param node
     */
    protected void restoreAttributeProperty( XQERestoreContext ctx, Attribute att, Element node ) {
        String attName = att.getName();
        Object val;
        
        if( attName.equals(ATTRIBUTE_PARAMETER_NAME)) {
        	val = ctx.attributeValue(att);
        	this.parameterName = (String)val;   	
        }
        else if( attName.equals(ATTRIBUTE_NAME)) {
        	val = ctx.attributeValue(att);
        	this.name = (String)val;   	
        }
        else if( attName.equals(ATTRIBUTE_NAME_FOR_MESSAGE)) {
        	val = ctx.attributeValue(att);
        	this.nameForMessage = (String)val;   	
        }
        else if( attName.equals(ATTRIBUTE_IS_SINGLE_QUERY)) {
        	val = ctx.attributeValue(att);
        	// This unboxes, so the restored value must be a Boolean.
        	this.isSingleQuery = (Boolean)val;   	
        }
        else if( attName.equals(ATTRIBUTE_IS_SINGLE_DATAITEM)) {
        	val = ctx.attributeValue(att);
        	this.isSingleDataItem = (Boolean)val;   	
        }
    }
    
    /**
     * load the master detail link with elements from the Element node
     * @param ctx
     * @param node
     */
    protected void restoreChildren( XQERestoreContext ctx, Element node ) {
        // Children are processed in document order.
        List<Element> childList = node.elements();
        int nChildren = childList.size();

        for( int i = 0; i < nChildren; i++ ) {
            Element child = childList.get(i);
            
            // non-standard property elements are ignored
            if( !child.getNamespace().getURI().isEmpty() ) {
                restoreElementProperty( ctx, child, node );
            }
        }
    }

    /**
     * Load the property element for this master detail link 
     * @param ctx
     * @param node
     * @param inputNode
     */
    protected void restoreElementProperty( XQERestoreContext ctx, Element node, Element inputNode ) {
        String pname = node.attributeValue( "pname" );
        Object val;
        
        if( pname.equals(ELEMENT_MASTER_CONTEXT)) {
        	// The contexts need the custom creator because MDLinkContext cannot be built by the
        	// generic path.
        	val = ctx.elementValue(node, new MasterDetailLinkCreator());
        	this.masterContext = (MDLinkContext)val;   	
        }
        else if( pname.equals(ELEMENT_DETAIL_CONTEXT)) {
        	val = ctx.elementValue(node, new MasterDetailLinkCreator());
        	this.detailContext = (MDLinkContext)val;   	
        }
        else if( pname.equals(ELEMENT_PARENT_MD_LINK)) {
        	val = ctx.elementValue(node);
        	this.parentMDLink = (MasterDetailLink)val;   	
        }
        else if( pname.equals(ELEMENT_SIBLING_MD_LINK)) {
        	val = ctx.elementValue(node);
        	// This replaces the list created at construction, so links already added through
        	// setSiblingMDLink are dropped.
        	this.siblingMDLinks = (List<MasterDetailLink>)val;   	
        }
        else if( pname.equals(ELEMENT_QUERY_REFS)) {
        	val = ctx.elementValue(node);
        	// The restored set becomes the detail query refs. The master query refs stay as they
        	// were.
        	this.detailQueryRefs = (Set<String>)val;   	
        }
        else if( pname.equals(ELEMENT_MASTER_LINK_SET)) {
        	 val = ctx.elementValue(node);
        	 this.masterLinkSet = (AbstractMDXSet)val;
        }
    }
}
