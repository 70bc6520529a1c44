package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.tabstream.MixedDMRRelUtil;
import com.norbevia.xqe.util.LoopDetectionChain;

import java.util.LinkedHashSet;

/**
 * This pass will identify any data items being added to value sets which are
 * grouping the query by their VALUES (not by member references), where the
 * data item expressions are based on OLAP properties.
 */
public class IdentifyGroupedProperties extends Transformation
{
	/**
	 * Property key marking value sets whose grouped data item is based on
	 * property values.
	 */
	public static final String PROP_BOOLEAN_IS_GROUPED_PROPERTY = "isGroupedProperty"; //$NON-NLS-1$

	/**
	 * Node categories and types that make an expression something other than a pure property
	 * reference; hitting one rejects the grouping.
	 */
	private static final int[] OLAP_NODE_CATEGORIES = new int[] {
			V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER,
			V5ExpNodeTypeEnum.V5_ABSTRACT_SET,
			V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE };
	private static final int[] OLAP_NODE_TYPES = new int[] {
			V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE, V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN,
			V5ExpNodeTypeEnum.V5_EXP_HIERARCHY_FCN,
			V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN,
			V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN,
			V5ExpNodeTypeEnum.V5_EXP_ORDINAL_FCN,
			V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN };

	/**
	 * Create a transformation to identify grouped data items by values
	 */
	public IdentifyGroupedProperties()
	{
		mName = "Identify data items value expressions based on properties projected in valuesets which are grouping the result."; //$NON-NLS-1$
		mPassNumbers = new int[]
		{
		32 };
		mTypes = new int[]
		{ V5NodeTypeEnum.VALUESET };
	}

	/**
	 * @param node
	 * @param environment
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		// Any value, true or absent-but-set, marks the value set as already visited, preventing
		// reapplication under unlimited passes.
		if (node.getBooleanPropertyValue(PROP_BOOLEAN_IS_GROUPED_PROPERTY) != null)
		{
			traceNodeCondition(false,
					"Already processed this valueset.", trace); //$NON-NLS-1$
			return false;
		}

		if (!isGroupingOlapValuesConfigurationEnabled(environment))
		{
			traceNodeCondition(false,
					"Grouping on OLAP properties is not enabled.", trace); //$NON-NLS-1$
			return false;
		}

		V5ValueSet valueSet = (V5ValueSet) node;
		String refDataItemName = valueSet.getRefDataItemProperty();
		// A null or empty reference means the value set has no grouping data item.
		if (refDataItemName == null || refDataItemName.length() <= 0)
		{
			traceNodeCondition(false, "No grouping expression found.", trace); //$NON-NLS-1$
			return false;
		}
		// Value sets with this child type group through a non-detail body and are left alone.
		if (valueSet.hasChildOfType(V5NodeTypeEnum.GROUPBODY))
		{
			traceNodeCondition(false,
					"Non-detail group body, skip grouping for these cases.", //$NON-NLS-1$
					trace);
			return false;
		}

		V5QueryResultDefinition qrd = (V5QueryResultDefinition) node
				.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		V5Query query = qrd.getV5Query();
		V5Selection selection = query.getV5Selection();
		V5DataItem dataItem = selection.getDataItemByRefName(refDataItemName);
		if (dataItem == null || !V5ExpressionCheck.isValueExpression(dataItem))
		{
			traceNodeCondition(false, "No grouping expression found.", trace); //$NON-NLS-1$
			return false;
		}
		IXQEQueryNode expression = dataItem.getChild(0);

		IQueryItem propertyMetadata = getPropertyMetadata(expression);
		// Besides being a pure property, the item must be DMR, since only dimensionally modelled
		// relational properties are handled.
		if (propertyMetadata == null || !propertyMetadata.isDMR())
		{
			traceNodeCondition(
					false,
					"A non-property metadata reference was found in the data item expression.", //$NON-NLS-1$
					trace);
			return false;
		}

		traceNodeCondition(true,
				"The grouped data item has a value expression based on property values.", //$NON-NLS-1$
				trace);
		return true;
	}

	/**
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5ValueSet valueSet = (V5ValueSet) node;
		String refDataItemName = valueSet.getRefDataItemProperty();
		V5QueryResultDefinition qrd = (V5QueryResultDefinition) node
				.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		V5Query query = qrd.getV5Query();
		V5Selection selection = query.getV5Selection();
		V5DataItem dataItem = selection.getDataItemByRefName(refDataItemName);

		// A known data type means the data item is the property itself and only the flag is set;
		// otherwise each bound identifier in the expression is unwound to relational form.
		IDataType dt = dataItem.getDataType();
		if(dt != null)//Group by properties case. In this case we will return the property as is
		{
			node.setPropertyValue(PROP_BOOLEAN_IS_GROUPED_PROPERTY,
					Boolean.TRUE);
		}
		else //Group by properties expression
		{
			// The second argument false limits the search as defined by getDescendantsOfType;
			// every matching bound identifier is unwound.
			IXQEQueryNode[] props = dataItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
			for(IXQEQueryNode prop : props)
			{
				MixedDMRRelUtil.unwindLevelPropertyToRelational(environment, prop);
			}
		}
	}

	private static boolean isGroupingOlapValuesConfigurationEnabled(
			PlanningEnvironment environment)
	{
		// enabled by default
		return environment
				.getMultiRequestContext()
				.fetchBooleanConfiguration(
						"queryPlanning.groupingOlapValues[@enabled]", true); //$NON-NLS-1$
	}

	/**
	 * Given an individual data item expression, identifies any properties
	 * referenced within the expression. If none can be found, or if a
	 * combination of properties and non-properties, dimensions, or other
	 * metadata objects are referenced within the same expression, then null is
	 * returned. If only properties are referenced, the first one found is
	 * returned.
	 * 
	 * @param expression
	 * @return QueryItem
	 */
	public static IQueryItem getPropertyMetadata(IXQEQueryNode expression)
	{
		// Insertion order is kept so that the first property encountered in the expression is the
		// one returned.
		LinkedHashSet<IMetadata> usedMeta = new LinkedHashSet<IMetadata>();
		LoopDetectionChain ldc = new LoopDetectionChain();
		// Single-element array used as an out parameter shared across the recursion; true means a
		// non-property OLAP node was seen.
		boolean rtFlag[] = new boolean[1];
		getUsedMetadataObjects(expression, usedMeta, ldc, rtFlag);
		if (rtFlag[0])
		{
			return null;
		}

		IQueryItem rt = null;
		// Any non-query-item or non-property metadata rejects the whole expression, even if a
		// property came first.
		for (IMetadata metaData : usedMeta)
		{
			if (metaData.getObjectType() != MetadataType.QUERY_ITEM)
			{
				return null;
			}
			IQueryItem queryItem = (IQueryItem) metaData;
			if (!queryItem.isProperty())
			{
				return null;
			}
			if (rt == null)
			{
				rt = queryItem;
			}
		}
		return rt;
	}

	private static void getUsedMetadataObjects(IXQEQueryNode node,
			LinkedHashSet<IMetadata> usedMeta, LoopDetectionChain ldc,
			boolean rtFlag[])
	{
		IXQEQueryNode expression = node;
		// Data item references are followed into the referenced item's expression; the loop chain
		// detects items that refer back to themselves.
		if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
		{
			V5DataItem refDataItem = ((V5BoundDataItemReference) expression)
					.getRefDataItem();
			if (!ldc.push(refDataItem.getFullName()))
			{
				throw new XQERuntimeException(
						XQEMessageKeys.PLN_LoopInQuery, ldc.serialize());
			}
			expression = refDataItem.getChild(0);
			getUsedMetadataObjects(expression, usedMeta, ldc, rtFlag);
			// Popping after the recursion lets the same data item be referenced from separate
			// branches without being reported as a loop.
			ldc.pop();
		}
		else if (expression.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA))
		{
			IMetadata obj = ((V5BoundToMetadata) expression).getMetadata();
			// Bound nodes without metadata add nothing and do not cause rejection.
			if (obj != null)
			{
				usedMeta.add(obj);
			}
		}
		else if (expression.isOfCategories(OLAP_NODE_CATEGORIES)
				|| expression.isOfTypes(OLAP_NODE_TYPES))
		{
			// Not a property, or a combination of properties and non-metadata
			// expressions
			rtFlag[0] = true;
		}
		else
		{
			for (IXQEQueryNode c : expression.getChildren())
			{
				getUsedMetadataObjects(c, usedMeta, ldc, rtFlag);
				// Stop scanning siblings once rejection is known; the result is already null.
				if (rtFlag[0])
				{
					break;
				}
			}
		}
	}
}
