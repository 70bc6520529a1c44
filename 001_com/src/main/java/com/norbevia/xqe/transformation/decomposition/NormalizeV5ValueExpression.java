/*
 * Turns a plus value expression into a concatenation when at least one of its operands has a text
 * or CLOB type. passesNodeCondition decides this through isStringOperand, which reads each
 * operand's data type according to its node class and hands bound data-item references to
 * getDataType. apply only switches the subtype. The pass numbers are supplied by whoever
 * constructs the transformation.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5GenericFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation normalizes V5 value expressions of sub type 2 that have a
 * string operand by changing their sub type to 0.
 */

public class NormalizeV5ValueExpression extends Transformation {

    public NormalizeV5ValueExpression(int[] passNumbers) {
        mName = "V5 Value Expression Normalization.";
        mPassNumbers = passNumbers;
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        V5ValueExpression exp = (V5ValueExpression) node;
        exp.setSubType(V5ValueExpression.SUBTYPE_CONCATENATE);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        V5ValueExpression exp = (V5ValueExpression) node;
        boolean status = 
            (exp.getSubType() == V5ValueExpression.SUBTYPE_PLUS) &&
            (isStringOperand(exp.getChild(0)) || isStringOperand(exp.getChild(1)));
        // A trace entry is written only when the node qualifies; rejections are not traced.
        if (status) {
            traceNodeCondition(status, "The value expression will be normalized.", trace);
        }
        return status;
    }

    /**
     * Returns true only for a text or CLOB data type; a null type, including the one left for any
     * node class not listed here, counts as not a string.
     */
    private boolean isStringOperand(IXQEQueryNode node) {
        IDataType dataType = null;
        if (node instanceof V5BoundDataItemReference) {
            dataType = getDataType((V5BoundDataItemReference) node);
        } else if (node instanceof V5SimpleNode) {
            dataType = ((V5SimpleNode) node).getDataType(); 
        } else if (node instanceof V5DataItem) {
            dataType = ((V5DataItem) node).getDataType();
        } else if (node instanceof V5Expression) {
            dataType = ((V5Expression) node).getDataType();
        } else if (node instanceof RQPDataItemRef) {
            // A reference to an item is judged by that item's expression, its first child, through
            // a recursive call.
            return isStringOperand(((RQPDataItemRef) node).getReferencedItem().getChild(0));
        }
        if (dataType == null) {
            return false;
        } else if (!(dataType.isTextType() || dataType.isClob())) {
            return false;
        }
        return true;
    }

    /**
     * Returns the reference's own data type only in a narrow case and null otherwise: its parent
     * is a plus expression, the other operand is a generic function typed variant or unknown, and
     * the referenced data item's aggregate property is none, maximum or minimum. For example,
     * [Name] + f(x), with f of unknown type and [Name] aggregated as none, yields [Name]'s type;
     * with the aggregate total it yields null, so that operand is not taken as a string.
     */
    private IDataType getDataType(V5BoundDataItemReference item) {
        IDataType result = null;
        IXQEQueryNode parent = item.getParent();

        if (parent instanceof V5ValueExpression && 
            ((V5ValueExpression) parent).getSubType() == V5ValueExpression.SUBTYPE_PLUS) {

            IXQEQueryNode[] operands = parent.getChildren();
            IXQEQueryNode other = null;

            // The other operand is whichever of the first two children is not this reference, so
            // the expression is expected to have two operands.
            if (item == operands[0]) {
                other = operands[1];
            } else {
                other = operands[0];
            }

            if (other.getType() == V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN) {
                V5GenericFunction fn = (V5GenericFunction)other;

                // The other operand is a function whose type is variant or unknown
                if (fn.getDataType().getSubType() == DataSubType.VARIANTTYPE ||
                    fn.getDataType().getSubType() == DataSubType.UNKNOWN) { 
                    String aggregate = item.getRefDataItem().getAggregateProperty();
                    if (aggregate.equals("none") ||
                        aggregate.equals("maximum") ||
                        aggregate.equals("minimum")) {
                        result = item.getDataType();
                    }
                }
            }
        }

        return result;
    }
}
