package com.ibm.norbevia.aurora.api.query.queryspec.expression;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;

/**
 * This interface represents a function in the querySpec.
 */

public interface IFunction extends IExpression, ISelectionAction {

  	/**
  	 * 
  	 * @return a list of the parameter of this particular function.
  	 */
    public IExpression[] getParameters();
    
    /**
     * 
     * @param parameter which needs to be added to the functions parameter list.
     */
    public void addParameter(IExpression parameter);
}
