/*
 * Carries what a relational provider needs to run one query: the data source, execution
 * environment, SQL text with an optional leading comment, and the parsed SQL tree. It also holds
 * either parameter names for parameterized SQL or a stored procedure's name, schema, catalog and
 * arguments. Whether a stored procedure name is set decides if the request is a plain statement or
 * a call, and a non-null vectorization context marks it as vectorized. Locales come from the
 * execution environment's request environment.
 */
package com.norbevia.xqe.data.providers.relational;

import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.QueryArguments;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;

import java.util.List;
import java.util.Locale;

public class SQLQueryArguments implements QueryArguments {
	
	private IExecutionEnvironment executionEnvironment;
	private String sqlQuery;
	private String sqlComment;
	private SQLQueryNode sqlAst;
	private IDataSource dataSource;
	private String driver, connectionString, userId, passWord;
	
	/**
	 * Names of the parameters in parameterized SQL; null until set.
	 */
	private List<String> paramNameListForParameterizedSQL=null;
	
	private String spName=null;
	private String spSchema=null;
	private String spCatalog=null;
	private List<XSql.StoredProcedureArgument> spArgs=null;
	
	private List<Integer> idxListOfParameterizedSPArgsDefinedAsPromptsInFM=null;
	
	private boolean updateSubject=false, overwriteDBType=false;
	private XQEBaseQueryNode parent;
	private boolean isCacheable;
	/**
	 * Stored exactly as supplied through setCalculatedRowsetInfo; this class never computes or
	 * checks it.
	 */
	private IRowsetInfo calculatedRowsetInfo;
	
	private XVectorContext vContext;

	
	/**
	 * Only the data source, query text and environment are set here; the comment, AST, procedure
	 * details, flags and vectorization context are assigned later through setters and default to
	 * null or false.
	 */
	public SQLQueryArguments(IDataSource theDataSource, String theSqlQuery, IExecutionEnvironment theExecutionEnvironment) {
		this.sqlQuery = theSqlQuery;
		this.dataSource = theDataSource;
		this.executionEnvironment = theExecutionEnvironment;
	}

	public IExecutionEnvironment getExecutionEnvironment() {
		return executionEnvironment;
	}

	@Override
	public Locale getDesignLocale() {
		// the design locale is taken to be the run locale
		return getRunLocale();
	}
	
	@Override
	public Locale getRunLocale() {
		// Every locale lookup, including getDesignLocale, goes through here, so it throws
		// NullPointerException if the environment given to the constructor was null.
		return executionEnvironment.getRequestEnvironment().getRunLocale();
	}

	public String getSQLQuery() {
		if (sqlComment != null) {
			StringBuilder sql = new StringBuilder();
			sql.append(sqlComment);
			sql.append("\r\n");
			sql.append(this.sqlQuery);
			return sql.toString();
		}
		
		return sqlQuery;
	}		
	
	public String getSQLComment() {
		return sqlComment;
	}
	
	public void setSQLComment(String theSqlComment) {
		this.sqlComment = theSqlComment;
	}		

	public IDataSource getDataSource() {
		return this.dataSource;
	}
	
	public String getDriver() {
		return driver;
	}

	public String getConnectionString() {
		return connectionString;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassWord() {
		return passWord;
	}
	
	public void setParamNameListForParameterizedSQL(List<String> paramNameList){
		this.paramNameListForParameterizedSQL=paramNameList;
	}
	
	public List<String> getParamNameListForParameterizedSQL() {
		return paramNameListForParameterizedSQL;
	}
	
	public String getStoredProcedureName() {
		return spName;
	}
	
	public void setStoredProcedureName(String name) {
		this.spName=name;
	}	
	
	public String getStoredProcedureSchema() {
		return spSchema;
	}	
	
	public void setStoredProcedureSchema(String schema) {
		this.spSchema=schema;
	}		
	
	public String getStoredProcedureCatalog() {
		return spCatalog;
	}	
	
	public void setStoredProcedureCatalog(String catlg) {
		this.spCatalog=catlg;
	}		
	
	public List<XSql.StoredProcedureArgument> getStoredProcedureArguments() {
		return spArgs;
	}	
	
	public void setStoredProcedureArguments(List<XSql.StoredProcedureArgument> args) {
		this.spArgs=args;
	}
	
	public List<Integer> getIndexListOfParameterizedSPArgsDefinedAsPromptsInFM() {
		return idxListOfParameterizedSPArgsDefinedAsPromptsInFM;
	}	
	
	public void setIndexListOfParameterizedSPArgsDefinedAsPromptsInFM(List<Integer> idxList) {
		idxListOfParameterizedSPArgsDefinedAsPromptsInFM=idxList;
	}	
	
	public void setUpdateSubject(boolean isUpdateSubject) {
		this.updateSubject=isUpdateSubject;
	}
	
	public void setOverwriteDBType(boolean bOverwriteDBType) {
		this.overwriteDBType=bOverwriteDBType;
	}	
	
	public boolean getOverwriteDBType() {
		return this.overwriteDBType;
	}
	
	public XQEBaseQueryNode getParent() {
		return parent;
	}

	public void setParent(XQEBaseQueryNode pNode) {
		this.parent = pNode;
	}		
	
	public void setCacheable(boolean cacheable) {
		this.isCacheable=cacheable;
	}
	
	public boolean isCacheable() {
		return isCacheable;
	}
	
	
	public boolean isUpdateSubject() {
		return updateSubject;
	}
	
		
	/**
	 * A request counts as a select exactly when no stored procedure name is set, and
	 * isCallStatement is its exact complement, so setting any non-null name, even an empty one,
	 * turns it into a call.
	 */
	public boolean isSelectStatement() {
		return spName==null;
	}

	
	public boolean isCallStatement() {
		return spName!=null;
	}

	public SQLQueryNode getSqlAST() {
		return sqlAst;
	}

	public void setSqlAST(SQLQueryNode ast) {
		this.sqlAst = ast;
	}

	public void setCalculatedRowsetInfo(IRowsetInfo theCalculatedRowsetInfo) {
		calculatedRowsetInfo = theCalculatedRowsetInfo;
	}

	public IRowsetInfo getCalculatedRowsetInfo() {
		return calculatedRowsetInfo;
	}
	
	/**
	 * Not a stored flag: it is true exactly when a vectorization context has been set, and setting
	 * the context back to null clears it.
	 */
	public boolean isVectorized() {
		return (vContext != null);
	}

	public XVectorContext getVectorizationContext() {
		return vContext;
	}

	public void setVectorizationContext(XVectorContext vectorContext) {
		this.vContext = vectorContext;
	}


}
