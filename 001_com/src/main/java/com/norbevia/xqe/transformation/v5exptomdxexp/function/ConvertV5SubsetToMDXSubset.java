/*
 * Replaces a V5 subset function with an MDX subset node during pass 3. passesNodeCondition accepts
 * two or three arguments: the first must already be an MDX set expression and the last must be an
 * MDX value expression. apply then creates a bare subset node and exchanges it into the V5 node's
 * place.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public final class ConvertV5SubsetToMDXSubset extends AbstractV5ToCogMDXTransformation {

    /**
     * Inclusive bounds on the argument count, checked before any child is read.
     */
    public static final int MIN_V5SUBSET_CHILDREN = 2;

    public static final int MAX_V5SUBSET_CHILDREN = 3;

    public ConvertV5SubsetToMDXSubset() {
        mName = "Convert the V5 Subset function by the MDX Subset function.";
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_SUBSET_FCN };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        IXQEQueryNode mdxHeadNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SUBSET);

        node.getParent().exchangeChildNode(node, mdxHeadNode, true);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        boolean status = true;
        
        int nbrArguments = node.getNumberChildren();
        // A count of 1 or 4 fails here and returns at once; counts of 2 and 3 go on to the type
        // checks.
        if (nbrArguments < MIN_V5SUBSET_CHILDREN || nbrArguments > MAX_V5SUBSET_CHILDREN) {
            status = false;
            traceNodeCondition(status, "The V5 Subset function doesn't have valid number of arguments.", trace);
            return status;
        }

        // We verify that the first argument of the V5 Subset is a valid set expression node.
        if (!node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
            status = false;
            traceNodeCondition(status, "The first argument of the V5 Subset function is not a valid set expression.", trace);
        }

        // With two arguments the second one is checked. With three, only the third is checked and
        // the middle argument is not examined.
        if(status && nbrArguments == 2 && !node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)) {
            status = false;
            traceNodeCondition(status, "The second argument of the V5 Subset function is not a valid numeric expression.", trace);
        } else if (status && nbrArguments == 3 && !node.getChild(2).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)) {
            status = false;
            traceNodeCondition(status, "The third argument of the V5 Subset function is not a valid numeric expression.", trace);
        }

        if(status) {
            traceNodeCondition(status, "The V5 Subset functions is valid.", trace);
        }

        return status;
    }
}
