/*
 * Wraps the dividend of a division, or the argument of an average, in an optional cast to double
 * when the operands are exact numeric. The planner calls passesNodeCondition on each candidate
 * node. That method checks the node's exact-numeric-division governor and then the operand types,
 * and apply rewrites only nodes that pass. Operand types come from getDataType, which follows data
 * item references and treats nested divisions and averages as double-valued.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5CastFunction;
import com.norbevia.xqe.ast.v5Exp.V5CastTarget;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MovingAndRunningSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class GenerateCastOverExactNumericDivision extends RQPTransformation
{
    public GenerateCastOverExactNumericDivision()
    {
        mName = "Generate a cast to double over Exact Numeric Division.";
        mPassNumbers = new int[] {8};
        mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP, V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN};
        // Bottom-up order means inner divisions and averages get their casts before the enclosing
        // expression is tested.
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();

        V5CastFunction castNode = (V5CastFunction)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_CAST_FCN);
        V5CastTarget dType = (V5CastTarget)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_CASTTARGET);
        dType.setDataType(DoubleType.DOUBLETYPE);
        // For an average the first child is the averaged argument rather than a dividend, so the
        // same rewrite casts that value. Example: 7 / 2 with integer operands becomes CAST(7 AS
        // double) / 2.
        XQEQueryNode dividend = (XQEQueryNode)node.getChild(0); // First parameter is the dividend
        // insertParent places the dividend under the cast first, so adding the target afterwards
        // leaves the cast's children in the order operand, then target type.
        dividend.insertParent(castNode);
        castNode.addChild(dType);
        castNode.setOptional(Boolean.TRUE);
    }
    
    
    public boolean passesNodeCondition(IXQEQueryNode node,  PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        if (super.passesNodeCondition(node, environment) == false){
            traceNodeCondition(false, "Not a relational node.", trace);
            return false;}
        
        Governors.ExactNumericDivision exactNumericDivision = node.getGovernors().getExactNumericDivision();
        boolean status = true;
        // Governor values other than the two listed cases leave status true and go on to the type
        // test.
        switch(exactNumericDivision)
        {
        //simply checks that the first child is not a cast (from a previous transformation)
        case CAST_TO_DOUBLE_CONDITIONAL:
            // A cast already on the first child means this node was handled before, so it is not
            // cast a second time.
            if (node.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_CAST_FCN){
                status = false;
            }
            break;
        case DO_NOT_ADJUST:
            status = false;
            break;    
        }
        
        //check if the cast is needed
        if (status){
            // Nodes of the registered types that are neither divisions nor averages fail here,
            // because optionalCastIsNeeded returns false for them.
            status = optionalCastIsNeeded(node, exactNumericDivision);
        }

        if (status){
            traceNodeCondition(status, "Need to compensate for exact numeric division.", trace);
        }
        else{
            traceNodeCondition(status, "Don't need to compensate for exact numeric division.", trace);
        }
        return status;
           
    }
    
    private boolean optionalCastIsNeeded(IXQEQueryNode node, Governors.ExactNumericDivision exactNumericDivision)
    {

        IDataType dividendDataType;
        IDataType divisorDataType;
        boolean status = false;
        
        if (isDivision(node))
        {
            dividendDataType = getDataType(node.getChild(0), exactNumericDivision);
            divisorDataType = getDataType(node.getChild(1), exactNumericDivision);
            boolean dividentMatters = dividendDataType != null && dividendDataType.isExactNumeric();
            boolean divisorMatters = divisorDataType != null && divisorDataType.isExactNumeric();
            // Both operands must be exact numeric. If either type is unknown (null) or inexact, no
            // cast is added. Example: integer / integer passes, integer / double does not.
            status = (dividentMatters && divisorMatters);
            
        }
        else if (isPreciseAggr(node))
        {
            // An average needs only its single argument to be exact numeric.
            IDataType childDataType = getDataType(node.getChild(0), exactNumericDivision);
            status = (childDataType != null && childDataType.isExactNumeric());
        }
        return status;
    }
    
    private IDataType getDataType(IXQEQueryNode node, Governors.ExactNumericDivision exactNumericDivision)
    {
        IDataType result;
        
        if (node.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)
        {
            // A reference is resolved through the referenced item's expression, its first child,
            // recursing until a non-reference node is reached.
            result = getDataType(((RQPDataItemRef)node).getReferencedItem().getChild(0), exactNumericDivision);
        }
        else if (isDivision(node) || isPreciseAggr(node)){
            // A nested division or average counts as double unless the governor is conditional and
            // its first child is already a cast. In that case its own simple-node type is used, or
            // null if it is not a simple node.
            if (exactNumericDivision != Governors.ExactNumericDivision.CAST_TO_DOUBLE_CONDITIONAL){
                result = DoubleType.DOUBLETYPE;
            }
            else if (node.getChild(0).getType() != V5ExpNodeTypeEnum.V5_EXP_CAST_FCN){
                result = DoubleType.DOUBLETYPE;
            }
            else if (node.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
            {
                result = ((V5SimpleNode)node).getDataType();
            }
            else{
                result = null;
            }
            
        }
        else if (node.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            result = ((V5SimpleNode)node).getDataType();
        }
        else
        {
            // Any other kind of node yields null, which stops the cast from being added.
            result = null;
        }
        
        return result;
    }
    
    private boolean isDivision(IXQEQueryNode node)
    {
        boolean status = false;
        
        if ( (node.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP) )
        {
            switch( ((V5ValueExpression)node).getSubType() )
            {
            // Only the divide subtype counts; every other value expression subtype leaves status
            // false.
            case V5ValueExpression.SUBTYPE_DIVIDE:
                status = true;
                break;
            }
        }
        
        return status;
    }
    
    private boolean isPreciseAggr(IXQEQueryNode node)
    {
        boolean status = false;
        
        if ( node.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN )
        {
            switch(((V5ValueSummaryFunction)node).getSubType())
            {
            // For plain summary functions only average qualifies.
            case V5AggregateFunctionSubtype.SUBTYPE_AVERAGE:
                status = true;
                break;
            }
        }
        else if( node.getType() == V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN )
        {
            switch(((V5MovingAndRunningSummaryFunction)node).getSubType())
            {
            // Moving and running summaries qualify for plain, moving and running averages.
            case V5AggregateFunctionSubtype.SUBTYPE_AVERAGE:
            case V5AggregateFunctionSubtype.SUBTYPE_MOVING_AVERAGE:
            case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_AVERAGE:
                status = true;
                break;
            }
        }
        
        return status;
    }
}
