/*
 * Run tree node that stores the parts of a single constraint: an operation, a function and an
 * operand kind, left and right operand strings, and a case sensitivity flag. These start at
 * NOT_DEFINED, null and true, and are filled in through the setters, which accept any value
 * including null. Executing the node ignores all of them and the context and returns a fresh
 * XmlValue set to null. The settings therefore matter only to code that reads them back through
 * the getters.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.ast.maExp.MAConstraint;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

public class XMAConstraint extends XMANode {

    //
    // Set void as the default operation
    //
    private MAConstraint.Operation operation = MAConstraint.Operation.NOT_DEFINED;
    
    //
    // Set void as default function
    //
    private MAConstraint.Function function = MAConstraint.Function.NOT_DEFINED;
    
    //
    // Set void as default operand
    //
    private MAConstraint.Operand operand = MAConstraint.Operand.NOT_DEFINED;
    
    //
    // Left operand of the constraint
    //
    private String leftOperand = null;
    
    //
    // Right operand of the constraint
    //
    private String rightOperand = null;
    
    //
    // Perform the case sensitive comparison
    // by default
    //
    private boolean caseSensitivity = true;
    
    private static final long serialVersionUID = 1L;

    public int getType() {
        return XNodeTypeEnum.XMACONSTRAINT;
    }
    
    @Override
    protected IValue executeImpl(final XDataContext context) {
        // The result does not depend on the stored operands, so a constraint with operands set
        // evaluates the same as a blank one.
        XmlValue result = DataValueFactory.createXmlValue();
        result.setNull();
        return result;
    }

    public MAConstraint.Operation getOperation() {
        return operation;
    }

    public void setOperation(final MAConstraint.Operation oper) {
        operation = oper;
    }

    public MAConstraint.Function getFunction() {
        return function;
    }

    public void setFunction(final MAConstraint.Function func) {
        function = func;
    }

    public String getLeftOperand() {
        return leftOperand;
    }

    public void setLeftOperand(final String leftOper) {
        leftOperand = leftOper;
    }

    public String getRightOperand() {
        return rightOperand;
    }

    public void setRightOperand(final String rightOper) {
        rightOperand = rightOper;
    }

    /**
     * The getter uses the is prefix with the field name, so the flag is read as isCaseSensitivity,
     * not isCaseSensitive.
     */
    public boolean isCaseSensitivity() {
        return caseSensitivity;
    }

    public void setCaseSensitivity(final boolean caseSens) {
        caseSensitivity = caseSens;
    }

    public MAConstraint.Operand getOperand() {
        return operand;
    }

    public void setOperand(final MAConstraint.Operand oper) {
        operand = oper;
    }
}
