package com.norbevia.xqe.ast.v5.result;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.CrosstabSpacerDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Query node for an edge group, whose children are value sets and nested edge groups in document
 * order; several queries below depend on that child order.
 */
public class V5EdgeGroup extends V5QueryNode {

	public static final String NODE_TYPE_NAME = "V5EdgeGroup";

	public static final String V5_NODE_NAME = "edgeGroup";
	
	public static final String PROP_STRING_NAME = "name";
	
	public static final String PROP_HIERARCHY = "hierarchy";
	
	public static final String PROP_HIERARCHY_DEPTH = "hierarchyDepth";
	
	private static final String VALUE_SETS = "valueSets";
	
	private static final String EDGE_GROUPS = "edgeGroups";
	
	public static final int INCLUDE_FIRST = 1;
	
	public static final int INCLUDE_ALL = 2;
	
	public static final int INCLUDE_NEXT = 3;
	
	public static final String PROP_SPACER_LIST = "spacerList";
	
	//Indicates if the hierarchy depth has been redone.
	private static final String HIERARCHY_DEPTH_REDONE = "hierarchyDepthRedone";
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5.V5QueryNode#getType()
	 */
	public int getType() {
		return V5NodeTypeEnum.EDGEGROUP;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5.V5QueryNode#getNodeTypeName()
	 */
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5.V5QueryNode#capture(com.norbevia.xqe.query.engine.PlanningEnvironment, org.dom4j.Element)
	 */
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException
	{
		boolean readV5SpecFormat = env.isReadV5SpecFormat();
    	XQENodeFactory factory = env.getNodeFactory();
		
		// Attributes are seen before child elements
		// -- Validate and get properties
    	
    	//edgeGroup has a name string attr:
		int size = inputNode.attributeCount();
		// A name attribute is always kept; any other attribute throws only when the V5 spec format
		// is being read, and is silently ignored otherwise.
		for (int i = 0; i < size; i++)
		{
			Attribute att =					inputNode.attribute(i);
			String attname = 				att.getName();

			if( attname.equals(PROP_STRING_NAME) ) {
				setStringPropertyValue(attname, att.getValue());
			}else if( readV5SpecFormat){
				throw new V5InvalidAttributeException(
					XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
			}
		}// for

		// Get all children
		List<Element>	children = 			inputNode.elements();
		size = 							children.size();

		for (int i = 0; i < size; i++)
		{
			Element child = 			children.get(i);
			String childname = 				child.getName();
			
			// Wrapper elements are flattened, so their grandchildren become direct children of
			// this node and the wrapper itself leaves no node behind.
			if (childname.equals(VALUE_SETS) || childname.equals(EDGE_GROUPS))
			{
				List<Element>	grandchildren =	child.elements();
				int gsize = 						grandchildren.size();
				
				for (int j = 0; j < gsize; j++)
				{
					Element grandchild = 			grandchildren.get(j);
					String grandchildname = 				grandchild.getName();
					
					// A grandchild name the factory does not recognise yields null and is skipped
					// without error.
					V5QueryNode node = 						factory.createV5Node(grandchildname);
					
					if( node != null ){
						// The child is attached before it is captured, so during its own capture
						// it already has this node as parent.
						addChild(node);
						
						node.capture(env, grandchild);
					}
				}	
			}else if( childname.equals(V5EdgeGroup.V5_NODE_NAME)
					|| childname.equals("valueSet") ) {
				V5QueryNode node = 						factory.createV5Node(childname);
				if( node != null ){					
					addChild(node);
					node.capture(env, child);
				}				
			}else {
				throw new V5InvalidElementException(
						XQEMessageKeys.V5_InvalidElement, childname, 
						inputNode.getName());
			}
		}
	}

	
	/**
	 *  Return the projected expressions of this EdgeGroup, depending on
	 * which nested EdgeGroups are to be included.
	 * 
	 * @param includeNested Show nested EdgeGroups options.
	 * @return Array of projected expressions.
	 */
	public V5SimpleNode[] getProjectedExpressions(int includeNested){
		
		// Any mode other than the three constants is an internal error.
		if(includeNested != INCLUDE_FIRST && includeNested != INCLUDE_ALL && includeNested != INCLUDE_NEXT){
			throwInternalError("includeNested != INCLUDE_FIRST, INCLUDE_ALL, INCLUDE_NEXT");
		}
		
		//INCLUDE_FIRST: stop once a value set and the first nested edge group have been seen.
		//INCLUDE_ALL: traverse all nested edge groups.
		//INCLUDE_NEXT: only value sets directly under this edge group.
		
		List<V5SimpleNode> projectedExprs = new ArrayList<V5SimpleNode>();
		V5SimpleNode[] sets =			null;
		boolean 		exprReady = false;
		boolean 		nestedReady = false;
		
		int numberChildren = getNumberChildren();
		
		for (int idx = 0; idx < numberChildren; idx++)
		{
			IXQEQueryNode child = getChild(idx);
			
			// 101057 is the type that the cast below treats as V5ValueSet.
			if( child.getType() == V5NodeTypeEnum.VALUESET) {
				sets = ((V5ValueSet)child).getProjectedExpressions();

				// Only the first projected expression of each value set counts, so a value set
				// with three expressions adds one entry and an empty one adds none.
				if( sets.length > 0 ) {
					//only add the first item found in the valueSet
					projectedExprs.add(sets[0]);
				}
				// Set even when the value set was empty, so an empty value set still counts as
				// seen for the INCLUDE_FIRST stop test.
				exprReady = true;
			}
			else if( includeNested != INCLUDE_NEXT && child.getType() == V5NodeTypeEnum.EDGEGROUP) {
				//This child is an EdgeGroup
				if(includeNested == INCLUDE_FIRST) {
					// Only the first nested edge group is recursed into; later ones are ignored
					// even if no value set has been seen yet.
					if(includeNested == INCLUDE_FIRST && !nestedReady) {
						nestedReady = true;
						sets = ((V5EdgeGroup)child).getProjectedExpressions(INCLUDE_FIRST);
						for(int i=0;i<sets.length;i++) {
							projectedExprs.add(sets[i]);
						}
					}
				}
				else {
					//include all nested edge groups
					nestedReady = true;
					sets = ((V5EdgeGroup)child).getProjectedExpressions(includeNested);
					for(int i=0;i<sets.length;i++) {
						projectedExprs.add(sets[i]);
					}
				}
			}
			
			//if firstChild
			//then include first child value set
			//and stop.
			if( includeNested == INCLUDE_FIRST && exprReady && nestedReady ) {
				break;
			}
			
		}
		
		// Make a copy.
		V5SimpleNode[] finalNodeArray =	new V5SimpleNode[projectedExprs.size()];
		
		finalNodeArray =
			projectedExprs.toArray(finalNodeArray);
		
		return finalNodeArray;
	}

	
	/**
	 *  Return a MDXHierInfo for the hierarchy related information about this subtree.
	 * 
	 * @return hierInfo
	 */
	public MDXHierInfo getHierarchyInfo(){
		// INCLUDE_FIRST means this union covers the value sets here plus only the first chain of
		// nested edge groups.
		V5SimpleNode[] projectedExprs = getProjectedExpressions(V5EdgeGroup.INCLUDE_FIRST);

		// An edge group with nothing projected yields an empty hierarchy info instead of null.
		if(projectedExprs.length == 0){
			//No projected expressions
			return new MDXHierInfo();
		}
		
		//Determine by union of all sets hierInfo:
		MDXHierInfo op1HierInfo = null;
		MDXHierInfo op2HierInfo = null;
		
		// The first info is updated in place by the union below, so it must be a fresh object or
		// the change shows through to the value set it came from.
		op1HierInfo = projectedExprs[0].getHierarchyInfo();
		// Special case for MemberSummaryFunction
		if(projectedExprs[0].getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN) {
			op1HierInfo = ((V5MemberSummaryFunction)projectedExprs[0]).getSetHierarchyInfo(false);
		}
		
		for(int i = 1; i < projectedExprs.length; i++){
			op2HierInfo = projectedExprs[i].getHierarchyInfo();
			if(projectedExprs[i].getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN) {
				op2HierInfo = ((V5MemberSummaryFunction)projectedExprs[i]).getSetHierarchyInfo(false);
			}			
			op1HierInfo.unionHierInfo(op2HierInfo);
		}
		
		return op1HierInfo;
	}

	
	/**
	 *  Return a boolean value indicating whether the hierarchies at the various levels are valid or not.
	 * 
	 * @return boolean
	 */
	public boolean checkHierarchies(boolean tolerateShellLeaf)
	{
		List<MDXHierInfo> valueSetHierInfos = new ArrayList<MDXHierInfo>();
		List<MDXHierInfo> edgeGroupHierInfos = new ArrayList<MDXHierInfo>();
		
		IXQEQueryNode[] children = this.getChildren();
		
		for (IXQEQueryNode child : children) {
			// Every child is cast to V5QueryNode, so a child of any other class fails with a
			// ClassCastException.
			V5QueryNode childNode = (V5QueryNode)child;
			MDXHierInfo nextValueSetHierInfo;
			MDXHierInfo nextEdgeGroupHierInfo;
			
			if( childNode.getType() == V5NodeTypeEnum.VALUESET){
				
				if( !((V5ValueSet)childNode).checkHierarchies()){
					return false;
				}
				nextValueSetHierInfo = ((V5ValueSet)childNode).getHierarchyInfo();
				valueSetHierInfos.add(nextValueSetHierInfo);
			}else if( childNode.getType() == V5NodeTypeEnum.EDGEGROUP){
				if( !((V5EdgeGroup)childNode).checkHierarchies(tolerateShellLeaf)){
					return false;
				}
				nextEdgeGroupHierInfo = ((V5EdgeGroup)childNode).getHierarchyInfo();
				edgeGroupHierInfos.add(nextEdgeGroupHierInfo);
			}
		}

		//Compare each of these value set hier infos against the other:
		for ( MDXHierInfo valueSetHierInfo1 : valueSetHierInfos) {
			for ( MDXHierInfo valueSetHierInfo2 : valueSetHierInfos) {
				if( valueSetHierInfo1.equals(valueSetHierInfo2)){
					//Equal hier infos are always compatible
					continue;
				}
				if( !(valueSetHierInfo1.isBalancedAndEquivalentHierarchies(valueSetHierInfo2, tolerateShellLeaf))){
					return false;
				}
			}
		}
		
		//Compare each of these edge group hier infos against the other:
		for ( MDXHierInfo edgeGroupHierInfo1 : edgeGroupHierInfos) {
			for ( MDXHierInfo edgeGroupHierInfo2 : edgeGroupHierInfos) {
				if( edgeGroupHierInfo1.equals(edgeGroupHierInfo2)){
					//Equal hier infos are always compatible
					continue;
				}
				if( !(edgeGroupHierInfo1.isBalancedAndEquivalentHierarchies(edgeGroupHierInfo2, tolerateShellLeaf))){
					return false;
				}
			}
		}
		
		return true;
	}
	
	
	/**
	 * Returns the hierarchy represented by this edge group. This method should be
	 * invoked only on for those edge groups that are considered not to be
	 * the detail group.
	 * 
	 * @return the hierarchy represented by this edge group node
	 */
	public IHierarchy getEdgeGroupHierarchy() {
		String errMsg = "Unable to get the edge group hierarchy.";
		IHierarchy v5EdgeGroupHierarchy = null;
		
		//a detail group has no edge group hierarchy
		if(isDetailGroup()) {
			return v5EdgeGroupHierarchy;
		}
		
		MDXHierInfo v5EdgeGroupHierInfo;
		MDXHierInfo firstV5ValueSetHierInfo;
		MDXHierInfo siblingV5ValueSetHierInfo;
		
		// INCLUDE_NEXT limits this to the first expression of each value set directly under this
		// node, ignoring nested edge groups.
		V5SimpleNode[] projExprs = getProjectedExpressions(V5EdgeGroup.INCLUDE_NEXT);
		
		if(projExprs.length == 0) {
			throwInternalError("projExprs.length == 0");  //This should never happen
		}

		/*
		 * Make sure that all value sets DIRECTLY under this
		 * V5EdgeGroup node cover the same hierarchy.
		 */
			firstV5ValueSetHierInfo = projExprs[0].getHierarchyInfo();
			if(projExprs[0].getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN) {
				firstV5ValueSetHierInfo = ((V5MemberSummaryFunction)projExprs[0]).getSetHierarchyInfo(false);
			}
			
			// If every sibling equals the first, the first info is used unchanged.
			v5EdgeGroupHierInfo = firstV5ValueSetHierInfo;
			
			for(int i = 1; i < projExprs.length; i++){
				siblingV5ValueSetHierInfo = projExprs[i].getHierarchyInfo();
				if(projExprs[i].getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN) {
					siblingV5ValueSetHierInfo = ((V5MemberSummaryFunction)projExprs[i]).getSetHierarchyInfo(false);
				}				
				// Each differing sibling is merged against the first info only, not against the
				// running merge, so only the last differing sibling decides the result.
				if(!firstV5ValueSetHierInfo.equals(siblingV5ValueSetHierInfo)){
					//Edge group hierarchy must be unionable with the value set
					//hierarchy
					if(firstV5ValueSetHierInfo.getNumProjectedHierarchies() != 
						siblingV5ValueSetHierInfo.getNumProjectedHierarchies()){
						throwInternalError(errMsg);  //This should never happen
					}
					
					//Edge group hierarchy must be the same or unionable:
					v5EdgeGroupHierInfo = new MDXHierInfo();
					
					//look at each position and take the non-shell hierarchy
					for(int j = 0; j < firstV5ValueSetHierInfo.getNumProjectedHierarchies(); j++){
						// Hierarchies are compared by reference. Per position, a non-shell
						// hierarchy wins over a shell; for example, shell vs H gives H, and H vs H
						// gives H.
						if(firstV5ValueSetHierInfo.getProjectedHierarchy(j) == 
							siblingV5ValueSetHierInfo.getProjectedHierarchy(j)){
							//Same hierarchy. Using either
							v5EdgeGroupHierInfo.appendProjectedHierarchy(
								firstV5ValueSetHierInfo.getProjectedHierarchy(j));
						}else if(firstV5ValueSetHierInfo.getProjectedHierarchy(j).isShell() && 
							!siblingV5ValueSetHierInfo.getProjectedHierarchy(j).isShell()){
							//Only the sibling's hierarchy is not a shell, use it.
							v5EdgeGroupHierInfo.appendProjectedHierarchy(
								siblingV5ValueSetHierInfo.getProjectedHierarchy(j));
						}else if(!firstV5ValueSetHierInfo.getProjectedHierarchy(j).isShell() &&
							siblingV5ValueSetHierInfo.getProjectedHierarchy(j).isShell()){
							//Only the first hierarchy is not a shell, use it.
							v5EdgeGroupHierInfo.appendProjectedHierarchy(
								firstV5ValueSetHierInfo.getProjectedHierarchy(j));
						}else{
							//Both are shell, or both are different non-shell hierarchies
							throwInternalError(errMsg);
						}
					}
				}
			}
		if(v5EdgeGroupHierInfo.getNumProjectedHierarchies() == 0) {
			throwInternalError(errMsg);
		}
			
		// Only the first projected hierarchy is returned, even when several are projected.
		v5EdgeGroupHierarchy = v5EdgeGroupHierInfo.getProjectedHierarchy(0);
		
		return v5EdgeGroupHierarchy;
	}
	
	/**
	 *  Returns true if this EdgeGroup has exactly one value set and that value set
	 *  does not reference a data item.
	 * 
	 */
	public boolean isDetailGroup() {
		boolean result = false;
		IXQEQueryNode[] valueSets = getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
		
		if (valueSets.length == 1) {
			if (((V5ValueSet)valueSets[0]).getRefDataItemProperty() == null) {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Returns the hierarchy depth of the first value set child of this node.
	 * 
	 */
	public Integer getHierarchyDepth(boolean calculateFullPath) {

		// Throws ArrayIndexOutOfBoundsException when there is no value set child.
		IXQEQueryNode[] valueSets = getChildrenOfType(V5NodeTypeEnum.VALUESET);
		
		Integer hierarchyDepth = ((V5ValueSet)valueSets[0]).getHierarchyDepth(calculateFullPath);
		
		return hierarchyDepth;
	}

	/**
	 * Sets the hierarchy depth for this node to the specified value
	 * 
	 */
	public void setPropertyHierarchyDepth(Integer hierarchyDepth) {
		if (hierarchyDepth == null) {
			removeProperty(V5EdgeGroup.PROP_HIERARCHY_DEPTH);
		}else{
			setPropertyValue(V5EdgeGroup.PROP_HIERARCHY_DEPTH, hierarchyDepth);
		}
	}
	
	/**
	 * Returns the property hierarchy depth for this node (could be null)
	 * 
	 */
	public Integer getPropertyHierarchyDepth() {
		
		Integer hierarchyDepth = (Integer)getPropertyValue(V5EdgeGroup.PROP_HIERARCHY_DEPTH);
		return hierarchyDepth;
	}
	
	/**
	 * Returns the property hierarchy for this node (could be null)
	 * 
	 */
	public IHierarchy getPropertyHierarchy() {
			
		return (IHierarchy)getPropertyValue(V5EdgeGroup.PROP_HIERARCHY);
	}
	
	public void setPropertyHierarchy(IHierarchy hier) {
		setPropertyValue(V5EdgeGroup.PROP_HIERARCHY, hier);
	}
	
	public void removePropertyHierarchy() {
		
		removeProperty(V5EdgeGroup.PROP_HIERARCHY);
	}
	
	public boolean hasPropertyHierarchy() {
		
		// Reads the property map directly, so a key stored with a null value would still count as
		// present.
		return mProperties.containsKey(V5EdgeGroup.PROP_HIERARCHY);
	}

	/**
	 * Returns the list of spacers associated with this edge group
	 * NULL is a valid value for this
	 * @return the spacers, null if there are none
	 * 
	 */
	public List<CrosstabSpacerDescriptor> getSpacerList() {
		
		return (List<CrosstabSpacerDescriptor>)getPropertyValue(V5EdgeGroup.PROP_SPACER_LIST);
	}
	
	/**
	 * Adds a spacer for this edge group.
	 * 
	 * @param spacer The spacer descriptor
	 */
	public void setSpacer(CrosstabSpacerDescriptor spacer) {
		// A null spacer is ignored rather than added.
		if (spacer == null) {
			return;
		}
		
		List<CrosstabSpacerDescriptor> spacerList = getSpacerList();
		if (spacerList == null) {
			spacerList = new ArrayList<CrosstabSpacerDescriptor>();
		}
		spacerList.add(spacer);
		
		// Storing the list again is needed the first time, when a new list was created; afterwards
		// the list is changed in place.
		setPropertyValue(V5EdgeGroup.PROP_SPACER_LIST, spacerList);
	}
	

	/**
	 * Return a pointer to the node that should be examined to get a line
	 * number for a message
	 * 
	 */
	public V5ValueSet getEffectiveNodeForMessage()
	{
		return getV5ValueSet();
	}
	
	/**
	 * Returns the first value set child
	 */
	public V5ValueSet getV5ValueSet()
	{
		// Throws ArrayIndexOutOfBoundsException when there is no value set child.
		IXQEQueryNode[] children = getChildrenOfType(V5NodeTypeEnum.VALUESET);
		return (V5ValueSet)children[0];
	}
	
	public boolean isHierarchyDepthRedone() {
		if (getPropertyValue(V5EdgeGroup.HIERARCHY_DEPTH_REDONE) == null) {
			return false;
		} 
			
			// Compared by identity with Boolean.TRUE, which works because the setter only ever
			// stores that exact instance.
			return (getPropertyValue(V5EdgeGroup.HIERARCHY_DEPTH_REDONE) == Boolean.TRUE);
		
	}
	
	public void setHierarchyDepthRedone(boolean hierarchyDepthRedone) {
		// False removes the property, so an absent property and false mean the same thing.
		if (hierarchyDepthRedone == false) {
			removeProperty(V5EdgeGroup.HIERARCHY_DEPTH_REDONE);
		}else{
			setPropertyValue(V5EdgeGroup.HIERARCHY_DEPTH_REDONE, Boolean.TRUE);
		}
	}
	
}
