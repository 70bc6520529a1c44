package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5AggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Expands calculations appearing as a top level expression of Dataitem or Filter.
 *
 */
public class ExpandModelCalculationsInTrivialExpression extends Transformation
{
	public ExpandModelCalculationsInTrivialExpression()
	{
		mName = "Expand standalone model calculations";
		mPassNumbers = new int[] { 16 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
	}

	/**
	 * Replace the calculation with its expression.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)node;
		IXQEQueryNode itemExpr = v5BoundID.getV5ValueExpression(environment);
        //copy the calculation's properties to the enclosing V5DataItem before replacing the identifier
        setV5DataItemPropertiesFromCalculation(v5BoundID);
        node.exchange(itemExpr);
	}
    
    
    /**
     * 
     * @param calcID V5BoundModelIdentifier that maps to ICalculation metadata
     */
    private void setV5DataItemPropertiesFromCalculation(V5BoundModelIdentifier calcID)
    {
        V5DataItem v5DataItem = null;
        // Assumes the parent is either a 101004 sitting directly under a data item, or the data
        // item itself; any other shape breaks the cast.
        if ( calcID.getParent().getType() == V5NodeTypeEnum.EXPRESSION ) {
        	// the data item is two levels up when the parent is of type 101004
        	v5DataItem = (V5DataItem)calcID.getParent().getParent();
        } else {
        	v5DataItem = (V5DataItem)calcID.getParent();
        }

        // Take the aggregation from the calculation.
        String calcRegularAggregate = calcID.convertRegularAggregateSumToTotal();
        
        //The calculation's aggregate is only used when the data item has no defined aggregate.
        if(!V5AggregateEnum.isDefinedAggregate(v5DataItem.getAggregateProperty()) &&
                V5AggregateEnum.isDefinedAggregate(calcRegularAggregate)){
            v5DataItem.setAggregateProperty(calcRegularAggregate);
        }
        
        // Copy the calculation's usage, and its format unless the data item already has a custom format.
        ICalculation calcMetadata = (ICalculation) calcID.getMetadata();
        // Usage from the calculation always overwrites the data item's usage when it is non-null;
        // format only fills an empty customFormat.
        String usage = calcMetadata.getUsage();
        if(usage != null) {
            v5DataItem.setPropertyValue("usage", usage);
        }

        String calcFormat = calcMetadata.getFormat();
        if(calcFormat != null && v5DataItem.getPropertyValue("customFormat") == null) {
            v5DataItem.setPropertyValue("customFormat", calcFormat);
        }
        
        // if dataitem.label is null, label is set to DI name
        if (v5DataItem.getPropertyValue("label") == null) {
        	v5DataItem.setPropertyValue("label", v5DataItem.getNameProperty());
        }
    }


	/**
	 * Only execute this transformation if 
	 * 1. the node is in the context of V5query and 
	 * 2. the expression is a data item or filter and
	 * 3. the node is pointing at a calculation metadata
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace xqeTrace = environment.getTrace();
		if (node.getAncestorOfType(V5NodeTypeEnum.QUERY) == null)
		{
			traceNodeCondition(false, "Expression not in the context of a V5Query.", xqeTrace);
			return false;
		}

		// only calculations directly under a data item or filter are handled here
		if (node.getParent().getType() != V5NodeTypeEnum.DATAITEM &&
		    node.getParent().getType() != V5NodeTypeEnum.EXPRESSION)
		{
			traceNodeCondition(false, "Not a trivial expression.", xqeTrace);
			return false;
		}

		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)node;
		IMetadata metadata = v5BoundID.getMetadata();
		if (metadata instanceof ICalculation && !((ICalculation) metadata).getCalcType().equals("namedSet"))
		{
			traceNodeCondition(true, "The standalone calculation/filter will be replaced by its expression.", xqeTrace);	
			return true;
		}
		else
		{
			traceNodeCondition(false, "The V5BoundMultiPartIdentifier is not a calculation.", xqeTrace);			
			return false;
		}
	}
}
