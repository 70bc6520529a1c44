/*
 * Builds final SQL text by splicing object-selection conditions into a base statement. The
 * constructor turns each inclusion rule into one condition string: the agent evaluates every
 * condition of the rule, and ObjectInclusionConditionCollectionEvaluation combines the results.
 * value() then walks these strings in rule order and inserts each one at the fragment its rule
 * names. The base Sql is only read, so each call to value() rebuilds the same text.
 */
package com.ibm.norbevia.internal.relmd.vendor.access.functions.sql;

import com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.fragments.ObjectInclusionConditionCollectionEvaluation;
import com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.fragments.SqlFragmentConcatenationBase;
import com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.fragments.SqlFragmentParenthesisEnclosure;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.SqlEvaluation;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.WhereClauseInclusionConditionEvaluation;
import com.ibm.cognos.relmd.vendor.access.functions.sql.WhereClauseInclusionConditionEvaluationAgent;
import com.ibm.cognos.relmd.vendor.access.functions.sql.WhereClauseInclusionEvaluation;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsCondition;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;
import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragmentConcatenationRules;
import com.ibm.cognos.relmd.vendor.access.rules.sql.WhereClauseInsertionRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * WHERE clause evaluation
 */
public class WhereClauseEvaluation implements SqlEvaluation {

	private Sql m_sql;
	/**
	 * Holds one entry per inclusion rule, in collection order, each pairing the rule with its
	 * combined condition text.
	 */
	private ArrayList<WhereClauseInclusionEvaluation> m_whereClauseRhsFragment = new ArrayList<WhereClauseInclusionEvaluation>();

	public WhereClauseEvaluation(final Sql origSql,
			final Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection,
			final WhereClauseInclusionConditionEvaluationAgent objectSelectionsInclusionAgent) {
		m_sql = origSql;

		// A null collection leaves the list empty, so value() returns the base text unchanged.
		if (null != objectSelectionsInclusionCollection) {
			final Iterator<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollectionIter = objectSelectionsInclusionCollection
					.iterator();

			while (objectSelectionsInclusionCollectionIter.hasNext()) {
				final ObjectSelectionsInclusion objectSelectionsInclusion = objectSelectionsInclusionCollectionIter
						.next();

				final ObjectInclusionConditionCollectionEvaluation objectConditionsCollectionEvaluation = new ObjectInclusionConditionCollectionEvaluation(
						objectSelectionsInclusion);

				final Collection<? extends ObjectSelectionsCondition> objectSelectionConditionCollection = objectSelectionsInclusion
						.objectSelectionConditionCollection();

				final Iterator<? extends ObjectSelectionsCondition> objectSelectionConditionsIter = objectSelectionConditionCollection
						.iterator();

				while (objectSelectionConditionsIter.hasNext()) {
					final ObjectSelectionsCondition condition = objectSelectionConditionsIter.next();
					// The agent decides how a single condition is rendered, for example which case
					// sensitivity and code page rules apply.
					final WhereClauseInclusionConditionEvaluation whereClauseInclusionsConditionsCollection = objectSelectionsInclusionAgent
							.objectSelectionsConditionEvaluation(condition);
					objectConditionsCollectionEvaluation.handle(whereClauseInclusionsConditionsCollection);
				}

					// The combined text is captured once here, so the anonymous evaluation below
					// returns a fixed string.
					final String m_value = objectConditionsCollectionEvaluation.value();

					// Pairs the rule with its text. Because it is later used as a SqlFragment, its
					// value() is what gets inserted.
					final WhereClauseInclusionEvaluation whereClauseInclusionsEvaluation = new WhereClauseInclusionEvaluation() {

						@Override
						public ObjectSelectionsInclusion objectSelectionsInclusion() {
							return objectSelectionsInclusion;
						}

						@Override
						public String value() {
							return m_value;
						}

					};

					m_whereClauseRhsFragment.add(whereClauseInclusionsEvaluation);
			}
		}

	}

	/* (non-Javadoc)
	 * @see com.ibm.cognos.relmd.vendor.access.functions.sql.SqlEvaluation#value()
	 */
	@Override
	public String value() {

		// The text grows with each insertion, and later rules search text that already contains
		// earlier insertions.
		String sqlText = m_sql.value();

		final Relmd relmd = RelmdGateway.relmd();
		final VendorToolkit vendorToolkit = relmd.vendorToolkit();
		final VendorAccessToolkit vendorAccessToolkit = vendorToolkit.vendorAccessToolkit();
		final VendorAccessSqlToolkit vendorAccessSqlToolkit = vendorAccessToolkit.vendorAccessSqlToolkit();

		for (final WhereClauseInclusionEvaluation whereClauseInclusionEvaluation : m_whereClauseRhsFragment) {
			final WhereClauseInsertionRule whereClauseInsertion = whereClauseInclusionEvaluation.objectSelectionsInclusion();
			final String whereClauseInclusionEvaluationValue = whereClauseInclusionEvaluation.value();

			// A null or empty condition skips the rule entirely, so no prefix is inserted either.
			if ((null != whereClauseInclusionEvaluationValue)
					&& (0 < whereClauseInclusionEvaluationValue.length())) {

				final String sqlFragment = whereClauseInsertion.getSqlFragment();

				// Only the first occurrence of the fragment is used as the anchor.
				final int foundPos = sqlText.indexOf(sqlFragment);

				// indicate not found
				if (foundPos < 0) {
					// A fragment that cannot be found is signalled with NullPointerException.
					throw new NullPointerException();
				}

				final WhereClauseInsertionRule.EInsertLocation insertLocation = whereClauseInsertion.getInsertLocation();

				int splitPosition = foundPos;
				// Example: in SELECT a FROM t WHERE x = 1 with fragment WHERE and after, foundPos
				// is 16 and the split is 21. That gives before SELECT a FROM t WHERE and after x =
				// 1.
				if (WhereClauseInsertionRule.EInsertLocation.after.equals(insertLocation)) {
					final int sqlFragmentLength = sqlFragment.length();
					splitPosition += sqlFragmentLength;
				}

				final SqlFragment spaceDelimiter = new SqlFragment() {

					@Override
					public String value() {
						return " ";
					}
				};

				// These concatenation rules join the pieces using only the single-space fragment
				// as the delimiter.
				final SqlFragmentConcatenationRules insertionPointConcatrules = vendorAccessSqlToolkit.sqlFragmentConcatenationRulesDelimitedOnly(spaceDelimiter);

				final SqlFragmentConcatenationBase insertionPointConcatenation = new SqlFragmentConcatenationBase(
						insertionPointConcatrules);

				final String sqlBefore = sqlText.substring(0, splitPosition);
				// Both outer pieces are trimmed, so the delimiter supplies the spacing at each
				// join.
				final String sqlBeforeTrimmed = sqlBefore.trim();

				final SqlFragment sqlBeforeFragment = vendorAccessSqlToolkit.sqlFragment(sqlBeforeTrimmed);

				insertionPointConcatenation.handle(sqlBeforeFragment);

				final WhereClauseInsertionRule.EInsertPrefix insertPrefix = whereClauseInsertion.getInsertPrefix();
				
				// The prefix enum's string form goes between the before part and the condition.
				final String insertPrefixString = insertPrefix.toString();

				final SqlFragment insertPrefixFragment = vendorAccessSqlToolkit.sqlFragment(insertPrefixString);

				insertionPointConcatenation.handle(insertPrefixFragment);

				SqlFragment whereClauseInclusionEvaluationFragment = whereClauseInclusionEvaluation;

				// Only the AND prefix wraps the condition in SqlFragmentParenthesisEnclosure; any
				// other prefix inserts it bare.
				if (WhereClauseInsertionRule.EInsertPrefix.AND.equals(insertPrefix)) {
					whereClauseInclusionEvaluationFragment = new SqlFragmentParenthesisEnclosure(
							whereClauseInclusionEvaluation);
				}

				insertionPointConcatenation.handle(whereClauseInclusionEvaluationFragment);

				final String sqlAfter = sqlText.substring(splitPosition);

				final int sqlAfterLength = sqlAfter.length();

				// When the split is at the end of the text, for example with a final fragment and
				// after, no after piece is added.
				if (sqlAfterLength > 0) {
					final String trimmed = sqlAfter.trim();
					final SqlFragment sqlAfterFragment = vendorAccessSqlToolkit.sqlFragment(trimmed);

					insertionPointConcatenation.handle(sqlAfterFragment);
				}

				// The joined result becomes the base text for the next rule.
				sqlText = insertionPointConcatenation.value();
			}
		}

		return sqlText;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cognos.relmd.vendor.access.functions.sql.SqlEvaluation#sql()
	 */
	@Override
	public Sql sql() {
		return m_sql;
	}

}
