/*
 * Holds keyword names for expressions as string constants: arithmetic, logarithm, power, rounding,
 * square root, statistical and trigonometric operations, plus an Undefined entry. The class is
 * abstract and has only static constants, so callers read them through the class name rather than
 * an instance.
 */
package com.norbevia.xqe.format;

public abstract class ExpressionKeyword {

    public static final String ADD = "Add";
    public static final String DIVIDE = "Divide";
    public static final String LN = "Ln";
    public static final String MULTIPLY = "Multiply";
    public static final String PERCENTILECONT = "PercentileCont";
    public static final String POWER = "Power";
    public static final String ROUND = "Round";
    public static final String ROUND_TO_INTEGER = "RoundToInteger";
    public static final String SQRT = "Sqrt";
    public static final String STANDARD_DEVIATION = "StandardDeviation";
    public static final String SUBTRACT = "Subtract";
    public static final String SUM = "Sum";
    public static final String TRIGONOMETRIC = "Trigonometric";
    public static final String UNDEFINED = "Undefined";
    public static final String VARIANCE = "Variance";
}
