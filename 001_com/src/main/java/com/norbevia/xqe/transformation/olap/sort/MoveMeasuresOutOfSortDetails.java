package com.norbevia.xqe.transformation.olap.sort;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 *
 * This class transforms sort nodes whose chain of groups projects a
 * measure: the nested group whose first child projects the measure is
 * moved out of the chain as the second child of the sort node.
 *
 * E.g.:
 *
 *		TNodeSort
 *		+ MDXGroup
 *			+ set1
 *			+ MDXGroup
 *				+ set2 (MEASURES)
 *				+ set3
 *		+ sortItem2
 *		...
 *
 *	becomes
 *
 *		TNodeSort
 *		+ MDXGroup
 *			+ set1
 *		+ MDXGroup
 *			+ set2 (MEASURES)
 *			+ set3
 *		+ sortItem2
 *		...
 *
 * If the top group already projects the measure, the sort is removed.
 */
public class MoveMeasuresOutOfSortDetails extends Transformation{

	/**
	 * Constructor defining the transformation's name, pass and nodes
	 *
	 */
	public MoveMeasuresOutOfSortDetails()
	{
		mName = "Move Measures Out Of Sort Details";
		mPassNumbers = new int[]{ 12};
		mTypes = new int[]{OLAPNodeTypeEnum.TNODE_SORT};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment planEnv) {
		// The first child is the top of the group chain; passesNodeCondition has checked that a
		// measure exists along it, so this loop ends.
		IXQEQueryNode currentChild = node.getChild(0); // MDXGroup(N)

		/*
		 * Loop down to the lowest MDXGroup to find the measure
		 */
		MDXHierInfo hier = null;
		while (true) {
			hier = ((AbstractMDXSet)currentChild.getChild(0)).getHierarchyInfo(); // MDXGroup
			if (hier.projectsMeasures() == true) {
				// measures found
				break;
			} else { // loop down
				currentChild = currentChild.getChild(1); // MDXGroup(N+1)
			}
		}

		/*
		 *
		 * if the top MDXGroup already projects the measures, drop the sort
		 * items and remove the sort.
		 *
		 */
		if (currentChild == node.getChild(0)) {
			IXQEQueryNode [] lstSortItems = node.getChildrenOfType(OLAPNodeTypeEnum.TNODE_SORTITEM);
			for( int sortItemIdx = 0; sortItemIdx < lstSortItems.length; sortItemIdx++ ) {
				lstSortItems[sortItemIdx].detach();
			}
			CogMDXReportSummary.updateRefSummary(node, node.getChild(0));
			node.extract();//remove sort
			return;
		}
		/*
		 * strip out measure from TNodeSort MDXGroup tree
		 */
		currentChild.getParent().detachSecondChild();

		// attach the measure branch as the second child of the sort
		node.addChild(currentChild, 1);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planEnv) {
		XQETrace trace = planEnv.getTrace();
		IXQEQueryNode currentChild = node.getChild(0); // MDXGroup(N)
		MDXHierInfo hier = null;

		while(true) {
			// Only group or nest chains are walked; any other node stops the search.
			if( currentChild.getType() != OLAPNodeTypeEnum.COGMDX_GROUP 
				&& currentChild.getType() != OLAPNodeTypeEnum.COGMDX_NEST) {
				traceNodeCondition(false, "First child is not a chain of Group/Nest nodes.", trace);
				return false;
			}
			hier = ((AbstractMDXSet)currentChild.getChild(0)).getHierarchyInfo(); // MDXGroup
			if (hier.projectsMeasures() == true) {
				// measures found
				traceNodeCondition(true, "There is a projected measure to move.", trace);
				return true;
			}
			// A node with no second child ends the chain without a measure.
			if( currentChild.getNumberChildren() < 2 ) {
				traceNodeCondition(false, "There is no projected measure to move.", trace);
				return false;
			}
			// loop down
			currentChild = currentChild.getChild(1); // MDXGroup(N+1)
		}
	}	
}
