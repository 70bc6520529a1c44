/*
 * Builds the WHERE condition text that matches one object named by a SqlObjectQueryPath. It can
 * produce up to three tests: a catalog test against the path's parent catalog, a schema test
 * against its parent schema, and an object test against its object name. The tests are joined with
 * " AND ". The catalog and schema tests appear only when the path has a schema path, and the
 * catalog test also needs a non-empty catalog expression. The text is built again on each value()
 * call.
 */
package com.ibm.norbevia.internal.relmd.vendor.access.functions.sql;

import com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.fragments.ObjectInclusionConditionExpressionEvaluation;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.norbevia.relmd.session.query.rules.CodePageRules;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.WhereClauseInclusionConditionEvaluation;
import com.ibm.cognos.relmd.vendor.access.functions.sql.WhereClauseInclusionConditionEvaluationAgent;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsCondition;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implementation of the evaluation of WhereClauseInclusionConditionEvaluationAgent
 * for single SqlObjectQueryPath selection
 *
 */
public class WhereClauseEvaluationSqlObjectQueryPath implements WhereClauseInclusionConditionEvaluationAgent {

	public final static String ELEMENT_OBJECTSELECTIONSCONDITION = "objectSelectionsCondition";
	private final CaseSensitivityRules m_caseSensitivityRules;
	private final SqlObjectQueryPath m_sqlObjectQueryPath;
	private final Relmd m_relmd;
	private final VendorAccessSqlToolkit m_vendorAccessSqlToolkit;
	private final Locale m_locale;
	private CodePageRules m_codePageRules;

	/**
	 * The vendor SQL toolkit is resolved once here through RelmdGateway and reused for every
	 * fragment that value() creates.
	 */
	public WhereClauseEvaluationSqlObjectQueryPath(SqlObjectQueryPath sqlObjectQueryPath,
			CaseSensitivityRules caseSensitivityRules,
			Locale locale, CodePageRules codePageRules) {
		m_sqlObjectQueryPath = sqlObjectQueryPath;
		m_caseSensitivityRules = caseSensitivityRules;
		m_locale = locale;
		m_relmd = RelmdGateway.relmd();
		VendorToolkit vendorToolkit = m_relmd.vendorToolkit();
		VendorAccessToolkit vendorAccessToolkit = vendorToolkit.vendorAccessToolkit();
		m_vendorAccessSqlToolkit = vendorAccessToolkit.vendorAccessSqlToolkit();
		m_codePageRules = codePageRules;
	}

	public WhereClauseInclusionConditionEvaluation objectSelectionsConditionEvaluation(final ObjectSelectionsCondition objectSelectionsInclusionCondition) {
		WhereClauseInclusionConditionEvaluation evaluation = new WhereClauseInclusionConditionEvaluation() {

			public ObjectSelectionsCondition objectSelectionsCondition() {
				return objectSelectionsInclusionCondition;
			}

			// Collects the condition fragments in the order catalog, schema, object, then joins
			// their text. Without a schema path, only the object test can appear.
			public String value() {
				ArrayList<SqlFragment> conditionFragmentList = new ArrayList<SqlFragment>();	
				SchemaPath schemaPath = m_sqlObjectQueryPath.schemaPath();

				if (null != schemaPath) {
					String catalogExpression = objectSelectionsInclusionCondition.catalogExpression();
					// Only the catalog test is guarded on its expression before being built; it is
					// also added as an evaluation, and its text is not read until the join below.
					if (null != catalogExpression && 0 < catalogExpression.length()) {
						SqlFragment catalogExpressionFragment = m_vendorAccessSqlToolkit.sqlFragment(catalogExpression);
						ObjectInclusionConditionExpressionEvaluation catalogExpressionEvaluation = new ObjectInclusionConditionExpressionEvaluation(
								catalogExpressionFragment, m_caseSensitivityRules, m_locale);
								catalogExpressionEvaluation.setCodePageRules(m_codePageRules);
						String parentCatalogName = schemaPath.parentCatalogName();
						SqlFragment sqlFragment = m_vendorAccessSqlToolkit.sqlFragment(parentCatalogName);
						catalogExpressionEvaluation.handle(sqlFragment);
						conditionFragmentList.add(catalogExpressionEvaluation);
					}
					String schemaExpression = objectSelectionsInclusionCondition.schemaExpression();
					// The schema expression is used even when null or empty; instead, the
					// evaluated text is checked below before it is added.
					SqlFragment schemaExpressionFragment = m_vendorAccessSqlToolkit.sqlFragment(schemaExpression);
					ObjectInclusionConditionExpressionEvaluation schemaExpressionEvaluation = new ObjectInclusionConditionExpressionEvaluation(
							schemaExpressionFragment, m_caseSensitivityRules, m_locale);
					String parentSchemaName = schemaPath.parentSchemaName();
					SqlFragment schemaRef = m_vendorAccessSqlToolkit.sqlFragment(parentSchemaName);
					// Here the code page rules are set after the schema name fragment has been
					// created but before it is handled, so they apply when the name is added.
					schemaExpressionEvaluation.setCodePageRules(m_codePageRules);
					schemaExpressionEvaluation.handle(schemaRef);
					String schemaConditionText = schemaExpressionEvaluation.value();
					if (null != schemaConditionText && 0 < schemaConditionText.length()) {
						SqlFragment schemaConditionTextFragment = m_vendorAccessSqlToolkit.sqlFragment(schemaConditionText);
						conditionFragmentList.add(schemaConditionTextFragment);
					}
				}
				// The object test is built whether or not a schema path exists, using the path's
				// object name as the right-hand side.
				String objectExpression = objectSelectionsInclusionCondition.objectExpression();
				SqlFragment objectExpressionFragment = m_vendorAccessSqlToolkit.sqlFragment(objectExpression);
				ObjectInclusionConditionExpressionEvaluation objectExpressionEvaluation = new ObjectInclusionConditionExpressionEvaluation(
						objectExpressionFragment, m_caseSensitivityRules, m_locale);
				String objectName = m_sqlObjectQueryPath.objectName();
				SqlFragment objectRef = m_vendorAccessSqlToolkit.sqlFragment(objectName);
				objectExpressionEvaluation.setCodePageRules(m_codePageRules);
				objectExpressionEvaluation.handle(objectRef);
				String objectConditionText = objectExpressionEvaluation.value();
				// The object test is added only when its text is not empty.
				if (null != objectConditionText && 0 < objectConditionText.length()) {
					SqlFragment objectConditionTextFragment = m_vendorAccessSqlToolkit.sqlFragment(objectConditionText);
					conditionFragmentList.add(objectConditionTextFragment);
				}
				String		m_conditionText = "";
				StringBuilder stringBuilder = new StringBuilder();
				// A separator is added only when the builder already holds text. For example,
				// fragments valued "c", "s" and "o" give "c AND s AND o". If the first value is
				// empty, the next value is appended with no leading AND.
				for (SqlFragment conditionFragment : conditionFragmentList) {
					String value =  conditionFragment.value();
					if (0 < stringBuilder.length()) {
						stringBuilder.append(" AND "); //$NON-NLS-1$
					}
					stringBuilder.append(value);
				}
				m_conditionText =  stringBuilder.toString();
				// If no fragments were collected, an empty string is returned.
				return m_conditionText;
			}
		};
		return evaluation;
	}

}
