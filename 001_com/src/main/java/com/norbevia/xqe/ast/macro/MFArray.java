/*
 * Implements the array macro function, which flattens all of its arguments into a single string
 * array. String arguments are added as they are, and ArrayValue arguments contribute each of their
 * elements. MXArray arguments contribute one entry per element. Arguments of any other type add
 * nothing.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.ArrayList;

public class MFArray extends MFAbstractFunction {
	
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode)
    {
		// Flatten string and array arguments into a single string array.
		ArrayList<IValue> values = new ArrayList<IValue>();
		int nc = theFunctionNode.getNumberChildren();
		for (int i = 0; i < nc; i++) {
			IValue rval;
			rval = theFunctionNode.getParameter(theContext, i);
			if (rval instanceof StringValue) {
				values.add(rval);
			} else if (rval instanceof ArrayValue) {
				ArrayValue aval = (ArrayValue)rval;
				Value[] a = aval.getValues();
				int nnc = a.length;
				for (int k = 0; k < nnc; k++) {
					values.add(a[k]);
				}
			} else if (rval instanceof MXArray) {
				MXArray aval = (MXArray)rval;
				int nnc = aval.size();
				for (int k = 0; k < nnc; k++) {
					IValue v = aval.get(k);
					if (v instanceof StringValue) {
						values.add(v);
					} else {
						// A non-string MXArray element still takes up a position as an empty
						// string, so an MXArray of three items always adds three entries.
						StringValue nv = DataValueFactory.createStringValue();
						nv.set("");
						values.add(nv);
					}
				}
			}
		}
		// The array type is sized to the flattened count; for example, 'a', a two-element array
		// and 'b' give a string array of size 4.
		ArrayType dType = DataTypeFactory.getArrayType(DataTypeFactory.getStringType(), values.size());
		ArrayValue result = DataValueFactory.createArrayValue(dType);
		StringValue[] x = new StringValue[0];
		result.set(values.toArray(x));
		return result;
    }
	
	public String getFunctionName()
	{
	    return "array";
	}


}
