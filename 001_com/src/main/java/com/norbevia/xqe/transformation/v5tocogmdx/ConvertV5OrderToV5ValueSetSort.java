package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.AbstractV5Set;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5OrderFunction;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Convert the V5Order function to the equivelent V5 Sort Item.
 *
 */
public class ConvertV5OrderToV5ValueSetSort extends
		AbstractV5ToCogMDXTransformation {

	/**
	 * Property keys shared with the sort items and data item references this class reads and
	 * writes.
	 */
	public static final String STRING_NAME = "name";
	public static final String STRING_REFDATAITEM = "refDataItem";
	public static final String STRING_ASCENDING = "ascending";
	public static final String STRING_DESCENDING = "descending";

	/**
	 * Constructor.
	 */
	public ConvertV5OrderToV5ValueSetSort() {

		mName = "Convert V5Order to Sorted V5ValueSet";
		mPassNumbers = new int[] { 13 };
		mTypes = new int[] {
				V5ExpNodeTypeEnum.V5_EXP_ORDER_FCN };

	}


	/**
	 * Extract the order operation, create a sort item from it and add the sort item
	 * to the proper value set.
	 */
	@Override
	public void apply(IXQEQueryNode aEvent, PlanningEnvironment aEnvironment) {

		IXQENodeFactory lNodeFactory = aEnvironment.getNodeFactory();
		
		
		V5OrderFunction lV5Order = (V5OrderFunction) aEvent;
		
		// dataItemStr is the name of V5DataItem that needs to be sorted
		Object lDataItemStr = null;
		
		// the value set containing the order function
		V5ValueSet lVSWithDataItemRef = (V5ValueSet) aEvent.getAncestorOfType(
				V5NodeTypeEnum.VALUESET);
		
		// The enclosing data item reference takes precedence; its refDataItem is used when set,
		// otherwise the value set's is read.
		V5DataItemRef lV5DataItemRef = (V5DataItemRef)
			aEvent.getAncestorOfType(V5NodeTypeEnum.DATAITEMREF);
		if (lV5DataItemRef != null) {
			lDataItemStr = lV5DataItemRef.getPropertyValue(STRING_REFDATAITEM);
		}
		
		if (lDataItemStr == null) {
			// passesNodeCondition rejects nodes whose parent has a V5DataItemRef ancestor, so a
			// reference found here can only be the immediate parent; lVSWithDataItemRef is
			// dereferenced without a null check.
			lDataItemStr = lVSWithDataItemRef.getPropertyValue(STRING_REFDATAITEM);
		}
		
		// create a sort item
		V5SortItem lV5SortItem = (V5SortItem) lNodeFactory
				.createNode(V5NodeTypeEnum.SORTITEM);

		lV5SortItem.setPropertyValue(STRING_REFDATAITEM,
									 lDataItemStr);

		// if the child node's child model identifier contains metadata, set the 
		// model identifier's value to the sort item's metadata.
		if(aEvent.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN)
		{
			// The metadata is copied only for a bound model identifier directly under child 0 of
			// type 201086; otherwise the sort item carries no metadata.
			if(aEvent.getChild(0).getChild(0).getType() 
					== V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
			{
				V5BoundModelIdentifier lModelIdentifier 
					= (V5BoundModelIdentifier)aEvent.getChild(0).getChild(0);
				
				IMetadata lMetadata = lModelIdentifier.getMetadata();
				
				lV5SortItem.setPropertyValue("metadata", 
						lMetadata);			
			}
			
		}

		// order
		String lOrder = null;
		// passesNodeCondition admits only options 3 and 4, so the default branch is reached only
		// if apply runs without that check.
		switch (lV5Order.getOption()) {
			case V5OrderFunction.ORDER_BASC:
				lOrder = STRING_ASCENDING;
				break;
			case V5OrderFunction.ORDER_BDESC:
				lOrder = STRING_DESCENDING;
				break;
			default:
				aEvent.throwInternalError("ConvertV5OrderToV5ValueSetSort");
		}
		lV5SortItem.setPropertyValue("sortOrder", lOrder);

		// set the expression to sort item
		IXQEQueryNode lExpr = aEvent.detachChild(1);
		lV5SortItem.addChild(lExpr);

		// find the proper value set push the sort item down to it
		V5GroupBody lV5GroupBody = (V5GroupBody) aEvent.getAncestorOfType(
				V5NodeTypeEnum.GROUPBODY);

		V5ToCogMDXUtilities.addV5SortItemToProperValueSet(lVSWithDataItemRef, lV5GroupBody, 
				lV5SortItem, lV5DataItemRef);
		
		// Extracting last lets the ancestor lookups above still walk from this node to the group
		// body and value set.
		aEvent.extract();
		
	}

	
	/**
	 * check if the order function is directly projected, orders a level or hierarchy
	 * and sorts by the same hierarchy that is projected
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode aEvent, PlanningEnvironment aEnvironment) {

		XQETrace lTrace = aEnvironment.getTrace();
		
		if (aEvent.getParent().getAncestorOfType(V5NodeTypeEnum.DATAITEMREF) != null) {
			traceNodeCondition(false, "Ancestor is not DataItemRef.", lTrace);
			return false;
		}
		
		// apply reads child 0 for metadata and detaches child 1, so exactly two children are
		// required.
		if (aEvent.getNumberChildren() != 2) {
			traceNodeCondition(false, "Wrong number of children.", lTrace);
			return false;
		}
		
		//Only Order Function condition - if the child expression is projected
		if (!V5ToCogMDXUtilities.isDirectProjectedNode(aEvent)) {
			traceNodeCondition(false, "Node is not projected.", lTrace);
			return false;
		}
		
		//the order expression has to be a lable expression - level or heirarchy
		if (!aEvent.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET)) {
			traceNodeCondition(false, "The order expression is not a level or heirarchy.", lTrace);
			return false;
		}
		
		//only ascending or descending orders by the projected hierarchy are converted
		
		V5OrderFunction lOrderFunction = (V5OrderFunction)aEvent;
		switch (lOrderFunction.getOption()) {
			case V5OrderFunction.ORDER_BASC:
			case V5OrderFunction.ORDER_BDESC:
			
				//get the heirarchy metadata
				if (aEvent.getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN) {
					IXQEQueryNode lMetadataPathChild = aEvent.getChild(1).getChild(1);
					if (lMetadataPathChild.getType() == V5ExpNodeTypeEnum.V5_EXP_CURRENTMEMBER_FCN) {
						lMetadataPathChild = lMetadataPathChild.getChild(0);
						if (lMetadataPathChild.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
							IMetadata lMetadata = ((V5BoundModelIdentifier) lMetadataPathChild).getMetadata();
							if (lMetadata.getObjectType() == MetadataType.HIERARCHY) {
							
								AbstractV5Set v5SetChild = (AbstractV5Set)aEvent.getChild(0);
								MDXHierInfo lHierInfo = v5SetChild.getHierarchyInfo();
								// The sort hierarchy is compared to a single projected hierarchy;
								// zero or several projected hierarchies make the comparison
								// undefined, so such nodes are rejected.
								if (lHierInfo.getNumProjectedHierarchies() != 1) {
									traceNodeCondition(false, "Cannot determine the hierarchy information.", 
																																		lTrace);
									return false;
								}
								IHierarchy lOtherHier = lHierInfo.getProjectedHierarchy(0);
								IHierarchy lSortHierarchy = 
									((V5BoundModelIdentifier)lMetadataPathChild).getHierarchy();
								// Identity comparison: the sort hierarchy must be the same object
								// as the projected one, not merely equal.
								if (lOtherHier == lSortHierarchy) {
									traceNodeCondition(true, "Sort the members based on rolevalue.", lTrace);
									return true;
								}
							}
						}
					}
				}
				// Reached for options 3 and 4 whenever the sort key is not a bound hierarchy
				// matching the projected one.
				traceNodeCondition(false, "Cannot conver the V5 Order functon to equivalent V5 Group Sort.", lTrace);
				return false;
			
			default:
				traceNodeCondition(false, "The order expression does not break the hierarchy order.", lTrace);
				return false;
		}
	}

}
