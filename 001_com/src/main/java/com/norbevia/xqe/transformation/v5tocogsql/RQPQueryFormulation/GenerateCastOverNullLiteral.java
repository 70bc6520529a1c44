package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5CastFunction;
import com.norbevia.xqe.ast.v5Exp.V5CastTarget;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public final class GenerateCastOverNullLiteral extends RQPTransformation
{
    public GenerateCastOverNullLiteral()
    {
        mName = "Generate Cast Over NULL Literal.";
        mPassNumbers = new int[] {7};
        mTypes = new int [] {V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL};
    }
    
    /**
     * Wraps the NULL literal in a cast and adds a warning naming the data item and the chosen
     * type.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        
        String dataItemName = null;
        RQPDataItem rqpDataItem = (RQPDataItem)node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
        IDataType castDataType = null;
        if (rqpDataItem != null) {
            dataItemName = rqpDataItem.getOriginalName();
            castDataType = rqpDataItem.getCastDataType();
        }
        else{
            // for a query item of an RMQuery there is no cast data type, but we still generate the NAG.
            RMQueryItem rmQueryItem = (RMQueryItem)node.getAncestorOfType(RQPNodeTypeEnum.RMQUERYITEM);
            // With no RQP data item ancestor a query item ancestor is assumed; the pass condition
            // guarantees one of the two exists.
            dataItemName = rmQueryItem.getName();
        }
        
        V5CastFunction castNode = (V5CastFunction)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_CAST_FCN);
        node.insertParent(castNode);
        V5CastTarget dType = (V5CastTarget)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_CASTTARGET);
        if (castDataType != null){
            dType.setDataType(castDataType.getBaseDataType());
        }
        else{
            // Without a cast data type, which is always the case for query items, the literal
            // defaults to integer.
            dType.setDataType(IntegerType.INTEGERTYPE);    
        }
        
        castNode.addChild(dType);
        
        // The warning text uses the upper-cased name of the type actually chosen, including the
        // integer default.
        String nag = XQEMessages.getMessage(XQEMessageKeys.WRN_NULLLiteralOutOfContext, XQEMessages.getCurrProductLocale(), 
                                                                                       dataItemName, 
                                                                                       dType.getDataType().toString().toUpperCase());
        environment.getExecutionEnvironment().addNag(nag);
    }
    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;

        IXQEQueryNode parent = node.getParent();
        // If the literal is a child of a CastFunction we don't need the cast.
        if (parent.getType() != V5ExpNodeTypeEnum.V5_EXP_CAST_FCN)
        {
            // If an RQPDataItem has a NULL literal as a child, then the literal has to get cast to the data type of the item.
            // If a calculated field has a NULL literal as a child, then the literal has to get cast to the data type of the calculated
            // field.
            if (parent.getType() == RQPNodeTypeEnum.RQPDATAITEM
                    || parent.getType() == RQPNodeTypeEnum.RMQUERYITEM)
            {
                status = true;
            }
            // As part of parsing, we turn case expressions into an if then else. The NULL Literal can lose its context 
            // in the new if then else. So we need to know when the nodes were used in a case.  
            else if(node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM) != null || node.getAncestorOfType(RQPNodeTypeEnum.RMQUERYITEM)!= null)
            {
                if( node.getBooleanPropertyValue("isCollapsedCaseExpr") == Boolean.TRUE 
                    || node.getBooleanPropertyValue("isCollapsedIfThenElseExpr") == Boolean.TRUE )
                {
                    status = true;
                }
                else if (parent.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION) && parent.getChild(0).equals(node))
                {
                    status = true;
                }
            }
        }
        
        if (status)
        {
            traceQueryCondition(status, "Generating Cast Over NULL Literal.", trace);
        }
        else
        {
            traceQueryCondition(status, "Not Generating Cast Over NULL Literal.", trace);
        }
        
        return status;
    }
}
