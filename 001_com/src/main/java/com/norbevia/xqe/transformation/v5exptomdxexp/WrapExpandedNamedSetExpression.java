package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.List;

/**
 * 
 * Wraps each value descendant that has the property 'rolapNamedSetExpression'
 * in a named set expression node.
 *
 */
public final class WrapExpandedNamedSetExpression extends AbstractV5ToCogMDXTransformation
{
    /**
     * Constructor for the rule class.
     */
    public WrapExpandedNamedSetExpression()
    {
        mName = "Wrap already expanded named set expression";
        mPassNumbers = new int[] {3};
        mTypes = new int[] {V5NodeTypeEnum.VALUESET};
    }
      
    /**
     * Wrap the already expanded named set expression
     * 
     * @param sourceNode
     * @param planningEnvironment
     */ 
    @Override
    public void apply(IXQEQueryNode sourceNode, PlanningEnvironment planningEnvironment ) 
    {
        IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();

        // Check each value descendant.
        List<IXQEQueryNode> children = sourceNode.getDescendantsOfCategoryOrdered( 
                V5ExpNodeTypeEnum.V5_ABSTRACT_SET, false); 
        for(IXQEQueryNode child: children) 
        {
            // Only descendants carrying the property are wrapped. Removing it first means a later
            // pass cannot wrap the same expression again.
            if (child.getPropertyValue( "rolapNamedSetExpression") != null)
            {
                // Remove the property so the expression is not wrapped twice
                child.removeProperty( "rolapNamedSetExpression");
                // Put the named set node as a parent of the expression
                IXQEQueryNode tnode = nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_NAMEDSET_EXPRESSION_WRAPPER);
                // The new node takes the child's place in the tree, with the expression beneath
                // it.
                child.insertParent(tnode);
            }         
        }  
    }
    
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode sourceNode, PlanningEnvironment planningEnvironment )
    {
        XQETrace trace = planningEnvironment.getTrace();

        // If any wrapper node already exists below this node, the rule is skipped for the whole
        // subtree, even for other flagged expressions.
        if(sourceNode.getDescendantsOfType( OLAPNodeTypeEnum.TNODE_NAMEDSET_EXPRESSION_WRAPPER, false ).length > 0) 
        {
            traceNodeCondition(false, "The named set expression has already been wrapped.", trace);
            return false;
        }

        // Check each value descendant for the named set property.
        List<IXQEQueryNode> children = sourceNode.getDescendantsOfCategoryOrdered( 
                V5ExpNodeTypeEnum.V5_ABSTRACT_SET, false); 
        boolean status = false;
        for(IXQEQueryNode child: children )
        {
            // The scan stops at the first flagged descendant; one is enough to make the rule
            // apply.
            status = child.getPropertyValue("rolapNamedSetExpression") != null;
            if (status)
            {
                break;
            }
        }  
        
        if (status)
        {
            traceNodeCondition(true, "The named set expression requires a wrapper.", trace);
            return true;
        }

        traceNodeCondition(false, "The transformation is not applied.", trace);
        return false;
    }

}
