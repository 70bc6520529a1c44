/*
 * Moves a data item's or function's "customFormat" property one level up in pass 5. It copies the
 * value to the parent when the parent is a data item, member function or value summary function
 * that has no custom format of its own. passesNodeCondition does all the filtering. It rejects
 * nodes with no children and keeps an existing parent format. For a value-summary parent, only
 * percent formats pass. apply then simply copies the value.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.utils.V5NodeFormatResolver;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class PropagateDataItemCustomFormatProperty extends Transformation
{
    /**
     * Serves both as the node types visited and as the parent types allowed to receive a format.
     */
    private static final int[] NODE_TYPES = new int[] { V5NodeTypeEnum.DATAITEM,
        V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN,
        V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN};

    public PropagateDataItemCustomFormatProperty()
    {
        mName = "Propagate format for projected DataItem in QRD";
        mPassNumbers = new int[] { 5 };
        mTypes = NODE_TYPES;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQEQueryNode parentNode = node.getParent();
        String customFormat = (String) node.getPropertyValue("customFormat");
        // This overwrite depends on passesNodeCondition having seen a null format on the parent,
        // so an existing parent format is never replaced.
        parentNode.setPropertyValue("customFormat", customFormat);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        boolean tmpResult = false;
        XQETrace trace = environment.getTrace();

        // A childless node is rejected before the format is read, and this early return skips the
        // closing trace.
        if (node.getNumberChildren() == 0)
        {
            this.traceNodeCondition(false, "DataItem has invalid number of children.",
                    trace);
            return tmpResult;
        }

        if (null != node.getPropertyValue("customFormat"))
        {
            IXQEQueryNode parentNode = node.getParent();
            if ((null != parentNode) && parentNode.isOfTypes(NODE_TYPES))
            {
                // The parent's own format takes precedence, so an existing value blocks
                // propagation.
                if (null == parentNode.getPropertyValue("customFormat"))
                {
                    this.traceNodeCondition(true, "Custom Format can be propagated.",
                            trace);
                    tmpResult = true;
                }
                else
                {
                    this.traceNodeCondition(false, "DataItem ancestor already has a custom format.",
                            trace);
                    tmpResult =  false;
                }

                // This runs after the parent-format test and can only turn a true result into
                // false. Example: a percent format under a value summary parent with no format
                // stays true; a non-percent format becomes false.
                if (V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN == parentNode.getNodeType())
                {
                    String customFormat = (String) node.getPropertyValue("customFormat");

                    if ((null != customFormat)
                            && !V5NodeFormatResolver.isPercentFormat(customFormat))
                    {
                        this.traceNodeCondition(false, "Custom format does not need to be propagated.",
                                trace);
                        tmpResult =  false;
                    }
                }
            }
        }

        // Every rejection that gets past the child-count check also emits this general message,
        // after any more specific one.
        if (tmpResult == false)
        {
            this.traceNodeCondition(false, "Custom Format cannot be propagated.",
                    trace);
        }

        return tmpResult;
    }
}
