/*
 * Runs a macro function bound to this node by the evaluator visitor and records a string form of
 * the result under the result property. When no function is bound, it yields null.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

public class MXFunction extends MXNode {

	MFAbstractFunction function;



	@Override
	IValue executeImpl(XDataContext context) throws MacroException {
		if (function != null){
			IValue result = function.executeImpl(context, this);
			String s = "";
			// Only string and array results get text; any other result, including null, is
			// recorded as an empty string.
			if (result instanceof StringValue){
				s = ((StringValue) result).getString();
			} else if (result instanceof ArrayValue){
				s = ((ArrayValue) result).toString();
			}
			this.setPropertyValue("result", s);
			
			
			return result;
		}
		return null;
	}



	@Override
	public int getType() {
		return MXNodeTypeEnum.MXFUNCTION;
	}
	
	/**
	 * Must be called before getName or getTraceName, which dereference the function.
	 */
	void setFunction(MFAbstractFunction theFunction){
		this.function = theFunction;
	}
	public String getName(){
		return function.getFunctionName();
	}



	@Override
	public String getTraceName() {
		return getName();
	}
	
	

	

}
