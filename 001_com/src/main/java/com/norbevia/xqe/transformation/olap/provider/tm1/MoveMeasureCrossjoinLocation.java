/*
 * Moves a set that projects only measures out of a crossjoin nested as the second child of another
 * crossjoin, up to a new crossjoin wrapped around the top of that chain. passesNodeCondition must
 * accept the node first. apply assumes input sits at position 1 under a crossjoin parent, and that
 * input's second child has hierarchy info projecting measures alone.
 */
package com.norbevia.xqe.transformation.olap.provider.tm1;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public final class MoveMeasureCrossjoinLocation extends TM1Transformation {

	public MoveMeasureCrossjoinLocation() {
		mName = "Move Measure Crossjoin Location";
		mPassNumbers = new int[] {46};
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_CROSSJOIN};
	}

	@Override
	public void apply(IXQEQueryNode input, PlanningEnvironment p) {

		// find the top node
		IXQEQueryNode parent = input.getParent();
		// This climbs while each node is the second child of a crossjoin parent, so parent ends at
		// the highest crossjoin in a chain nested along position 1.
		while(parent.getParent().getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN && 
				parent.getParent().getPositionOfChild(parent) == 1) {
			parent = parent.getParent();
		}
		
		IXQENodeFactory nodeFactory = p.getNodeFactory();
		IXQEQueryNode newCrossjoin = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
		// The new crossjoin goes above the top of the chain first, so the whole chain becomes its
		// child before the measure set is moved in.
		parent.insertParent(newCrossjoin);
		input.getChild(1).move(newCrossjoin);
		// With its second child moved away, input itself is extracted from the tree.
		input.extract();
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode input, PlanningEnvironment p)
	{
		XQETrace trace = p.getTrace();
		if (!super.passesNodeCondition(input, p)) {
			return false;
		}
		
		// Both tests are needed, because apply's upward walk starts from input's parent and relies
		// on input being child 1.
		if (input.getParent().getType() != OLAPNodeTypeEnum.MDX_CROSSJOIN ||
				input.getParent().getPositionOfChild(input) != 1) {
			traceNodeCondition(false, "The parent node is not an MDXCrossjoin node.", trace);
			return false;
		}
		
		input.throwOnInvalidChildCategories();
		
		// check to see that the second child only projects measures
		AbstractMDXSet child = (AbstractMDXSet)input.getChild(1);
		MDXHierInfo hierInfo = child.getHierarchyInfo();
		// The measures hierarchy must be the single projected hierarchy, so a set mixing measures
		// with any other hierarchy fails.
		if (!hierInfo.projectsMeasures() || hierInfo.getNumProjectedHierarchies() != 1) {
			traceNodeCondition(false, "The second child of the MDXCrossjoin does not project measures only.", trace);
			return false;
		}

		// message to user if condition is true
		traceNodeCondition(true, "The measures set can be moved to another location.", trace);
		
		return true;
	}
}
