package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLTrim;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation inserts the trim specification literal 
 * and an optional one containing the trim character to be used.
 */

public class NormalizeSQLTrim extends RQETransformation
{
    /**
     * Default constructor.
     */
    public NormalizeSQLTrim()
    {
        // Pass 1 runs with the other scalar normalizations, before later passes rely on the fixed
        // child layout.
        mName = "Normalize SQLTrim node.";
        mPassNumbers = new int[] {1};
        mTypes = new int[] {SQLNodeTypeEnum.SQLTRIM};
    }
    
    /**
     * Execute the transformation: insert an SQLLiteral node
     * for the trim specification and, if missing, one for the trim character.
     */
    public void apply(IXQEQueryNode node, 
                      IPlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        
        SQLTrim.TrimSpec trimSpec = ((SQLTrim)node).getTrimSpec();
        
        NumericValue trimSpecValue = DataValueFactory.createIntegerValue(trimSpec.value());
        
        SQLLiteral sqlLiteral = (SQLLiteral)
            factory.createNode(SQLNodeTypeEnum.SQLLITERAL);

        sqlLiteral.setValue(trimSpecValue);
        
        // The trim spec code always goes first.
        node.addChild(sqlLiteral, 0);
        
        // After the spec is inserted, two children mean only the spec and the source string exist,
        // so a space is placed at index 1 as the default trim character.
        if(node.getNumberChildren() == 2)
        {
        	// the trim character is not specified; pad with a ' '
            sqlLiteral = (SQLLiteral)
            factory.createNode(SQLNodeTypeEnum.SQLLITERAL);

            sqlLiteral.setValue(DataValueFactory.createCharValue(" "));
            
            node.addChild(sqlLiteral, 1);
        }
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

        // Up to two original children means the spec literal is missing, so the rule applies once.
        // Once normalized, the node has at least three children.
        boolean status = !pQueryBlock.isForeign() && node.getNumberChildren() <= 2;
        
        if (status)
        {
            // These trace messages are the same as the Extract rule's wording.
            traceQueryCondition(status, "Extract function needs to be normalized.", trace);
        }
        else
            traceQueryCondition(status, "Extract function doesn't need to be normalized.", trace);
        return status;
    }
}
