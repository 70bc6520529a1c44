package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXCubeCalculatedDefaultMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class PropagateCubeDefaultMembers extends Transformation {

	public PropagateCubeDefaultMembers() {
		mName = "Propagate all V5CubeCalculatedDefaultMember nodes to MDXQuery "
				+ "as CogMDXCubeCalculatedDefaultMember nodes.";
		// Runs in pass 2, well before the pass 8 normalizations.
		mPassNumbers = new int[] { 2 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
	{
		String refQueryName = ((MDXQuery)node).getRefQueryProperty();
		V5QuerySet v5QuerySet = (V5QuerySet)node.getAncestorOfType(
			V5NodeTypeEnum.QUERYSET);
		// Get the V5Query specifying cube calculated default members
		V5Query v5Query = v5QuerySet.getV5Query(refQueryName);
		// Get the list of V5CubeCalculatedDefaultMember nodes from the V5Query
		IXQEQueryNode[] cubeCalculatedDefaultMemberList = v5Query.getChildrenOfType(
			V5NodeTypeEnum.CUBE_CALCULATED_DEFAULT_MEMBER);
		IXQENodeFactory nf = environment.getNodeFactory();
		for (IXQEQueryNode cubeCalculatedDefaultMember : cubeCalculatedDefaultMemberList) {
			// Create a new CogMDXCubeCalculatedDefaultMember node for each found V5CubeCalculatedDefaultMember
			CogMDXCubeCalculatedDefaultMember cogMDXCubeCalculatedDefaultMember =
				(CogMDXCubeCalculatedDefaultMember)nf.createNode(OLAPNodeTypeEnum.COGMDX_CUBE_CALCULATED_DEFAULT_MEMBER);
			// Deep copy the child of V5CubeCalculatedDefaultMember
			cogMDXCubeCalculatedDefaultMember.addChild(nf.deepCopyNode(cubeCalculatedDefaultMember.getChild(0)));
			// Member functions are kept without validation; any other expression must pass
			// validateDescendantCategories.
			if (cogMDXCubeCalculatedDefaultMember.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN ||
				cogMDXCubeCalculatedDefaultMember.validateDescendantCategories()) {
				
				// New node is a V5MemberFunction or is valid; add it as a child of MDXQuery
				node.addChild(cogMDXCubeCalculatedDefaultMember);
			} else {
				// New node is neither a V5MemberFunction nor valid; don't add it in the MDXQuery
				cubeCalculatedDefaultMember.detach();
			}
		}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
	{
		XQETrace trace = environment.getTrace();
		// The presence of any CogMDXCubeCalculatedDefaultMember child shows propagation is done.
		// If every candidate was rejected, none is added and the check can pass again, but the
		// rejected sources were detached.
		if (node.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_CUBE_CALCULATED_DEFAULT_MEMBER) != null) {
			traceQueryCondition(false,
				"The MDXQuery has already propagated all default members from referenced V5 Query.", trace);
			return false;
		}
		String refQueryName = ((MDXQuery)node).getRefQueryProperty();
		V5QuerySet v5QuerySet = (V5QuerySet)node.getAncestorOfType(
			V5NodeTypeEnum.QUERYSET);
		// Get the V5Query specifying cube calculated default members
		V5Query v5Query = v5QuerySet.getV5Query(refQueryName);
		// A null V5Query for the referenced name is treated as having no default members.
		if (v5Query != null && v5Query.getFirstChildByType(
			V5NodeTypeEnum.CUBE_CALCULATED_DEFAULT_MEMBER) != null) {
			
			traceQueryCondition(true, "The V5Query has cube calculated default members specified.", trace);
			return true;
		} else {
			traceQueryCondition(false, "The V5Query does not have a cube calculated default members.", trace);
			return false;
		}
	}
}
