/*
 * Gives V5 and RQP data items a "customFormat" property and strips format-function nodes from
 * their expressions, in passes 23 and 26. The condition rejects a data item with no children. It
 * then accepts the item if the item has a format-function descendant. Otherwise it accepts an item
 * that has no custom format yet and holds a percentile or percentage member analytic function. In
 * both cases the item must also have either its own format or a format function. Apply copies the
 * item's format, when there is one, and extracts every format-function descendant.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberAnalyticFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class SetDataItemCustomFormatProperty extends Transformation
{
    public SetDataItemCustomFormatProperty()
    {
        mName = "Resolve format for projected DataItem in QRD";
        mPassNumbers = new int[] { 23, 26 };
        mTypes = new int[] { V5NodeTypeEnum.DATAITEM, RQPNodeTypeEnum.RQPDATAITEM };
    }

    @Override
    public void apply(IXQEQueryNode p_node, PlanningEnvironment p_environment)
    {
        // The two type checks are independent ifs. For any other node type the format stays null.
        String format = null;
        if (p_node.getType() == V5NodeTypeEnum.DATAITEM)
        {
            format = ((V5QueryNode) p_node).getFormat();
        }
        if (p_node.getType() == RQPNodeTypeEnum.RQPDATAITEM)
        {
            format = ((RQPDataItem) p_node).getFormat();
        }

        // With a null format the property is left unset, but the format functions below are still
        // extracted. For example, an item with no format but one format-function child passes the
        // condition and loses that child, yet gets no "customFormat".
        if (format != null)
        {
            p_node.setPropertyValue("customFormat", format);
        }

        IXQEQueryNode[] formatFunctions = p_node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_FORMAT_FCN, true);

        for (int index = 0; index < formatFunctions.length; index++)
        {
            formatFunctions[index].extract();
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode p_node, PlanningEnvironment p_environment)
    {
        boolean status = false;
        XQETrace trace = p_environment.getTrace();

        // A childless data item is rejected before any descendant search is made.
        if ( p_node.getNumberChildren() == 0 )
        {
            traceNodeCondition( false, "DataItem has invalid number of children.", trace );
            return status;
        }        
        // A format-function descendant makes the item a candidate directly. It skips the
        // already-set check below, so such an item is reprocessed even when it already has
        // "customFormat".
        status = (p_node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_FORMAT_FCN, true).length != 0);

        if (!status)
        {
            // The casts sit behind the short-circuiting type checks, so each cast runs only on the
            // matching node type.
            if ( (    p_node.getType() == V5NodeTypeEnum.DATAITEM
                   && ((V5DataItem)p_node).getPropertyValue("customFormat") != null)
                ||
                 (    p_node.getType() == RQPNodeTypeEnum.RQPDATAITEM
                   && ((RQPDataItem)p_node).getPropertyValue("customFormat") != null))
            {
                    traceNodeCondition(false, "DataItem has already set the custom format", trace);
                    return status;
            }                
            IXQEQueryNode[] nodes = p_node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN, true);
            // The loop stops at the first percentile or percentage subtype, and other analytic
            // subtypes do not count.
            for (int i = 0; i < nodes.length && !status; i++)
            {
                if (((V5MemberAnalyticFunction) nodes[i]).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_PERCENTILE
                        || ((V5MemberAnalyticFunction) nodes[i]).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_PERCENTAGE)
                {
                    status = true;
                }
            }
        }
        if (status)
        {
            String format = null;
            if (p_node.getType() == V5NodeTypeEnum.DATAITEM)
            {
                format = ((V5QueryNode) p_node).getFormat();
            }
            if (p_node.getType() == RQPNodeTypeEnum.RQPDATAITEM)
            {
                format = ((RQPDataItem) p_node).getFormat();
            }
            IXQEQueryNode[] formatFunctions = p_node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_FORMAT_FCN, true);
            // This is the final gate: a percentile item with a null format and no format functions
            // still fails. For example, a percentage analytic item with no format ends here with
            // status false and the "No need to override default format." trace.
            status = (format != null ||
                      formatFunctions.length > 0);
        }

        if (status)
        {
            traceNodeCondition(true, "Custom Format can be resolved.", trace);
        }
        else
        {
            traceNodeCondition(false, "No need to override default format.", trace);
        }

        return status;
    }
}
