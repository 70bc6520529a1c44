/*
 * Rewrites an if-current-member-is-member marker node into an MDX numeric IIF whose condition is
 * an MDX IS test between the hierarchy's current member and the marker's first child.
 * passesNodeCondition gates apply on valid child categories, and apply relies on child 0 being an
 * AbstractMDXMember because it casts it without a check.
 */
package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

public  final class BuildIfCurrentMemberIsMember extends Transformation {
	
	
	public BuildIfCurrentMemberIsMember(QTESharedPassNumbers sharedPassNumbers) {
		
		super(sharedPassNumbers);
		
		mName = "Build If Current Member Is Member.";		

		int[] aiTypes = { OLAPNodeTypeEnum.TNODE_IF_CURRENTMEMBER_IS_MEMBER};

		mTypes = aiTypes;


	}

	@Override
	public void apply(IXQEQueryNode mdxNode, PlanningEnvironment environment) {
		
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		AbstractMDXMember levRef = (AbstractMDXMember) mdxNode.getChild(0);
		// The hierarchy is read from the member before the tree is rearranged, and it decides
		// whose current member is compared.
		IHierarchy hier = levRef.getHierarchy();
		//create the conditional
		IXQEQueryNode ifNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_IIF);
		// Any non-null value of the flag on the marker is carried to the IIF as true, whatever
		// that value was.
		if(mdxNode.getPropertyValue("iifCreatedForIntersectingWDSCalcs") != null) ifNode.setPropertyValue("iifCreatedForIntersectingWDSCalcs", true);
		mdxNode.exchange(ifNode, true);
		//create the current member ref expr
		IXQEQueryNode currMemRef = MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, hier);
		IXQEQueryNode isExpr = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_IS);
		levRef.insertParent(isExpr);
		// Index 0 places the current member before the wrapped member, so the test reads
		// CurrentMember IS member.
		isExpr.addChild(currMemRef, 0);
		
		
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode mdxNode,
			PlanningEnvironment environment) {
		
		XQETrace trace = environment.getTrace();
		
		// can't transform inappropriate types of nodes
		if (!mdxNode.validateChildCategories()) {
			traceNodeCondition(false, "The TNodeIfCurrentMemberIsMember does not have valid child categories.", trace);
			return false;			
		}
		
		traceNodeCondition(true, "The TNodeIfCurrentMemberIsMember has valid child categories.", trace);
		return true;
	}
	
	
	
}
