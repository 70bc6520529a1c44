package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashMap;
import java.util.Set;

/**
 * Remove any V5DataItem nodes that were created for model calculations
 * and are marked to copy only the calculation expression.
 *
 */
public class RemoveV5DataItemCreatedForModelCalculation extends Transformation
{
	/**
     * Constructor
     */
    public RemoveV5DataItemCreatedForModelCalculation()
    {
		mName		 = "RemoveV5DataItemCreatedForModelCalculation.";
        mPassNumbers = new int[]{3};
        mTypes		 = new int[] {V5NodeTypeEnum.QUERYSET};
    }

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		HashMap<IMetadata, V5DataItem> calculationToV5DataItems = 
			(HashMap<IMetadata, V5DataItem>) 
				node.getPropertyValue("calculationToDataItems");
		
		// passesNodeCondition has already shown the map is present; apply assumes that and does
		// not check for null.
		Set <IMetadata> calculations = calculationToV5DataItems.keySet();
		for (IMetadata calc : calculations) 
		{
			V5DataItem v5Di = calculationToV5DataItems.get(calc);
			
			if (v5Di.getPropertyValue("copyOnlyCalculationExpression") != null)
			{
				// Remove the unnecessary V5DataItem node here.
				v5Di.extract();
			}
		}
		
		// The map is no longer needed.
		node.removeProperty("calculationToDataItems");
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		HashMap<IMetadata, V5DataItem> calculationToV5DataItems = 
			(HashMap<IMetadata, V5DataItem>) 
				node.getPropertyValue("calculationToDataItems");
		
		if (calculationToV5DataItems == null)
		{
			// Query doesn't contain model calculations.
			traceQueryCondition(false, "There are no model calculations in the query.", trace);
			return false;
		}

		Set <IMetadata> calculations = calculationToV5DataItems.keySet();
		for (IMetadata calc : calculations) 
		{
			V5DataItem v5Di = calculationToV5DataItems.get(calc);
			
			if (v5Di.getPropertyValue("copyOnlyCalculationExpression") != null)
			{
				// One marked data item is enough for apply to run.
				return true;
			}
		}

		// There are no V5DataItem nodes that can be transformed.
		traceQueryCondition(false, "There are no V5DataItem nodes to be removed.", trace);
		return false;
	}
}
