/*
 * Removes caption and role-value function nodes from a detail filter when the filter's query draws
 * on a set operation. passesQueryCondition requires the filter's parent query to have a
 * query-operation child in its source, and the filter to contain at least one node of the two
 * types in normalizedTypes. apply then extracts each such node, and for a role-value function it
 * first extracts the literal argument, which must read _memberCaption.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * <p>
 * This transformation removes unwanted operand nodes in filter expression that is applied to set operation to filter
 * out set operation right-hand variations.
 * </p>
 */

public class NormalizeSetOperationFilter extends Transformation {
 
	/**
	 * Shared by apply and passesQueryCondition, so both look for the same node types.
	 */
	private int[] normalizedTypes = {V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN, V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN};

    public NormalizeSetOperationFilter() {
        mName = "Set Operation Filter Normalization.";
        mPassNumbers = new int[] { 8 };
        mTypes = new int[] { V5NodeTypeEnum.DETAILFILTER };

    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// Nodes of type 201050 are removed from the filter; nodes of type 201098 must
		// carry the "_memberCaption" property and are removed together with it.
    	IXQEQueryNode[] nodesOLAP = node.getDescendantsOfTypes(normalizedTypes, false);
    	for (IXQEQueryNode current:nodesOLAP) {
    		if(current.getType()== V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN) {
    			current.extract();
    		}else if(current.getType()== V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN) {
		    	V5LiteralValue  literalValue =  (V5LiteralValue) current.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE); 
		    	// Any other property name raises XQERuntimeException with the invalid-property key
		    	// and the name found, which stops the loop; nodes handled earlier in the loop stay
		    	// extracted.
		    	if (!(literalValue.getValue().getString().equals("_memberCaption"))) {
		            throw new XQERuntimeException( XQEMessageKeys.V5_InvalidPropertyIdentifier, literalValue.getValue().getString()); 
		        }  
		    	literalValue.extract();
		        current.extract(); 
    		}
    	}
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        // The filter's parent is cast to V5Query, so the filter is expected to sit directly under
        // a query.
        V5Query query = (V5Query) node.getParent();
        IXQEQueryNode nodeSOP = query.getV5Source().getFirstChildByType(V5NodeTypeEnum.QUERYOPERATION);
        if (nodeSOP == null) {
            traceQueryCondition(status, "The filter is not applied to a set operation.", trace);
        } else {
         
        	// A set operation alone is not enough: the filter must also hold at least one node of
        	// the listed types.
        	status =  node.getDescendantsOfTypes(normalizedTypes, false).length!=0 ;
            if (status) {
                traceQueryCondition(status, "The filter contains OLAP expression(s) to normalize.", trace);
            } else {
                traceQueryCondition(status, "The filter does not contain OLAP expression(s) to normalize.", trace);
            }
        }
        return status;
    }

   

}
