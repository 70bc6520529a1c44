package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Returns the text of a single child; an empty block gives "" and more than one child gives null.
 */
public class MXBlock extends MXNode  {
	
	@Override
	IValue executeImpl(XDataContext context) throws MacroException {
		StringValue outputVal = DataValueFactory.createStringValue();
		outputVal.set("");
		
		int childCount = getNumberChildren();

		switch (childCount) {
		case 0:
			return outputVal;
		case 1:
			// Only the first child is evaluated here, because that is the only case this branch
			// handles.
			IValue paramValue = (IValue)getParameter(context,0);
			if (paramValue instanceof StringValue) {
				outputVal = (StringValue) paramValue;
			} else {
				if (paramValue instanceof ArrayValue) {
					// Non-string results are not converted; a fixed marker text is returned
					// instead.
					outputVal.set("array_tbd");
				} else {
					outputVal.set("unknown_type");
				}
			}
			break;
		default:
			return null;
		}
		return outputVal;
	}
	
	@Override
	public int getType() {
		return 1001014;
	}
}
