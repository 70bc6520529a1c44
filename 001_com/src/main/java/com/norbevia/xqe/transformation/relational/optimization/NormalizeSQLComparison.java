package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation performs the following tasks:
 * - wraps the left operand of row comparisons against a select in a row constructor list
 * - switches the sides of comparisons whose operand types require promotion
 */

public class NormalizeSQLComparison extends RQETransformation
{
    /**
     * Default constructor.
     */
    public NormalizeSQLComparison()
    {
        mName = "Normalize SQLComparison node.";
        mPassNumbers = new int[] {1};
        // Both node types are handled by one rule; apply and passesNodeCondition branch on the
        // type, and every other node is cast to SQLComparison.
        mTypes = new int[] {SQLNodeTypeEnum.SQLCOMPARISON, 
                            SQLNodeTypeEnum.SQLIN};
    }
    
    /**
     * This method inserts an SQLRowConstructorList node to normalize 
     * SQLRowComparison nodes or switches sides of comparison operation.
     * 
     * @param node Node to be transformed
     * @param environment Planning environment
     */
    public void apply(IXQEQueryNode node, 
                      IPlanningEnvironment environment)
    {
        XQENodeFactory factory = 
            environment.getNodeFactory();

        // For a row comparison against a select, only the left operand is wrapped;
        // passesNodeCondition already rejects a left side that is already a row constructor list,
        // so the wrap happens once.
        if (node.getType() == SQLNodeTypeEnum.SQLIN)
        {
            // wrap the left operand in a row constructor list
            IXQEQueryNode rowConstructorList =
                factory.createNode(SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR);
            node.getChild(0).insertParent(rowConstructorList);
        }
        else
        {
            SQLComparison cpNode = (SQLComparison)node;
            // Moving the first child to the end swaps the two operands, for example a > b becomes
            // b ? a, so the operator must be mirrored next.
            IXQEQueryNode firstNode = node.detachFirstChild();
            node.addChild(firstNode);
            SQLComparison.SubType operator = cpNode.getSubType();
            // EQUAL, NOTEQUAL and any other subtype fall through unchanged, because they give the
            // same result when the sides are swapped.
            switch(operator)
            {
            case GREATER:
                operator = SQLComparison.SubType.LESS; break;
            case GREATEREQUAL:
                operator = SQLComparison.SubType.LESSEQUAL; break;
            case LESS:
                operator = SQLComparison.SubType.GREATER; break;
            case LESSEQUAL:
                operator = SQLComparison.SubType.GREATEREQUAL; break;
            }
            cpNode.setSubType(operator);
        }
    }

    /**
     * Check whether all conditions are met to perform transformation. This 
     * transformation only applies to comparisons outside foreign query blocks. 
     * 
     * @param node Node to be checked
     * @param environment Planning environment
     * @return True if the node passes all optimization conditions.
     */
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       IPlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();
        SQLQueryNode qNode = (SQLQueryNode)node;

        // qBlock is used without a null check, so every comparison reaching this rule must sit
        // inside a query block.
        SQLQueryBlock qBlock = qNode.getParentQueryBlock();
                      
        boolean status = !qBlock.isForeign();
        if(status)
        {
            if (node.getType() == SQLNodeTypeEnum.SQLIN)
            {
                status = (node.getChild(1).getType() == SQLNodeTypeEnum.SQLSUBQUERY &&
                          node.getChild(0).getType() != SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR);
            }
            else
            {
                // A comparison with a subquery child is left alone, so its types are never checked
                // for promotion.
                IXQEQueryNode subquery = node.getFirstChildByType(SQLNodeTypeEnum.SQLQUANTIFIER);
                if(subquery != null)
                    status = false; // the comparison contains a subquery
                else
                {
                    // normalize only if types of the LHS and the RHS
                    // require promotion to be compared
                    SQLComparison cpNode = (SQLComparison)node;
                    IDataType[] pTypes = cpNode.getParameterTypes();
                    // pTypes must hold at least two entries, left operand first.
                    status = DataTypeComparator.requiresPromotionForComparison(pTypes[0], pTypes[1]);
                }
            }
        }
        if (status)
        {
            traceQueryCondition(status, "Comparison operator needs to be normalized.", trace);
        }
        else
            traceQueryCondition(status, "Comparison operator doesn't need to be normalized.", trace);
        return status;
    }
}
