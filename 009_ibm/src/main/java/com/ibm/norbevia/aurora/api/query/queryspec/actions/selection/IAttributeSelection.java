package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IExpression;

/**
 * Because this extends both ISelectionAction and IExpression, one attribute selection can sit on
 * an axis and also be used as an operand inside expressions.
 */
public interface IAttributeSelection extends ISelectionAction, IExpression {
    
    /**
     * This method is depricated. Instead you
	 * may use the corresponding method on QuerySpecificationBuilder.
	 * 
     * @param attribute IAttribute of this selection
     */
    @Deprecated	
    public void setAttribute(INode attribute);
    /**
     * 
     * @param attribute IAttribute of this selection
     */
    public void setAttribute(IAttribute attribute);

    /**
     * This method is depricated. Instead you
	 * may use the corresponding getIAttribute() on QuerySpecParser.
     * 
     * @return IAttribute of this selection
     */
    @Deprecated
    public INode getAttribute();
    /**
     * 
     * @return IAttribute of this selection
     */
    public IAttribute getIAttribute();

}
