package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * An <code>ConvertV5LiteralNullToMDXNull</code> object is an
 * object of a class derived from <code>Transformation</code> for
 * which the <code>apply</code> method replaces every V5 Literal Null
 * node with an MDX Null node.
 */
public final class ConvertV5LiteralNullToMDXNull 
    extends AbstractV5ToCogMDXTransformation {

    /**
     * Constructs an <code>ConvertV5LiteralNullToMDXNull</code>
     * object and intializes its data members.
     */
    public ConvertV5LiteralNullToMDXNull(
    ) {
        mName = "Converts V5 Literal Null into MDX Null.";
        mPassNumbers = 
            new int[] {3};
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL};
    }

    /**
     * Replaces the specified V5 literal Null Node with the MDX Null 
     * node.
     * 
     * @param node The V5 literal Null node to be replaced with the
     * MDX Null node.
     * @param environment The current planning environment
     * information.
     */
    public void apply(
        IXQEQueryNode node,
        PlanningEnvironment environment
    ) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
        IXQEQueryNode newNode = 
            nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NULL);
        // Unlike the other rules, false is passed here, consistent with a literal null having no
        // operands to carry over.
        node.getParent().exchangeChildNode(node, newNode, false);

        // Carry the rollup aggregate over from the V5 node.
        ((AbstractMDXNode) newNode).setRollupAggregate(((V5SimpleNode) node).getRollupAggregate());
    }

    /**
     * Checks for the literal Null function is a valid supported Null
     * expression. Literal Null is valid if it has no children member
     * nodes.  
     * 
     * @param node An <code>IXQEQueryNode</code> object.
     * @param environment The current planning environment
     * information.
     * @return Return <code>true</code> for a valid supported literal
     * null expression; <code>false</code> otherwise.
     */
    public boolean passesNodeCondition(
        IXQEQueryNode node,
        PlanningEnvironment environment
    ) {
        XQETrace trace = environment.getTrace();
        // Only a childless literal null qualifies; the trace text on success names the Member
        // function, though the check itself is for null.
        if (node.getNumberChildren() == 0) {
            traceNodeCondition(true, 
                               "The V5 Member function is not a valid supported expression.",
                               trace);
            return true;
        }
        traceNodeCondition(false, "Invalid V5 Null Expression.", trace);
        return false;
    }
}
