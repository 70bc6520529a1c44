/*
 * Holds a value given through setValue and returns that same value each time it executes, without
 * evaluating children; until setValue is called, execution returns null.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.XDataContext;

public class MXCopyAsIsPieces extends MXNode {

    private Value value;

    
	@Override
	protected IValue executeImpl(XDataContext context) throws MacroException {
		return value;
	}  
    
    public Value getValue() {
    	return value;
    }
    
    public void setValue(Value theValue) {
    	this.value = theValue;
    }
    
    @Override
	public int getType() {
    	return MXNodeTypeEnum.MXCOPYASISPIECES;
    }
    
}
