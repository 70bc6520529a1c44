package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab.AggrTypeEnum;
import com.norbevia.xqe.transformation.v5.unwinding.UnwindV5BoundModelId;

/**
 *         Changes the aggregate type 'calculated' default to proper type.
 */
public final class RefineCalculatedForRelationalXtab extends Transformation
{

    public static final String REFINE_AGGR_ROLLUP = "refineAggrRollUpTypes";
    
	public RefineCalculatedForRelationalXtab()
	{
		mName = "Refine the calculated aggregate and/or rollUp aggregate types in Xtab.";
		mPassNumbers = new int[] { 6 };
		mTypes = new int[] { V5NodeTypeEnum.DATAITEM };
	}

	/**
	 * Changes the aggregate types <b>calculated</b> to the types determined from the expression.
	 * The rollup aggregate stays <b>calculated</b> when the query uses a bridge;
	 * the original rollup aggregate is kept in "orgRollupAggregate" when it is changed.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5DataItem v5DataItem = (V5DataItem)node;
        // The marker is set first so this item is never refined twice, even when nothing below
        // changes it.
        v5DataItem.setPropertyValue(REFINE_AGGR_ROLLUP, Boolean.TRUE);
		String aggr = v5DataItem.getAggregateProperty();
		String rollUp = v5DataItem.getRollupAggregateProperty();
		AggrTypeEnum aggrType = AggrTypeEnum.valueOfV5String(aggr);
		// A bound model id expression is unwound before the aggregate type is determined from it.
		if ("calculated".equals(aggr) && node.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
			UnwindV5BoundModelId t = new UnwindV5BoundModelId(new int[] { 1 });
			t.apply(node.getChild(0), environment);
		}
		
		if( "calculated".equals(aggr) )
		{
			aggrType = RefineAutomaticXtab.determineAggrType(environment, node.getChild(0), aggrType);
			// When the expression gives no better type, the aggregate stays "calculated".
			if(aggrType != AggrTypeEnum.CALCULATED) 
			{
                v5DataItem.setAggregateProperty(aggrType.getV5Name());
		}
			}
		
		if ("calculated".equals(rollUp))
		{
            AggrTypeEnum rollUpType = AggrTypeEnum.CALCULATED;
            IXQEQueryNode v5Query = v5DataItem.getAncestorOfType(V5NodeTypeEnum.QUERY);
            // With a bridge the rollup stays calculated; otherwise it follows the aggregate type
            // worked out above, which may still be CALCULATED.
            if(v5Query.getPropertyValue("queryUsesBridge") != Boolean.TRUE)
            {
                rollUpType = TabStreamUtil.determineCalculatedRollupAggrType(aggrType);
            }

            if(rollUpType != AggrTypeEnum.CALCULATED) 
			{
                // Only the first rollup value is recorded, so a later change keeps the original.
                if (v5DataItem.getPropertyValue("orgRollupAggregate") == null)
                {
                    v5DataItem.setPropertyValue("orgRollupAggregate", rollUp);
                }
                v5DataItem.setRollupAggregateProperty(rollUpType.getV5Name());
		}
	}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = needRefineCalculatedAggregateRollUp((V5DataItem)node);
		if (status)
		{
			traceNodeCondition(status, "need to refine calculated aggregate and/or rollUp aggregate type in Relational XTab.", trace);
		}
		else
		{
			traceNodeCondition(status, "no calculated aggregate or rollUp aggregate type.", trace);
		}
		return status;
	}

	/**
	 * if the aggregate or the rollUpAggregate type is "calculated"
	 * and the query source is tabular stream.
	 * @param v5DataItem the V5 data item
	 * @return true if it needs to refine aggregate function type based on the new rule
	 */
	protected boolean needRefineCalculatedAggregateRollUp(V5DataItem v5DataItem)
	{
        // Items already marked by apply are skipped, which stops the transformation running on
        // them again.
        if (v5DataItem.getPropertyValue(REFINE_AGGR_ROLLUP) != null)
        {
            return false;
        }
		String aggr = v5DataItem.getAggregateProperty();
		String rollUp = v5DataItem.getRollupAggregateProperty();
		if( !"calculated".equals(aggr) && !"calculated".equals(rollUp))
		{
			return false;
		}

		V5Query v5Query = (V5Query) v5DataItem.getAncestorOfType(V5NodeTypeEnum.QUERY);
		// A data item outside any query is left alone.
		if (v5Query == null)
		{
			return false;
		}
		V5Source src = v5Query.getV5Source();
		//if cube exists.
		Object cube = src.getPropertyValue("needTabularStream");
		return (cube instanceof CubeWrapper);
	}
}
