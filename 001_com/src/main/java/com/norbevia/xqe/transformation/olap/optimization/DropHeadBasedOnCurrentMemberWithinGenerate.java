package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * This transformation removes an MDXHeadTailFunction of type HEAD when the
 * IIF condition it is matched against can only be true, replacing the
 * function by its set argument.
 **/
public final class DropHeadBasedOnCurrentMemberWithinGenerate extends Transformation
{

    public DropHeadBasedOnCurrentMemberWithinGenerate(QTESharedPassNumbers sharedPassNumbers)
    {
        super(sharedPassNumbers);
        mName = "Drop the head function when the IIF condition could be only true.";
        mTypes = new int[]{OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION};

    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // node is the MDXHeadTailFunction:
        // take the MDXSet child of the function
        IXQEQueryNode mdxSet = node.getChild(0);

        // replace the function by its set in the parent
        node.getParent().exchangeChildNode(node, mdxSet, false);
    }

    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;

        // node is the MDXHeadTailFunction
        MDXHeadTailFunction mdxHead = (MDXHeadTailFunction) node;
        // Only operator type 1 is matched; other head/tail forms are left untouched.
        if (mdxHead.getOperatorType() == MDXHeadTailFunction.HEAD)
        {

            // node.child[0] must be a set with a single child of type 1076
            IXQEQueryNode mdxSet = mdxHead.getChild(0);
            if (mdxSet.getType() == OLAPNodeTypeEnum.MDX_SET &&
                    mdxSet.getNumberChildren() == 1 && mdxSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)

            {
                // node.child[1] must be an IIF
                IXQEQueryNode mdxIIf = mdxHead.getNumberChildren() > 1 ? mdxHead.getChild(1) : null;
                if (mdxIIf != null && mdxIIf.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_IIF)
                {

                    // IIF.child[0] is the comparison operator predicate
                    IXQEQueryNode mdxComparisonOp = mdxIIf.getChild(0);
                    // IIF.child[1] must be the numeric constant 1
                    IXQEQueryNode mdxNbrTuple = mdxIIf.getChild(1);
                    if (mdxComparisonOp.getType() == OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR)
                    {
                        if (((MDXComparisonOperator) mdxComparisonOp).getOperatorType() == MDXComparisonOperator.COMP_OP_GT)
                        {
                            if (mdxNbrTuple.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT &&
                                    XQEIntegerPool.getInteger(1).compareTo((Integer) ((MDXNumericConstant) mdxNbrTuple).getConstantValue()) == 0)
                            {
                                // predicate compares a COUNT including empty tuples with the constant 0
                                IXQEQueryNode mdxCount = mdxComparisonOp.getChild(0);
                                IXQEQueryNode mdxConstant = mdxComparisonOp.getChild(1);
                                // COUNT must include empty tuples so its value depends only on set
                                // size, not on data.
                                if (mdxCount.getType() == OLAPNodeTypeEnum.MDX_COUNT &&
                                        ((MDXCount) mdxCount).includeEmpty() &&
                                        mdxConstant.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT &&
                                        XQEIntegerPool.getInteger(0).compareTo((Integer) ((MDXNumericConstant) mdxConstant).getConstantValue()) == 0)
                                  {
                                    // now look at the COUNT child: a set with a single child of type 1076
                                    mdxSet = mdxCount.getChild(0);
                                    if (mdxSet.getType() == OLAPNodeTypeEnum.MDX_SET &&
                                            mdxSet.getNumberChildren() == 1 && mdxSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
                                    {
                                        // pattern detected
                                        status = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (status)
        {
            traceNodeCondition(status, "The expression is matching the transformation input pattern.", trace);
        }
        else
        {
            traceNodeCondition(status, "The expression is not matching the transformation input pattern.", trace);
        }
        return status;
    }

}
