/*
 * Maps EMF objects to relational tables through JDBC. Each EClass's context definition is turned
 * into SQL text for INSERT, SELECT, UPDATE, DELETE and DDL, feature values are bound into prepared
 * statements, and result rows come back as maps keyed by column name. The head of each generated
 * statement is cached per EClass, while WHERE and ORDER BY parts are appended on every call. The
 * protected insert, select, sqlUpdate and delete hooks run on one connection whose auto-commit is
 * turned off in setConnection, and the public operations commit after success or roll back on
 * failure. SQL failures during statement work go through assertEMFUtilException, which always
 * throws.
 */
package com.ibm.datatools.dwe.emf.util;

import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.FetchCriteria;
import com.ibm.datatools.dwe.emf.contextmap.IDFeatureContext;
import com.ibm.datatools.dwe.emf.contextmap.Parameter;
import com.ibm.datatools.dwe.emf.contextmap.SortCriteria;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A SQL implementation of the ContextMapper driving JDBC calls to map EObjects
 * to a SQL DBMS.
 */
public class SQLContextMapper extends ContextMapper
{
    /**
     * Key and name used to look up context definition parameters in generateSelectStmtString. The
     * value of each matching parameter is appended verbatim to the end of the generated SELECT.
     */
    public static final String SQL_CONTEXT_MAPPER_PARAM_KEY = "SQLCONTEXTMAPPER"; //$NON-NLS-1$
    public static final String APPEND_SELECT_STRING_PARAM_NAME = "appendToSelectString"; //$NON-NLS-1$
    
    /**
     * Set from the connection metadata in setConnection and read by getQuote to decide whether
     * identifiers get quote characters.
     */
    private String dbProduct = null;
    
    public static String DB2ProductName = "DB2/NT"; //$NON-NLS-1$    
    public static String DB2ZProductName = "DB2"; //$NON-NLS-1$
    
    /**
     * getQuote compares dbProduct with this name and with JDBCINFORMIXProductName, and drops
     * identifier quotes on a match.
     */
    public static String JCCINFORMIXProductName = "IDS/NT32"; //$NON-NLS-1$
    public static String JDBCINFORMIXProductName = "Informix Dynamic Server"; //$NON-NLS-1$
    
    // connection
    protected Connection connection = null;    
    
    /**
     * Return the Connection attribute of the SQLContextMapper object.
     * 
     * @return the JDBC connection
     */
    public Connection getConnection()
    {
        return connection;
    }
    
    /**
     * Set the Connection attribute of the SQLContextMapper object.
     * 
     * @param connection
     */
    public void setConnection(Connection connection) throws EMFUtilException {
        this.connection = connection;
        
        if (connection != null) {
	        try {
	        	// With auto-commit off, every statement stays pending until commitTxn or
	        	// rollbackTxn runs. The public save, update, delete and retrieve overrides call
	        	// one of the two after each operation.
	        	connection.setAutoCommit(false);
	            dbProduct = connection.getMetaData().getDatabaseProductName();
	        }
	        catch (SQLException ex) {
	        	throw new EMFUtilException(ex);
	        }
        }
    }
    
    /**
     * Runs before any statement is prepared or a transaction is ended. With no connection set, it
     * throws an EMFUtilException wrapping an IllegalStateException.
     */
    protected void sqlConnectionAssert() throws EMFUtilException
    {
        if (connection == null)
        {
            throw new EMFUtilException(new IllegalStateException("MissingConnection")); //$NON-NLS-1$
        }
    }
    
    /**
     * Always throws. For an SQLException it reads the statement's update count, swallowing any
     * error from that read. SQLUtil.handleJDBCExceptions then builds the throwable to wrap and
     * fills sqlExceptionInfo, which is attached to the thrown exception. Any other throwable is
     * wrapped unchanged with an empty info list. rowsUpdated is the caller's count of rows or
     * batch entries handled before the failure.
     */
    protected void assertEMFUtilException(Throwable e, Statement stmtExecuted, int rowsUpdated)
    throws EMFUtilException {
        
        List errMsgs = new Vector();
        List sqlExceptionInfo = new ArrayList();        
        
        if (e instanceof SQLException) {
	        int numExecuted = 0;
	        
	        if (stmtExecuted != null) {
		        try {
			        // getUpdateCount has the side-effect of moving the statement to the next result set
		    		// but this is ok, since we are currently in an exception handler.
		    		numExecuted = stmtExecuted.getUpdateCount();
		    	} catch (SQLException ex2) {
		    		// ignore.  This is an exception handler.
		    	}
	        }
	        e = SQLUtil.handleJDBCExceptions((SQLException) e, numExecuted, rowsUpdated, errMsgs, null, sqlExceptionInfo);
        }
        EMFUtilException emfUtilException = new EMFUtilException(e);
        emfUtilException.setSQLExceptionInfo(sqlExceptionInfo);  
        throw emfUtilException;
    }
    
    /**
     * Prepares sql on the current connection. On failure the message is printed to standard error
     * and assertEMFUtilException throws, so this method returns only after a successful prepare.
     */
    protected PreparedStatement makeStatement(String sql) throws EMFUtilException
    {
        PreparedStatement stmt = null;
        
        sqlConnectionAssert();
        
        try
        {
            stmt = connection.prepareStatement(sql);
        } catch (SQLException ex) {
            System.err.println("SQL Error Msg: " + ex.getLocalizedMessage()); //$NON-NLS-1$
            assertEMFUtilException(ex,stmt, 0);
        }
        
        return stmt;
    }
    
    /**
     * Builds the CREATE TABLE column list with one VARCHAR(255) column per feature, in
     * getAllFeatureNamesList order and with transient features included. Each name is quoted
     * through getQuote, and entries are separated by a comma and a newline. Example: features
     * mapped to A and B give ` "A" VARCHAR(255),\n "B" VARCHAR(255)`.
     */
    protected StringBuffer generateColsBufferForDDL(EClassToContextDefinition ctxDef)
    {
        StringBuffer colBuf = new StringBuffer();
        
        Collection allFeatNames = ctxDef.getAllFeatureNamesList();
        
        boolean addComma = false;
        
        Iterator allFeatsIter = allFeatNames.iterator();
        while (allFeatsIter.hasNext())
        {
            String currFeatName = (String) allFeatsIter.next();
            
            // info on current iteration
            EFeatureContext currFeatCtx = (EFeatureContext) ctxDef.getFeatLookup().get(currFeatName);
            
            // add field
            if (addComma)
            {
                colBuf.append(",\n"); //$NON-NLS-1$
            }
            
            String newQuote = getQuote("\"");
            
            colBuf.append(new StringBuilder(" ").append(newQuote).append(currFeatCtx.getContextPropertyName()).append(newQuote).toString()); //$NON-NLS-1$
            colBuf.append(" VARCHAR(255)"); //$NON-NLS-1$
            
            // The comma flag is set once, after the first column. From then on every column is
            // preceded by a separator, while the first column is not.
            if (addComma)
            {
                continue;
            }
            
            addComma = true;
        }
        
        return colBuf;
    }
    /**
     * An identifier that is already all upper case stays bare; any other is wrapped in double
     * quotes so SQL keeps its exact case. For example, NAME goes out as NAME and Name as "Name".
     * getQuote can still remove the quotes for the products it checks.
     */
    protected String quoteSQLIdentifier(String identifier)
    {
        String quote = ""; //$NON-NLS-1$
        boolean reqd = true;
        
        if (identifier.equals(identifier.toUpperCase()))
        {
            reqd = false;
        }
        
        if (reqd)
        {
            quote = "\""; //$NON-NLS-1$
        }
        
        String newQuote = getQuote(quote);
        
        return new StringBuilder(newQuote).append(identifier).append(newQuote).toString();
    }
    
    /**
     * Fills colBuf with the column list and paramBuf with one ? per column, both comma-separated
     * and in getAllFeatureNamesList order. With addSQLAlias true (SELECT), every feature is kept
     * and each column gets AS "featureName", so result columns carry EFeature names for
     * getNameValueMaps. With it false (INSERT), transient features are skipped, matching the
     * values populateParamsFromEObject binds.
     */
    protected void generateColAndParamBuffers(
        EClassToContextDefinition ctxDef,
        StringBuffer colBuf,
        StringBuffer paramBuf,
        boolean addSQLAlias)
    {
        Collection allFeatNames = ctxDef.getAllFeatureNamesList();
        
        boolean addComma = false;
        
        Iterator allFeatsIter = allFeatNames.iterator();
        while (allFeatsIter.hasNext())
        {
            String currFeatName = (String) allFeatsIter.next();
            
            // info on current iteration
            EFeatureContext currFeatCtx = (EFeatureContext) ctxDef.getFeatLookup().get(currFeatName);
            
            // Skip features of type that are treated as transient when no values are bound to them
            if (!addSQLAlias && currFeatCtx.isTreatTransient())
            {
                continue;
            }
            
            // add field
            if (addComma)
            {
                colBuf.append(","); //$NON-NLS-1$
                paramBuf.append(","); //$NON-NLS-1$
            }
            
            colBuf.append(quoteSQLIdentifier(currFeatCtx.getContextPropertyName()));
            
            if (addSQLAlias)
            {
                colBuf.append(new StringBuilder(" AS ") //$NON-NLS-1$
                  .append("\"") //$NON-NLS-1$
                  .append(currFeatCtx.getEFeatureName())
                  .append("\"") //$NON-NLS-1$
                  .append(" ") //$NON-NLS-1$
                  .toString());
            }
            
            paramBuf.append("?"); //$NON-NLS-1$
            
            if (addComma)
            {
                continue;
            }
            
            addComma = true;
        }
    }
    
    /**
     * Builds the UPDATE SET list as "col"=? pairs. Transient features are skipped, in the same
     * order and with the same filter populateParamsFromEObject uses, so the n-th placeholder
     * receives the n-th non-transient value. Example: features A, B (transient) and C give
     * "A"=?,"C"=?.
     */
    protected StringBuffer generateColsBufferForUpdate(EClassToContextDefinition ctxDef)
    {
        StringBuffer colBuf = new StringBuffer();
        
        Collection allFeatNames = ctxDef.getAllFeatureNamesList();
        
        boolean addComma = false;
        
        Iterator allFeatsIter = allFeatNames.iterator();
        while (allFeatsIter.hasNext())
        {
            String currFeatName = (String) allFeatsIter.next();
            
            // info on current iteration
            EFeatureContext currFeatCtx = (EFeatureContext) ctxDef.getFeatLookup().get(currFeatName);
            
            // Skip features of type that are treated as transient
            if (currFeatCtx.isTreatTransient())
            {
                continue;
            }
            
            // add field
            if (addComma)
            {
                colBuf.append(","); //$NON-NLS-1$            
            }
            
            String newQuote = getQuote("\"");
            
            colBuf.append(new StringBuilder(newQuote)
                  .append(currFeatCtx.getContextPropertyName())
                  .append(newQuote).toString());
            
            colBuf.append("="); //$NON-NLS-1$            
            colBuf.append("?"); //$NON-NLS-1$
            
            if (addComma)
            {
                continue;
            }
            
            addComma = true;
        }
        
        return colBuf;
    }
    
    /**
     * Caches of generated SQL text keyed by EClass. This class only adds entries, so a context
     * definition that changes after its EClass is cached is not picked up.
     */
    protected Hashtable defaultByIDWhereClauseStringLookup = new Hashtable(); 
    protected Hashtable selectStmtStringLookup = new Hashtable();
    protected Hashtable insertStmtStringLookup = new Hashtable();
    protected Hashtable deleteStmtStringLookup = new Hashtable();
    protected Hashtable updateStmtStringLookup = new Hashtable();
    
    
    /**
     * Built on first use and then reused. The WHERE clause comes from the criteria of
     * generateDefaultIDMatchCriteria, and the definition's default criteria string is not added.
     */
    protected StringBuffer generateDefaultByIDWhereClauseString(EClass ec)
    {
        StringBuffer whereClause = (StringBuffer) defaultByIDWhereClauseStringLookup.get(ec);
        
        if (whereClause == null)
        {
            // here we build criteria using defaults for the given EClass
            Collection criteria = generateDefaultIDMatchCriteria(ec);
            whereClause = generateWhereClauseForCriteria(ec, criteria, false);
            
            // cache resulting string
            defaultByIDWhereClauseStringLookup.put(ec, whereClause);
        }
        
        return whereClause;
    }
    
    /**
     * Writes one "column operator ?" term per FetchCriteria, in iteration order, after a single
     * WHERE and joined by AND. Callers must bind match values in that same order. A feature name
     * with no feature context is written raw and unquoted, so it can carry an SQL expression; a
     * mapped name uses its quoted context property name. Example: id "=" and size ">" mapped to ID
     * and SZ give ` WHERE "ID" = ? AND "SZ" > ?`. Null or empty criteria produce no WHERE unless
     * default criteria add one.
     */
    protected StringBuffer generateWhereClauseForCriteria(EClass ec, Collection criteria, boolean addDefaultCriteria)
    {
        StringBuffer whereClause = new StringBuffer();
        EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(
            sd, 
            ec);
        
        boolean addAnd = false;
        boolean whereAlreadyAdded = false;
        
        if (criteria != null)
        {
            if (criteria.size() > 0) {      	
                whereClause.append(" WHERE "); //$NON-NLS-1$
                whereAlreadyAdded  = true;
            }
            
            Iterator criteriaIter = criteria.iterator();
            while (criteriaIter.hasNext())
            {
                // get and cast to a fetch criteria
                FetchCriteria currCriteria = (FetchCriteria) criteriaIter.next();
                
                // add field
                if (addAnd) { 
                    whereClause.append(" AND "); //$NON-NLS-1$
                }
                
                EFeatureContext currFeatCtx = 
                    (EFeatureContext) ctxDef.getFeatLookup().get(currCriteria.getFeatureName());
                
                String contextPropName = ""; //$NON-NLS-1$
                String quoteStr = ""; //$NON-NLS-1$
                
                if (currFeatCtx == null)
                {
                    // No corresponding feature - just use provided criteria as constructed SQL string
                    contextPropName = currCriteria.getFeatureName();                    
                }
                else
                {
                    // get the current feature context to use the specified/defaulted context property name
                    contextPropName = currFeatCtx.getContextPropertyName();
                    quoteStr = "\""; //$NON-NLS-1$
                }
               
                String newQuote = getQuote(quoteStr);
                
                whereClause.append(new StringBuilder(newQuote) 
                   .append(contextPropName)
                   .append(newQuote)            
                   .append(" ") //$NON-NLS-1$ 
                   .append(currCriteria.getOperator())
                   .append(" ") //$NON-NLS-1$ 
                   .append("?").toString());  //$NON-NLS-1$ 
                
                if (addAnd) {
                    continue;
                }
                
                addAnd = true;
            }
        }
                
        if (addDefaultCriteria)
        {
            appendDefaultCriteria(ctxDef, whereClause, addAnd, whereAlreadyAdded);
        }
        
        return whereClause;
    }
    
    /**
     * Follows the same rules as generateWhereClauseForCriteria, but for SortCriteria. Each entry
     * is the column followed by its order option, entries are joined by " , " after a single "
     * ORDER BY ", and no placeholders are written.
     */
    protected StringBuffer generateOrderByClauseForCriteria(EClass ec, Collection criteria, boolean addDefaultCriteria)
    {
        StringBuffer orderByClause = new StringBuffer();
        EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(
            sd, 
            ec);
        
        boolean addComma = false;
        boolean orderByAlreadyAdded = false;
        
        if (criteria != null)
        {
        	if (criteria.size() > 0)
	        {
	        	orderByClause.append(" ORDER BY "); //$NON-NLS-1$
	            orderByAlreadyAdded    = true;        	
	        }
        	
            Iterator criteriaIter = criteria.iterator();
            while (criteriaIter.hasNext())
            {
                // get and cast to a sort criteria
                SortCriteria currCriteria = (SortCriteria) criteriaIter.next();
                
                // add field
                if (addComma) { 
                    orderByClause.append(" , "); //$NON-NLS-1$
                }
                
                EFeatureContext currFeatCtx = 
                    (EFeatureContext) ctxDef.getFeatLookup().get(currCriteria.getFeatureName());
                
                String contextPropName = ""; //$NON-NLS-1$
                String quoteStr = ""; //$NON-NLS-1$
                
                if (currFeatCtx == null)
                {
                    // No corresponding feature - just use provided criteria as constructed SQL string
                    contextPropName = currCriteria.getFeatureName();                    
                }
                else
                {
                    // get the current feature context to use the specified/defaulted context property name
                    contextPropName = currFeatCtx.getContextPropertyName();
                    quoteStr = "\""; //$NON-NLS-1$
                }
               
                String newQuote = getQuote(quoteStr);
                
                orderByClause.append(new StringBuilder(newQuote)
                   .append(contextPropName)
                   .append(newQuote)            
                   .append(" ") //$NON-NLS-1$ 
                   .append(currCriteria.getOrderOption())
                   .append(" ") //$NON-NLS-1$ 
                   .toString());                
                   
                if (addComma) {
                    continue;
                }
                
                addComma = true;
            }
        }
                
        if (addDefaultCriteria)
        {
            appendDefaultOrderByCriteria(ctxDef, orderByClause, addComma, orderByAlreadyAdded);
        }
        
        return orderByClause;
    }
    
    
    /**
     * Adds the definition's default criteria string when one exists. WHERE is added only if no
     * criteria wrote it, and AND only if at least one criterion was written. Example: no criteria
     * and a default of X=1 give " WHERE X=1".
     */
    protected void appendDefaultCriteria(EClassToContextDefinition ctxDef, StringBuffer whereClause, boolean addAnd, boolean whereAlreadyAdded)
    {
        String defClause = ctxDef.getDefaultCriteriaString();
        
        if (defClause != null)
        {
            if (!whereAlreadyAdded)
            {
                whereClause.append(" WHERE "); //$NON-NLS-1$ 
            }
            
            if (addAnd)
            {
                whereClause.append(" AND "); //$NON-NLS-1$ 
            }
            
            whereClause.append(defClause);
        }
    }
    
    /**
     * Follows the WHERE rules above, using " ORDER BY " and " , " with the definition's default
     * sort string.
     */
    protected void appendDefaultOrderByCriteria(EClassToContextDefinition ctxDef, StringBuffer orderByClause, boolean addComma, boolean orderByAlreadyAdded)
    {
        String defClause = ctxDef.getDefaultSortCriteriaString();
        
        if (defClause != null)
        {
            if (!orderByAlreadyAdded)
            {
                orderByClause.append(" ORDER BY "); //$NON-NLS-1$ 
            }
            
            if (addComma)
            {
                orderByClause.append(" , "); //$NON-NLS-1$ 
            }
            
            orderByClause.append(defClause);
        }
    }
    
    protected String getTableName(EClassToContextDefinition ctxDef)
    {
        String tabName = ""; //$NON-NLS-1$
        
        // Each dot-separated part of the context name is quoted separately, so SCHEMA.ORDERS
        // becomes "SCHEMA"."ORDERS", and a name without dots gives a single quoted part.
        String[] splits = ctxDef.getContextName().split("\\."); //$NON-NLS-1$
        for (int i = 0; i < splits.length; i++)
        {
            String currSplit = splits[i];
            
            if (i > 0)
            {
                tabName = new StringBuilder(tabName).append(".").toString(); //$NON-NLS-1$
            }
            
            String newQuote = getQuote("\"");
            
            tabName = new StringBuilder(tabName).append(newQuote).append(currSplit).append(newQuote).toString();            
        }
        
        return tabName;
    }
    
    /**
     * Builds DROP TABLE followed by CREATE TABLE for the type's definition and only passes the
     * text to trace; nothing is executed here. With cascade, it repeats for each definition in the
     * ordered child hierarchy list, and each of those recurses with the same flag.
     */
    public void generateDDLStmt(String type, boolean cascade)
	{
	    // get the context definition to work from
	    EClassToContextDefinition ctxDef = 
	        ContextMapUtil.getContextDefinitionByType(sd, type);
	    
	    // get the generated EClass
	    ctxDef.getGeneratedEClass();
	    
	    StringBuffer tabBuf = new StringBuffer();
	    StringBuffer colBuf = generateColsBufferForDDL(ctxDef);
	    
	    // generate the final SQL
	    tabBuf.append(new StringBuilder("DROP TABLE ").append(getTableName(ctxDef)).append(";").append("\n").toString()); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
	    tabBuf.append(new StringBuilder("CREATE TABLE ").append(getTableName(ctxDef)).toString());        //$NON-NLS-1$	    
	    tabBuf.append("("); //$NON-NLS-1$
	    tabBuf.append(colBuf);
	    tabBuf.append(");\n"); //$NON-NLS-1$
	    
	    trace(tabBuf.toString());	    
	    
	    if (cascade)
	    {
	        // generate DDL for hierarchy
	        Collection ordering = new Vector();
	        ordering.addAll(ctxDef.getOrderedChildCtxHierarchyList());
	        
	        Iterator orderingIter = ordering.iterator();
	        while (orderingIter.hasNext())
	        {
	            EClassToContextDefinition currCtxDef = (EClassToContextDefinition) orderingIter.next();
	            generateDDLStmt(currCtxDef.getTypeName(), cascade);
	        }
	    }
	}
    
    /**
     * Built once per EClass, then returned from the cache. Example with columns A and Name: INSERT
     * INTO "T"(A,"Name")VALUES (?,?). Transient features appear in neither list, matching what
     * populateParamsFromEObject binds.
     */
    public String generateInsertStmtString(EClass ec)
	{
        StringBuffer tabBuf = (StringBuffer) insertStmtStringLookup.get(ec);
        
        if (tabBuf == null)
        {
            tabBuf = new StringBuffer();
            insertStmtStringLookup.put(ec, tabBuf);
            
    	    // get the context definition to work from
    	    EClassToContextDefinition ctxDef = 
    	        ContextMapUtil.getContextDefinitionByEClass(sd, ec);	    
    	    
    	    StringBuffer colBuf = new StringBuffer();
    	    StringBuffer paramBuf = new StringBuffer();
    	    
    	    generateColAndParamBuffers(ctxDef, colBuf, paramBuf, false);
    	    
    	    // generate the final SQL
    	    tabBuf.append(new StringBuilder("INSERT INTO ").append(getTableName(ctxDef)).toString());        //$NON-NLS-1$	    
    	    tabBuf.append("("); //$NON-NLS-1$
    	    tabBuf.append(colBuf);
    	    tabBuf.append(")"); //$NON-NLS-1$
    	    
    	    // add the values section
    	    tabBuf.append("VALUES"); //$NON-NLS-1$
    	    tabBuf.append(" "); //$NON-NLS-1$
    	    tabBuf.append("("); //$NON-NLS-1$
    	    tabBuf.append(paramBuf);
    	    tabBuf.append(")"); //$NON-NLS-1$	
        }
	    
	    return tabBuf.toString();
	}     
    
    /**
     * Returns tabBuf's text plus a WHERE clause as a new string, so the cached buffer keeps only
     * the statement head. With byDefaultIDs, the cached ID clause is used and matchCriteria and
     * addDefaultCriteria are ignored.
     */
    protected String appendFilterClauseToTab(StringBuffer tabBuf, EClass ec, Collection matchCriteria, boolean byDefaultIDs, boolean addDefaultCriteria)
    {
        // apply matching criteria to query
        StringBuffer filterClauseBuf = null;
        
        if (byDefaultIDs)
        {
            filterClauseBuf = generateDefaultByIDWhereClauseString(ec);
        }
        else
        {
            filterClauseBuf = generateWhereClauseForCriteria(ec, matchCriteria, addDefaultCriteria);        
        }
        
        if (filterClauseBuf != null)
        {
            return new StringBuilder(tabBuf.toString()).append(filterClauseBuf.toString()).toString();
        }
        
        return tabBuf.toString();   
    }
    
    /**
     * Appends the ORDER BY clause for the given sort criteria to the already filtered statement
     * text and returns the result.
     */
    protected String appendOrderByClause(String tabSelStr, EClass ec, Collection orderByCriteria, boolean addDefaultCriteria)
    {
        // apply Order by criteria to query
        StringBuffer orderByClauseBuf = null;
        
        orderByClauseBuf = generateOrderByClauseForCriteria(ec, orderByCriteria, addDefaultCriteria);        
        
        if (orderByClauseBuf != null)
        {
            return new StringBuilder(tabSelStr).append(orderByClauseBuf.toString()).toString();
        }
        
        return tabSelStr;   
    }
    
    /**
     * Only the SELECT ... FROM head is cached per EClass. WHERE, ORDER BY and any
     * appendToSelectString parameter values are added on every call, in that order. A
     * defaultSelectCriteriaString on the definition replaces the generated head entirely.
     * Otherwise columns are aliased to feature names and the table is aliased to the type name.
     */
    public String generateSelectStmtString(EClass ec, Collection matchCriteria, Collection orderByCriteria, boolean byDefaultIDs)
	{
        StringBuffer tabBuf = (StringBuffer) selectStmtStringLookup.get(ec);
        EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(sd, ec);
        
        if (tabBuf == null)
        {
            tabBuf = new StringBuffer();
            String defSelStmt = ctxDef.getDefaultSelectCriteriaString();
            
            if (defSelStmt != null)
            {
                tabBuf.append(defSelStmt);
            }
            else
            {
                StringBuffer colBuf = new StringBuffer();
    	        StringBuffer paramBuf = new StringBuffer();       
    	        generateColAndParamBuffers(ctxDef, colBuf, paramBuf, true);
    	        
        	    tabBuf.append("SELECT "); //$NON-NLS-1$
    	        tabBuf.append(colBuf);
        	    
        	    tabBuf.append(" FROM "); //$NON-NLS-1$
        	    
        	    String newQuote = getQuote("\"");
        	    tabBuf.append(new StringBuilder(getTableName(ctxDef))
        	        .append(" ") //$NON-NLS-1$
        	        .append("AS") //$NON-NLS-1$
        	        .append(" ") //$NON-NLS-1$
        	        .append(newQuote)
        	        .append(ctxDef.getTypeName())
        	        .append(newQuote)
        	        .append(" ").toString()); //$NON-NLS-1$        	       
        	    
            }
            
            selectStmtStringLookup.put(ec, tabBuf);
        }
	    
	    // The definition's default criteria are always added to both the WHERE and ORDER BY
	    // clauses of a select.
	    String selString = appendFilterClauseToTab(tabBuf, ec, matchCriteria, byDefaultIDs, true);
	    selString = appendOrderByClause(selString, ec, orderByCriteria, true);
	    
	    // append custom string value from SQL param, if found
	    List pValList = ContextMapUtil.getParameters(ctxDef, SQL_CONTEXT_MAPPER_PARAM_KEY, APPEND_SELECT_STRING_PARAM_NAME);
	    
	    Iterator pValIter = pValList.iterator();
	    while (pValIter.hasNext())
	    {
	        Parameter currParam = (Parameter) pValIter.next();
	        // Each non-null parameter value is appended with no separator, so it must bring its
	        // own leading space.
	        String val = currParam.getValue_2();
	        
	        if (val != null)
	        {
	            selString = new StringBuilder(selString).append(val).toString();
	        }
	    }
	    
	    return selString;
	}
    
    public String generateDeleteStmtString(EClass ec, Collection matchCriteria, boolean byDefaultIDs)
	{
	    StringBuffer tabBuf = (StringBuffer) deleteStmtStringLookup.get(ec);
	    
	    if (tabBuf == null)
	    {
	        tabBuf = new StringBuffer();
	       	    	    
	        EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(sd, ec);        
	        tabBuf.append("DELETE ");  //$NON-NLS-1$
	        tabBuf.append(" FROM "); //$NON-NLS-1$
	       	        
	        tabBuf.append(new StringBuilder(getTableName(ctxDef)).append(" ").toString());         //$NON-NLS-1$
	        deleteStmtStringLookup.put(ec, tabBuf);
	    }
	    
	    // apply matching criteria to query
	    return appendFilterClauseToTab(tabBuf, ec, matchCriteria, byDefaultIDs, false);	    
	}
    
    public String generateUpdateStmtString(EClass ec, Collection matchCriteria, boolean byDefaultIDs)
	{
	    StringBuffer tabBuf = (StringBuffer) updateStmtStringLookup.get(ec);
	    
	    if (tabBuf == null)
	    {
	        tabBuf = new StringBuffer();
	        updateStmtStringLookup.put(ec, tabBuf);
	        
    	    // get the context definition to work from
    	    EClassToContextDefinition ctxDef = 
    	        ContextMapUtil.getContextDefinitionByEClass(sd, ec);	    
    	    
    	    StringBuffer colBuf = generateColsBufferForUpdate(ctxDef);
    	    
    	    // generate the final SQL
    	    tabBuf.append(new StringBuilder("UPDATE ").append(getTableName(ctxDef)).toString());        //$NON-NLS-1$	    
    	    tabBuf.append(" SET "); //$NON-NLS-1$        	  
    	    tabBuf.append(colBuf);
	    }
	    
	    return appendFilterClauseToTab(tabBuf, ec, matchCriteria, byDefaultIDs, false);
	}  
	
	/*
	 * This method provides conversion between data integrated values and RDBMS values.
	 */
	protected void setParamObject(EClassToContextDefinition ctxDef, String featureName, PreparedStatement stmt, int idx, Object val)
	throws SQLException
	{
	    // apply any converter, if specified for the given feature value
	    val = convertFeatureValueToContextPropertyValue(getCurrentDefinition(), ctxDef, featureName, val);
	    	    
	    // now apply correct casting depending on target DB data type
	    ParameterMetaData pMD = stmt.getParameterMetaData();
		// The bind type and scale come from the driver's metadata for this placeholder, after the
		// feature's converter has run. SQLUtil.setParamObject uses them to cast the value. An
		// SQLException from here is left to the caller, which turns it into an EMFUtilException.
		int jdbcType = pMD.getParameterType(idx);
		int scale	 = pMD.getScale(idx);
		trace(new StringBuilder( " (#").append(idx).append("=").append(val).append(")").append(" ").append( pMD.getParameterTypeName(idx)).append(" ").append( scale).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		SQLUtil.setParamObject(stmt, idx, jdbcType, scale, val);
	}    
	
	/**
	 * Binds each non-transient feature's value to placeholders 1, 2, 3 and so on, in
	 * getAllFeatureNamesList order. This is the same order and filter used for the INSERT column
	 * list and the UPDATE SET list. Example: A, B (transient) and C bind A to 1 and C to 2.
	 */
	protected void populateParamsFromEObject(EClassToContextDefinition ctxDef, EObject instance, PreparedStatement stmt)
	throws SQLException
	{
	    Collection allFeatureNames = ctxDef.getAllFeatureNamesList();
	    
	    // populate the statement params with values extracted from the EObject instance
	    int i = 1;
	    Iterator allFeatsIter = allFeatureNames.iterator();
        while (allFeatsIter.hasNext())
        {
            String currFeatName = (String) allFeatsIter.next();
            
            // info on current iteration
            EFeatureContext currFeat = (EFeatureContext) ctxDef.getFeatLookup().get(currFeatName);
            
            // Skip features of type that are treated as transient 
            if (currFeat.isTreatTransient())
            {
                continue;
            }
            
            // get current value
            Object currVal = EMFUtil.getEFeatureValue(instance, currFeatName);
            
            setParamObject(ctxDef, currFeatName, stmt, i, currVal);
            i++;
        }
	}
	
	/**
	 * Binds the instance's ID feature values in getIdFeatLookup order, starting at idxFrom. DELETE
	 * starts at 1, and UPDATE starts one past its SET placeholders. The values land correctly only
	 * if the ID WHERE clause lists its placeholders in the same order.
	 */
	protected void populateIDParamsFromEObject(EClassToContextDefinition ctxDef, EObject instance, PreparedStatement stmt, int idxFrom)
	throws SQLException
	{
	    int i = idxFrom;
	    
	    Iterator idFeatIter = ctxDef.getIdFeatLookup().listIterator();	    
	    while (idFeatIter.hasNext())
        {
            BasicEMap.Entry currEntry = (BasicEMap.Entry) idFeatIter.next();
                       
            IDFeatureContext currIDFeatCtx = (IDFeatureContext) currEntry.getValue();
            
            String idName = currIDFeatCtx.getEFeatureName();            
            
            Object currVal = EMFUtil.getEFeatureValue(instance, idName);
            
            setParamObject(ctxDef, idName, stmt, i, currVal);
            i++;
        }	    
	}

	/**
	 * Prepares a single INSERT and adds one batch entry per instance, then executes them all
	 * together. i counts the entries added before a failure and is passed on as the row count for
	 * error reporting.
	 */
	@Override
	protected void insert(EClassToContextDefinition ctxDef, Collection instances)
	throws EMFUtilException
	{
	    EClass ec = (EClass) ctxDef.getOriginalEClass();
	    
	    // get insert stmt string
	    String insertStmtStr = generateInsertStmtString(ec);
	    
	    // create a statement from the provided string
	    trace(insertStmtStr);
	    PreparedStatement insertStmt = makeStatement(insertStmtStr);
	    
	    // init loop count for traces
	    int i = 0;
	    
	    Iterator instancesIter = instances.iterator();
	    while (instancesIter.hasNext())
	    {
	        EObject currInstance = (EObject) instancesIter.next();
	        
	        try
	        {
	            populateParamsFromEObject(ctxDef, currInstance, insertStmt);
	            insertStmt.addBatch();
	        }
	        catch (SQLException e)
	        {
	            assertEMFUtilException(e, insertStmt, i);	        
	        }
	        
	        i++;
	    }
	    
	    try
	    {
	        insertStmt.executeBatch();
	        insertStmt.close();
	    }
	    catch (SQLException e)
	    {
	        assertEMFUtilException(e, insertStmt, i);
	    }
	}
   
   	/**
   	 * Upserts one instance at a time. The same ID criteria objects receive each instance's ID
   	 * values as match values, and select then looks for an existing row. The instance goes to
   	 * insert when nothing comes back and to sqlUpdate otherwise, each time as a single-item list
   	 * with its own statement.
   	 */
   	@Override
   	protected void update(EClassToContextDefinition ctxDef, Collection instances)
    throws EMFUtilException {
       EClass ec = (EClass)ctxDef.getOriginalEClass();
	   Collection byIDCriteria = generateDefaultIDMatchCriteria(ec);
	   
       Iterator instancesIter = instances.iterator();
 	   while(instancesIter.hasNext()) {
  		   EObject currInstance = (EObject)instancesIter.next();     
		   // reset the "matchValue" in the criteria set from the current instance
		   Iterator idCritIter = byIDCriteria.iterator();
		   while(idCritIter.hasNext()){
			   FetchCriteria currCriteria = (FetchCriteria)idCritIter.next();
			   String currFeatName = currCriteria.getFeatureName();   
			   Object currVal = EMFUtil.getEFeatureValue(currInstance, currFeatName);
			   currCriteria.setMatchValue(currVal);
		   }
		
		   // see if we find a pre-existing instance with the specified criteria
		   Collection preExisting = select(ctxDef, byIDCriteria);

		   List insupdList = new Vector();
		   insupdList.add(currInstance);
            if(preExisting.isEmpty()){
 			    trace(new StringBuilder("insert new: (not update): ").append(byIDCriteria).toString()); //$NON-NLS-1$
			    insert(ctxDef, insupdList);
		    } else {
			    sqlUpdate(ctxDef, insupdList);
		    }
		} 
	} 
         
    protected void sqlUpdate(EClassToContextDefinition ctxDef, Collection instances)
	throws EMFUtilException
	{
	    // Rows are matched by their default ID features: generateUpdateStmtString is called with
	    // byDefaultIDs set, so its WHERE is the cached ID clause.
	    EClass ec = (EClass) ctxDef.getOriginalEClass();
	    
	    // The UPDATE text lists every non-transient feature as "col=?" before the WHERE clause, so
	    // ID parameters start one past that feature count; e.g. 5 such features put the first ID
	    // value at index 6.
	    int idIndexFrom = 1;
	    Iterator featIter = ctxDef.getAllFeatureNamesList().iterator();
	    while (featIter.hasNext())
	    {
	        EFeatureContext currFeat = (EFeatureContext) ctxDef.getFeatLookup().get(featIter.next());
	        if (!currFeat.isTreatTransient())
	        {
	            idIndexFrom++;
	        }
	    }
	    
	    // get update stmt string
	    String updateStmtStr = generateUpdateStmtString(ec, null, true);	    
	    
	    // create a statement from the provided string
	    trace(updateStmtStr);
	    PreparedStatement updateStmt = makeStatement(updateStmtStr);
	    
	    // init loop count for traces
	    int i = 0;
	    
	    Iterator instancesIter = instances.iterator();
	    while (instancesIter.hasNext())
	    {
	        EObject currInstance = (EObject) instancesIter.next();
	        
	        try
	        {
	            // Transient features are skipped both when binding values and in the SET list, so
	            // the indexes line up with the placeholders.
	            populateParamsFromEObject(ctxDef, currInstance, updateStmt);
	            populateIDParamsFromEObject(ctxDef, currInstance, updateStmt, idIndexFrom);
	            updateStmt.addBatch();	            
	        }
	        catch (SQLException e)
	        {
                assertEMFUtilException(e, updateStmt, i);	        
	        }
	        
	        i++;
	    }
	    
	    try
	    {
	        // All instances run as one batch; i tells the error handler how many entries were
	        // queued.
	        updateStmt.executeBatch();
	        updateStmt.close();
	    }
	    catch (SQLException e)
	    {
            assertEMFUtilException(e, updateStmt, i);
	    }
	}
	
	@Override
	protected void delete(EClassToContextDefinition ctxDef, Collection instances)
	throws EMFUtilException
	{
	    // Each instance binds only its ID values, starting at index 1, and is added to a batch
	    // that runs once. The statement text is cached under the definition's generated EClass.
	    EClass ec = ctxDef.getGeneratedEClass();
	    
	    // get delete stmt string
	    String deleteStmtStr = generateDeleteStmtString(ec, null, true);
	    
	    // create a statement from the provided string
	    trace(deleteStmtStr);
	    PreparedStatement deleteStmt = makeStatement(deleteStmtStr);
	    
	    // init loop count for traces
	    int i = 0;
	    
	    Iterator instancesIter = instances.iterator();
	    while (instancesIter.hasNext())
	    {
	        EObject currInstance = (EObject) instancesIter.next();
	        
	        try
	        {
	            populateIDParamsFromEObject(ctxDef, currInstance, deleteStmt, 1);
    	        deleteStmt.addBatch();
	        }
	        catch (SQLException e)
	        {
                assertEMFUtilException(e, deleteStmt, i);	        
	        }
	        
	        i++;
	    }
	    
	    try
	    {
	        deleteStmt.executeBatch();
	        deleteStmt.close();
	    }
	    catch (SQLException e)
	    {
            assertEMFUtilException(e, deleteStmt, i);	        
	    }       
	}
	
	@Override
	protected void deleteByCriteria(EClassToContextDefinition ctxDef, Collection matchCriteria)
	throws EMFUtilException
	{
	    // Deletes every row matching matchCriteria in a single execution, without the definition's
	    // default criteria. With null or empty criteria the DELETE has no WHERE and removes every
	    // row of the table.
	    EClass ec = ctxDef.getGeneratedEClass();
	    
	    // get delete stmt string
	    String deleteStmtStr = generateDeleteStmtString(ec, matchCriteria, false);
	    
	    // create a statement from the provided string
	    trace(deleteStmtStr);
	    PreparedStatement deleteStmt = makeStatement(deleteStmtStr);	    
	    
	    int numDeleted = 0;
	    
	    if (matchCriteria != null && matchCriteria.size() > 0)
	    {
		    // Values are bound from 1 in the order generateWhereClauseForCriteria wrote their
		    // placeholders.
		    int idx = 1;
		    Iterator criteriaIter = matchCriteria.iterator();
		    while (criteriaIter.hasNext())
		    {
		        FetchCriteria currCriteria = (FetchCriteria) criteriaIter.next();
		        
		        try
		        {
		            setParamObject(ctxDef, currCriteria.getFeatureName(), deleteStmt, idx, currCriteria.getMatchValue());
		            idx++;
		        }
		        catch (SQLException e)
		        {
		            assertEMFUtilException(e, deleteStmt, numDeleted);			        
		        }
		    }
	    }
		    
	    try
	    {
	        deleteStmt.execute();
	        // numDeleted is set only after a successful execute, so an execute failure reports 0
	        // rows.
	        numDeleted = deleteStmt.getUpdateCount();
	        deleteStmt.close();
	    }
	    catch (SQLException e)
	    {
	        assertEMFUtilException(e, deleteStmt, numDeleted);
	    }  
	}
	
	/**
	 * Converts every row into a map keyed by column name. A column is kept only when the generated
	 * EClass has a feature with exactly that name. Its value is passed through the feature's
	 * converter and then cast by SQLUtil.castToJavaType to the feature's instance class. Generated
	 * SELECTs alias columns to feature names for this match. An empty result gives an empty
	 * collection.
	 */
	protected Collection getNameValueMaps(EClassToContextDefinition ctxDef, ResultSet rs)
	throws SQLException
	{
        Collection listofNameValueMaps = new Vector();
        EClass ec = ctxDef.getGeneratedEClass();

		ResultSetMetaData rsm	= rs.getMetaData();
		int numCols 			= rsm.getColumnCount();
		
		while (rs.next())
		{
		    Map currRowMap = new HashMap();
		    listofNameValueMaps.add(currRowMap);
			for (int columnIndex = 1; columnIndex <= numCols; columnIndex++)
			{
			    String currName = rsm.getColumnName(columnIndex);
			    Object currValue = rs.getObject(columnIndex);
			    
                EStructuralFeature feat=
                    ec.getEStructuralFeature(currName);
                
                if (feat != null)
                {
	                // get the java type that we should cast to, based on the EMF Meta Model Feature
	                Class castToJavaClassType = (Class) feat.getEType().getInstanceClass();
	                
	                // apply feature context converter
	                currValue = convertContextPropertyValueToEFeatureValue(sd, ctxDef, feat.getName(), currValue);
	                
	                // find the right java type based on the EFeature and cast to that java class type
	                currValue = SQLUtil.castToJavaType(currValue, castToJavaClassType);
	                
	                // now simply stuff the current value into a value map with the rs name as the key (for now).
	                // these can be arbitrarily mapped outward if the caller wishes to use this utility
	                currRowMap.put(currName, currValue);		
                }
			}
		}
		
		return listofNameValueMaps;
	}
	
	/**
	 * Sorts the incoming criteria: FetchCriteria feed WHERE, SortCriteria feed ORDER BY, and a
	 * String becomes the whole statement text, with the last String winning. Other objects are
	 * ignored. Returns null when execute yields no result set.
	 */
	@Override
	protected Collection select(EClassToContextDefinition ctxDef, Collection allCriteria)
	throws EMFUtilException
	{

		Collection listofNameValueMaps = null;
        EClass ec = (EClass) ctxDef.getOriginalEClass();
		EMFUtil.getEClassID( ec);
        String selectStmtStr = ""; //$NON-NLS-1$
        
        boolean directSQLStmt = false;
		 	    
	    // loop over the incoming criteria, separating fetch criteria from sort criteria
	    List matchCriteria = new Vector();
	    List orderByCriteria = new Vector();
	    Iterator allCriteriaIter = allCriteria.iterator();
	    while (allCriteriaIter.hasNext())
	    {
            Object currCriteria = allCriteriaIter.next();
            
            if (currCriteria instanceof FetchCriteria)
            {
                FetchCriteria currMatchCriteria = (FetchCriteria) currCriteria;    	    	    
                matchCriteria.add(currMatchCriteria);
                continue;
            }
            
            if (currCriteria instanceof SortCriteria)
            {
                orderByCriteria.add(currCriteria);
                continue;
            }
            
            // set "directSQLStmt" flag and direct SQL statement
            if (currCriteria instanceof String)
            {
                directSQLStmt = true;
                selectStmtStr = (String) currCriteria;
            }
            
	    }
		
	    if (!directSQLStmt)
	    {
	        // generate select statement from ctxdef
            selectStmtStr = generateSelectStmtString(ec, matchCriteria, orderByCriteria, false);	        
	    }
        
	    // create a preparedStatement for the input select statement
		trace(selectStmtStr);
		PreparedStatement selectStmt = makeStatement(selectStmtStr);
        
		// set any criteria on prepared select statement
		if (matchCriteria.size() > 0)
		{
		    // Match values are bound even when a direct SQL string is used. Such a string
		    // therefore needs one placeholder per FetchCriteria, in the same order.
		    int idx = 1;
		    Iterator criteriaIter = matchCriteria.iterator();
		    while (criteriaIter.hasNext())
		    {
                Object currObj = criteriaIter.next();
                FetchCriteria currCriteria = (FetchCriteria) currObj;
                try
                {
                    setParamObject(ctxDef, currCriteria.getFeatureName(), selectStmt, idx, currCriteria.getMatchValue());
                    idx++;                    
                }
                catch (SQLException e)
                {
                    assertEMFUtilException(e, selectStmt, 0);
				}
		    }
		}
        
		try
		{
	        boolean hasResults = selectStmt.execute();
			
	        if (hasResults)
	        {
		        ResultSet rs = selectStmt.getResultSet();
				// The result set is read fully into maps before it is closed, so callers never
				// hold open JDBC objects.
				listofNameValueMaps = getNameValueMaps(ctxDef, rs);			
				rs.close();
	        }
			selectStmt.close();
		}
		catch (SQLException ex)
		{
			assertEMFUtilException(ex, selectStmt, 0);
		}
			
		return listofNameValueMaps;
	}
	
    /**
     * Commit the ongoing transaction
     */
    public void commitTxn() throws EMFUtilException
    {
    	sqlConnectionAssert();
    	
    	try {
    		// A commit failure is reported with a row count of 0 and no statement.
    		connection.commit();
    	}
        catch (SQLException ex) {
        	assertEMFUtilException(ex, null, 0);
        }
    }    
    
    /**
     * Rollback the ongoing transaction
     */
    public void rollbackTxn() throws EMFUtilException
    {
    	sqlConnectionAssert();
    	
    	try {
    		// A rollback failure is reported with a row count of 0 and no statement.
    		connection.rollback();
    	}
        catch (SQLException ex) {
        	assertEMFUtilException(ex, null, 0);
        }
    }
    
    /**
     * Override of delete with single EObject. Transaction is 
     * committed or rolledback depending on success.
     */
    @Override
    public void delete(EObject obj, boolean cascade) throws EMFUtilException {
    	
		// commitTxn is inside the try, so a failed commit also leads to a rollback. If the
		// rollback itself fails, its exception replaces ex.
		try {
			super.delete(obj, cascade);
			commitTxn();
		}
        catch (EMFUtilException ex) {
        	rollbackTxn();
        	throw ex;
        }
    }
	
    /**
     * Override of delete by type and match criteria. Transaction is 
     * committed or rolledback depending on success.
     */
    @Override
    public void delete(String type, Collection matchCriteria, boolean cascade) throws EMFUtilException {
    	
		// Same commit and rollback pattern as the single-object delete, applied to criteria-based
		// deletion.
		try {
			super.delete(type, matchCriteria, cascade);
			commitTxn();
		}
        catch (EMFUtilException ex) {
        	rollbackTxn();
        	throw ex;
        }
    }
    
    /**
     * Override of retrieve with a direct SQL string. Transaction is 
     * committed or rolledback depending on success.
     */
    public Collection retrieveWithSQL(String type, String sqlStatement, boolean cascade) throws EMFUtilException
    {
    	Collection instances = null;
    	
    	// The SQL text travels as a single String entry among the additional criteria. When it
    	// reaches select, a String entry is used as the entire statement in place of a generated
    	// SELECT.
    	List additionalCriteria =  new Vector();
    	additionalCriteria.add(sqlStatement);
    	
    	try {
    		// No match or sort criteria are passed, so only placeholders bound from FetchCriteria
    		// could apply, and here there are none.
    		instances = super.retrieve(type, null, null, cascade, additionalCriteria);
			commitTxn();
    	}
        catch (EMFUtilException ex) {
        	rollbackTxn();
        	throw ex;
        }
		
		return instances;
    }
    
    /**
     * Override of retrieve. Transaction is committed or rolledback
     * depending on success.
     */
    @Override
    public Collection retrieve(String type, Collection matchCriteria, List sortCriteria, boolean cascade, List additionalCriteria)
        throws EMFUtilException {
    	
    	Collection instances = null;
    	
    	try {
    		// Instances are returned only after the commit succeeds; after a failure the rollback
    		// runs and nothing is returned.
    		instances = super.retrieve(type, matchCriteria, sortCriteria, cascade, additionalCriteria);
			commitTxn();
    	}
        catch (EMFUtilException ex) {
        	rollbackTxn();
        	throw ex;
        }
		
		return instances;
    }
    
    /**
     * Override of save. Transaction is committed or rolledback
     * depending on success.
     */
    @Override
    public String save(EObject obj, boolean cascade)
        throws EMFUtilException {
    	
    	String id = null;
    	
    	try {
    		// The id from the base save is returned only once the commit has succeeded.
    		id = super.save(obj, cascade);
    		commitTxn();
    	}
        catch (EMFUtilException ex) {
        	rollbackTxn();
        	throw ex;
        }
		
		return id;
    }
    
    /**
     * Override of update. Transaction is committed or rolledback
     * depending on success.
     */
    @Override
    public void update(EObject obj, boolean cascade)
        throws EMFUtilException {
    	
		try {
			// Any EMFUtilException from the base update, including one from the upsert's select,
			// insert or sqlUpdate, rolls back the whole transaction.
			super.update(obj, cascade);
			commitTxn();
		}
        catch (EMFUtilException ex) {
        	rollbackTxn();
        	throw ex;
        }
    }
    
    /**
     * Returns the given quote text, unless dbProduct equals one of the two product names in
     * JCCINFORMIXProductName or JDBCINFORMIXProductName. In that case it returns an empty string,
     * so identifiers go out unquoted.
     */
    private String getQuote(String quote)
    {
        String result = quote;
        
        if (JCCINFORMIXProductName.equals(dbProduct) || JDBCINFORMIXProductName.equals(dbProduct))
        {
            result = ""; //$NON-NLS-1$
        }
        
        return result;
    }    
}
