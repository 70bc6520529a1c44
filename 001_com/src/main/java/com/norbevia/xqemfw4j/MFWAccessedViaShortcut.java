package com.norbevia.xqemfw4j;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.QuerySubjectSQLGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;

import java.lang.ref.SoftReference;
import java.util.List;

class MFWAccessedViaShortcut extends MFWMetadata implements IAccessedViaShortcut {

    /**
     * Caches one query subject's SQL tree and reuses it until the macro-expanded SQL differs from
     * the cached expansion.
     */
    private class SQLGenerator {
        private final IQuerySubject theQS;

        SQLGenerator(IQuerySubject qs) {
            this.theQS = qs;
        }

        // cache the last generated sql, along with the expanded sql which was generated then
        private IXQEQueryNode sqlAST = null;
        private String unexpandedSQL = null;
        private String expandedSQL = null;
        private QuerySubjectSQLGenerator.SqlType sqlType = null;

        public IXQEQueryNode generateSQLAST(PlanningEnvironment environment, IXQEQueryNode ownerNode) throws ParseException {

            QuerySubjectSQLGenerator sqlGenerator = new QuerySubjectSQLGenerator(ownerNode);
            // Regenerates when nothing is cached or when macro expansion in this environment gives
            // different SQL than last time.
            if ((sqlAST == null) || (!expandedSQLSameAsBefore(sqlGenerator, environment))) {
                // if not previously generated or not the same, generate the SQL again.
                if (unexpandedSQL == null) {
                    unexpandedSQL = sqlGenerator.getUnexpandedSQL(theQS);
                    sqlType = sqlGenerator.getSqlType();
                }

                sqlAST = sqlGenerator.generateSQLAST(environment, theQS);
                // The cached tree is detached so that callers only ever receive deep copies and
                // never share or reparent it.
                sqlAST.detach(); // keep the cached tree detached
                // Only SQL containing the macro marker records an expansion; without one,
                // expandedSQL stays null and the cache is always reused.
                if (unexpandedSQL.contains(MACRO_MARKER)){
                    expandedSQL = sqlGenerator.getMacroExpandedSQL(environment, unexpandedSQL, sqlGenerator.getSqlType(), theQS);
                }
            }

            // returns a copy of the cached sql
            IXQEQueryNode sqlASTcopy = environment.getNodeFactory().deepCopyNode(sqlAST);

            // ... but the cached just got macros unexpanded. expand it now
            MFWAccessedViaShortcut.expandMacrosinSQLRelation(sqlASTcopy, environment);
            // The hint is applied to the copy, so a hint expanded with one environment's macros
            // never stays in the cache.
            setDBHint(environment, ownerNode, sqlASTcopy);

            //If the SQL generator found any macros in the data source model, we need to force this to be looked for again next time
            if (sqlGenerator.hasMacroInCMDataSource()) {
                //if we don't do this, then the next request for an SQL node will not regenerate if the SQL hasn't changed.
                sqlAST = null;
            }

            // Callers receive a fresh deep copy, so they may modify it without touching the cached
            // tree.
            return sqlASTcopy;
        }

        protected void setDBHint(PlanningEnvironment environment, IXQEQueryNode ownerNode, IXQEQueryNode sqlASTcopy) {
            // look for an optional DBHINT={...} in the description. modifies the AST generated above
            if (sqlASTcopy.getType() == SQLNodeTypeEnum.SQLRANGEVAR) {
                String desc  = theQS.getDescription();
                String kw = "DBHINT={";

                if ((desc == null) || desc.isEmpty()) {
                    return;
                }
                int idx =  desc.indexOf(kw);
                if (idx == -1) {
                    return;
                }
                // Takes the text after the keyword up to the first closing brace, e.g. "x
                // DBHINT={abc} y" gives "abc"; nested braces are not supported.
                String s = desc.substring(idx+kw.length());
                idx = s.indexOf("}");
                if (idx == -1) {
                    return;
                }
                s = s.substring(0, idx);
                // An empty hint such as "DBHINT={}" leaves the property unset.
                if (s.isEmpty()) {
                    return;
                }
                if (s.contains(MACRO_MARKER)) {
                    MacroExpander expander = new MacroExpander();
                    expander.setLocalParameters(MetadataContext.getLocalParameters(theQS));
                    s = expander.expand(ownerNode, environment, s);
                }
                sqlASTcopy.setPropertyValue("dbHint", s);
            }
        }
        
        private boolean expandedSQLSameAsBefore(QuerySubjectSQLGenerator sqlGenerator, PlanningEnvironment environment) {
            // With no recorded expansion there is nothing to compare, so the cached tree counts as
            // still valid.
            if (expandedSQL == null){ return true;}
            String expSQL = sqlGenerator.getMacroExpandedSQL(environment, unexpandedSQL, sqlType, theQS );
            return expSQL.equals(expandedSQL);
        }
    }

    // marker for finding macros in the SQL string
    private static final String MACRO_MARKER = "#";

    // shortcut object if there is one
    private IShortcut shortcut = null;
    /**
     * Held softly, so the cached generator and its tree can be reclaimed under memory pressure and
     * are rebuilt on demand.
     */
    private SoftReference<SQLGenerator> sqlGen = new SoftReference<SQLGenerator>(null);

    private Boolean mInvolvedInJoinRelationship;

    MFWAccessedViaShortcut(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles) {
        super(mfwConnection, mfwHandles);
    }

    @Override
    public boolean isAccessedViaShortcut() {
        return this.shortcut != null;
    }

    @Override
    public IShortcut getShortcut() {
        return this.shortcut;
    }

    @Override
    public void setShortcut(IShortcut scObj){
        this.shortcut = scObj;
    }

    /*
     * Generate the IXQEQueryNode if the SQL has not been generated previously.
     * The unexpanded sql is kept for later checking against a new environment. If the expanded sql changed, then regenerate.
     * A given query subject gets a fresh generator; otherwise this object's cached generator is used.
     */
    public IXQEQueryNode generateSQLAST(PlanningEnvironment environment, IXQEQueryNode ownerNode, IQuerySubject querySubject) throws ParseException {
        SQLGenerator generator = null;
        if(querySubject != null) {
        	// An explicitly given query subject is not cached; each call gets a new generator and
        	// regenerates the SQL.
        	generator = new SQLGenerator(querySubject);
        } else {
        	generator = sqlGen.get();
            if (null == generator) {
            	// Without a given query subject this object must itself be an IQuerySubject,
            	// otherwise the cast throws.
            	generator = new SQLGenerator((IQuerySubject) this);
                sqlGen = new SoftReference<SQLGenerator>(generator);
            }
        }

        return generator.generateSQLAST(environment, ownerNode);
    }

    public Boolean getInvolvedInJoins() {
        // Returns null until setInvolvedInJoins has been called.
        return mInvolvedInJoinRelationship;
    }

    public void setInvolvedInJoins(boolean b) {
        mInvolvedInJoinRelationship = b;
    }

    //
    // Expands macros in the database, catalog and schema names of all SQL relations in the tree.
    //
	public static void expandMacrosinSQLRelation(IXQEQueryNode sqlAST, PlanningEnvironment environment) {
        // Rewrites every relation node of the tree in place; the raw macro text is saved before
        // each name is overwritten.
        List<IXQEQueryNode> relationNodes = sqlAST.getDescendantsOfTypesOrdered(new int[] {SQLNodeTypeEnum.SQLRELATION}, true);
        for(IXQEQueryNode rel : relationNodes) {
            SQLRelation relation = (SQLRelation)rel; 
            // expand database naming props in case of macros
            String databaseName = relation.getDatabaseName();
            if (MacroExpander.isMacro(databaseName)) {
                relation.setRawCmDatabaseName(databaseName);
                relation.setDatabaseName (QuerySubjectSQLGenerator.getMacroExpandedString(databaseName, environment));
            }
            String catalog = relation.getCatalogName();
            if (MacroExpander.isMacro(catalog)) {
                relation.setRawCatalogName(catalog);
                catalog = QuerySubjectSQLGenerator.getMacroExpandedString(catalog, environment);
                // A catalog that expands to null or empty is removed rather than set, so no empty
                // qualifier is emitted; the schema below works the same way.
                if ((catalog != null) && (catalog.length() > 0)) {
                    relation.setCatalogName(catalog);
                }
                else {
                    relation.removeProperty("catalog");
                }
            }
            String schema = relation.getSchemaName();
            if (MacroExpander.isMacro(schema)) {
                relation.setRawSchemaName(schema);
                schema = QuerySubjectSQLGenerator.getMacroExpandedString(schema, environment);
                if ((schema != null) && (schema.length() > 0)) {
                    relation.setSchemaName(schema);
                }
                else {
                    relation.removeProperty("schema");
                }
            }
        }

    }


}
