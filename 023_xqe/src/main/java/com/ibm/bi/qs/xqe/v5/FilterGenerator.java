/*
 * Translates a query-service filter tree of NOT, OR, AND and leaf data filters into an XQE V5
 * detail-filter node tree for a V5 query. Both generateFilter entry points wrap the result of the
 * recursive getExpression in a required detail filter marked pre- or post-auto-aggregation.
 * getExpression picks the branch by filter kind, resolves each leaf's column and identifier from
 * the data items and dataset metadata, and hands off to one builder per operator; the builders
 * share createValue to type literal operands. A bins flag set on nodes is moved from child to
 * wrapper as the tree is built, so it ends on the detail filter. Aggregated leaves may add data
 * items to the query and mark their DataFilter as applied on a summary.
 */
package com.ibm.bi.qs.xqe.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5FilterExpression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.AbstractV5BooleanExpression;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5BetweenExpression;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5CaptionFunction;
import com.norbevia.xqe.ast.v5Exp.V5CastFunction;
import com.norbevia.xqe.ast.v5Exp.V5CastTarget;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ContainsExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5InRangeExpression;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5StringFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.BigDecimalValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.util.UniqueNameParser;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.ColumnMetadata;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.data.common.generated.AndFilter;
import com.ibm.bi.qs.model.api.data.common.generated.DataFilter;
import com.ibm.bi.qs.model.api.data.common.generated.Filter;
import com.ibm.bi.qs.model.api.data.common.generated.FilterExpression;
import com.ibm.bi.qs.model.api.data.common.generated.FilterOperator;
import com.ibm.bi.qs.model.api.data.common.generated.NotFilter;
import com.ibm.bi.qs.model.api.data.common.generated.OrFilter;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Action;
import com.ibm.bi.qs.model.api.data.queryspec.generated.AggregateType;
import com.ibm.bi.qs.model.api.data.queryspec.generated.DataItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is responsible for converting qs filters into xqe filters.
 */
public class FilterGenerator
{
	
	/**
	 * Node property key for the bins flag. isForBins compares its value by identity against
	 * Boolean.TRUE, so only a stored Boolean.TRUE counts.
	 */
	public static final String PROP_IS_FOR_BINS ="isForBins";
    /**
     * Node property that isFilterOnBinned reads to get the identifier's data item name as a
     * unique-name string.
     */
    private static final String PROP_IDENTIFIER = "identifier" ;
    
    /**
     * Default varchar length used when a non-text column is cast for a contains filter and its
     * type gives neither a precision nor a positive length.
     */
    public static final int MAX_UNSIGNED_16BIT_INTEGER = 65535;
	
	/**
	 * Generates a filter to the xqe Schema
	 * 
	 * @param nodeFactory The factory to create nodes with
	 * @param v5Query The query to create a details filter for
	 * @param dataset The dataset of the query
	 * @param filter The filter to translate
	 * @return The generated xqe v5 filter
	 */
	public static V5DetailFilter generateFilter ( XQENodeFactory nodeFactory, 
				V5Query v5Query,DataSet dataset, List<DataItem> dataItems, Filter filter, Locale locale)
	{
		// Each generated detail filter is marked required and holds one filter-expression node,
		// which in turn holds the translated tree.
		V5DetailFilter detailFilter = (V5DetailFilter) nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
		detailFilter.setUseProperty("required");

		V5FilterExpression filterExpression = (V5FilterExpression) nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
		detailFilter.addChild(filterExpression);
		
		// Only Filter.Type.POST counts as post-auto-aggregation. Any other type gives a
		// pre-aggregation filter, and that changes how createValue types literals further down.
		boolean postAA = filter.getType().equals(Filter.Type.POST);
		
		IXQEQueryNode expression = getExpression(nodeFactory, v5Query, dataset, dataItems, filter.getExpression(), postAA,
				locale);
		// Moves the bins flag off the translated root and onto the detail filter itself, so
		// callers see it on the node they receive.
		if( isForBins(expression))
		{
			expression.removeProperty(PROP_IS_FOR_BINS);
			setForBins(detailFilter);
		}
		filterExpression.addChild(expression);
		detailFilter.setPostAutoAggregation(postAA);
		return detailFilter;
	}
	
    	/**
    	 * Variant that takes the dataset and data items from a DataExecutor. For pre-aggregation
    	 * filters it also makes each top/bottom count query of the executor select every data item
    	 * that the filter references.
    	 */
    	public static V5DetailFilter generateFilter (DataExecutor datExecutor, XQENodeFactory nodeFactory,
    	V5Query v5Query, Filter filter, Locale locale)
    	{

    		DataSet dataset = datExecutor.getDataset();
    		List<DataItem> dataItems = datExecutor.getQuerySpec().getDataItems();
    		V5DetailFilter detailFilter = (V5DetailFilter) nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
    		detailFilter.setUseProperty("required");

    		V5FilterExpression filterExpression = (V5FilterExpression) nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
    		detailFilter.addChild(filterExpression);

    		boolean postAA = filter.getType().equals(Filter.Type.POST);

    		IXQEQueryNode expression = getExpression(nodeFactory, v5Query, dataset, dataItems, filter.getExpression(), postAA,
    				locale);
    		if (isForBins(expression))
    		{
    			expression.removeProperty(PROP_IS_FOR_BINS);
    			setForBins(detailFilter);
    		}
    		// Boolean expression nodes are not attached as children. Instead the filter expression
    		// gets the node's original expression through setExpression. Any other node is added
    		// as the single child.
    		if (expression instanceof AbstractV5BooleanExpression)
    		{
    			filterExpression.setExpression(((AbstractV5BooleanExpression) expression)
    					.getOriginalExpression());
    		} else
    			filterExpression.addChild(expression);

    		// Post-aggregation filters skip this step. It also runs only when the executor has at
    		// least one top/bottom count query.
    		if ((!postAA) && (datExecutor.getTopBottomCountQueries() != null) &&
    				(!datExecutor.getTopBottomCountQueries().isEmpty()))
    		{
    			// Collects the bound data item references in the translated tree. Each one points
    			// at the V5 data item it filters, whose name property is used to match data items
    			// across queries.
    			IXQEQueryNode[] boundDataItemRefs = expression.getDescendantsOfType( 
    					V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);	
    			if((boundDataItemRefs != null) && (boundDataItemRefs.length > 0))
    			{
    				for (IXQEQueryNode boundDataItemRef : boundDataItemRefs)
    				{
    					V5DataItem filteredDataItem = ((V5BoundDataItemReference) boundDataItemRef).getRefDataItem();
    					String	diName = filteredDataItem.getNameProperty();

    					// When findNonProjTopBottomCountInFilter reports true for this name,
    					// nothing is added to the top/bottom queries for this data item.
    					if(!datExecutor.findNonProjTopBottomCountInFilter(diName))
    					{	//make sure the topBottomCount queries include the filtered column
    						for(V5Query topbottomQuery : datExecutor.getTopBottomCountQueries())
    						{
    							// A top/bottom query that already holds a data item of this name
    							// is left unchanged. Otherwise it gets the node that deepCopyNode
    							// builds from the filtered data item. Each query is checked on its
    							// own, so a name missing from only some queries is added just to
    							// those.
    							V5DataItem currDataItem = topbottomQuery.getDataItemByName(diName);
    							if(currDataItem == null)
    							{
    								currDataItem = (V5DataItem)nodeFactory.deepCopyNode(filteredDataItem);
    								topbottomQuery.getV5Selection().addChild(currDataItem);
    							}
    						}
    					}
    				}
    			}
    		}
    		detailFilter.setPostAutoAggregation(postAA);
    		return detailFilter;
    	}
	
	/**
	 * Checks if the node is for bin filters
	 * 
	 * @param node The node to check
	 * @return True or false
	 */
	public static boolean isForBins( IXQEQueryNode node )
	{
		// A missing property and Boolean.FALSE both give false.
		return node.getPropertyValue( PROP_IS_FOR_BINS) == Boolean.TRUE;
	}
	
	/**
	 * Finds the column metadata
	 * 
	 * @param dataset The data set
	 * @param dataItemId the identifier 
	 * @return the metadata if found, or null if none found.
	 */
	public static ColumnMetadata findMetadata( DataSet dataset, String dataItemId)
	{
		ColumnMetadata metadata = null;
		List<ColumnMetadata> columnList = dataset.getColumnMetadata();
		// Linear scan that returns the first column whose id equals dataItemId. A null dataItemId
		// matches nothing and yields null.
		for (ColumnMetadata col : columnList)
		{
			if( col.getColumnId().equals( dataItemId ))
			{
				metadata = col;
				break;
			}
		}
		return metadata;
	}
		
		/**
		 * Finds the data item
		 * 
		 * @param dataItems The data items in the dataset
		 * @param dataItemId the identifier 
		 * @return the data item if found, null if not
		 */
		public static DataItem findDataItem(List<DataItem> dataItems, String dataItemId)
		{
			// Returns the first match by id, so when ids are duplicated, later items are never
			// found.
			for (DataItem dataItem : dataItems)
			{
				if (dataItem.getId().equals(dataItemId))
				{
					return dataItem;
				}
			}
			return null;
		}

		/**
		 * Finds a data item using an item id. 
		 * Returns the first data item with the given item id that is usable for filtering: it has no binning,
		 * calculation, aggregate or nest, and either no selection or a single selection that has a sort.
		 * @param dataItems The data items in the dataset
		 * @param aItemId the item id to be resolved to the data item.
		 * @return the data item if found. Null will be returned if there is no data item matching the given item id.
		 */
		public static DataItem findDataItemByItemId(List<DataItem> dataItems, String aItemId)
		{
			// A null or empty item id resolves to no data item. getExpression then falls back to
			// using the item id as a column id.
			if(null == aItemId || aItemId.isEmpty())
			{
				return null;
			}
			for (DataItem dataItem : dataItems)
			{
				// Data items without an item id are skipped. The first usable match wins even if
				// later items share the same item id.
				if (dataItem.getItemId() != null && dataItem.getItemId().equals(aItemId) && isDataItemUsableForFilter(dataItem))
				{
					return dataItem;
				}
			}
			return null;
		}

		private static boolean isDataItemUsableForFilter(DataItem dataItem)
		{
			if (dataItem.getBinning() != null || dataItem.getCalculation() != null || dataItem.getAggregate() != null)
			{
				return false;
			}
			if (dataItem.getNest() != null && !dataItem.getNest().isEmpty())
			{
				return false ;
			}
			if (dataItem.getSelection() != null && !dataItem.getSelection().isEmpty())
			{	// since this has selection and sort then treat it as usable.
				// Example: a data item with two selection entries returns false here, even if both
				// entries sort.
				if (dataItem.getSelection().size() == 1 && dataItem.getSelection().get(0).getSort() != null)
					return true;

				return false;
			}
			return true;
		}

		/**
		 * Creates the AND or OR expression combining the given filter expressions
		 * 
		 * @param nodeFactory The factory to generate from
		 * @param v5Query The query
		 * @param dataset the data set
		 * @param postAA whether the filter is applied after auto aggregation
		 * @param andOrFields the filter expressions to combine
		 * @param subTypeAndOr the logical expression sub type (AND or OR)
		 * @param locale the locale
		 * @return the node for the expression
		 */
		private static IXQEQueryNode createAndOrExpression( XQENodeFactory nodeFactory, V5Query v5Query, 
				DataSet dataset,List<DataItem> dataItems, boolean postAA, List<FilterExpression> andOrFields, int subTypeAndOr, Locale locale  )
		{
			// Stays null for an empty list, and null is then returned as is.
			IXQEQueryNode root = null;
			// Walks the list from last to first and wraps the accumulated root each time, which
			// gives a right-nested tree. Example: for [A, B, C] root is C, then logical(B, C),
			// then logical(A, logical(B, C)), so the operands keep their original left-to-right
			// order.
			for( int k = andOrFields.size() - 1; k >= 0; k-- )
			{
				FilterExpression filter = andOrFields.get(k); 
				IXQEQueryNode expression = getExpression(nodeFactory, v5Query, dataset, dataItems, filter, postAA, locale );

				// A one-element list yields the child expression directly, with no logical
				// wrapper. Its bins flag stays in place for the caller to move.
				if( andOrFields.size() == 1 )
					return expression;
				else if( root == null )
					root = expression;
				else
				{	
					V5LogicalExpression v5AndOr = (V5LogicalExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
					// subTypeAndOr is the code that getExpression passes: 1 for an OR list and 0
					// for an AND list.
					v5AndOr.setSubType(subTypeAndOr);
					v5AndOr.addChild(expression);
					// If either operand carries the bins flag, the flag moves to the new logical
					// node. Only the outermost node built so far ends up holding it.
					if( isForBins(expression))
					{
						expression.removeProperty(PROP_IS_FOR_BINS);
						setForBins(v5AndOr);
					}
					v5AndOr.addChild(root);
					if( isForBins(root))
					{
						root.removeProperty(PROP_IS_FOR_BINS);
						setForBins(v5AndOr);
					}
					root = v5AndOr;
				}
			}

			return root;
		}
		

		/**
		 * Builds NOT BETWEEN as value < first OR value > second by splitting the two bounds into
		 * two new one-value DataFilters. These new filters carry only the value, not the caller's
		 * value type, ignore-case flag or additional properties. The filter needs at least two
		 * values.
		 */
		private static IXQEQueryNode createNotBetweenExpression(XQENodeFactory nodeFactory, 
				DataFilter filter, boolean postAA, IXQEQueryNode identifier, ColumnMetadata column )
		{
			DataFilter ltFilter = new DataFilter();
			List<String> ltValue = new ArrayList<String>();
			ltValue.add(filter.getValues().get(0) );
			ltFilter.setValues( ltValue );
			DataFilter gtFilter = new DataFilter();
			List<String> gtValue = new ArrayList<String>();
			gtValue.add(filter.getValues().get(1) );
			gtFilter.setValues( gtValue );

			// Subtype 0 is the code getExpression uses for LT, and 5 is the one it uses for GT.
			// The second comparison gets its own identifier node from deepCopyNode rather than the
			// one already added to the first comparison.
			IXQEQueryNode lt = createComparisonExpression(nodeFactory, ltFilter, postAA, identifier, 
					0, column);

			IXQEQueryNode gt = createComparisonExpression(nodeFactory, gtFilter,
					postAA, nodeFactory.deepCopyNode(identifier), 5
							, column);

			// value < start OR value > end
			V5LogicalExpression v5AndOr = (V5LogicalExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
			v5AndOr.setSubType(V5LogicalExpression.SUBTYPE_OR);
			v5AndOr.addChild( lt );
			v5AndOr.addChild( gt );

			return v5AndOr;
		}

		private static IXQEQueryNode createBetweenExpression(XQENodeFactory nodeFactory, DataFilter filter, boolean postAA, IXQEQueryNode identifier, ColumnMetadata column )
		{
			AbstractV5BooleanExpression between = null;
			// Only a non-null, non-member-set column whose XQE type is named timestamp gets an
			// in-range node. Every other case gets a between node, including a null column and a
			// column without an XQE type.
			if( column == null || TransformationUtils.isMemberSet(column) ||
					column.getXQEDataType() == null ||
					"timestamp".equals(column.getXQEDataType().getTypeName()) == false )
			{
				between = (V5BetweenExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP);
				// For member set columns the identifier is placed under a caption function node
				// before it is added to the between node.
				if (TransformationUtils.isMemberSet(column))
				{
					V5CaptionFunction captionFunction = 
						(V5CaptionFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN);
					captionFunction.addChild(identifier);
					between.addChild(captionFunction);
				}
				else
					between.addChild(identifier);
				
				((V5BetweenExpression)between).setNativeName("between");
			}
			else
			{
				between = (V5InRangeExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP);
				between.setNativeName( "in_range" );
				between.addChild(identifier);
			}
	
			// Bounds are passed with isString false. Facet-enabled and member-set columns may
			// therefore get member unique name or expression operands instead of literals. Values
			// at index 0 and 1 must exist.
			IXQEQueryNode startLiteral = createValue(nodeFactory, postAA, column, filter.getValues().get(0), filter, false );	
			IXQEQueryNode endLiteral = createValue(nodeFactory, postAA, column, filter.getValues().get(1), filter, false );
		
			between.addChild(startLiteral);
			between.addChild(endLiteral);
	
			return between;
		}
	
		/**
		 * Builds IN or NOT IN. The first child is the tested operand, possibly lowered or
		 * captioned. The remaining children are the candidates: a value data item reference, a
		 * single column identifier, or one literal per value.
		 */
		private static IXQEQueryNode createInExpression(XQENodeFactory nodeFactory, V5Query v5Query, 
				DataSet dataset,List<DataItem> dataItems, DataFilter filter, boolean postAA, IXQEQueryNode identifier, ColumnMetadata column, boolean isNot, Locale locale )
		{
			IXQEQueryNode inExpr = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);
			// A null column has no source category, so the named set cases below are skipped for
			// it.
			ColumnMetadata.SourceCategory sourceCategory = column != null ? column.getSourceCategory() : null;
			
			// For a named set column, three cases build a hierarchy-versus-named-set IN instead of
			// listing values. Any case that does not match falls through to the normal build
			// below.
			if(ColumnMetadata.SourceCategory.NAMED_SET == sourceCategory)
			{
				// case 1 : the single value is the named set column itself
				if(filter.getValues().size() == 1 && filter.getValues().get(0).equals(column.getColumnId()))
				{
					return createFilterHierarchyInNamedSet( nodeFactory, dataset, identifier, column, isNot, inExpr) ;
				}
				// case 2 : If value data item is column id or columns SD has value data item id.
				else if(null != filter.getValueDataItem())
				{
					String dataItemValue = filter.getValueDataItem();
					if(dataItemValue.equals(column.getColumnId()))
					{
						return createFilterHierarchyInNamedSet( nodeFactory, dataset, identifier, column, isNot, inExpr);
					}
					else 
					{
						// Looks up the value data item's column through its item id. When that
						// column is the same named set, case 2 also applies.
						DataItem dataItem = findDataItem(dataItems, dataItemValue);
						ColumnMetadata dataItemValueColumn = findMetadata(dataset, dataItem.getItemId());
						ColumnMetadata.SourceCategory dataItemValuesourceCategory = dataItemValueColumn.getSourceCategory();
						if(ColumnMetadata.SourceCategory.NAMED_SET == dataItemValuesourceCategory)
						{
							if(dataItemValueColumn.getColumnId().equals(column.getColumnId()))
							{
								return createFilterHierarchyInNamedSet(nodeFactory, dataset, identifier, column, isNot, inExpr);
							}
						}
					}
				}

			}
			
			// Case is ignored only for non-numeric columns. A null column counts as non-numeric
			// here, so lowering is applied to it.
			boolean ignoreCase = filter.getIgnoreCase();
			boolean isNumeric = column != null && isNumeric(column.getDataType());
			if( ignoreCase && !isNumeric )
			{
				V5StringFunction lowerFn = 
					(V5StringFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_STRING_FCN);
				lowerFn.setSubType(V5StringFunction.SUBTYPE_LOWER);
				// With display values on a member set, it is the caption of the identifier that
				// gets lowered and compared.
				if (DataFilter.ValueType.DISPLAY == filter.getValueType() && 
					TransformationUtils.isMemberSet(column))
				{
					V5CaptionFunction captionFn = 
						(V5CaptionFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN);
					captionFn.addChild(identifier);
					lowerFn.addChild(captionFn);
				}
				else
					lowerFn.addChild(identifier);
				
				inExpr.addChild(lowerFn);
			}
			else if (!isNumeric && 
					 DataFilter.ValueType.DISPLAY == filter.getValueType() && 
					 TransformationUtils.isMemberSet(column))
			{
				V5CaptionFunction captionFn = 
					(V5CaptionFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN);
				captionFn.addChild(identifier);
				inExpr.addChild(captionFn);
			}		
			else
				inExpr.addChild(identifier);
	
			// Values come from the value data item only when the explicit value list is empty.
			if (filter.getValues().isEmpty() && (filter.getValueDataItem() != null)) 
			{
				// The values to compare against come from the value data item.
				String dataItemId = filter.getValueDataItem();
				DataItem dataItem = findDataItem(dataItems, dataItemId);
				if (dataItem == null)
				{
					throw new QueryServiceException(
							QueryServiceMessageKeys.INTERNAL_ERROR, 
							"Unable to find data item id: " + dataItemId);
				}
				AggregateType aggType = dataItem.getAggregate();
				// When the value data item refers to a member set property, compare against the
				// parent member set column instead of the property.
				ColumnMetadata column1 = findMetadata(dataset,dataItem.getItemId());
				ColumnMetadata.SourceCategory sourceCategory1 = column1.getSourceCategory();
				IXQEQueryNode multiPartIdentifier = null;
				String dataItemName = null;
				// A property column used by value rather than display is replaced by its parent
				// column's identifier, matching what getExpression does for the tested side.
				if( sourceCategory1 != null && sourceCategory1.equals(ColumnMetadata.SourceCategory.PROPERTY ) && filter.getValueType() != DataFilter.ValueType.DISPLAY )
				{
						String columnId  = column1.getParentColumn().getColumnId();
						column1 = findMetadata(dataset, columnId);
						dataItemName = column1.getColumnId();
						dataItemName = (aggType != null) ? dataItemName + "_" + aggType.toString() : dataItemName;
						multiPartIdentifier = TransformationUtils.createMultiPartIdentifier(column1,nodeFactory);
				}
				else 
				{
					dataItemName = dataItemId;
					multiPartIdentifier = TransformationUtils.createBoundDataItemReference(v5Query,dataItemId,nodeFactory,false);
				}
				inExpr.addChild(multiPartIdentifier);	
			} 
			else 
			{
				// A single value that equals a column id is treated as a column reference, so the
				// IN compares against that column's identifier instead of a literal. Example:
				// values ["C1"], where C1 is a dataset column id, gives in(x, C1).
				boolean columnValue = false;
				if ( filter.getValues().size() == 1 )
				{
					String firstValue = filter.getValues().get(0);
					ColumnMetadata column2 = findMetadata(dataset, firstValue);
					columnValue = column2 != null;
					if ( columnValue )
					{
						IXQEQueryNode multiPartIdentifier = TransformationUtils.createMultiPartIdentifier(column2, nodeFactory);
						inExpr.addChild(multiPartIdentifier);
					}
				}
				if ( !columnValue ) 
				{
					for (String value : filter.getValues()) 
					{
						// Checks whether the tested identifier is a binned data item. A true
						// result also sets the bins flag on the identifier, which getExpression
						// later moves to the finished filter. Binned columns get string-typed
						// literals.
						boolean isBinned = isFilterOnBinned( dataItems, filter, identifier);
						IXQEQueryNode literal = createValue(nodeFactory, postAA, column, value, filter, false,
								locale, isBinned);
	
						// Lowering both sides keeps the test case-insensitive. For numeric
						// columns, literals are left as they are.
						if( ignoreCase && !isNumeric )
						{
							V5StringFunction lowerFn = 
									(V5StringFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_STRING_FCN);
							lowerFn.setSubType(V5StringFunction.SUBTYPE_LOWER);
							lowerFn.addChild(literal);
							inExpr.addChild(lowerFn);
						}
						else
						   inExpr.addChild(literal);	
					}
				}
			}
	
			// NOT IN is built as the IN node under a logical NOT.
			if( isNot )
			{
				V5LogicalExpression not = (V5LogicalExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
				not.setSubType(V5LogicalExpression.SUBTYPE_NOT);
				not.addChild( inExpr );
				return not;
			}
	
			return inExpr;
		}
	
		/**
		 * Reads the identifier's name property, parses it as a unique name and looks for a data
		 * item whose id is the only name part. Names that fail to parse or that have more than one
		 * part give false. A true result also marks the identifier with the bins flag.
		 */
		public static boolean isFilterOnBinned(List<DataItem> dataItems,
				DataFilter filter, IXQEQueryNode identifier)
		{
			boolean isBinned = false;
			if ( identifier != null && identifier.getPropertyValue(PROP_IDENTIFIER) != null )
			{
				String dataItemName = (String) identifier.getPropertyValue(PROP_IDENTIFIER);
				String[] nameParts = UniqueNameParser.parseNoThrow(dataItemName);
				if ( nameParts != null && nameParts.length == 1 )
				{
					DataItem dataItem = findDataItem(dataItems, nameParts[0] );
					isBinned = dataItem != null && dataItem.getBinning() != null;
					
					if( isBinned )
					{
						setForBins( identifier );
					}
				}
			}
			return isBinned;
		}
	
		public static void setForBins(IXQEQueryNode node)
		{
			node.setPropertyValue(PROP_IS_FOR_BINS, Boolean.TRUE);
		}
	
		private static IXQEQueryNode createFilterHierarchyInNamedSet(XQENodeFactory nodeFactory, DataSet dataset,
				IXQEQueryNode identifier, ColumnMetadata column, boolean isNot, IXQEQueryNode inExpr)
		{
			// The hierarchy identifier is added first and the named set identifier second, so the
			// IN tests the hierarchy against the set. The NOT wrapping matches createInExpression.
			ColumnMetadata hierColumn = column.getHierarchy();
			IXQEQueryNode hierarchyMultiPartIdentifier = TransformationUtils.createMultiPartIdentifier(hierColumn, nodeFactory);
			inExpr.addChild(hierarchyMultiPartIdentifier);
			inExpr.addChild(identifier);
		
			if( isNot )
			{
				V5LogicalExpression not = (V5LogicalExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
				not.setSubType(V5LogicalExpression.SUBTYPE_NOT);
				not.addChild( inExpr );
				return not;
			}
		
			return inExpr;
		}

		private static IXQEQueryNode createIsNullExpression(XQENodeFactory nodeFactory, 
				IXQEQueryNode identifier, boolean isNot )
		{
			// ISNOTNULL is built as NOT over this is-null node, not as a separate node type.
			IXQEQueryNode isNullExpr = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP);
			isNullExpr.addChild(identifier);
			
			if( isNot )
			{
				V5LogicalExpression not = (V5LogicalExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
				not.setSubType(V5LogicalExpression.SUBTYPE_NOT);
				not.addChild( isNullExpr );
				return not;
			}
			
			return isNullExpr;
		}
		
		private static IXQEQueryNode createComparisonExpression(XQENodeFactory nodeFactory, 
				DataFilter filter, boolean postAA, IXQEQueryNode identifier, int subType, ColumnMetadata column )
		{
			V5ComparisonExpression compExpr = (V5ComparisonExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
			compExpr.addChild(identifier);
			// For member sets a caption function is inserted through insertParent above the
			// identifier that was already added, so it sits between the comparison and the
			// identifier.
			if (TransformationUtils.isMemberSet(column))
			{
				IXQEQueryNode caption = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN);
				identifier.insertParent(caption);
			}
			compExpr.setSubType(subType);
			
			// Only the first value is used. isString true skips the member unique name and
			// member-set expression forms in createValue.
			IXQEQueryNode literal = createValue(nodeFactory, postAA, column, filter.getValues().get(0), filter, true);
			
			compExpr.addChild(literal);
	
			return compExpr;
		}
	
		private static IXQEQueryNode createBeginEndExpression(XQENodeFactory nodeFactory, DataFilter filter, boolean postAA, IXQEQueryNode identifier, int type, ColumnMetadata column)
		{
			// The node type passed in chooses starts-with or ends-with. When case is ignored, both
			// the identifier and the literal are wrapped in lower functions.
			IXQEQueryNode compExpr = nodeFactory.createNode(type);
	
			boolean ignoreCase = filter.getIgnoreCase();
			if(ignoreCase)
			{
				V5StringFunction lowerFn = 
							(V5StringFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_STRING_FCN);
				lowerFn.setSubType(V5StringFunction.SUBTYPE_LOWER);
				lowerFn.addChild(identifier);
				compExpr.addChild(lowerFn);
			}
			else
				compExpr.addChild(identifier);
	
			// The caption for member sets is inserted directly above the identifier, so with
			// ignore case it ends up inside the lower function.
			if (TransformationUtils.isMemberSet(column))
			{
				IXQEQueryNode caption = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN);
				identifier.insertParent(caption);
			}
		
			IXQEQueryNode literal = createValue(nodeFactory, postAA, column, filter.getValues().get(0), filter, true );
			
			if(ignoreCase)
			{
				V5StringFunction lowerFn = 
						(V5StringFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_STRING_FCN);
				lowerFn.setSubType(V5StringFunction.SUBTYPE_LOWER);
				lowerFn.addChild(literal);
				compExpr.addChild(lowerFn);
			}
			else
				compExpr.addChild(literal);
			
			return compExpr;
		}

		private static IXQEQueryNode createContainsExpression(XQENodeFactory nodeFactory, DataFilter filter, boolean postAA, IXQEQueryNode identifier, ColumnMetadata column, boolean caseSensitive )
		{
			V5ContainsExpression containsExpr = (V5ContainsExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP);
			
			IXQEQueryNode operand = identifier;
			boolean columnIsNumericType = false;
			IXQEQueryNode literal = null;
			
			// The test is case-insensitive when caseSensitive is false, as for CONTAINSIGNORECASE,
			// or when the filter itself asks for ignore case.
			boolean ignoreCase = (!caseSensitive) || filter.getIgnoreCase();
			
			// Member sets test the caption. Other columns with a non-text XQE type are cast to
			// varchar and matched against a varchar literal sized to the value's length; for
			// example, value "12" gets varchar(2).
			if (TransformationUtils.isMemberSet(column))
			{
				operand = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN);
				operand.addChild(identifier);
			}
			else if (column != null)
			{
				IDataType xqeDataType = column.getXQEDataType();
				if ( xqeDataType != null && !xqeDataType.isTextType() )
				{
					operand = castColumnToVarcharType(nodeFactory, identifier, xqeDataType);
					literal = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
					((V5LiteralValue)literal).setDataType(DataTypeFactory.getVarcharType(filter.getValues().get(0).length()));
					((V5LiteralValue)literal).setValue(filter.getValues().get(0));
					// Numeric columns never get lower functions, even when case is ignored,
					// because the lowering below checks this flag.
					if (xqeDataType.isNumeric())
					{
						columnIsNumericType = true;
					}
				}
			}
			
			if(ignoreCase && !columnIsNumericType)
			{
				V5StringFunction lowerFn = 
						(V5StringFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_STRING_FCN);
				lowerFn.setSubType(V5StringFunction.SUBTYPE_LOWER);
				lowerFn.addChild(operand);
				containsExpr.addChild(lowerFn);
			}
			else
				containsExpr.addChild(operand);
			
		
			// Text columns, columns without an XQE type, member sets and null columns get their
			// literal from createValue.
			if (literal == null)
			{
				literal = createValue(nodeFactory, postAA, column, filter.getValues().get(0), filter, true );	
			}
			
			if(ignoreCase && !columnIsNumericType )
			{
				V5StringFunction lowerFn = 
					(V5StringFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_STRING_FCN);
				lowerFn.setSubType(V5StringFunction.SUBTYPE_LOWER);
				containsExpr.addChild(lowerFn);

				lowerFn.addChild(literal);
			}
			else
				containsExpr.addChild(literal);		
			
			return containsExpr;
		}

		private static IXQEQueryNode castColumnToVarcharType(XQENodeFactory nodeFactory, IXQEQueryNode identifier,
				IDataType xqeDataType) 
		{

			// The length is precision plus scale when the type has a precision, otherwise a
			// positive length, otherwise the 16-bit maximum. Example: precision 10 and scale 2
			// give varchar(12); no precision and length 0 give varchar(65535).
			int varCharLength = MAX_UNSIGNED_16BIT_INTEGER;
			if (xqeDataType.hasPrecision())
			{
				varCharLength = xqeDataType.getPrecision();
				if (xqeDataType.hasScale())
				{
					varCharLength += xqeDataType.getScale();
				}
			}else
			{
				if(xqeDataType.getLength() > 0)
					varCharLength = xqeDataType.getLength();
			}
			V5CastFunction castFunction = (V5CastFunction) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CAST_FCN);
			castFunction.addChild(identifier);
			V5CastTarget castTarget = (V5CastTarget) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CASTTARGET);
			castTarget.setDataType(DataTypeFactory.getVarcharType(varCharLength));
			// The length is also stored as a plain node property beside the cast target's data
			// type.
			castTarget.setPropertyValue("length", varCharLength);
			castFunction.addChild(castTarget);
			return castFunction;
		}
		
		private static boolean isNumeric( ColumnMetadata.DataType dataType )
		{
			boolean numericType = false;
			// DECIMAL, FLOAT and INTEGER count as numeric, and every other value gives false. A
			// null dataType makes the switch throw a NullPointerException.
			switch( dataType )
			{
			case DECIMAL:
			case FLOAT:
			case INTEGER:
				numericType = true;
			}
			
			return numericType;
		}
		
		private static IXQEQueryNode createValue(XQENodeFactory nodeFactory, boolean postAA, ColumnMetadata column, String value, DataFilter filter, boolean isString )
		{
			// Shorthand with no locale and binning off, so binned columns get the numeric or
			// column type here rather than a string type.
			return createValue(nodeFactory, postAA, column, value, filter, isString, null, false);
		}
		
		private static IXQEQueryNode createValue(XQENodeFactory nodeFactory, boolean postAA, ColumnMetadata column, String value, DataFilter filter, boolean isString, Locale locale, boolean isBinned )
		{	
			// Chooses the operand in a fixed order: a member unique name for facet-enabled
			// columns, a raw expression for member-set use values, a typed literal, or a raw
			// expression when no literal type applies. Display values never take the member unique
			// name form.
			boolean useFUN =
				column != null &&
				column.isFacetEnabled() &&
				filter.getValueType() != DataFilter.ValueType.DISPLAY;

			if( !isString && useFUN )
			{
				V5MemberUniqueName v5MemberUniqueName = 
					TransformationUtils.createV5MemberUniqueNameForFUN(nodeFactory, value, locale);

				// When createV5MemberUniqueNameForFUN gives null, the value moves on to the later
				// cases.
				if( v5MemberUniqueName != null )
				{
					return v5MemberUniqueName;
				}
			}
			
			if (!isString && DataFilter.ValueType.DISPLAY != filter.getValueType() && TransformationUtils.isMemberSet(column))
			{
				V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
				v5Expression.setExpression(value);
				return v5Expression;
			}	
			
			
			V5LiteralValue literal = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
			// Literals are typed from the column only for pre-aggregation filters that are not
			// applied on a summary. getExpression clears the column for summary filters, so those
			// arrive here with a null column.
			if ((column != null) && (filter.getAdditionalProperties().get("appliedOnSummary") == null)&&(!postAA))
			{

				if ((column.getXQEDataType() != null && column.getXQEDataType().isTextType()) || 
						(column.getDataType() != null && ColumnMetadata.DataType.STRING == column.getDataType()))
				{
					// Text columns get a varchar sized to the value; for example, "East" becomes
					// varchar(4).
					literal.setDataType( DataTypeFactory.getVarcharType(value.length()) );
				}
				else if(isBinned)
				{
					// Binned columns compare against a string-typed literal, whatever the column's
					// own type.
					literal.setDataType(DataTypeFactory.getStringType());
				}
				else if (column.getXQEDataType().isNumeric())
				{
					if ( value != null )
					{
						// Numeric columns take a type inferred from the value text by
						// getNumericDataType, so the literal keeps the value's own precision.
						literal.setDataType( getNumericDataType(value) );
					}
					else
					{
					    literal.setDataType( column.getXQEDataType() );
					}
				}
				else
				{
				    literal.setDataType( column.getXQEDataType() );
				}
			}
			else if ( column != null && (( (column.getXQEDataType() != null) && column.getXQEDataType().isTextType()) || 
								 (column.getDataType() != null && ColumnMetadata.DataType.STRING == column.getDataType())) )
			{
				literal.setDataType( DataTypeFactory.getVarcharType(value.length()) );
			}
			else if (isBinned)
			{
				literal.setDataType(DataTypeFactory.getStringType());
			}
			else
			{
				// fall back to a plain expression holding the value
				V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
				// Reached for a null column that is not binned, or for non-text, non-binned
				// columns after aggregation or on a summary. In these cases the value string is
				// passed on as an expression.
				v5Expression.setExpression(value);
				return v5Expression;
			}
			
			// The literal's data type creates the value holder, and the string is then set into
			// it.
			Value v = (Value) (literal.getDataType().createValue());
			v.set( value );
			
			// A double that overflows to infinity, such as "1e400", is stored instead as a decimal
			// value with precision Integer.MAX_VALUE and scale 2, built from the exact text.
			if("double".equals(literal.getDataType().getTypeName()))
			{
				if(Double.isInfinite(v.getDouble()))
				{
					// Handle numbers too large to be represented as a double
					DecimalType type = new DecimalType( Integer.MAX_VALUE, 2 );
					v = DataValueFactory.createDecimalValue( type );
					((BigDecimalValue)v).set( new BigDecimal( value ));
				}
			}
			
			// The native name shows the value's text when the value is valid, and its state name
			// otherwise.
			literal.setPropertyValue("value", v);
			if (!v.isOK())
				literal.setNativeName(v.getState().toString());
			else
				literal.setNativeName(v.getString());
			

			return literal;
		}
	
		public static IDataType getNumericDataType(String value) 
		{
			IDataType dataType = null;
			
			// Any 'E' or 'e' means double. Otherwise a value with a dot becomes a decimal whose
			// precision is its length minus one and whose scale is the count of characters after
			// the dot. Example: "123.45" gives decimal(5,2), and "-1.5" gives decimal(3,1) because
			// the sign counts toward precision.
			if( value.lastIndexOf('E') != -1 || value.lastIndexOf('e') != -1 )
			{
				dataType = DataTypeFactory.getDoubleType();
			}
			else if( value.indexOf('.') != -1 ) {
				int precision = value.length();
				int scale = value.indexOf('.');
				if( scale != -1 )
				{
					precision--;
					scale = precision - scale;
				}
				// Precision above 256 falls back to double.
				if (precision <= 256) {
					dataType = DataTypeFactory.getDecimalType(precision, scale);
				} else {
					dataType = DataTypeFactory.getDoubleType();
				}
			} else {
				try {
					// Whole numbers take the smallest fitting type: "300" is smallint, "40000" is
					// integer and "3000000000" is long.
					long iValue = Long.parseLong(value);
					if ( iValue <= Short.MAX_VALUE && iValue >= Short.MIN_VALUE ) {
						dataType = DataTypeFactory.getSmallintType();
					} else if ( iValue <= Integer.MAX_VALUE && iValue >= Integer.MIN_VALUE ) {
						dataType = DataTypeFactory.getIntegerType();
					} else {
						dataType = DataTypeFactory.getLongType();
					}
				} catch (NumberFormatException e) {
					// Text that does not parse as a long, such as a 20-digit number beyond the
					// long range, becomes a decimal with precision equal to its length and scale
					// 0, or a double beyond 256 characters.
					if (value.length() <= 256) {
						dataType = DataTypeFactory.getDecimalType( value.length(),0);
					} else {
						dataType = DataTypeFactory.getDoubleType();
					}
				}
			}
			
			return dataType;
		}
		
		private static IXQEQueryNode createForSummary(XQENodeFactory nodeFactory, V5Query v5Query, List<DataItem> dataItems, 
				IXQEQueryNode identifier, AggregateType aggType, DataSet dataset)
		{
			// Builds a value summary of the identifier broken by every non-aggregated data item
			// that has an item id. Binned ones are referenced as bound data items and mark the
			// summary for bins. The method returns null when there is no such dimension, which
			// makes getExpression build a new aggregated data item instead.
			List<IXQEQueryNode> forDimensions = new ArrayList<IXQEQueryNode>();
			boolean isForBins = false;
			for (DataItem dataItem : dataItems)
			{
				if ( dataItem.getAggregate() == null && dataItem.getItemId() != null)
				{
					IXQEQueryNode dimension = null;
					if ( dataItem.getBinning() == null )
					{
						ColumnMetadata columnMeta = findMetadata(dataset, dataItem.getItemId());
						dimension = TransformationUtils.createMultiPartIdentifier(columnMeta, nodeFactory);
					}
					else
					{
						dimension = TransformationUtils.createBoundDataItemReference(v5Query, dataItem.getId(), nodeFactory,false);
						isForBins = true;
					}
					forDimensions.add(dimension);
				}
			}
			
			if ( forDimensions.isEmpty() )
			{
				return null;
			}
			
			V5ValueSummaryFunction summary = (V5ValueSummaryFunction) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
			
			summary.setSubType( TransformationUtils.getV5SummaryFunctionType(aggType) );
			// Only COUNTDISTINCT makes the summary distinct.
			if (AggregateType.COUNTDISTINCT.equals(aggType))
			{
				summary.setDistinct(true);
			}
			else
			{
				summary.setDistinct(false);
			}
			summary.setPrefilter(false );
			
			// The summarised identifier comes first, then the break clause that lists the
			// dimensions.
			summary.addChild( identifier );
				
			V5AggregateBreakClause forClause = (V5AggregateBreakClause) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
			summary.addChild(forClause);
			
			for( IXQEQueryNode dim : forDimensions )
			{
				forClause.addChild( dim );
			}
			
			if( isForBins )
				setForBins( summary );
			
			return summary;
		}

	/**
	 * Creates the corresponding Expressions for the given filter expression depending on Type
	 * 
	 * @param nodeFactory the factory to create nodes with
	 * @param v5Query the query
	 * @param dataset the data set
	 * @param postAA whether the filter is applied after auto aggregation
	 * @param filter the filter expression to translate
	 * @return the expression node, or null for an unsupported operator
	 */
	private static IXQEQueryNode getExpression(XQENodeFactory nodeFactory, V5Query v5Query, DataSet dataset,
			List<DataItem> dataItems, FilterExpression filter, boolean postAA, Locale locale)
	{

		IXQEQueryNode expression = null;
		// NOT, OR and AND recurse into their children. Any other expression is cast to DataFilter
		// further down, so another type would fail with a ClassCastException.
		if ((Object) filter instanceof NotFilter)
		{
			FilterExpression notFilter = ((NotFilter) (Object) filter).getNot();

			V5LogicalExpression not = (V5LogicalExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
			not.setSubType(V5LogicalExpression.SUBTYPE_NOT);

			expression = getExpression(nodeFactory, v5Query, dataset, dataItems, notFilter, postAA, locale);
			not.addChild(expression);
			// The bins flag moves from the negated child to the NOT node.
			if (isForBins(expression))
			{
				expression.removeProperty(PROP_IS_FOR_BINS);
				setForBins(not);
			}
			return not;
		}
		else if ((Object) filter instanceof OrFilter)
		{
			List<FilterExpression> orFilters = ((OrFilter) (Object) filter).getOr();
			// Subtype 1 builds the OR chain, and 0 below builds the AND chain.
			return createAndOrExpression(nodeFactory, v5Query, dataset, dataItems, postAA, orFilters,
					1, locale);
		}
		else if ((Object) filter instanceof AndFilter)
		{
			List<FilterExpression> andFilters = ((AndFilter) (Object) filter).getAnd();

			return createAndOrExpression(nodeFactory, v5Query, dataset, dataItems, postAA, andFilters,
					0, locale);
		}
		DataFilter dataFilter = (DataFilter) filter;
		
		ColumnMetadata memberColumn = null;

		String filterId = dataFilter.getFilterId();
		
		// A filter id is used directly as the filter expression
		if( filterId != null )
		{
			V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
			v5Expression.setExpression(filterId);
			return v5Expression;
		}
		
		String dataItemId = dataFilter.getDataItem();
		String itemId = dataFilter.getItemId();

		ColumnMetadata column;
		String dataItemName;
		IXQEQueryNode multiPartIdentifier;
		IXQEQueryNode identifier = null;
		AggregateType aggType = null;
		boolean queryAggregation = false;
		// When only an item id is given, it is resolved to a usable data item if one exists.
		// Otherwise the item id is later looked up as a column id.
		if (dataItemId == null && itemId != null)
		{
			// Column id is given instead of data item id. Resolve the data item Id from the column Id.
			DataItem dataItem = findDataItemByItemId(dataItems, itemId);
			if(null != dataItem)
			{
				dataItemId = dataItem.getId();
			}
		}
		if (dataItemId != null)
		{
			DataItem dataItem = findDataItem(dataItems, dataItemId);
			if (dataItem == null)
			{
				throw new QueryServiceException(
						QueryServiceMessageKeys.INTERNAL_ERROR, 
						"Unable to find data item id: " + dataItemId);
			}
			// An aggregate on the data item makes this a query-aggregation filter, which may turn
			// the identifier into a summary below.
			aggType = dataItem.getAggregate();
			if (aggType != null)
			{
				queryAggregation = true;
			}
			column = findMetadata(dataset,dataItem.getItemId());
			ColumnMetadata.SourceCategory sourceCategory = column.getSourceCategory();
			// A property column used by value is replaced by its parent column, and the data item
			// name gets the aggregate appended. Example: parent column id P with an aggregate
			// gives P followed by an underscore and the aggregate's string form.
			if( sourceCategory != null && sourceCategory.equals(ColumnMetadata.SourceCategory.PROPERTY ) && dataFilter.getValueType() != DataFilter.ValueType.DISPLAY )
			{
					String columnId  = column.getParentColumn().getColumnId();
					column = findMetadata(dataset, columnId);
					dataItemName = column.getColumnId();
					dataItemName = (aggType != null) ? dataItemName + "_" + aggType.toString() : dataItemName;
					multiPartIdentifier = TransformationUtils.createMultiPartIdentifier(column,nodeFactory);
			}
			else 
			{
				dataItemName = dataItemId;
				// Otherwise the method prefers a reference to the data item bound in the V5 query.
				// When createBoundDataItemReference gives null, the column's identifier is used
				// instead.
				multiPartIdentifier = TransformationUtils.createBoundDataItemReference(v5Query,dataItemId,nodeFactory,false);
				
				if ( multiPartIdentifier == null )
				{
					multiPartIdentifier = TransformationUtils.createMultiPartIdentifier(column,nodeFactory);
				}
			}
		}
		else
		{
			// No data item id was resolved, so the item id is tried as a column id. When no column
			// matches, it is tried as a data item name bound in the query, with an empty data item
			// name.
			column = findMetadata(dataset, itemId);
			if (column == null)
			{
				dataItemName = "";
				multiPartIdentifier = TransformationUtils.createBoundDataItemReference(v5Query,itemId,nodeFactory,false);
			}
			else
			{	
			    ColumnMetadata.SourceCategory sourceCategory = column.getSourceCategory();			
			    // Here the parent column is used only for value type USE, while the data item
			    // branch above uses it for every value type other than DISPLAY.
			    if( sourceCategory != null && sourceCategory.equals(ColumnMetadata.SourceCategory.PROPERTY ) && dataFilter.getValueType() == DataFilter.ValueType.USE )
			    {
					String columnId  = column.getParentColumn().getColumnId();
					column = findMetadata(dataset, columnId);
			    }
			    dataItemName = column.getColumnId();
				dataItemName = (aggType != null) ? dataItemName + "_" + aggType.toString() : dataItemName;
				multiPartIdentifier = TransformationUtils.createMultiPartIdentifier(column,nodeFactory);
			}
		}
		boolean isMemberAggregate = false;
		// Aggregated filters on columns that are not measures, properties or calculations are
		// rewritten to test an aggregate. Member sets go through a members aggregate data item.
		// Other columns use a value summary or, failing that, a new aggregated data item in the
		// query.
		if (queryAggregation && !ColumnMetadata.SourceCategory.MEASURE.equals(column.getSourceCategory()) && !ColumnMetadata.SourceCategory.PROPERTY.equals(column.getSourceCategory()) && !ColumnMetadata.SourceCategory.CALCULATION.equals(column.getSourceCategory()))
		{
			// we have a regular aggregation -- convert to valuesummary
			if (TransformationUtils.isMemberSet(column))
			{
				dataItemName = column.getColumnName() + "_" + aggType.toString();
				// create an aggregate by the members on the lowest element of the hierarchy.
				dataItemName = TransformationUtils.createMembersAggregateNEW(v5Query, column, dataItemName + "_FILTER",  dataItems, dataset, nodeFactory);
				identifier = TransformationUtils.createBoundDataItemReference(v5Query, dataItemName, nodeFactory, false);
				isMemberAggregate = true;
				memberColumn = column;
			}
			else
			{
				identifier = createForSummary(nodeFactory, v5Query, dataItems, multiPartIdentifier, aggType, dataset);
			}
			
			// No summary could be built because there were no dimensions, so an aggregated data
			// item for the identifier is added to the query under a free name.
			if (identifier == null)
			{
				int idx = 1;
				// While a data item of this name exists with a different expression, a counter
				// suffix is appended to the current name. Example: "Sales_SUM" becomes
				// "Sales_SUM_1", then "Sales_SUM_1_2".
				while (TransformationUtils.FoundV5DataItem.DIFFERENT_EXPRESSION == TransformationUtils.findV5DataItem(v5Query, dataItemName, multiPartIdentifier))
				{
					StringBuilder sb = new StringBuilder(dataItemName);
					sb.append("_").append(Integer.toString(idx++));
					dataItemName = sb.toString();			
				}

				com.ibm.bi.qs.model.api.AggregateType convertedAggType = aggType != null ? com.ibm.bi.qs.model.api.AggregateType.fromValue(aggType.toString()) : null ; 
				TransformationUtils.buildDataItem(v5Query, dataItemName,convertedAggType, multiPartIdentifier, nodeFactory);
				identifier = TransformationUtils.createBoundDataItemReference(v5Query, dataItemName, nodeFactory,false);
			}
			// Marks the caller's DataFilter object itself. The column is also cleared, so
			// createValue no longer types literals from the underlying column and the between
			// builder takes its non-timestamp path.
			dataFilter.setAdditionalProperty("appliedOnSummary", Boolean.TRUE);
			column = null;
		}
		else 
		{
			identifier = multiPartIdentifier;
		}

		// Throws only when nothing at all identifies the tested item.
		if( multiPartIdentifier == null && column == null && dataItemId == null )
		{
			throw new QueryServiceException(
					QueryServiceMessageKeys.MISSING_QUERY_DATAITEM, 
					itemId, "column");
		}

		IXQEQueryNode filterExpression = null; 
		FilterOperator op = dataFilter.getOperator();

		if (op == FilterOperator.BETWEEN)
		{
			filterExpression = createBetweenExpression(nodeFactory, dataFilter, postAA, identifier, column);
		}
		else if (op == FilterOperator.NOTBETWEEN)
		{
			filterExpression = createNotBetweenExpression(nodeFactory, dataFilter, postAA, identifier, column);
		}
		else if (op == FilterOperator.LT)
		{
			filterExpression = createComparisonExpression(nodeFactory, dataFilter, postAA, identifier, 0, column);
		}
		else if (op == FilterOperator.GT)
		{
			filterExpression = createComparisonExpression(nodeFactory, dataFilter, postAA, identifier, 5, column);
		}
		else if (op == FilterOperator.GTE)
		{
			filterExpression = createComparisonExpression(nodeFactory, dataFilter, postAA, identifier, 4, column);
		}
		else if (op == FilterOperator.LTE)
		{
			filterExpression = createComparisonExpression(nodeFactory, dataFilter, postAA, identifier, 1, column);
		}
		else if (op == FilterOperator.BEGINSWITH)
		{
			filterExpression = createBeginEndExpression(nodeFactory, dataFilter, postAA, identifier, V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP, column);
		}
		else if (op == FilterOperator.ENDSWITH)
		{
			filterExpression = createBeginEndExpression(nodeFactory, dataFilter, postAA, identifier, V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP, column);
		}
		else if (op == FilterOperator.CONTAINSIGNORECASE)
		{
			filterExpression = createContainsExpression(nodeFactory, dataFilter, postAA, identifier, column, false);
		}
		else if (op == FilterOperator.CONTAINS)
		{
			filterExpression = createContainsExpression(nodeFactory, dataFilter, postAA, identifier, column, true);
		}
		else if (op == FilterOperator.IN)
		{
			filterExpression = createInExpression(nodeFactory, v5Query, dataset, dataItems, dataFilter, postAA, identifier, column, false, locale);
		}
		else if (op == FilterOperator.NOTIN)
		{
			filterExpression = createInExpression(nodeFactory, v5Query, dataset, dataItems, dataFilter, postAA, identifier, column, true, locale );
		}
		else if (op == FilterOperator.ISNULL)
		{
			filterExpression = createIsNullExpression(nodeFactory, identifier, false );
		}
		else if (op == FilterOperator.ISNOTNULL)
		{
			filterExpression = createIsNullExpression(nodeFactory, identifier, true );
		}
		else
		{
			// An unknown operator returns null and skips the bins and member-aggregate handling
			// below.
			return null;
		}

		// Moves the bins flag from the identifier to the finished operator node.
		if( isForBins(identifier))
		{
			identifier.removeProperty(PROP_IS_FOR_BINS);
			setForBins(filterExpression);
		}
		if (isMemberAggregate)
		{	// filter the members aggregate on the lowest projected level:
			// in( <lowest level ref>, filter( <lowest level ref>, <filterExpression> ) )
			ColumnMetadata lowestProjectedLevel = TransformationUtils.getLowestProjectedLevel(memberColumn.getHierarchy(), dataItems, dataset);
			multiPartIdentifier = TransformationUtils.createMultiPartIdentifier(lowestProjectedLevel,nodeFactory);
			IXQEQueryNode inExpr = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);
			inExpr.addChild(multiPartIdentifier);
			IXQEQueryNode filterNode = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN);
			inExpr.addChild(filterNode);
			filterNode.addChild(nodeFactory.copyNode(multiPartIdentifier));
			filterNode.addChild(filterExpression);
			return inExpr;
		}
		
		return filterExpression;
	}



}
