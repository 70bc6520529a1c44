/*
 * Executes each child in order and appends the text of each result to one string value. It returns
 * that value and also stores it as the "result" property after every child, so the property grows
 * as the loop goes.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

public class MXConcat extends MXNode  {

	@Override
	IValue executeImpl(XDataContext context) throws MacroException {
		StringValue outputVal = DataValueFactory.createStringValue();
		String colon = ":";
		outputVal.set("");
		
		int childCount = getNumberChildren();

		for (int i=0; i<childCount; i++) {
			IValue paramValue = getParameter(context,i);
			MXNode childNode = (MXNode) getChild(i);
			String sval = null;
			
			// When a variable or array-entry child yields a macro node, its text is that node's
			// type name, a colon and the child's name, not the node's own string form.
			if (paramValue instanceof MXNode) {
				// Account for the variables
				if (childNode instanceof MXVariable) {
					sval = ((MXNode)paramValue).getNodeTypeName() + colon + ((MXVariable)childNode).getName();
				} else if (childNode instanceof MXVariableArrayEntry) {
					sval = ((MXNode)paramValue).getNodeTypeName() + colon + ((MXVariableArrayEntry)childNode).getName();
				}
			}
			
			// Any other result, including a node from another kind of child, falls back to
			// toString.
			if ( sval == null ) 
				sval = paramValue.toString();
			
			outputVal.append(sval);
			setPropertyValue("result", outputVal.getString());
		}
		return outputVal;
	}
	
	@Override
	public int getType() {
		return 1001032;
	}
}
