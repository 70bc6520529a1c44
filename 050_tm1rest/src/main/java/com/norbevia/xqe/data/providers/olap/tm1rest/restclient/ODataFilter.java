package com.norbevia.xqe.data.providers.olap.tm1rest.restclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helpers for composing OData filter expressions.
 * <br><br>
 */
// Use with care, or combine it with ODataUriBuilder
public final class ODataFilter {

    /** Supported logical operators, enumerated along with the actual operator token */
    public enum LogicalOperator {
        // Relational
        EQUALS("%20eq%20"),
        NOT_EQUALS("%20ne%20"),
        GREATER_THAN("%20gt%20"),
        GREATER_OR_EQUAL("%20ge%20"),
        LESS_THAN("%20lt%20"),
        LESS_OR_EQUAL("%20le%20"),

        // Boolean
        AND("%20and%20"),
        OR("%20or%20"),
        /**
         * Unary, so only a trailing space; used as a prefix by not().
         */
        NOT("not%20");

        /** The raw token as defined in the odata specification */
        private final String mToken;

        /** Private constructor used by enum */
        private LogicalOperator(final String token) {
            this.mToken = token;
        }

        /** Get the raw token as defined in the odata specification. */
        public String getToken() {
            return this.mToken;
        }
    }

    /** Hidden default constructor */
    private ODataFilter() {
    }

    /** eq */
    public static String eq(final String left, final Object right) {
        return expression(left, LogicalOperator.EQUALS, right);
    }

    /** eq for string literals */
    public static String eql(final String left, final Object right) {
        return literalExpression(left, LogicalOperator.EQUALS, right);
    }

    /** ne */
    public static String ne(final String left, final Object right) {
        return expression(left, LogicalOperator.NOT_EQUALS, right);
    }

    /** ne for string literals */
    public static String nel(final String left, final Object right) {
        return literalExpression(left, LogicalOperator.NOT_EQUALS, right);
    }

    /** gt */
    public static String gt(final String left, final Object right) {
        return expression(left, LogicalOperator.GREATER_THAN, right);
    }

    /** gt for string literals */
    public static String gtl(final String left, final Object right) {
        return literalExpression(left, LogicalOperator.GREATER_THAN, right);
    }

    /** ge */
    public static String ge(final String left, final Object right) {
        return expression(left, LogicalOperator.GREATER_OR_EQUAL, right);
    }

    /** ge for string literals */
    public static String gel(final String left, final Object right) {
        return literalExpression(left, LogicalOperator.GREATER_OR_EQUAL, right);
    }

    /** lt  */
    public static String lt(final String left, final Object right) {
        return expression(left, LogicalOperator.LESS_THAN, right);
    }

    /** lt for string literals */
    public static String ltl(final String left, final Object right) {
        return literalExpression(left, LogicalOperator.LESS_THAN, right);
    }

    /** le  */
    public static String le(final String left, final Object right) {
        return expression(left, LogicalOperator.LESS_OR_EQUAL, right);
    }

    /** le for string literals */
    public static String lel(final String left, final Object right) {
        return literalExpression(left, LogicalOperator.LESS_OR_EQUAL, right);
    }

    /** and  */
    public static String and(final String left, final String right) {
        return expression(left, LogicalOperator.AND, right);
    }

    /** or  */
    public static String or(final String left, final String right) {
        return expression(left, LogicalOperator.OR, right);
    }

    /** not  */
    public static String not(final String operand) {
        StringBuilder builder = new StringBuilder("(");
        builder.append(LogicalOperator.NOT.getToken()).append(operand).append(")");
        return builder.toString();
    }

    /** Render expression */
    private static String expression(final String left, final LogicalOperator operator, final Object right) {
        StringBuilder builder = new StringBuilder("(");
        builder.append(left).append(operator.getToken()).append(right.toString()).append(")");
        return builder.toString();
    }

    /** Render expression for literal string */
    private static String literalExpression(final String param, final LogicalOperator operator, final Object value) {
        // The value is quoted as a whole; it is not checked for valid odata
        StringBuilder builder = new StringBuilder("(");
        builder.append(param).append(operator.getToken());
        // Quotes inside the value are doubled and the value is percent-encoded.
        builder.append("'").append(encodeLiteral(value.toString())).append("'");
        builder.append(")");
        return builder.toString();
    }

    /** Double single quotes and percent-encode a literal value */
    static String encodeLiteral(final String value) {
        try {
            return URLEncoder.encode(value.replace("'", "''"), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
