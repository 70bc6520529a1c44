package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * This class replaces a Head or Tail node over a set of calculated
 * member reference nodes with a set node. The total size of the
 * set is not larger than the length argument. All nodes
 * in the set must be calculated member nodes.
 * 
 * <br><br>
 * 
 * <b>Transform pattern</b>:<br>
 * When:<br>
 * Operand is a set of CalculatedMemberReference nodes
 * where the number of children of the set is <= the length
 * 
 * <table border=2 cellpadding=5>
 * <tr align='center'>
 * <td>Head or Tail</td>
 * <tr align='center'>
 * <td>children</td>
 * </tr>
 * <tr align='center'>
 * <td><i>Set, Integer length</i></td>
 * </table>
 * 
 * <code>-----></code>
 * 
 * Results in:
 * 
 * <table border=2 cellpadding=5>
 * <tr align='center'>
 * <td><i>Set</i></td>
 * </tr>
 * </table>
 */
public class ReplaceHeadTailOnCalculatedMemberSetWithSet extends Transformation
{
    /**
     * Constructor
     * @param sharedPassNumbers QTESharedPassNumbers object
     */
    public ReplaceHeadTailOnCalculatedMemberSetWithSet(QTESharedPassNumbers sharedPassNumbers)
    {
        super(sharedPassNumbers);
        mName  = "Replace Head/Tail on Calculated Member Set with Set expression.";
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION };
    }

    /**
     * Takes the whole head node and performs the transformation
     * described above.
     * 
     * {@inheritDoc}
     */
    @Override
    public void apply(IXQEQueryNode currentNode, PlanningEnvironment environment)
    {
        // Get the entire set and replace current node with it
        IXQEQueryNode allSet = currentNode.getChild(0);
        
        // The set operand replaces the Head/Tail node directly. This is only correct because the
        // condition proved that the length covers the whole set.
        currentNode.getParent().exchangeChildNode(currentNode, allSet, false);
    }

    /**
     * Returns true if the head or tail node will return the entire set.
     * {@inheritDoc}
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode currentNode, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean result = false;
        MDXHeadTailFunction theHead = (MDXHeadTailFunction) currentNode;
        // A Head/Tail without an explicit length argument is not matched.
        if (theHead.getNumberChildren() == 2) {
            IXQEQueryNode allSet = theHead.getChild(0);
            IXQEQueryNode nmbr = theHead.getChild(1);
            // The length must be an Integer constant no smaller than the member count. For
            // example, a 3-member set with length 5 matches; with length 2 it does not.
            if (allSet.getType() == OLAPNodeTypeEnum.MDX_SET && 
                 nmbr != null && 
                 nmbr.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT &&
                 (((MDXNumericConstant)nmbr).getConstantValue()) instanceof Integer &&
                 (allSet.getNumberChildren() <=  ((Integer)(((MDXNumericConstant)nmbr).getConstantValue())).intValue())){
                
                // The set specified is not larger than the length argument.  
                // make sure that all children are nodes of type calculated member ref
                result = true;
                for (IXQEQueryNode child : allSet.getChildren()) {
                    // This requires the exact type 1013, not only the category.
                    if (child.getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
                        result = false;
                        break;
                    }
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
