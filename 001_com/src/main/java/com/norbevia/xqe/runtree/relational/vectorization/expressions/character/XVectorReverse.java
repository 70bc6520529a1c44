package com.norbevia.xqe.runtree.relational.vectorization.expressions.character;

import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorStringFunction;

/**
 * REVERSE of a string column, one value at a time; "abc" gives "cba".
 */
public class XVectorReverse extends XVectorStringFunction {
    private static final long serialVersionUID = 1L;

    public XVectorReverse(int columnNo, int outputColumnNo) {
        // A null input string stays null, as in the row-by-row REVERSE function.
        super(columnNo, outputColumnNo,
                new IUnaryStringFunction() {
                    @Override
                    public String evaluate(String s) {
                        if (s == null) {
                            return null;
                        } else {
                            // StringBuilder.reverse keeps surrogate pairs in order.
                            return new StringBuilder(s).reverse().toString();
                        }
                    }
                });
    }

}
