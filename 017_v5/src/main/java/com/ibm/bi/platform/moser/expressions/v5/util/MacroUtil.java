package com.ibm.bi.platform.moser.expressions.v5.util;

/**
 * Class encapsulates the macro logic. <br>
 * <br>
 * 
 */
public class MacroUtil {

	/**
	 * Static helpers only; the private constructor prevents instances.
	 */
	private MacroUtil() {
	}


	/**
	 * 
	 * Turns a value into a string literal expression. Null value returns null.
	 * 
	 * @param value
	 *            Object: value to be turned into a string value. Tries toString. <br>
	 *            Numbers are returned as they are. <br>
	 * @return String expressionable unwrapped
	 */
	public static String getLiteral(Object value) {

		// Strings are wrapped in single quotes without escaping any quotes inside; other objects
		// use toString; null gives null.
		if (value == null) { return null; }

		if (value instanceof String) {
			StringBuilder sb = new StringBuilder("'");
			sb.append(value);
			sb.append("'");
			return sb.toString();
		} else {
			return value.toString();
		}
	}

	/**
	 * 
	 * @param getMacroValueExpression
	 *            String: expression naming the resource to look up
	 * @return String: expression for getResourceString
	 * 
	 *         <pre>
	 * GetResourceString( property )
	 * </pre>
	 */
	public static String getResourceString(String getMacroValueExpression) {
		StringBuilder sb = new StringBuilder("GetResourceString( ");
		sb.append(getMacroValueExpression);
		sb.append(" )");

		return sb.toString();
	}

	/**
	 * 
	 * @param innerExpression
	 *            : expression to be injected into a string expression.
	 * @return expression with injection
	 * 
	 *         <pre>
	 * '' + innerExpression + ''
	 *          </pre>
	 */
	public static String injectMacro(String innerExpression) {
		// The value is concatenated between two empty string literals, so the result has the form
		// '' + inner + ''.
		StringBuilder injectedExpression = new StringBuilder("'' + ");

		injectedExpression.append(innerExpression);
		injectedExpression.append(" + ''");

		return injectedExpression.toString();
	}

	/**
	 * 
	 * @param macroName
	 *            String: name of macro
	 * 
	 * @return <pre> #macroName# </pre>
	 */
	public static String macro(String macroName) {
		// Hash signs delimit the macro, e.g. "name" becomes "#name#".
		StringBuilder sb = new StringBuilder("#");
		sb.append(macroName);
		sb.append("#");

		return sb.toString();
	}

	/**
	 * 
	 * @param valueSourceExpression
	 *            String: value source expression to be delimited with quotation marks into a string value.
	 * 
	 * @return <pre> "'" + valueSourceExpression + "'" </pre>
	 */
	public static String macroAsString(String valueSourceExpression) {
		// The result is the quote character in double quotes, concatenated on both sides of the
		// value source.
		StringBuilder sb = new StringBuilder("\"'\" + ");
		sb.append(valueSourceExpression);
		sb.append(" + \"'\"");

		return sb.toString();
	}

	/**
	 * 
	 * @param valueSourceExpression
	 *            String: value source expression to be wrapped in the sq macro function.
	 * 
	 * @return <pre> sq( valueSourceExpression ) </pre>
	 */
	public static String sq(String valueSourceExpression) {

		StringBuilder sb = new StringBuilder("sq( ");
		sb.append(valueSourceExpression);
		sb.append(" )");

		return sb.toString();
	}

	/**
	 * 
	 * @param patternValueExpression
	 *            String: value expression to be found
	 * @param replacementValueExpression
	 *            String: value expression used to replace the pattern
	 * @param valueExpressionSourceExpression
	 *            String: source value containing the pattern
	 * @param expressionLocale
	 *            String: locale used to choose the list separator
	 * 
	 * @return <pre> substitute( patternValueExpression, replacementValueExpression, valueExpressionSourceExpression ) </pre>
	 */
	public static String substitute(String patternValueExpression, String replacementValueExpression, String valueExpressionSourceExpression,
	        String expressionLocale) {

		// Save some typing.
		String separator = FormatSymbols.getListSeparator(expressionLocale);

		// Substitute expression
		StringBuilder sb = new StringBuilder("substitute( ");

		// Argument order is pattern, replacement, then source, separated by the locale's
		// separator.
		sb.append(patternValueExpression);
		sb.append(separator);
		sb.append(" ");
		sb.append(replacementValueExpression);
		sb.append(separator);
		sb.append(" ");
		sb.append(valueExpressionSourceExpression);
		sb.append(" )");

		return sb.toString();
	}

	/**
	 * 
	 * @param patternValueExpression
	 *            String: value expression to take the substring of
	 * @param offset
	 *            int: offset passed to substr
	 * @param expressionLocale
	 *            String: locale used to choose the list separator
	 * 
	 * @return <pre> substr( patternValueExpression, offset ) </pre>
	 */
	public static String substr(String patternValueExpression, int offset, String expressionLocale) {

		// Save some typing.
		String separator = FormatSymbols.getListSeparator(expressionLocale);

		// Substring expression
		StringBuilder sb = new StringBuilder("substr( ");

		sb.append(patternValueExpression);
		sb.append(separator);
		sb.append(" ");
		// The offset is written as a plain number, with the locale's separator before it.
		sb.append(offset);
		sb.append(" )");

		return sb.toString();
	}
}
