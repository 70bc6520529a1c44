/*
 * Represents an MDX summary function (aggregate, sum, min, max, avg, median, stddev, var and their
 * population forms) as a node whose first child is a set and whose optional second child is the
 * value expression summarised over it. The summary type and other flags live in the node's
 * property map, and the getters fall back to defaults when a property is absent. The context
 * methods pass the parent's hierarchy and level context down to the value expression and add the
 * set's projected hierarchies to it. addMemberToContext can append a value expression built from a
 * context member. applyMeasureRollupAggregate checks the value expression's rollup aggregate and
 * then rewrites the summary type, and for COUNT it also rewrites the tree.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.util.ASTUtil;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MDXSummaryFunction extends AbstractMDXNumericValueFunction
{
	/**
	 * Property key for a Boolean flag; isWithinDetailCalc treats an absent value as false.
	 */
	public static final String PROP_BOOLEAN_WITHIN_DETAIL_FUNC = "withinDetailFunc";

	/**
	 * Property key holding the MDXSummaryFunctionTypeEnum; getSyntaxProperties reports it as the
	 * node's one syntax property.
	 */
	public static final String PROPERTY_TYPE = "type";

	// XQESetProperty: [java.util.Set<AbstractMDXMember>] list of measures that
	// we intersect with in the OLAP context
	public static final String PROP_INTERSECTING_MEASURES = "intersectingMeasures";

	public MDXSummaryFunction()
	{
		super();
		// New nodes start as AGGREGATE, so getSummaryType falls back to UNDEFINED_SUMMARY_TYPE
		// only if the property is later cleared.
		setSummaryType(MDXSummaryFunctionTypeEnum.AGGREGATE);
	}

	@Override
	public int getType()
	{
		return OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION;
	}

	@Override
	public boolean isOfCategory(int category)
	{
		if (category == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION)
		{
			return true;
		}
		else
		{
			return super.isOfCategory(category);
		}
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		// Traces the lowercase name from getMDSummaryString, not the MDX keyword used by
		// getMDXTextName.
		trace.attribute("summaryName", getMDSummaryString());
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}

	public MDXSummaryFunctionTypeEnum getSummaryType()
	{
		// An absent property is reported as UNDEFINED_SUMMARY_TYPE, so callers never receive null.
		MDXSummaryFunctionTypeEnum type = (MDXSummaryFunctionTypeEnum) getPropertyValue(PROPERTY_TYPE);
		if (type == null)
		{
			type = MDXSummaryFunctionTypeEnum.UNDEFINED_SUMMARY_TYPE;
		}
		return type;
	}

	public void setSummaryType(MDXSummaryFunctionTypeEnum type)
	{
		setPropertyValue(PROPERTY_TYPE, type);
	}

	/**
	 * Convenience wrapper for getMDXKeyword on the particular summary
	 * function type of this expression
	 * 
	 * @return the MDX keyword of the summary function type
	 */
	public String getMDXSummaryString()
	{
		return getSummaryType().getMDXKeyword();
	}

	@Override
	public String getMDXTextName()
	{
		return getMDXSummaryString();
	}

	@Override
	public void dumpFormattedXMLQuery(XQETrace trace)
	{
		trace.beginElement("apply", -1);

		// A caching id of 0 means none, so the id attribute is written only for a nonzero id.
		if (getCachingId() != 0)
		{
			trace.attribute("id", getCachingId());
		}
		// Writes an empty element named after the summary, such as sum, before the children, in
		// apply form.
		trace.beginElement(getMDSummaryString(), -1);
		trace.endElement();
		Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
		while (childIterator.hasNext())
		{
			childIterator.next().dumpFormattedXMLQuery(trace);
		}
		trace.endElement();
	}

	private String getMDSummaryString()
	{
		String mdString = null;
		// Types without a case here, such as UNDEFINED_SUMMARY_TYPE, leave mdString null.
		switch (getSummaryType())
		{
		case AGGREGATE:
			mdString = "aggregate";
			break;
		case SUM:
			mdString = "sum";
			break;
		case MINIMUM:
			mdString = "min";
			break;
		case MAXIMUM:
			mdString = "max";
			break;
		case AVERAGE:
			mdString = "avg";
			break;
		case MEDIAN:
			mdString = "median";
			break;
		case STANDARD_DEVIATION:
			mdString = "stddev";
			break;
		case STANDARD_DEVIATION_POPULATION:
			mdString = "stddevp";
			break;
		case VARIANCE:
			mdString = "var";
			break;
		case VARIANCE_POPULATION:
			mdString = "varp";
			break;
		}
		return mdString;
	}

	@Override
	public int getMinimumNumberChildren()
	{
		// The set child is required; the value expression child is optional.
		return 1;
	}

	@Override
	protected MDXHierInfo getContextHierarchyInfoForChild(AbstractMDXNode child, AbstractMDXNode contextBoundary)
	{
		// The child must belong to this node and the child categories must validate; otherwise
		// planning fails.
		if (validateChildCategories() && isParentOf(child))
		{
			MDXHierInfo parentContextInfo = null;

			// The parent is cast to AbstractMDXNode below, so any other kind of parent fails
			// planning.
			if (getParent() != null && !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
			{
				throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
			}

			// A root node that is not the boundary means the boundary was never an ancestor.
			if (getParent() == null && contextBoundary != null && this != contextBoundary)
			{
				throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
			}

			// Context is collected recursively up to the boundary; at the boundary or the root, it
			// starts from an empty MDXHierInfo.
			if (getParent() != null && this != contextBoundary)
			{
				parentContextInfo = ((AbstractMDXNode) getParent()).getContextHierarchyInfoForChild(this,
						contextBoundary);
			}
			else
			{
				parentContextInfo = new MDXHierInfo();
			}

			// Only the value expression sees the set's hierarchies, and duplicates are skipped. If
			// the parent context projects Time and the set projects Product, the value expression
			// gets Time then Product. The set child gets the inherited context unchanged.
			if (getPositionOfChild(child) == 1)
			{
				IHierarchy hierarchy;

				MDXHierInfo op1ExprInfo = ((AbstractMDXSet) getChild(0)).getHierarchyInfo();

				for (int i = 0; i < op1ExprInfo.getNumProjectedHierarchies(); i++)
				{
					hierarchy = op1ExprInfo.getProjectedHierarchy(i);

					if (!parentContextInfo.projectsHierarchy(hierarchy))
					{
						parentContextInfo.appendProjectedHierarchy(hierarchy);
					}
				}
			}

			return parentContextInfo;
		}
		else
		{
			throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
		}
	}

	@Override
	protected MDXLevelInfo getContextLevelInfoForChild(AbstractMDXNode child, AbstractMDXNode contextBoundary,
			IHierarchy hierarchy)
	{
		if (validateChildCategories() && isParentOf(child))
		{
			MDXLevelInfo parentContextInfo = null;

			if (getParent() != null && !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
			{
				throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
			}

			if (getParent() == null && contextBoundary != null && this != contextBoundary)
			{
				throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
			}

			if (getPositionOfChild(child) == 1)
			{
				// Level context for the value expression comes from the set's level info for the
				// requested hierarchy.
				MDXLevelInfo op1ExprInfo = ((AbstractMDXSet) getChild(0)).getLevelInfo(hierarchy);

				// If a hierarchy is named and the set projects it, the set's level info is
				// returned directly and outer context is ignored for that hierarchy.
				if (hierarchy == null || !op1ExprInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
				{
					if (getParent() != null && this != contextBoundary)
					{
						parentContextInfo = ((AbstractMDXNode) getParent()).getContextLevelInfoForChild(this,
								contextBoundary, hierarchy);
					}
					else
					{
						parentContextInfo = new MDXLevelInfo();
					}

					// With no hierarchy named, all of the set's projected hierarchies overwrite
					// those in the inherited level context.
					if (hierarchy == null)
					{
						parentContextInfo.replaceProjectedHierarchies(op1ExprInfo);
					}
					else if (op1ExprInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
					{
						parentContextInfo.replaceProjectedHierarchy(op1ExprInfo, hierarchy);
					}

					return parentContextInfo;
				}
				else
				{
					return op1ExprInfo;
				}
			}

			// The set child (position 0) inherits the parent's level context as is.
			if (getParent() != null && this != contextBoundary)
			{
				parentContextInfo = ((AbstractMDXNode) getParent()).getContextLevelInfoForChild(this, contextBoundary,
						hierarchy);
			}
			else
			{
				parentContextInfo = new MDXLevelInfo();
			}

			return parentContextInfo;
		}
		else
		{
			throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
		}
	}

	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index)
	{
		int[] categories;
		// Child 0 must be a set and child 1 a value expression; any further index has no required
		// categories.
		if (index == 0)
		{
			categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
		}
		else if (index == 1)
		{
			categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION };
		}
		else
		{
			categories = new int[0];
		}

		return categories;
	}

	@Override
	protected void addMemberToContext(IXQENodeFactory factory, IHierarchy hierarchy, AbstractMDXMember member,
			boolean replaceUnresolvedCurrentMemberRefs, AbstractMDXNode contextBoundary)
	{
		MDXHierInfo hierInfo;
		IXQEQueryNode mdxValue;
		IXQEQueryNode mdxTuple;

		// The inherited handling runs first; the steps below can then append a second child.
		super.addMemberToContext(factory, hierarchy, member, replaceUnresolvedCurrentMemberRefs, contextBoundary);

		// An explicit value expression already fixes the cell being summarised, so no context
		// member is added.
		if (getNumberChildren() == 2)
		{
			// there are no child hierarchies
			return;
		}

		// this is an aggregate context...

		hierInfo = ((AbstractMDXSet) getChild(0)).getHierarchyInfo();

		// The set already ranges over this hierarchy, so a fixed member from it is not added.
		if (hierInfo.projectsHierarchy(hierarchy))
		{
			return;
		}

		// The member is also not added when the context inherited up to the boundary already
		// projects the hierarchy.
		if (getParent() != null && contextBoundary != this)
		{
			if (!getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
			{
				// shouldn't be here.
				throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
			}

			MDXHierInfo contextInfo = ((AbstractMDXNode) getParent()).getContextHierarchyInfoForChild(this,
					contextBoundary);
			if (contextInfo.projectsHierarchy(hierarchy))
			{
				return;
			}
		}

		// Builds value(tuple(deep copy of member)) and appends it as the second child, which turns
		// the node into its two-child form.
		mdxValue = factory.createNode(OLAPNodeTypeEnum.MDX_VALUE);

		mdxTuple = factory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
		mdxTuple.addChild(factory.deepCopyNode(member));

		mdxValue.addChild(mdxTuple);

		this.addChild(mdxValue);
	}

	@Override
	public String[] getSyntaxProperties()
	{
		return new String[] { PROPERTY_TYPE };
	}

	@Override
	public Set<MDXHierInfo> getContextDependentValueExpressionHierarchyInfo(AbstractMDXNode contextBoundary)
	{
		// Only the one-child form, which summarises the current cell over the set, gathers context
		// info from its set child.
		throwOnInvalidChildCategories();

		Set<MDXHierInfo> result = super.getContextDependentValueExpressionHierarchyInfo(contextBoundary);

		if (getNumberChildren() == 1)
		{
			AbstractMDXValueExpression.getContextDependentValueExprHierInfoFromChild(this, contextBoundary,
					(AbstractMDXNode) getChild(0), result);
		}

		return result;
	}

	@Override
	public void getContextDependentValueExpressionLevelInfo(AbstractMDXNode contextBoundary, Set<MDXLevelInfo> result,
			IHierarchy hierarchy)
	{
		throwOnInvalidChildCategories();

		super.getContextDependentValueExpressionLevelInfo(contextBoundary, result, hierarchy);

		// With no parent, the else branch adds the child's level info directly even when no
		// hierarchy is given.
		if (getNumberChildren() == 1)
		{
			// check the first child set for a hierarchy
			MDXLevelInfo childLevelInfo = ((AbstractMDXSet) getChild(0)).getLevelInfo(hierarchy);

			// with no hierarchy given or no level info from the child set,
			// copy the child levelinfo to the context levelinfo.
			if (getParent() != null && (hierarchy == null || childLevelInfo.isEmpty()))
			{
				MDXLevelInfo contextLevelInfo = ((AbstractMDXNode) getParent()).getContextLevelInfoForChild(this,
						contextBoundary, hierarchy);
				contextLevelInfo.replaceProjectedHierarchies(childLevelInfo);
				result.add(contextLevelInfo);
			}
			else
			{
				// It's hierarchy context
				result.add(childLevelInfo);
			}
		}
	}

	@Override
	public boolean isAssociativeSummaryFunction()
	{
		return isAssociativeSummaryFunction(getSummaryType());
	}

	/**
	 * SUM, MAXIMUM and MINIMUM are treated as associative; AVERAGE and every other type return
	 * false.
	 */
	public static boolean isAssociativeSummaryFunction(MDXSummaryFunctionTypeEnum summaryType)
	{
		switch (summaryType)
		{
		case SUM:
		case MAXIMUM:
		case MINIMUM:
			return true;
		case AVERAGE:
			return false;
		}
		return false;
	}

	@Override
	public void setIsWithinDetailCalc(boolean b)
	{
		setPropertyValue(PROP_BOOLEAN_WITHIN_DETAIL_FUNC, b);
	}

	@Override
	public boolean isWithinDetailCalc()
	{
		return Boolean.TRUE.equals(getPropertyValue(PROP_BOOLEAN_WITHIN_DETAIL_FUNC));
	}

	/**
	 * This is a convenience method to apply the rollup aggregation of the value expression on this
	 * summary function. It validates that this rollup aggregation is valid and then sets the
	 * summary function type to match the rollup aggregation.
	 * 
	 * @param nodeFactory
	 *            the factory used to create any nodes needed for the rollup aggregation
	 */
	public void applyMeasureRollupAggregate(IXQENodeFactory nodeFactory)
	{
		// The one-child form has no value expression to carry a rollup, so it is left unchanged.
		if (getNumberChildren() < 2)
		{
			return;
		}

		// Only need to apply rollup aggregation onto value expression (2nd
		// child) not dim expression.
		AbstractMDXNode valueExpression = (AbstractMDXNode) getChild(1);

		// Rollup aggregates
		V5RollupAggregateEnum rollupAggregate = valueExpression.getRollupAggregate();

		// Validation throws before the tree or the type is changed.
		validateRollupAggregate(valueExpression, rollupAggregate);

		// COUNT becomes a sum of 0/1 flags. The two insertParent calls make child 1
		// IIF(IsEmpty(expr), 0, 1). Over three tuples with two non-empty cells this sums to 0+1+1
		// = 2, and the "#" format string shows an integer.
		if (rollupAggregate == V5RollupAggregateEnum.COUNT)
		{
			IXQEQueryNode mdxIsEmpty = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_IS_EMPTY);
			getChild(1).insertParent(mdxIsEmpty);

			IXQEQueryNode mdxIIF = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_IIF);
			getChild(1).insertParent(mdxIIF);
			mdxIIF.addChild(MDXBuilder.buildMDXNumericConstant(nodeFactory, 0));
			mdxIIF.addChild(MDXBuilder.buildMDXNumericConstant(nodeFactory, 1));
			setPropertyValue("FORMAT_STRING", "#");
			setSummaryType(MDXSummaryFunctionTypeEnum.SUM);
		}
		else
		{
			// Every other rollup maps directly to a summary type through the enum conversion.
			setSummaryType(MDXSummaryFunctionTypeEnum.convertRollupAggregateToMDXSummaryFunctionType(rollupAggregate));
		}
	}

	/**
	 * This is a convenience method for to valid that this rollupaggregation is valid.
	 * 
	 * @param valueExpression
	 *            the data item that will assigned the rollup aggregate
	 * @param rollupAggregate
	 *            - the rollup aggregation to apply onto the summary function. V5RollupAggregateEnum.NONE
	 *            means the default summary function will be used, V5RollupAggregateEnum.UNDEFINED
	 *            means to do nothing.
	 * @return whether the rollup aggregation is valid
	 */
	public static boolean isValidRollupAggregate(AbstractMDXNode valueExpression,
			V5RollupAggregateEnum rollupAggregate)
	{
		boolean validAggregate = true;
		// UNDEFINED means that no rollup is applied, so it is always accepted.
		if (rollupAggregate == V5RollupAggregateEnum.UNDEFINED)
		{
			return validAggregate;
		}
		boolean nonNumericExpression = false;
		if (rollupAggregate != V5RollupAggregateEnum.UNDEFINED)
		{
			// there is a rollup of the calculated member
			boolean isMeasure = valueExpression.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER
					&& ((BaseMember) valueExpression).isMeasure();
			nonNumericExpression = !(isMeasure || V5ToCogMDXUtilities
					.isCoercableToNumericValueExpression(valueExpression));
		}
		// Non-numeric expressions accept only COUNT, and NONE is rejected. List reports are the
		// exception when the value expression is a single tuple holding one calculated member
		// reference marked as a report summary. For example, tuple(summaryCalcRef) passes, while
		// two children or a plain member fails.
		if ((nonNumericExpression && rollupAggregate != V5RollupAggregateEnum.COUNT)
				|| rollupAggregate == V5RollupAggregateEnum.NONE)
		{
			// only rollup aggregate count is allowed on non-measure data items
			// allow non MD summaries in list reports
			MDXQuery mdxQuery = (MDXQuery) valueExpression.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
			if (mdxQuery != null && mdxQuery.isListReport())
			{
				if (valueExpression.getNumberChildren() == 1)
				{
					IXQEQueryNode tuple = valueExpression.getChild(0);
					if (tuple.getType() != OLAPNodeTypeEnum.MDX_TUPLE || tuple.getNumberChildren() != 1
							|| tuple.getChild(0).getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE
							|| !((MDXCalculatedMemberReference) tuple.getChild(0)).isReportSummary())
					{
						validAggregate = false;
					}
				}
				else
				{
					validAggregate = false;
				}
			}
			else
			{
				validAggregate = false;
			}
		}
		return validAggregate;
	}

	private void validateRollupAggregate(AbstractMDXNode valueExpression, V5RollupAggregateEnum rollupAggregate)
	{
		if (!isValidRollupAggregate(valueExpression, rollupAggregate))
		{
			// The error names the nearest data item in the query lineage, or "unknown" when there
			// is none.
			V5DataItem dataItem = (V5DataItem) ASTUtil.getFirstNodeOfTypeFromAncestorQueryLineage(valueExpression,
					V5NodeTypeEnum.DATAITEM);
			String itemName = null;
			if (dataItem == null)
			{
				itemName = "unknown";
			}
			else
			{
				itemName = dataItem.getNameProperty();
			}

			// The numeric check is repeated only to choose the message: a non-measure error for
			// non-numeric expressions, otherwise the aggregation-none error.
			boolean nonNumericExpression = false;
			if (rollupAggregate != V5RollupAggregateEnum.UNDEFINED)
			{
				boolean isMeasure = valueExpression.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER
						&& ((BaseMember) valueExpression).isMeasure();
				nonNumericExpression = !(isMeasure || V5ToCogMDXUtilities
						.isCoercableToNumericValueExpression(valueExpression));
			}
			if (nonNumericExpression)
			{
				throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedAggregationNonMeasureDataItem,
						rollupAggregate.getName(), itemName);
			}
			else
			{
				throw new XQERuntimeException(XQEMessageKeys.PLN_AggregationTypeNone, rollupAggregate.getName(),
						itemName);
			}
		}
	}

	/**
	 * Set the set of measures that the summary function intersects with in the query OLAP context
	 * 
	 * @param intersectingMeasures
	 */
	public void setIntersectingMeasures(Set<AbstractMDXMember> intersectingMeasures)
	{
		// Stored as given; getIntersectingMeasures returns this same set instance.
		setPropertyValue(PROP_INTERSECTING_MEASURES, intersectingMeasures);
	}

	/**
	 * Get the set of measures that this summary function intersects with in the query OLAP context.
	 * 
	 * @return the intersecting measures, or an empty set if none were set
	 */
	public Set<AbstractMDXMember> getIntersectingMeasures()
	{
		Set<AbstractMDXMember> intersectingMeasures = (Set<AbstractMDXMember>) getPropertyValue(PROP_INTERSECTING_MEASURES);
		if (intersectingMeasures == null)
		{
			// The empty fallback is not stored, so adding to it does not change the node.
			intersectingMeasures = new HashSet<AbstractMDXMember>();
		}
		return intersectingMeasures;
	}

	public boolean hasExplicitMeasureContext()
	{
		boolean measureContext = false;
		// Only the two-child form can have explicit measure context: its value expression's
		// resolved hierarchies must include the measures hierarchy.
		if (getNumberChildren() == 2)
		{
			AbstractMDXValueExpression valueExpr = (AbstractMDXValueExpression) getChild(1);
			MDXHierInfo secondChildHierInfo = valueExpr.getResolvedHierarchyInfo(valueExpr);
			measureContext = secondChildHierInfo.projectsMeasures();
		}
		return measureContext;
	}

	@Override
	protected boolean isContextDependent(IHierarchy hierarchy, AbstractMDXNode contextBoundary)
	{
		throwOnInvalidChildCategories();

		// If the inherited check already finds a dependency, this node's set is not consulted.
		boolean result = super.isContextDependent(hierarchy, contextBoundary);

		if (result == true)
		{
			return result;
		}

		// The one-child form depends on the hierarchy when its set does not project it and either
		// this node is the boundary or the parent's context also lacks it.
		if (getNumberChildren() == 1)
		{
			MDXHierInfo hierInfo;

			hierInfo = ((AbstractMDXSet) getChild(0)).getHierarchyInfo();

			if (!hierInfo.projectsHierarchy(hierarchy))
			{
				if (contextBoundary == this)
				{
					return true;
				}

				if (getParent() != null)
				{
					hierInfo.unionHierInfo(((AbstractMDXNode) getParent()).getContextHierarchyInfoForChild(this,
							contextBoundary));

					if (!hierInfo.projectsHierarchy(hierarchy))
					{
						return true;
					}
				}
			}
		}
		return result;
	}

	@Override
	protected boolean isContextDependent(AbstractMDXNode contextBoundary)
	{
		throwOnInvalidChildCategories();

		// The one-child form is always reported as context dependent, because the cell it
		// summarises comes from the surrounding context.
		if (super.isContextDependent(contextBoundary) == true || getNumberChildren() == 1)
		{
			return true;
		}
		return false;
	}

	public BaseMember getExplicitMeasureInValueExpression()
	{
		BaseMember foundMeasure = null;

		if (getNumberChildren() < 2)
		{
			return foundMeasure;
		}

		// Scans the value expression for base members in the measures dimension. The result is
		// non-null only when each such reference is the same node instance. Two measures, as in
		// Revenue/Cost, give null, and so do two distinct nodes for the same measure.
		IXQEQueryNode[] refBaseMembers = getChild(1).getDescendantsOfType(OLAPNodeTypeEnum.MDX_BASE_MEMBER, false);

		for (int j = 0; j < refBaseMembers.length; j++)
		{
			BaseMember member = (BaseMember) refBaseMembers[j];
			if (member.getHierarchy().getDimension().isMeasuresDimension())
			{
				if (foundMeasure == null)
				{
					foundMeasure = member;
				}
				else if (foundMeasure != member)
				{
					// We found two different measures inside the value expression. Therefore, the
					// valueExpression does not have explicit context.
					return null;
				}
			}
		}

		return foundMeasure;
	}

	public boolean isSlicerCalcIntersectingWithSeveralProjCalc()
	{
		// An absent property reads as false.
		Boolean prop = getBooleanPropertyValue("IntersectsWithSeveralCalcs");
		if (prop != null && prop == true)
		{
			return true;
		}
		return false;
	}

	public void setSlicerCalcIntersectingWithSeveralProjCalc(boolean prop)
	{
		// False is stored by removing the property rather than storing false, so the getter's
		// absent case covers it.
		if (prop)
		{
			setPropertyValue("IntersectsWithSeveralCalcs", true);
		}
		else if (getPropertyValue("IntersectsWithSeveralCalcs") != null)
		{
			removeProperty("IntersectsWithSeveralCalcs");
		}

	}
}
