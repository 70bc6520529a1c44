/*
 * Rewrites V5 YTD, WTD, QTD and MTD function nodes into a single MDX time-to-date node. An integer
 * property on that node records which of the four it came from. passesNodeCondition requires
 * exactly one argument of the member category and traces both failure cases with the same message.
 * apply builds the new node, picks the property from the V5 node type, sets it, and swaps the node
 * in for aNode under its parent.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXTimeToDate;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This transformation is responsible to convert the 
 * YTD, WTD, MTD and QTD functions to MDX-like expressions.
 */
public final class ConvertV5TimeToDateFunctionToMDXTimeToDateFunction extends
    AbstractV5ToCogMDXTransformation
{
    /**
     * Class constructor.
     */
    public ConvertV5TimeToDateFunctionToMDXTimeToDateFunction()
    {
        mName = "Convert the V5 YTD, WTD, QTD and MTD functions by the MDX To Date function.";
        
        mPassNumbers = new int[] {3};

        // Four V5 types share this rule; the order listed here is not the order of the property
        // codes set in apply.
        mTypes =
                new int[] {
                    V5ExpNodeTypeEnum.V5_EXP_YTD_FCN,
                    V5ExpNodeTypeEnum.V5_EXP_WTD_FCN,
                    V5ExpNodeTypeEnum.V5_EXP_QTD_FCN,
                    V5ExpNodeTypeEnum.V5_EXP_MTD_FCN, };
    }

    public void apply(IXQEQueryNode aNode, PlanningEnvironment pe)
    {
        final IXQENodeFactory nf = pe.getNodeFactory();

        final MDXTimeToDate timeToDateFun =
            (MDXTimeToDate)nf.createNode(OLAPNodeTypeEnum.MDX_TIMETODATE);

        // Property codes are YTD 0, WTD 1, QTD 2, MTD 3; for example an MTD node yields 3. The
        // initial 0 also covers any type without a case, so such a type gets the same code as YTD.
        int property = 0;

        switch (aNode.getType())
        {
            case V5ExpNodeTypeEnum.V5_EXP_WTD_FCN:
                property = 1;
                break;
            case V5ExpNodeTypeEnum.V5_EXP_QTD_FCN:
                property = 2;
                break;
            case V5ExpNodeTypeEnum.V5_EXP_MTD_FCN:
                property = 3;
                break;
            case V5ExpNodeTypeEnum.V5_EXP_YTD_FCN:
                property = 0;
                break;
        }//end switch

        timeToDateFun.setTimeToDateFunctionProperty(property);

        // The property is set before the swap, so the node enters the tree already carrying its
        // code.
        aNode.getParent().exchangeChildNode(aNode, timeToDateFun, true);
    }

    public boolean passesNodeCondition(IXQEQueryNode aNode,
        PlanningEnvironment pe)
    {
        final XQETrace t = pe.getTrace();

        boolean status = false;

        // A zero- or two-argument call fails here, as does a single argument that is not of the
        // member category.
        if (aNode.getNumberChildren() == 1)
        {
            if (aNode.getChild(0).isOfCategory(
                OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
            {
                status = true;

                traceNodeCondition(status,
                    "The V5 YTD/WTD/QTD/MTD expression has member expression only.", t);
            }//end if
            else
            {
                traceNodeCondition(status, "The V5 YTD/WTD/QTD/MTD expression "+
                    "doesn't have rigth number of arguments "+
                    "or one or the argument is not a member expression.", t);
            }//end else
        }//end if
        else
        {
            traceNodeCondition(status, "The V5 YTD/WTD/QTD/MTD expression "+
                "doesn't have rigth number of arguments "+
                "or one or the argument is not a member expression.", t);
        }//end else

        return status;
    }
}
