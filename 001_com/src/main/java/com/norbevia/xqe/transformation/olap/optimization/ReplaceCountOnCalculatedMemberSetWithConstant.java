package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * This class replaces a Count node over a set of calculated
 * member reference nodes with a numeric constant. All nodes
 * in the set must be member expressions.
 * 
 * <br><br>
 * 
 * <b>Transform pattern</b>:<br>
 * When:<br>
 * Operand is a set of CalculatedMemberReference nodes
 * 
 * <table border=2 cellpadding=5>
 * <tr align='center'>
 * <td><i>Count</i></td>
 * <tr align='center'>
 * <td>children</td>
 * </tr>
 * <tr align='center'>
 * <td><i>CalculatedMemberReference1, CalculatedMemeberReference2....</i></td>
 * </table>
 * 
 * <code>-----></code>
 * 
 * Results in:
 * 
 * <table>
 * <tr align='center'>
 * <td>Numeric Constant <..>#num calculated nodes<..></td>
 * </tr>
 * </table>
 */
public class ReplaceCountOnCalculatedMemberSetWithConstant extends Transformation
{
    /**
     * Constructor
     * @param sharedPassNumbers QTESharedPassNumbers object
     */
    public ReplaceCountOnCalculatedMemberSetWithConstant(QTESharedPassNumbers sharedPassNumbers)
    {
        super(sharedPassNumbers);
        mName  = "Replace Count on member set with constant.";
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_COUNT };
    }

    /**
     * Takes the whole Count node and performs the transformation
     * described above.
     * 
     * {@inheritDoc}
     */
    @Override
    public void apply(IXQEQueryNode currentNode, PlanningEnvironment environment)
    {
        // The cast is unchecked; only nodes that passed passesNodeCondition for type 1087 reach
        // this point, so the target is an MDXCount.
        MDXCount theCount = (MDXCount) currentNode;
        
        // Get the entire count set
        IXQEQueryNode allSet = theCount.getChild(0);
        
        // get the number of members in the set and 
        // make it a new numeric constant node
        int num = allSet.getNumberChildren();
        IXQEQueryNode result = MDXBuilder.buildMDXNumericConstant(environment.getNodeFactory(), num);
        
        // exchange the nodes
        currentNode.getParent().exchangeChildNode(currentNode, result, false);
    }

    /**
     * Returns true if the count includes empty tuples and its operand
     * is an explicit set whose children are all member expressions.
     * {@inheritDoc}
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode currentNode, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean result = false;
        MDXCount theCount = (MDXCount) currentNode;
        IXQEQueryNode allSet = theCount.getChild(0);
        // Only a count that includes empty tuples can be replaced by the plain size of the set.
        // With empty tuples excluded, the result depends on the data.
        if (theCount.includeEmpty() && allSet.getType() == OLAPNodeTypeEnum.MDX_SET)
        {
            // make sure that all children are member expressions
        	result = true;
            // An empty set passes this loop with result still true, so a count over an empty
            // explicit set also matches.
            for (IXQEQueryNode child : allSet.getChildren()) {
                // This checks category 1013, which is broader than the exact-type check used by
                // the Head/Tail transformation.
                if (!(child.isOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE))) {
                   	result = false;
                   	break;
                }
            }
        }
        
        if (result)
            traceNodeCondition(true, "The expression is matching the transformation input pattern.", trace);
        else
            traceNodeCondition(false, "The expression is not matching the transformation input pattern.", trace);
        
        return result;
    }

}
