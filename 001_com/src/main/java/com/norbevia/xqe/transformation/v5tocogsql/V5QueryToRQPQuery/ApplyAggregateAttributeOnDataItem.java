package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5AggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashMap;
import java.util.Map;

/**
 * Apply aggregate attribute of the V5 DataItem to create aggregate expressions.
 */
public class ApplyAggregateAttributeOnDataItem extends Transformation
{
    
    public ApplyAggregateAttributeOnDataItem()
    {
    	// Runs in pass 9 on V5DataItem nodes, top down, as many times as needed until every item
    	// has an aggregate expression.
    	mName = "Apply aggregate attribute on V5DataItem.";
    	mPassNumbers = new int[]{9};
    	mTypes = new int[]{
    			V5NodeTypeEnum.DATAITEM
		};
    	mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    	mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }
    
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
	    V5DataItem dataItem = (V5DataItem)node;
	    String aggregateName = dataItem.getAggregateProperty();
	    // A missing property is treated as automatic, though passesNodeCondition already screens
	    // out null and automatic.
	    if (aggregateName == null)
	    {
	        // automatic is assumed if not present
	        aggregateName = "automatic";
	    }
	    
        //if explicit aggregate is not applicable 
   		//pass aggregate the expression wrapped by DataItem
   		if (aggregateName.equals("notApplicable"))
   		{
   			// notApplicable keeps the data item's expression unaggregated, copied so the item's
   			// own child is left in place.
   			IXQEQueryNode aggregate = 
   				environment.getNodeFactory().deepCopyNode(dataItem.getChild(0));
	    	dataItem.setAggregateExpression(aggregate);
	    	return;
	    }

		IXQEQueryNode aggregateExpr = null;
		
		// If the aggregateName equals "none" and the parent is of type 201037 or 201036,
		// then return the original expression contained in DataItem
		if(aggregateName.equals("none"))
		{
			IXQEQueryNode parent = node.getParent();
			// "none" skips aggregation only under a 201037 or 201036 parent; elsewhere it passes
			// through the builder like any other aggregate.
			if(parent != null && (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE ||
								parent.getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE) )
			{
	   			aggregateExpr = 
	   				environment.getNodeFactory().deepCopyNode(dataItem.getChild(0));
		    	dataItem.setAggregateExpression(aggregateExpr);
		    	return;				
			}
		}
		
	    // create builder and get aggregate type code for aggregate name
	    AggregateExpressionBuilder aggregateExprBuilder = 
	        new AggregateExpressionBuilder(environment);
	    
	    int v5AggregateEnumCode = V5AggregateEnum.getAggregate(aggregateName);
	    if (!aggregateExprBuilder.isAggregateSupported(v5AggregateEnumCode))
	    {
	        throw new XQERuntimeException(
                    XQEMessageKeys.PLN_UnsupportedAggregateAttribute,
                    aggregateName,
                    dataItem.getNameProperty());
	    }

	    switch (v5AggregateEnumCode)
		{
		  case 1: // summarize
		  {
			  // Summarize and calculated work on the item's expression itself, while other
			  // aggregates wrap a reference to the item by name.
			  aggregateExpr = aggregateExprBuilder.generateAggregateExpression(aggregateName, 
					  							dataItem.getChild(0));
			  break;
		  }
		  case 2: // calculated
		  {
			  aggregateExpr = aggregateExprBuilder.generateAggregateExpression(aggregateName, 
					  							dataItem.getChild(0));
			  break;
		  }
		  default:
		  {
			  // wrap dataItemReference with the aggregate property
			  IXQEQueryNode dataItemRef = 
				  environment.getNodeFactory().createNode(V5NodeTypeEnum.DATAITEMREF);
			  dataItemRef.setPropertyValue(
					  "refDataItem", 
					  dataItem.getNameProperty());
			  aggregateExpr = aggregateExprBuilder.generateAggregateExpression(aggregateName, dataItemRef);
			  break;
		  }
		}
	    dataItem.setAggregateExpression(aggregateExpr);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
	                                   PlanningEnvironment environment)
	{
		XQETrace xqeTrace = environment.getTrace();
		V5DataItem dataItem = (V5DataItem)node;
	    
		// Once an aggregate expression is set the item is never processed again, which ends the
		// repeated passes.
		if (null != dataItem.getAggregateExpression())
		{
			traceNodeCondition(false,
					"The aggregate expression of V5DataItem node is already set",
					xqeTrace);
			return false;
		}
	    
	    String aggr = dataItem.getAggregateProperty();
	    if (aggr == null || aggr.equals("automatic"))
	    {
	    	// missing or automatic aggregate is not handled here
	        return false;
	    }
	    
	    
	    V5QuerySet querySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
	    if (querySet == null)
	    	return false;
	    
		// Note: this transformation only applies for relational queries.
		if (!querySet.hasDescendantOfType(RQPNodeTypeEnum.RQPQUERY, false))
		{
			traceNodeCondition(false,
					"The query is not a relational query.", xqeTrace);
			return false;
		}
	    
	    // make sure there are no data items under this dataItem
	    // if found then some nodes have not yet been processed 
	    // and this one must wait
	    IXQEQueryNode[] nodes = node.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
	    if (0 < nodes.length)
	    {
	        return false;
	    }
	    
	    // make sure that all the child dataItemReferences are to not aggregate automatic dataItems
	    LoopDetectionChain ldc = new LoopDetectionChain();
		Map<String, Boolean> nodeToResult = new HashMap<String, Boolean>();
	    if (!ResolveDataItemReferenceAutomaticAggregate.allQueryItemReferencesAreNotAggregateAutomatic((V5DataItem)node, ldc, nodeToResult))
	    {
	    	return false;
	    }

		traceNodeCondition(true,
				"The aggregate expression of V5DataItem node is not set",
				xqeTrace);
	    return true;
	}

}
