package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLExtract;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation inserts an integer literal
 * to denote the datetime field that needs to be used 
 * for the extract function.
 */

public class NormalizeSQLExtract extends RQETransformation
{
    /**
     * Default constructor.
     */
    public NormalizeSQLExtract()
    {
        mName = "Normalize SQLExtract node.";
        mPassNumbers = new int[] {1};
        // Only SQLExtract nodes are listed, which keeps the cast in apply valid.
        mTypes = new int[] {SQLNodeTypeEnum.SQLEXTRACT};
    }
    
    /**
     * Execute the transformation: insert an SQLLiteral node
     * to denote the datetime field that needs to be used.
     */
    public void apply(IXQEQueryNode node, 
                      IPlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        
        SQLExtract.ExtractField field = ((SQLExtract)node).getField();
        
        // The field enum's integer code becomes the literal; any change to ExtractField.value()
        // changes the generated tree.
        NumericValue value = DataValueFactory.createIntegerValue(field.value());
        
        SQLLiteral sqlLiteral = (SQLLiteral)
            factory.createNode(SQLNodeTypeEnum.SQLLITERAL);

        sqlLiteral.setValue(value);
        
        // The field literal goes in at position 0, ahead of the operand, so the operand becomes
        // child 1.
        node.addChild(sqlLiteral, 0);
    }
    
    
    /**
     * Applies when node has to be normalized
     * 
     * @param node Node to be checked
     * @param environment Planning environment
     * @return True if the node passes all conditions
     */
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        SQLQueryBlock pQueryBlock = ((SQLQueryBlock)node.
                                      getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK));

        // A single child means the field literal has not been added yet, so the rule runs once per
        // node. pQueryBlock must be non-null here.
        boolean status = !pQueryBlock.isForeign() && node.getNumberChildren() == 1;
        
        if (status)
        {
            traceQueryCondition(status, "Extract function needs to be normalized.", trace);
        }
        else
            traceQueryCondition(status, "Extract function doesn't need to be normalized.", trace);
        return status;
    }
}
