/*
 * An abstract expression node that carries a list of parameter names, a context number and a
 * read/write lock for subclasses. On persist, the parameter list is written as an element property
 * only when it is non-null. On restore, an element whose pname is "parameters" becomes that list
 * again, and any other element is handed to the superclass.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dom4j.Element;

public abstract class XSubQuery extends XExpression {

	/**
	 * Serialization ID.
	 */
	private static final long serialVersionUID = 1L;
	
	private static final String ELEMENT_PARAMETERS = "parameters";

	/**
	 * Each node instance has its own lock, which is protected so that subclasses can use it.
	 */
	protected ReadWriteLock lock = new ReentrantReadWriteLock();
        
    /**
     * Parameters contains the references.
     */
    protected List<String> parameters;

    public int getContextNo() {
    	return contextNo;
    }
    public void setContextNo(int theContextNo) {
        contextNo = theContextNo;
    }

    public List<String> getParameters() {
        return parameters;
    }
    public void setParameters(List<String> theParameters) {
        this.parameters = theParameters;
    }
    
    /**
     * This method is called when this object needs to store additional element 
     * properties, which are Object properties that cannot be persisted as attributes.
     * 
     * @param ctx Persist context.
     */
    @Override
    protected void persistElementProperties(XQEPersistContext ctx) {
    	super.persistElementProperties(ctx);
    	
    	// A null list is not written, so after a restore the parameters stay null.
    	if (parameters != null) {
    		ctx.elementProperty(ELEMENT_PARAMETERS, parameters);
    	}
    }
    
    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, org.dom4j.Element node, Element inputNode) {
        // pname is compared without a null check, so a property element must carry a pname
        // attribute to be restored here.
        String pname=node.attributeValue("pname");
        if (pname.equals(ELEMENT_PARAMETERS)) {
            Object val = ctx.elementValue(node);
            // This is an unchecked cast, and the list's element type is not verified at this
            // point.
            this.parameters = (List<String>)val;
        } else {
        	super.restoreElementProperty(ctx, node, inputNode);
        }
    }
    
}
