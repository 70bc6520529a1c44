/*
 * Checks, for axis specifications on OLAP sources, that the suppress-tuples axis option is well
 * formed. passesNodeCondition picks out an axis only when it carries the option and lacks the
 * validated marker. apply then compares the tuples with the hierarchies of the axis's selection
 * specifications. Both methods share the node property keyed by SUPPRESS_TUPLES_VALIDATED, so an
 * axis that is marked is never offered to the rule again, and any violation ends planning with a
 * QLSRuntimeException.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.query.queryspec.IAxisSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

import java.util.List;

/**
 * This rule
 *	Validates that the axis option is formatted correctly.
 *
 */
public class ValidateSuppressTuples extends OLAPQueryRule {
	/**
	 * Key of the marker property; passesNodeCondition tests only whether it is present, not its
	 * value.
	 */
	private static final String SUPPRESS_TUPLES_VALIDATED = "suppressTuplesValidated";
	public ValidateSuppressTuples() {
		mName = "Reorder axis actions so they're at the back of the children list";
		mPassNumbers = new int[] { 0 };
		mTypes = new int[] { QueryNodeTypeEnum.AXISSPEC };
	}

	public boolean passesNodeCondition(IXQEQueryNode node,PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		if (!hasOLAPDataSource(node)) {
			traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
			return false;
		}
		IAxisSpecification axisSpec = (IAxisSpecification)node;
		// The option value is an array of tuples, and each tuple is an array of members.
		IMember[][] tuples = (IMember[][])axisSpec.getOption(IAxisSpecification.AxisOption.SUPPRESS_TUPLES);
		// check if suppress tuples option is set
		if (tuples == null) {
			// Marking an axis that has no option stops it from being offered to this rule again.
			node.setPropertyValue(SUPPRESS_TUPLES_VALIDATED, true);
			traceNodeCondition(false, "Suppress tuples option not set.", trace);
			return false;
		}
		Object o = node.getPropertyValue(SUPPRESS_TUPLES_VALIDATED);
		if (o == null) {
			traceNodeCondition(true, "Suppress tuples axis option needs to be validated.", trace);
			return true;
		}
		traceNodeCondition(false, "Suppress tuples axis option already validated.", trace);
		return false;
	}

	public void apply(IXQEQueryNode node,PlanningEnvironment environment) {
		IAxisSpecification axisSpec = (IAxisSpecification)node;
		IMember[][] suppressedTuples = (IMember[][])axisSpec.getOption(IAxisSpecification.AxisOption.SUPPRESS_TUPLES);

		// check if suppress tuples option contains tuples
		if (suppressedTuples.length < 1) {
			// An option set to an empty array is rejected, not treated as absent.
			throw new QLSRuntimeException(QLSMessageKeys.QSP_AxisOptionNoTuples);
		}

		// check if the first suppress tuple has the same number of elements as the number of hierarchies on this axis
		List<IXQEQueryNode> selectionsNodes = node.getDescendantsOfTypeOrdered(QueryNodeTypeEnum.SELECTIONSPEC, false);
		// Only the first tuple's width is compared; for example, an axis with two selection
		// specifications needs two-member tuples.
		if (suppressedTuples[0].length != selectionsNodes.size()) {
			throw new QLSRuntimeException(QLSMessageKeys.QSP_AxisOptionTupleSizeIncorrect, String.valueOf(suppressedTuples.length));
		}

		// check if each element in each tuple is from the correct hierarchy
		IHierarchy[] hierarchies = new IHierarchy[selectionsNodes.size()];
		for (int i = 0; i < hierarchies.length; i++) {
			hierarchies[i] = ((ISelectionSpecification)selectionsNodes.get(i)).getHierarchy();
		}

		for (IMember[] tuple : suppressedTuples) {
			for (int i = 0; i < tuple.length; i++) {
				// Position matters: member i of every tuple must belong to the hierarchy of the
				// i-th selection specification in document order.
				if (!hierarchies[i].equals(tuple[i].getHierarchy())) {
					throw new QLSRuntimeException(QLSMessageKeys.QSP_AxisOptionHierarchyIncorrect, tuple[i].toString(), hierarchies[i].toString());
				}
			}
		}
		// Set only after every tuple passes, so a failed check leaves the axis unmarked.
		node.setPropertyValue(SUPPRESS_TUPLES_VALIDATED, true);
	}
}
