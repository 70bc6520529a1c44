/*
 * Runs one SQL statement against a relational data provider as a node of the run tree, after
 * rewriting the statement's parameter markers of the form :name:. At execution, tryToExecute sorts
 * the node's parameter infos into three groups: names the provider binds itself, master-detail
 * markers whose value was explicitly not supplied, and names whose values become literals.
 * parseSqlForParameters finds marker positions outside quotes and comments, and
 * substituteParameterValuesInSqlText splices the literals in at those positions. The rewritten
 * text, the bound-name list and the node's flags then go to the provider inside a pushed child
 * data context, after tryToPrepareFlintDatasets prepares any promoted data sources. capture builds
 * the node from an XML element, dumpExtraInfo writes it to a trace, and the persist and restore
 * pairs save and reload its fields under fixed keys.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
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
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.datasets.FlintUtils;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.norbevia.xqemoser.MoserDataSource;
import com.norbevia.xqemoser.MoserModuleUtil;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Fields are set at planning time by capture, the setters or the restore methods; execution reads
 * them without changing them, and only writes the stats flag into data contexts.
 */
public class XFlintSql extends XNode implements IXDataSource, IXExpression
{
	private static final long serialVersionUID = 1L;
	/**
	 * XML attribute names read by capture and written by dumpExtraInfo; the similar constants
	 * further down are keys for persistence.
	 */
	private static final String ATTRIBUTE_CMDATASOURCE = "cmDataSource";
    private static final String ATTRIBUTE_DATASOURCE = "dataSource";
    private static final String ATTRIBUTE_DBTYPE = "dbType";
    private static final String ATTRIBUTE_ISCACHEABLE = "isCacheable";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_PREFIX = "prefix";
    private static final String ATTRIBUTE_SCHEMA = "schema";
    private static final String ATTRIBUTE_SUFFIX = "suffix";
    private static final String ATTRIBUTE_UPDATE = "update";
    private static final String ATTRIBUTE_USEPARAMETERIZEDSQL = "useParameterizedSQL";
    /**
     * Characters that drive the scanner in parseSqlForParameters and the colon escaping in
     * findNameAtLocation.
     */
    private static final char   COLON = ':';
    private static final String DOUBLE_COLON = "::";
    private static final char   SLASH = '/';
    private static final char   ASTERISK = '*';
    private static final char   HYPHEN = '-';
    private static final char   SINGLE_QUOTE = '\'';
    private static final char   DOUBLE_QUOTE = '"';
    private static final char   NEWLINE = '\n';
    /**
     * Element names written into the trace by dumpExtraInfo, apart from ELEMENT_PARAMETERS, which
     * capture also reads.
     */
    private static final String ELEMENT_DBQUERYPLAN = "DBQueryPlan";
    private static final String ELEMENT_PARAMETER = "Parameter";
    private static final String ELEMENT_PARAMETERS = "Parameters";
    private static final String ELEMENT_SQLCOLUMN = "SqlColumn";
    private static final String ELEMENT_SQLCOLUMNS = "SqlColumns";
    private static final String ELEMENT_SQLTEXT = "SqlText";
    private static final String STRING_VALUE_TRUE = "true";

    /**
     * Attribute keys used only by persistAttributeProperties and restoreAttributeProperty.
     */
    private static final String ATTRIBUTE_SP_NAME = "spName";
    private static final String ATTRIBUTE_SP_SCHEMA = "spSchema";
    private static final String ATTRIBUTE_SP_CATALOG = "spCatalog";
    private static final String ATTRIBUTE_UPDATE_SUBJECT = "updateSubject";
    /**
     * Holds the same string as ATTRIBUTE_ISCACHEABLE; this one is used by the persist and restore
     * pair, the other by capture and dumpExtraInfo.
     */
    private static final String ATTRIBUTE_IS_CACHEABLE = "isCacheable";

    /**
     * Keys for element properties, matched against the pname attribute in restoreElementProperty;
     * a key must not change, or previously saved nodes no longer restore.
     */
    private static final String ELEMENT_PARAM_INFO_LIST_FOR_SUBSTITUTION = "paramInfoListForSubstitution";
    private static final String ELEMENT_DATASOURCE = "this.dataSource";
    private static final String ELEMENT_SQL_TEXT = "this.sqlText";
    private static final String ELEMENT_SQL_COMMENT_TEXT = "sqlCommentText";
    private static final String ELEMENT_SQL_AST = "sqlAst";
    private static final String ELEMENT_COLUMN_NAMES = "columnNames";
    private static final String ELEMENT_DB_PLAN = "dbPlan";
    private static final String ELEMENT_CALCULATED_ROWSET_INFO = "calculatedRowsetInfo";
    private static final String ELEMENT_DETAIL_QUERY_FILTER_NAME = "detailQueryFilterName";
    private static final String ELEMENT_QUERY_SPECIFICATION_SQL = "querySpecificationSQL";
    private static final String ELEMENT_NULL_ORDERING = "nullOrdering";

    /**
     * Parameters whose markers may appear in sqlText, each with an optional value prefix and
     * suffix and a flag for bound SQL. A null list makes tryToExecute skip all marker handling and
     * send sqlText unchanged.
     */
    private ArrayList<ParameterInfo> paramInfoListForSubstitution;
    private IDataSource     dataSource;
	/**
	 * SQL with parameter markers written :name:, with each colon inside a name doubled, so a
	 * parameter named a:b appears as :a::b:. It excludes sqlCommentText, which getSqlText prepends
	 * only for display.
	 */
	private String sqlText;
    private String sqlCommentText;
	private SQLQueryNode sqlAst;
    /**
     * Stored-procedure name, used as the argument of the value-count mismatch error in
     * tryToExecute; in this class it is set only by restoreAttributeProperty.
     */
    private String spName = null;
    private String spSchema = null;
    private String spCatalog = null;
    /**
     * When true, every bound parameter must carry the same number of values, which tryToExecute
     * checks. The flag is also passed on to the provider.
     */
    private boolean updateSubject = false;
    private List<String> columnNames;
    private boolean isCacheable;
    private String dbPlan;
    private IRowsetInfo calculatedRowsetInfo;
    /**
     * Filled by addDetailQueryFilterName. The getter returns this live list, so a caller that adds
     * to it changes the node.
     */
    private ArrayList<String> detailQueryFilterName = new ArrayList<String>(5);
    private String querySpecificationSQL;
    private SQLSortKey.NullOrdering[] nullOrdering;
    /**
     * Read and written only through the sampling getters and setters; null means not set.
     */
    private Double samplingPercentage = null;
    private Integer samplingSeed = null;


    /**
     * Copied into the child data context before the query and into the caller's context after it,
     * under the IS_STATS_QUERY governor key.
     */
    private boolean isStatsQuery = false;

    /**
     * Each pair holds a name and a data source. The name becomes the name of the promoted data
     * source, and the data source's metadata properties feed the promotion.
     * tryToPrepareFlintDatasets walks this list before every query; an empty list does nothing.
     */
    List<Pair<String, IDataSource>> promotedDataSources = new ArrayList<Pair<String, IDataSource>>();

    @Override
    protected IValue executeImpl(XDataContext context) throws XQERuntimeException
    {
        // The null check lets execution run untimed when no timer is returned. Stopping the timer
        // in finally records the time even when execution throws.
        ZipiTimer zipiTimer = ZipiBridge.startTimer("DQExecuteRuntree",
                getNodeTypeName(), ZipiContext.getQRDName());
        try {
            return tryToExecute(context);
        } finally {
            if (zipiTimer != null) {
                zipiTimer.stop();
            }
        }
    }

    private IValue tryToExecute(XDataContext context) throws XQERuntimeException
    {

        // Names of parameters the provider binds itself instead of receiving them as literals; the
        // list stays empty when there are no parameter infos.
        List<String> paramNameListForParamterizedSQL = new ArrayList<String>();

        // Work starts from sqlText without the comment text; only this local copy is rewritten, so
        // the node's sqlText stays unchanged.
        String sqlTextToExecute = this.sqlText;
        // Without parameter infos no markers are resolved, so any :name: text reaches the provider
        // as written.
        if (this.paramInfoListForSubstitution != null)
        {
            ArrayList<String> pnames = new ArrayList<String>();
            int numOfValues = 0;
            for (int i = 0; i < this.paramInfoListForSubstitution.size(); i++)
            {
                ParameterInfo paramInfo = this.paramInfoListForSubstitution.get(i);
                String paramName = paramInfo.getName();
                Parameter parameter = context.getParameter(paramName);
                // Every listed parameter must exist in the context, including one that will be
                // bound; otherwise an internal error is thrown.
                if (parameter == null)
                {
                    throwInternalErrorXSqlParamDoesNotExist(paramName);
                }
                if (paramInfo.getUseParameterizedSQL())
                {
                    paramNameListForParamterizedSQL.add(paramName);
                    // For update subjects, all bound parameters must supply equal value counts.
                    // For example, a first parameter with 3 values and a second with 2 throws
                    // EXE_ParameterValuesMismatch. A count of 0 counts as not yet recorded, so a
                    // parameter with no values does not fix the count.
                    if (isUpdateSubject())
                    {
                        ParameterValues values = parameter.getParameterValueItems();
                        if (numOfValues != 0)
                        {
                            if (values.size() != numOfValues)
                            {
                                throw new XQERuntimeException(XQEMessageKeys.EXE_ParameterValuesMismatch, spName);
                            }
                        }
                        else
                        {
                            numOfValues = values.size();
                        }
                    }
                }
                else
                {
                    // A master-detail link parameter whose value was explicitly not supplied has
                    // its marker rewritten into a null test right away. It is therefore not added
                    // to pnames for literal substitution.
                    if (parameter.isMasterDetailLinkParameter() && parameter.getParameterValueItems().isValueExplicitlyNotSupplied())
                    {
                        sqlTextToExecute = handleIsNullValueForMasterDetailParameter(sqlTextToExecute, paramName, parameter);
                    }
                    else
                    {
                        // Every other parameter that is not bound has its value substituted into
                        // the SQL as a literal.
                        pnames.add(paramName);
                    }
                }
            }

            // Parsing runs on the text after the null rewrites and looks only for names in pnames.
            // Markers of bound parameters therefore stay in the SQL for the provider to bind.
            List<ParameterInSQL> arrayParamInSQL = XFlintSql.parseSqlForParameters(sqlTextToExecute, pnames);
            sqlTextToExecute = this.substituteParameterValuesInSqlText(context, sqlTextToExecute,
                    arrayParamInSQL);
        }

        IExecutionEnvironment execEnv = context.getEnvironment();
        SQLQueryArguments arguments = new SQLQueryArguments(this.dataSource, sqlTextToExecute,   execEnv);

        arguments.setParamNameListForParameterizedSQL(paramNameListForParamterizedSQL);
        arguments.setUpdateSubject(this.updateSubject);
        arguments.setParent(this);
        arguments.setCacheable(this.isCacheable);
        arguments.setSqlAST(this.sqlAst);
        arguments.setSQLComment(this.sqlCommentText);

		// The same vectorization context object is later handed to the result set built at the end
		// of this method.
		arguments.setVectorizationContext(vContext);
        // The provider is chosen by the data source type, so dataSource must be set before
        // execution. A type with no provider throws EXE_DataProviderNotFound.
        IRelationalDataProvider provider = ProviderManager.getInstance().getRelationalProvider(this.dataSource.getType());
        if (provider == null)
        {
            throw new SQLXNodeRuntimeException( XQEMessageKeys.EXE_DataProviderNotFound, this.dataSource.getType());
        }
        ITabularResultSet result = null;

        // The query runs in a child data context that carries this node's id, the caller's
        // parameters and options, and the stats flag.
        XDataContext subContext = execEnv.pushDataContext();
        subContext.setNodeId(getId());
        subContext.setParameters(context.getParameters());
        subContext.setOptions(context.getOptions());
        subContext.setProperty(Governors.AllGovernors.IS_STATS_QUERY.getKey(), 
                this.isStatsQuery());

        // The rowset info computed at planning, possibly null, is passed to the provider as it is.
        arguments.setCalculatedRowsetInfo(this.getCalculatedRowsetInfo());

        try {

            // make the promoted datasets available to Flint before running the query
            tryToPrepareFlintDatasets(subContext);

            // Both the promotion step and the query run inside the try, so if either fails, the
            // child context is still popped in finally.
            result = provider.query(subContext, arguments);
        }
        catch (XQEException e)
        {
            // A checked XQEException is wrapped in an XQERuntimeException; runtime exceptions pass
            // through unwrapped.
            throw new XQERuntimeException(e);
        }
        finally
        {
            execEnv.popDataContext(subContext);
        }

        // The caller's context also gets the stats flag, but only after a successful query,
        // because a thrown exception skips this line.
        context.setProperty(Governors.AllGovernors.IS_STATS_QUERY.getKey(), 
                this.isStatsQuery());

        // The provider's rows are wrapped together with the vectorization context and this node's
        // id, so downstream consumers see one result type.
        return new TabularHybridResultSet(context, vContext, result, getId());
    }
    
    /**
     * Delegates to executeImpl, so this path is timed and runs the same steps.
     */
    @Override
    public IValue getJDBCTabularResultSet( XDataContext context )
    {
        return executeImpl( context );
    }

    /**
     * Instance form: looks parameters up in the execution context, uses this node's data source
     * and parameter infos, and throws when a parameter is missing.
     */
    private String substituteParameterValuesInSqlText(XDataContext context,
                                                      String sqlTextToExecute,
                                                      List<ParameterInSQL> arrayParamInSQL)
    {
        return substituteParameterValuesInSqlText(context, sqlTextToExecute, null,
                this.dataSource, this.paramInfoListForSubstitution,
                arrayParamInSQL, true);
    }

    /**
     * Form for callers that hold only a Parameters map; because the context is null, the
     * parameters argument is used for every lookup.
     */
    public static String substituteParameterValuesInSqlText(String sqlTextToExecute,
                                                     Parameters parameters,
                                                     IDataSource dataSource,
                                                     ArrayList<ParameterInfo> paramInfoListForSubstitution,
                                                     List<ParameterInSQL> arrayParamInSQL,
                                                     boolean throwIfMissing)
    {
        return substituteParameterValuesInSqlText(null, sqlTextToExecute, parameters, dataSource,
                paramInfoListForSubstitution, arrayParamInSQL, throwIfMissing);
    }

    /**
     * Rebuilds the SQL by copying the text between markers and appending each parameter's value
     * literal in place of its marker. arrayParamInSQL must be in ascending position order, as
     * parseSqlForParameters produces it, because startIdx only moves forward. When context is
     * non-null it is used and parameters may be null.
     */
    public static String substituteParameterValuesInSqlText(XDataContext context,
                                                     String sqlTextToExecute,
                                                     Parameters parameters,
                                                     IDataSource dataSource,
                                                     ArrayList<ParameterInfo> paramInfoListForSubstitution,
                                                     List<ParameterInSQL> arrayParamInSQL,
                                                     boolean throwIfMissing)
    {
        // The buffer is sized to the input length only as a starting capacity; literals can make
        // the result longer or shorter.
        StringBuilder buf = new StringBuilder( sqlTextToExecute.length());
        int startIdx = 0;
        for (int j = 0; j < arrayParamInSQL.size(); j++)
        {
            ParameterInSQL paramInSQL = arrayParamInSQL.get(j);

            int paramIdx = paramInSQL.getPosition();
            // Copies the text from the end of the previous marker up to this one. For example, for
            // a = :p: and b with the marker at index 4, it copies "a = " and sets startIdx to 4 +
            // 3 = 7.
            buf.append(sqlTextToExecute.substring(startIdx, paramIdx));
            String curParamName = paramInSQL.getName();
            startIdx = paramIdx + generateSQLParameterMarkerString(curParamName).length();
            ParameterInfo paramInfo = null;

            // The prefix and suffix come from the first parameter info with the same name; when no
            // info matches, both stay empty.
            if (paramInfoListForSubstitution != null)
            {
                for (ParameterInfo info: paramInfoListForSubstitution)
                {
                    if (info.getName().equals(curParamName))
                    {
                        paramInfo = info;
                        break;
                    }
                }
            }

            Parameter parameter;
            if (context != null)
            {
                parameter = context.getParameter(curParamName);
            }
            else
            {
                parameter = parameters.getParameter(curParamName);
            }
            if (parameter == null)
            {
                // With throwIfMissing false, one missing parameter makes the method return the
                // input text unchanged, discarding any substitutions already made in buf.
                if (throwIfMissing)
                {
                    throwInternalErrorXSqlParamDoesNotExist(curParamName);
                }
                else
                {
                    return sqlTextToExecute;
                }
            }
            ParameterValues paramValues = parameter.getParameterValueItems();
            String preFix = "";
            String sufFix = "";
            if (paramInfo != null)
            {
                preFix = paramInfo.getValuePrefix();
                sufFix = paramInfo.getValueSuffix();
            }

            // The literal is formatted with the prefix, suffix and data source capabilities. An
            // empty result leads to the range handling below.
            String valueLiteral = paramValues.getValueLiteral(preFix, sufFix, dataSource.getCapabilities());
            if (valueLiteral.length() > 0)
            {
                buf.append(valueLiteral);
            }
            else
            {
                // Only the first value item is examined, so a range is recognised only when it is
                // the first item.
                ParameterValueItem paramValueItem = paramValues.get(0);
                // A bounded range fills two consecutive markers: the first gets the start literal
                // and the next marker in the list gets the end literal. For example, x BETWEEN :r:
                // AND :r: becomes x BETWEEN, the start literal, AND, then the end literal, with
                // the text between the markers copied unchanged.
                if (paramValueItem instanceof BoundedRangeParameterValueItem)
                {
                    String startLiteral = ((BoundedRangeParameterValueItem) paramValueItem).getStartValueLiteral(preFix, sufFix, dataSource.getCapabilities());
                    String endLiteral = ((BoundedRangeParameterValueItem) paramValueItem).getEndValueLiteral(preFix, sufFix, dataSource.getCapabilities());

                    buf.append(startLiteral);

                    j++;
                    paramInSQL = arrayParamInSQL.get(j);
                    paramIdx = paramInSQL.getPosition();
                    buf.append(sqlTextToExecute.substring(startIdx, paramIdx));
                    // The skip past the second marker is the name length plus its two colons; for
                    // r that is 1 + 2 = 3.
                    startIdx = paramIdx + curParamName.length() + 2;
                    buf.append(endLiteral);
                }
            }
        }
        // Appends everything after the last marker; with no markers, the whole text is copied.
        buf.append(sqlTextToExecute.substring(startIdx));
        return buf.toString();
    }
    
    /**
     * Never returns normally, so code after a call can treat the parameter as present.
     */
    private static void throwInternalErrorXSqlParamDoesNotExist(String paramName)
    {
        throw new XQERuntimeException(
            XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
            "XSql - parameter " + paramName + " doesn't exist."
        );
    }

    /**
     * Builds the marker text for a name and doubles each colon inside it: p gives :p: and a:b
     * gives :a::b:.
     */
    private static String generateSQLParameterMarkerString(String name) {
        return String.format( ":%s:", name.replace( ":", "::" ) );
    }

    /**
     * Rewrites comparisons against a master-detail parameter that has no value into a null test.
     * The test comes from the parameter's values and the data source capabilities. Only an
     * operator followed by exactly one space and the marker is recognised, as in col = :p: or col
     * IN :p:.
     */
    private String handleIsNullValueForMasterDetailParameter(String sqlTextToExecute,
                                      String paramName, Parameter parameter)
    {
        String formattedValueString = null;
        String paramMarker = generateSQLParameterMarkerString(paramName);
        String spaceParamMarker = " " + paramMarker;

        // ERROR CHECK: Make sure the parameter (master parameter) is not being used with ">" operator or "<" operator or ">=" or "<="
        // if it's used with one of these operators, error should be thrown
        String[] unsupportedOperators = {">", "<", ">=", "<="};
        // The <> form is removed from a scratch copy first, because "<> :p:" contains "> :p:" and
        // would otherwise trip the > check. The replacements below still run on the original text.
        String textWithoutNotEqual = sqlTextToExecute.replace("<>" + spaceParamMarker, "");
        for (String op : unsupportedOperators)
        {
            String paramMarkerIsNull = op + spaceParamMarker;
            if (textWithoutNotEqual.contains(paramMarkerIsNull))
            {
                throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidNullValueComparison, op);
            }
        }

        boolean foundOperator = false;

        String[] supportedOperators =  {"=", "<>", "IN"};
        // The null pattern is computed once and used for all three supported operators.
        formattedValueString = parameter.getParameterValueItems().getIsNullPattern(dataSource.getCapabilities());
        // Each supported operator with the marker behind it is replaced as a whole, operator
        // included, by the null pattern. Several different operators can all be replaced in one
        // text, and every occurrence of each is replaced.
        for (String type : supportedOperators)
        {
            String paramMarkerIsNull = type + spaceParamMarker;
            if (sqlTextToExecute.contains(paramMarkerIsNull))
            {
                foundOperator = true;

                sqlTextToExecute = sqlTextToExecute.replace(paramMarkerIsNull, formattedValueString);
            }
        }
        if (!foundOperator)
        {
            // no supported operator in front of the marker, so replace the marker itself with a null literal
            formattedValueString = "null";
            sqlTextToExecute = sqlTextToExecute.replace(paramMarker, formattedValueString);
        }
        return sqlTextToExecute;
    }

    /**
     * Returns the parameter whose marker body starts at loc, just after the opening colon, or null
     * if none does. The first pass matches a name written as it is and followed by the closing
     * colon, but rejects pn followed by ::: because that text encodes the longer name pn plus a
     * colon; for example, the name p: is written :p:::. The second pass matches names whose colons
     * are doubled, such as a:b at a::b:. In each pass the first match in list order wins.
     */
    private static String findNameAtLocation(String text, int loc, ArrayList<String> pnames)
    {
        for (int i=0; i<pnames.size(); i++)
        {
            String pn = pnames.get(i);
            if (text.startsWith(pn, loc) &&
                    (text.startsWith(pn + ':', loc)) &&
                    (!text.startsWith(pn + "::" + ':', loc)) )
            {
                return pn;
            }
        }
        for (int i=0; i<pnames.size(); i++)
        {
            String pn = pnames.get(i);
            String pnDc = pn.replace(Character.toString( COLON ), DOUBLE_COLON) + COLON;
            if (text.startsWith(pnDc, loc) &&
                    (!text.startsWith(pnDc + DOUBLE_COLON, loc)) )
            {
                return pn;
            }
        }
        return null;
    }


    /*
     * This code parses out all the parameter name substitution variables inside of the sql statement.
     * A parameter name should be contained inside of two ":"
     * Any ":" will be escaped with another ":"
     * Quoted text and comments are skipped.
     */
    public static List<ParameterInSQL> parseSqlForParameters (String sqlTextToExecute, ArrayList<String> pnames)
    {
        // Returns markers in ascending position order. Each entry holds the name and the index of
        // its opening colon, which substituteParameterValuesInSqlText uses as its cut point.
        List<ParameterInSQL> arrayParamInSQL = new ArrayList<ParameterInSQL> ();
        int len = sqlTextToExecute.length();
        char curChar;
        char lookahead = 0;
        for(int i =0; i<len; i++)
        {
            curChar = sqlTextToExecute.charAt(i);
            switch(curChar)
            {
                // Quoted strings and quoted identifiers are skipped up to the next matching quote,
                // so :p: inside 'x:p:y' is not a marker. A doubled quote inside a string ends one
                // skip and starts another, which leaves the scan in the right place.
                case SINGLE_QUOTE:
                case DOUBLE_QUOTE:
                    char quoteChar = curChar;

                    do
                    {
                        i++;
                    }while(sqlTextToExecute.charAt(i) != quoteChar);

                    break;
                // Two hyphens start a comment that runs to the newline or the end of the text. A
                // single hyphen steps back, so the next character, such as the digit in -5, is
                // scanned normally.
                case HYPHEN:
                    i++;
                    lookahead = sqlTextToExecute.charAt(i);
                    if(lookahead == HYPHEN) //inline comment
                    {
                        do
                        {
                            i++;
                        }while(i < len && sqlTextToExecute.charAt(i) != NEWLINE);
                    }
                    else //this might be in front of a number
                    {
                        i--;
                    }
                    break;
                case SLASH:
                    i++;
                    lookahead = sqlTextToExecute.charAt(i);
                    if(lookahead == ASTERISK)
                    {
                        // skip the block comment up to its closing "*/"
                        do
                        {
                            i++;
                            lookahead = (i + 1 < len) ? sqlTextToExecute.charAt(i + 1) : 0;
                        }while(i < len  && !(sqlTextToExecute.charAt(i) == ASTERISK && lookahead == SLASH));
                        i++;
                    }
                    else
                    {
                        i--;
                    }
                    break;

                // A colon opens a marker only when a name from pnames follows it; any other colon
                // stays as ordinary text and scanning continues.
                case COLON:
                    int start = i;
                    boolean checkViaParameterNames = true;

                    if (checkViaParameterNames)
                    {
                        String foundName = findNameAtLocation(sqlTextToExecute, start + 1, pnames);
                        if (foundName != null)
                        {
                            i = i + 2 + foundName.length();
                            // The position recorded is that of the opening colon, start, not that
                            // of the name.
                            ParameterInSQL paramInSQL = new ParameterInSQL (foundName, start);
                            arrayParamInSQL.add(paramInSQL);
                        }
                    }
                    else
                    {
                        /*
                        * The parser will go through the SQL statement keeping track of :'s.
                        * If it encounters >1 colon in a row the colons will be dropped in pairs
                        * and remaining will follow the rule.
                        * Example, this::::a: : would be-
                        *  this::a:
                        */

                        boolean doneParsingParamName = false;
                        i++;
                        while(!doneParsingParamName)
                        {
                            if(sqlTextToExecute.charAt(i) == COLON)
                            {
                                if((sqlTextToExecute.length()>i+1) && sqlTextToExecute.charAt(i+1) == COLON)
                                {
                                    i += 2;
                                }
                                else
                                {
                                    doneParsingParamName = true;
                                }
                            }
                            else
                            {
                                i++;
                            }
                        }

                        String paramName = sqlTextToExecute.substring(start+1, i);
                        paramName = paramName.replace(DOUBLE_COLON, Character.toString(COLON));
                        ParameterInSQL paramInSQL = new ParameterInSQL (paramName, start);
                        arrayParamInSQL.add(paramInSQL);
                    }
                    break;
            }
        }
        return arrayParamInSQL;
    }
    
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XFLINTSQL;
    }

    /**
     * Display form of the statement: the comment text, a CRLF, then the SQL. Execution sends
     * sqlText alone and passes the comment separately through setSQLComment.
     */
    public String getSqlText()
    {
        if(sqlCommentText != null)
        {
        	StringBuilder sql = new StringBuilder();
        	sql.append(sqlCommentText);
        	sql.append("\r\n");
        	sql.append(sqlText);
        	return sql.toString();
        }
        else
        {
        	return sqlText;
        }
    }

    public void setSqlText (String theSqlText)
    {
        this.sqlText = theSqlText;
    }

    public String getCommentText()
    {
        return sqlCommentText;
    }

    public void setCommentText (String theSqlCommentText)
    {
        this.sqlCommentText = theSqlCommentText;
    }

    public void setColumnNames(List<String> cNames)
    {
        this.columnNames = cNames;
    }

    public IDataSource getDataSource()
    {
        return dataSource;
    }

    public void setDataSource (IDataSource theDataSource)
    {
        this.dataSource = theDataSource;
    }

    public void setParamInfoListForSubstitution (ArrayList<ParameterInfo> theParamInfoList)
    {
        this.paramInfoListForSubstitution = theParamInfoList;
    }

    public List<ParameterInfo> getParamInfoListForSubstitution()
    {
        return this.paramInfoListForSubstitution;
    }

    public void setUpdateSubject (boolean isUpdateSubject)
    {
        this.updateSubject = isUpdateSubject;
    }

    public boolean isUpdateSubject()
    {
        return this.updateSubject;
    }

    public String getDBQueryPlan() {
        return this.dbPlan;
    }
    
    public void setDBQueryPlan (String plan) {
        this.dbPlan = plan;
    }
    
    /**
     * Returns -1 whatever the node's state.
     */
    @Override
    public int isValidPlannedQuery()
    {
        return -1;
    }

    public void setCacheable (boolean cacheable)
    {
        this.isCacheable = cacheable;
    }

    public boolean isCacheable()
    {
        return this.isCacheable;
    }

    public SQLQueryNode getSQLAst()
    {
        return this.sqlAst;
    }

    public void setSQLAst (SQLQueryNode ast)
    {
        this.sqlAst = ast;
    }
    
    /**
     * Returns the display form, with the comment text included when one is set.
     */
    @Override
    public String getQueryText() 
    {
        return getSqlText();
    }
    
    /**
     * Writes the data source attributes, the base node's info, the vectorization context, and then
     * the SQL text, columns, parameters and database plan as child elements. dataSource must be
     * set, because its name and type are read without a null check. Optional parts appear only
     * when present: the schema from metadata, columns when set, parameters when the list is
     * non-empty, and useParameterizedSQL only when true.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // The id generator is fetched up front, but an id is drawn from it only when a database
        // plan is written.
        XQEIDGenerator nodeIDGenerator = getPlanningEnvironment().getNodeFactory().getNodeIdGenerator();
        trace.attribute(ATTRIBUTE_DATASOURCE, this.dataSource.getName());
        trace.attribute(ATTRIBUTE_CMDATASOURCE, this.dataSource.getCMDataSourceName());
        trace.attribute(ATTRIBUTE_DBTYPE, this.dataSource.getType().toString());
        String schema = (String)dataSource.getMetadataProperties().get("schema");
        if (schema != null)
        {
            trace.attribute(ATTRIBUTE_SCHEMA, schema);
        }
        trace.attribute(ATTRIBUTE_ISCACHEABLE, this.isCacheable);
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
        //vectorization context info
		if(vContext != null)
		{
			vContext.dumpInfo(trace);
		}
        
        
        trace.beginElement(ELEMENT_SQLTEXT, -1);
        // The raw sqlText is traced, without the comment text.
        trace.data(this.sqlText);
        trace.endElement();
        
        if (this.columnNames != null)
        {
            trace.beginElement(ELEMENT_SQLCOLUMNS, -1);
            for(String cName : this.columnNames)
            {
                trace.beginElement(ELEMENT_SQLCOLUMN, -1);
                trace.attribute(ATTRIBUTE_NAME, cName);
                trace.endElement();
            }
            trace.endElement();
        }
        if (this.paramInfoListForSubstitution != null && this.paramInfoListForSubstitution.size() != 0)
        {
            trace.beginElement(ELEMENT_PARAMETERS, -1);
            for (ParameterInfo p : this.paramInfoListForSubstitution)
            {
                trace.beginElement(ELEMENT_PARAMETER, -1);
                trace.attribute(ATTRIBUTE_NAME, p.getName());
                // An empty prefix or suffix is left out of the trace, so absence and an empty
                // value look the same.
                if (p.getValuePrefix().length() > 0)
                {
                    trace.attribute(ATTRIBUTE_PREFIX, p.getValuePrefix());
                }
                if (p.getValueSuffix().length() > 0)
                {
                    trace.attribute(ATTRIBUTE_SUFFIX, p.getValueSuffix());
                }
                if (p.getUseParameterizedSQL())
                {
                    trace.attribute(ATTRIBUTE_USEPARAMETERIZEDSQL, STRING_VALUE_TRUE);
                }
                trace.endElement();
            }
            trace.endElement();
        }
        if (this.dbPlan != null)
        {
            trace.beginElement(ELEMENT_DBQUERYPLAN, nodeIDGenerator.getNextID());
            trace.xml(this.dbPlan);
            trace.endElement();
        }
    }
    
    /**
     * Builds the node from a plan XML element. The update and isCacheable attributes are parsed
     * with Boolean.valueOf, so any text other than a case-insensitive true gives false. The data
     * source is found or created from its name, schema and CM name.
     */
    @Override
    public void capture(PlanningEnvironment env,
                        Element  inputNode)
    {
        env.getExecutionEnvironment();
        Attribute attribute = inputNode.attribute( ATTRIBUTE_UPDATE );
        if (attribute != null)
        {
            setUpdateSubject(Boolean.valueOf(attribute.getText()));
        }
        String dataSourceName = inputNode.attributeValue(ATTRIBUTE_DATASOURCE);
        String cmName = inputNode.attributeValue(ATTRIBUTE_CMDATASOURCE);
        String schema = inputNode.attributeValue(ATTRIBUTE_SCHEMA);

        IDataSource ds = SQLBinderUtil.findOrCreateDataSource(env, null, dataSourceName, null,
                schema, cmName);
        setDataSource(ds);

        attribute = inputNode.attribute( ATTRIBUTE_ISCACHEABLE );
        if (attribute != null)
        {
            setCacheable(Boolean.valueOf(attribute.getText()));
        }

        @SuppressWarnings("unchecked")
        List<Element> children = inputNode.elements();
        // The element must have at least one child: the first child, whatever its name, supplies
        // the SQL text, and an empty child list makes get(0) throw IndexOutOfBoundsException.
        Element child = children.get(0);
        setSqlText(child.getStringValue());

        Attribute nodeIdAttribute = inputNode.attribute ("id");
        if(nodeIdAttribute != null)
        {
            // An id attribute must be a decimal integer; otherwise parseInt throws
            // NumberFormatException.
            setNodeId(Integer.parseInt(nodeIdAttribute.getValue()));
        }

        for(Element e : children)
        {

            String qName = e.getName();
            
            // Each Parameters child starts a fresh list, so with several the last one wins.
            // Without one, the list keeps its earlier value, which is null on a new node.
            if(qName.equals( ELEMENT_PARAMETERS))
            {
                paramInfoListForSubstitution = new ArrayList<ParameterInfo> ();
                @SuppressWarnings("unchecked")
                List<Element> parms = e.elements();
                for (Element pe : parms)
                {
                    // Each Parameter element's name attribute becomes the name matched against
                    // markers in the SQL text.
                    ParameterInfo pInfo = new ParameterInfo (pe.attributeValue (ATTRIBUTE_NAME));
                    String t = pe.attributeValue(ATTRIBUTE_PREFIX);
                    if (t != null)
                    {
                        pInfo.setValuePrefix(t);
                    }
                    t = pe.attributeValue(ATTRIBUTE_SUFFIX);
                    if (t != null)
                        pInfo.setValueSuffix(t);
                    t = pe.attributeValue(ATTRIBUTE_USEPARAMETERIZEDSQL);
                    if (t != null)
                        pInfo.setUseParameterizedSQL(STRING_VALUE_TRUE.equals(t)?true:false);

                    paramInfoListForSubstitution.add(pInfo);
                }
            }
        }
    }

    public void setCalculatedRowsetInfo(IRowsetInfo theCalculatedRowsetInfo)
    {
        this.calculatedRowsetInfo = theCalculatedRowsetInfo;
    }

    public IRowsetInfo getCalculatedRowsetInfo()
    {
        return this.calculatedRowsetInfo;
    }

    public void addDetailQueryFilterName(String parameterName)
    {
        this.detailQueryFilterName.add(parameterName);
    }

    public List<String> getDetailQueryFilterName()
    {
        return this.detailQueryFilterName;
    }

    /*
     * The code below is just to satisfy interface
     * implementations.
     * */
    @Override
    public void open(XDataContext context, IRowsetInfo rowsetInfo) {
    }

    @Override
    public void close(XDataContext context) {
    }

    @Override
    public IDataType getDataType() {
        return null;
    }

    @Override
    public IDataType getDataType(IRowsetInfo rowsetInfo, int index) {
        return null;
    }

    @Override
    public String getName(IRowsetInfo rowsetInfo, int index) {
        return null;
    }

    /**
     * Replaces the markers of every parameter in the given map with literal values, without an
     * execution context. It returns sqlText unchanged when dataSource is null, when no marker is
     * found, or when a found parameter cannot be looked up, because throwIfMissing is false.
     */
    public String substituteParameterInNativeSQLWithLiteral(Parameters parameters)
    {
        String nativeSQL = this.sqlText;
        if (this.dataSource != null)
        {
            ArrayList<String> pnames = new ArrayList<String>();
            pnames.addAll(parameters.keySet());
            List<ParameterInSQL> arrayParamInSQL = XFlintSql.parseSqlForParameters(nativeSQL, pnames);

            if (!arrayParamInSQL.isEmpty())
                nativeSQL = XFlintSql.substituteParameterValuesInSqlText(nativeSQL, parameters, this.dataSource, this.paramInfoListForSubstitution, arrayParamInSQL, false);
        }
        return nativeSQL;
    }

    public String getQuerySpecificationSQL()
    {
        return this.querySpecificationSQL;
    }

    public void setQuerySpecificationSQL(String pQuerySpecificationSQL)
    {
        this.querySpecificationSQL = pQuerySpecificationSQL;
    }

    @Override
    public SQLSortKey.NullOrdering[] getNullOrdering()
    {
        return nullOrdering;
    }

    public void setNullOrdering(SQLSortKey.NullOrdering[] nullValueOrdering)
    {
        this.nullOrdering = nullValueOrdering;
    }

    /**
     * The stored-procedure fields are written only when set. The two flags are written every time,
     * boxed as Boolean, and restoreAttributeProperty casts them back.
     */
    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx)
    {
        super.persistAttributeProperties(ctx);

        if (spName != null)
            ctx.property(ATTRIBUTE_SP_NAME, spName);
        if (spSchema != null)
            ctx.property(ATTRIBUTE_SP_SCHEMA, spSchema);
        if (spCatalog != null)
            ctx.property(ATTRIBUTE_SP_CATALOG, spCatalog);

        ctx.property(ATTRIBUTE_UPDATE_SUBJECT, Boolean.valueOf(updateSubject));
        ctx.property(ATTRIBUTE_IS_CACHEABLE, Boolean.valueOf(isCacheable));
    }

    /**
     * Each non-null field is saved under its key, and restoreElementProperty must use the same
     * key. A field survives persistence only if it is written here or in
     * persistAttributeProperties and read back in the matching restore method.
     */
    @Override
    protected void persistElementProperties(XQEPersistContext ctx)
    {
        super.persistElementProperties(ctx);
        if (paramInfoListForSubstitution != null)
            ctx.elementProperty(ELEMENT_PARAM_INFO_LIST_FOR_SUBSTITUTION, paramInfoListForSubstitution);
        if (dataSource != null)
            ctx.elementProperty(ELEMENT_DATASOURCE, dataSource);
        if (sqlText != null)
            ctx.elementProperty(ELEMENT_SQL_TEXT, sqlText);
        if (sqlCommentText != null)
            ctx.elementProperty(ELEMENT_SQL_COMMENT_TEXT, sqlCommentText);
        if (sqlAst != null)
            ctx.elementProperty(ELEMENT_SQL_AST, sqlAst);
        if (columnNames != null)
            ctx.elementProperty(ELEMENT_COLUMN_NAMES, columnNames);
        if (dbPlan != null)
            ctx.elementProperty(ELEMENT_DB_PLAN, dbPlan);
        if (calculatedRowsetInfo != null)
            ctx.elementProperty(ELEMENT_CALCULATED_ROWSET_INFO, calculatedRowsetInfo);
        if (detailQueryFilterName != null)
            ctx.elementProperty(ELEMENT_DETAIL_QUERY_FILTER_NAME, detailQueryFilterName);
        if (querySpecificationSQL != null)
            ctx.elementProperty(ELEMENT_QUERY_SPECIFICATION_SQL, querySpecificationSQL);
        if (nullOrdering != null)
            ctx.elementProperty(ELEMENT_NULL_ORDERING, nullOrdering);
    }

    /**
     * Reads back the attributes written by persistAttributeProperties. The two flags are cast to
     * Boolean, so the restore context must yield Boolean values for them. Any other name is passed
     * to the superclass.
     */
    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode)
    {
        Object val;
        String attname = att.getName();
        if (attname.equals(ATTRIBUTE_SP_NAME))
        {
            val = ctx.attributeValue(att);
            spName = (String) val;
        }
        else if (attname.equals(ATTRIBUTE_SP_SCHEMA))
        {
            val = ctx.attributeValue(att);
            spSchema = (String) val;
        }
        else if (attname.equals(ATTRIBUTE_SP_CATALOG))
        {
            val = ctx.attributeValue(att);
            spCatalog = (String) val;
        }
        else if (attname.equals(ATTRIBUTE_UPDATE_SUBJECT))
        {
            val = ctx.attributeValue(att);
            updateSubject = ((Boolean) val).booleanValue();
        }
        else if (attname.equals(ATTRIBUTE_IS_CACHEABLE))
        {
            val = ctx.attributeValue(att);
            isCacheable = ((Boolean) val).booleanValue();
        }
        else
        {
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }

    /**
     * Dispatches on the element's pname attribute, which must be present because equals is called
     * on it. Values are cast to the field types, and unknown names go to the superclass.
     */
    @Override
     protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
    {
        Object val;

        String  pname = node.attributeValue("pname");

        if (pname.equals(ELEMENT_PARAM_INFO_LIST_FOR_SUBSTITUTION)) {
            val = ctx.elementValue(node);
            paramInfoListForSubstitution = (ArrayList) val;
        }
        else if (pname.equals(ELEMENT_DATASOURCE)) {
            val = ctx.elementValue(node);
            dataSource = (IDataSource) val;
        }
        else if (pname.equals(ELEMENT_SQL_TEXT)) {
            val = ctx.elementValue(node);
            sqlText = (String) val;
        }
        else if (pname.equals(ELEMENT_SQL_COMMENT_TEXT)) {
            val = ctx.elementValue(node);
            sqlCommentText = (String) val;
        }
        else if (pname.equals(ELEMENT_SQL_AST)) {
            val = ctx.elementValue(node);
            sqlAst = (SQLQueryNode) val;
        }
        else if (pname.equals(ELEMENT_COLUMN_NAMES)) {
            val = ctx.elementValue(node);
            columnNames = (List) val;
        }
        else if (pname.equals(ELEMENT_DB_PLAN)) {
            val = ctx.elementValue(node);
            dbPlan = (String) val;
        }
        else if (pname.equals(ELEMENT_CALCULATED_ROWSET_INFO)) {
            val = ctx.elementValue(node);
            calculatedRowsetInfo = (IRowsetInfo) val;
        }
        else if (pname.equals(ELEMENT_DETAIL_QUERY_FILTER_NAME)) {
            val = ctx.elementValue(node);
            detailQueryFilterName = (ArrayList<String>) val;
        }
        else if (pname.equals(ELEMENT_QUERY_SPECIFICATION_SQL)) {
            val = ctx.elementValue(node);
            querySpecificationSQL = (String) val;
        }
        else if (pname.equals(ELEMENT_NULL_ORDERING)) {
            val = ctx.elementValue(node);
            nullOrdering = (SQLSortKey.NullOrdering[]) val;
        }
        else {
            super.restoreElementProperty( ctx, node, inputNode );
            return;
        }
    }
    
    @Override
    public XVectorContext getVectorizationContext() 
    {
        return this.vContext;
    }

    public Double getSamplingPercent()
    {
        return this.samplingPercentage;
    }

    public void setSamplingPercent(Double percent)
    {
        this.samplingPercentage = percent;
    }

    public Integer getSamplingSeed()
    {
        return this.samplingSeed;
    }

    public void setSamplingSeed(Integer seed)
    {
        this.samplingSeed = seed;
    }

    public void setIsStatsQuery(boolean value)
    {
        isStatsQuery = value;
    }

    public boolean isStatsQuery()
    {
        return isStatsQuery;
    }


    /**
     * Replaces the list by reference, so the caller's list is the one read on every later
     * execution.
     */
    public void setPromotedDatasources(List<Pair<String, IDataSource>> dataSources) {
        this.promotedDataSources = dataSources;
    }

    // Promotes each promoted data source to a Flint dataset; fails if a data source
    // is still on the PARQUET interface after the promotion attempt.
    private void tryToPrepareFlintDatasets(XDataContext context) {
        for (Pair<String, IDataSource> promotedDataSource : this.promotedDataSources) {
            // A new data source object is built for each pair on every call. It is named by the
            // pair key and set to the PARQUET interface before promotion is attempted.
            MoserDataSource mDS = new MoserDataSource(1L, promotedDataSource.getKey());
            mDS.setCMDataSource(mDS.getName());
            mDS.setInterface("PARQUET");

            // Metadata is copied into a new map so that removing fallbackConnectionString below
            // leaves the source data source's own metadata unchanged.
            Map<String, Object> properties =  new HashMap<String, Object>();
            for (Map.Entry<String, Object> entry : promotedDataSource.getValue().getMetadataProperties().entrySet()) {
                properties.put(entry.getKey(), entry.getValue());
            }
            String pqVersion = (String) properties.get("version");
            String logicalName = (String) properties.get("dsLogicalName");
            // The fallback connection string moves to the connectionString key; if it is absent,
            // connectionString is set to null.
            String pqConnectionString = (String) properties.remove("fallbackConnectionString");
            properties.put("connectionString", pqConnectionString);

            // Passes the current time and the version and logical name from the metadata. The
            // outcome is judged by mDS's interface afterwards, not by anything the call returns.
            MoserModuleUtil.tryToPromoteDSForFlint(mDS, properties, context.getEnvironment(), LocalDateTime.now(), pqVersion, false, logicalName, true);

            if ("PARQUET".equals(mDS.getInterface())) {
                // Flint promotion failed, so report the dataset that could not be prepared.
                String ftDatasetName = FlintUtils.generateFlintDatasetName(mDS.getName(), logicalName);
                throw new XQERuntimeException(XQEMessageKeys.FLT_ComputeServicePrepareDatasetFailure, ftDatasetName);
            }

        }
    }
}
