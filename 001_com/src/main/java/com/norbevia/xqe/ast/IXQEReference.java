package com.norbevia.xqe.ast;

/**
 * Interface for classes that are used as proxies for other XQEQueryNode objects.
 */
public interface IXQEReference extends IXQEQueryNode {

	/**
	 * Property key under which the resolved definition is stored; the key string keeps its
	 * spelling as written.
	 */
	public final static String PROP_DEFINTION = "definition";

	/**
	 * Set the resolved definition expression.
	 * 
	 * @param definition The value to set, can be null
	 */
	public void setDefinition(IXQEQueryNode definition);
	
	/**
	 * Return the resolved query expression for this reference
	 * @return definition of this reference.  Can be null.
	 */
	public IXQEQueryNode getDefinition();
}
