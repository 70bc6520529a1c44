/*
 * Matches a within-set aggregate clause under an MDX query in which two or more operand sets
 * project the same single hierarchy, and rejects the query. passesNodeCondition checks three
 * things in order: there is an MDX query ancestor, the clause has more than one child, and
 * getSameHierarchy finds a shared hierarchy. apply then looks up the enclosing data item's name
 * and throws an unsupported-query exception. The clause itself is never rewritten.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.summary.todeprecate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.util.ASTUtil;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.ArrayList;
import java.util.List;

public final class ConvertMultipleWithinSetOperandsFromSameHierToSingleSet
		extends Transformation {

	public ConvertMultipleWithinSetOperandsFromSameHierToSingleSet() {

		mName = "Convert multiple 'within set' operands from the same hierarchy to a single set.";
		// Limits the rule to pass 3 and to within-clause aggregate nodes.
		mPassNumbers = new int[] { 3, };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE };
	}


	/**
	 * Always ends by throwing. The data item name is only used to fill in the error message.
	 */
	public void apply(IXQEQueryNode aTargetNode, PlanningEnvironment aEnv)
    {

        // Get the root level data item name.
        V5DataItem dataItem = (V5DataItem) ASTUtil.getFirstNodeOfTypeFromAncestorQueryLineage(aTargetNode, V5NodeTypeEnum.DATAITEM);
        String dataItemName = null;

        // If the root level data item could not be found, use unknown as the data item name.
        if (dataItem == null)
        {
        	// A within clause with no data item in its ancestor lineage still gets a readable
        	// message instead of a null name.
        	dataItemName = "unknown";
        }
        else
        {
        	// getNameProperty() returns the name of the data item.
        	dataItemName = dataItem.getNameProperty();
        }

        throw new XQEOlapUnsupportedQueryException(
        	XQEMessageKeys.PLN_WithinSetMultipleOperands, dataItemName);
    }

	/**
	 * Walks every operand and returns a hierarchy that two operands share, or null. It also
	 * returns null as soon as one operand is not an MDX set or does not project exactly one
	 * hierarchy. When aTraceOn is null, the failure reasons are not traced.
	 */
	IHierarchy getSameHierarchy(IXQEQueryNode aTargetNode, XQETrace aTraceOn ) {
		IHierarchy zeroChildHier = null;
		IXQEQueryNode[] operands = aTargetNode.getChildren();
		List<IHierarchy> memberHier = new ArrayList<IHierarchy>();
		for (int i = 0; i < operands.length; i++) {
			IXQEQueryNode node = operands[i];
			if (node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
				AbstractMDXNode set = (AbstractMDXNode) node;

				MDXHierInfo hierInfo = set.getHierarchyInfo();
				// Only single-hierarchy sets can be compared, so a set projecting zero or two
				// hierarchies disqualifies the whole clause.
				if (hierInfo.getNumProjectedHierarchies() != 1) {
					if (aTraceOn != null)
						traceNodeCondition(false,
								"One of the child nodes does not project 1 hierarchy.",
								aTraceOn);

					return null;
				}
				// The check uses list contains, so it relies on hierarchy equality. Operands
				// projecting A, B, A return A; operands projecting A, B, C return null. If several
				// hierarchies repeat, the last repeat found wins.
				if (memberHier.contains(hierInfo.getProjectedHierarchy(0)))
					zeroChildHier = hierInfo.getProjectedHierarchy(0);

				memberHier.add(hierInfo.getProjectedHierarchy(0));

			} else {
				if (aTraceOn != null)
					traceNodeCondition(false,
							"One of the child nodes cannot be coerced to an AbstractMDXSet node.",
							aTraceOn);
				return null;
			}
		}
		return zeroChildHier;
	}

	public boolean passesNodeCondition(IXQEQueryNode aTargetNode,
			PlanningEnvironment aEnv) {
		XQETrace traceOn = aEnv.getTrace();
		IXQEQueryNode ancestorMdxNode = aTargetNode
				.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		if (ancestorMdxNode == null) {

			traceNodeCondition(false,
					"The V5AggregateWithinClause does not have an ancestor MDXQuery node.",
					traceOn);
			return false;
		}
		// A clause with zero or one child cannot have two operands from the same hierarchy.
		if (aTargetNode.getNumberChildren() <= 1) {

			traceNodeCondition(false, "The V5AggregateWithinClause has 1 or less children.",
					traceOn);
			return false;
		}
		if (getSameHierarchy(aTargetNode, traceOn) == null) {
			// No two children share a hierarchy.
				traceNodeCondition(
						true,
						"All children of the within set clause are from different hierarchies.",
						traceOn);

				return false;
		}
		// If we have reached this point, then an MDXSet node can be wrapped around the
		// children of the WITHIN SET node.
		traceNodeCondition(true,
			"An MDXSet node can be wrapped around children of the WITHIN SET node.",
				traceOn);

		return true;
	}
}
