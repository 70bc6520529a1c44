/*
 * Maps six V5 top/bottom function types onto one MDX top/bottom function node whose operator type
 * names the variant. The six are count, sum and percent, each in a top and a bottom form.
 * passesNodeCondition checks for three arguments: a set, a numeric value expression, and a third
 * that is either numeric or of the CogMDX properties category. Any other shape is traced and
 * rejected without throwing. apply creates the node, sets the operator matching the V5 type, and
 * swaps it in for aNode under its parent.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXTopBottomFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Transformation to convert the following V5 diverse Top/Bottom functions to their equivalent
 * MDX like Top/Bottom function (MDXTopBottomFunction node):
 * - Top
 * - Bottom
 * - TopPercent
 * - BottomPercent
 * - TopSum
 * - BottomSum
 *
 */
public final class ConvertV5TopAndBottomToMDXTopAndBottom extends AbstractV5ToCogMDXTransformation
{
    /**
     * Class constructor
     */
    public ConvertV5TopAndBottomToMDXTopAndBottom()
    {
        mName = "Convert the V5 Top/Bottom diverse functions by the "+
                "MDX Top/Bottom equivalent function."; 
        mPassNumbers = new int[] {3};
        // Each type listed here has a matching case in apply's switch. A type added here needs a
        // case there too, since newNode starts out null.
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_TOPCOUNT_FCN, 
                             V5ExpNodeTypeEnum.V5_EXP_TOPSUM_FCN,
                             V5ExpNodeTypeEnum.V5_EXP_TOPPERCENT_FCN,
                             V5ExpNodeTypeEnum.V5_EXP_BOTTOMCOUNT_FCN,
                             V5ExpNodeTypeEnum.V5_EXP_BOTTOMSUM_FCN,
                             V5ExpNodeTypeEnum.V5_EXP_BOTTOMPERCENT_FCN };        
    }
    
    public void apply(IXQEQueryNode aNode, PlanningEnvironment pe)
    {
        IXQENodeFactory  nf      = pe.getNodeFactory();
        IXQEQueryNode    newNode = null;
        
        // Every case creates the same node kind and differs only in the operator constant. For
        // example, V5_EXP_BOTTOMSUM_FCN becomes MDX_TOPBOTTOM_FUNCTION with BOTTOMSUM.
        switch (aNode.getType()) 
        {
            case V5ExpNodeTypeEnum.V5_EXP_TOPCOUNT_FCN : 
                newNode = nf.createNode(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION);
                ((MDXTopBottomFunction)newNode).setOperatorType(MDXTopBottomFunction.TOPCOUNT);
                break;
            case V5ExpNodeTypeEnum.V5_EXP_TOPSUM_FCN :
                newNode = nf.createNode(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION);
                ((MDXTopBottomFunction)newNode).setOperatorType(MDXTopBottomFunction.TOPSUM);
                break;
            case V5ExpNodeTypeEnum.V5_EXP_TOPPERCENT_FCN : 
                newNode = nf.createNode(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION);
                ((MDXTopBottomFunction)newNode).setOperatorType(MDXTopBottomFunction.TOPPERCENT);
                break;
            case V5ExpNodeTypeEnum.V5_EXP_BOTTOMCOUNT_FCN : 
                newNode = nf.createNode(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION);
                ((MDXTopBottomFunction)newNode).setOperatorType(MDXTopBottomFunction.BOTTOMCOUNT);
                break;
            case V5ExpNodeTypeEnum.V5_EXP_BOTTOMSUM_FCN :
                newNode = nf.createNode(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION);
                ((MDXTopBottomFunction)newNode).setOperatorType(MDXTopBottomFunction.BOTTOMSUM);
                break;
            case V5ExpNodeTypeEnum.V5_EXP_BOTTOMPERCENT_FCN : 
                newNode = nf.createNode(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION);
                ((MDXTopBottomFunction)newNode).setOperatorType(MDXTopBottomFunction.BOTTOMPERCENT);
                break;
        }
        
        // newNode is non-null only when aNode's type matched one of the six cases above.
        aNode.getParent().exchangeChildNode(aNode, newNode, true);
    }
    
    public boolean passesNodeCondition(IXQEQueryNode aNode, 
                                       PlanningEnvironment pe)
    {
        final XQETrace t = pe.getTrace();
        boolean status = false;
        
        // The count is exact, not a maximum: two- and four-argument calls both fail.
        final int maxNumberArgs = 3;
        
        /*
         * Validate the arguments : 
         *  arg1 : set expression 
         *  arg2 : numeric expression 
         *  arg3 : numeric expression or nothing for special 
         *         syntax, where the 3rd argument is omitted
         */
        if (aNode.getNumberChildren() == maxNumberArgs)
        {
            // The third argument may be a numeric value expression or a CogMDX properties node. A
            // set, a numeric and then a properties node is accepted, while a non-numeric second
            // argument is rejected whatever the third is.
            if (aNode.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) &&
                aNode.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION) &&
                (aNode.getChild(2).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION) ||
                 aNode.getChild(2).isOfCategory(OLAPNodeTypeEnum.COGMDX_PROPERTIES)))
            {
                status = true;
                traceNodeCondition(status, "The V5 Top/Bottom expression has valid arguments.", t);
            }
            else
            {
                // This message is the same as the one for a wrong count, so the trace does not
                // tell a wrong count from a wrong argument type.
                traceNodeCondition(status, "The V5 Top/Bottom expression doesn't have valid number of arguments "+
                    "or the arguments are not valid expression type.", t);
            }//end else
        }//end if
        else
        {
            traceNodeCondition(status, "The V5 Top/Bottom expression "+
                "doesn't have valid number of arguments or the arguments are not "+
                "valid expression type.", t);
        }//end else
        
        return status;
    }
}
