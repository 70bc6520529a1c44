/*
 * Declares the building blocks for assembling SQL text. It has fixed fragments for comma,
 * parentheses, space, IN, equals, AND, OR and apostrophe, each an anonymous SqlFragment whose
 * value() returns the matching string from SqlFragmentConcatenationRules. It also has factory
 * methods that wrap text or a Referenceable as fragments, build Sql, condition and inclusion
 * rules, and make concatenation rules. Interface fields are implicitly public static final, so the
 * constants declared without final are still shared and cannot be reassigned. The fragments and
 * concatenation rules are the inputs that SqlFragmentConcatenation holds, and the condition and
 * inclusion builders produce the WHERE clause rule types.
 */
package com.ibm.cognos.relmd.vendor.access.functions.sql;

import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.norbevia.relmd.session.query.rules.CodePageRules;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsCondition;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;
import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragmentConcatenationRules;
import com.ibm.cognos.relmd.vendor.access.rules.sql.WhereClauseInsertionRule;

import java.util.Locale;

/**
 * Implementations supply only the methods, while callers can reach the fragment constants through
 * the interface name without any instance.
 */
public interface VendorAccessSqlToolkit
{
	// Structural containment building blocks
	
	// Form: sqlFragmentSurroundingRules leading sqlFragmentSurroundingRules
	public final SqlFragment SQLFRAGMENT_COMMA_DELIMITER = new SqlFragment(){public String value() {return SqlFragmentConcatenationRules.SQLFRAGMENT_COMMA_DELIMITER_STR;}};
	// Form: sqlFragmentSurroundingRules leading sqlFragmentLeadingSpaceRules
	public final SqlFragment SQLFRAGMENT_LEFTPARENTHESIS = new SqlFragment(){public String value() {return SqlFragmentConcatenationRules.SQLFRAGMENT_LEFTPARENTHESIS_STR;}};
	// Form: trailingSqlFragmentSurroundingRules rightParenthesis sqlFragmentSurroundingRules
	public final SqlFragment SQLFRAGMENT_RIGHTPARENTHESIS = new SqlFragment(){public String value() {return SqlFragmentConcatenationRules.SQLFRAGMENT_RIGHTPARENTHESIS_STR;}};
	
	// Structural operator building blocks
	
	// Form: sqlFragmentSurroundingSpaceRules leading sqlFragmentSurroundingSpaceRules
	public final SqlFragment SQLFRAGMENT_OPERATOR_EQUALS = new SqlFragment(){public String value() {return SqlFragmentConcatenationRules.SQLFRAGMENT_OPERATOR_EQUALS_STR;}};
	// Form: sqlFragmentSurroundingSpaceRules leading trailingSqlFragmentSurroundingSpaceRules
	public final SqlFragment SQLFRAGMENT_OPERATOR_IN = new SqlFragment(){public String value() {return SqlFragmentConcatenationRules.SQLFRAGMENT_OPERATOR_IN_STR;}};
	
	// Additional structural containment building blocks.
	
	// Form: trailingSqlFragmentSurroundingRules space sqlFragmentLeadingSpaceRules
	public SqlFragment SQLFRAGMENT_SPACE = new SqlFragment(){public String value() {return SqlFragmentConcatenationRules.SQLFRAGMENT_SPACE_STR;}};

	// Additional structural operator building blocks.
	
	// Form: trailingSqlFragmentSurroundingSpaceRules logicalAnd sqlFragmentSurroundingSpaceRules
	public SqlFragment SQLFRAGMENT_AND_OPERATOR = new SqlFragment(){public String value() {return SqlFragmentConcatenationRules.SQLFRAGMENT_AND_OPERATOR_STR;}};
	// Form: trailingSqlFragmentSurroundingSpaceRules logicalOr sqlFragmentSurroundingSpaceRules
	public SqlFragment SQLFRAGMENT_OR_OPERATOR = new SqlFragment(){public String value() {return SqlFragmentConcatenationRules.SQLFRAGMENT_OR_OPERATOR_STR;}};
	
	// Additional structural containment building blocks with no rules.
	
	public SqlFragment SQLFRAGMENT_APOS = new SqlFragment(){public String value() {return SqlFragmentConcatenationRules.SQLFRAGMENT_APOS;}};
	
	
	/**
	 * Wraps raw text as Sql, which is itself a SqlFragment, so the result can also be joined with
	 * other fragments.
	 */
	public Sql sql(String textValue);
	
	/**
	 * Builds an inclusion rule from the text to insert, whether it goes before or after, whether
	 * it is prefixed with WHERE or AND, and four expressions named like the
	 * ObjectSelectionsCondition accessors.
	 */
	public ObjectSelectionsInclusion objectSelectionInclusion
	(
			String sqlFragment,
			WhereClauseInsertionRule.EInsertLocation insertLocation,
			WhereClauseInsertionRule.EInsertPrefix insertPrefix,
			String catalogExpression,
			String schemaExpression,
			String objectExpression,
			String columnExpression
	);
	
	/**
	 * Returns session query rules for the given case storage mode.
	 */
	public SessionQueryRules sessionQueryRules(CaseSensitivityRules.EStorage storage);
	/**
	 * Returns the code page setting as a CodePageRules.ECodePage value.
	 */
	public CodePageRules.ECodePage codePageRules();
	
	/**
	 * Builds one selection condition from catalog, schema, object and column expressions; an
	 * ObjectSelectionsInclusion holds a collection of these.
	 */
	public ObjectSelectionsCondition objectSelectionsCondition
	(
			String catalogExpression,
			String schemaExpression,
			String objectExpression,
			String columnExpression
	);
	
	// Characters used to separate list elements in the given Locale.
	public SqlFragment listDelimiter(Locale locale);
	
	// A non-whitespace sql fragment.
	public SqlFragment sqlFragment(String textValue);
	
	// sqlFragmentLeadingSpaceRules
	public SqlFragment sqlFragmentLeadingSpace(String textValue);
	
	// sqlFragmentSurroundingSpaceRules
	public SqlFragment sqlFragmentSurroundingSpaces(String textValue);
	
	/**
	 * Builds rules with all three parts: a delimiter placed between fragments, and leading and
	 * trailing fragments.
	 */
	public SqlFragmentConcatenationRules sqlFragmentConcatenationRules
	(
			SqlFragment delimiter,
			SqlFragment leading,
			SqlFragment trailing
	);
	/**
	 * Sets only the delimiter, for a separated list with nothing leading or trailing.
	 */
	public SqlFragmentConcatenationRules sqlFragmentConcatenationRulesDelimitedOnly
	(
			SqlFragment delimiter
	);
	/**
	 * Sets only leading and trailing fragments, for wrapping without a separator.
	 */
	public SqlFragmentConcatenationRules sqlFragmentConcatenationRulesSurroundingOnly
	(
			SqlFragment leading,
			SqlFragment trailing
	);
	
	/**
	 * Overload that turns a Referenceable metadata object into a fragment, beside
	 * sqlFragment(String).
	 */
	public SqlFragment sqlFragment(Referenceable referenceable);
}
