/*
 * Runs its children in order inside a new macro scope and returns the value of the last child,
 * also storing that value's text as the "result" property. With no children, "result" is left
 * unset and an empty string value is returned. The scope is exited in the finally clause, so every
 * enterScope is matched by exitScope even when a child throws.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

/**
* The code block element.
*/
public class MXCodeBlock extends MXNode  {
	
	@Override
	IValue executeImpl(XDataContext context) throws MacroException {
		
		MacroContext macroContext = context.getMacroContext();
		IValue outputVal = null;
		
		try {
			macroContext.enterScope();
			int childCount = getNumberChildren();
			for (int i = 0; i < childCount; i++) {
				IValue result = getParameter(context,i);
				if (i == (childCount - 1)) {
					// keep iterating to execute until the last child returns.
					outputVal = result;
					String s = "";
					// Only string and array results get text here; any other type stores an empty
					// "result".
					if (result instanceof StringValue) {
						s = ((StringValue)result).getString();
					} else {
						if (result instanceof ArrayValue) {
							s = ((ArrayValue)result).toString();
						}
					}
					setPropertyValue("result", s);
				}
			}
			if (childCount == 0) {
				StringValue sVal = DataValueFactory.createStringValue();
				sVal.set("");
				outputVal = sVal;
			}
		} finally {
			macroContext.exitScope();
		}
		
		return outputVal;
	}
	
	@Override
	public int getType() {
		return MXNodeTypeEnum.MXCODEBLOCK;
	}
}
