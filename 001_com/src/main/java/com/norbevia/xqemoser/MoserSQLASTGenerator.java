/*
 * Turns the query subject's SQL into a tree of SQL nodes, then fills in the database, catalog and
 * schema of each SQL relation in that tree. generateSQLAST asks QuerySubjectSQLGenerator for the
 * unexpanded SQL, its type and the tree, detaches the tree, deep-copies it and passes the copy to
 * expandMacrosinSQLRelation. A name missing on a relation is taken from the query subject's parent
 * data source. A name that is a macro is expanded against the planning environment, and its
 * unexpanded text is kept in the matching raw property.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.QuerySubjectSQLGenerator;

import java.util.List;

public class MoserSQLASTGenerator {

	/**
	 * Supplies the SQL and, through its parent data source, the default database, catalog and
	 * schema names.
	 */
	private final MoserQuerySubject theQS;

	public MoserSQLASTGenerator(MoserQuerySubject querySubject) {
		theQS = querySubject;
	}

	public IXQEQueryNode generateSQLAST(PlanningEnvironment environment, IXQEQueryNode ownerNode) throws ParseException {
		QuerySubjectSQLGenerator sqlGenerator = new QuerySubjectSQLGenerator(ownerNode);

		String unexpandedSQL = sqlGenerator.getUnexpandedSQL(theQS);
		QuerySubjectSQLGenerator.SqlType sqlType = sqlGenerator.getSqlType();

		IXQEQueryNode sqlAST = sqlGenerator.generateSQLAST(environment, theQS);
		// Detached so the tree no longer hangs under a parent node before it is copied.
		sqlAST.detach();

		if (unexpandedSQL.contains("#")) {
			sqlGenerator.getMacroExpandedSQL(environment, unexpandedSQL, sqlType, theQS);
		}

		// Relation names are rewritten on the copy, so the tree the generator built is left as it
		// was.
		IXQEQueryNode sqlASTcopy = environment.getNodeFactory().deepCopyNode(sqlAST);
		expandMacrosinSQLRelation(sqlASTcopy, environment);

		return sqlASTcopy;
	}

	public void expandMacrosinSQLRelation(IXQEQueryNode sqlAST, PlanningEnvironment environment) {
		// 301016 is the node type of SQL relations
		List<IXQEQueryNode> relationNodes = sqlAST.getDescendantsOfTypesOrdered(new int[] { SQLNodeTypeEnum.SQLRELATION }, true);

		// check the MoserDataSource object
		MoserDataSource moserDS = theQS.getParentDataSource();

		for (IXQEQueryNode rel : relationNodes) {
			SQLRelation relation = (SQLRelation) rel;

			// check first to see if it already has a database value
			String databaseName = relation.getDatabaseName();

			if (databaseName == null && moserDS != null){
				//check MoserDataSource::cmDatabaseName for value
				databaseName = moserDS.getCMDataSourceName();
				if (databaseName != null)
					relation.setDatabaseName(databaseName);
			}

			// The raw name is stored before the expanded one replaces it.
			if (MacroExpander.isMacro(databaseName)) {   // see if we need expansion
				relation.setRawCmDatabaseName(databaseName);
				relation.setDatabaseName(QuerySubjectSQLGenerator.getMacroExpandedString(databaseName, environment));
			}

			// check first to see if it already has a catalog
			String catalog = relation.getCatalogName();
			if (catalog == null && moserDS != null) {
				ICatalog cat = moserDS.getCatalog();
				if (cat != null) {
					catalog = cat.getName();
					relation.setCatalogName(catalog);
				}
			}
			if (MacroExpander.isMacro(catalog)) {
				relation.setRawCatalogName(catalog);

				String value = QuerySubjectSQLGenerator.getMacroExpandedString(catalog, environment);
				// A macro that expands to null or "" removes the catalog property instead of
				// leaving an empty name; the raw macro text set just above is kept either way.
				if (value != null && value.length() > 0) {
					relation.setCatalogName(value);
				} else {
					relation.removeProperty("catalog");
				}
			}

			// get schema if not already present
			String schema = relation.getSchemaName();
			if (schema == null && moserDS != null) {
				schema = moserDS.getSchema();
				if (schema != null) {
					relation.setSchemaName(schema);
				}
			}
			if (MacroExpander.isMacro(schema)) {
				relation.setRawSchemaName(schema);

				String value = QuerySubjectSQLGenerator.getMacroExpandedString(schema, environment);
				if (value != null && value.length() > 0) {
					relation.setSchemaName(value);
				} else {
					relation.removeProperty("schema");
				}
			}

			// always set the model datasource when known
			if (moserDS != null) {
				// Set on every relation whenever a data source exists, even when the relation
				// already had all its names.
				relation.setModelDatasourceName(moserDS.getName());
			}
		}
	}
}
