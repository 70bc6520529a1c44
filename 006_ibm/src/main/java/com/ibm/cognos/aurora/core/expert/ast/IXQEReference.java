package com.ibm.cognos.aurora.core.expert.ast;

/**
 * A node that stands in for a subtree defined elsewhere; the definition is kept under the
 * "definition" property.
 */
public interface IXQEReference extends IXQEQueryNode {

    // Properties
    public static final String PROP_DEFINTION = "definition"; //$NON-NLS-1$
    
    /**
     * Set the root node of the expression being represented.
     * 
     * @param definition
     */
    public void setDefinition(IXQEQueryNode definition);

    /**
     * Get the expression root node of the definition for this subtree reference.
     * 
     * @return the expression this node refers to
     */
    public IXQEQueryNode getDefinition();

}
