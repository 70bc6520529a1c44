/*
 * Expands a bound data item reference that points at a model calculation by replacing it with a
 * deep copy of the referenced data item. When the reference carries the copy-only flag, only that
 * item's detail expression is copied. Before a full copy, the reference's ancestors up to the
 * nearest selection node are scanned; finding the referenced data item among them means the
 * calculation refers to itself. In validation requests such a loop is reported as a planning
 * message and replaced by a null literal; otherwise it aborts planning with a runtime exception.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.LoopDetectionChain;

public class CopyModelCalculationExpressions extends Transformation
{
    /**
     * This property is set on a reference whose loop was reported, so passesNodeCondition turns
     * that reference down afterwards.
     */
    public static final String LOOP_DETECTED = "loop detected";

    /**
     * Pass numbers come from the caller, while the node type is fixed to bound data item
     * references.
     */
    public CopyModelCalculationExpressions(int[] passNumbers)
    {
        mName = "Copy model calculation expression";
        mPassNumbers = passNumbers;
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE };
    }

    @Override
    public void apply(IXQEQueryNode queryNode, PlanningEnvironment planningEnv)
    {
        IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();
        V5BoundDataItemReference dataItemRef = (V5BoundDataItemReference)queryNode;
        IXQEQueryNode calculationClone = null;
        IXQEQueryNode refDataItem = dataItemRef.getRefDataItem();
        // Copy-only references skip the loop check and receive just the detail expression, not the
        // wrapping data item.
        if (dataItemRef.getPropertyValue("copyOnlyCalculationExpression") != null)
        {
            calculationClone = nodeFactory.deepCopyNode(((V5DataItem)refDataItem).getDetailExpression());
        }
        else {
            //  Protect against reference loops by first building a loop detection chain
            //  with the data item name when we haven't cloned the model calculation
            //
            LoopDetectionChain ldc = new LoopDetectionChain();
            //  Add the data item we are about to reference
            ldc.push((String)((V5DataItem)refDataItem).getPropertyValue("refModelObjectName"));
            // The chain starts with the referenced model object's name and gains the name of each
            // enclosing data item that has one. The serialized chain therefore lists the path of
            // the loop in the message.
            IXQEQueryNode current = dataItemRef.getParent();
            // The walk stops at the first selection node or at the root, so only data items nested
            // inside the current selection count toward a loop.
            while ((current != null) && (current.getType() != V5NodeTypeEnum.SELECTION))
            {
                if (current.getType() == V5NodeTypeEnum.DATAITEM)
                {
                    V5DataItem di = (V5DataItem)current;
                    String refName = (String)di.getPropertyValue("refModelObjectName");
                    if (refName != null)
                    {
                        ldc.push(refName);
                    }
                    // Example: if data item A's expanded expression holds a reference back to A,
                    // the walk reaches A itself with the same id and takes the loop branch.
                    if (di.getId().equals(refDataItem.getId()))
                    {
                        // detected a loop, replace the reference with a null node
                        if (planningEnv.getRequestEnvironment().isValidateRequest())
                        {
                            IMessageKey.Param1 msgParam = XQEMessageKeys.PLN_LoopInModelExpression;
                            int severity = 0;
                            ResponseMessage msg = new ResponseMessage(severity,
                                    ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, msgParam, ldc.serialize());
                            planningEnv.getRequestEnvironment().getResponseMessageFolder().appendPlanningResponseMessage(msg, queryNode, null);
                            queryNode.setPropertyValue(LOOP_DETECTED, true);
                            IXQEQueryNode nullNode = planningEnv.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL);
                            queryNode.exchange(nullNode);
                            return;
                        }
                        else
                        {
                            // throw exception when the query is not to validate a request.
                            throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInModelExpression, ldc.serialize());
                        }
                    }
                }
                current = current.getParent();
            }
            //  If no loop is detected, deep copy the entire datitem expression,
            //  which may contain further data item references that need to be expanded
            calculationClone = (V5DataItem)nodeFactory.deepCopyNode(refDataItem);
            // The flag is checked on the referenced item but removed from the copy, so the
            // expanded copy does not carry it.
            if (refDataItem.getPropertyValue("copyOnlyCalculationExpression") != null)
            {
                calculationClone.removeProperty("copyOnlyCalculationExpression");
            }
        }
        dataItemRef.exchange(calculationClone);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        XQETrace trace = planningEnv.getTrace();
        if (node.getPropertyValue("modelCalculationRef") == null)
        {
            traceQueryCondition(false, "This reference is not a calculation reference.", trace);
            return false;
        }
        // a loop is reported only once per reference
        if (node.getPropertyValue(LOOP_DETECTED) != null)
        {
            //  Loop was already detected and reported for this reference, so take no action
            traceQueryCondition(false, "Loop was detected and already reported", trace);
            return false;
        }
        traceQueryCondition(true, "This reference is a calculation reference.", trace);
        return true;
    }
}
