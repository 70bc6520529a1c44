/*
 * Evaluates an indexed variable access, a chain of array positions and object keys. The variable
 * is looked up by name, then each child in order is evaluated as one index step applied to the
 * current value, replacing it. Integer steps index arrays, string steps index arrays after
 * conversion or look up object members, and array positions are bounds-checked. With no children
 * the variable's own value is returned.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

public class MXVariableArrayEntry extends MXNode {
    private String name;

    @Override
    IValue executeImpl(XDataContext context) {
        MacroContext macroContext =
                context.getMacroContext();

        // idx and idxStr carry over between steps; each step updates only the ones its index type
        // sets.
        int idx = -1;

        String key = getName();
        IValue v = macroContext.getVariable(key);
        if (v == null) {
            MacroContext.throwMacroExceptionReferenceNotFound(this, key);
        }

        String idxStr = null;
        for (int cno = 0; cno < getNumberChildren(); cno++) {
            IValue kval = getParameter(context, cno);
            
            // An integer sets both the position and its string form, so it can also serve as an
            // object key.
            if (kval instanceof IntegerValue) {
                IntegerValue ival = (IntegerValue)kval;
                idx = ival.getInteger();
                idxStr = kval.toString();
            } else if (kval instanceof StringValue) {
                StringValue sval = (StringValue)kval;
                // The meaning of a string step depends on the current value: a position for
                // arrays, a member key otherwise.
                if ((v instanceof ArrayValue)
                        || (v instanceof MXArray)) {
                    idx = getInteger(sval);
                } else {
                    idxStr = sval.getValue();
                }

            } else {
                // keys are of type String or Integer
                throw new MacroException(
                        "Macro exception - variable is of an unsupported type");
            }
            
            if (v instanceof ArrayValue) {
                ArrayValue aval = (ArrayValue)v;
                // For a three-element array the valid range is 0 to 2; index 3 throws with "low=0,
                // high=2, index=3".
                if ((idx < 0) || (idx >= aval.size())) {
                    throwIndexOutOfRange(key,
                            aval.size(), idx);
                }
                v = aval.getElement(idx);
            } else if (v instanceof MXArray) {
                MXArray arr = (MXArray)v;
                if ((idx < 0) || (idx >= arr.size())) {
                    throwIndexOutOfRange(key,
                            arr.size(), idx);
                }
                v = arr.get(idx);
            } else if (v instanceof MXObject) {
                // FIXME: shall we make sure that key is of type String?
                MXObject hm = (MXObject)v;
                // A missing member gives null here; a further integer or string step on that null
                // reaches the not-an-array error, while with no further step null is returned.
                v = hm.get(idxStr);
            } else {
                throwNotAnArray(key);
            }
        }           
            
        // The trace result is the value object itself, not a string.
        setPropertyValue("result", v);
        return v;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.ASTNode#getType()
     */
    public int getType() {
        return MXNodeTypeEnum.MXVARIABLEARRAYENTRY;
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

    /**
     * @see Object#toString
     * @return String
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(getNodeTypeName()).append(":");
        if (getName() != null) {
            sb.append(getName());
        }

        return sb.toString();
    }

    /**
     * Always throws; the added stack element uses the node type name as class, the trace name as
     * method, a fixed file label and the node's start line. An empty array reports high=-1.
     */
    protected void throwIndexOutOfRange(String varName,
            int theSize, int theIndex) {
        String msg =
                "Index out of range error, variable '"
                        + varName + "', low=0, high="
                        + (theSize - 1) + ", index="
                        + theIndex;
        MacroException me = new MacroException(msg);
        StackTraceElement ste =
                new StackTraceElement(
                        getNodeTypeName(), getTraceName(),
                        "file", getBeginLine());
        me.addMacroStackTraceElement(ste);
        throw me;
    }

    protected void throwNotAnArray(String varName) {
        String msg =
                "Indexing is only supported for arrays. Variable '"
                        + varName + "' is not an array.";
        MacroException me = new MacroException(msg);
        StackTraceElement ste =
                new StackTraceElement(
                        getNodeTypeName(), getTraceName(),
                        "file", getBeginLine());
        me.addMacroStackTraceElement(ste);
        throw me;
    }
}
