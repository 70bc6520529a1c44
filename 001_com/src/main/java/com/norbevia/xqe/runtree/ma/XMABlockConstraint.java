/*
 * Run tree node that only carries a block constraint operation, which other code reads back
 * through the accessors. Executing it uses neither that operation nor the context and yields a
 * fresh XmlValue marked null.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

public class XMABlockConstraint extends XMANode {
    
    //
    // Set void as the default operation
    //
    private MABlockConstraint.Operation operation = MABlockConstraint.Operation.NOT_DEFINED;
    
    private static final long serialVersionUID = 1L;

    public MABlockConstraint.Operation getOperation() {
        return operation;
    }
    
    public void setOperation (final MABlockConstraint.Operation oper) {
        operation = oper;
    }
    
    /**
     * Type code is XMAGLOBALPROPERTY, so dispatch on getType treats this node under that constant.
     */
    public int getType() {
        return XNodeTypeEnum.XMAGLOBALPROPERTY;
    }
    
    @Override
    protected IValue executeImpl(final XDataContext context) {
        XmlValue result = DataValueFactory.createXmlValue();
        result.setNull();
        return result;
    }

}
