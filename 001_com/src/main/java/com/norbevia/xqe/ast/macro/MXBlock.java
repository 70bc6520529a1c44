package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Returns the text of the last child, after running the others in order; an empty block gives "".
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
		default:
			// The children before the last are run for their side effects only.
			for (int i = 0; i < childCount - 1; i++) {
				getParameter(context, i);
			}
			// fall through: the last child gives the block's text
		case 1:
			IValue paramValue = getParameter(context,childCount - 1);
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
		}
		return outputVal;
	}
	
	@Override
	public int getType() {
		return MXNodeTypeEnum.MXBLOCK;
	}
}
