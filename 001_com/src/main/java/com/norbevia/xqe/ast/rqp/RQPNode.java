package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.sql.IOutputList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base node of the RQP tree. Ordering by compareTo uses the name property, so both nodes need a
 * name set or the comparison throws.
 */
public class RQPNode extends XQEQueryNode implements Comparable<RQPNode>, IOutputList {
	public static String UNWINDCONTEXT_PREFERREDQS = "PREFERRED_QS";
	private static String PROP_UNWIND_CONTEXT = "unwindContext";
	
	RQPNode() {
	}

	@Override
	public int getType() {
		return RQPNodeTypeEnum.RQPNODE;
	}
	
	/**
	 * Gets the immediate parent RQP Query of this node.
	 * If this node is an RQP Query, return this node
	 */
	public RQPQuery getParentRQPQuery() {
		// RQPQUERY only matches the exact type, so subclasses reporting their own type, such as
		// the tabular or summary queries, are skipped and the search continues upward.
		if (getType() == RQPNodeTypeEnum.RQPQUERY) {
			return (RQPQuery)this;
		}else {
			return (RQPQuery)getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
		}
	}

	/**
	 * gets the outermost RQP Query
	 */
	public RQPQuery getRootRQPQuery() {
		// Walks up one RQPQUERY at a time and keeps the last one found, so the result is the
		// outermost; it is null when this node has none.
		RQPQuery tmpRQPQuery = getParentRQPQuery();
		RQPQuery outerRQPQuery = null; // if outerRQPQuery is null, we didnt find anything
		while (tmpRQPQuery != null) {
			outerRQPQuery = tmpRQPQuery;
			tmpRQPQuery = (RQPQuery)tmpRQPQuery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
		}
		return outerRQPQuery;
	}

	public void setName(String nameProperty) {
		setPropertyValue("name", nameProperty);
	}

	public String getName() {
		return (String)getPropertyValue("name");
	}

	// -----------------------------------------------------------------------
	// ----------------------- Tree Navigation methods -----------------------

	public static RQPQuery getRQPQuery(IXQEQueryNode node) {
		// The search starts at the parent, so a query node passed in returns its enclosing query,
		// not itself.
		IXQEQueryNode parent = node.getParent();

		// recurse up the hierarchy
		while (parent != null) {
			if (isRQPQuery(parent.getType())) {
				return (RQPQuery)parent;
			}
			parent = parent.getParent();
		}

		return null;
	}

	// given a node in the query tree, returns either the parent v5query
	// or the one referenced by an enclosing RQPQuery
	public static V5Query getV5Query(IXQEQueryNode node) {
		// An enclosing V5Query ancestor wins over any V5Query referenced by an RQP query further
		// up.
		IXQEQueryNode q = node.getAncestorOfType(V5NodeTypeEnum.QUERY);
		if (q != null) {
			return (V5Query) q;
		}

		// if no parent V5query, return the V5query who is also
		// a parent of our parent RQPQuery.
        IXQEQueryNode parent = node.getParent();
        while (parent != null) {
            // Enclosing RQP queries with no referenced V5Query are passed over, and the search
            // keeps climbing to the next one.
            if (isRQPQuery(parent.getType())) {    
                RQPQuery rqpQuery = (RQPQuery)parent;
               	V5Query query = rqpQuery.getRefV5Query();
               	if (query != null) {
               		return query;
               	}
            }
            parent = parent.getParent();
        }

		return null;
	}

	/**
	 * The kinds of node treated as an RQP query when climbing the tree; a new query node type must
	 * be added here to stop or end these searches.
	 */
	private static boolean isRQPQuery(int type) {
		switch (type) {
			case RQPNodeTypeEnum.RQPQUERY:
			case RQPNodeTypeEnum.RQPTABULARQUERY:
			case RQPNodeTypeEnum.RQPSUMMARYQUERY:
			case RQPNodeTypeEnum.RQPFOOTERQUERY:
			case RQPNodeTypeEnum.RQPFACTQUERY:
			case RQPNodeTypeEnum.RQPBRIDGETABULARQUERY:
				return true;
				default:
					return false;
		}
	}

	/**
	 * True only when an RMQUERYLIST is reached before any RQP query; the nearest enclosing query
	 * bounds the search.
	 */
	public static boolean isUnderRMQuery(IXQEQueryNode node) {
		IXQEQueryNode parent = node.getParent();
		// recurse up the hierarchy to our owning RMQueryList
		while (parent != null) {
			if (parent.getType() == RQPNodeTypeEnum.RMQUERYLIST) {
				return true;
			} else if (isRQPQuery(parent.getType())){
				break;
			}
			parent = parent.getParent();
		}

		return false;
	}

	@Override
	public int compareTo(RQPNode rqpNode) {
		return getName().compareTo(rqpNode.getName());
	}

	/**
	 * A null itemName matches every reference to queryName; a reference whose query name is null
	 * throws.
	 */
	public List<RQPDataItemRef> getReferencesMatchingName(String queryName, String itemName) {
		List<RQPDataItemRef> referencesMatchingName = new ArrayList<RQPDataItemRef>( );
		List<RQPDataItemRef> dataItemRefs = getAllReferences( );
		for (RQPDataItemRef dataItemRef: dataItemRefs) {
			if (dataItemRef.getQueryName().equals(queryName)) {
				if (itemName == null) { //itemName may be null, so match on this queryName alone
					referencesMatchingName.add(dataItemRef);
				} else 	if (dataItemRef.getName().equals(itemName)) { //add this to the list of those that match 
					referencesMatchingName.add(dataItemRef);
				} //else if no match for this dataItemRef itemName, go to next one on list
			}
		}
		return referencesMatchingName;
	}

	/**
	 * Collects every RQPDATAITEMREF under this node, not just its direct children.
	 */
	public List<RQPDataItemRef> getAllReferences() {
		// find all descendants of type RQPDataItemRef
		IXQEQueryNode[] dataItemRefs = this.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
		
		// convert to List<RQPDataItemRef> 
		List<RQPDataItemRef> itemRefs = new ArrayList<RQPDataItemRef>();
		for (IXQEQueryNode ref : dataItemRefs) {
			itemRefs.add((RQPDataItemRef) ref);
		}
			
		return itemRefs;
	}
	
	/**
	 * Preview filters count only in design mode, or when the node has no governors at all.
	 */
	public void addEmbeddedFiltersForQS(PlanningEnvironment environment, IQuerySubject qs, IXQEQueryNode node) {
		// Add Embedded filters to query
		List<IEmbeddedFilter> embeddedFilters = qs.getFilters();
		List<IEmbeddedFilter> previewFilters = null;
		if (node.getGovernors() != null) {
			if ( node.getGovernors().getDesignMode()) {
				previewFilters =  qs.getPreviewFilters();
			}
		}else {
			previewFilters =  qs.getPreviewFilters();
		}
		
		List<IEmbeddedFilter> securityFilters = qs.getSecurityFilters();
		// A filter list is created or deployed only if one of the three filter kinds is non-empty,
		// so a query subject without filters adds no child.
		if ((embeddedFilters != null && embeddedFilters.size()!=0)
			|| (previewFilters != null && previewFilters.size()!=0)
			|| (securityFilters != null && securityFilters.size()!=0))	
		{
			RMEmbeddedFilterList embeddedFilterListForQS = getOrCreateEmbeddedFilterList(environment, qs);
			embeddedFilterListForQS.deployRMEmbeddedFilterList(qs, environment);
		}

	}
	
	/**
	 * Keeps at most one filter list child per query subject, matched by identity rather than
	 * equals, so repeat calls reuse the existing child.
	 */
	public RMEmbeddedFilterList getOrCreateEmbeddedFilterList(PlanningEnvironment environment, IQuerySubject querySubject) {
		// check to see if EFlist for the QS has already been created
		IXQEQueryNode[] embeddedFilterLists = this.getChildrenOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST);
		for(IXQEQueryNode embeddedFilterListForQS : embeddedFilterLists) {
			if(((RMEmbeddedFilterList)embeddedFilterListForQS).getQuerySubject() == querySubject) {
				return (RMEmbeddedFilterList) embeddedFilterListForQS;
			}
		}

		// none found, create a new filterlist
		RMEmbeddedFilterList embeddedFilterList = (RMEmbeddedFilterList)environment.getNodeFactory().createNode(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST);
		embeddedFilterList.setQuerySubject(querySubject);
		this.addChild(embeddedFilterList);
		return embeddedFilterList;
	}

	/**
	 * The base node has no output list and returns null.
	 */
	@Override
	public SQLValueList getOutputList() {
		return null;
	}

	public String getUnwindContext() {
		return (String) getPropertyValue(PROP_UNWIND_CONTEXT);
	}

	public void setUnwindContext(String unwindContext) {
		setPropertyValue(PROP_UNWIND_CONTEXT, unwindContext);
	}

	public void clearUnwindContext() {
		removeProperty(PROP_UNWIND_CONTEXT);
	}

}
