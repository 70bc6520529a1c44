/*
 * Works out the result data type of moving and running aggregate nodes by handing the child
 * argument types to the output-type rule of the matching set or operator function, chosen by
 * subtype. It also reports whether a node is one of the moving subtypes rather than a running one.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.function.operator.Subtract;
import com.norbevia.xqe.function.set.Avg;
import com.norbevia.xqe.function.set.CountStar;
import com.norbevia.xqe.function.set.Max;
import com.norbevia.xqe.function.set.Sum;

public class V5MovingAndRunningSummaryFunction extends V5AggregateFunction {

    public static final String NODE_TYPE_NAME = "V5MovingAndRunningSummaryFunction";

    @Override
    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN;
    }

    @Override
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    /**
     * Child types usually go unchanged to the chosen output-type rule.
     */
    public IDataType getDataType() {
        IDataType[] oDataTypes = getChildDataTypes();
        switch (mSubtype) {
        case V5AggregateFunctionSubtype.SUBTYPE_MOVING_AVERAGE:
        case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_AVERAGE:
            return Avg.getOutputType(oDataTypes);

        case V5AggregateFunctionSubtype.SUBTYPE_MOVING_TOTAL:
        case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_TOTAL:

            return Sum.getOutputType(oDataTypes);

        case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_COUNT:
            return CountStar.getOutputType(oDataTypes);

        case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_DIFFERENCE:
            // result type of subtracting the first argument type from itself
            IDataType[] outputTypesForRunningDifference = new IDataType[2];
            // Only the first child's type is used, and it fills both operand slots.
            outputTypesForRunningDifference[0] = oDataTypes[0];
            outputTypesForRunningDifference[1] = oDataTypes[0];
            return Subtract.getOutputType(outputTypesForRunningDifference);

        case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_MAX:
        case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_MIN:
            // Running minimum and running maximum both resolve through Max's output-type rule.
            return Max.getOutputType(oDataTypes);

        default:
            // Any subtype not listed above has no derived type, so callers can receive null.
            return null;

        }

    }

    /**
     * True only for moving average and moving total; every running subtype and any other value
     * give false.
     */
    public boolean isMovingFunction() {

        switch (getSubType()) {
        case V5AggregateFunctionSubtype.SUBTYPE_MOVING_AVERAGE:
        case V5AggregateFunctionSubtype.SUBTYPE_MOVING_TOTAL:
            return true;
        }
        return false;
    }
}
