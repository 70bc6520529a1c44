/*
 * Trims characters from the leading end, the trailing end or both ends of each row of a string
 * column, with the parent class applying TrimFunction to each row. The numeric trim spec picks the
 * side, and trimChar gives the characters to remove.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.character;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorStringFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class XVectorTrim extends XVectorStringFunction {
    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_TRIMSPEC = "trimSpec";
    private static final String ATTRIBUTE_TRIMCHAR = "trimChar";

    /**
     * trimSpecAsString lists the names of these codes in the same order, so the code minus 1
     * indexes its name: 1 is TRAILING, 2 is LEADING and 3 is BOTH.
     */
    private static final int TRAILING = 1;
    private static final int LEADING = 2;
    private static final int BOTH = 3;

    private String[] trimSpecAsString = new String[]{"TRAILING", "LEADING", "BOTH"};

    // for capture
    public XVectorTrim() {
    }

    public XVectorTrim(long trimSpec, String trimChar, int columnNo, int outputColumnNo) {
        super(columnNo, outputColumnNo, new TrimFunction(trimSpec, trimChar));
    }

    private static class TrimFunction implements IUnaryStringFunction {

        private long trimSpec;
        private String trimChar;

        TrimFunction(long theTrimSpec, String theTrimChar) {
            this.trimSpec = theTrimSpec;
            this.trimChar = theTrimChar;
        }

        /**
         * Following commons-lang StringUtils, trimChar is a set of characters removed in any order
         * from the chosen end, and a null trimChar strips whitespace. A null row returns null. A
         * spec outside 1 to 3 throws IllegalArgumentException only when a row is trimmed, not when
         * the function is built.
         */
        @Override
        public String evaluate(String s) {
            if (s == null) {
                return null;
            }
            if (trimSpec == LEADING) {
                return StringUtils.stripStart(s, trimChar);
            } else if (trimSpec == TRAILING) {
                return StringUtils.stripEnd(s, trimChar);
            } else if (trimSpec == BOTH) {
                return StringUtils.strip(s, trimChar);
            } else {
                throw new IllegalArgumentException();
            }

        }
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
        // A spec outside 1 to 3 would index outside trimSpecAsString here.
        trace.attribute(ATTRIBUTE_TRIMSPEC, trimSpecAsString[(int) (((TrimFunction) function).trimSpec - 1)]);
        trace.attribute(ATTRIBUTE_TRIMCHAR, ((TrimFunction) function).trimChar);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // capture rebuilds the TrimFunction from the numeric trimSpec and trimChar attributes
        // before calling super.capture.
        long trimSpec = Long.valueOf(inputNode.attributeValue(ATTRIBUTE_TRIMSPEC));
        String trimChar = inputNode.attributeValue(ATTRIBUTE_TRIMCHAR);
        function = new TrimFunction(trimSpec, trimChar);
        super.capture(env, inputNode);
    }
}
