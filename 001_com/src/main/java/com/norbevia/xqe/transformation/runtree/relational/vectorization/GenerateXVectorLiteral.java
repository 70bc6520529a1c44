/*
 * Replaces literal, option and null nodes with vectorized constant nodes, in the positions
 * accepted by passesNodeCondition. apply reads the node's value and allocates an output column of
 * its type in the enclosing dataflow node's vector context. It then exchanges the node for a
 * null-constant node when the value is null, or for a constant node carrying the value otherwise.
 * passesNodeCondition decides from the node's parent and grandparent whether the position needs
 * such a column.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLOption;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorLiteral;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorLiteralNull;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * Generate XVectorLiteral relational runtime tree node.
 *
 */
public final class GenerateXVectorLiteral extends RQEVectorTransformation {

    /**
     * Constructor.
     *
     */
    public GenerateXVectorLiteral() {

        mName = "Generate XVectorLiteral node.";

        mTypes = new int[] {
                    SQLNodeTypeEnum.SQLLITERAL,
                    SQLNodeTypeEnum.SQLOPTION,
                    SQLNodeTypeEnum.SQLNULL,
                    SQLNodeTypeEnum.SQLNULLARGUMENT,
                  };
    }

    /**
     * @see com.norbevia.xqe.transformation.relational.RQEVectorTransformation#apply(
     *      com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.IPlanningEnvironment)
     */
    @Override
    public void apply(
            final IXQEQueryNode    node,
            final IPlanningEnvironment env) {

        XQENodeFactory factory = env.getNodeFactory();

        // Columns come from the context of the nearest dataflow ancestor, so all constants under
        // one operator are allocated from that shared context.
        IVectorContext dfNode = (IVectorContext)node.getAncestorOfCategory(SQLNodeTypeEnum.SQLDATAFLOW);
        XVectorContext vContext = dfNode.getVectorizationContext();

        Value value = null;
        
        switch (node.getType()) {
            case SQLNodeTypeEnum.SQLLITERAL:
                value = ((SQLLiteral)node).getValue();
                break;
            case SQLNodeTypeEnum.SQLNULL:
                //Fall through
            case SQLNodeTypeEnum.SQLNULLARGUMENT:
                // Both null node types become a null value here, so they always take the
                // XVectorLiteralNull branch below.
                value = DataValueFactory.createNullValue();
                break;
            case SQLNodeTypeEnum.SQLIDENTIFIER: {
                    String name = ((SQLIdentifier)node).getName();
                    value = DataValueFactory.createCharValue(name.length());
                    value.set(name); 
                }
                break;
            case SQLNodeTypeEnum.SQLOPTION:
                {
                    String option = ((SQLOption)node).getValue();
                    // Text-valued nodes become character values sized to their string length; an
                    // option value "abc" gives a character value of length 3.
                    value = DataValueFactory.createCharValue(option.length());
                    value.set(option);
                }
                break;
            default:
                break;
        }
        
        IDataType dType = value.getDataType();

        // The column is allocated before branching, so null and non-null constants alike occupy an
        // output column of the value's data type.
        int outputColumnNo = vContext.allocateOutputColumn(dType);
        if (value.isNull()) {
            XVectorLiteralNull xNode = (XVectorLiteralNull)factory.createXNode(XNodeTypeEnum.XVECTORLITERALNULL);
            xNode.setDataType(dType);
            xNode.setOutputColumnNo(outputColumnNo);
            // The null-constant node carries only its type and column, since there is no value to
            // store.
            node.exchange(xNode);
        } else {
            XVectorLiteral xNode = (XVectorLiteral)factory.createXNode(XNodeTypeEnum.XVECTORLITERAL);
            xNode.setDataType(dType);
            // Unlike the null branch, the value itself is handed over together with its column and
            // type.
            xNode.setValue(outputColumnNo, dType, value);
            
            node.exchange(xNode);
        }
    }

    /**
     * @see com.norbevia.xqe.transformation.relational.RQEVectorTransformation#passesNodeCondition(
     *      com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.IPlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final IPlanningEnvironment env) {
        
        XQETrace trace = env.getTrace();

        IXQEQueryNode parent = node.getParent();
        IXQEQueryNode grandParent = parent.getParent();

        // Because && binds tighter than ||, there are six alternatives: a boolean literal not
        // under BETWEEN; any item of a value list owned by a projection or COALESCE; an item of a
        // row value constructor under IN; an aggregate argument; an argument of a duration
        // function; or an operand of an always-false comparison. The SQLLiteral and SQLFunction
        // casts run only after their type checks succeed. For example, TRUE in x = TRUE passes by
        // the first alternative, while the 5 in x BETWEEN 5 AND 9 fails every alternative.
        boolean status = node.getType() == SQLNodeTypeEnum.SQLLITERAL
                            && parent.getType() != SQLNodeTypeEnum.SQLBETWEEN
                            && ((SQLLiteral)node).getDataType().isBoolean()
                         || parent.getType() == SQLNodeTypeEnum.SQLVALUELIST
                            && (grandParent.isOfCategory(SQLNodeTypeEnum.SQLPROJECT)
                                || grandParent.getType() == SQLNodeTypeEnum.SQLCOALESCE)
                         || parent.getType() == SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR
                            && grandParent.getType() == SQLNodeTypeEnum.SQLIN
                         || parent.getType() == SQLNodeTypeEnum.SQLAGGREGATE
                         || parent.getType() == SQLNodeTypeEnum.SQLFUNCTION
                            && ((SQLFunction)parent).isDurationFunction()
                         || parent.getType() == SQLNodeTypeEnum.SQLCOMPARISON
                            && ((SQLComparison)parent).isAlwaysFalse();
        if (status) {
            traceQueryCondition(status,
                    "Field identifier node is a projected column.",
                    trace);
        } else {
            traceQueryCondition(status,
                    "Field identifier node is not a projected column.",
                    trace);
        }

        return status;
    }
}
