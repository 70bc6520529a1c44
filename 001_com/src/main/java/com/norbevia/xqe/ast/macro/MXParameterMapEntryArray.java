/*
 * Reads one entry of a named parameter map as an array of strings. The map name and key are chosen
 * by child count as for a single map entry: one child supplies only the key, two supply map then
 * key, other counts throw. The string list from the coordinator, or an empty list when there is
 * none, is recorded as the trace result and copied into a string array value whose declared size
 * equals the list length.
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

public class MXParameterMapEntryArray extends MXNode {
    private String mapName;

    @Override
    IValue executeImpl(XDataContext context) {
        MacroContext macroContext =
                context.getMacroContext();
        ParameterAccessCoordinator pac =
                macroContext.getPAC();
        ArrayList<String> arrayVal = null;

        String tmapName = null;
        String tkey = null;

        switch (getNumberChildren()) {
        case 1: // 1 child, the key
            // A null child value leaves the key null, and the map name is null here if the field
            // was never set.
            tmapName = mapName;
            IValue kval = getParameter(context, 0);
            if (kval != null) {
                tkey = kval.toString();
            }
            break;
        case 2: // 2 children: map and key
            IValue mval = getParameter(context, 0);
            if (mval != null) {
                tmapName = mval.toString();
            }
            kval = getParameter(context, 1);
            if (kval != null) {
                tkey = kval.toString();
            }
            break;
        default:
            throw new MacroException(
                    "Macro exception - unexpected error.");
        }

        if (pac != null) {
            arrayVal = pac.getArray(tmapName, tkey);
        }

        // An empty list here produces a zero-length string array, so callers get an array value
        // even when the map or key is unknown.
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

        ArrayType dType =
                DataTypeFactory.getArrayType(
                        DataTypeFactory.getStringType(),
                        arrayVal.size());
        ArrayValue outputVal =
                DataValueFactory.createArrayValue(dType);
        // The zero-length array only supplies the element type to toArray, which allocates a
        // StringValue array of the right size.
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
        return MXNodeTypeEnum.MXPARAMETERMAPENTRYARRAY;
    }

    /**
     * @return The mapName.
     */
    public String getMapName() {
        return mapName;
    }

    /**
     * Sets the name.
     * @param theName The name to set.
     */
    public void setMapName(String theName) {
        this.mapName = theName;
    }

}
