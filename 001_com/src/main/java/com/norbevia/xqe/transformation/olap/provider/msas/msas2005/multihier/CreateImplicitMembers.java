/*
 * Adds a TNODE_YUKON_IMPLICIT_MEMBERS child to an MDXQuery that references multiple hierarchies of
 * one dimension. That child holds one member expression per relevant hierarchy. collectHierarchies
 * merges three groups: the query's projected hierarchies, any referenced multiple hierarchies
 * projected nowhere, and the dimension line's hierarchies. collectDimensions keeps the dimensions
 * of the referenced multiple hierarchies that are also referenced on edges. apply walks the merged
 * list, and for each hierarchy in one of those dimensions it adds a copy of a matching
 * dimension-line member, or else that hierarchy's CurrentMember. passesNodeCondition returns false
 * once such a child exists or compensation was applied.
 */
package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeYukonImplicitMembers;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
* This Transformation is to create implicit members for multiple hierarchies
* referenced from a single dimension.
* 
* A TNODE_YUKON_IMPLICIT_MEMBERS child is added to the MDXQuery. For every
* collected hierarchy whose dimension is referenced on an edge, it gets a copy
* of the matching member from the dimension line, or else the CurrentMember
* of the hierarchy.
*/
public final class CreateImplicitMembers
	extends
		YukonTransformation
{
	public CreateImplicitMembers () {
		mName = "Create Implicit Members For Multiple Hierarchies.";
		mPassNumbers = new int[] { 40 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };		
	}
	
	
	/**
	 * @see com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public void apply (IXQEQueryNode root, PlanningEnvironment pPlanningEnvironment ) {

		IXQENodeFactory factory = pPlanningEnvironment.getNodeFactory();
		TNodeYukonImplicitMembers tNode = (TNodeYukonImplicitMembers) 
			factory.createNode(OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS);

		MDXQuery mdxQuery = (MDXQuery) root;
		
		MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
		MDXHierInfo hierarchies = collectHierarchies(mdxQuery);

		Set<IHierarchy> refMultipleHierarchies = mdxQuery.getReferencedMultipleHierarchies();
		List<IHierarchy> projectedHierarchies = hierarchies.getProjectedHierarchies();
		IXQEQueryNode member = null;

		Iterator<IHierarchy> it = projectedHierarchies.iterator();
		// The implicit-members node is attached to the query first and filled afterwards; if no
		// hierarchy matches, it stays attached with no children.
		root.addChild(tNode);
		
		Set<IDimension> dimsForMultiHier =
			collectDimensions(mdxQuery,refMultipleHierarchies);
		
		while (it.hasNext())
		{
			IHierarchy hierarchy = it.next();
			
			IDimension dimensionOnEdge;
			// dimsForMultiHier is a set, so at most one entry equals the hierarchy's dimension,
			// and each hierarchy contributes at most one child.
			for(Iterator<IDimension> itDim = dimsForMultiHier.iterator();
			itDim.hasNext();)
			{
				dimensionOnEdge = itDim.next();
				
				if (!dimensionOnEdge.equals(hierarchy.getDimension()))
				{
					continue;
				}
				
				// Reset for every hierarchy so a member found for an earlier hierarchy is not
				// reused.
				member = null;
				
				if (dimLine != null) {
					List<IXQEQueryNode> tupleMembers = dimLine.getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, false);
					
					for (IXQEQueryNode n:tupleMembers) {
						
						AbstractMDXMember calcRef = (AbstractMDXMember) n;
						
						// Dimension-line members are matched to the hierarchy by reference, not
						// with equals.
						if (calcRef.getHierarchy() == hierarchy) {
							
							// A calculated member reference gets setCopyDefinition(false) on the
							// dimension-line node itself, before it is copied.
							if (calcRef.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
								((MDXCalculatedMemberReference) calcRef).setCopyDefinition(false); 
							}
							
							// If several dimension-line members belong to the hierarchy, each copy
							// replaces the previous one, so the last is added.
							member = factory.deepCopyNode(calcRef);
							// Marks the node as holding a slicer member whenever any
							// dimension-line member is used.
							tNode.setContainsSlicerCalcMember(true);
						}
					}				 
				}		
				
				// Without a slicer member for the hierarchy, the hierarchy's CurrentMember stands
				// in its place.
				if ( member == null ) {
					member = MDXBuilder.buildMDXCurrentMemberExpr( factory, hierarchy );
				}
				
				tNode.addChild(member);
			}
		}
	}

	/**
	 * Returns the dimensions of the given hierarchies that are also referenced on edges. For
	 * example, hierarchies {Date.Calendar, Date.Fiscal, Product.Brand} with edge dimensions {Date}
	 * give {Date}; the set removes the duplicate Date.
	 */
	Set<IDimension> collectDimensions(MDXQuery mdxQuery,Set<IHierarchy> hierarchies)
	{
		Set<IDimension> dimsRefdOnEdges =
			mdxQuery.getReferencedDimensionsOnEdges();

		Set<IDimension> dimsForMultiHier = new HashSet<IDimension>();
		
		IDimension dimension = null,dimensionOnEdge = null;
		
		for (Iterator<IHierarchy> it = hierarchies.iterator();
		it.hasNext();)
		{
			dimension = it.next().getDimension();
			
			for (Iterator<IDimension> dimIt = dimsRefdOnEdges.iterator();
			dimIt.hasNext();)
			{
				dimensionOnEdge = dimIt.next();
			
				if (dimensionOnEdge.equals(dimension))
				{
					dimsForMultiHier.add(dimension);
				}
			}
		}
		return dimsForMultiHier;
	}

	MDXHierInfo collectHierarchies (MDXQuery mdxQuery) {

		MDXHierInfo hierInfo = mdxQuery.getHierarchyInfo();
		MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
		MDXHierInfo dimLineHierInfo = null;

		// With no dimension line, an empty MDXHierInfo makes the checks and the union below have
		// no effect from the slicer.
		if (dimLine!=null)
			dimLineHierInfo = dimLine.getHierarchyInfo();
		else
			dimLineHierInfo = new MDXHierInfo();

		Set<IHierarchy> refHierarchies =
			mdxQuery.getReferencedMultipleHierarchies();
		for (Iterator<IHierarchy> it = refHierarchies.iterator();
		it.hasNext();) {
			
			IHierarchy hierarchy = it.next();
		    // Adds referenced multiple hierarchies projected neither by the query nor by the
		    // slicer. For example, query projects A, referenced {A, B, C}, slicer projects C: B is
		    // appended, then the union adds C, giving A, B, C.
		    if ( !hierInfo.projectsHierarchy(hierarchy) && !dimLineHierInfo.projectsHierarchy(hierarchy) )
				hierInfo.appendProjectedHierarchy(hierarchy);
		}			
		
		hierInfo.unionHierInfo(dimLineHierInfo);
		return hierInfo;
	}


	/**
	 * Passes the given condition.
	 * 
	 * @param root
	 * @param pPlanningEnvironment
	 * @return true if the given node passes the node condition
	 */
	public boolean passesNodeCondition(IXQEQueryNode root, PlanningEnvironment pPlanningEnvironment ) {
		
		XQETrace trace = pPlanningEnvironment.getTrace();
		MDXQuery mdxQuery = (MDXQuery) root;
		IXQEQueryNode implicitMembersNode[] = 
			root.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS,false);

		// Either compensation flag or an existing implicit-members node means the work is already
		// done, which keeps the node from being added twice.
		if ( mdxQuery.isYukonHierarchyRelationshipCompensationApplied() ||
				implicitMembersNode.length > 0) {

			traceNodeCondition(false,"The transformation has already been applied.", trace);
			return false;
		}

		// Are multiple hierarchies referenced?
		// If not then the transformation does not apply.
		Set<IHierarchy> hierarchies = mdxQuery.getReferencedMultipleHierarchies();
		
		if (hierarchies.isEmpty()) {
			
			traceNodeCondition(false,"The MDXQuery node does not contain multiple hierarchies from the same dimension.", trace);
			return false;
		}
		
		Set<IDimension> dimsForMultiHier =
			collectDimensions(mdxQuery,hierarchies);
		
		// Multiple hierarchies whose dimension never appears on an edge give apply nothing to add.
		if (dimsForMultiHier.isEmpty())
		{
			traceNodeCondition(false,"The dimension for the multiple hierarchy is not projected on the edge.", trace);
			return false;
		}
		
		// Are there any hierInfos for multiple hierarchies, made up of AbstractMDXMember
		// that is not of type MDX_CALC_MEMBER_REFERENCE?
		MDXDimensionLine dimLine = mdxQuery.getDimensionLine();

		// The slicer check only runs when the dimension line's first child is a tuple; other
		// slicer shapes skip it.
		if (dimLine != null && dimLine.getChild(0).isOfCategory(OLAPNodeTypeEnum.MDX_TUPLE))
		{
			MDXTuple dimLineTuple = (MDXTuple)dimLine.getChild(0);
			// The tuple's own child-category check runs before each child is cast to
			// AbstractMDXMember below.
			dimLineTuple.throwOnInvalidChildCategories();
			AbstractMDXMember member;

			for (int i=0; i < dimLineTuple.getNumberChildren(); i++) {

				member = (AbstractMDXMember) dimLineTuple.getChild(i);		              

				// A slicer member from a referenced multiple hierarchy that is not a calculated
				// member reference makes the transformation inapplicable.
				if (!member.isOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) && 
						hierarchies.contains(member.getHierarchy())) {
					traceQueryCondition(false, "The dimension line contains AbstractMDXMember's from multiple hierarchies that are not of type MDXCalculatedMemberReferece.", trace);
					return false;
				}
			}
		}
		
		traceNodeCondition(true,"The MDXQuery node contains multiple hierarchies from the same dimension.", trace);
		return true;
	}
}
