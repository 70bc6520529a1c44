package com.norbevia.xqe.ast;

import com.norbevia.xqe.ast.olap.AbstractMDXNode;

import java.util.Collection;

/**
 * Base condition that selects nodes by type; subclasses can override how nodes are chosen.
 */
public abstract class NodeCondition implements INodeCondition{

    /**
     * Left null until setNodeTypes is called; applies() passes it on to isOfTypes unchanged.
     */
    protected int[] nodeTypes = null;
    
    /**
     * Determines if the passed AST node should be included in the list
     * of applied nodes.
     * 
     * @param node   - AST node to check.
     * @return true  - if the AST node should be included in the applied
     *                 node list.
     *         false - otherwise
     */
    public boolean applies( IXQEQueryNode node ){
        // A null node never matches, so callers need not filter nulls first.
        if( node != null && node.isOfTypes(nodeTypes)) {
            return true;
        }
        return false;
    }
    
    /** 
     * Returns the node types associated with this object. NodeConditions 
     * should be based on checking the node type, so this interface is 
     * provided so the caller of is this class/interface does not
     * need to special case for this.
     * 
     *  @return The node type this object applies to.  
     */
    public int[] getNodeTypes(){
        // Returns the stored array itself, so changes by the caller change this condition.
        return nodeTypes;
    }
    
    public void setNodeTypes(int[] aNodeTypes){
        nodeTypes = aNodeTypes;
    }
    
    /**
     * Used to get the node we should prune descending to.
     */
    public boolean isAncestorNode(AbstractMDXNode node){
        // By default no node acts as a pruning boundary, so descent is never stopped.
        return false;
    }

    /**
     * Does nothing by default; subclasses may add the nodes from nodeList
     * that apply to this condition to appliedNodes.
     */
    public void applies( Collection<IXQEQueryNode> nodeList, 
                                     Collection<IXQEQueryNode> appliedNodes ){
    }
}
