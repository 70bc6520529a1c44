/*
 * Gives a calculated member definition the cube's measures hierarchy when a reference to it is not
 * projected on a result edge. The query condition rejects references already bound to a non-shell
 * hierarchy. It also rejects references whose definition is not yet validly planned, references
 * outside an MDXQuery, and references whose hierarchy info no longer projects a shell hierarchy.
 * The node condition decides projection from several sources. It looks at the nearest MDXEdge and
 * V5Edge ancestors and any enclosing calculated member definition with its tuple or crossjoin. It
 * also covers the group header or footer case. apply validates the definition's child categories
 * before setting the hierarchy.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation assigns the measure hierarchy to a calculation
 * reference that is not projected.
 */

public class AssignHierarchyToNonProjectedCalculatedMember extends
		Transformation {

	public AssignHierarchyToNonProjectedCalculatedMember() {
		mName = "Assign measure hierarchy to non-projected calculated member.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition =
			((MDXCalculatedMemberReference)node).getDefinition();
		// The hierarchy is set only if throwOnInvalidChildCategories returns normally, because an
		// exception from it stops apply before any change.
		mdxCalculatedMemberDefinition.throwOnInvalidChildCategories();
		IHierarchy hierarchy = null;
		MDXQuery mdxQuery = (MDXQuery)node
				.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		ICube cube = mdxQuery.getReferencedCube();
		hierarchy = cube.getMeasuresHierarchy();
		mdxCalculatedMemberDefinition.setHierarchy(hierarchy);
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		MDXCalculatedMemberReference calcRef =
			(MDXCalculatedMemberReference)node;
		String reason = "The hierarchy of the MDXCalculatedMemberReference node" +
			" has already been resolved.";
		// A null hierarchy passes here like a shell one. Only a known non-shell hierarchy stops
		// the rule.
		if (calcRef.getHierarchy() != null &&
				!calcRef.getHierarchy().isShell()) {
			traceQueryCondition(false, reason, trace);			
			return false;
		}
		boolean status =
			AbstractAssignHierToCalcMemberInValueSet.validateCalcDefinition((MDXCalculatedMemberReference)node,
					environment);
		if (!status) {
			traceQueryCondition(false,
					"The target node is not a valid planned node yet.", trace);
			return false;
		} 
		MDXQuery mdxQuery = (MDXQuery)node
				.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if (mdxQuery == null) {
			traceNodeCondition(false,
					"The MDXCalculatedMemberReference node is not within an" +
					" MDXQuery node."
							, trace);
			return false;
		}
		// A reference whose hierarchy info projects no shell hierarchy is already resolved and is
		// rejected.
		MDXHierInfo mdxHierInfo =
			((MDXCalculatedMemberReference) node).getHierarchyInfo();
		status = mdxHierInfo.projectsShellHierarchy();
		if (!mdxHierInfo.projectsShellHierarchy()) {
			traceNodeCondition(false,
					"The hierarchy of the calculated member has been" +
					" resolved already.", trace);
			return false;
		}
		StringBuilder msgStr = new StringBuilder();
		msgStr.append("The MDXCalculatedMemberReference node is is not" +
					" within a MDXQuery node.");
		msgStr.append(" Its hierarchy has not been resolved yet.");
		traceNodeCondition(true, msgStr.toString(), trace);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		// Both ancestors decide the branch. A reference under an MDXEdge, or under no V5Edge at
		// all, is tested for non-projection. Only a reference under a V5Edge with no MDXEdge falls
		// through to the header and footer check.
		IXQEQueryNode mdxEdge =
			node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		IXQEQueryNode v5Edge =
			node.getAncestorOfType(V5NodeTypeEnum.EDGE);
		if (mdxEdge != null || v5Edge == null){
			String isNotProjected = "The MDXCalculatedMemberReference node is" +
				" not projected.";
			// This covers a reference outside any MDXEdge that lies inside another calculated
			// member definition with no projected references in the query. When that definition's
			// hierarchy is already resolved, the reference qualifies in two cases. Either its
			// parent tuple projects no measures, or, for a non-tuple parent, there is no crossjoin
			// ancestor or the nearest one projects no measures.
			if (mdxEdge == null) {
				MDXCalculatedMemberDefinition definition = 
					(MDXCalculatedMemberDefinition)node
						.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
				MDXQuery mdxQuery = 
					(MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
				if (definition != null && 
					mdxQuery.getProjectedReferences(definition).isEmpty() ){
					// The ancestor calculated member definition is not projected.
					MDXHierInfo parentCalcHierInfo = definition.getHierarchyInfo();
					if (!parentCalcHierInfo.projectsShellHierarchy()) {
						String calcRefETC = "calc reference under a non projected calc"; 
						String definitonWhichETC = 
							" definiton which hierarchy is defined already";
						if (node.getParent().isOfCategory(OLAPNodeTypeEnum.MDX_TUPLE)){
							MDXHierInfo tupleMDXHierInfo =
								((MDXTuple)(node.getParent())).getHierarchyInfo();
							if (!tupleMDXHierInfo.projectsMeasures()){
								StringBuilder traceMsg = 
									new StringBuilder(
											calcRefETC);
								traceMsg.append(definitonWhichETC);
								traceMsg.append(" , its parent tuple has no measures.");
								traceNodeCondition(true, traceMsg.toString(), trace);
								return true;
							}
						} else {
								MDXCrossjoin mdxCrossjoin = (MDXCrossjoin)node
								.getAncestorOfType(OLAPNodeTypeEnum.MDX_CROSSJOIN);
								if (mdxCrossjoin == null){
									traceNodeCondition(true,isNotProjected, trace);
									return true;
								}
								if (!mdxCrossjoin.getHierarchyInfo().projectsMeasures()){
									StringBuilder traceMsg = 
										new StringBuilder(
												calcRefETC);
									traceMsg.append(definitonWhichETC);
									traceMsg.append(" , its ancestor" +
											" crossjoin has no measures.");
									traceNodeCondition(true, traceMsg.toString(), trace);
									return true;
								}
							}
						}
						// This point is reached for a non-projected ancestor definition whose
						// hierarchy still projects a shell hierarchy. It is also reached when its
						// parent tuple or crossjoin projects measures. Both cases are rejected.
						traceNodeCondition(false,
								"The hierarchy of the ancestor" +
								" MDXCalculatedMemberDefinition has not been resolved.", trace);
						return false;
					}
				}
				// Under an MDXEdge, the reference is rejected only when the edge reports it as a
				// projected descendant. Every other case reaching here, including a reference
				// outside any V5Edge, is accepted as not projected.
				if (mdxEdge != null && 
						((MDXEdge)mdxEdge)
							.isProjectedDescendant(
								(MDXCalculatedMemberReference)node)) {
					traceNodeCondition(false,
							"The MDXCalculatedMemberReference node is" +
							" projected.", trace);
					return false;
				} 
			traceNodeCondition(true, isNotProjected, trace);
			return true;
		} 
		// Case when a MDXCalculatedMemberReference is the valid descendant of
		// a V5DataItemRef of a footer or header.
		IXQEQueryNode parentNode = node.getParent();
		// The v5Edge and mdxEdge tests always hold at this point, because every other combination
		// returned above. Only the parent's type and the grandparent's type decide the result.
		if (v5Edge != null 
				&&
				mdxEdge == null
				&& 
				parentNode.getType() == V5NodeTypeEnum.DATAITEMREF
				&&
				(
					parentNode.getParent().getType() ==
						V5NodeTypeEnum.GROUPFOOTER ||
					parentNode.getParent().getType() ==
						V5NodeTypeEnum.GROUPHEADER
				)
			) {
				traceNodeCondition(true,
						"The MDXCalculatedMemberReference node is a" +
						" footer/header's V5DataItemRef.", trace);
				return true;
		}
		//In all other cases the MDXCalculatedMemberReference is under a
		//V5Edge neighbourhood.
		traceNodeCondition(false,
				"The MDXCalculatedMemberReference node is under a" +
				" V5Edge node.", trace);
		return false;
	}

}
