package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

import java.util.List;

/**
 * 
 * Set the order of the parameters.
 * 
 * 
 */
public class SetParameterOrder extends Transformation {
	
	/**
	 * Constructor.
	 */
	public SetParameterOrder() {
		mName = "Set the order of the paremeters.";
		mPassNumbers = new int[] { 2 };
		mTypes = new int[] { V5NodeTypeEnum.QUERY };
	}
	
	/**
	 * Set the parameter order for each parameters.
	 * @param node the V5Query that contains literal refs. 
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {		   
        
		 // The ordered traversal fixes the numbering: the first parameter found gets index 0, the
		 // second 1, and so on.
		 List<IXQEQueryNode> literals = ((V5Query)node).getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_PARAMETER, false);
		 
         // There is an order of the parameters in the list here.
		 // We just number them , Note: The number is ZERO based.
		 for(int nodeNumber = 0; nodeNumber < literals.size(); nodeNumber++){
			 V5Parameter aLitreal = (V5Parameter) literals.get(nodeNumber);
			 aLitreal.setOrderIndex(nodeNumber);
		 }
	}


    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        V5Query v5Query=(V5Query)node;
        // Filter out copies of V5Query.
        if (v5Query.getOriginalV5Query() != v5Query) {
            return false;
        }

        // The OrderIndex of one literal in this V5Query is null
        // which means it is needed to apply this transformation.
        V5Parameter oneLiteralPromptNode = (V5Parameter) v5Query.getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_PARAMETER, false);
        // Only the first parameter's index is checked; once numbering has run it is non-null and
        // the transformation stops applying.
        return (oneLiteralPromptNode != null && oneLiteralPromptNode.getOrderIndex() == null);
    }


}
