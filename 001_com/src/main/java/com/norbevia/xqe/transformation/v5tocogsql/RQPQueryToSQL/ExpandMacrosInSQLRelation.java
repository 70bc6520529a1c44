package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * A macro is indicated by the # symbol.  All SQL datasource properties are
 * expanded if they contain a macro.  Properties whose macros expand to an empty
 * string are removed.
 *
 */
public class ExpandMacrosInSQLRelation extends RQPTransformation
{
	private static final String MACRO_DELIMITER = "#";

	public ExpandMacrosInSQLRelation() {

		mName = "Expand macros in the datasource properties of the SQLRelation node.";
		mPassNumbers = new int[] { 41 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLRELATION };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// The three properties are handled independently, so one can be rewritten while another is
		// removed; a single expander instance serves all three.
		SQLRelation relationNode = (SQLRelation) node;
		MacroExpander expander = new MacroExpander();
		
		String cmDatasource = relationNode.getDatabaseName();
		// Values without a # are left exactly as they are, matching the check in
		// passesNodeCondition.
		if(cmDatasource != null && cmDatasource.contains(MACRO_DELIMITER)) {
			cmDatasource = expander.expand(node, environment, cmDatasource);
			//remove property if the datasource evaluates to null or empty string
			if(cmDatasource != null && cmDatasource.length() != 0) {
				relationNode.setDatabaseName(cmDatasource);
			} else {
				// An expansion to null or an empty string drops the property instead of storing an
				// empty name.
				relationNode.removeProperty("database");
			}
		}
		
		String catalog = relationNode.getCatalogName();
		if(catalog != null && catalog.contains(MACRO_DELIMITER)) {
			catalog = expander.expand(node, environment, catalog);
			//remove property if the catalog name evaluates to null or empty string
			if(catalog != null && catalog.length() != 0) {
				relationNode.setCatalogName(catalog);
			} else {
				relationNode.removeProperty("catalog");
			}
		}
		
		String schema = relationNode.getSchemaName();
		if(schema != null && schema.contains(MACRO_DELIMITER)) {
			schema = expander.expand(node, environment, schema);
			//remove property if the schema name evaluates to null or empty string
			if(schema != null && schema.length() != 0) {
				relationNode.setSchemaName(schema);
			} else {
				relationNode.removeProperty("schema");
			}
		}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		SQLRelation relationNode = (SQLRelation) node;
		
		//check datasource name, catalog, and schema for macros
		String cmDatasource = relationNode.getDatabaseName();
		// The checks stop at the first property that holds a macro; apply still examines all
		// three.
		if(cmDatasource != null && cmDatasource.contains(MACRO_DELIMITER)) {
			traceQueryCondition(true, "The Content Manager datasource name contains a macro.", trace);
			return true;
		}
		
		String catalog = relationNode.getCatalogName();
		if(catalog != null && catalog.contains(MACRO_DELIMITER)) {
			traceQueryCondition(true, "The datasource catalog name contains a macro.", trace);
			return true;
		}
		
		String schema = relationNode.getSchemaName();
		if(schema != null && schema.contains(MACRO_DELIMITER)) {
			traceQueryCondition(true, "The datasource schema name contains a macro.", trace);
			return true;
		}
		
		traceQueryCondition(false, "The datasource properties of the SQLRelation node do not contain macros.", trace);
		return false;
	}
}
