/*
 * Reports the 1-based position of a fixed string in each row of a string column, with all
 * behaviour inherited unchanged from its parent.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.character;

public class XVectorStringScalarIndexStringColumn extends XVectorStringScalarPositionStringColumn {

    private static final long serialVersionUID = 1L;

    public XVectorStringScalarIndexStringColumn(String inValue,
            int inColumnNo, int inOutputColumnNo) {
        super(inValue, inColumnNo, inOutputColumnNo);
    }

}
