/*
 * In V5Version.ONE mode, wraps each coalesce function argument that is a bound multipart
 * identifier of metadata subtype in a newly created caption function node. passesNodeCondition
 * runs the same argument test and accepts the node as soon as one argument matches. apply then
 * wraps every matching argument and appends one warning for each wrapped argument. The
 * transformation runs in pass 1 on the initial iteration only.
 */
package com.norbevia.xqe.transformation.decomposition.todeprecate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.utils.V5Version;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.DeltaUtil;

/**
 * 
 * If any parameter is Level reference, wrap it in Caption function.
 *
 */
public class ApplyCaptionToCoalesceLevelRefParameter extends Transformation
{   
    public ApplyCaptionToCoalesceLevelRefParameter()
    {
        super();
        this.mName = "Apply Caption to Coalesce Parameter of type Level Reference.";
        this.mPassNumbers = new int[]{1};
        this.mTypes = new int[]{ V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN };
        // Only the initial iteration is used, so a coalesce node is examined once.
        this.mApplicableIterations = ApplicableIterations.INITIAL;
    }

    /**
     * 
     * @param qteNode: The function node
     * @param planEnv: The planning environment
     */
    public void apply(IXQEQueryNode qteNode, PlanningEnvironment planEnv)
    {   
        // The child array is read once, before any wrapping, and the loop tests only the nodes in
        // that array.
        IXQEQueryNode[] children = qteNode . getChildren();

        XQENodeFactory nodeFactory = planEnv.getNodeFactory();

        for (IXQEQueryNode current : children)
        {
            if (current.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER))
            {
                // Wrap a level reference parameter and record a warning.
                DataSubType dataSubType = ((V5BoundMultiPartIdentifier)current).getDataType().getSubType();
                if (dataSubType == DataSubType.METADATATYPE)
                {
                    StringBuilder buffer = new StringBuilder();
                    // The whole coalesce call is formatted before this argument is wrapped, so the
                    // warning shows the call without this caption.
                    qteNode . writeFormattedText(buffer);
                    DeltaUtil.appendWarning(planEnv, DELTA_NUMBER, 
                            new ResponseMessage(1,
                                    ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
                                    XQEMessageKeys.DLT_CoalesceFunctionParameterCoercion, 
                                    ((V5BoundMultiPartIdentifier)current).getIdentifier(), buffer.toString() ));
                    // insertParent puts the new caption node between the coalesce function and
                    // this argument.
                    current.insertParent(nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN));
                }
            }
        }    
    }
    
    public boolean passesNodeCondition(IXQEQueryNode qteNode, PlanningEnvironment planEnv)
    {
        XQETrace trace = planEnv.getTrace();
        
        boolean status = false;
        
        // The node must lie under a query set, or querySet is null and the version check fails.
        V5QuerySet querySet = (V5QuerySet)qteNode.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        if (querySet.getV5Version(null) == V5Version.ONE)
        {
            IXQEQueryNode[] children = qteNode . getChildren();

            for (IXQEQueryNode current : children)
            {
                // Look for a level reference parameter
                if (current.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER))
                {
                    DataSubType dataSubType = ((V5BoundMultiPartIdentifier)current).getDataType().getSubType();
                    if (dataSubType == DataSubType.METADATATYPE)
                    {
                        status = true;
                        // One matching argument decides the condition, so the scan stops there.
                        break;
                    }
                }
            }
            if (status)
            {
                traceNodeCondition(status, "At least one of the parameters is level reference.", trace);
            }
            else
            {
                traceNodeCondition(status, "None of the one parameters is level reference.", trace);
            }
        }
        else
        {
            traceNodeCondition(status, "It is not old stack compatibility mode.", trace);

        } 
        
        return status;
    }
    
    /**
     * Delta number of the warning raised by this transformation.
     */
    private static final int DELTA_NUMBER = 113;

}
