package com.norbevia.xqe.transformation.v5tocogsql.util;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLNativeSql;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class QuerySubjectSQLGenerator {
    
    /**
     * Holds the untagged SQL text and its type, filled once per generator.
     */
    private class QuerySubjectSQL {
        private String sql;
        private SqlType sqlType;

        public String getSql() {
            return sql;
        }
        public void setSql(String theSQL) {
            this.sql = theSQL;
        }
        public SqlType getSqlType() {
            return sqlType;
        }
        public void setSqlType(SqlType qsSqlType) {
            this.sqlType = qsSqlType;
        }
    }
    
    public static enum SqlType {
        NORBEVIA, NATIVE, PASS_THROUGH, UNKNOWN
    }
	
	private static final CharSequence MACRO_MARKER = "#";
	public QuerySubjectSQLGenerator() { }
	
	public QuerySubjectSQLGenerator(IXQEQueryNode node) {
		parentNodeOfMacroExpander = node;
	}
	
	private QuerySubjectSQL qsSql = null;
	private String macroExpandedSQL = null;
	private IXQEQueryNode parentNodeOfMacroExpander = null;
	private boolean hasMacroInCMDataSource = false;
	
	public IXQEQueryNode generateSQLAST(PlanningEnvironment environment, IQuerySubject qs) throws ParseException {

		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		String sqlToParse = getUnexpandedSQL(qs);		
		// Macro expansion runs only when the text holds the "#" marker; otherwise the untagged SQL
		// is used as is.
		if (sqlToParse.contains(MACRO_MARKER)) {
			sqlToParse = getMacroExpandedSQL(environment, sqlToParse, qsSql.getSqlType(), qs);
		}
		
		IXQEQueryNode sqlAST = buildSQLAST(environment, nodeFactory, qs,
				sqlToParse, qsSql.getSqlType());

		return sqlAST;
	}

	private IXQEQueryNode buildSQLAST(PlanningEnvironment environment,
			IXQENodeFactory nodeFactory, IQuerySubject qs, String sqlToParse,
			SqlType type) throws ParseException {
		IXQEQueryNode sqlAST = null;
		
		if (type.equals(SqlType.NORBEVIA)) {
	        sqlAST = parseSQL(nodeFactory, sqlToParse);
			resolveDSRefOfSQLRelation(qs, sqlAST, environment);
			// Run after resolveDSRefOfSQLRelation, because the "[name]" schemas it adds are what
			// this step replaces.
			replaceDSRefs(qs, sqlAST, environment);
		} else {

			IDataSource dataSource = null;
			ExecutionEnvironment executionEnv = environment.getExecutionEnvironment();
            // Only the first data source of the query subject is used for native and pass-through
            // SQL.
            if (qs.getDataSources() != null && !qs.getDataSources().isEmpty()) {
				dataSource = executionEnv.getOrAddDataSource(qs.getDataSources().get(0));
				// Checked before expansion, because the call below replaces the raw name that
				// holds the macro.
				if (MacroExpander.isMacro(dataSource.getCMDataSourceName())) {
				    hasMacroInCMDataSource = true;
				}
				SQLBinderUtil.expandDataSourceCMDataSourceNameWithMacro(environment, dataSource);
			}
			
			SQLNativeSql sqlNativeSQL = (SQLNativeSql) nodeFactory.createNode(SQLNodeTypeEnum.SQLNATIVESQL);
            if (type.equals(SqlType.NATIVE)) {
		        sqlNativeSQL.setIsPassThrough(false);
			} else if (type.equals(SqlType.PASS_THROUGH)) {
		        sqlNativeSQL.setIsPassThrough(true);
			} else {
			    // UNKNOWN, which comes from any unrecognised type attribute, is refused here for
			    // non-Norbevia SQL.
			    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "The SQL Type is unknown.");
			}
			sqlNativeSQL.setDataSource(dataSource);
			sqlNativeSQL.setSqlString(sqlToParse);
			// With no data source the node is built without one and no connection is opened.
			if (dataSource != null) {
				ConnectionUtil.connect(executionEnv, dataSource);
			}
			sqlAST = sqlNativeSQL;
		}

		sqlAST = generateRangeVarOnTopOfSQLAST(sqlAST, qs, environment,
				nodeFactory);
		return sqlAST;
	}

	/*
	 * This method resolves unqualified relations if they refer to the Query Subject the SQL is generated for.
	 */
	void resolveDSRefOfSQLRelation(IQuerySubject qs, IXQEQueryNode sqlAST,
			PlanningEnvironment planEnv) {
		List<IXQEQueryNode> updateRelations = new ArrayList<IXQEQueryNode>();
		List<IXQEQueryNode> allRelations = new ArrayList<IXQEQueryNode>();
		List<IXQEQueryNode> relations = sqlAST
				.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLRELATION, false);
		
		for (IXQEQueryNode relation : relations) {	
		    if (((SQLIdentifier) relation).getSchemaName() == null) {
		        allRelations.add(relation);
		    }
		}
		
		// If the relation has been defined as a common table expression: 
		// 1. it is not necessary to qualify it and
		// 2. it obviously refers to a local table and introducing a schemaName would be wrong,
		for (IXQEQueryNode relationNode : allRelations) {
		    if (!bindCommonTableExpression(relationNode)) {
		        updateRelations.add(relationNode);
		    }
		}

		if (updateRelations.isEmpty()) {
			return;
		}

		// Unqualified relations get a schema of the form [name], so a data source called sales
		// gives "[sales]"; replaceDSRefs later resolves that form to the real database and schema.
		StringBuilder dsRef = new StringBuilder();
		
		List<IModelDataSource> qsDS = qs.getDataSources();
		// With no data source on the query subject, the unqualified relations stay as they are.
		if (qsDS != null && !qsDS.isEmpty()) {
			ExecutionEnvironment executionEnv = planEnv.getExecutionEnvironment();
			IDataSource dataSource = executionEnv.getOrAddDataSource(qsDS
					.get(0));

			dsRef.append("[");
			dsRef.append(dataSource.getName());
			dsRef.append("]");
		
			for (IXQEQueryNode relation : updateRelations) {
				((SQLIdentifier) relation).setSchemaName(dsRef.toString());
			}
		}
	}
	
	/*
	 * Checks for a common table expression binding that corresponds to the relation's table name.
	 */
	boolean bindCommonTableExpression(IXQEQueryNode relationNode) {
	    // Walk outward through every enclosing WITH, so a name bound by an outer WITH also counts
	    // as a common table expression.
	    for (IXQEQueryNode withSpec = relationNode.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
	            withSpec != null;
	            withSpec = withSpec.getAncestorOfType(SQLNodeTypeEnum.SQLWITH)) {
	        // if the derived relation node we're binding appears in a contained WITH binding child, we need to stop at that child
	        int n = withSpec.getNumberChildren()-1;
	        for (int i=0; i<n; ++i) {
	            if (relationNode.isAncestor(withSpec.getChild(i))) {
	                // A relation inside the i-th binding may only see bindings 0..i, so the search
	                // stops at the binding that contains it, itself included.
	                n = i+1;
	                break;
	            }
	        }
    	    for (int i=0; i<n; ++i) {
    	        SQLRangeVar rangeVar = (SQLRangeVar) withSpec.getChild(i);
    	        if (rangeVar.getName().equals(((SQLRelation) relationNode).getName())) {
    	            return true;
    	        }
    	    }
	    }
	    return false;
	}

	private IXQEQueryNode generateRangeVarOnTopOfSQLAST(
			IXQEQueryNode sqlAST, IQuerySubject qs,
			PlanningEnvironment environment, IXQENodeFactory nodeFactory) {
		
		SQLRangeVar rangeVar = (SQLRangeVar) nodeFactory.createNode(SQLNodeTypeEnum.SQLRANGEVAR);

		// add the range var
		String rangeVarName = getNameInDefaultLocale(qs);

		// default to the name of the query subject.  but if this is a shortcut, we may want to use the name of the shortcut.
		// this is needed for determining the useless range var.
		boolean explicitShortcutProcessing = RQPUtilities.getShortcutProcessing(environment);
		// A shortcut treated as an alias supplies the range variable name, so the useless range
		// var test compares against the name the query sees.
		if (qs instanceof IAccessedViaShortcut && ((IAccessedViaShortcut) qs).isAccessedViaShortcut()) {
			IAccessedViaShortcut asc = (IAccessedViaShortcut) qs;
			IMetadata shortcut = asc.getShortcut();
			boolean treatedAsAlias = RQPUtilities.isShortcutTreatedAsAlias(shortcut, explicitShortcutProcessing);
			if (treatedAsAlias) {
				rangeVarName = shortcut.getName();
			}
		}
		
		rangeVar.setName(rangeVarName);
		rangeVar.addChild(sqlAST);
		return rangeVar;
	}

    /**
     * A "trivial SQL" QS SQL statement looks just like a useless range var wrapped around a SQL relation
     * that is a database table.
     */
    public static boolean isTrivialSql(SQLRangeVar sqlRangeVar) {

        // get the SQL Project, if it exists
        IXQEQueryNode sqlProject = null;
        boolean projectIsParent = false; // determine where to find the SQL relation
        // Two shapes count: a project directly under the range var, or a project above a range var
        // whose child is a 301092 node.
        if (sqlRangeVar.getChild(0).getType() == SQLNodeTypeEnum.SQLPROJECT) {
            sqlProject = sqlRangeVar.getChild(0);
        } else if (sqlRangeVar.getParent() != null && sqlRangeVar.getParent().getType() == SQLNodeTypeEnum.SQLPROJECT && sqlRangeVar.getChild(0).getType() == SQLNodeTypeEnum.SQLTABLESAMPLE) {
        	// handle the case that a projection was added wrapping the range var
            sqlProject = sqlRangeVar.getParent();
            projectIsParent = true;
        }

        // see if there is exactly one select item
        if (sqlProject == null) {
            return false;
        }
        IXQEQueryNode sqlValueList = sqlProject.getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);
        if (sqlValueList == null) {
            return false;
        }
        // Exactly one select item, and it must be a 301006 node.
        if (sqlValueList.getNumberChildren() != 1) {
            return false;
        }
        if (sqlValueList.getChild(0).getType() != SQLNodeTypeEnum.SQLCOLUMNSTAR) {
            return false;
        }

        // see if it is just a sql relation underneath
        IXQEQueryNode child = null;
        if (projectIsParent) {
        	child = sqlRangeVar.getChild(0).getChild(0);
        } else {
            // The relation may be wrapped in a query spec node, or in a range var node when it has an alias
        	IXQEQueryNode[] children = sqlProject.getChildrenOfTypes(new int[]{ SQLNodeTypeEnum.SQLRELATION, SQLNodeTypeEnum.SQLRANGEVAR, SQLNodeTypeEnum.SQLTABLESAMPLE });
        	// The project must hold exactly one source: a relation, an aliased relation or a
        	// 301092 node.
        	if (children.length != 1) {
        		return false;
        	}
        	child = children[0];
        	// An alias wraps the relation in a range var, so one more level is taken, and it must
        	// be the only child.
        	if (child.getType() == SQLNodeTypeEnum.SQLRANGEVAR) { // relation alias
        	    if (child.getNumberChildren() != 1 || child.getChild(0).getType() != SQLNodeTypeEnum.SQLRELATION) {
        	        return false;
        	    }
        	    child = child.getChild(0);
        	}
        	// A 301092 node wraps the relation, so one more level is taken here as well.
        	if (child.getType() == SQLNodeTypeEnum.SQLTABLESAMPLE) {
        	    if (child.getNumberChildren() == 0 || child.getChild(0).getType() != SQLNodeTypeEnum.SQLRELATION) {
        	        return false;
        	    }
        	    child = child.getChild(0);
        	}
        }
        // In the parent case this cast assumes that child is a SQLRelation.
        SQLRelation relation = (SQLRelation) child;
        // if it is a database table, then it is a trivial SQL
        return relation.isDatabaseTable();
    }

	private IXQEQueryNode parseSQL(IXQENodeFactory nodeFactory,
			String sqlToParse) throws ParseException {
		SQLProcessor parser = new SQLProcessor(nodeFactory);
		IXQEQueryNode node = null;
		try {
			node = parser.parseQuery(sqlToParse);
		} catch (ParseException e) {
			throw e;
		}
		return node;
	}

	private QuerySubjectSQL getUntaggedModelSQL(IQuerySubject qs) {
        
	    // The parsed SQL is cached per generator, so every later call returns the first query
	    // subject's result whatever qs is passed.
	    if (qsSql != null)
	        return qsSql;		
		
		// Get the SQL text
		String sqlText = qs.getSql();
		if (null == sqlText)
			throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "QuerySubjectSQLGenerator.getUntaggedModelSQL requires sqlText");

		// Get the SQL tags, etc.
		Element rootElement = null;
		try {
			rootElement = RQPUtilities.parseString(sqlText);
		} catch (Exception e) {
			String uniqueID = qs.getUniqueID();
			if (uniqueID == null) uniqueID = qs.getID();
			// A parse failure names the query subject by unique ID, or by plain ID when there is
			// none.
			throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidSQL, e, "QS: "+uniqueID);
		}

		qsSql = new QuerySubjectSQL();
		SqlType sqlType = getSqlType(rootElement);
        qsSql.setSqlType(sqlType);

		StringBuilder sqlToParseBuf = new StringBuilder();
		int numColumns = 0;
		int numTables = 0;
		// Rebuild the SQL text from the tagged XML; every part gets a leading space, and
		// consecutive column or table parts are joined by commas, so two columns a and b give "
		// a,b".
		for (int i = 0; i < rootElement.nodeCount(); i++) {
			Node node = rootElement.node(i);
			if (node instanceof Element && node.getName().equals("column")) {
				// The column and table counters never reset, so only the first column and the
				// first table element get a space and every later one gets a comma.
				if (numColumns > 0) {
					sqlToParseBuf.append(',');
				} else {
					sqlToParseBuf.append(' ');
				}
				numColumns++;
				sqlToParseBuf.append(node.getText());
			} else if (node instanceof Element && node.getName().equals("table")) {
				if (numTables > 0) {
					sqlToParseBuf.append(',');
				} else {
					sqlToParseBuf.append(' ');
				}
				numTables++;
				sqlToParseBuf.append(node.getText());
			} else {
				sqlToParseBuf.append(' ');
				sqlToParseBuf.append(node.getText());
			}
		}
        qsSql.setSql(sqlToParseBuf.toString());
        return qsSql;
	}
	
    /**
     * if a SQLIdentifier refers to the v5 unique name of the model data source of the query subject,
     * replace it by the corresponding data source name.
     *
     */
    public static void replaceDSRefs(IQuerySubject qs,IXQEQueryNode sqlAST, PlanningEnvironment planEnv) {
        MetadataConnection mdConnection = qs.getConnection();
        if (mdConnection == null) {
            return;
        }
        List<IModelDataSource> dataSources = mdConnection.getModelDataSources();

        List<IXQEQueryNode> children = sqlAST.getDescendantsOfTypesOrdered(
                        new int[] { SQLNodeTypeEnum.SQLCALL, SQLNodeTypeEnum.SQLRELATION }, false);
        for (IXQEQueryNode child : children) {
            SQLIdentifier identifier = (SQLIdentifier) child;
            replaceDSRefs(dataSources, identifier,planEnv);
            // The overload called just above may have set the database name, so this test sees its
            // result.
            if (identifier.getDatabaseName() != null) {
                // Database name is already set - so we have nothing more to do
                // This includes the case of a reference to a data source
                continue;
            }
            
            String schemaName = identifier.getSchemaName();
            
            // A bracketed schema was already handled by the per-identifier overload above; a null
            // schema leaves nothing to resolve.
            if (schemaName == null || schemaName.charAt(0) == '[') {
            	// If there's no schema name, or it's of the form [name], nothing more to do
            	continue;
            }

            List<IModelDataSource> qsDatasources;
        
            qsDatasources = qs.getDataSources();
            if (null != qsDatasources && qsDatasources.size() > 0) {
                // The query subject's own data sources, when it has any, replace the connection's
                // list for this and every later identifier in the loop.
                dataSources = qsDatasources;
            }

            // The schema name may be a data source alias, a physical schema name
            // or the model data source V5 unique name.
            IModelDataSource ds = RQPUtilities.getModelDataSourceUsingSchemaName(dataSources, identifier.getSchemaName(), identifier.getCatalogName());
            
            if (ds != null) {
                // Empty CM data source and catalog names are skipped, leaving any existing value
                // in place.
                String cmDatasourceName = ds.getCMDataSourceName();
                if (cmDatasourceName != null && cmDatasourceName.length() > 0)
                    identifier.setDatabaseName(cmDatasourceName);
                
                if (ds.getCatalog() != null) {
                    String catalogName = ds.getCatalog().getUniqueName();
                    if (catalogName != null && catalogName.length() > 0) {
                        identifier.setCatalogName(catalogName);
                    }
                    
                }
            }          
        }      
    }

    public static void replaceDSRefs(List<IModelDataSource> dataSources, SQLIdentifier identifier, PlanningEnvironment planEnv) {
        String schemaName = identifier.getSchemaName();
        // Only a schema of the form [name] is a data source reference; the brackets are stripped,
        // so "[ds1]" looks up "ds1".
        if (schemaName != null && schemaName.charAt(0) == '[' && schemaName.charAt(schemaName.length() - 1) == ']') {
            String dsRef = schemaName.substring(1, schemaName.length() - 1);
            IModelDataSource ds = RQPUtilities.getModelDataSource(dataSources, dsRef);
            if (ds != null) {
                identifier.setModelDatasourceName(ds.getName());
                String cmDataSourceName = ds.getCMDataSourceName();
                identifier.setDatabaseName(cmDataSourceName);
                if (ds.getCatalog() != null) {
                    String catalogName = ds.getCatalog().getUniqueName();
                    if (catalogName != null && catalogName.length() > 0) {
                        identifier.setCatalogName(catalogName);
                    }
                }

				// Use the data source's schema if it has one, otherwise remove the schema name
                String schema = ds.getSchema();
                if (schema != null && schema.length() > 0) {
                    identifier.setSchemaName(schema);
				} else {
                    // With no schema on the data source, the bracketed reference is dropped, not
                    // left as a schema name.
                    identifier.removeProperty("schema");
				}
            }
        }
    }
	
	public static void expandMacrosinSQLIdentifier(SQLIdentifier identifier, PlanningEnvironment environment) {
	    // Expand macros so that backend is sent the modified version.
        String database = identifier.getDatabaseName();
        if (database != null && database.contains(MACRO_MARKER)) {
            // The raw value is kept before expansion so the unexpanded name is still available.
            identifier.setRawCmDatabaseName(database);
            identifier.setDatabaseName(getMacroExpandedString(database,environment));
        }
        String catalog = identifier.getCatalogName();
        if (catalog != null && catalog.contains(MACRO_MARKER)) {
            identifier.setRawCatalogName(catalog);
            identifier.setCatalogName(getMacroExpandedString(catalog,environment));
        }
        String schema = identifier.getSchemaName();
        if (schema != null && schema.contains(MACRO_MARKER)) {
            identifier.setRawSchemaName(schema);
            identifier.setSchemaName(getMacroExpandedString(schema,environment));
        }		
	}
	
	private SqlType getSqlType(Element element) {
		String sqlTypeStr = element.attributeValue("type");
		
		return getSqlType(sqlTypeStr);
	}
	
	public SqlType getSqlType() {
	    // Null until the SQL has been read by getUnexpandedSQL or generateSQLAST.
	    if (qsSql != null) {
	        return qsSql.getSqlType();
	    }
	    return null;
	}
	
	public static SqlType getSqlType(String sqlTypeStr) {
        // A null type attribute throws a NullPointerException here, because equals is called on
        // it.
        if (sqlTypeStr.equals("norbevia")) {
            return SqlType.NORBEVIA;
        } else if (sqlTypeStr.equals("native") || sqlTypeStr.equals("sql99")) {
            // both types are treated as native
            return SqlType.NATIVE;
        } else if (sqlTypeStr.equals("passThrough")) {
            return SqlType.PASS_THROUGH;
        } else {
        	return SqlType.UNKNOWN;
        }		
	}

	public String getUnexpandedSQL(IQuerySubject querySubject) {
        if (qsSql == null)
        {
            qsSql = getUntaggedModelSQL(querySubject);
        }
        return qsSql.getSql();
    }
	
	/**
	 * Return the macro expanded version of the given SQL, passing the sqlType to the macro expander.
	 * @param environment
	 * @param unexpandedSQL
	 * @param sqlType
	 * @param qs
	 * @return the macro expanded SQL
	 */
	public String getMacroExpandedSQL(PlanningEnvironment environment, String unexpandedSQL, SqlType sqlType, IQuerySubject qs) {
		// The expanded SQL is cached on first use, so later calls return it even when given other
		// SQL or another type.
		if (this.macroExpandedSQL == null) {
			// This needs the node passed to the constructor; with the no-argument constructor the
			// field is null.
			parentNodeOfMacroExpander.setPropertyValue("sqlType", sqlType);
			MacroExpander expander = new MacroExpander();

			// sets the appropriate local parameters on the macro expander
			expander.setLocalParameters(MetadataContext.getLocalParameters(qs));

			this.macroExpandedSQL = expander.expandSQL(parentNodeOfMacroExpander, environment, unexpandedSQL);
		}
		return this.macroExpandedSQL;
	}
	
	public boolean hasMacroInCMDataSource() {
	    return hasMacroInCMDataSource;
	}

    /**
     * The last part of the V5 unique name is used; a name that cannot be parsed becomes a runtime
     * error.
     */
    public static String getNameInDefaultLocale(IMetadata mdObject) {
        try {
            return UniqueNameParser.parseLastIdentifier(mdObject.getV5UniqueName());
        } catch (UniqueNameParserException e) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnableToParseV5UniqueName, mdObject.getV5UniqueName());
        }
    }
	
    public static String getMacroExpandedString(String str, PlanningEnvironment planEnv) {
        // Text without a macro is returned unchanged, with no expander built.
        if (MacroExpander.isMacro(str)) {
            MacroExpander expander = new MacroExpander();
            return expander.expand(null, planEnv, str);                
        }
        return str;
    }
	
}
