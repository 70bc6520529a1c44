/*
 * Builds a SQL test of one left-hand expression against a set of quoted string literals. Callers
 * feed object names through handle, which trims, quotes and optionally case-converts each one. It
 * stores each result in an insertion-ordered map keyed by its final text, so a repeated name
 * collapses to one entry. value renders the map as the left-hand side compared by equality for one
 * entry, by IN with a parenthesized comma list for several, or as an empty string for none.
 * setCodePageRules must be called before handle for the national-character prefix to apply.
 */
package com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.fragments;

import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules.EConversionType;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules.EStorage;
import com.ibm.norbevia.relmd.session.query.rules.CodePageRules;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.SqlFragmentConcatenation;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragmentConcatenationRules;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

public class ObjectInclusionConditionExpressionEvaluation implements
		SqlFragment, Handler<SqlFragment> {
	/**
	 * Keyed by the literal text, so duplicate names add nothing; the LinkedHashMap keeps
	 * first-insertion order, which becomes the order of the IN list.
	 */
	private LinkedHashMap<String, SqlFragment> m_entries;
	private final SqlFragment m_expressionFragmentLhs;
	private final SqlFragment m_listDelimiter;
	private VendorAccessSqlToolkit m_vendorAccessSqlToolkit;
	private final Locale m_locale;
	private final CaseSensitivityRules m_caseSensitivityRules;
	private CodePageRules m_codePageRules = null;

	/**
	 * Prefixed to the opening quote when the code page is unicode, giving literals such as N'abc'.
	 */
	public static final String NVARCHAR = "N";
	private static final char EXPRESSION_BEGIN_LEFTPAREN = '(';
	private static final char EXPRESSION_END_RIGHTPAREN = ')';

	public ObjectInclusionConditionExpressionEvaluation(
			SqlFragment expressionFragmentLhs,
			CaseSensitivityRules caseSensitivityRules, Locale locale) {
		// The SQL toolkit is fetched through the global relmd gateway, so construction depends on
		// that gateway being reachable.
		Relmd relmd = RelmdGateway.relmd();
		VendorToolkit vendorToolkit = relmd.vendorToolkit();
		VendorAccessToolkit vendorAccessToolkit = vendorToolkit
				.vendorAccessToolkit();
		m_vendorAccessSqlToolkit = vendorAccessToolkit.vendorAccessSqlToolkit();

		m_locale = locale;
		m_expressionFragmentLhs = expressionFragmentLhs;
		m_listDelimiter = VendorAccessSqlToolkit.SQLFRAGMENT_COMMA_DELIMITER;
		m_entries = new LinkedHashMap<String, SqlFragment>();
		m_caseSensitivityRules = caseSensitivityRules;
	}
	
	public void setCodePageRules(CodePageRules codePageRules) {
		m_codePageRules = codePageRules;
	}

	/**
	 * With entries 'a' and 'b' and left-hand side COL, the result is COL, the IN operator, then
	 * 'a' and 'b' joined by the comma fragment between the toolkit's parenthesis fragments.
	 */
	@Override
	public String value() {
		String value = "";
		{ // check size:
			int entryCount = m_entries.size();
			switch (entryCount) {
			case 0: {
				break;
			}
			// One entry uses equality rather than a one-element IN list; the iterator's first
			// value is the only value.
			case 1: {
				SqlFragment operator = VendorAccessSqlToolkit.SQLFRAGMENT_OPERATOR_EQUALS;
				SqlFragment rhsFragment = null;
				Collection<SqlFragment> values = m_entries.values();
				Iterator<SqlFragment> first = values.iterator();
				rhsFragment = first.next();

				SqlFragmentConcatenationRules rules = m_vendorAccessSqlToolkit
						.sqlFragmentConcatenationRulesDelimitedOnly(operator);
				SqlFragmentConcatenationBase binaryOperationConcatenation = new SqlFragmentConcatenationBase(
						rules);
				binaryOperationConcatenation.handle(m_expressionFragmentLhs);
				binaryOperationConcatenation.handle(rhsFragment);
				value = binaryOperationConcatenation.value();
				break;
			}
			default: {
				SqlFragment operator = VendorAccessSqlToolkit.SQLFRAGMENT_OPERATOR_IN;
				SqlFragment rhsFragment = null;

				SqlFragmentConcatenationRules rules = m_vendorAccessSqlToolkit
						.sqlFragmentConcatenationRules(m_listDelimiter,
								VendorAccessSqlToolkit.SQLFRAGMENT_LEFTPARENTHESIS,
								VendorAccessSqlToolkit.SQLFRAGMENT_RIGHTPARENTHESIS);
				SqlFragmentConcatenation entriesConcatenation = new SqlFragmentConcatenationBase(
						rules);
				// Literals are emitted in map order, so an original literal always precedes any
				// case-converted variant added after it.
				for (SqlFragment entry : m_entries.values()) {
					entriesConcatenation.handle(entry);
				}
				rhsFragment = entriesConcatenation;

				SqlFragmentConcatenationRules binaryOperationRules = m_vendorAccessSqlToolkit
						.sqlFragmentConcatenationRulesDelimitedOnly(operator);
				SqlFragmentConcatenationBase binaryOperationConcatenation = new SqlFragmentConcatenationBase(
						binaryOperationRules);
				binaryOperationConcatenation.handle(m_expressionFragmentLhs);
				binaryOperationConcatenation.handle(rhsFragment);

				value = binaryOperationConcatenation.value();
				break;
			}
			}
		}
		return value;
	}

	@Override
	public void handle(SqlFragment sqlFragment) {
		// Nothing is recorded when there is no left-hand side, when the fragment or its value is
		// null, or when the value is blank after trimming.
		if (null != m_expressionFragmentLhs) {
			String objectExpression = null;
			if (null != sqlFragment) {
				objectExpression= sqlFragment.value();
			}
			if (null != objectExpression) {
				String nameDelimited = "";
				String trimmed = objectExpression.trim();
				if (0 < trimmed.length()) {
					
					// Without code page rules the literal stays non-unicode and gets no prefix.
					CodePageRules.ECodePage codePage = CodePageRules.ECodePage.nonUnicode;
					if (m_codePageRules != null) {
						codePage = m_codePageRules.codePage();
						if (codePage != null && codePage.equals(CodePageRules.ECodePage.unicode)) {
							nameDelimited += NVARCHAR;
						}
					}
					m_vendorAccessSqlToolkit.sessionQueryRules(EStorage.lower);
					nameDelimited += "'";
					// Embedded single quotes are doubled, so O'Brien becomes 'O''Brien'.
					nameDelimited += trimmed.replace("'", "''");
					nameDelimited += "'";
					SqlFragment nameFragment = m_vendorAccessSqlToolkit.sqlFragment(nameDelimited);
					// The exact-case literal is always stored first; case conversion below can
					// only add a second entry beside it.
					m_entries.put(nameDelimited, nameFragment);
					if (null != m_caseSensitivityRules) {
						EStorage storage = m_caseSensitivityRules.storage();
						boolean convert = !storage.equals(EStorage.none);
						if (convert) {
							String caseInsensitiveNameDelimited = null;
							if (EStorage.lower.equals(storage)) {
								// With no locale, the no-argument conversion falls back to the JVM
								// default locale.
								if (null != m_locale) {
									caseInsensitiveNameDelimited = nameDelimited.toLowerCase(m_locale);
								} else {
									caseInsensitiveNameDelimited = nameDelimited.toLowerCase();
								}
							} else {
								if (null != m_locale) {
									caseInsensitiveNameDelimited = nameDelimited.toUpperCase(m_locale);
								} else {
									caseInsensitiveNameDelimited = nameDelimited.toUpperCase();
								}
							}
							// When conversion leaves the literal unchanged, for example 'abc'
							// under lower storage, no second entry is added.
							boolean equals = caseInsensitiveNameDelimited.equals(nameDelimited);
							if (!equals) {
								SqlFragment caseInsensitiveNameFragment = null;
								EConversionType conversionConjunction = m_caseSensitivityRules.conversionType();
								// Java conversion stores the converted literal itself, for example
								// 'ABC' becoming 'abc'. Otherwise the storage value's text is
								// upper-cased and wrapped around the original literal, which gives
								// LOWER('ABC') when that text is lower.
								if (EConversionType.java.equals(conversionConjunction)) {
									nameDelimited = caseInsensitiveNameDelimited;
									caseInsensitiveNameFragment = m_vendorAccessSqlToolkit.sqlFragment(caseInsensitiveNameDelimited);
								} else {
									String storageValue = storage.toString();
									String storageValueSqlFragmentText = storageValue.toUpperCase(); 
									nameDelimited = storageValueSqlFragmentText + EXPRESSION_BEGIN_LEFTPAREN + nameDelimited + EXPRESSION_END_RIGHTPAREN;
									caseInsensitiveNameFragment = m_vendorAccessSqlToolkit.sqlFragment(nameDelimited);
								}
								m_entries.put(nameDelimited, caseInsensitiveNameFragment);
							}
						}
					}
				}
			}
		}
	}	
}
