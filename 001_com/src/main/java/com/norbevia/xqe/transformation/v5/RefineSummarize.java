package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

/**
 * Replaces a "summarize" rollup aggregate on a data item with a concrete aggregate, for
 * dimensional queries only.
 */
public class RefineSummarize extends Transformation {

    public RefineSummarize() {
        mName = "Refine dataItem rollupAggregation summarize settings";

        mPassNumbers = new int[] { 8 };
        mTypes = new int[] { V5NodeTypeEnum.DATAITEM };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        String rollupAggregate = resolveSummarizeRollupAggregateForOlap(node);
        V5DataItem v5DataItem = ((V5DataItem)node);
        v5DataItem.setRollupAggregateProperty(rollupAggregate);        
    }

    private String resolveSummarizeRollupAggregateForOlap(IXQEQueryNode node) {
        IXQEQueryNode expression = node.getChild(0);
        // Descends through first children until a node of category 201120; the loop assumes such a
        // node exists on that path.
        while (!expression.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
            expression = expression.getChild(0);
        }
        // A single-child wrapper of type 201113 around a single-child 201123 node is unwrapped to
        // reach the inner expression.
        if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN) {
            if (expression.getNumberChildren() == 1) {
                if (expression.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE)) {
                    if (expression.getChild(0).getNumberChildren() == 1) {
                        expression = expression.getChild(0).getChild(0);
                    }
                }
            }
        }
        // A modeled measure uses its regular aggregate; any other expression gets the default
        // aggregate for its data type.
        if (isReferenceToSingleModeledMeasure(expression)) {
            return aggregateAccordingToRegularAggregateOfMeasureOrCalculated(expression);
        } else {
            return aggregateAccordingToDataType(expression);
        }
    }

    private boolean isReferenceToSingleModeledMeasure(IXQEQueryNode expression) {
        if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
            V5BoundModelIdentifier identifier = (V5BoundModelIdentifier)expression;
            if (identifier.isMeasure()) {
                return true;                
            }
        }
        return false;
    }

    private String aggregateAccordingToRegularAggregateOfMeasureOrCalculated(IXQEQueryNode identifier) {
        String regularAggregateName = ((V5BoundModelIdentifier)identifier).getRegularAggregate();
        // A null or "unknown" aggregate maps to "calculated", "sum" maps to "total" and
        // "unsupported" maps to "none"; other names pass through unchanged.
        if (regularAggregateName == null || regularAggregateName.equals("unknown")) {
            return "calculated";
        } else if (regularAggregateName.equals("sum")) {
            return "total";
        } else if (regularAggregateName.equals("unsupported")) {
            return "none";
        } else {
            return regularAggregateName;    // For example min, max, count, avg, median etc ...
        }
    }

    private String aggregateAccordingToDataType(IXQEQueryNode expression) {
        IDataType dataType = ((V5SimpleNode)expression).getDataType();
        return RQPUtilities.getDefaultAggregateNameBasedOnDataType(dataType);
    }

    /**
     * This function will check if the summarizeRollupAggregate property value is equal to 
     * "summarize". If true, then return true.
     * 
     * Tabular, relational style and tabular stream queries are left unchanged.
     *  
     * @param node
     *  The node which is to be evaluated if it can be transformed.
     * @param environment
     *  The <code>PlanningEnvironment</code> which is used to provide access to planning related
     *  details like request environment etc.
     * @return
     *  true    if the condition held by the current node can be transformed right now.
     *  false   if the current node does not look like a good candidate for the
     *                  planned transformation.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
    	V5DataItem v5DataItem = (V5DataItem) node;   
        V5Query query = (V5Query) v5DataItem.getAncestorOfType(V5NodeTypeEnum.QUERY);
        if (query == null) {
        	traceNodeCondition(false, "DataItem not hooked under a valid query.", trace);
        	return false;
        }
        
        Boolean property = query.getV5Source().needQueryOverTabularStream();
        boolean flagScalarFunctionXTab = (property != null && property.booleanValue());
        // If the query is building an SQL query, ...
        if (query.isTabular() || query.isRelStyle()
                || flagScalarFunctionXTab
                ) {
            return false;

        // If query context to be evaluated by 'passesNodeCondition' does not have
        // a summarizeRollupAggregate property or is not of string value 'summarize'...
        } else {
            String rollupAggregateFunc = v5DataItem.getRollupAggregateProperty();

            // compareTo is case sensitive, so only the exact lower-case "summarize" qualifies.
            if (rollupAggregateFunc != null && rollupAggregateFunc.compareTo("summarize") == 0) {
                return true;
            } else {
            	traceNodeCondition(false, "This 'rollupAggregate' property value is not summarize.", trace);
                return false;
            }
        }
    }
}
