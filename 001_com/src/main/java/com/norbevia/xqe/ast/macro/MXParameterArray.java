/*
 * Resolves a named parameter to an array of strings. The key is chosen as for a single parameter:
 * the stored name with no children, the first child's string form with one, an error otherwise.
 * The coordinator's string list is recorded as the trace result and then copied element by element
 * into a fixed-size string array value.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.ParameterAccessCoordinator;

import java.util.ArrayList;

public class MXParameterArray extends MXNode {
    private String name;

    @Override
    IValue executeImpl(XDataContext context) {
        MacroContext macroContext =
                context.getMacroContext();
        ParameterAccessCoordinator pac =
                macroContext.getPAC();
        ArrayList<String> arrayVal = null;
        String key = null;

        switch (getNumberChildren()) {
        case 0:
            key = name;
            break;
        case 1:
            IValue kval = getParameter(context, 0);
            if (kval != null) {
                key = kval.toString();
            }
            break;
        default:
            throw new MacroException(
                    "Macro exception - unexpected error.");
        }

        // Without a coordinator, or when the coordinator has no array for the key, the result is
        // an empty list, so the output is a string array of size zero rather than null.
        if (pac != null) {
            arrayVal = pac.getArray(key);
        }

        if (arrayVal == null) {
            arrayVal = new ArrayList<String>();
        }

        setPropertyValue("result", arrayVal);

        ArrayList<StringValue> arrayValStringValue =
                new ArrayList<StringValue>();
        for (String valueStr : arrayVal) {
            StringValue sval =
                    DataValueFactory
                            .createStringValue();
            sval.set(valueStr);
            arrayValStringValue.add(sval);
        }

        // The array type's length is the list size, so a list of "a" and "b" gives a string array
        // type of size 2 holding two StringValues in the same order.
        ArrayType dType =
                DataTypeFactory.getArrayType(
                        DataTypeFactory.getStringType(),
                        arrayVal.size());
        ArrayValue outputVal =
                DataValueFactory.createArrayValue(dType);
        StringValue[] emptyArray = new StringValue[0];
        outputVal.set(arrayValStringValue
                .toArray(emptyArray));

        return outputVal;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.ASTNode#getType()
     */
    @Override
    public int getType() {
        return MXNodeTypeEnum.MXPARAMETERARRAY;
    }

    /**
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     * @param theName The name to set.
     */
    public void setName(String theName) {
        this.name = theName;
    }
}
