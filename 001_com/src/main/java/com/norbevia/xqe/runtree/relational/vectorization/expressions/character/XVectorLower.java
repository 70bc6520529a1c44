/*
 * Lower-cases each string row by passing the generic string function base a one-argument function.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.character;

import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorStringFunction;

public class XVectorLower extends XVectorStringFunction {
    private static final long serialVersionUID = 1L;

    public XVectorLower(int columnNo, int outputColumnNo) {
        super(columnNo, outputColumnNo,
                new IUnaryStringFunction() {
                    @Override
                    public String evaluate(String s) {
                        // A null string gives null back instead of throwing.
                        if (s == null) {
                            return null;
                        } else {
                            // toLowerCase with no argument follows the JVM default locale, so the
                            // result can vary by locale.
                            return s.toLowerCase();
                        }
                    }
                });
    }

}
