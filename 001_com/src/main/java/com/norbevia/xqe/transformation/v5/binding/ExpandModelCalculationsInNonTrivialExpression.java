package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5AggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Expands calculations appearing in expressions other than the top level expression of Dataitem or Filter.
 */
public class ExpandModelCalculationsInNonTrivialExpression extends Transformation
{
	public ExpandModelCalculationsInNonTrivialExpression()
	{
		mName = "Expand standalone model calculations";
		// Runs in pass 16 on 201116 nodes, alongside the trivial-expression and filter expansions.
		mPassNumbers = new int[] { 16 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
	}

	/**
	 * Replace the calculation with its expression.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		//Outside a node of type 101009 the identifier is simply replaced by the calculation's expression.
		//Otherwise the expression is placed in a new data item of the selection and the identifier
		//is replaced by a reference to that data item.
		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)node;
		IXQEQueryNode itemExpr = v5BoundID.getV5ValueExpression(environment);
        // Outside a selection the value expression is swapped in directly, with no new data item
        // created.
        if (node.getAncestorOfType(V5NodeTypeEnum.SELECTION) == null) {
	        node.exchange(itemExpr);
	        return;
        }
        
        V5DataItem v5DataItem = createV5DataItem(environment, itemExpr, v5BoundID);
        
        V5BoundDataItemReference dataItemReference = (V5BoundDataItemReference)environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
        // The reference text is the generated name in brackets, for example "[Revenue1]".
        dataItemReference.setIdentifier("[" + v5DataItem.getNameProperty() + "]");
        dataItemReference.setRefDataItem(v5DataItem);
        
        node.exchange(dataItemReference);
	}
    
    
    /**
     * 
     * @param v5DataItem v5DataItem to set properties
     * @param calcID V5BoundModelIdentifier that maps to ICalculation metadata
     */
    private void setV5DataItemPropertiesFromCalculation(V5DataItem v5DataItem, V5BoundModelIdentifier calcID)
    {      
        // Take the aggregation from the calculation.
        String calcRegularAggregate = calcID.convertRegularAggregateSumToTotal();
        
        //The calculation's aggregate is only used when the data item has no defined aggregate.
        if(!V5AggregateEnum.isDefinedAggregate(v5DataItem.getAggregateProperty()) &&
                V5AggregateEnum.isDefinedAggregate(calcRegularAggregate)){
            v5DataItem.setAggregateProperty(calcRegularAggregate);
        }
    }

    /**
     * 
     * @param environment PlanningEnvironment reference
     * @param dataItemExpr V5Expression correspond this calculation
     * @param boundID V5BoundModelIdentifier representing the calculation
     * @return V5DataItem object created
     */
    private V5DataItem createV5DataItem(PlanningEnvironment environment, IXQEQueryNode dataItemExpr, 
            V5BoundModelIdentifier boundID) {
        V5Selection v5Selection = getV5Selection(boundID);
        
        V5DataItem v5DataItem = (V5DataItem)(environment.getNodeFactory().createNode(V5NodeTypeEnum.DATAITEM));
        // The name has to be generated before the item is added to the selection, or the check
        // would find the new item itself.
        v5DataItem.setNameProperty(generateUniqueName(v5Selection, boundID));
        setV5DataItemPropertiesFromCalculation(v5DataItem, boundID);
        v5DataItem.addChild(dataItemExpr);

        v5Selection.addChild(v5DataItem);

        return v5DataItem;
    }

    /**
     * 
     * @param v5Selection V5Selection representation
     * @param boundID V5BoundModelIdentifier representation
     * @return String representing a unique name
     */
    private String generateUniqueName(V5Selection v5Selection, V5BoundModelIdentifier boundID) {
        String[] nameParts = boundID.getNameParts();
        // The preferred name is the last name part; for example, if "Revenue" is taken the name
        // becomes "Revenue1", then "Revenue2".
        String preferredName = nameParts[nameParts.length - 1];
        
        String generatedName = preferredName;
        int numTries = 1;
        boolean done = false;
        while (!done) 
        {
            done = true;
            for (int i = 0; i < v5Selection.getNumberChildren(); i++)
            {
                // Every child of the selection is assumed to be a V5DataItem.
                V5DataItem dataItem = (V5DataItem)v5Selection.getChild(i);
                if (dataItem.getNameProperty().equals(generatedName))
                {
                    done = false;
                    break;
                }
            }
            if (!done) {
                // The name is taken, so append a counter to the preferred name.
                StringBuffer nextGeneratedName = new StringBuffer(preferredName);
                // The counter is always appended to the preferred name, not to the last attempt,
                // so the names never become "Revenue12".
                nextGeneratedName.append(numTries);
                generatedName = nextGeneratedName.toString();
                numTries++;
            }
        }
        return generatedName;
    }

    /**
     * 
     * @param node IXQEQueryNode that is under the V5Selection node
     * @return V5Selection that is containing the node
     */
    private V5Selection getV5Selection(IXQEQueryNode node) {
        V5Selection v5Selection = (V5Selection)node.getAncestorOfType(V5NodeTypeEnum.SELECTION);
        if (v5Selection == null) {
            // When there is no 101009 ancestor, the selection of the enclosing V5Query is used;
            // this can still be null.
            V5Query v5Query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
            if (v5Query != null) {
                v5Selection = v5Query.getV5Selection();
            }
        }
        return v5Selection;
    }

	/**
	 * Only execute this transformation if 
	 * 1. the bound model identifier is under V5query and
	 * 2. the expression is not directly under a data item or filter and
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

		// calculations that are data items or filters are handled by ExpandModelCalculationsInTrivialExpression
		if (node.getParent().getType() == V5NodeTypeEnum.DATAITEM || 
				node.getParent().getType() == V5NodeTypeEnum.EXPRESSION)
		{
			traceNodeCondition(false, "Not a non-trivial expression.", xqeTrace);
			return false;
		}
		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)node;
		IMetadata metadata = v5BoundID.getMetadata();
		// Named-set calculations are left unexpanded.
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
