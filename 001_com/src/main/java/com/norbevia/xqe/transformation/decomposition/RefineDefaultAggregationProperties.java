package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/***************************************************************************
 * class RefineDefaultAggregationProperties - description.
 *
 * XQE transformation that assigns the default value to null rollupAggregate and aggregate properties.
 */
public class RefineDefaultAggregationProperties extends Transformation {
    /**
     * Creates a new <code>RefineDefaultAggregationProperties</code> instance.
     */
    public RefineDefaultAggregationProperties() {
        mName = "Refine dataItem aggregation default settings";
        mPassNumbers = new int[] { 6 };
        mTypes = new int[] { V5NodeTypeEnum.DATAITEM };  // data item
    }

    /**
     * Set the rollupAggregate and aggregate properties .
     *
     * @param node expression node for which the assignment is done
     * @param environment the <code>PlanningEnvironment</code>
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        V5DataItem v5DataItem = (V5DataItem) node;

        String valueRollupAggregate = v5DataItem.getRollupAggregateProperty();
        String valueAggregate = v5DataItem.getAggregateProperty();
        // Each property is filled on its own, so an item with only one of them set keeps that
        // value.
        if (valueRollupAggregate == null) {
            v5DataItem.setRollupAggregateProperty("automatic");
        }

        if (valueAggregate == null) {
            v5DataItem.setAggregateProperty("automatic");
        }

    }

    /**
     * Checks if rolluAggregate and aggregate has not been set yet.
     *
     * @param node expression to be evaluated
     * @param environment the <code>PlanningEnvironment</code>
     * @return true if 'rollupAggregate' or 'aggregate' values are not set
     */
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {


        XQETrace trace = environment.getTrace();
        // checks whether the rollupAggregate and aggregate property values have not been assigned yet
        V5DataItem v5DataItem = (V5DataItem) node;
        String valueRollupAggregate = v5DataItem.getRollupAggregateProperty();
        String valueAggregate = v5DataItem.getAggregateProperty();
        // Passes when either property is still null; once both are set, apply would change
        // nothing.
        if (valueRollupAggregate != null && valueAggregate != null) {
            traceNodeCondition(false, "The 'rollupAggregate' and 'aggregate' property values have been set already.", trace);
            return false;
        }
        return true;
    }
}
