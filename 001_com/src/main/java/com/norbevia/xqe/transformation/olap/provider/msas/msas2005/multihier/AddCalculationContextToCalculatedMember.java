package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeYukonCalculationContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;

import java.util.Iterator;
import java.util.List;

/**
 * A definition of a calculated member may contain references to sets with nested hierarchies;
 * the context is added to those sets. If the definition is shared by more than one reference
 * it is duplicated and re-attached to the calculated member reference.
 */
final public class AddCalculationContextToCalculatedMember
	extends 
		YukonTransformation
{
	// The node types on which this transformation can possibly apply;
	// the types listed here must be the same as the ones listed in AddCalculationContextToSet.
	int[] typesNeedContext =
		{OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION,
		 OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION,
		 OLAPNodeTypeEnum.MDX_FILTER,
		 OLAPNodeTypeEnum.MDX_ORDER};
	
	/**
	 * The Constructor
	 */
	public AddCalculationContextToCalculatedMember()
	{
		// Same display name as AddCalculationContextToSet; both run in pass 43.
		mName = "Add Context From Calculated Member."; //$NON-NLS-1$

		mPassNumbers = new int[] { 43 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		IXQENodeFactory nf = env.getNodeFactory();
		// passesNodeCondition guaranteed this 1152 ancestor exists; its second child is the
		// context set to apply.
		IXQEQueryNode tNode = node.getAncestorOfType(OLAPNodeTypeEnum.TNODE_YUKON_CALC_CONTEXT);
	
		AbstractMDXNode tNodeContext = (AbstractMDXNode)tNode.getChild(1);
		MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)node;
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		addContextToCM(nf, mdxQuery, calcRef, tNodeContext);
		
	}

	/**
	 * This method takes a calculated member and its context. 
	 * All sets that refer to external nested dimensions, without the context, are added the context.
	 * If a set refers to a calculated member and this calculated member will generate a set which requires
	 * the context, that calculated member is processed recursively.
	 * @param nf the node factory
	 * @param mdxQuery the query holding the definitions
	 * @param calcRef the calculated member reference
	 * @param tNodeContext the context to add
	 */
	private void addContextToCM(IXQENodeFactory nf, MDXQuery mdxQuery,
			MDXCalculatedMemberReference calcRef,
			AbstractMDXNode tNodeContext) 
	{
		MDXCalculatedMemberDefinition cmDef = calcRef.getDefinition();
		List<IXQEQueryNode>muns = mdxQuery.getCalcMemberRefForDefinition(cmDef);
				
		// A definition shared by several references must be copied first, or adding context would
		// change the other references too.
		if (muns.size() > 1)
		{
			// There is more than one calculated member reference 
			// bound to the same definition;
			// copy the definition and bind the new definition to the
			// current calculated member reference 

			// Copy the definition and attach it at root of query
			MDXCalculatedMemberDefinition copiedCMDef = (MDXCalculatedMemberDefinition)nf.deepCopyNode(cmDef);
			// Inserted at position 0 so the copied definition precedes the references that use it.
			mdxQuery.addChild(copiedCMDef, 0);

			// Change the name of the copied definition
			copiedCMDef.generateUniqueName();
			
			// Make a copy of the calculated member reference and rebind
			// it to the copied definition
			MDXCalculatedMemberReference copiedCMRef = (MDXCalculatedMemberReference)nf.deepCopyNode(calcRef);
			copiedCMRef.bind(copiedCMDef);
			
			// Replace the calculated member reference with a bound
			// copy that references the copied definition
			calcRef.getParent().exchangeChildNode(calcRef, copiedCMRef);
			
			// Use the copied definition for adding context to sets
			cmDef = copiedCMDef;
		}
		
		// Add the context to all sets that need it
		IXQEQueryNode[] setNodes = cmDef.getDescendantsOfTypes(typesNeedContext, true);
		// Each qualifying set gets its own copy of the context, wrapped in a new 1152 node placed
		// above the set.
		for (int i = 0; i < setNodes.length; i++)
		{
			AbstractMDXSet set = (AbstractMDXSet)setNodes[i];

			if (AddCalculationContextToSet.setNeedsContext(set, tNodeContext, null))
			{
				IXQEQueryNode copiedTNode = nf.createNode(OLAPNodeTypeEnum.TNODE_YUKON_CALC_CONTEXT);
				set.insertParent(copiedTNode);
				
				copiedTNode.addChild(nf.deepCopyNode(tNodeContext));
			}
		}

		// Process all referenced calculated members and recur
		IXQEQueryNode[] cmRefs = cmDef.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, true);
		// Recurses into referenced calculated members that hold a set needing context; the break
		// stops one reference from being processed twice. The recursion ends only if the
		// definitions do not reference one another in a cycle.
		for (int i = 0; i < cmRefs.length; i++)
		{
			MDXCalculatedMemberReference descendantCalcRef = (MDXCalculatedMemberReference)cmRefs[i];

			List<AbstractMDXNode> nodes = descendantCalcRef.getDescendantsOfTypes(
											typesNeedContext,
											true,
											true,
											true,
											false,
											true);

			for (Iterator<AbstractMDXNode> itr = nodes.iterator(); itr.hasNext();)
			{
				AbstractMDXSet set = (AbstractMDXSet)itr.next();

				if (AddCalculationContextToSet.setNeedsContext(set, tNodeContext, null))
				{
					addContextToCM(nf, mdxQuery, descendantCalcRef, tNodeContext);
					break;
				}
			}
		}	
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();

		TNodeYukonCalculationContext tNode =
			(TNodeYukonCalculationContext)node.getAncestorOfType(
				OLAPNodeTypeEnum.TNODE_YUKON_CALC_CONTEXT);
		
		if (tNode == null)
		{
			traceNodeCondition(false,
				"The node does not have an ancestor TNodeYukonCalculationContext node.", //$NON-NLS-1$
				trace);
			return false;
		}
		else if (tNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE) == null)
		{			
			traceNodeCondition(false,
				"The transformation has already been applied to all referenced calculations", //$NON-NLS-1$
				trace);
			return false;
		}

		
		MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)node;

		// Find set nodes that are possibly decendants of this node that need the context
		List<AbstractMDXNode> nodes = calcRef.getDescendantsOfTypes(typesNeedContext, true, true, true, false, true);
		
		for (Iterator<AbstractMDXNode> itr = nodes.iterator(); itr.hasNext();)
		{
			AbstractMDXSet set = (AbstractMDXSet)itr.next();

			// Returns on the first set that needs context; the full work happens in apply.
			if (AddCalculationContextToSet.setNeedsContext(set, (AbstractMDXNode)tNode.getChild(1), null))
			{
				traceNodeCondition(
					true,
					"Set nodes referenced from the definition need the calculation context.", //$NON-NLS-1$
					trace);
				return true;
			}
		}

		traceNodeCondition(false, "No set nodes referenced from the definition need the calculation context.", //$NON-NLS-1$
				trace);
		return false;
	}
}
