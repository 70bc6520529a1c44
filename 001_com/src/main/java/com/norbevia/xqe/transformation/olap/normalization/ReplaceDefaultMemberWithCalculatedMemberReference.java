/*
 * Swaps an MDXDefaultMember for a copy of the calculated member reference that the query declares,
 * under a CogMDXCubeCalculatedDefaultMember, for the same hierarchy. passesNodeCondition and apply
 * both find that reference through searchCalculatedDefaultMemberRef, so the lookup must still find
 * it when apply runs. Before agreeing, the condition looks for a circular reference: if the
 * calculated member's definition reaches a default member on its own hierarchy, it throws instead
 * of returning false.
 */
package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXCubeCalculatedDefaultMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This transformations replaces a default member node with a calculated member 
 * reference. It is applied only if a resolved default calculated member exist
 * and is itself a calculated member.
 */
public class ReplaceDefaultMemberWithCalculatedMemberReference extends
		Transformation {

	public ReplaceDefaultMemberWithCalculatedMemberReference(QTESharedPassNumbers sharedPassNumbers)
	{
		super(sharedPassNumbers);
		mName = "Replace the default member with the MDXCalculatedMemberReference in CogMDXCubeCalculatedDefaultMember.";
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_DEFAULTMEMBER }; 
	}


	/**
	 * The condition is to make sure the defined default calculated member is valid.
	 */
	public boolean passesNodeCondition(IXQEQueryNode queryNode, PlanningEnvironment env)
	{
		final XQETrace trace = env.getTrace();
		
		// The cast result is used without a null check, so the default member node must sit under
		// an MDXQuery.
		final MDXQuery mdxQuery = (MDXQuery)queryNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		final MDXDefaultMember mdxDefaultNode = (MDXDefaultMember)queryNode;
		final IHierarchy hierarchy = mdxDefaultNode.getHierarchy();
		final MDXCalculatedMemberReference calculatedMemberReferenceDefault  = searchCalculatedDefaultMemberRef(mdxQuery, hierarchy);
		
		// see whether there is calculated default member defined
		if(calculatedMemberReferenceDefault != null)
		{
			// check circular reference 
			final MDXCalculatedMemberDefinition defn = calculatedMemberReferenceDefault.getDefinition();
			final Set<IHierarchy> hierarchies = new LinkedHashSet<IHierarchy>();
			final Set<AbstractMDXNode> visited = new LinkedHashSet<AbstractMDXNode>();
			// The definition reports the nodes it reaches into visited; those nodes are then
			// scanned below for default member descendants.
			defn.getReferencedHierarchies(hierarchies, visited);
			final List<IXQEQueryNode> nodeList = new ArrayList<IXQEQueryNode>();
			for(AbstractMDXNode n : visited)
			{
				IXQEQueryNode[] defaultMemberList = n.getDescendantsOfType(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER, true);
				// A null result means no default member under that node and is skipped.
				if(defaultMemberList != null)
				{
					nodeList.addAll(Arrays.asList(defaultMemberList));
				}
			}
			
			
			for(IXQEQueryNode n : nodeList)
			{
				MDXDefaultMember innerMember = (MDXDefaultMember)n;
				// Hierarchies are compared by identity here. Example: if the definition of the
				// default calculated member on hierarchy H reaches a default member whose
				// hierarchy is that same H object, the transformation stops with an exception that
				// names H's unique name.
				if((innerMember).getHierarchy() == defn.getHierarchy())
				{
					// throw exception that it is circular reference
					traceNodeCondition(false, "The default calculated member is referencing itself.", trace);
					throw new XQERuntimeException(XQEMessageKeys.PLN_CircularReferenceForCalculatedDefaultMember, defn.getHierarchy().getUniqueName());
				}
			}

			traceNodeCondition(true, "Able to replace the default member with a resolved calculated member reference.", trace);
			return true;
		}

		traceNodeCondition(false, "Can't find a suitable resolved calculated member that can substitute the default member.", trace);
		return false;
	}
	
	@Override
	public void apply(IXQEQueryNode queryNode, PlanningEnvironment env)
	{
		final MDXQuery mdxQuery = (MDXQuery)queryNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		final MDXDefaultMember mdxDefaultNode = (MDXDefaultMember)queryNode;
		final IHierarchy hierarchy = mdxDefaultNode.getHierarchy();
		final MDXCalculatedMemberReference calculatedMemberReferenceDefault  = searchCalculatedDefaultMemberRef(mdxQuery, hierarchy);
		final IXQENodeFactory nf = env.getNodeFactory();
		// The reference is deep-copied, so the one under CogMDXCubeCalculatedDefaultMember stays
		// in place and can be found again for other default members on the same hierarchy.
		final MDXCalculatedMemberReference cubeCalculatedDefaultMemberCopy = (MDXCalculatedMemberReference)nf.deepCopyNode(calculatedMemberReferenceDefault);
		cubeCalculatedDefaultMemberCopy.setPropertyValue("isDefaultMember", Boolean.TRUE);
		// The copy takes the default member's place in the tree.
		mdxDefaultNode.exchange(cubeCalculatedDefaultMemberCopy);
	}
	
	private MDXCalculatedMemberReference searchCalculatedDefaultMemberRef(MDXQuery mdxQuery, IHierarchy hierarchy)
	{
		// Only child 0 of each CogMDXCubeCalculatedDefaultMember is checked; the first one that is
		// a calculated member reference on an equal hierarchy is returned, and null is returned
		// when none match.
		final IXQEQueryNode[] defaultMemberList = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_CUBE_CALCULATED_DEFAULT_MEMBER, false);
		
		for(IXQEQueryNode n: defaultMemberList)
		{
			final CogMDXCubeCalculatedDefaultMember defaultMemberNode = (CogMDXCubeCalculatedDefaultMember)n;
			IXQEQueryNode child = defaultMemberNode.getChild(0);
			if(child.isOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) && ((MDXCalculatedMemberReference)child).getHierarchy().equals(hierarchy))
			{
				return (MDXCalculatedMemberReference)child;
			}
		}
		
		return null;
	}
}
