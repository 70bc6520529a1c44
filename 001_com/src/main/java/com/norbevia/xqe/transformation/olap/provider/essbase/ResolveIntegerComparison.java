/*
 * Converts the right operand of a numeric-property comparison from a string constant to a numeric
 * constant, so that Essbase compares numbers rather than text. passesNodeCondition selects a
 * comparison node only if it meets all of these conditions: it is not yet flagged, it uses one of
 * the six equality or ordering operators, its left side is a numeric property with metadata, and
 * its right side is a string constant. apply then parses that string and swaps a numeric node into
 * the tree. apply always sets the shared APPLIED property, which stops later passes from selecting
 * the same node again.
 */
package com.norbevia.xqe.transformation.olap.provider.essbase;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;

/**
 * A single query node transformation that resolves the issue of XQE comparing
 * a property of integer type with a string value of integer type, e.g., '1'.
 */
public class ResolveIntegerComparison extends EssbaseTransformation
{
    /**
     * Node property key shared by both methods. apply sets it to TRUE, and passesNodeCondition
     * rejects any node where it is TRUE.
     */
    public static final String APPLIED = "isApplied";
    private static final String MSG_ERROR_PARSING_INTEGER_CONSTANT_STRING
        = "Error parsing integer string. ";
    
    public ResolveIntegerComparison()
    {
        mName = "Resolve Integer Type value comparison in essbase.";
        // Registers the transformation for pass 44 only, and only for comparison-operator nodes.
        mPassNumbers = new int[] { 44 };
        mTypes = new int [] { OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR };
    }
    
    public void apply(IXQEQueryNode queryNode, PlanningEnvironment pe)
    {
        IXQENodeFactory factory = pe.getNodeFactory();
        // Child 1 is the right-hand operand of the comparison, the one checked for a string
        // constant in passesNodeCondition.
        IXQEQueryNode n = queryNode.getChild(1);
        
        if (n.getType() == OLAPNodeTypeEnum.MDX_STRING_CONSTANT)
        {
            String constantValue = ((MDXStringConstant)n).getConstantValue(); 
            
            // Replace the MDXStringConstant with an MDXNumericConstant
            IXQEQueryNode newNumberNode = 
                factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
            MDXNumericConstant numNode = (MDXNumericConstant)newNumberNode;
            
            // Starts at 0, so a string that fails to parse produces a numeric constant of 0.
            double value = 0;
            try
            {
                // For example, '1' gives 1.0. 'abc' throws, the message is logged, and value stays
                // 0.
                value = Double.parseDouble(constantValue);
            }
            catch(NumberFormatException ex)
            {
                // log the error
                XQEDebugLog.err.println(
                    MSG_ERROR_PARSING_INTEGER_CONSTANT_STRING + 
                    constantValue);
            }
            numNode.setConstantValue(value);
            
            // Puts the new numeric node in the tree where the string constant was.
            n.exchange(numNode);
        }
        // Set outside the if, so a node whose right operand was not a string is still flagged and
        // is not visited again.
        queryNode.setPropertyValue(APPLIED, Boolean.TRUE);
    }
    
    /**
     * Passes if the query node is an MDXComparisonOperator that compares a
     * numeric property with a string constant and has not been resolved yet.
     */
    public boolean passesNodeCondition(IXQEQueryNode queryNode, 
                                       PlanningEnvironment pe)
    {
        XQETrace               t = pe.getTrace();
        boolean                passed = false;
        boolean                isApplied = false;

        if (!super.passesNodeCondition(queryNode,pe))
        {
            return false;
        }

        Boolean appliedObj = 
            (Boolean)queryNode.getPropertyValue(APPLIED);
        // A missing property reads as null and counts as not yet applied.
        if (appliedObj != null)
        {
            isApplied = appliedObj;
        }
        if (isApplied)
        {
            traceNodeCondition(passed, 
                "The integer comparison has already been resolved.", t);
            return false;
        }
        
        int exprType = ((MDXComparisonOperator)queryNode).getOperatorType();
        // Only these six operators can pass. Any other operator goes to default, leaving passed
        // false.
        switch (exprType)
        {
            case MDXComparisonOperator.COMP_OP_EQ:
            case MDXComparisonOperator.COMP_OP_NEQ:
            case MDXComparisonOperator.COMP_OP_GT:
            case MDXComparisonOperator.COMP_OP_LT:
            case MDXComparisonOperator.COMP_OP_LEQ:
            case MDXComparisonOperator.COMP_OP_GEQ:
                {
                IXQEQueryNode n = queryNode.getChild(0);
                if (n.getType() == OLAPNodeTypeEnum.COGMDX_PROPERTIES)
                {
                    // The cast is valid because the node type was checked just above.
                    if (((CogMDXProperties)queryNode.getChild(0)).isNumericProperty())
                    {
                        // left hand side expression is a property
                        IXQEQueryNode child = queryNode.getChild(0).getChild(0);
                        // The first child of the properties node is cast to BaseProperty. Without
                        // property metadata the condition fails.
                        BaseProperty prop = (BaseProperty)child;
                        IQueryItem qi = prop.getPropertyMetadata();
                        if (qi != null)
                        {    
                            // comparison with a string 
                            if (queryNode.getChild(1).getType()
                                == OLAPNodeTypeEnum.MDX_STRING_CONSTANT)                                
                            {
                                passed = true;
                            }
                        }                      
                    }
                }
                }
                break;
            default:
                break;           
        }
        // Reached for every operator type, and traces whether the comparison qualified.
        traceNodeCondition(passed, 
            "The comparison of integer type value exists.", t);
        return passed;
    }
}
