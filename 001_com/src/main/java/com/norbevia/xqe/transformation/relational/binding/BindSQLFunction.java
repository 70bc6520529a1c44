/*
 * Replaces SQLFunction nodes bound to an aggregate function with new SQLAggregate nodes of subtype
 * UDF that carry the same function name. passesNodeCondition limits apply to nodes whose function
 * is set and reports itself as aggregate. The transformation runs in pass 4 by default.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Converts nodes of type 'SQLFunction' bound to an aggregate function
 * into 'SQLAggregate' nodes.
 */
public final class BindSQLFunction extends RQETransformation {

    /**
     * Default constructor
     */
    public BindSQLFunction() {
        // Pass 4 by default, one pass later than the other binders here, which default to 3.
        this(4);
    }

    /**
     * Constructor.
     * 
     * @param passNumber
     *            The pass this transformation applies to.
     */
    public BindSQLFunction(int passNumber) {
        mName = "Bind SQLFunction node.";
        mPassNumbers = new int[] { passNumber };
        mTypes = new int[] { SQLNodeTypeEnum.SQLFUNCTION };
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.norbevia.xqe.transformation.relational.RQETransformation#apply(IXQEQueryNode, IPlanningEnvironment)
     */
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        // Convert the node to a SQLAggregate
        SQLAggregate aggrNode = (SQLAggregate) environment.getNodeFactory()
                .createNode(SQLNodeTypeEnum.SQLAGGREGATE);
        // Only the function name and the UDF subtype are set on the new node before it replaces
        // the original in the tree.
        aggrNode.setFunctionName(((SQLFunction) node).getFunctionName());
        aggrNode.setSubType(SQLAggregate.SubType.UDF);
        node.exchange(aggrNode, true);
    }


    /**
     * {@inheritDoc}
     * 
     * @see com.norbevia.xqe.transformation.relational.RQETransformation#passesNodeCondition(IXQEQueryNode, IPlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode node,
            IPlanningEnvironment environment) {
        XQETrace tracer = environment.getTrace();

        IFunction function = ((SQLFunction) node).getFunction();

        // If no function is bound, status is already false and short-circuiting skips the
        // isAggregate call.
        boolean status = (function != null);
        status = status && function.isAggregate();

        if (status) {
            traceQueryCondition(status, "Function has not been bound.", tracer);
        } else {
            traceQueryCondition(status, "Function has been bound.", tracer);
        }
        return status;
    }

}
