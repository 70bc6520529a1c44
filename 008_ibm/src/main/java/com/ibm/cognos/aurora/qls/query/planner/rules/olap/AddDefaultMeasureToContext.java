/*
 * Makes sure that an OLAP context node (a data filter, range filter, data sort or set function)
 * names a measure. The inherited condition first checks for an OLAP source and the context
 * category, and validates the context. This rule then skips nodes that already name a default
 * measure or hold a member from a values hierarchy. apply stores a default measure's unique name,
 * taken from the first selection spec under the enclosing spec.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IContext;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.model.QueryHierarchyOLAP;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class AddDefaultMeasureToContext extends ContextDependentRule
{

	public AddDefaultMeasureToContext()
	{
		mName = "Replace FilterByData with the top/bottom count function.";
		mPassNumbers = new int[] {0};

		mTypes = new int[] {QueryNodeTypeEnum.FILTER_BY_DATA, QueryNodeTypeEnum.FILTER_ON_RANGE, QueryNodeTypeEnum.SORT_BY_DATA, QueryNodeTypeEnum.SET_FUNCTION};

	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// The superclass condition also validates the context and may throw, so invalid contexts
		// never reach the measure checks.
		if (!super.passesNodeCondition(node, environment))
		{
			return false;
		}

		IContext contextNode = (IContext) node;

		if (contextNode.getDefaultMeasureUniqueName() != null)
		{
			traceNodeCondition(true, "Measure is already defined in context.", environment.getTrace());
			return false;
		}

		boolean foundMeasure = false;

		// The scan stops at the first member whose hierarchy is a values hierarchy. For a context
		// of a region member and a revenue measure, the second member sets foundMeasure, and the
		// rule does not fire.
		for (IMember member : contextNode.getContext())
		{
			if (member.getHierarchy().isValues())
			{
				foundMeasure = true;
				break;
			}
		}

		if (foundMeasure)
		{
			traceNodeCondition(true, "Measure is already defined in context.", environment.getTrace());
			return false;
		}

		traceNodeCondition(true, "The default measure needs to be added to the context.", environment.getTrace());
		return true;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IContext contextNode = (IContext) node;
		contextNode.setDefaultMeasureUniqueName(getDefaultMeasure(node));
	}

	private String getDefaultMeasure(IXQEQueryNode node)
	{
		IXQEQueryNode spec = getSpec(node);

		// A null spec is reported as an internal error that names the node's id.
		if (spec == null)
		{
			throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam,
					"No Set or Axis specification found for node " + node.getId());
		}

		// Only the first selection found is used to pick the measure.
		IXQEQueryNode[] selections = spec.getDescendantsOfType(QueryNodeTypeEnum.SELECTIONSPEC, false);

		if (selections.length == 0)
		{
			throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalError);
		}
		// Guards the cast to ISelectionSpecification below.
		if (selections[0].getType() != QueryNodeTypeEnum.SELECTIONSPEC)
		{
			throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalError);
		}

		IHierarchy selectionHierarchy = ((ISelectionSpecification) selections[0]).getHierarchy();
		IOlapHierarchy valuehierarchy = null;

		// If the selection is already on the values hierarchy, that hierarchy's own default member
		// is the measure. Both branches require a QueryHierarchyOLAP.
		if (selectionHierarchy.isValues())
		{
			if (!(selectionHierarchy instanceof QueryHierarchyOLAP))
			{
				throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalError);
			}
			valuehierarchy = (IOlapHierarchy) selectionHierarchy;
		}
		else
		{
			if (!(selectionHierarchy instanceof QueryHierarchyOLAP))
			{
				throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalError);
			}
			QueryHierarchyOLAP olapHierarchy = (QueryHierarchyOLAP) selectionHierarchy;

			// For an ordinary hierarchy, the path runs to the cube that owns it, then to its
			// measure dimension and that dimension's default hierarchy.
			valuehierarchy = olapHierarchy.getOLAPHierarchy().getCube().getMeasureDimension().getDefaultHierarchy();
		}

		return valuehierarchy.getDefaultMember().getUniqueName();
	}

}
