/*
 * Builds the text of an SQL WHERE condition that limits metadata queries to the catalogs, schemas
 * and objects held in a MetadataObjectSelections. The evaluation returned by
 * objectSelectionsConditionEvaluation does its work only when value() is called. At that point it
 * ORs a catalog branch with a top-level schema branch. In the catalog branch, each selected
 * catalog's test is ANDed with that catalog's own schema conditions. In both branches, each schema
 * test is ANDed with one object-name test that lists the schema's selected tables, views,
 * functions, procedures and synonyms. The toolkits are looked up once in the constructor, and the
 * case sensitivity, locale and code page rules are passed to every expression evaluation that is
 * built.
 */
package com.ibm.norbevia.internal.relmd.vendor.access.functions.sql;

import com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.fragments.ObjectInclusionConditionExpressionEvaluation;
import com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.fragments.SqlFragmentAndCondition;
import com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.fragments.SqlFragmentConcatenationBase;
import com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.fragments.SqlFragmentOrCondition;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllFunctionsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllProceduresSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSynonymsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllTablesSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllViewsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.SelectedAllObjects;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.FunctionSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ProcedureSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelectionsContainer;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SelectedObject;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SynonymSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.TableSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ViewSelection;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.norbevia.relmd.session.query.rules.CodePageRules;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.WhereClauseInclusionConditionEvaluation;
import com.ibm.cognos.relmd.vendor.access.functions.sql.WhereClauseInclusionConditionEvaluationAgent;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsCondition;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;

import java.util.Iterator;
import java.util.Locale;

/**
 * Implementation of the evaluation of WhereClauseInclusionConditionEvaluationAgent
 *
 */
public class WhereClauseEvaluationMetadataObjectSelections implements WhereClauseInclusionConditionEvaluationAgent {

	/**
	 * Selection tree read on every value() call, both for its catalogs and, as a schema container
	 * itself, for its top-level schemas; the other fields are likewise only assigned in the
	 * constructor.
	 */
	private final MetadataObjectSelections m_objectSelections;
	private CaseSensitivityRules m_caseSensitivityRules;
	private VendorAccessSqlToolkit m_vendorAccessSqlToolkit;
	private Locale m_locale;
	private MetadataObjectSelectionsToolkit m_objectSelectionsToolkit;
	private CodePageRules m_codePageRules;

	/**
	 * The toolkits are resolved through RelmdGateway.relmd() and dereferenced without checks, so
	 * the gateway must return a Relmd with its vendor and metadata toolkits in place when this
	 * object is built.
	 */
	public WhereClauseEvaluationMetadataObjectSelections(
			MetadataObjectSelections objectSelections, CaseSensitivityRules caseSensitivityRules, Locale locale, CodePageRules codePageRules) {
		m_locale = locale;
		Relmd relmd = RelmdGateway.relmd();
		VendorToolkit vendorToolkit = relmd.vendorToolkit();
		VendorAccessToolkit vendorAccessToolkit = vendorToolkit.vendorAccessToolkit();
		m_vendorAccessSqlToolkit = vendorAccessToolkit.vendorAccessSqlToolkit();
		m_objectSelections = objectSelections;
		m_caseSensitivityRules = caseSensitivityRules;
		MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
		m_codePageRules = codePageRules;
	}

	/**
	 * Returns an evaluation that captures the condition; no fragments exist until value() runs,
	 * and each call to value() builds them again from scratch.
	 */
	public WhereClauseInclusionConditionEvaluation objectSelectionsConditionEvaluation(final ObjectSelectionsCondition objectSelectionsInclusionCondition) {
		WhereClauseInclusionConditionEvaluation objectSelectionsConditionEvaluation = new WhereClauseInclusionConditionEvaluation() {

			public ObjectSelectionsCondition objectSelectionsCondition() {
				return objectSelectionsInclusionCondition;
			}

			public String value() {
				//must be "or" for separate catalog/schema/object selections.
				SqlFragmentOrCondition orConcatenation = new SqlFragmentOrCondition();
				//process and concatenate catalog include conditions
				SqlFragment catalogConditions = catalogConditions(objectSelectionsInclusionCondition);
				// When all catalogs are selected, catalogConditions adds no catalog terms, so only
				// the schema branch below contributes.
				orConcatenation.handle(catalogConditions);
				// The selections object is passed as a schema container here, so schemas selected
				// outside any catalog get their own OR branch.
				SqlFragment schemaConditions = buildSchemaConditions(m_objectSelections, objectSelectionsInclusionCondition);
				orConcatenation.handle(schemaConditions);
				String value =  orConcatenation.value();
				return value;
			}

		};
		return objectSelectionsConditionEvaluation;
	}

	/**
	 * For each selected catalog this produces (catalog test AND schema conditions of that
	 * catalog), and the per-catalog results are ORed together. For example, catalogs A and B give
	 * (test for A AND schemas of A) OR (test for B AND schemas of B). If all catalogs are
	 * selected, or there is no selection choice or set, the OR stays empty.
	 */
	private SqlFragment catalogConditions(ObjectSelectionsCondition condition) {
		SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections = m_objectSelections.catalogSelections();
		boolean bAllCatalogsSelected = m_objectSelectionsToolkit.allSelected(catalogSelections);
		SqlFragmentOrCondition orCondition = new SqlFragmentOrCondition();
		if (!bAllCatalogsSelected) {
			if (null != catalogSelections) {		
				ReferenceableSet<CatalogSelection> selectedCatalogCollection = catalogSelections.selectedObjects();
				if (null != selectedCatalogCollection) {
					Iterator<CatalogSelection> catalogCollectionIter = selectedCatalogCollection.iterator();
					while (catalogCollectionIter.hasNext()) {
						CatalogSelection selectedCatalog = catalogCollectionIter.next();
						// The catalog expression is the same on every pass; it is fetched again
						// for each catalog because each catalog needs its own evaluation object.
						String catalogExpressionValue = condition.catalogExpression();
						SqlFragment catalogExpressionFragment = m_vendorAccessSqlToolkit.sqlFragment(catalogExpressionValue);
						
						//add catalog condition if one exists.
						ObjectInclusionConditionExpressionEvaluation catalogExpressionEvaluation = new ObjectInclusionConditionExpressionEvaluation(
								catalogExpressionFragment, m_caseSensitivityRules, m_locale);
								// Code page rules are set before any fragment is handled, so they
								// are present when the selected catalog is added.
								catalogExpressionEvaluation.setCodePageRules(m_codePageRules);

						//value expression on left, selected catalog on right of equals.
						if (null != catalogExpressionValue && 0 < catalogExpressionValue.length()) {
							SqlFragment selectedCatalogFragment = m_vendorAccessSqlToolkit.sqlFragment(selectedCatalog);
							catalogExpressionEvaluation.handle(selectedCatalogFragment);
						}
						SqlFragmentAndCondition andConcatenationCatalogSchema = new SqlFragmentAndCondition();
						// The selected catalog is used as a schema container, so only the schemas
						// nested under this catalog are tested in its AND branch.
						SqlFragment schemaConditions = buildSchemaConditions(selectedCatalog, condition);
						andConcatenationCatalogSchema.handle(catalogExpressionEvaluation);
						andConcatenationCatalogSchema.handle(schemaConditions);
						orCondition.handle(andConcatenationCatalogSchema);
					}
				}
			}
		}
		return orCondition;
	}

	/**
	 * Produces an OR of (schema test AND object test), with one term for each selected schema in
	 * the container. The choice returned by schemaSelections() is dereferenced without a check, so
	 * it must not be null. A null set of selected schemas adds no terms.
	 */
	private SqlFragment buildSchemaConditions(
			SchemaSelectionsContainer schemaContainer,
			ObjectSelectionsCondition condition
			) {
		SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = schemaContainer.schemaSelections();
		ReferenceableSet<SchemaSelection> schemaSelectionsSet = schemaSelections.selectedObjects();
		SqlFragmentOrCondition orSchemasConcatenation = new SqlFragmentOrCondition();
		if (null != schemaSelectionsSet) {
			Iterator<SchemaSelection> selectedSchemaCollectionIter = schemaSelectionsSet.iterator();
			while (selectedSchemaCollectionIter.hasNext()) {
				SchemaSelection selectedSchema = selectedSchemaCollectionIter.next();
				String schemaExpressionValue = condition.schemaExpression();
				SqlFragment schemaExpression = m_vendorAccessSqlToolkit.sqlFragment(schemaExpressionValue);
				SqlFragmentConcatenationBase schemaEqualsConcatenation = new SqlFragmentConcatenationBase(null);
				ObjectInclusionConditionExpressionEvaluation schemaCondition = new ObjectInclusionConditionExpressionEvaluation(schemaExpression, m_caseSensitivityRules, m_locale);
				schemaCondition.setCodePageRules(m_codePageRules);

				//value expression on left,
				//selected schema name on right of equals

				if (null != schemaExpressionValue && 0 < schemaExpressionValue.length()) {
					// The selected schema goes on the right-hand side of the test; it is added
					// only when a schema expression exists to compare it against.
					SqlFragment selectedSchemaFragment = m_vendorAccessSqlToolkit.sqlFragment(selectedSchema);
					schemaCondition.handle(selectedSchemaFragment);
				}
				// The schema test is wrapped in a plain concatenation before it joins the AND with
				// the object conditions.
				schemaEqualsConcatenation.handle(schemaCondition);
				SqlFragmentAndCondition andConcatenationSchemaConditionObjectsConditions = new SqlFragmentAndCondition();
				andConcatenationSchemaConditionObjectsConditions.handle(schemaEqualsConcatenation);
				SqlFragment objectConditions = buildObjectConditions(
						selectedSchema, 
						condition
						);
				
				andConcatenationSchemaConditionObjectsConditions.handle(objectConditions);
				orSchemasConcatenation.handle(andConcatenationSchemaConditionObjectsConditions);
			}
		}
		return orSchemasConcatenation;
	}

	/**
	 * Returns null when the object expression is null or empty. Otherwise it returns one
	 * evaluation that receives the names of every selected object of each kind in this schema. If
	 * no kind has anything selected, the evaluation is returned without any names.
	 */
	private SqlFragment buildObjectConditions(SchemaSelection selectedSchema,
			ObjectSelectionsCondition condition
			) {
		String objectExpression = condition.objectExpression();
		ObjectInclusionConditionExpressionEvaluation evaluation = null;
		if (null != objectExpression && 0 < objectExpression.length()) {
			SqlFragment objectExpressionFragment = m_vendorAccessSqlToolkit.sqlFragment(objectExpression);
			evaluation = new ObjectInclusionConditionExpressionEvaluation(objectExpressionFragment, m_caseSensitivityRules, m_locale);
			evaluation.setCodePageRules(m_codePageRules);
			SelectionChoice<TableSelection, AllTablesSelection> tableSelections = selectedSchema.tableSelections();
			SelectionChoice<ViewSelection, AllViewsSelection> viewSelections = selectedSchema.viewSelections();
			SelectionChoice<SynonymSelection, AllSynonymsSelection> synonymSelections = selectedSchema.synonymSelections();
			SelectionChoice<ProcedureSelection, AllProceduresSelection> procedureSelections = selectedSchema.procedureSelections();
			SelectionChoice<FunctionSelection, AllFunctionsSelection> functionSelections = selectedSchema.functionSelections();
			// The check order here differs from the handling order below, but that does not matter
			// because every kind feeds the same evaluation.
			boolean anySelected = anySelected(tableSelections, viewSelections, synonymSelections, procedureSelections, functionSelections);
			if (anySelected) {
				handleObjectSelectionsChoice(evaluation, tableSelections);
				handleObjectSelectionsChoice(evaluation, viewSelections);
				handleObjectSelectionsChoice(evaluation, functionSelections);
				handleObjectSelectionsChoice(evaluation, procedureSelections);
				handleObjectSelectionsChoice(evaluation, synonymSelections);
			}
		}
		return evaluation;
	}

	/**
	 * Each selected object of one kind is turned into a fragment and handed to the shared handler.
	 * The choice must not be null, and a null set adds nothing.
	 */
	private void handleObjectSelectionsChoice(
			ObjectInclusionConditionExpressionEvaluation handler,
			SelectionChoice<? extends SelectedObject, ? extends SelectedAllObjects> objectSelectiosChoice
			) {
		ReferenceableSet<? extends SelectedObject> selectedObjectsCollection = objectSelectiosChoice.selectedObjects();
		if (null != selectedObjectsCollection) {
			Iterator<? extends SelectedObject> selectedObjectsIter = selectedObjectsCollection.iterator();
			while (selectedObjectsIter.hasNext()) {
				SelectedObject selectedObject = selectedObjectsIter.next();
				SqlFragment objectNameEntry = m_vendorAccessSqlToolkit.sqlFragment(selectedObject);
				handler.handle(objectNameEntry);
			}
		}
	}

	/**
	 * True once any choice is "all" or is "selected" with a non-empty set; the loop stops at the
	 * first true result. For example, tables "selected" with 0 items set the flag false, then
	 * views "all" set it true and the loop ends. A choice with any other value leaves the flag
	 * unchanged.
	 */
	private boolean anySelected(SelectionChoice<? extends SelectedObject, ? extends SelectedAllObjects>... choices) {
		boolean bAnySelected = false;
		for (int choicesIdx=0; !bAnySelected && choicesIdx<choices.length; choicesIdx++) {
			SelectionChoice<? extends SelectedObject, ? extends SelectedAllObjects> choice = choices[choicesIdx];
			SelectionChoice.EChoice choiceValue = choice.choice();
			if (SelectionChoice.EChoice.selected.equals(choiceValue)) {
				bAnySelected = choice.selectedObjects().size() > 0;
			} else
				if (SelectionChoice.EChoice.all.equals(choiceValue)) {
					bAnySelected = true;
				}
		}		
		return bAnySelected;
	}

}
