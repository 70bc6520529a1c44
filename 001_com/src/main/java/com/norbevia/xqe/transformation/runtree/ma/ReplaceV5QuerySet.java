package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation replaces the V5QuerySet node originally attached
 * to the run tree.
 */

public class ReplaceV5QuerySet extends Transformation
{    
    
    public ReplaceV5QuerySet()
    {
        mName = "Replace the V5QuerySet node.";
        // Registered for pass 12 only, with node type 101002.
        mPassNumbers = new int [1];
        mPassNumbers[0] = 12;
        
        mTypes = new int [1]; 
        mTypes[0] = V5NodeTypeEnum.QUERYSET;        
    }
    
    /*
     * Determine whether the node satisfies the condition for applying 
     * the transformation. 
     * @param node the IXQEQueryNode object for which the transformation 
     *  going to be applied.
     * @param environment the environment object which holds all of the state data.
     * @return true if the node qualifies for the transformation, false 
     *  otherwise.
     */
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment)
    {
        // Get the trace object from the environment.
        XQETrace trace = environment.getTrace();
      

        // Decided by the root type alone; the V5QuerySet node itself is not inspected.
        if (environment.getRoot().getType() == MANodeTypeEnum.MA_REQUEST)
        {
            traceNodeCondition(true,
                    "The V5QuerySet node is part of a metadata query and should be replaced.",
                    trace);
            return true;
        }

        traceNodeCondition(false,
                "The V5QuerySet node is not part of a metadata query and does not need replacing.",
                trace);

        return false;
    }
    
    /**
     * Apply the transformation to this specific node.
     * @param node the IXQEQueryNode object for which the transformation 
     *  going to be applied.
     * @param environment the environment object which holds all of the state data.
     */
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment environment)
    {
        // Candidates are tried by type in a fixed priority, falling back only when the previous
        // type gave no descendants.
        List<IXQEQueryNode> xNodes = node.getDescendantsOfTypeOrdered(XNodeTypeEnum.XREMOVEAXES, false);
        IXQEQueryNode replacementNode = null;
        
        if (xNodes.isEmpty())
        {
            xNodes = node.getDescendantsOfTypeOrdered(XNodeTypeEnum.XTREE, false); 
        }
        
        if(xNodes.isEmpty())
        {
            xNodes = node.getDescendantsOfTypeOrdered(XNodeTypeEnum.XMDXLOCAL, false);
        }
           
        if (xNodes.isEmpty())
        {
            xNodes = node.getDescendantsOfTypeOrdered(XNodeTypeEnum.XMDX, false);
        }
         
        List<IXQEQueryNode> others = new ArrayList<IXQEQueryNode>();

        if (xNodes.size() > 0)
        {
            replacementNode = xNodes.get(0);
            
            // Only when the parent carries a "multiQuery" property are the extra matches kept;
            // otherwise only the first survives the exchange.
            if (node.getParent().getPropertyValue("multiQuery") != null) 
            {
                 for (int i=1; i < xNodes.size(); i++)
                 {
                     // Extras are detached before the exchange so they are not lost with the
                     // replaced subtree.
                     others.add(xNodes.get(i).detach());
                 }
            }
        }

        // With no candidate of any type the V5QuerySet node is left unchanged.
        if(replacementNode != null)
            {
            node.exchange(replacementNode,
                    false); 
            
            IXQEQueryNode parent = replacementNode.getParent();
            for (IXQEQueryNode o : others)
            {
                // Extras become siblings of the replacement, in their original descendant order.
                parent.addChild(o);
            }
        }
    }    
}
