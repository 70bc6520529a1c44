/*
 * Evaluates SQL LIKE by translating the pattern into a java.util.regex expression and requiring
 * the whole text argument to match it. When the pattern, and the escape if one is given, are
 * literals, execute sends the call to executeLiteral, which compiles the regex once and keeps it
 * in regEx. Otherwise executeNonLiteral rebuilds and recompiles it on every call. Both paths take
 * the regex text from getPattern and the flags from getFlags, which subclasses can override. A
 * null text, pattern or escape gives a null result.
 */
package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.collators.CollatorPoolFactory;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.ITextValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.regex.Pattern;

public class Like extends BooleanFunction {

    /**
     * Regex pieces written by the translation; isSpecial treats the single characters here as
     * needing a backslash when they occur literally in a LIKE pattern.
     */
    private static final String RX_ZERO_OR_MORE = ".*";
    private static final char RX_SINGLE_CHAR = '.';
    private static final char RX_ESCAPE_CHAR = '\\';
    private static final char RX_BINARY_EXPANSION = '*';
    private static final char RX_START_OF_LINE = '^';
    private static final char RX_END_OF_LINE = '$';
    private static final char RX_OPEN_BRACKET = '[';
    private static final char RX_CLOSE_BRACKET = ']';
    private static final char RX_LOGICAL_OR = '|';
    private static final char RX_LEFT_PAREN = '(';
    private static final char RX_RIGHT_PAREN = ')';
    private static final char RX_LEFT_CURLY = '{';
    private static final char RX_RIGHT_CURLY = '}';
    private static final char RX_QUESTION_MARK = '?';
    private static final char RX_PLUS_CHAR = '+';
    private static final char RX_COLUMN_CHAR = ':';

    private static final char SQL_PERCENT = '%';
    private static final char SQL_UNDERSCORE = '_';

    /**
     * Compiled literal pattern, set by the first executeLiteral call that sees a non-null pattern
     * and then reused by every later call on this instance without reading the pattern again.
     */
    private Pattern regEx;

    public static final byte[][] ACCEPTED_TYPES = new byte[][] { DataTypeCode.ALL_TEXT_TYPES, DataTypeCode.ALL_CHARACTER_TYPES,
        DataTypeCode.ALL_CHARACTER_TYPES};

    /**
     * Equals 3, the arity that includes an escape; the code compares the parameter count to it to
     * tell whether an escape was given.
     */
    protected static final int MAX_ARGS = ACCEPTED_TYPES.length;

    public Like() {
        this("Like");
    }

    public Like(String name) {
        super(name, ACCEPTED_TYPES, false, MAX_ARGS - 1);
    }

    public Like(String name, String syntacticName) {
        super(name, syntacticName, ACCEPTED_TYPES, false, MAX_ARGS - 1);
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException {

        int nArgs = pEvaluator.getParameterCount();

        // Only calls whose pattern-forming arguments are all literal take the cached path; a
        // literal pattern with a non-literal escape goes to executeNonLiteral.
        if (pEvaluator.isParameterLiteral(1) && nArgs == 2) {
            // a LIKE B
            executeLiteral(context, pEvaluator, outputArg);
        } else if (pEvaluator.isParameterLiteral(1) && nArgs == MAX_ARGS && pEvaluator.isParameterLiteral(2)) {
            // a LIKE B ESCAPE C
            executeLiteral(context, pEvaluator, outputArg);
        } else {
            executeNonLiteral(context, pEvaluator, outputArg);
        }
    }

    // literal means that the pattern is a literal value and can thus be compiled
    private void executeLiteral(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException {

        IValue input1 = pEvaluator.getParameter(context, 0);

        Value output = (Value) outputArg;

        if (input1.isNull()) {
            output.setNull();
            return;
        }

        ITextValue expression = (ITextValue) input1;

        String pattern;

        // The regex is built only once; a null pattern returns before regEx is set, so the next
        // call tries again.
        if (regEx == null) {
            pattern = getPattern(context, pEvaluator);
            if (pattern == null) {
                output.setNull();
                return;
            }
            try {
                // Syntax or flag errors from Pattern.compile are rethrown through
                // XQERuntimeException.wrap.
                regEx = Pattern.compile(pattern, getFlags(context, pEvaluator));
            } catch(Exception e) {
                // invalid pattern or flags
                throw XQERuntimeException.wrap(e);
            }
        }

        String expr = expression.getString();

        // matches() requires the whole string to match, which the ^ and $ anchors from the
        // translation also demand.
        boolean matched = regEx.matcher(expr).matches();

        if (matched) {
            output.set(BooleanValue.TRUE);
        } else {
            output.set(BooleanValue.FALSE);
        }
    }

    // non-literal --> the pattern is NOT a constant so compile on the fly
    private void executeNonLiteral(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException {

        IValue input1 = pEvaluator.getParameter(context, 0);

        Value output = (Value) outputArg;

        if (input1.isNull()) {
            output.setNull();
            return;
        }

        ITextValue expression = (ITextValue) input1;

        String pattern = getPattern(context, pEvaluator);
        if (pattern == null) {
            output.setNull();
            return;
        }

        String expr = expression.getString();
        Pattern r = Pattern.compile(pattern, getFlags(context, pEvaluator));

        boolean matched = r.matcher(expr).matches();

        if (matched) {
            output.set(BooleanValue.TRUE);
        } else {
            output.set(BooleanValue.FALSE);
        }


    }

    /**
     * DOTALL is always set so that "." and ".*" from the wildcards also match line terminators;
     * CASE_INSENSITIVE is added when the local collator's strength is below the TERTIARY weight.
     */
    public static int getFlags(XDataContext context) {

        int flags = Pattern.DOTALL;

        if (context.getLocalCollator().getStrength() < CollatorPoolFactory.CollatorWeight.TERTIARY.getWeight()) {
            flags |= Pattern.CASE_INSENSITIVE;
        }

        return flags;
    }

    protected int getFlags(XDataContext context, IParameterEvaluator pEvaluator) {
        return getFlags(context);
    }

    /**
     * Returns the regex for argument 1, or null when the pattern is null or when three arguments
     * are given and the escape is null; callers turn null into a null result.
     */
    protected String getPattern(XDataContext context, IParameterEvaluator pEvaluator) {
        IValue input1 = pEvaluator.getParameter(context, 1);

        if (input1.isNull()) {
            return null;
        }
        TextValue pattern = (TextValue) input1;

        TextValue escape = null;
        if (pEvaluator.getParameterCount() == MAX_ARGS) {
            IValue input2 = pEvaluator.getParameter(context, 2);
            if (input2.isNull()) {
                return null;
            }
            escape = (TextValue) input2;
        }

        return likePatternToRegExp(pattern.getString(), escape);
    }

    /**
     * A null or empty escape is mapped to a space, which the char overload reads as "no escape";
     * otherwise only the first character of the escape is used.
     */
    public static String likePatternToRegExp(String pattern, TextValue escape) {
        boolean escapeOff = escape == null || escape.getCurrentLength() == 0;
        char e;
        if (!escapeOff) {
            e = escape.getString().charAt(0);
        } else {
            e = ' ';
        }

        return likePatternToRegExp(pattern, e);
    }

    public static String likePatternToRegExp(String pattern, String escape) {
        boolean escapeOff = escape == null || escape.isEmpty();
        char e;
        if (!escapeOff) {
            e = escape.charAt(0);
        } else {
            e = ' ';
        }

        return likePatternToRegExp(pattern, e);
    }

    /**
     * Walks the pattern from its last character to its first and inserts each piece at the front,
     * so the output keeps the input's order while isPreceedingEscape can still look left in the
     * original. Without an escape, "a%_b" gives "^a.*.b$". With escape '!', "50!%" gives "^50%$":
     * the '%' has one '!' before it and stays literal, and that '!' is dropped because nothing
     * escapes it. An empty pattern matches only empty text.
     */
    public static String likePatternToRegExp(String pattern, char escape) {
        int len = pattern.length();

        if (len == 0) {
            return new String("^$");
        }

        StringBuilder b = new StringBuilder();
        
        for (int i = len - 1; i >= 0; i--) {
            char c = pattern.charAt(i);
            // A space escape means escaping is off, so every percent and underscore becomes a
            // wildcard.
            if (escape == ' ') {
                if (c == SQL_PERCENT) {
                    b.insert(0, RX_ZERO_OR_MORE);
                } else if (c == SQL_UNDERSCORE) {
                    b.insert(0, RX_SINGLE_CHAR);
                } else {
                    b.insert(0, c);
                    if (isSpecial(c)) {
                        b.insert(0, RX_ESCAPE_CHAR);
                    }
                }
            } else {
                if (c == SQL_PERCENT || c == SQL_UNDERSCORE) {
                    // if percent or underscore is an escaped
                    // char
                    if (isPreceedingEscape(pattern, i - 1, escape)) {
                        b.insert(0, c);
                    } else {
                        if (c == SQL_PERCENT) {
                            b.insert(0, RX_ZERO_OR_MORE);
                        } else {

                            b.insert(0, RX_SINGLE_CHAR);
                        }
                    }
                } else if (c == escape) {
                    // If there is a preceeding like escape then the
                    // current escape is a plain character, otherwise
                    // it is dropped
                    if (i == 0 || !isPreceedingEscape(pattern, i - 1, escape)) {
                        // do nothing - we've ignored this special
                        // sequence
                    } else { // we are just a character insert it
                        // The escape character is quoted when isSpecial flags it.
                        b.insert(0, escape);
                        if (isSpecial(escape)) {
                            b.insert(0, RX_ESCAPE_CHAR);
                        }
                    }
                } else {
                    b.insert(0, c);
                    if (isSpecial(c)) {
                        b.insert(0, RX_ESCAPE_CHAR);
                    }
                }
            }
        }
        b.insert(0, RX_START_OF_LINE);
        b.append(RX_END_OF_LINE);
        return b.toString();
    }

    /**
     * Counts the run of escape characters that ends at index and extends left; an odd count means
     * the character after index is escaped, since each pair stands for one literal escape. For
     * "x!!!%" with escape '!', the '%' sees a run of three and stays literal. An index below zero
     * gives false.
     */
    private static boolean isPreceedingEscape(String s, int index, char escape) {
        int count = 0;
        while (index >= 0 && s.charAt(index) == escape) {
            count++;
            index--;
        }

        return count % 2 == 1;
    }

    /**
     * True for regex metacharacters that must be backslash-quoted to match themselves; any other
     * character is copied without a backslash.
     */
    private static boolean isSpecial(char c) {
        switch (c) {
        case RX_SINGLE_CHAR:
        case RX_ESCAPE_CHAR:
        case RX_BINARY_EXPANSION:
        case RX_START_OF_LINE:
        case RX_END_OF_LINE:
        case RX_OPEN_BRACKET:
        case RX_CLOSE_BRACKET:
        case RX_LOGICAL_OR:
        case RX_LEFT_PAREN:
        case RX_RIGHT_PAREN:
        case RX_LEFT_CURLY:
        case RX_RIGHT_CURLY:
        case RX_QUESTION_MARK:
        case RX_PLUS_CHAR:
        case RX_COLUMN_CHAR:
            return true;
        default:
            return false;
        }
    }
}
