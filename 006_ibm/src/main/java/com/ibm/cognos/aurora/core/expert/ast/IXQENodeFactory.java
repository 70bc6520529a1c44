package com.ibm.cognos.aurora.core.expert.ast;

import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Interface for AST Node Factory.
 */
public interface IXQENodeFactory {
    /**
     * Create a node of given type with no known parent.
     * @param typeCode int type code for node
     * @return IXQEQueryNode node created
     */
    public IXQEQueryNode createNode(int typeCode);

    /**
     * Create a node of the given type, automatically set the new node as the the child of the given parent.
     * @param typeCode int type code for node
     * @param parent IXQEQueryNode parent node
     * @return IXQEQueryNode new node
     */
    public IXQEQueryNode createNode(int typeCode, IXQEQueryNode parent);

    /**
     * Create a node by name of type.
     * @param typeName String name of type
     * @return IXQEQueryNode new node
     */
    public IXQEQueryNode createNode(String typeName);

    /**
     * This method is used by the planning environment to inject itself into new nodes as they are created
     * This way each node generated knows how to find all other node in the AST in the current planning
     * environment and has the planning environment index available to it.
     * @param env PlanningEnvironment that owns the node factory and created nodes
     */
    public void setPlanningEnvironment(PlanningEnvironment env);

    /**
     * Set the trace on the factory, subsequent nodes created in the planning environment will get the trace set on them.
     * @param trace XQETrace trace
     */
    public void setTrace(XQETrace trace);

    /**
     * Same as deepCopy call on the node, but it will make the copy inside the planning environment the same way a newly
     * created node will.
     * @param node IXQEQueryNode node to copy
     * @return IXQEQueryNode new copy of node provided
     */
    public IXQEQueryNode deepCopyNode(IXQEQueryNode node);

    /**
     * Unlike deepCopyNode, nothing is stated here about copying descendants or registering with
     * the planning environment.
     */
    public IXQEQueryNode copyNode(IXQEQueryNode sourceNode);

    /**
     * Get the node index maintained by the factory, it will be the same as the node index maintained by the planning environment.
     * Useful if doing things like clearing the index or iterating over it.
     * @return XQENodeIndex node index for the AST.
     */
    public XQENodeIndex getNodeIndex();

    /**
     * Get the string name for the given type value.
     * @param type int type code to get string name for
     * @return String name of node type
     */
    public String getNodeTypeName(int type);

    /**
     * Get the lowest int type value the node factory supports. The first int value that will be a node.
     * @return int lowest first possible node type.
     */
    public int getLowNodeID();
    
    /**
     * Get the highest int type value the node factory supports, all node type values will be less than this value.
     * @return high value of legal node values.
     */
    public int getHighNodeID();

}
