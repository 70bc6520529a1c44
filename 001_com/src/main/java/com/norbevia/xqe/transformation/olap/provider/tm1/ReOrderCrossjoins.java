package com.norbevia.xqe.transformation.olap.provider.tm1;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Iterator;

/**
 * Flattens a chain of nested crossjoins into one node, then rebuilds it as binary crossjoins,
 * grouping a set with a known tuple count first.
 */
public final class ReOrderCrossjoins extends TM1Transformation {

	public ReOrderCrossjoins() {
		mName = "Re-Order Crossjoin Location";
		mPassNumbers = new int[] {46};
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_CROSSJOIN};
		// Runs only on the initial iteration.
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

	@Override
	public void apply(IXQEQueryNode input, PlanningEnvironment p) {

		IXQENodeFactory nodeFactory = p.getNodeFactory();
		IXQEQueryNode newCrossjoin, oldCrossjoin;
		
		IXQEQueryNode currCrossjoin = input;
		
		// Extracting each inner crossjoin merges its children into the parent; the loop ends at
		// the topmost crossjoin, which then holds every set.
		while(currCrossjoin.getParent().getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) {
			oldCrossjoin = currCrossjoin.getParent();
			currCrossjoin.extract();
			currCrossjoin = oldCrossjoin;
		}

		
		AbstractMDXSet set, childSet;
		// Each pass wraps two adjacent children in a new crossjoin, reducing the child count by
		// one until two remain.
		while(currCrossjoin.getNumberChildren() > 2) {
			
			Iterator<IXQEQueryNode> it = currCrossjoin.getChildrenIterator();
			set = null;
			while(it.hasNext()) {
				childSet = (AbstractMDXSet)it.next();
				
				// choose the set with a finite amount of projected tuples
				if (childSet.getNumberOfProjectedTuples() >= 0) {
					set = childSet;
					break;
				}
				else if (set != null && childSet.isFilteringOperator(true)){
					set = childSet;
				}
			}

			if (set == null) {
				// With no counted set, the first child is grouped with its neighbour.
				set = (AbstractMDXSet)currCrossjoin.getChild(0);
			}
			
			int pos = set.getParent().getPositionOfChild(set);
			AbstractMDXSet swapSet = null;
			AbstractMDXSet pushSet = null;
			
			// check the following set first
			if (pos == 0) {
				pushSet = (AbstractMDXSet)currCrossjoin.getChild(pos+1);
			}
			// check the previous set when re-ordering the last two sets
			else if (pos == currCrossjoin.getNumberChildren()-1) {
				swapSet = (AbstractMDXSet)currCrossjoin.getChild(currCrossjoin.getNumberChildren()-2);
			}
			else {
				// check the following set first
				pushSet = (AbstractMDXSet)currCrossjoin.getChild(pos+1);
				swapSet = (AbstractMDXSet)currCrossjoin.getChild(pos-1);
				
				// A preceding child that is already a new crossjoin is extended, so earlier
				// groupings keep growing together.
				if (swapSet.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) {
					pushSet = null;
				}
				else if (pushSet.getNumberOfProjectedTuples() >= 0 || pushSet.isFilteringOperator(true)) {
					swapSet = null;
				}
				// otherwise we'll choose the preceding set
				else {
					pushSet = null;
				}
			}
			
			newCrossjoin = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
			set.insertParent(newCrossjoin);
			
			// split off by pushing the following node into the new child
			if (pushSet != null) {
				pushSet.move(newCrossjoin);
			}

			// split off by pushing the current node and swapping with the preceding node (the current node
			// will not have any duplicates yet, so we're safe to swap it first)
			else {
				// Inserting at index 0 keeps the preceding set ahead of the chosen set, so the
				// original order of sets is kept.
				swapSet.move(newCrossjoin, 0);
			}
		}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode input, PlanningEnvironment p)
	{
		XQETrace trace = p.getTrace();
		if (!super.passesNodeCondition(input, p)) {
			return false;
		}
		
		input.throwOnInvalidChildCategories();
		
		// Starts only from a crossjoin nested inside another crossjoin.
		if (input.getParent().getType() != OLAPNodeTypeEnum.MDX_CROSSJOIN) {
			traceNodeCondition(false, "The parent node is not an MDXCrossjoin node.", trace);
			return false;
		}
		
		// the crossjoins will be re-ordered starting from the leafs up, so
		// there may be a parent crossjoin that shouldn't be re-ordered.  For
		// now just return a fail.
		if (input.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN || input.getChild(1).getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) {
			traceNodeCondition(false, "One of the child nodes is a MDXCrossjoin node.", trace);
			return false;
		}
		
		IXQEQueryNode currCrossjoin = input;
		
		AbstractMDXSet crossjoinSet;
		int pos;
		// Walks up the chain and looks at each ancestor's other child; one filtering or counted
		// sibling is enough to reorder.
		while(currCrossjoin.getParent().getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) {
			pos = currCrossjoin.getParent().getPositionOfChild(currCrossjoin);
			if (pos == 0) {
				crossjoinSet = (AbstractMDXSet)currCrossjoin.getParent().getChild(1);
			}
			else {
				crossjoinSet = (AbstractMDXSet)currCrossjoin.getParent().getChild(0);
			}
			
			if (crossjoinSet.isFilteringOperator(true)) {
				traceNodeCondition(true, "The crossjoins should be re-ordered.", trace);
				return true;
			}
			
			// try to position the crossjoins in a way so that the child with the fewest amount
			// of tuples gets evaluated into tuples first.  The -1 is used as the number 
			// of tuples for cases that are not certains - filters, union, functions, tuple, etc.
			// We want to avoid this for now.
			if (crossjoinSet.getNumberOfProjectedTuples() != -1) {
				traceNodeCondition(true, "The crossjoins should be re-ordered.", trace);
				return true;
			}
			
			currCrossjoin = currCrossjoin.getParent();
		}
		
		traceNodeCondition(false, "No ancestor crossjoin nodes need to be re-ordered.", trace);
		return false;
	}
}
