package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
* Remove redundant nodes from the expression.
*/
public class RemoveRedundantNodes extends Transformation
{
    public RemoveRedundantNodes()
    {
        mName = "Remove redundant nodes from the expression.";
        mPassNumbers = new int[] {5};
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN, V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN, V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN};
    }

    @Override
    public void apply(IXQEQueryNode iXQEQueryNode, PlanningEnvironment environment)
    {
        // To remove RoleValue node, we need to remove its first child which is a string value
        // representing the role type.
        if (iXQEQueryNode.getType() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN)
        {
            // A RoleValue node's first child is the role keyword; dropping it leaves the value
            // argument alone for extract to lift into the parent.
            iXQEQueryNode.detachChild(0);
        }
        
        iXQEQueryNode.extract();

    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode iXQEQueryNode, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        // We know we have this transformation only when we are processing DMR input.        
        V5Query query = (V5Query)iXQEQueryNode.getAncestorOfType(V5NodeTypeEnum.QUERY);
        
        if (query == null)
        {
            traceNodeCondition(false, "Expression does not belong to a Query ", trace);
            return false;    
        }
        else if (!query.isDMRtoRQP())
        {
            traceNodeCondition(false, "Expression belongs to a  DMR query not manageable by RQP.", trace);
            return false;    
        }
        else if (iXQEQueryNode.getType() == V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN)
        {
            // Inside a detail filter, caption is removed only when its argument is a bound query
            // item.
            if (iXQEQueryNode.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER) != null)
            {
                // If we have a safe expression, we can remove caption() on an attribute.
                // We inserted the caption for filters on attributes when the user asked for a filter on METADATA_TYPE.MEMBER_CAPTION.
                // The reason why we are here is to see if we can remove this caption function.
                IXQEQueryNode captionArg = iXQEQueryNode.getChild(0);
               
                if(captionArg.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER  
                       && ((V5BoundModelIdentifier) captionArg).getMetadata().getObjectType() == MetadataType.QUERY_ITEM)
                {
                    traceNodeCondition(false, "Caption function can be removed.", trace);
                    return true;
                }
                else
                {
                    traceQueryCondition(true, "Caption can not be removed.", trace);
                    return false;
                }
            }
            
            traceQueryCondition(true, "Caption can be removed.", trace);
            return true;
        }
        
        // Outside filters only a memberCaption RoleValue is removed; inside filters a
        // businessKey one is kept.
        String roleType = RoleTypeEnum.MEMBER_CAPTION.toV5Keyword();
        boolean inFilter = false;
        
        if (iXQEQueryNode.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER) != null)
        {
            inFilter = true;
            // We inserted the roleValue for filters on attributes when the user asked for a filter on either METADATA_TYPE.MEMBER_CAPTION or METADATA_TYPE.BUSINESS_KEY.
            // We are looking for removing this rolevalue. This is not possible in case the user ask for a filter on BUSINESS_KEY.                  
            roleType = RoleTypeEnum.BUSINESS_KEY.toV5Keyword();
        }
        
        // Outside filters any other role keyword keeps the RoleValue node.
        if (iXQEQueryNode.getType() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN 
            && (((V5LiteralValue)iXQEQueryNode.getChild(0)).getValue().getString().compareTo(roleType) == 0) == inFilter)
        {
            // Keep it for safety, we are building rolevalue(businessKey,attribute) 
            traceNodeCondition(false, "RoleValue function cannot be removed.", trace);
            return false;
        }
    
        traceQueryCondition(true, "Expression should be removed.", trace);
        return true;
    }
    
}
