package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

public class MDXNonEmptyCount extends AbstractMDXNumericValueFunction 
{

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	public int getType() 
	{
		return OLAPNodeTypeEnum.MDX_NONEMPTYCOUNT;
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory(int)
	 */
	public boolean isOfCategory(int category) 
	{
		if(category == OLAPNodeTypeEnum.MDX_NONEMPTYCOUNT)
		{
			return true;
		}
		return super.isOfCategory(category);
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#dumpFormattedXMLQuery(XQETrace)
	 */
	public void dumpFormattedXMLQuery(XQETrace trace) 
	{
		// write the start apply node
		trace.beginElement("apply", -1);
		
		// Write nonemptycount node
		// <nonemptycount>
		trace.beginElement("nonemptycount", -1);
		trace.endElement();	
		
		// Dump set for the nonemptycount function.
		getChild(0).dumpFormattedXMLQuery(trace);

		// write the end apply node
		trace.endElement();
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNumericValueFunction#writeFormattedText(StringBuilder)
	 */
	public void writeFormattedText(StringBuilder buffer) 
	{	
		buffer.append("NONEMPTYCOUNT");
		buffer.append("(");
		getChild(0).writeFormattedText(buffer);
		buffer.append(")");
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getMinimumNumberChildren()
	 */
	public int getMinimumNumberChildren() 
	{
		return 1;
	}

	/**
	 * Only the first child is constrained, and it must be of category 1021; further children have
	 * no requirement.
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int index) 
	{
		int[] requiredCategories;
		if(index == 0)
		{
			requiredCategories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
		}
		else
		{
			requiredCategories = new int[0];
		}
		return requiredCategories;
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNumericValueFunction#addMemberToContext(IXQENodeFactory, IHierarchy, AbstractMDXMember, boolean, AbstractMDXNode)
	 */
	protected void addMemberToContext(IXQENodeFactory factory,
			IHierarchy hierarchy, AbstractMDXMember memberRef,
			boolean currentMemberMustBeReplaced, AbstractMDXNode contextBoundary) 
	{
		//Set the member to the current hierarchy and member in context
		super.addMemberToContext(factory, hierarchy, memberRef, currentMemberMustBeReplaced, contextBoundary);
		
		//Add a Crossjoin to this set and member, unless the hierarchy is already
		//projected by the set or by the context of this node.
		MDXHierInfo currMDXHierInfo = ((AbstractMDXNode) getChild(0)).getHierarchyInfo();
		// If the counted set already projects the hierarchy, no crossjoin is added.
		if (currMDXHierInfo.projectsHierarchy(hierarchy)) {
			return;
		} else {
			// A node with no parent skips the context check and always gets the crossjoin.
			if (this.getParent() != null) {
				// Only parents of category 1001 can supply context hierarchy info; any other
				// parent aborts planning.
				if (getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
					MDXHierInfo mdxHierInfo = ((AbstractMDXNode) getParent())
							.getContextHierarchyInfoForChild(this,
									contextBoundary);
					if (mdxHierInfo.projectsHierarchy(hierarchy)) {
						return;
					}
				} else {
					throw new XQERuntimeException(
							XQEMessageKeys.PLN_PlanFailed);
				}
			}

		}
		
		// Wraps child 0 as Crossjoin(child0, {copy of memberRef}) so the count is taken in the
		// member's context; insertParent must run before the set is added so the child lands
		// first.
		MDXCrossjoin cj = (MDXCrossjoin) factory
				.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
		this.getChild(0).insertParent(cj);
		// A deep copy is used so the caller's memberRef node is not reparented into this tree.
		IXQEQueryNode m = factory.deepCopyNode(memberRef);
		MDXSet s = (MDXSet) factory
				.createNode(OLAPNodeTypeEnum.MDX_SET);
		s.addChild(m);
		cj.addChild(s);
	}

	/** 
	 * Add the set hierarchyInfo to the list returned by super 
	 * 
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNumericValueFunction#getContextDependentValueExpressionHierarchyInfo(AbstractMDXNode)
	 */
	public Set<MDXHierInfo> getContextDependentValueExpressionHierarchyInfo(AbstractMDXNode contextBoundary) 
	{
	    Set<MDXHierInfo> returnset = super.getContextDependentValueExpressionHierarchyInfo(contextBoundary);
	    AbstractMDXValueExpression.getContextDependentValueExprHierInfoFromChild(this, contextBoundary, (AbstractMDXNode)getChild(0), returnset);
	    return returnset;
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNumericValueFunction#getContextDependentValueExpressionLevelInfo(AbstractMDXNode, Set, IHierarchy)
	 */
	public void getContextDependentValueExpressionLevelInfo(AbstractMDXNode contextBoundary, Set<MDXLevelInfo> infos, IHierarchy hier)
	{
		super.getContextDependentValueExpressionLevelInfo(contextBoundary, infos, hier);
		MDXLevelInfo childLevels = ((AbstractMDXSet)this.getChild(0)).getLevelInfo(hier);
		// When no hierarchy filter is given or the set projects no levels, the parent's context
		// levels are merged in; this assumes a parent exists.
		if (hier == null || childLevels.isEmpty()){
			MDXLevelInfo parentLevels = ((AbstractMDXNode)this.getParent()).getContextLevelInfoForChild(this, contextBoundary, hier);
			childLevels.appendNewProjectedHierarchies(parentLevels);
		}
		infos.add(childLevels);
	}
	
	/**
	 * A count of non-empty tuples can always resolve to zero.
	 * 
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression#couldResolveToZero()
	 */
 	public boolean couldResolveToZero()
	{
		throwOnInvalidChildCategories();
 		// Child categories are validated even though the answer is constant.
 		return true;
	}
}
