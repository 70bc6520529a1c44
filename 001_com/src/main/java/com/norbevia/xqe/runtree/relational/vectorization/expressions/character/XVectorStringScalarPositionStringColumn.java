/*
 * Maps each row of a string column to the 1-based position of a fixed substring within it, as a
 * long.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.character;

import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorFunctionStringToLong;

public class XVectorStringScalarPositionStringColumn extends
        XVectorFunctionStringToLong {

    private static final long serialVersionUID = 1L;
    private String value;

    public XVectorStringScalarPositionStringColumn(String inValue,
            int inColumnNo, int inOutputColumnNo) {
        super(inColumnNo, inOutputColumnNo);
        value = inValue;
    }

    @Override
    protected long getResult(String s, boolean[] isNull, int index) {
        return s.indexOf(value) + 1;
    }

}
