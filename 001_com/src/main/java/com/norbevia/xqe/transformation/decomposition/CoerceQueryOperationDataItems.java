package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryOperation;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.ExpandDataItemReferences;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Coerce query operation data items transformation
 * 
 * Wraps hierarchy and level data items of the queries referenced by a query
 * operation in a members function.
 *
 */
public class CoerceQueryOperationDataItems extends Transformation
{
	/**
	 * Constructor for coerce query operation data items transformation
	 */
	public CoerceQueryOperationDataItems()
	{
		mName = "Coerce set operation data items."; //$NON-NLS-1$
		mPassNumbers = new int[]{21};
		mTypes = new int[] {V5NodeTypeEnum.QUERYOPERATION};
		mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQENodeFactory factory = environment.getNodeFactory();

		V5QueryOperation queryOperation = (V5QueryOperation)node;
		V5Query[] v5Queries = queryOperation.getReferencedV5Queries(environment);
		
		// One row per referenced query, each holding that query's selection data items in order.
		IXQEQueryNode[][] querySelectionsDataItems = new IXQEQueryNode[v5Queries.length][];
		for(int i=0; i < v5Queries.length; i++)
		{
			// get all v5DataItems from the selection
			querySelectionsDataItems[i] = v5Queries[i].getV5Selection().getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEM);
		}
		
		// non trivial set operation have the member coerced property
		Boolean coerced = Boolean.FALSE;
		// Iterates over item positions using the first query's count; passesQueryCondition
		// guarantees all queries have the same count, so [j][i] is in range.
		for(int i=0; i < querySelectionsDataItems[0].length; i++)
		{
			//coerce only level and hierarchy references
			for(int j=0; j < v5Queries.length; j++)
			{
				
				// Items are matched by position across queries, and each one that is a hierarchy
				// or level is coerced on its own.
				if (isItemToCoerce(V5ExpressionCheck.getExpressionType(querySelectionsDataItems[j][i])))
				{
					// References to the item are expanded first, so no reference still points at
					// the item once its expression is wrapped.
					expandDataItemReferences(environment, 
							(V5DataItem)querySelectionsDataItems[j][i]);  
					//create default function members node
					IXQEQueryNode v5MembersNode = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN);
					//insert members node as parent of the data item expression
					querySelectionsDataItems[j][i].getChild(0).getChild(0).insertParent(v5MembersNode);
					coerced = Boolean.TRUE;
				}				
			}
		}
		// Set even when nothing was coerced, so the property is always false or true after apply.
		queryOperation.setPropertyValue("member_coerced", coerced);
	}
	
	/**
	 * Expands all data item references in the owning query
	 * that refer to the given data item
	 * @param environment planning environment
	 * @param item the referenced data item
	 */
	void expandDataItemReferences(PlanningEnvironment environment, V5DataItem item)
	{
		IXQEQueryNode query = item.getAncestorOfType(V5NodeTypeEnum.QUERY);
		IXQEQueryNode[] refs = query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
		for(IXQEQueryNode ref: refs)
		{
			V5BoundDataItemReference dataItemRef = (V5BoundDataItemReference)ref;
			IXQEQueryNode refDataItem = dataItemRef.getRefDataItem();  
			if (refDataItem.equals(item))
			{
				ExpandDataItemReferences.processNode(dataItemRef, environment);
			}
		}
	}

	/**
	 * Return true if item should be coerced
	 * @param type expression type of the item
	 * @return true for hierarchy and level expressions
	 */
	boolean isItemToCoerce(V5ExpressionTypeEnum type)
	{
		return (type == V5ExpressionTypeEnum.HIERARCHY || 
				type == V5ExpressionTypeEnum.LEVEL);
	}

	public boolean passesQueryCondition(final IXQEQueryNode node,final PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = true;

		V5QueryOperation queryOperation = (V5QueryOperation)node;
		V5Query[] v5Queries = queryOperation.getReferencedV5Queries(environment);

		// An empty list means the operation has no referenced queries to coerce.
		if(v5Queries.length==0)
		{
			traceQueryCondition(false, "Not decomposed copy of Query operation.", trace);
			return false;
		}

		// The first query's item count is the reference every other query must match.
		int itemNumber = v5Queries[0].getV5Selection().getChildrenOfType(V5NodeTypeEnum.DATAITEM).length;	
		for(int i=0; i < v5Queries.length; i++)
		{
			// If any of the queries is tabular then don't proceed with coercing
			if(v5Queries[i].isTabular())
			{
				traceQueryCondition(false, "Not all queries in Query operation are OLAP.", trace);
				return false;
			}
			// All queries must have the same number of data items
			if( i != 0 && (itemNumber != v5Queries[i].getV5Selection().getChildrenOfType(V5NodeTypeEnum.DATAITEM).length))
			{
				traceQueryCondition(false, "Different number of items in the set operation queries.", trace);
				return false;
			}
		}

		return status;		
	}
}
