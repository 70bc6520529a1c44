package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation can be applied to a SQLfunction node which represents
 * one of the regular expression SQL functions. It will add the variables
 * that implicitly are defined as parameters.
 */

public class NormalizeRegexFunction extends RQETransformation
{
    /**
     * Default constructor.
     */
    public NormalizeRegexFunction()
    {
        mName = "Normalize a Regex scalar function node.";
        mPassNumbers = new int[] {1};
        // Only nodes of this one type reach passesNodeCondition and apply, so the cast to
        // SQLFunction in both methods relies on this list.
        mTypes = new int[] {SQLNodeTypeEnum.SQLFUNCTION};
    }
    
    /**
     * Execute the transformation: add values for optional parameters
     * if they exist.
     * 
     * @param node Node to be transformed
     * @param environment Planning environment
     */
    public void apply(IXQEQueryNode node, 
                      IPlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        SQLFunction.SubType subType = ((SQLFunction)node).getSubType();

        for(int i=0; i < node.getNumberChildren(); i++)
        {
            IXQEQueryNode childNode = node.getChild(i);
            // Each child of this type marks an omitted optional parameter; it is swapped for a
            // literal holding that parameter's default, chosen by subtype and child position.
            if(childNode.getType() == SQLNodeTypeEnum.SQLNULLARGUMENT)
            {
                SQLLiteral literal = (SQLLiteral)factory.createNode(SQLNodeTypeEnum.SQLLITERAL);

                // Child 0 of POSITION_REGEX is 'p1', so its default is a character literal, not
                // the integer used for most other positions.
                if(SQLFunction.SubType.POSITION_REGEX == subType && 0 == i)
                {
                    // default value for the 'p1' parameter of the POSITION_REGEX function
                    // is BEFORE
                    literal.setValue(DataValueFactory.createCharValue("BEFORE"));
                }
                else if(SQLFunction.SubType.SUBSTRING_REGEX == subType && 4 == i ||
                        SQLFunction.SubType.OCCURRENCES_REGEX == subType && 3 == i ||
                        SQLFunction.SubType.POSITION_REGEX == subType && 5 == i)
                {
                    // default value for paramaeters 'fc' and 'flags' are ''
                    literal.setValue(DataValueFactory.createCharValue(""));
                }
                else
                {
                    // default value for the following parameters is 1
                    // 's1' of OCCURRENCES_REGEX
                    // 'p2' of POSITION_REGEX 
                    // 'p3' and 'g' of SUBSTRING_REGEX
                    literal.setValue(DataValueFactory.createIntegerValue(1));
                }

                // The placeholder is replaced in its slot, so child indexes stay the same and
                // later iterations still map i to the right parameter.
                childNode.exchange(literal);
            }
        }
    }

    /**
     * Applies when the node is a regular expression function in a non-foreign
     * query block and this expression has optional parameters.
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

        // A null ancestor fails the check here, unlike the Extract and Trim rules, which call
        // isForeign without a null test.
        boolean status = pQueryBlock != null && !pQueryBlock.isForeign();
        if (status)
        {
            SQLFunction.SubType subType = ((SQLFunction)node).getSubType();
            // check if the function is one of the SQL regular expression functions
            // and if it has any missing optional parameters
            status = (SQLFunction.SubType.SUBSTRING_REGEX == subType ||
                      SQLFunction.SubType.OCCURRENCES_REGEX == subType ||
                      SQLFunction.SubType.POSITION_REGEX == subType) &&
                node.getDescendantsOfType(SQLNodeTypeEnum.SQLNULLARGUMENT, false).length > 0;
        }

        if (status)
        {
            // Only the trace message depends on status; the returned value is the same either way.
            traceQueryCondition(status, "Regex function needs to be normalized.", trace);
        }
        else
            traceQueryCondition(status, "Regex function doesn't need to be normalized.", trace);
        return status;
    }
}
