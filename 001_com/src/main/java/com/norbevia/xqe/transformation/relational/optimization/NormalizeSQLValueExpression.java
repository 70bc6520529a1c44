package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transformation reorders the arguments of time/date arithmetic
 * expressions (if necessary).
 * 
 * (1) <duration> + <datetime> => <datetime> + <duration>
 * (2) <number> * <duration> => <duration> * <number>
 */

public class NormalizeSQLValueExpression extends RQETransformation
{
    /**
     * Default constructor.
     */
    public NormalizeSQLValueExpression()
    {
        mName = "Reorder arguments for date/time arithmetic.";
        mPassNumbers = new int[] {1};
        // INDEXED mode is also used by NormalizeUnionColumnNames.
        mMode = QTEAbstractTransformation.Mode.INDEXED;
        mTypes = new int[] {SQLNodeTypeEnum.SQLVALUEEXPRESSION};
    }
    
    /**
     * Execute the transformation: reorder arguments according
     * to the rules specified above.
     */
    public void apply(IXQEQueryNode node, 
                      IPlanningEnvironment environment)
    {
        // Moving child 0 to the end turns "duration + datetime" into "datetime + duration" and
        // "number * duration" into "duration * number", which assumes exactly two operands.
        node.addChild(node.detachChild(0));
    }
    
    
    /**
     * Applies when the arguments need to be reordered
     * 
     * @param node Node to be checked
     * @param environment Planning environment
     * @return True if the node passes all conditions
     */
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
       
        SQLQueryBlock pQueryBlock = 
            ((SQLQueryBlock)
             node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK));

        // Unlike the other rules, a missing query block still qualifies.
        boolean status = pQueryBlock == null || !pQueryBlock.isForeign();
        
        if (status)
        {
            // We should apply the transformation according to the rules
            // given in the main comments
            status = false;
            
            // First check the operation type
            SQLValueExpression.SubType opType =
                ((SQLValueExpression)node).getSubType();

            if(opType == SQLValueExpression.SubType.ADD)
            {
                DataSubType leftType =
                    ((SQLQueryNode)node.getChild(0)).getDataType().getSubType();
                if(leftType == DataSubType.INTERVALYMTYPE ||
                   leftType == DataSubType.INTERVALDTTYPE)
                {
                    DataSubType rightType =
                        ((SQLQueryNode)node.getChild(1)).getDataType().getSubType();
                    // Only DATETIMETYPE on the right qualifies; other right-hand types leave the
                    // order as it is.
                    status = (rightType == DataSubType.DATETIMETYPE);

                    // We are after <duration> + <time> which needs to be reordered to
                    // <time> + <duration>.
                }
            }
            else if(opType == SQLValueExpression.SubType.MULTIPLY)
            {
                // We are after <number> * <duration> which needs to be reordered to
                // <duration> * <number>.
                DataSubType leftType =
                    ((SQLQueryNode)node.getChild(0)).getDataType().getSubType();
                if(leftType == DataSubType.NUMERICTYPE)
                {
                    DataSubType rightType =
                        ((SQLQueryNode)node.getChild(1)).getDataType().getSubType();
                    // Either interval kind on the right with a numeric left side triggers the
                    // swap.
                    status = (rightType == DataSubType.INTERVALYMTYPE ||
                              rightType == DataSubType.INTERVALDTTYPE);
                }
            }
        }
        if (status)
        {
            traceQueryCondition(status, "Arguments need to be reordered.", trace);
        }
        else
            traceQueryCondition(status, "Arguments do not need to be reordered.", trace);
        return status;
   }
}
