package com.ibm.bi.platform.moser.expressions.v5.util;

import java.util.List;

/**
 * Class encapsulates UDS expression logic. <br>
 * In general the methods in this class do not instantiate the objects they return. The string value of the objects will be used. <br>
 * <br>
 * 
 */
public abstract class ExpressionUtil {

	private ExpressionUtil() {
	}

	/**
	 * Generated expressions use CRLF line breaks; nest relies on this exact sequence when
	 * re-indenting.
	 */
	public static final String NEWLINE = "\r\n";
	public static final String INDENT = "    ";
	public static final String NEWLINE_INDENT = NEWLINE + INDENT;

	/**
	 * 
	 * @param identifier
	 *            String: value that is checked for null
	 * @param nonNullValue
	 *            String: value to return instead of null
	 * @return String : coalesce expression.
	 * 
	 *         <pre>
	 * coalesce ( nullable value,  non -null value )
	 * </pre>
	 */
	public static String coalesce(String identifier, String nonNullValue, String expressionLocale) {
		StringBuilder sb = new StringBuilder();

		sb.append("coalesce ( ");
		sb.append(identifier);
		// The list separator depends on the locale, either a comma or a semicolon.
		sb.append(FormatSymbols.getListSeparator(expressionLocale));

		sb.append(" ");
		sb.append(nonNullValue);
		sb.append(" )");

		return sb.toString();
	}

	/**
	 * Unary function
	 * 
	 * @param identifier
	 *            String: value that will be negated
	 * @return String : negation expression.
	 * 
	 *         <pre>
	 * - a
	 * </pre>
	 */
	public static String negate(String identifier) {
		StringBuilder sb = new StringBuilder("- ");
		sb.append(identifier);
		return sb.toString();
	}

	/**
	 * Unary function
	 * 
	 * @param predicate
	 *            String: predicate that will be negated
	 * @return String : not expression.
	 * 
	 *         <pre>
	 * not a
	 * </pre>
	 */
	public static String not(String predicate) {
		StringBuilder sb = new StringBuilder("not ");
		sb.append(predicate);
		return sb.toString();
	}

	/**
	 * 
	 * @param identifier
	 *            String: identifier, value or expression
	 * @return String : null predicate
	 * 
	 *         <pre>
	 * a is null
	 * </pre>
	 */
	public static String isNull(String identifier) {
		StringBuilder sb = new StringBuilder(identifier);
		sb.append(" is null");

		return sb.toString();
	}

	/**
	 * 
	 * @param identifier
	 *            String: identifier, value or expression
	 * @return String : NOT NULL predicate
	 * 
	 *         <pre>
	 * a is not null
	 * </pre>
	 */
	public static String isNotNull(String identifier) {
		StringBuilder sb = new StringBuilder(identifier);
		sb.append(" is not null");

		return sb.toString();
	}

	/**
	 * 
	 * @param predicate
	 *            String: predicate
	 * @param thenExpression
	 *            String: thenExpression
	 * @return String : WHEN-THEN clause
	 * 
	 *         <pre>
	 * when (predicate) then (then-expression)
	 * </pre>
	 */
	public static String whenThen(String predicate, String thenExpression) {
		StringBuilder sb = new StringBuilder(whenExp(predicate));
		sb.append(" ");
		sb.append(thenExp(thenExpression));

		return sb.toString();
	}

	/**
	 * 
	 * @param predicates
	 *            String[]: predicates
	 * @param thenExpressions
	 *            String[]: string array of expressions. Has to be the same dimensions as predicates
	 * @return String : CASE clause
	 *         <pre>
	 * case
	 * when ( predicates[0] ) then ( thenExpressions[0] )
	 * when ( predicates[1] ) then ( thenExpressions[1] )
	 * ..
	 * when ( predicates[n] ) then ( thenExpressions[n] )
	 * end
	 * </pre>
	 */
	public static String caseWhenThen(String[] predicates, String[] thenExpressions) {
		// thenExpressions must have at least as many elements as predicates, or indexing fails.
		String[] whenThenExps = new String[(predicates.length)];

		// build bins expressions
		for (int i = 0; i < predicates.length; i++) {
			whenThenExps[i] = whenThen(predicates[i], thenExpressions[i]);
		}

		return assembleCase(whenThenExps);
	}

	/**
	 * 
	 * @param source
	 *            String: searchExpression
	 * @param predicates
	 *            String[] : predicates
	 * @param thenExpressions
	 *            String[] : thenExpressions
	 * @return String : searchCase clause
	 *         <pre>
	 * case (searchColumnName)
	 * when ( evaluation[0] ) then ( expression[0] )
	 * when ( evaluation[1] ) then ( expression[1] )
	 * ..
	 * when ( evaluation[n] ) then ( expression[n] )
	 * end
	 * </pre>
	 */
	public static String searchCase(String source, String[] predicates, String[] thenExpressions) {
		StringBuilder sb = new StringBuilder();

		// Unlike assembleCase, this form names a source after "case" and writes each branch
		// directly.
		sb.append("case");
		sb.append(" ( ");
		sb.append(source);
		sb.append(" ) ");
		sb.append(NEWLINE);

		// thenExpressions must have at least as many elements as predicates.
		for (int i = 0; i < predicates.length; i++) {
			sb.append(INDENT);
			sb.append(whenThen(predicates[i], thenExpressions[i]));
			sb.append(NEWLINE);
		}

		sb.append("end");

		return sb.toString();
	}

	/**
	 * 
	 * @param source
	 *            String: value or expression to be cast
	 * @param type
	 *            String: data type for cast
	 * @return String : cast expression
	 * 
	 *         <pre>
	 * cast ( expression ,  data type )
	 * </pre>
	 */
	public static String cast(String source, String type, String expressionLocale) {
		StringBuilder sb = new StringBuilder();

		sb.append("cast ( ");
		sb.append(source);
		// Locale-specific separator between the source and the type.
		sb.append(FormatSymbols.getListSeparator(expressionLocale));

		sb.append(" ");
		sb.append(type);
		sb.append(" )");

		return sb.toString();
	}

	/**
	 * 
	 * @param expression
	 *            String: value to be ceiled
	 * @return String : ceil expression
	 * 
	 *         <pre>
	 * ceil ( expression )
	 * </pre>
	 */
	public static String ceil(String expression) {
		StringBuilder sb = new StringBuilder();

		sb.append("ceil ( ");
		sb.append(expression);
		sb.append(" )");

		return sb.toString();
	}

	/**
	 * 
	 * @param expression
	 *            String: value to be floored
	 * @return String : floor expression
	 * 
	 *         <pre>
	 * floor ( expression )
	 * </pre>
	 */
	public static String floor(String expression) {
		StringBuilder sb = new StringBuilder();

		sb.append("floor ( ");
		sb.append(expression);
		sb.append(" )");

		return sb.toString();
	}

	/**
	 * 
	 * @param ifExpression
	 *            String: If-expression
	 * @param thenExpression
	 *            String: Then-expression
	 * @param elseExpression
	 *            String: Else-expression
	 * @return If Then Else expression
	 * 
	 *         <pre>
	 * if ( expression ) 
	 * then ( then expression ) 
	 * else ( else expression )
	 * </pre>
	 */
	public static String ifThenElse(String ifExpression, String thenExpression, String elseExpression) {

		StringBuilder sb = new StringBuilder(ifExp(ifExpression));
		sb.append(NEWLINE);
		sb.append(thenExp(thenExpression));
		sb.append(NEWLINE);
		sb.append(elseExp(elseExpression));

		return sb.toString();
	}

	/**
	 * 
	 * @param ifExpression
	 *            String: If-expression
	 * @param thenExpression
	 *            String: Then-expression
	 * @param elseExpression
	 *            String: Else-expression
	 * @return Inline If Then Else expression
	 * 
	 *         <pre>
	 * if ( expression ) then ( then expression ) else ( else expression )
	 * </pre>
	 */
	public static String inlineIfThenElse(String ifExpression, String thenExpression, String elseExpression) {

		StringBuilder sb = new StringBuilder(ifExp(ifExpression));
		sb.append(" ");
		sb.append(thenExp(thenExpression));
		sb.append(" ");
		sb.append(elseExp(elseExpression));

		return sb.toString();
	}

	/**
	 * Core Methods for all if-then expressions.
	 * 
	 * @param expression
	 *            String: expression for IF
	 * @return String : if exp
	 * 
	 *         <pre>
	 * if ( expression )
	 * </pre>
	 */
	private static String ifExp(String expression) {
		StringBuilder sb = new StringBuilder("if ( ");
		sb.append(expression);
		sb.append(" )");

		return sb.toString();
	}

	/**
	 * 
	 * @param expression
	 *            String: expression for ELSE
	 * @return String : else exp
	 * 
	 *         <pre>
	 * else ( expression )
	 * </pre>
	 */
	public static String elseExp(String expression) {
		StringBuilder sb = new StringBuilder("else ( ");
		sb.append(expression);
		sb.append(" )");

		return sb.toString();
	}

	/**
	 * Core Methods for all when-then expressions.
	 * 
	 * @param expression
	 *            String: expression for WHEN
	 * @return String : when exp
	 * 
	 *         <pre>
	 * when ( expression )
	 * </pre>
	 */
	private static String whenExp(String expression) {
		StringBuilder sb = new StringBuilder("when ( ");
		sb.append(expression);
		sb.append(" )");

		return sb.toString();
	}

	/**
	 * Core Methods for all when-then expressions.
	 * 
	 * @param expression
	 *            String: expression for THEN
	 * @return String : then exp
	 * 
	 *         <pre>
	 * then ( expression )
	 * </pre>
	 */
	private static String thenExp(String expression) {
		StringBuilder sb = new StringBuilder("then ( ");
		sb.append(expression);
		sb.append(" )");

		return sb.toString();
	}

	/**
	 * Creates standard when-in-then clause for complex groupings or other IN-operations.
	 * 
	 * @param columnName
	 *            String: name of column
	 * @param columnValues
	 *            String[]: values of column to be compared in the <code>when</code> predicate
	 * @param groupName
	 *            String: name of group/expression to return in the <code>then</code> clause
	 * @return String : when-group-then expression
	 * 
	 *         <pre>
	 * when ( column in (column_val1, ..., column_valN ) ) then ( group_name )
	 * </pre>
	 */
	public static String whenInThen(String columnName, String[] columnValues, String groupName, String expressionLocale) {
		// The in predicate may already contain an "or ... is null" branch, and whenThen puts it in
		// parentheses.
		return whenThen(in(columnName, columnValues, expressionLocale), groupName);
	}

	/**
	 * Unary expression. Returns an in expression for a set of values. <br>
	 * Null values are removed from the list of values and checked in a separate <code>is null</code> branch. <br>
	 * 
	 * @param columnName
	 *            String: name of column
	 * @param columnValues
	 *            String[]: values to check for
	 * @return String : in expression. The expression might contain an <code>is null</code> branch.
	 * 
	 *         <pre>
	 * a in ( value1, value2, value3 )
	 * </pre>
	 */
	public static String in(String columnName, String[] columnValues, String expressionLocale) {
		String separator = FormatSymbols.getListSeparator(expressionLocale);
		// With a null value in the list, the result becomes "a in ( ... ) or a is null", because
		// "in" cannot match null.
		return assembleSelection(separator, columnName, columnValues, "in", "or", isNull(columnName));
	}

	/**
	 * Null literals are taken out of the list and represented by pipedExpression, joined with
	 * comboElement when a list is present.
	 */
	private static String assembleSelection(String separator, String identifier, String[] values, String valueComparison, String comboElement,
	        String pipedExpression) {
		// Deal with "in" clause:
		// null literals are kept out of the list and handled by a separate predicate.
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		boolean containsNull = false;

		// in-list
		for (Object value : values) {
			// Both Java null and the "__NULL_NAME__" marker count as null.
			if (isNullLiteral(value)) {
				// Remember an occurrence of a null value in list
				containsNull = true;
				continue;
			} else {
				// The opening "identifier op (" is written only once a non-null value appears, so
				// a list of only nulls gives just pipedExpression.
				if (isFirst) {
					// "in" comparison part of in list
					sb.append(identifier);
					sb.append(" ");
					sb.append(valueComparison);
					sb.append(" ( ");

					isFirst = false;
				} else {
					sb.append(separator);
					sb.append(" ");
				}

				// Values are inserted as given; the caller must quote them.
				sb.append(value);
			}
		}
		// Close in-list parenthesis
		if (!isFirst) {
			sb.append(" )");
		}

		if (containsNull) {
			// The connector is needed only when an in-list comes before the null branch.
			if (!isFirst) {
				sb.append(" ");
				sb.append(comboElement);
				sb.append(" ");
			}
			// For values { 1, null } this gives "a in ( 1 ) or a is null"; for not in it gives "a
			// not in ( 1 ) and a is not null".
			sb.append(pipedExpression);
		}

		// Empty values give an empty string.
		return sb.toString();
	}

	/**
	 * Unary expression. Returns a not in expression for a set of values. <br>
	 * Null values in the set add an <code>is not null</code> branch. <br>
	 * 
	 * Null semantics are the same as in <code>in</code>-expression. <br>
	 * 
	 * @param columnName
	 *            String: name of column
	 * @param notInValues
	 *            String[]: values to check for
	 * @return String: not in expression. The expression might contain an null skip branch.
	 * 
	 *         <pre>
	 * a not in ( 1, 2, 3, 4 )
	 * </pre>
	 */
	public static String notIn(String columnName, String[] notInValues, String expressionLocale) {
		String separator = FormatSymbols.getListSeparator(expressionLocale);
		// The "and is not null" branch keeps nulls out when the list contained a null.
		return assembleSelection(separator, columnName, notInValues, "not in", "and", isNotNull(columnName));
	}

	/**
	 * 
	 * @param columnName
	 *            String: name of column
	 * @param start
	 *            String: range begin
	 * @param end
	 *            String: range end
	 * @param groupName
	 *            String: group result if within range
	 * @param inclusiveUpperBound
	 *            boolean : flag whether the upper bound is inclusive
	 * @return String : when-range-then expression
	 * 
	 *         <pre>
	 * when ( column >= start and column < end ) then ( group_name )
	 * </pre>
	 */
	public static String whenRangeThen(String columnName, String start, String end, String groupName, boolean inclusiveUpperBound) {
		return whenThen(range(columnName, start, end, inclusiveUpperBound), groupName);
	}

	/**
	 * 
	 * @param columnName
	 *            String : name of column
	 * @param start
	 *            String : start of range
	 * @param end
	 *            String : end of range
	 * @param inclusiveUpperBound
	 *            boolean: flag whether range end is inclusive
	 * @return String : range expression
	 * 
	 *         <pre>
	 * a >= 1 and a < 12
	 * </pre>
	 */
	public static String range(String columnName, String start, String end, boolean inclusiveUpperBound) {

		StringBuilder sb = new StringBuilder(columnName);

		// A null start or end leaves that side open; the column is repeated only when both bounds
		// are present.
		if (start != null) {
			sb.append(" >= ");
			sb.append(start);

			// Segregate range predicates.
			if (end != null) {
				sb.append(" and ");
				sb.append(columnName);
			}
		}

		if (end != null) {
			// Only the upper bound can be made inclusive; the lower bound is always ">=".
			if (inclusiveUpperBound) {
				sb.append(" <= ");
			} else {
				sb.append(" < ");
			}
			sb.append(end);
		}

		return sb.toString();
	}

	/**
	 * Helper method.
	 * 
	 * @param boolTagPairs
	 *            String[] : when-then clauses
	 * @return String : case expression.
	 * 
	 *         <pre>
	 * case
	 * boolTagPairs[0]
	 * ..
	 * boolTagPairs[n]
	 * end
	 * </pre>
	 */
	public static String assembleCase(String[] boolTagPairs) {

		StringBuilder caseExp = new StringBuilder("case");
		caseExp.append(NEWLINE);

		// Each element must already be a full when-then clause; an empty array gives "case", a
		// newline, then "end".
		for (String tagPredicate : boolTagPairs) {
			// build case expression
			// indent constructs
			caseExp.append(INDENT);
			caseExp.append(tagPredicate);
			caseExp.append(NEWLINE);
		}

		// add end clause
		caseExp.append("end");

		return caseExp.toString();
	}

	/**
	 * Unary function
	 * 
	 * @param identifier
	 *            String: data item
	 * @return String : minimum expression
	 * 
	 *         <pre>
	 * minimum ( identifier for report )
	 * </pre>
	 */
	public static String minimumForReport(String identifier) {
		StringBuilder sb = new StringBuilder("minimum ( ");
		sb.append(identifier);
		sb.append(" for report )");

		return sb.toString();
	}

	/**
	 * Unary function
	 * 
	 * @param identifier
	 *            String: data item
	 * @return String : maximum expression
	 * 
	 *         <pre>
	 * maximum ( identifier for report )
	 * </pre>
	 */
	public static String maximumForReport(String identifier) {
		StringBuilder sb = new StringBuilder("maximum ( ");
		sb.append(identifier);
		sb.append(" for report )");

		return sb.toString();
	}

	/**
	 * For a scope [a, b] and aggregation "total" this gives "minimum ( total ( x for a, b ) )"
	 * with the locale's separator.
	 */
	public static String minimumForScope(String identifier, List<String> valueScope, String valueAggregation, String expressionLocale) {

		String separator = FormatSymbols.getListSeparator(expressionLocale);

        StringBuilder sb = new StringBuilder("minimum ( ");
        sb.append(valueAggregation);
        sb.append(" ( ");
        sb.append(identifier);
        sb.append(" for ");

        // Scope entries are joined with the separator, without a leading separator.
        for (int i = 0; i < valueScope.size(); i++) {
        	if (i > 0) {
        		sb.append(separator);
        		sb.append(" ");
        	}
        	sb.append(valueScope.get(i));
        }

        sb.append(" )");
		sb.append(" )");


		return sb.toString();
	}

	/**
	 * Same form as minimumForScope, with maximum as the outer function.
	 */
	public static String maximumForScope(String identifier, List<String> valueScope, String valueAggregation, String expressionLocale) {

		String separator = FormatSymbols.getListSeparator(expressionLocale);

        StringBuilder sb = new StringBuilder("maximum ( ");
        sb.append(valueAggregation);
        sb.append(" ( ");
        sb.append(identifier);
        sb.append(" for ");

        for (int i = 0; i < valueScope.size(); i++) {
        	if (i > 0) {
        		sb.append(separator);
        		sb.append(" ");
        	}
        	sb.append(valueScope.get(i));
        }

        sb.append(" )");
		sb.append(" )");


		return sb.toString();
	}

	private static boolean isNullLiteral(Object object) {
		// "__NULL_NAME__" is the marker that assembleSelection treats as null along with Java
		// null.
		return object == null || "__NULL_NAME__".equals(object);
	}

	public static String escapeStringLiteral(Object literal) {
		// replaceAll takes a regex; "\\\'" matches one single quote, which is replaced by two. A
		// null literal throws.
		return literal.toString().replaceAll("\\\'", "''");
	}

	/**
	 * Only Strings are quoted, and they are not escaped here; callers call escapeStringLiteral
	 * first. Numbers go through toString, and null gives null.
	 */
	public static String getLiteral(Object value) {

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
	 * Nests an expression.
	 * 
	 * @param expression
	 *            the expression to be nested
	 * @return a nested expression. Intended to be used as part of a higher-level expression
	 * 
	 *         <pre>
	 * NEWLINE_INDENT << expression.replaceAll replace all newline characters with NEWLINE_INDENT
	 * NEWLINE
	 *       </pre>
	 */
	public static String nest(String expression) {
		StringBuilder sb = new StringBuilder();

		sb.append(NEWLINE_INDENT);
		// replaceAll takes a regex; CRLF has no special regex characters, so each line break is
		// matched as written and indented once more.
		sb.append(expression.replaceAll(NEWLINE, NEWLINE_INDENT));
		sb.append(NEWLINE);

		return sb.toString();
	}
}
