/*
 * Evaluates a simple case expression: the first child yields a string token, and the following
 * children are when clauses, each holding a comparison string and a result, with an optional else
 * child last. The first when clause whose string equals the token supplies the result; otherwise
 * the else child's value is used, and with neither the result is an empty string. The chosen value
 * is returned as is, while a string form is kept as the trace result.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

public class MXSimpleCase extends MXNode {
    @Override
    IValue executeImpl(XDataContext context)
            throws MacroException {
        IValue result = null;

        // The first param is the token being compared
        IValue firstArg = getParameter(context, 0);
        String token = null;
        // A null first argument also fails this test and throws.
        if (firstArg instanceof StringValue) {
            token = firstArg.toString();
        } else {
            final String msg =
                    "Argument type 1 of simple case must be of type String.";
            throw new MacroException(msg);
        }
        setPropertyValue("result_1", token);

        // Find the first when case to match or the else case
        for (int i = 1; i < getNumberChildren(); i++) {
            MXNode whenOrElseClause =
                    (MXNode)getChild(i);
            if (whenOrElseClause.getNodeType() == MXNodeTypeEnum.MXSIMPLEWHEN) {
                // This is a when clause
                IValue whenValue =
                        whenOrElseClause
                                .getParameter(context, 0);

                String whenStr = null;
                if (whenValue instanceof StringValue) {
                    whenStr = whenValue.toString();
                } else {
                    final String msg =
                            "When clause "
                                    + (i + 1)
                                    + " of simple case must be of type String.";
                    throw new MacroException(msg);
                }

                if (whenStr.equals(token)) {
                    result =
                            whenOrElseClause
                                    .getParameter(context, 1);
                    break;
                }
            } else {
                // This is the else case which is always the last child
                result =
                        getParameter(context,
                                getNumberChildren() - 1);
            }
        }

        if (result == null) {
            StringValue outputVal =
                    DataValueFactory.createStringValue();
            outputVal.set("");
            result = outputVal;
        }

        String s = "";
        // Values of other types are still returned, but their trace result stays the empty string.
        if (result instanceof StringValue) {
            s = ((StringValue)result).getString();
        } else if (result instanceof ArrayValue) {
            s = ((ArrayValue)result).toString();
        }
        setPropertyValue("result", s);

        return result;

    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.ASTNode#getType()
     */
    public int getType() {
        return MXNodeTypeEnum.MXSIMPLECASE;
    }
}
