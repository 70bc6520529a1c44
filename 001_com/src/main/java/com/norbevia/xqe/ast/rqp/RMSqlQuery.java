package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

/**
 * RMQuery built by parsing the query subject's SQL; procedure arguments, if any, become IN
 * parameters on the single parsed relation.
 */
public class RMSqlQuery extends RMQuery {
	/**
	 * Property telling the macro expander which 'format' to use when marking
	 * parameters (prompts) found in a parameter macro.
	 */
	public static final String PROP_PARAMETER_FORMAT = "format";
	public static final String PROP_FORMAT_SAP = "sap";

	/**
	 * populateSQLAST(PlanningEnvironment environment)
	 * 
	 * @see com.norbevia.xqe.ast.rqp.RMQuery#populateSQLAST(PlanningEnvironment)
	 */
	@Override
	public void populateSQLAST(
	PlanningEnvironment environment) {

		// 
		// Parse the query's SQL into the SQL AST
		// 
		parseQuerySQL(environment);

		IQuerySubject qs = getQuerySubject();
		List<IProcParameter> args = qs.getStoredProcArgs();
		if (args == null || args.size() == 0)
			return;

		IXQEQueryNode[] relations = getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
		// With zero or several relations it is unclear where parameters belong, so none are added.
		if (relations.length != 1) {
			//
			// Parameters are only added when there is exactly one relation
			//
			return;
		}
		SQLRelation relation = (SQLRelation) relations[0];
		for (IProcParameter procParameter : args) {

			String paramValue = procParameter.getValue();

			if (MacroExpander.isMacro(paramValue)) {
				MacroExpander expander = new MacroExpander();
				// Expand the macro under a temporary placeholder node that
				// tells the expander which format to use for prompts.
				IXQEQueryNode pp = environment.getNodeFactory().createNode(V5NodeTypeEnum.PROCPARAMETER);
				pp.setPropertyValue(PROP_PARAMETER_FORMAT, PROP_FORMAT_SAP);
				addChild(pp);
				paramValue = expander.expand(pp, environment, paramValue);

				// Skip the parameter when the expansion asked to drop it
				// because of a nil prompt value.
				pp.extract();
				// Any recorded value, true or false, drops the parameter.
				if (pp.getBooleanPropertyValue("dropFilterDueToNilMacroPromptValue") != null) {
					continue;
				}

			}

			//
			// Check for a ?promptName? style of a parameter.
			// 
			String questionMark = "?"; //$NON-NLS-1$
			if (paramValue != null && paramValue.length() > 2 && paramValue.startsWith(questionMark) && paramValue.endsWith(questionMark)) {
				// Views accept only literal or macro values; an unexpanded ?prompt? is rejected.
				throw new RuntimeException("? style prompts not allowed in view parameters.");
			} else {
				//
				// Add the parameter to the relation as a bound IN parameter
				// holding the parameter's value.
				// 
				V5BoundParameter prompt = (V5BoundParameter) environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER);
				prompt.setParameterName(procParameter.getParameterName());
				prompt.setDataType(procParameter.getDataType());
				prompt.setMode("IN");
				if (paramValue == null) {
					prompt.setInValue(null);
				} else {
					prompt.setInValue(paramValue);
				}
				relation.addChild(prompt);
			}
		}

	}
}
