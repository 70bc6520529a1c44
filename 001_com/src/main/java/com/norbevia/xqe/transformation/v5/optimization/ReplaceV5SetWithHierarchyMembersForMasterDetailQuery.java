/*
 * Rewrites a master-detail link filter in an OLAP query tree. The filter has the shape "set =
 * linked parameter". passesNodeCondition is offered bound parameter nodes. It accepts one only
 * when the parameter's parent is a comparison inside a V5DetailFilter, the comparison's first
 * child wraps a set function, and the parameter's name appears in its "masterDetailLinkNames"
 * property. apply then replaces that set with a members node over the set's first projected
 * hierarchy. It then extracts the node that held the set. apply relies on the shape the condition
 * has already confirmed.
 */
package com.norbevia.xqe.transformation.v5.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

public final class ReplaceV5SetWithHierarchyMembersForMasterDetailQuery extends Transformation {
	
	public ReplaceV5SetWithHierarchyMembersForMasterDetailQuery(){
		mName = "Replace V5Set With HierarchyMembers For MasterDetailQuery.";
		// Runs only in pass 9 and is offered only bound parameter nodes.
		mPassNumbers = new int[]{9};
		mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER};
	}

	@Override
	public void apply(IXQEQueryNode n, PlanningEnvironment environment) {
		
		// First get the v5Set
		IXQEQueryNode parent = n.getParent();
		// The cast is valid because passesNodeCondition has already required a set function as the
		// first child of the comparison's first child.
		V5SetFunction set = (V5SetFunction)parent.getChild(0).getChild(0);
		
		// Only projected hierarchy 0 is read, so the replacement always covers that single
		// hierarchy.
		IHierarchy iHierarchy = set.getHierarchyInfo().getProjectedHierarchy(0);
		
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
		BaseHierarchy baseHier = (BaseHierarchy) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY);
		baseHier.bind(iHierarchy);
		
		MDXMembers mdxMembers = (MDXMembers) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_MEMBERS);
		mdxMembers.addChild(baseHier);
		
		// After the exchange, the members node sits where the set was, so its parent is the
		// comparison's first child.
		set.exchange(mdxMembers, false);
		
		
		// remove the node that now holds the MDX members.
		mdxMembers.getParent().extract();
		
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode n, PlanningEnvironment environment) {
		XQETrace t = environment.getTrace();
		
		// the parameter must be in a comparison whose parent is a v5DetailFilter
		// and the first child of comparison must be a set.
		IXQEQueryNode parent = n.getParent();
		IXQEQueryNode parentParent = parent.getParent();
		// The detail filter check comes first, so a parameter outside any detail filter is
		// rejected before its parent's type is inspected.
		if (parentParent.getType() != V5NodeTypeEnum.DETAILFILTER){
			traceNodeCondition(false, "The parameter node is not in a V5DetailFilter.", t);
			return false;
		}
		
		// The child count guard keeps getChild(0) from being called on a first child that has no
		// children.
		if (parent.getType() != V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP || 
				(parent.getChild(0).getNumberChildren() == 0 || parent.getChild(0).getChild(0).getType() != V5ExpNodeTypeEnum.V5_EXP_SET_FCN)){
			traceNodeCondition(false, "The parameter node is not in a comparison operantion or the first child of the comparison is not a set.", t);
			return false;
		}
		
		String parameterName = ((V5BoundParameter)n).getParameterName();
		// A missing property or an empty list skips the loop and falls through to the rejecting
		// trace.
		List<String> linkNames = (List<String>)((V5BoundParameter)n).getPropertyValue("masterDetailLinkNames");
		if (null != linkNames && !linkNames.isEmpty()){
			Iterator<String> it = linkNames.iterator();
			while (it.hasNext()){
				String name = it.next();
				// The match is exact and case-sensitive, and the first matching link name accepts
				// the node.
				if (parameterName.equals(name)){
					traceNodeCondition(true, "The parameter node is m-d link.", t);
					return true;
				}
			}
		}
			
		traceNodeCondition(false, "The V5DetailFilter can not be optimized.", t);
		return false;
	}

}
