/*
 * Runs one native SQL statement or stored procedure call against a relational data provider, as a
 * node of the run tree, and also saves and rebuilds that node's state. Before each run,
 * tryToExecute rewrites the :name: parameter markers in the stored SQL template. Master-detail
 * link parameters with no value become null checks, literal parameters are spliced in through
 * parseSqlForParameters and substituteParameterValuesInSqlText, and parameterized ones are left
 * for the provider by name. The text and all node settings then go to the provider in an
 * SQLQueryArguments. Its rows come back wrapped as a tabular result, or they are released for
 * updates. dumpExtraInfo/capture and the persist/restore overrides write the node's fields out and
 * read them back, so each pair must agree on names.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLCall;
import com.norbevia.xqe.ast.sql.SQLNodeFactory;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.ast.sql.util.SQLPlainQueryFormatter;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.BoundedRangeParameterValueItem;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterInSQL;
import com.norbevia.xqe.query.parameters.ParameterInfo;
import com.norbevia.xqe.query.parameters.ParameterValueItem;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.IXDataSource;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XSql extends XNode implements IXDataSource, IXExpression {

	private static final long serialVersionUID = 1L;

	/**
	 * XML attribute names for trace output and capture. The data source, schema and cacheable
	 * attributes written by dumpExtraInfo are the ones capture reads back. ATTRIBUTE_ISCACHEABLE
	 * and ATTRIBUTE_IS_CACHEABLE hold the same text.
	 */
	private static final String ATTRIBUTE_CMDATASOURCE = "cmDataSource"; //$NON-NLS-1$
	private static final String ATTRIBUTE_DATASOURCE = "dataSource"; //$NON-NLS-1$
	private static final String ATTRIBUTE_DATATYPE = "datatype"; //$NON-NLS-1$
	private static final String ATTRIBUTE_DBTYPE = "dbType";  //$NON-NLS-1$
	private static final String ATTRIBUTE_ISCACHEABLE = "isCacheable"; //$NON-NLS-1$
	private static final String ATTRIBUTE_MODE = "mode"; //$NON-NLS-1$
    private static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$
	private static final String ATTRIBUTE_PREFIX = "prefix"; //$NON-NLS-1$
    private static final String ATTRIBUTE_SCHEMA = "schema"; //$NON-NLS-1$
    private static final String ATTRIBUTE_SUFFIX = "suffix"; //$NON-NLS-1$
    private static final String ATTRIBUTE_UPDATE = "update";	 //$NON-NLS-1$
    private static final String ATTRIBUTE_USEPARAMETERIZEDSQL = "useParameterizedSQL"; //$NON-NLS-1$

	/**
	 * Characters that drive the scan in parseSqlForParameters: quotes and comment openers mark
	 * text to skip, and colons delimit markers. DOUBLE_COLON is how a colon inside a parameter
	 * name is written in a marker.
	 */
	private static final char COLON = ':';
	private static final String DOUBLE_COLON = "::"; //$NON-NLS-1$
    private static final char SLASH = '/';
    private static final char ASTERISK = '*';
    private static final char HYPHEN = '-';
    private static final char SINGLE_QUOTE = '\'';
    private static final char DOUBLE_QUOTE = '"';
    private static final char NEWLINE = '\n';
    
    /**
     * Element names for the trace written by dumpExtraInfo. ELEMENT_NAME is the element that
     * StoredProcedureArgument.dump writes for each argument.
     */
    private static final String ELEMENT_DBQUERYPLAN = "DBQueryPlan"; //$NON-NLS-1$
    private static final String ELEMENT_NAME = "StoredProcedureArgument"; //$NON-NLS-1$
    private static final String ELEMENT_PARAMETER = "Parameter"; //$NON-NLS-1$
    private static final String ELEMENT_PARAMETERS = "Parameters"; //$NON-NLS-1$
    private static final String ELEMENT_SQLCOLUMN = "SqlColumn"; //$NON-NLS-1$
    private static final String ELEMENT_SQLCOLUMNS = "SqlColumns"; //$NON-NLS-1$
    private static final String ELEMENT_SQLTEXT = "SqlText"; //$NON-NLS-1$
    private static final String ELMENT_STOREDPROCEDUREARGUMENTS = "StoredProcedureArguments"; //$NON-NLS-1$
     
    private static final String STRING_VALUE_TRUE = "true"; //$NON-NLS-1$
        
	/**
	 * Attribute keys used by persistAttributeProperties and restoreAttributeProperty, and by
	 * StoredProcedureArgument persist/restore. Each key must be the same string on both sides or
	 * the field is lost on restore.
	 */
	private static final String ATTRIBUTE_SP_NAME = "spName"; // stored procedure name //$NON-NLS-1$
	private static final String ATTRIBUTE_SP_SCHEMA = "spSchema"; // stored procedure schema //$NON-NLS-1$
	private static final String ATTRIBUTE_SP_CATALOG = "spCatalog"; // stored procedure catalog //$NON-NLS-1$
	private static final String ATTRIBUTE_UPDATE_SUBJECT = "updateSubject";		 //$NON-NLS-1$
	private static final String ATTRIBUTE_IS_CACHEABLE = "isCacheable";		 //$NON-NLS-1$
	private static final String ATTRIBUTE_VALUE = "value"; //$NON-NLS-1$
    /**
     * pname keys for persistElementProperties and restoreElementProperty. Each restored field is
     * picked by comparing against exactly these strings.
     */
    private static final String ELEMENT_PARAM_INFO_LIST_FOR_SUBSTITUTION = "paramInfoListForSubstitution"; //$NON-NLS-1$
    private static final String ELEMENT_DATASOURCE = "this.dataSource"; //$NON-NLS-1$
    private static final String ELEMENT_SQL_TEXT = "this.sqlText"; //$NON-NLS-1$
    private static final String ELEMENT_SQL_COMMENT_TEXT = "sqlCommentText"; //$NON-NLS-1$
    private static final String ELEMENT_SQL_AST = "sqlAst"; //$NON-NLS-1$
    private static final String ELEMENT_COLUMN_NAMES = "columnNames"; //$NON-NLS-1$
    private static final String ELEMENT_DB_PLAN = "dbPlan"; //$NON-NLS-1$
    private static final String ELEMENT_CALCULATED_ROWSET_INFO = "calculatedRowsetInfo"; //$NON-NLS-1$
    private static final String ELEMENT_DETAIL_QUERY_FILTER_NAME = "detailQueryFilterName"; //$NON-NLS-1$
    private static final String ELEMENT_QUERY_SPECIFICATION_SQL = "querySpecificationSQL"; //$NON-NLS-1$
    private static final String ELEMENT_NULL_ORDERING = "nullOrdering"; //$NON-NLS-1$ 
    
	/**
	 * When null, tryToExecute sends sqlText to the provider untouched. Each entry names a
	 * parameter and says whether it is bound as a literal (with value prefix and suffix) or left
	 * for parameterized SQL.
	 */
	private ArrayList<ParameterInfo> paramInfoListForSubstitution;
	/**
	 * Needed at execution time: its type selects the relational provider, and its capabilities
	 * shape the value literals and null-check patterns.
	 */
	private IDataSource dataSource;
	/**
	 * SQL template that may hold :name: markers. It is never rewritten in place, so every
	 * execution starts again from the same template.
	 */
	private String sqlText;
	/**
	 * Sent to the provider apart from the SQL, and put in front of the SQL only by getSqlText.
	 */
	private String sqlCommentText;
	private SQLQueryNode sqlAst;
	/**
	 * Replaced as a whole by each setStoredProcedureArguments call, so the last call wins.
	 */
	private List<StoredProcedureArgument> spArgs = null; // stored procedure arguments
	private String spName = null; // stored procedure name
    private String spSchema = null; // stored procedure schema
    private String spCatalog = null; // stored procedure catalog
	/**
	 * When true, execution returns no value and releases any result. It also turns on the check
	 * that all parameterized parameters carry the same number of values.
	 */
	private boolean updateSubject = false;
	private boolean overwriteDBType = false;
    private List<String> columnNames;
	private boolean isCacheable;
	/**
	 * A space means no escape character is recognized inside quoted strings. Any other character
	 * lets an escaped quote be skipped while the scanner looks for the closing quote.
	 */
	private char quoteEscapeChar = ' ';
	/**
	 * Database plan XML, written into the trace as raw XML rather than as text.
	 */
	private String dbPlan;
    private IRowsetInfo calculatedRowsetInfo;
    /**
     * Starts empty rather than null, so persistElementProperties always writes it unless a restore
     * sets it to null.
     */
    private ArrayList<String> detailQueryFilterName = new ArrayList<String>(5);
    private String querySpecificationSQL;
    private SQLSortKey.NullOrdering[] nullOrdering; 

	@Override
	protected IValue executeImpl(XDataContext context) throws XQERuntimeException {
		ZipiTimer zipiTimer = ZipiBridge.startTimer(
				"DQExecuteRuntree", //$NON-NLS-1$
				getNodeTypeName(), ZipiContext.getQRDName());
		try {
			return tryToExecute(context);
		} finally {
			if (zipiTimer != null)
				zipiTimer.stop();
		}
	}

	/**
	 * Builds the SQL to run from the template and the parameters in context. It then sends it to
	 * the provider for the data source type inside a pushed sub-context, and wraps the result, or
	 * returns null for update statements.
	 */
	private IValue tryToExecute(XDataContext context) throws XQERuntimeException {
	    String sqlTextToExecute = sqlText;
	    // These names are handed to the provider. Their markers are not replaced here, because
	    // they never enter pnames below.
	    List<String> paramNameListForParamterizedSQL = new ArrayList<String>();
        
        if (paramInfoListForSubstitution != null) {
            ArrayList<String> pnames = new ArrayList<String>();
            // Zero means no value count has been recorded yet.
            int numOfValues = 0;
            for (int i = 0; i < paramInfoListForSubstitution.size(); i++)  {
                ParameterInfo paramInfo = paramInfoListForSubstitution.get(i);
                String paramName = paramInfo.getName();
                Parameter parameter = context.getParameter(paramName);
                if (parameter == null) {
                    // Every listed parameter must exist in the context, whatever way it is bound.
                    throwInternalErrorXSqlParamDoesNotExist(paramName);
                }
                if (paramInfo.getUseParameterizedSQL()) {
                    paramNameListForParamterizedSQL.add(paramName);
                    // For update statements every parameterized parameter must carry the same
                    // number of values. For example 3 then 3 passes, while 3 then 2 throws. A
                    // first parameter with 0 values leaves the count unset, so the next one sets
                    // it.
                    if (isUpdateSubject()) {
                        ParameterValues values = parameter.getParameterValueItems();
                        if (numOfValues != 0) {
                            if (values.size() != numOfValues) {
                                throw new XQERuntimeException(XQEMessageKeys.EXE_ParameterValuesMismatch, spName);
                            }
                        } else {
                            numOfValues = values.size();
                        }
                    }
                } else {
                    // a master-detail link parameter without a supplied value is rewritten as a null check
                    if (parameter.isMasterDetailLinkParameter()) {
                        ParameterValues parameterValues = parameter.getParameterValueItems();
                        if (parameterValues.isValueExplicitlyNotSupplied()) {
                            sqlTextToExecute = handleIsNullValueForMasterDetailParameter(sqlTextToExecute, paramName,
                                    parameter);
                            // The marker has already been turned into a null check, so the name is
                            // kept out of pnames and no literal substitution is tried for it.
                            continue; 
                        }
                    }
                    // pnames holds only the names whose markers get literal values.
                    pnames.add(paramName);
                }
            }
            // Positions are taken from the text after any null-check rewrite, since that rewrite
            // changes the text and shifts every later marker.
            List<ParameterInSQL> arrayParamInSQL = parseSqlForParameters(sqlTextToExecute, pnames);
            sqlTextToExecute = substituteParameterValuesInSqlText(context, sqlTextToExecute, arrayParamInSQL);
        }
        
        // Handle calls to the provider
		IExecutionEnvironment execEnv = context.getEnvironment();
		// Everything the provider needs travels in this one object: the final SQL text, stored
		// procedure details, caching, AST, comment, vectorization context and the precomputed
		// rowset info.
		SQLQueryArguments arguments = new SQLQueryArguments(dataSource, sqlTextToExecute, execEnv);
		arguments.setParamNameListForParameterizedSQL(paramNameListForParamterizedSQL);
		arguments.setStoredProcedureArguments(spArgs);
		arguments.setStoredProcedureName(spName);
        arguments.setStoredProcedureSchema(spSchema);
        arguments.setStoredProcedureCatalog(spCatalog);	
		arguments.setUpdateSubject(updateSubject);
		arguments.setParent(this);
		arguments.setCacheable(isCacheable);
		arguments.setSqlAST(sqlAst);
		arguments.setSQLComment(sqlCommentText);
		arguments.setVectorizationContext(vContext);
		arguments.setOverwriteDBType(overwriteDBType);
		
		// No provider for the data source type is a runtime error, raised before any sub-context
		// is pushed.
		IRelationalDataProvider provider = ProviderManager.getInstance().getRelationalProvider(dataSource.getType());
		if (provider == null)
			throw new SQLXNodeRuntimeException(XQEMessageKeys.EXE_DataProviderNotFound, dataSource.getType());

		ITabularResultSet result = null;
		// The sub-context carries this node's id plus the caller's parameters and options. It is
		// popped in finally, so the context stack stays balanced even when the query fails.
		XDataContext subContext = execEnv.pushDataContext();
		subContext.setNodeId(this.getId());
		subContext.setParameters(context.getParameters());
		subContext.setOptions(context.getOptions());
		arguments.setCalculatedRowsetInfo(this.getCalculatedRowsetInfo());
		try {
			result = provider.query(subContext, arguments);
		} catch (XQEException e) {
			// Checked provider exceptions are rewrapped so executeImpl only throws runtime
			// exceptions.
			throw new XQERuntimeException(e);
		} finally {
			execEnv.popDataContext(subContext);
		}
		
		IValue value = null;
		// An update produces no value for the caller, so any result set returned is released here
		// instead of being wrapped.
		if (this.updateSubject) {
			if (result != null) {
				result.release();
			}
			value = null;
		} else {
		    value = new TabularHybridResultSet(context, this.vContext, result, this.getId());
		}
		return value;
	}
	
	@Override
	public IValue getJDBCTabularResultSet(XDataContext context) {
		return executeImpl(context);
	}
	
	/**
	 * Instance form: looks parameters up in the execution context, uses this node's data source
	 * and parameter info, and throws when a parameter or value is missing.
	 */
	private String substituteParameterValuesInSqlText(XDataContext context, String sqlTextToExecute,
            List<ParameterInSQL> arrayParamInSQL) {
        return substituteParameterValuesInSqlText(context, sqlTextToExecute, null, dataSource, paramInfoListForSubstitution,
                arrayParamInSQL, true);
    }

    /**
     * Form for callers that hold a Parameters collection but no context. bthrow picks between
     * throwing and giving back the original text when a value is missing.
     */
    public static String substituteParameterValuesInSqlText(String sqlTextToExecute, Parameters parameters,
            IDataSource dataSource, List<ParameterInfo> paramInfoListForSubstitution, List<ParameterInSQL> arrayParamInSQL, 
            boolean bthrow) {
        return substituteParameterValuesInSqlText(null, sqlTextToExecute, parameters, dataSource, paramInfoListForSubstitution,
                arrayParamInSQL, bthrow);
    }

	
	/**
	 * Walks the markers in list order, copying the text between them and putting a literal in
	 * place of each one. The list must be in ascending position order, as parseSqlForParameters
	 * builds it. Example: "x = :p:" with one marker at 4 copies "x = ", moves startIdx to 7,
	 * appends p's literal, then appends the empty tail.
	 */
	public static String substituteParameterValuesInSqlText(XDataContext context, String sqlTextToExecute, 
            Parameters parameters, IDataSource dataSource, List<ParameterInfo> paramInfoListForSubstitution, 
            List<ParameterInSQL> arrayParamInSQL, boolean bthrow) {
		StringBuilder buf = new StringBuilder(sqlTextToExecute.length());
		String curParamName;
		int startIdx = 0, paramIdx;
		for (int j = 0; j < arrayParamInSQL.size(); j++) {
			ParameterInSQL paramInSQL = arrayParamInSQL.get(j);
			paramIdx = paramInSQL.getPosition();
			buf.append(sqlTextToExecute.substring(startIdx, paramIdx));

			curParamName = paramInSQL.getName();
			// The skip uses the encoded marker length, so a name with colons is skipped correctly.
			// For example "a:b" has the marker ":a::b:", which is 6 characters long.
			startIdx = paramIdx + generateSQLParameterMarkerString(curParamName).length();

			ParameterInfo paramInfo = null;
			if (paramInfoListForSubstitution != null) {
				// Fast path when the info list lines up one-to-one with the markers. Otherwise the
				// search by name below is used.
				if (paramInfoListForSubstitution.size() == arrayParamInSQL.size() 
						&& paramInfoListForSubstitution.get(j).getName().equals(curParamName)) {
					paramInfo = paramInfoListForSubstitution.get(j);
				}
				// paramInfoListForSubstitution is not necessarily in the order of the markers 
				// in the SQL text, so fall back to a search by name
				if (paramInfo == null) {
					for (Iterator<ParameterInfo> iterator = paramInfoListForSubstitution.iterator(); iterator.hasNext();) {
						ParameterInfo info = iterator.next();
						if (info.getName().equals(curParamName)) {
							paramInfo = info;
							break;
						}
					}
				}
			}
			Parameter parameter = null;
            // The context is used when present. Without it, parameters must be non-null.
            if (context != null) {
			    parameter = context.getParameter(curParamName);
            } else {
                parameter = parameters.getParameter(curParamName);
            }
			if (parameter == null) {
				// Without bthrow, a missing parameter makes the method return the untouched input
				// text, and any substitution done so far is dropped.
				if (!bthrow) {
					return sqlTextToExecute;
				}
				throwInternalErrorXSqlParamDoesNotExist(curParamName);
			}
			
			ParameterValues paramValues = parameter.getParameterValueItems();
			if (paramValues == null || paramValues.isEmpty()) {
				if (!bthrow) {
					return sqlTextToExecute;
				}
				throwInternalErrorXSqlParamDoesNotExist(curParamName);
			}
	
			// Parameters without info get no prefix or suffix and are not treated as part of a
			// LIKE.
			String preFix = ""; //$NON-NLS-1$
			String sufFix = ""; //$NON-NLS-1$
			if (paramInfo != null) {
				preFix = paramInfo.getValuePrefix();
				sufFix = paramInfo.getValueSuffix();
			}
			boolean bIsParamDescendantOfLike = false;
			if (paramInfo != null) {
			    bIsParamDescendantOfLike = paramInfo.getIsParamDescendantOfLike();
			}
			// The literal is formatted for this data source's capabilities. The prefix and suffix
			// wrap the value, and the LIKE flag is passed on.
			String valueLiteral = paramValues.getValueLiteral(preFix, sufFix, dataSource.getCapabilities(), 
			        bIsParamDescendantOfLike);
			// An empty literal whose first item is not a bounded range adds nothing, so the marker
			// simply disappears from the output.
			if (valueLiteral.length() > 0) {
				buf.append(valueLiteral);
			} else {
				ParameterValueItem paramValueItem = paramValues.get(0);
				// A bounded range fills two markers with one parameter. For "BETWEEN :r: AND :r:",
				// the start literal replaces the first marker. The next marker in the list is
				// taken with ++j, the text between them is copied, and the end literal replaces
				// the second marker.
				if (paramValueItem instanceof BoundedRangeParameterValueItem) {
					String startLiteral, endLiteral;
					startLiteral = ((BoundedRangeParameterValueItem)paramValueItem).getStartValueLiteral(preFix, sufFix, dataSource.getCapabilities()); //$NON-NLS-1$
					endLiteral = ((BoundedRangeParameterValueItem)paramValueItem).getEndValueLiteral(preFix, sufFix, dataSource.getCapabilities()); //$NON-NLS-1$
					buf.append(startLiteral);
					paramInSQL = arrayParamInSQL.get(++j);
					paramIdx = paramInSQL.getPosition();
					buf.append(sqlTextToExecute.substring(startIdx, paramIdx));
					// The second marker is skipped by the current name's length plus the two
					// enclosing colons.
					startIdx = paramIdx + curParamName.length() + 2;
					buf.append(endLiteral);
				}
			}
		}
		// Appends the text after the last marker. With no markers this yields the whole input.
		buf.append(sqlTextToExecute.substring(startIdx));
		
		return buf.toString();
	}

	/**
	 * Always throws, using the internal-error message key with the parameter name in the text.
	 */
	private static void throwInternalErrorXSqlParamDoesNotExist(String paramName) {
		throw new XQERuntimeException(
			XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
			"XSql - parameter " + paramName + " doesn't exist.");	 //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Builds the marker text for a name, doubling any colon inside it. For example "x" gives ":x:"
	 * and "a:b" gives ":a::b:".
	 */
	private static String generateSQLParameterMarkerString(String name) {
        return String.format(":%s:", name.replace(":", DOUBLE_COLON)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Rewrites the markers of a master-detail parameter that has no supplied value. Ordering
     * comparisons are rejected, "=", "<>" and "IN" followed by the marker become the data source's
     * null-check pattern, and a bare marker with no such operator becomes the literal null.
     */
    private String handleIsNullValueForMasterDetailParameter(String sqlTextToExecute, String paramName, Parameter parameter) {
        String formattedValueString = null;
        String paramMarker = generateSQLParameterMarkerString(paramName);
        // Only operator, one space, marker forms are recognized, e.g. "= :p:". Other spacing falls
        // through to the bare-marker case.
        String spaceParamMarker = " " + paramMarker; //$NON-NLS-1$
        // clash detection
        String parmarkerIsNull = null;
        // ordering comparisons against a missing value are rejected
        String[] unsupportedOperators = { ">", "<", ">=", "<=" };
        // "<> :p:" contains "> :p:", so it is removed from the copy that is checked. Otherwise a
        // valid not-equal test would be rejected as a ">" comparison.
        String textToCheck = sqlTextToExecute.replace("<>" + spaceParamMarker, ""); //$NON-NLS-1$ //$NON-NLS-2$
        // For example "amount >= :p:" throws with the offending operator. ">" and "<" alone are
        // caught the same way.
        for (String op : unsupportedOperators) {
            parmarkerIsNull = op + spaceParamMarker;
            if (textToCheck.contains(parmarkerIsNull)) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidNullValueComparison, op);
            }
        }
        boolean foundOperator = false;
        // operator and marker are replaced by the data source's null-check pattern
        String[] supportedOperators = { "=", "<>","IN",};
        formattedValueString = parameter.getParameterValueItems().getIsNullPattern(dataSource.getCapabilities());
        // Each operator found is replaced at every place it occurs. For example "col = :p:"
        // becomes "col " followed by the pattern from getIsNullPattern.
        for (String type:supportedOperators) {
            parmarkerIsNull = type + spaceParamMarker;
            if (sqlTextToExecute.contains(parmarkerIsNull)) {
                foundOperator = true;
                sqlTextToExecute = sqlTextToExecute.replace(parmarkerIsNull, formattedValueString);
            }
        }
        // no operator found in front of the marker
        if (!foundOperator) {
            // means just a bare :parm:
            formattedValueString = "null";
            sqlTextToExecute = sqlTextToExecute.replace(paramMarker, formattedValueString);
        }
        return sqlTextToExecute;
    }

	
	// Returns the name from pnames whose parameter marker continues at position loc of text
	// (just past the opening ':'), or null if no parameter starts there.
	private static String findNameAtLocation(String text, int loc, ArrayList<String> pnames) {
		// First pass matches plain names. Text starting "pn:::" is left to the second pass,
		// because it can be the start of the marker for a longer name "pn:", which is encoded as
		// ":pn:::".
		for (int i = 0; i < pnames.size(); i++) {
			String pn = pnames.get(i);
			// match :pn: but not :pn:::
			if (text.startsWith(pn, loc) && text.startsWith(pn + COLON, loc)
					&& !text.startsWith(pn + DOUBLE_COLON + COLON, loc)) {
				return pn;
			}
		}
		// Second pass matches the encoded form: "a:b" matches "a::b:". A match followed by "::"
		// belongs to a longer name and is skipped. The first match in pnames order wins.
		for (int i = 0; i < pnames.size(); i++) {
			String pn = pnames.get(i);
			// Convert the name to the double-colon representation (except for the trailing :), 
			String pnDc = pn.replace(Character.toString(COLON), DOUBLE_COLON) + COLON;
			if (text.startsWith(pnDc, loc)) {
				if (text.startsWith(pnDc+DOUBLE_COLON, loc)) 
					continue;
				return pn;
			}

		}
		return null;
	}
	
	// Collects the :name: parameter markers in the SQL text, skipping quoted strings and comments.
	// A ':' inside a parameter name is written as '::' in the marker.
	private List<ParameterInSQL> parseSqlForParameters(String sqlTextToExecute, ArrayList<String> pnames) {
	    return parseSqlForParameters(sqlTextToExecute, pnames, this.quoteEscapeChar);
	}

	/**
	 * Positions recorded are the index of each marker's opening colon. Only names in pnames are
	 * recorded, so other colons, such as unlisted markers, stay as they are. Text inside quotes
	 * and comments is never searched.
	 */
	public static List<ParameterInSQL> parseSqlForParameters(String sqlTextToExecute, ArrayList<String> pnames, char quoteEscapeChar) {
		List<ParameterInSQL> arrayParamInSQL = new ArrayList<ParameterInSQL>();
		char quoteChar, curChar, lookahead = '\0';
		int len = sqlTextToExecute.length();
		for (int i = 0; i < len; i++) {
			curChar = sqlTextToExecute.charAt(i);
			boolean checkViaParameterNames = true;
			switch (curChar) {	
			// Move to next quote in sql string.
			case SINGLE_QUOTE:
			case DOUBLE_QUOTE:								
				// Skips a quoted string or quoted identifier, so markers inside literals such as
				// 'a:p:b' are not replaced. When the escape character is found, the scan jumps two
				// characters on, so the quote it escapes is not taken as the closing one.
				quoteChar = curChar;
											
				do {
	                ++i;
                    if (' ' != quoteEscapeChar) {
                      if ((sqlTextToExecute.charAt(i) == quoteEscapeChar) && (i + 2 < len)) 
                    	  	i += 2;
                    }
				} while (sqlTextToExecute.charAt(i) != quoteChar); 											
				
				break;
												
			// "--" starts a line comment, skipped up to the next newline. A single hyphen backs up
			// and is treated as ordinary text.
			case HYPHEN:															
		        // Test for comment terminated with newline
	            ++i;
	            lookahead = sqlTextToExecute.charAt(i);
	
				if (lookahead != HYPHEN) {
					// Backup to current character
					i--;
				} else {
					do {
						i++;
					} while (i < len && sqlTextToExecute.charAt(i) != NEWLINE);
				}
				
				break;
														
			case SLASH:
	            ++i;
	            lookahead = sqlTextToExecute.charAt(i);

				if (lookahead != ASTERISK) {
					// Backup to current character
	                i--;
				} else {
					do {
	                    ++i;
	                    lookahead = sqlTextToExecute.charAt(i + 1);
					} while ((i < len) && ((sqlTextToExecute.charAt(i) != ASTERISK) || (lookahead != SLASH))); 		
					// skip over asterisk, slash
					i++;
				}						
																	
				break;
												
			// A colon starts a marker only if a listed name follows it. Then the marker is
			// recorded with the colon's position and the scan moves past it.
			case COLON:
				int start = i;
				if (checkViaParameterNames) {
					String n = findNameAtLocation(sqlTextToExecute, start + 1, pnames);
					if (n != null) {
						i = i + 2 + n.length();
						ParameterInSQL paramInSQL = new ParameterInSQL(n, start);
						arrayParamInSQL.add(paramInSQL);
					}
				} else {
				boolean doneParsingParamName = false;
				i++;
				while(!doneParsingParamName) {
					if (sqlTextToExecute.charAt(i) != ':') {
						i++;
						continue;
					} else {
						// This is a single colon, this is either the end, 
						// or this is the beginning of a double colon ::
						if (sqlTextToExecute.length() > i+1) {
							if (sqlTextToExecute.charAt(i+1) == ':') {
								// skip two colons for the ::
								i+=2;
								continue;
							} else {
								// The second character is not a colon, this is the end of the param name
								doneParsingParamName = true;
							}
						} else {
							// this is one at the end of the buffer, this is the end of the param name
							doneParsingParamName = true;
						}
					}
				}
				
				String paramName = sqlTextToExecute.substring(start+1, i);
				
				paramName = paramName.replace(DOUBLE_COLON, Character.toString(COLON));
				
				ParameterInSQL paramInSQL = new ParameterInSQL(paramName, start);
				arrayParamInSQL.add(paramInSQL);
				}
				
				break;
			 
			default:
				break;
		
			}
		}
		return arrayParamInSQL;
	}

	@Override
	public int getType() {
		return XNodeTypeEnum.XSQL;
	}

	/**
	 * With a comment set, the result is comment, CRLF, then SQL. Execution does not use this
	 * method: it sends sqlText and the comment to the provider separately.
	 */
	public String getSqlText() {
		if(sqlCommentText != null) {
			StringBuilder sql = new StringBuilder();
			sql.append(sqlCommentText);
			sql.append("\r\n"); //$NON-NLS-1$
			sql.append(sqlText);
			return sql.toString();
		}
		return sqlText;

	}

	public void setSqlText(String theSqlText) {
		this.sqlText = theSqlText;
	}
	
	public String getCommentText() {
		return this.sqlCommentText;
	}
	
	public void setCommentText(String theSqlCommentText) {
		this.sqlCommentText = theSqlCommentText;
	}
	
	public void setStoredProcedureName(String name) {
		this.spName = name;
	}
	
    public void setStoredProcedureSchema(String schema) {
        this.spSchema = schema;
    }
    
    public void setStoredProcedureCatalog(String catalog) {
        this.spCatalog = catalog;
    }

    public void setStoredProcedureArguments(List<StoredProcedureArgument> args) {
		this.spArgs = args;
	}
	
	/**
	 * Formats each argument node to plain SQL text with this node's data source capabilities, so
	 * setDataSource must run before this method. A new formatter per child keeps each buffer to
	 * one argument.
	 */
	public void setStoredProcedureArguments(IXQEQueryNode[] argNodeList) {
		List<StoredProcedureArgument> argumentList = new ArrayList<StoredProcedureArgument>();

        StoredProcedureArgument spArg;
        for(IXQEQueryNode child:argNodeList) {
        	QueryFormatter argumentFormatter = new SQLPlainQueryFormatter();
			((SQLQueryNode) child).accept(argumentFormatter, dataSource.getCapabilities());    		   
            // Parameter nodes also supply an input value and mode. Any other node keeps only its
            // formatted text and data type.
            if (child instanceof SQLParameter) {
        	   spArg = new StoredProcedureArgument(argumentFormatter.bufferToString(), 
        			(((SQLParameter)child).getInValue()), 
        			(((SQLParameter)child).getDataType()), 
        			(((SQLParameter)child).getMode()));
            } else {
        	   spArg = new StoredProcedureArgument(argumentFormatter.bufferToString(), null, ((SQLQueryNode)child).getDataType(), null);
            }
           argumentList.add(spArg);
        }
        setStoredProcedureArguments(argumentList);
	}
	
	public void setColumnNames(List<String> cNames) {
	    this.columnNames = cNames;
	}

	public IDataSource getDataSource() {
		return this.dataSource;
	}

	public void setDataSource(IDataSource theDataSource) {
		this.dataSource = theDataSource;
	}

	public void setParamInfoListForSubstitution(ArrayList<ParameterInfo> theParamInfoList) {
		this.paramInfoListForSubstitution = theParamInfoList;
	}
	
	public List<ParameterInfo> getParamInfoListForSubstitution() {
		return this.paramInfoListForSubstitution;
	}
	
	public void setUpdateSubject(boolean isUpdateSubject) {
		updateSubject = isUpdateSubject;
	}

	public boolean isUpdateSubject() {
		return this.updateSubject;
	}
	
	public void setOverwriteDBType(boolean bOverwriteDBType) {
		overwriteDBType = bOverwriteDBType;
	}
	
	public boolean getOverwriteDBType() {
		return overwriteDBType;
	}

	public String getDBQueryPlan() {
		return dbPlan;
	}
	
	public void setDBQueryPlan(String plan) {
		dbPlan = plan;
	}

	/**
	 * Every XSql answers -1 here, whatever its contents.
	 */
	@Override
	public int isValidPlannedQuery() {
		return -1;
	}

	public void setCacheable(boolean cacheable) {
		this.isCacheable = cacheable;
	}
	
	public boolean isCacheable() {
		return this.isCacheable;
	}

    public char escapingQoute() {
        return this.quoteEscapeChar;
    }

    public void setQuoteEscape(char escapeChar) {
        this.quoteEscapeChar = escapeChar;
    }

    public SQLQueryNode getSQLAst() {
        return this.sqlAst;
    }

    public void setSQLAst(SQLQueryNode ast) {
        this.sqlAst = ast;
    }

    @Override
    public String getQueryText() {
        return this.getSqlText();
    }

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		XQEIDGenerator nodeIDGenerator = this.getPlanningEnvironment().getNodeFactory().getNodeIdGenerator();

		trace.attribute(ATTRIBUTE_DATASOURCE, this.dataSource.getName());
		trace.attribute(ATTRIBUTE_CMDATASOURCE, this.dataSource.getCMDataSourceName());
		trace.attribute(ATTRIBUTE_DBTYPE, this.dataSource.getType().toString());
		
	    // write out the schema name
        String schema = (String)  this.dataSource.getMetadataProperties().get(ATTRIBUTE_SCHEMA);
        if (schema != null) {
	        trace.attribute(ATTRIBUTE_SCHEMA, schema);
        }

		trace.attribute(ATTRIBUTE_ISCACHEABLE, this.isCacheable);
		
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
		
		if (vContext != null) {
			vContext.dumpInfo(trace);
		}
		
		trace.beginElement(ELEMENT_SQLTEXT, -1);
		trace.data(this.sqlText);
		trace.endElement();
		if (this.columnNames != null) {
		    trace.beginElement(ELEMENT_SQLCOLUMNS, -1);
		    for (String cName : this.columnNames) {
		        trace.beginElement(ELEMENT_SQLCOLUMN, -1);
		        trace.attribute(ATTRIBUTE_NAME, cName);
		        trace.endElement(); // Column name	            
		    }
		    trace.endElement(); // Column names
		}
		
		// Prefix and suffix are written only when non-empty, and useParameterizedSQL only when
		// true. capture leaves the ParameterInfo defaults for anything absent.
		if (this.paramInfoListForSubstitution != null && this.paramInfoListForSubstitution.size() != 0) {
			trace.beginElement(ELEMENT_PARAMETERS, -1);
			for (ParameterInfo p:this.paramInfoListForSubstitution) {
				trace.beginElement(ELEMENT_PARAMETER, -1);
				trace.attribute(ATTRIBUTE_NAME, p.getName());
				if (p.getValuePrefix().length() > 0) {
					trace.attribute(ATTRIBUTE_PREFIX, p.getValuePrefix());
				}
		    	if (p.getValueSuffix().length() > 0) {
				    trace.attribute(ATTRIBUTE_SUFFIX, p.getValueSuffix());
		    	}
		    	if (p.getUseParameterizedSQL()) {
		    	    trace.attribute(ATTRIBUTE_USEPARAMETERIZEDSQL, STRING_VALUE_TRUE);
		    	}
				trace.endElement();
			}
			trace.endElement();
		}
		
		if (this.spArgs != null && this.spArgs.size() > 0) {
		    trace.beginElement(ELMENT_STOREDPROCEDUREARGUMENTS, -1);
            for( StoredProcedureArgument s : this.spArgs) {
		       s.dump(trace);
		    }
            trace.endElement();
		}
		
		// Only the plan element gets a real node id, taken from the planning environment's
		// generator.
		if (this.dbPlan != null) {
		    trace.beginElement(ELEMENT_DBQUERYPLAN, nodeIDGenerator.getNextID());
		    trace.xml(this.dbPlan);
		    trace.endElement(); // DBQueryPlan
		}
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
        Attribute attribute = inputNode.attribute(ATTRIBUTE_UPDATE);
        if (attribute != null) {
            // Boolean.valueOf gives true only for "true", ignoring case, and false for any other
            // text.
            this.setUpdateSubject(Boolean.valueOf(attribute.getText()));
        }
        
		String dataSourceName = inputNode.attributeValue(ATTRIBUTE_DATASOURCE);
		String cmName = inputNode.attributeValue(ATTRIBUTE_CMDATASOURCE);
		String schema = inputNode.attributeValue(ATTRIBUTE_SCHEMA);
		
		IDataSource ds = SQLBinderUtil.findOrCreateDataSource(env, null, dataSourceName, null, schema, cmName);
		this.setDataSource(ds);
		
		attribute = inputNode.attribute(ATTRIBUTE_ISCACHEABLE);
        if (attribute != null) {
            this.setCacheable(Boolean.valueOf(attribute.getText()));
        }

        List<Element> children = inputNode.elements();
		Element child = children.get(0);
		this.setSqlText(child.getStringValue());
		// Only SQL starting exactly with "CALL" is parsed as a stored procedure call. The cast
		// below assumes the parser then returns an SQLCall.
		if (sqlText.startsWith("CALL")) { //$NON-NLS-1$
			List<StoredProcedureArgument> capturedArgs = new ArrayList<StoredProcedureArgument>();
			for (Element c:children) {
				if (c.getName().equals(ELMENT_STOREDPROCEDUREARGUMENTS)) {
					List<Element> args = c.elements();
					for(Element e:args) {
						StoredProcedureArgument arg = new XSql.StoredProcedureArgument();
						arg.capture(env, e);
						capturedArgs.add(arg);
					}
				}
			}
			
			// A new factory and ID generator serve just this parse, so node ids here do not come
			// from the planning run's generator.
			XQENodeFactory factory = new SQLNodeFactory();
			factory.setNodeIDGenerator(new XQEIDGenerator());
			factory.setPlanningEnvironment(env);
			SQLProcessor parser = new SQLProcessor(factory);
			try {
				SQLCall sqlCall = (SQLCall)parser.parseQuery(sqlText);
				this.setStoredProcedureArguments(sqlCall.getChildren());
				this.setStoredProcedureName(sqlCall.getName());
				this.setStoredProcedureSchema(sqlCall.getSchemaName());
				this.setStoredProcedureCatalog(sqlCall.getCatalogName());
			} catch (ParseException e) {
				throw new XQERuntimeException(e);
			}
			// Arguments read from the trace carry the recorded mode and data type, so they replace
			// the parsed ones, but only when both lists have the same count.
			if (capturedArgs.size() == spArgs.size()) {
				this.setStoredProcedureArguments(capturedArgs);
			}
		}
		Attribute nodeIdAttribute = inputNode.attribute("id"); //$NON-NLS-1$
		if (nodeIdAttribute != null) {
			this.setNodeId(Integer.parseInt(nodeIdAttribute.getValue()));
		}
        // Each Parameters child replaces the list, so the last such element wins.
        for (Element e:children) {
            if (e.getName().equals(ELEMENT_PARAMETERS)) {
                this.paramInfoListForSubstitution = new ArrayList<ParameterInfo>();
                List<Element> parms = e.elements();
                for (Element pe:parms) {
                    ParameterInfo pInfo = new ParameterInfo(pe.attributeValue(ATTRIBUTE_NAME));
                    String t = pe.attributeValue(ATTRIBUTE_PREFIX);
                    if (t != null) {
                        pInfo.setValuePrefix(t);
                    }
                    t = pe.attributeValue(ATTRIBUTE_SUFFIX);
                    if (t != null) {
                        pInfo.setValueSuffix(t);
                    }
                    t = pe.attributeValue(ATTRIBUTE_USEPARAMETERIZEDSQL);
                    if (t != null) {
                        pInfo.setUseParameterizedSQL(STRING_VALUE_TRUE.equals(t));
                    }
                    this.paramInfoListForSubstitution.add(pInfo);
                }
            }
        }
	}
	
	public void setCalculatedRowsetInfo(IRowsetInfo theCalculatedRowsetInfo) {
	    this.calculatedRowsetInfo = theCalculatedRowsetInfo;
	}
	
	public IRowsetInfo getCalculatedRowsetInfo() {
	    return this.calculatedRowsetInfo;
	}
	
	/**
	 * Names pile up, duplicates included. The list is returned live, not copied.
	 */
	public void addDetailQueryFilterName(String parameterName) {
        this.detailQueryFilterName.add(parameterName);
	}
	
	public List<String> getDetailQueryFilterName() {
	    return this.detailQueryFilterName;
	}
	
	/*
     * inner class used to hold stored procedure specific arguments
     */
	public static class StoredProcedureArgument implements IXQEPersist {
		private String value;
		private String inValue;
		private IDataType dataType;
		private String mode;

		public StoredProcedureArgument(){
		}		
		
		public StoredProcedureArgument(String aValue, String aInValue, IDataType aDataType, String aMode){
			this.value = aValue;
			this.inValue = aInValue;
			this.dataType = aDataType;
			this.mode = aMode		;
   		}
		
		public final String getArgumentValue() {
			return this.value;
		}

		public final String getInValue() {
			return this.inValue;
		}

		public final IDataType getDataType() {
			return this.dataType;
		}
		
		public final String getMode() {
			return this.mode;
		}
		
        /**
         * dataType must be set, since its toString is written. The value goes out as CDATA, so SQL
         * text with markup characters survives.
         */
        public void dump(XQETrace trace) {
            trace.beginElement(ELEMENT_NAME, -1);
            trace.attribute(ATTRIBUTE_MODE, this.getMode());       
            trace.attribute(ATTRIBUTE_DATATYPE, this.getDataType().toString());
            trace.cdata(this.value);
            trace.endElement();
        }
        
        /**
         * Attributes left out of the element keep their current values. The element's text becomes
         * the argument value.
         */
        public void capture(PlanningEnvironment env, Element inputNode) {
            Attribute attribute = inputNode.attribute(ATTRIBUTE_MODE);
            if (attribute != null) {
                this.mode = attribute.getText();
            }
            attribute = inputNode.attribute(ATTRIBUTE_DATATYPE);
            if (attribute != null) {
                this.dataType = DataTypeFactory.getType(attribute.getValue());
            }
            this.value = inputNode.getStringValue();
        }

        
	    /* (non-Javadoc)
	     * @see com.norbevia.xqe.ast.IXQEPersist#persist(com.norbevia.xqe.ast.XQEPersistContext, java.lang.String)
	     */
	    @Override
	    public void persist(XQEPersistContext ctx, String optionalName) {
	        // Properties are written only when beginElement returns true.
	        if (ctx.beginElement(this, optionalName, -1)) {
	            ctx.property(ATTRIBUTE_VALUE, this.value);
	            ctx.property(ATTRIBUTE_DATATYPE, this.dataType);
	            ctx.property(ATTRIBUTE_MODE, this.mode);
	            ctx.endElement();
	        }
	        
	    }

	    /* (non-Javadoc)
	     * @see com.norbevia.xqe.ast.IXQEPersist#restore(com.norbevia.xqe.ast.XQERestoreContext, org.dom4j.Element)
	     */
	    @Override
	    public void restore(XQERestoreContext ctx, Element node) {
	        restoreAttributes(ctx, node);
	    }

	    
	    /**
	     * Attributes other than value, datatype and mode are ignored, and the casts assume the
	     * context returns the same types that persist wrote.
	     */
	    public void restoreAttributes(XQERestoreContext ctx, Element node) {
	        int size = node.attributeCount();
	        for(int i = 0; i<size;i++) {
	            Attribute att = node.attribute(i);
	            String attname = att.getName();
	            if (attname.equals(ATTRIBUTE_VALUE)) {
	                Object val = ctx.attributeValue(att);
	                this.value = (String)val;
	            }
	            else if (attname.equals(ATTRIBUTE_DATATYPE)) {
	                Object val = ctx.attributeValue(att);
	                this.dataType = (IDataType)val;
	            }
	            else if (attname.equals(ATTRIBUTE_MODE)) {
	                Object val = ctx.attributeValue(att);
	                this.mode = (String)val;
	            }
	        }

	    }
	}



    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.IXExpression#open(com.norbevia.xqe.runtree.XDataContext, com.norbevia.xqe.resultset.interfaces.IRowsetInfo)
     */
    @Override
    public void open(XDataContext context, IRowsetInfo rowsetInfo) {
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.IXExpression#close(com.norbevia.xqe.runtree.XDataContext)
     */
    @Override
    public void close(XDataContext context) {
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.IXDataSource#getDataType()
     */
    @Override
	public IDataType getDataType() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.IXDataSource#getDataType(com.norbevia.xqe.resultset.interfaces.IRowsetInfo, int)
     */
    @Override
    public IDataType getDataType(IRowsetInfo rowsetInfo, int index) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.IXDataSource#getName(com.norbevia.xqe.resultset.interfaces.IRowsetInfo, int)
     */
    @Override
    public String getName(IRowsetInfo rowsetInfo, int index) {
        return null;
    }
    
	/**
	 * Tries every parameter in the collection as a marker name and substitutes literals without
	 * throwing. If any matched parameter lacks a value, the untouched sqlText comes back. With no
	 * data source or no markers, sqlText is returned as is. No master-detail null-check rewrite is
	 * done here.
	 */
	public String substituteParameterInNativeSQLWithLiteral(Parameters parameters) {
		String nativeSQL = this.sqlText;
		if (dataSource != null) {
            ArrayList<String> pnames = new ArrayList<String>();
            pnames.addAll(parameters.keySet());
            List<ParameterInSQL> arrayParamInSQL = parseSqlForParameters(nativeSQL, pnames);
            if (!arrayParamInSQL.isEmpty()) {
                nativeSQL = substituteParameterValuesInSqlText(nativeSQL, parameters, dataSource, 
                        paramInfoListForSubstitution, arrayParamInSQL, false);
            }
		}
		return nativeSQL;
	}

    public String getQuerySpecificationSQL() {
        return this.querySpecificationSQL;
    }

    public void setQuerySpecificationSQL(String pQuerySpecificationSQL) {
        this.querySpecificationSQL = pQuerySpecificationSQL;
    }
    
    @Override
    public SQLSortKey.NullOrdering[] getNullOrdering() {
        return this.nullOrdering;
    }

    public void setNullOrdering(SQLSortKey.NullOrdering[] nullValueOrdering) {
        this.nullOrdering = nullValueOrdering;
    }

    /**
     * Stored procedure names are written only when set. The two flags are always written, so
     * restoreAttributeProperty can always reset them.
     */
    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx) {
        super.persistAttributeProperties(ctx);
        if (spName != null) {
            ctx.property(ATTRIBUTE_SP_NAME, spName);
        }
        if (spSchema != null) {
            ctx.property(ATTRIBUTE_SP_SCHEMA, spSchema);
        }
        if (spCatalog != null) {
            ctx.property(ATTRIBUTE_SP_CATALOG, spCatalog);
        }
        ctx.property(ATTRIBUTE_UPDATE_SUBJECT, Boolean.valueOf(updateSubject));
        ctx.property(ATTRIBUTE_IS_CACHEABLE, Boolean.valueOf(isCacheable));
        
    }
    
    @Override
    protected void persistElementProperties(XQEPersistContext ctx) {
       super.persistElementProperties(ctx);
        if (this.paramInfoListForSubstitution != null) {
            ctx.elementProperty(ELEMENT_PARAM_INFO_LIST_FOR_SUBSTITUTION, this.paramInfoListForSubstitution);
        }
        if (dataSource != null) {
            ctx.elementProperty(ELEMENT_DATASOURCE, dataSource);
        }
        if (sqlText != null) {
            ctx.elementProperty(ELEMENT_SQL_TEXT, sqlText);
        }
        if (sqlCommentText != null) {
            ctx.elementProperty(ELEMENT_SQL_COMMENT_TEXT, sqlCommentText);
        }
        if (sqlAst != null) {
            ctx.elementProperty(ELEMENT_SQL_AST, sqlAst);
        }
        if (columnNames != null) {
            ctx.elementProperty(ELEMENT_COLUMN_NAMES, columnNames);
        }
        if (dbPlan != null) {
            ctx.elementProperty(ELEMENT_DB_PLAN, dbPlan);
        }
        if (calculatedRowsetInfo != null) {
            ctx.elementProperty(ELEMENT_CALCULATED_ROWSET_INFO, calculatedRowsetInfo);
        }
        if (detailQueryFilterName != null) {
            ctx.elementProperty(ELEMENT_DETAIL_QUERY_FILTER_NAME, detailQueryFilterName);
        }
        if(querySpecificationSQL != null ){
        	ctx.elementProperty(ELEMENT_QUERY_SPECIFICATION_SQL, querySpecificationSQL);
        }
        if(nullOrdering != null ){
        	ctx.elementProperty(ELEMENT_NULL_ORDERING, nullOrdering);
        }        
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        String attname = att.getName();
        if (attname.equals(ATTRIBUTE_SP_NAME)) {
            Object val = ctx.attributeValue(att);
            this.spName = (String)val;
        }
            else if (attname.equals(ATTRIBUTE_SP_SCHEMA)) {
            Object val = ctx.attributeValue(att);
            this.spSchema = (String)val;
        }
        else if (attname.equals(ATTRIBUTE_SP_CATALOG)) {
            Object val = ctx.attributeValue(att);
            this.spCatalog = (String)val;
        }
        else if (attname.equals(ATTRIBUTE_UPDATE_SUBJECT)) {
            Object val = ctx.attributeValue(att);
            this.updateSubject = ((Boolean)val).booleanValue();
        }
        else if (attname.equals(ATTRIBUTE_IS_CACHEABLE)) {
            Object val = ctx.attributeValue(att);
            this.isCacheable = ((Boolean)val).booleanValue();
        }
        else {
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }


    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
        String pname = node.attributeValue("pname"); //$NON-NLS-1$

        if (pname.equals(ELEMENT_PARAM_INFO_LIST_FOR_SUBSTITUTION)) {
            Object val = ctx.elementValue(node);
            this.paramInfoListForSubstitution = (ArrayList<ParameterInfo>)val;
        } else if (pname.equals(ELEMENT_DATASOURCE)) {
            Object val = ctx.elementValue(node);
            this.dataSource = (IDataSource)val;
        } else if (pname.equals(ELEMENT_SQL_TEXT)) {
            Object val = ctx.elementValue(node);
            this.sqlText = (String)val;
        } else if (pname.equals(ELEMENT_SQL_COMMENT_TEXT)) {
            Object val = ctx.elementValue(node);
            this.sqlCommentText = (String)val;
        } else if (pname.equals(ELEMENT_SQL_AST)) {
            Object val = ctx.elementValue(node);
            this.sqlAst = (SQLQueryNode)val;
        } else if (pname.equals(ELEMENT_COLUMN_NAMES)) {
            Object val = ctx.elementValue(node);
            this.columnNames = (List<String>)val;
        } else if (pname.equals(ELEMENT_DB_PLAN)) {
            Object val = ctx.elementValue(node);
            this.dbPlan = (String)val;
        } else if (pname.equals(ELEMENT_CALCULATED_ROWSET_INFO)) {
            Object val = ctx.elementValue(node);
            this.calculatedRowsetInfo = (IRowsetInfo)val;
        } else if (pname.equals(ELEMENT_DETAIL_QUERY_FILTER_NAME)) {
            Object val = ctx.elementValue(node);
            this.detailQueryFilterName = (ArrayList<String>)val;
        } else if (pname.equals(ELEMENT_QUERY_SPECIFICATION_SQL)) {
            Object val = ctx.elementValue(node);
            this.querySpecificationSQL = (String)val;
        } else if (pname.equals(ELEMENT_NULL_ORDERING)) {
            Object val = ctx.elementValue(node);
            this.nullOrdering = (SQLSortKey.NullOrdering[])val;
        } 
        else
            super.restoreElementProperty(ctx, node, inputNode);
    }

	@Override
	public XVectorContext getVectorizationContext() {
		return vContext;
	}
}
