package com.ibm.bi.qs.xqe.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.Nag;
import com.norbevia.xqe.query.engine.NagDMRSubquery;
import com.norbevia.xqe.query.engine.NagSubquery;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.ResponseMessageFolder;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.IXDataSource;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.bibushandler.XQENodeSerializer;
import com.ibm.bi.qs.model.api.QueryFeedback;
import com.ibm.bi.qs.model.api.QueryFeedbackMode;
import com.ibm.bi.qs.model.api.data.common.generated.ParameterFeedbackInfo;
import com.ibm.bi.qs.service.ServletRequestContext;
import com.ibm.bi.qs.xqe.util.ParameterUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;
import org.apache.commons.lang3.ArrayUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Wraps query feedback requested and returned by XQE.
 *
 */
public class QueryFeedbackWrapper {

    /* Constants */
    final static public String QUERY_FEEDBACK_KEY = "queryFeedback";
    final static public String PROPERTY_KEY = "property";
    final static public String NAME_KEY = "name";
    final static public String NATIVE_SQL = "nativeSQL";
    final static public String EMPTY_STR = "";
    final static public String NEWLINE = "\r\n";
    final static public String METADATA_RETRIEVAL_TIME_KEY = "metadataRetrievalTime";
    final static public String REQUEST_MARSHALLING_TIME_KEY = "requestMarshallingTime";
    final static public String PLANNING_TIME_KEY = "planningTime";
    final static public String EXECUTION_TIME_KEY = "executionTime";
    final static public String RESULT_MARSHALLING_TIME = "resultMarshallingTime";
    final static public String TOTAL_KEY = "total";
    final static public String EDGE_KEY = "edge";
    final static public String ROWSETS_KEY = "rowsets";
    
    final private static long ONE_MILLISECOND_IN_NS = TimeUnit.MILLISECONDS.toNanos( 1 );
    final static public NumberFormat NUMBER_FORMATTER = NumberFormat.getInstance(Locale.US);

    /** The Query Feedback properties */
    final private QueryFeedback[] qfbProperties;

    /** Maximum severity level for messages to return */
    private int severityLevel;
    
    /** Validate or Execute */
    private QueryFeedbackMode qfbMode;
    
    /** Request locale */
    private String locale = null;
    
    /** Missing member messages */
    final private List< ResponseMessage > missingMembersMessages = new ArrayList< ResponseMessage >();
    
    /** Nag messages */
    final private List< ResponseMessage > nagMessages = new ArrayList< ResponseMessage >();
    
    /** Norbevia SQL or Norbevia MDX messages */
    final private List< ResponseMessage > cogSQLMDXMessages = new ArrayList<ResponseMessage>();
    
    /** Native SQL or Native MDX messages */
    final private List< ResponseMessage > nativeSQLMDXMessages = new ArrayList<ResponseMessage>();
    
    /** Column Info */
    final private Map< String, List< RowsetColumnInfo > > edgeColumnInfo = new LinkedHashMap< String, List< RowsetColumnInfo > >();

    /* Request processing time */
    private long metadataRetrievalTime = 0L;
    private long requestMarshallingTime = 0L;
    private long planningTime = 0L;
    private long executionTime = 0L;
    private long resultMarshallingTime = 0L;
    
    /** Used parameters */
    private List<ParameterFeedbackInfo> usedParams = new ArrayList<ParameterFeedbackInfo>();
	
    /**
     * Constructor extracting the query feedback property.
     * @param qfbValue query feedback property value
     */
    public QueryFeedbackWrapper( String qfbValue ) {
        // An empty array from the decomposition means no feedback was requested, and every augment
        // and capture step then does nothing.
        qfbProperties = QueryFeedback.decomposeQFBQueryStringPropertyValue(qfbValue);
        // set default severity
        severityLevel = qfbProperties.length > 0 ? 3 : -1;
        // set default mode
        qfbMode = QueryFeedbackMode.EXECUTE;
    }
    
    /**
     * Indicates if any Query Feedback property has been requested.
     * @return indicates if a property has been requested
     */
    public boolean requestedFeedback() {
        return qfbProperties.length > 0;
    }
    
    /**
     * Indicates if column list feedback has been requested.
     * @return true if column list feedback has been requested, false otherwise
     */
    public boolean requestedColumnInfo() {
        return ArrayUtils.contains( qfbProperties, QueryFeedback.COLUMN_LIST );
    }
    
    /**
     * Indicates if used parameters feedback has been requested.
     * @return true if used parameters feedback has been requested, false otherwise
     */
    public boolean requestedUsedParams() {
        return ArrayUtils.contains( qfbProperties, QueryFeedback.USED_PARAMS );
    }
    
    /**
     * Set the severity level.
     * @param lvl severity level. "error", "warning", "keyTransformation" or "information"
     */
    public void setSeverityLevel( final String lvl ) {
        if ( "error".equalsIgnoreCase( lvl ) ) {
            severityLevel = 0;
        } else if ( "warning".equalsIgnoreCase( lvl ) ) {
            severityLevel = 1;
        } else if ( "keyTransformation".equalsIgnoreCase( lvl ) ) {
            severityLevel = 2;
        } else {
            // Any unrecognised or null value falls back to 3, which returns all severities.
            severityLevel = 3;
        }
    }
    
    /**
     * Get the maximum severity level to return.
     * @return severity level (0 error, 1 warning, 2 key transformation or 3 all)
     */
    public int getSeverityLevel() {
        return severityLevel;
    }
    
    /**
     * Set the query feedback mode.
     * @param mode accepted values: undefined | validate | execute
     */
    public void setQueryFeedbackMode( final String mode ) {
        // Anything other than "validate", including null, selects execute mode.
        if ( QueryFeedbackMode.VALIDATE.getValue().equalsIgnoreCase( mode ) ) {
            qfbMode = QueryFeedbackMode.VALIDATE;
        } else {
            qfbMode = QueryFeedbackMode.EXECUTE;
        }
    }

    /**
     * @return the queryFeedbackMode
     */
    public QueryFeedbackMode getQueryFeedbackMode() {
        return qfbMode;
    }
    
    public boolean isValidateMode() {
        return QueryFeedbackMode.VALIDATE == qfbMode;
    }
    
    /**
     * The value is expected in nanoseconds, like the other timers, because perfToJSON divides
     * every timer by one millisecond in ns.
     */
    public void setMetadataRetrievalTime( final long t ) {
        this.metadataRetrievalTime = t;
    }
    public void startRequestMarshalling() {
        // Each start stores a raw nanoTime, and the matching end turns it into an elapsed
        // duration. If an end is called without its start, the result is meaningless. perfToJSON
        // clamps only negative values to zero.
        requestMarshallingTime = System.nanoTime();
    }
    public void endRequestMarshalling() {
        requestMarshallingTime = System.nanoTime() - requestMarshallingTime;
    }
    public void startPlanning() {
        planningTime = System.nanoTime();
    }
    public void endPlanning() {
        planningTime = System.nanoTime() - planningTime;
    }
    public void startExecution() {
        executionTime = System.nanoTime();
    }
    public void endExecution() {
        executionTime = System.nanoTime() - executionTime;
    }
    public void startResultMarshalling() {
        resultMarshallingTime = System.nanoTime();
    }
    public void endResultMarshalling() {
        resultMarshallingTime = System.nanoTime() - resultMarshallingTime;
    }
    public void incrementResultMarshallingTime( final long t ) {
        // This adds to whatever the field holds. It is meaningful only after endResultMarshalling
        // or on its own, not between a start and an end.
        resultMarshallingTime += t;
    }

    /**
     * Adds properties query feedback requested to the query set.
     * @param reqEnv request environment
     * @param v5QuerySet query set
     */
    public void augmentV5Request( final RequestEnvironment reqEnv, final V5QuerySet v5QuerySet ) {
        
        if ( requestedFeedback() ) {

            // capture messages of all severity levels
            reqEnv.setMaxSeverityLevel( 3 );

            reqEnv.setMixedRequest(true);
            
            // query result definitions
            for ( IXQEQueryNode rawQRD : v5QuerySet.getDescendantsOfType( V5NodeTypeEnum.QUERYRESULTDEFINITION, false ) ) {
                final V5QueryResultDefinition qrd = ( V5QueryResultDefinition )rawQRD;
                for ( final QueryFeedback qfb : qfbProperties ) {
                    qrd.addQueryFeedback( qfb.getValue() );
                }
            }
        }
    }

    /**
     * Adds properties query feedback requested to the query root element.
     * @param root query root element
     */
    public void augmentV5Request( final Element root ){
        if ( requestedFeedback() ) {
            Element queryFeedback = DocumentHelper.createElement( QUERY_FEEDBACK_KEY );
            // The root-element form carries the wrapper's severity level as text, unlike the
            // query-set form.
            queryFeedback.addAttribute( "severityLevel", ResponseMessage.severityLevelToString(severityLevel) );
            for ( final QueryFeedback qfb : qfbProperties ) {
                Element property = DocumentHelper.createElement( PROPERTY_KEY );
                property.addAttribute( NAME_KEY, qfb.getValue() );
                queryFeedback.add( property );
            }
            root.add( queryFeedback );
        }
    }
    
    /**
     * @return the performance property as JSON
     * @throws JSONException JSON exception
     */
    public Object perfToJSON() throws JSONException {
        JSONObject perfObj = new OrderedJSONObject();
        
        // clamp negative values to zero
        this.metadataRetrievalTime = (this.metadataRetrievalTime > 0) ? this.metadataRetrievalTime : 0;
        this.requestMarshallingTime = (this.requestMarshallingTime > 0) ? this.requestMarshallingTime : 0;
        this.planningTime = (this.planningTime > 0) ? this.planningTime : 0;
        this.executionTime = (this.executionTime > 0) ? this.executionTime : 0;
        this.resultMarshallingTime = (this.resultMarshallingTime > 0) ? this.resultMarshallingTime : 0;
        
        // Integer division truncates to whole milliseconds, for example 2,999,999 ns gives 2. The
        // US formatter adds grouping, so 1234 ms becomes "1,234".
        final NumberFormat numberFormatter = NumberFormat.getInstance( Locale.US );
        perfObj.put( METADATA_RETRIEVAL_TIME_KEY, numberFormatter.format( this.metadataRetrievalTime / ONE_MILLISECOND_IN_NS ) );
        perfObj.put( REQUEST_MARSHALLING_TIME_KEY, numberFormatter.format( this.requestMarshallingTime / ONE_MILLISECOND_IN_NS ) );
        perfObj.put( PLANNING_TIME_KEY, numberFormatter.format( this.planningTime / ONE_MILLISECOND_IN_NS ) );
        perfObj.put( EXECUTION_TIME_KEY, numberFormatter.format( this.executionTime / ONE_MILLISECOND_IN_NS ) );
        perfObj.put( RESULT_MARSHALLING_TIME, numberFormatter.format( this.resultMarshallingTime / ONE_MILLISECOND_IN_NS ) );
        
        // The total is taken from the summed nanoseconds before truncation. It can therefore
        // exceed the sum of the truncated parts, for example 0.6 + 0.6 ms shows 0 and 0 but a
        // total of 1.
        perfObj.put(TOTAL_KEY, numberFormatter.format((this.metadataRetrievalTime + this.requestMarshallingTime + this.planningTime + this.executionTime + this.resultMarshallingTime)/ONE_MILLISECOND_IN_NS ));
        
        return perfObj;
    }

    /**
     * @return the column list as JSON
     * @throws JSONException JSON exception
     */
    public Object columnListToJSON() throws JSONException {
        final JSONArray columnListArr = new JSONArray();
        for ( final Map.Entry< String, List< RowsetColumnInfo > > edgeInfo : edgeColumnInfo.entrySet() ) {
            final JSONObject obj = new OrderedJSONObject();
            final List< RowsetColumnInfo > rowsetsInfo = edgeInfo.getValue();
            obj.put( EDGE_KEY, edgeInfo.getKey() );
            final JSONArray rowsetArr = new JSONArray();
            for ( final RowsetColumnInfo rowsetInfo : rowsetsInfo ) {
                rowsetArr.add( rowsetInfo.toJSON() );
            }
            obj.put( ROWSETS_KEY, rowsetArr );
            columnListArr.add( obj );
        }
        return columnListArr;
    }

    /**
     * @return the feedback conveyed as JSON
     */
    @SuppressWarnings("unchecked")
	public Object feedbackToJSON() {
        
        // A null locale is passed on to message serialization when the servlet context gave none.
        final Locale theLocale = ( null == locale ) ? null : LocaleConverter.strToLocale( locale );
        final JSONArray messages = new JSONArray();
        
        final List< QueryFeedback > props = Arrays.asList( qfbProperties );
        // Norbevia text is included only when that property was requested. Native messages are
        // included when either the native text or the native type property was requested.
        if ( props.contains( QueryFeedback.NORBEVIA_COMMAND_TEXT ) ) {
            cogSQLMDXMessages.stream().sequential().map( (m) -> m.toJSON(theLocale) ).forEach( messages::add );
        }
        if ( props.contains( QueryFeedback.NATIVE_COMMAND_TEXT ) || props.contains( QueryFeedback.NATIVE_COMMAND_TYPE ) ) {
            nativeSQLMDXMessages.stream().sequential().map( (m) -> m.toJSON(theLocale) ).forEach( messages::add );
        }
        // Missing-member and nag messages are returned only when every QueryFeedback value was
        // requested. The check compares counts, so duplicate properties in the request can also
        // reach this count.
        if ( props.size() == QueryFeedback.values().length ) {
            missingMembersMessages.stream().sequential().map( (m) -> m.toJSON(theLocale) ).forEach( messages::add );
            nagMessages.stream().sequential().map( (m) -> m.toJSON(theLocale) ).forEach( messages::add );
        }

        return messages;
    }
	
    /**
     * @return the used parameters as JSON
     */
    public Object usedParamsToJSON() { return ParameterUtil.parameterFeedbackToJSON( usedParams ); }
    
    /**
     * Retrieve column list feedback
     * @param qfbWrapper query feedback wrapper receiving the column info
     * @param rsapiDataset RSAPI dataset
     */
    static public void retrieveColumnListFeedback( final QueryFeedbackWrapper qfbWrapper, final RSAPIDataset rsapiDataset ) {
        
        // Column info is skipped in validate mode and when the column list was not requested, so
        // the edge map stays empty.
        if ( null == qfbWrapper || !qfbWrapper.requestedColumnInfo() || qfbWrapper.isValidateMode() ) { return; }
        
        for ( RSAPIEdge edge : rsapiDataset.getEdges() ) {
            final List< RowsetColumnInfo > rowsetsInfo = new LinkedList< RowsetColumnInfo >();
            for ( final RSAPIEdgeRowset rowset : edge.getRowsets() ) {
                // skip rowsets without columns
                if ( rowset.getNumColumns() == 0 ) {
                    continue;
                }
                final RowsetColumnInfo rowsetInfo = new RowsetColumnInfo( rowset.getName() );
                for ( final RSAPIColumn column : rowset.getColumns() ) {
                    // The column name is used for both name and sqlName.
                    ColumnInfo columnInfo = new ColumnInfo( column.getName(), column.getName(), column.getDatatype().getTypeName(), column.getLength(), column.getPrecision(), column.getScale(), column.getNullsOK() );
                    columnInfo.setResolvedAggregate( column.getResolvedAggregateType() );
                    final Governors governors = rsapiDataset.getGovernors();
                    // SQL index, name and model type are filled only when the report is used as a
                    // datasource.
                    if ( null != governors && governors.getReportAsDatasource() ) {
                        columnInfo.setSQLColumnIndex( column.getSqlColumnIndex() );
                        columnInfo.setSQLColumnName( column.getSqlColumnName() );
                        try {
                            columnInfo.setSQLColumnModelType( column.getDatatype().toModelType() );
                        } catch (final Exception e) {
                            columnInfo.setSQLColumnModelType( column.getDatatype().toString() );
                        }
                    }
                    rowsetInfo.add( columnInfo );
                }
                rowsetsInfo.add( rowsetInfo );
            }
            // A repeated edge name replaces the earlier entry. LinkedHashMap keeps the first
            // insertion position.
            qfbWrapper.edgeColumnInfo.put( edge.getName(), rowsetsInfo );
        }
    }
    
    /**
     * Retrieve query feedback.
     * @param qfbWrapper query feedback wrapper receiving the caught messages
     * @param plannedQuery planned query node to process
     * @param reqEnv request environment
     * @param servletRequestContext servlet request context
     */
    static public void retrieveQueryFeedback( final QueryFeedbackWrapper qfbWrapper,
                                              final IXQEQueryNode plannedQuery,
                                              final RequestEnvironment reqEnv,
                                              final ServletRequestContext servletRequestContext ) {
        
        if ( null == qfbWrapper ) {
            return;
        }
        
        if ( !qfbWrapper.requestedFeedback() ) {
            // Planning is closed even when no feedback was requested, so the timer is always ended
            // for a non-null wrapper.
            qfbWrapper.endPlanning();
            return;
        }
        
        if ( null != servletRequestContext ) {
            qfbWrapper.locale = servletRequestContext.getProductLocale();
        }
        
        // Do dmr validation
        executeForValidateDMR( reqEnv, plannedQuery );
        
        // Migrate Nags
        captureMigrateNags( reqEnv, qfbWrapper );
        
        // Missing member messages
        captureMissingMembers( reqEnv, qfbWrapper );
        
        // RSAPI datasets
        final IXQEQueryNode[] rsapiDataSets = plannedQuery.getChildrenOfType( RSAPINodeTypeEnum.DATASET );
        if ( rsapiDataSets != null ) {
            for (IXQEQueryNode dataSet : rsapiDataSets ) {
                RSAPIDataset rsapiDataSet = (RSAPIDataset)dataSet;
                if ( rsapiDataSet != null ){
                    
                    ResponseMessage.ResponseMessageType responseMsgType = ResponseMessage.ResponseMessageType.UNKNOWN;
                    final StringBuilder nodeStr = new StringBuilder();
                    String norbeviaSQL = rsapiDataSet.getNorbeviaSQL();
                    
                    // retrieve the current node of this dataset
                    final List<IXDataSource> nodeList = XQENodeSerializer.findQuerySourceNodes( rsapiDataSet );
                    for( final IXDataSource aNode : nodeList )
                    {
                        if ( aNode instanceof XMdx ) {
                            if ( nodeStr.length() != 0 ) {
                                // Add space only if the string already has some text
                                nodeStr.append( NEWLINE ).append( NEWLINE );
                            }
                            nodeStr.append( aNode.getQueryText() );
                            responseMsgType = ResponseMessage.ResponseMessageType.MDX_NODE_TYPE_INT;
                            // Once an MDX node is seen, the dataset's Norbevia SQL is dropped, so no
                            // RQP message is added for it.
                            norbeviaSQL = EMPTY_STR;
                            // MDX node handles the node type so we skip the rest to avoid conflicts
                            continue;
                        }

                        if ( aNode instanceof XSql ) {
                            // For crosstab-relational datasets, XSql text is left out of nodeStr.
                            // Native SQL there comes from the subquery folder instead.
                            if ( !rsapiDataSet.forXtabRelational() ) {
                                if ( nodeStr.length() != 0 ) {
                                    // Add space only if the string already has some text
                                    nodeStr.append( NEWLINE ).append( NEWLINE );
                                }

                                // get the native SQL from the query
                                String nativeSQL = aNode.getQueryText();
                                final Governors g = rsapiDataSet.getGovernors();
                                // in literal parameter mode the parameters are replaced in the SQL
                                if (g != null && Governors.UseSQLParameters.LITERAL == g.getUseSQLParameters()) {
                                    XSql xsql = (XSql)aNode;
                                    // get parameters from request environment
                                    ExecutionEnvironment ee = reqEnv.getExecutionEnvironment();
                                    MultiRequestContext multiRequestContext = ee.getMultiRequestContext();
                                    Parameters parameters = multiRequestContext.getRequestParameters().getParameters();
                                    // perform sql modification
                                    String sqlText = xsql.substituteParameterInNativeSQLWithLiteral( parameters );
                                    final StringBuilder fullSql = new StringBuilder();
                                    if (xsql.getCommentText() != null) {
                                        fullSql.append(xsql.getCommentText()).append( NEWLINE );
                                    }
                                    fullSql.append( sqlText );
                                    nativeSQL = fullSql.toString();
                                }

                                nodeStr.append( nativeSQL );
                                responseMsgType = ResponseMessage.ResponseMessageType.SQL_NODE_TYPE_INT;
                            }
                            // Native SQL is not added here for XTAB Relational
                            continue;
                        }
                        
                        // In case of new node type previously undefined
                        if ( nodeStr.length() != 0 ) {
                            // Add space only if the string already has some text
                            nodeStr.append( NEWLINE ).append( NEWLINE );
                        }
                        nodeStr.append( aNode.getQueryText() );
                        responseMsgType = ResponseMessage.ResponseMessageType.SQL_NODE_TYPE_INT;
                    }

                    // Add norbevia SQL/MDX
                    if (null != norbeviaSQL && !EMPTY_STR.equals(norbeviaSQL)) {
                        // Norbevia SQL/MDX is recorded only when the severity level is 2 or 3. The
                        // message carries the wrapper's own severity level, not a fixed one.
                        if (qfbWrapper.severityLevel >= 2) {
                            ResponseMessage responseMessage = new ResponseMessage(qfbWrapper.severityLevel, ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT, norbeviaSQL);
                            qfbWrapper.cogSQLMDXMessages.add(responseMessage);
                        }
                    }
                    
                    // Planning stage nags
                    captureNags( reqEnv, qfbWrapper );

                    // Add subquery SQL nags
                    captureSubquerySQLNags( reqEnv, qfbWrapper );
                    
                    // Only one branch applies per dataset: DMR first, then crosstab relational,
                    // then plain native SQL.
                    if ( rsapiDataSet.forDMRReport() ) {
                        // add subqueries nags if MDX
                        XQENodeSerializer.addSubqueryNagMessagesToResponseFolder( reqEnv, rsapiDataSet, nodeStr.toString(), ResponseMessage.ResponseMessageType.DMR_NODE_TYPE_INT );
                        captureMDXSubqueriesNagMessages( reqEnv, qfbWrapper );
                    } else if ( rsapiDataSet.forXtabRelational() ) {
                        // add subqueries nags if XTAB
                        XQENodeSerializer.addSubqueryNagMessagesToResponseFolder( reqEnv, rsapiDataSet, nodeStr.toString(), ResponseMessage.ResponseMessageType.XTAB_REL_NODE_TYPE_INT );
                        captureXTabForRelationalSubqueriesNagMessages( reqEnv, qfbWrapper );
                    } else {
                        // Add native SQL
                        if( !EMPTY_STR.equals(nodeStr.toString()) ) {
                            // Native SQL goes to the folder only when all severities were
                            // requested (level 3). It is then moved straight into the native
                            // messages, so the folder is empty again before the next dataset.
                            if( 3 == qfbWrapper.severityLevel ) {
                                reqEnv.getResponseMessageFolder().appendInfoResponseMessage(responseMsgType, nodeStr.toString(), "execute");
                                captureNativeSQLMessages( reqEnv, qfbWrapper );
                            }
                        }

                        // Add SQL cursors
                        String nativeCursorSQLText = rsapiDataSet.getExecutionSQLCursors().getFormattedString();
                        if( null != nativeCursorSQLText && !EMPTY_STR.equals( nativeCursorSQLText ) ) {
                            // SQL cursors are reported only at exactly level 2, so levels 2 and 3
                            // give different native text for the same dataset.
                            if( 2 == qfbWrapper.severityLevel ) {
                                reqEnv.getResponseMessageFolder().appendResponseMessage(2,
                                                                                        ResponseMessage.ResponseMessageType.SQL_NODE_TYPE_INT,
                                                                                        nativeCursorSQLText,
                                                                                        "execute");
                                captureNativeSQLMessages( reqEnv, qfbWrapper );
                            }
                        }
                    }
                }
            }
        }
        // The planning timer ends after all feedback capture, so capture time is counted as
        // planning time.
        qfbWrapper.endPlanning();
    }
    
    /**
     * Retrieve parameter feedback
     * @param qfbWrapper query feedback wrapper receiving the used parameters
     * @param parameters list of used parameter feedback returned with the dataset
     */
    static public void retrieveParameterFeedbackInfo( final QueryFeedbackWrapper qfbWrapper, final List<ParameterFeedbackInfo> parameters ) {
        // Parameters accumulate across calls and are never deduplicated. A null list would throw
        // here.
        for (ParameterFeedbackInfo param : parameters) {
            qfbWrapper.usedParams.add( param );
        }
    }

    private static void executeForValidateDMR( RequestEnvironment reqEnv, IXQEQueryNode plannedQuery ) {
        final ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
        for (IXQEQueryNode node : plannedQuery.getChildrenOfType( RSAPINodeTypeEnum.DATASET )) {
            RSAPIDataset dataSet = (RSAPIDataset) node;
            // Validation execution runs only for DMR datasets and only when the environment
            // captures all severities. augmentV5Request sets that level to 3 when feedback is
            // requested.
            if (dataSet.forDMRReport() && ResponseMessage.SEVERITY_INFO_INT == reqEnv.getMaxSeverityLevel()) {
                // disable local cache
                execEnv.getGovernors().setLocalCache( "false" );
                // execute for validate
                IXQEQueryNode[] mdxs = dataSet.getDescendantsOfType( XNodeTypeEnum.XMDXLOCAL, false );
                // The finally block resets the execute-for-validate flag even if the run throws,
                // so later executions of the same nodes behave normally.
                try {
                    for ( IXQEQueryNode mdx : mdxs ) {
                        ((XMdxLocal)mdx).setExecuteForValidate( true );
                    }
                    QueryEngine.getInstance().executeRSAPIDataset( dataSet, execEnv );
                } finally {
                    for ( IXQEQueryNode mdx : mdxs ) {
                        ((XMdxLocal)mdx).setExecuteForValidate( false );
                    }
                }
                List< Nag > dmrSQL = execEnv.getNagCollector().getNagOfSubqueryType(NagSubquery.NagSubqueryType.DMR);
                for ( Nag dmrNag : dmrSQL ) {
                    NagDMRSubquery nag = (NagDMRSubquery)dmrNag;
                    // DMR nags without a report query name are tagged with this dataset's query
                    // name. Names already set are kept.
                    if ( nag.getReportQueryName() == null ) {
                        nag.setReportQueryName( dataSet.getRefQueryName() );
                    }
                }
            }
        }
    }
    
    /**
     * Capture messages related with legacy migration
     * @param reqEnv request environment
     * @param qfbWrapper query feedback wrapper
     */
    private static void captureMigrateNags( final RequestEnvironment reqEnv,
                                            final QueryFeedbackWrapper qfbWrapper) {
        ResponseMessageFolder responseMessageFolder = reqEnv.getResponseMessageFolder();

        // Add the migration messages to the message folder in compatible migration mode
        if( RequestEnvironment.MigrationBaseVersionEnum.COMPATIBLE == reqEnv.getMigrationBaseVersion() ) {
            XQENodeSerializer.addMigrateMessagesInMessageFolder( reqEnv );
        }

        qfbWrapper.nagMessages.addAll( responseMessageFolder.getPlanningResponseMessages() );
        qfbWrapper.nagMessages.addAll( responseMessageFolder.getExecutionResponseMessages() );
        qfbWrapper.nagMessages.addAll( responseMessageFolder.getValidationResponseMessages() );

        // Each capture step empties the shared folder after copying it. Without this, later steps
        // would pick up the same messages again and the JSON would contain duplicates.
        clearResponseMessageFolder( responseMessageFolder );
    }

    /**
     * Capture missing members messages
     * @param reqEnv request environment
     * @param qfbWrapper query feedback wrapper
     */
    private static void captureMissingMembers( final RequestEnvironment reqEnv,
                                               final QueryFeedbackWrapper qfbWrapper) {
        ResponseMessageFolder responseMessageFolder = reqEnv.getResponseMessageFolder();

        qfbWrapper.missingMembersMessages.addAll(responseMessageFolder.getPlanningResponseMessages());
        qfbWrapper.missingMembersMessages.addAll(responseMessageFolder.getExecutionResponseMessages());
        // Only planning and execution messages are sorted. Validation messages are appended after
        // the sort and keep their folder order at the end of the list.
        Collections.sort(qfbWrapper.missingMembersMessages);
        qfbWrapper.missingMembersMessages.addAll(responseMessageFolder.getValidationResponseMessages());

        clearResponseMessageFolder( responseMessageFolder );
    }
    
    /**
     * Capture nag messages
     * @param reqEnv request environment
     * @param qfbWrapper query feedback wrapper
     */
    private static void captureNags( final RequestEnvironment reqEnv,
                                     final QueryFeedbackWrapper qfbWrapper) {
        
        // Create the nag messages from the nag objects and add them to the message folder
        XQENodeSerializer.addNagMessagesToResponseFolder( reqEnv );

        ResponseMessageFolder responseMessageFolder = reqEnv.getResponseMessageFolder();
        qfbWrapper.nagMessages.addAll( responseMessageFolder.getPlanningResponseMessages() );
        qfbWrapper.nagMessages.addAll( responseMessageFolder.getExecutionResponseMessages() );
        qfbWrapper.nagMessages.addAll( responseMessageFolder.getValidationResponseMessages() );

        clearResponseMessageFolder( responseMessageFolder );
    }
    
    /**
     * Capture sql from subquery
     * @param reqEnv request environment
     * @param qfbWrapper query feedback wrapper
     */
    private static void captureSubquerySQLNags( final RequestEnvironment reqEnv,
                                                final QueryFeedbackWrapper qfbWrapper) {
    
        // Add subquery SQL nags
        XQENodeSerializer.addSubquerySQLNagsToResponseFolder( reqEnv );
        
        final List<ResponseMessage> responseMessages = new ArrayList<ResponseMessage>();
        final ResponseMessageFolder responseMessageFolder = reqEnv.getResponseMessageFolder();
        responseMessages.addAll( responseMessageFolder.getPlanningResponseMessages() );
        responseMessages.addAll( responseMessageFolder.getExecutionResponseMessages() );
        responseMessages.addAll( responseMessageFolder.getValidationResponseMessages() );

        // Only RQP and SQL node-type messages are kept. Other types are dropped when the folder is
        // cleared.
        for( final ResponseMessage responseMessage : responseMessages ) {
            if ( ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT == responseMessage.getType() ) {
                qfbWrapper.cogSQLMDXMessages.add( responseMessage );
            } else if ( ResponseMessage.ResponseMessageType.SQL_NODE_TYPE_INT == responseMessage.getType() ) {
                qfbWrapper.nativeSQLMDXMessages.add( responseMessage );
            }
        }
        clearResponseMessageFolder( responseMessageFolder );        
    }
    
    /**
     * Capture MDX subqueries nags if report against a dimensional source
     * @param reqEnv request environment
     * @param qfbWrapper query feedback wrapper
     */
    private static void captureMDXSubqueriesNagMessages( final RequestEnvironment reqEnv,
                                         final QueryFeedbackWrapper qfbWrapper ) {

        final List<ResponseMessage> responseMessages = new ArrayList<ResponseMessage>();
        final ResponseMessageFolder responseMessageFolder = reqEnv.getResponseMessageFolder();
        if ( !responseMessageFolder.getResponseMessageFolders().isEmpty() ) {
            // Sub-response message folder
            final ResponseMessageFolder newResponseMessageFolder = responseMessageFolder.getResponseMessageFolders().get(0);
            responseMessages.addAll(newResponseMessageFolder.getPlanningResponseMessages());
            responseMessages.addAll(newResponseMessageFolder.getExecutionResponseMessages());
            responseMessages.addAll(newResponseMessageFolder.getValidationResponseMessages());
            
            for( final ResponseMessage responseMessage : responseMessages ) {
                if( "MDX".equals( responseMessage.getQueryLanguage() ) 
                        || "norbeviaSQL".equals( responseMessage.getQueryLanguage() ) ) {
                    qfbWrapper.cogSQLMDXMessages.add( responseMessage );
                } else if( NATIVE_SQL.equals( responseMessage.getQueryLanguage() ) ) {
                    qfbWrapper.nativeSQLMDXMessages.add( responseMessage );
                }
            }
            responseMessageFolder.getResponseMessageFolders().clear();
        }
    }
    
    /**
     * Capture crosstab subqueries nag messages if report against a relational source
     * @param reqEnv request environment
     * @param qfbWrapper query feedback wrapper
     */
    private static void captureXTabForRelationalSubqueriesNagMessages( final RequestEnvironment reqEnv,
                                                           final QueryFeedbackWrapper qfbWrapper ) {
        
        final List<ResponseMessage> responseMessages = new ArrayList<ResponseMessage>();
        final ResponseMessageFolder responseMessageFolder = reqEnv.getResponseMessageFolder();
        if( !responseMessageFolder.getResponseMessageFolders().isEmpty() ) {
            // Sub-response message folder
            final ResponseMessageFolder newResponseMessageFolder = responseMessageFolder.getResponseMessageFolders().get(0);
            responseMessages.addAll(newResponseMessageFolder.getPlanningResponseMessages());
            responseMessages.addAll(newResponseMessageFolder.getExecutionResponseMessages());
            responseMessages.addAll(newResponseMessageFolder.getValidationResponseMessages());
            
            for( final ResponseMessage responseMessage : responseMessages ) {
                if( "XTabRel".equals( responseMessage.getQueryLanguage() ) 
                        || "norbeviaSQL".equals( responseMessage.getQueryLanguage() ) ) {
                    qfbWrapper.cogSQLMDXMessages.add( responseMessage );
                } else if( NATIVE_SQL.equals( responseMessage.getQueryLanguage() ) ) {
                    qfbWrapper.nativeSQLMDXMessages.add( responseMessage );
                }
            }
            responseMessageFolder.getResponseMessageFolders().clear();
        }
    }
    
    /**
     * Capture native SQL messages
     * @param reqEnv request environment
     * @param qfbWrapper query feedback wrapper
     */
    private static void captureNativeSQLMessages( final RequestEnvironment reqEnv,
                                                  final QueryFeedbackWrapper qfbWrapper ) {
        final List<ResponseMessage> responseMessages = new ArrayList<ResponseMessage>();
        final ResponseMessageFolder responseMessageFolder = reqEnv.getResponseMessageFolder();
        // Messages are added in validation, execution, then planning order. This is the reverse of
        // the other capture methods.
        responseMessages.addAll( responseMessageFolder.getValidationResponseMessages() );
        responseMessages.addAll( responseMessageFolder.getExecutionResponseMessages() );
        responseMessages.addAll( responseMessageFolder.getPlanningResponseMessages() );
        qfbWrapper.nativeSQLMDXMessages.addAll(responseMessages);
        clearResponseMessageFolder( responseMessageFolder );
    }

    /**
     * Clear message folder
     * @param responseMessageFolder message folder to clear
     */
    private static void clearResponseMessageFolder(final ResponseMessageFolder responseMessageFolder) {
        responseMessageFolder.getPlanningResponseMessages().clear();
        responseMessageFolder.getExecutionResponseMessages().clear();
        responseMessageFolder.getValidationResponseMessages().clear();
    }

    /**
     * Nested type used to store the column info of a rowset
     */
    static private class RowsetColumnInfo {

        /* JSON Constants */
        static final String NAME_KEY = "name";
        static final String COLUMNS_KEY = "columns";
        
        /** Rowset name */
        final private String rowsetName;
        
        /** List of the columns in the rowset */
        final private List< ColumnInfo > columnListInfo = new LinkedList< ColumnInfo >();

        private RowsetColumnInfo( final String name ) { rowsetName = name; }
        
        /**
         * Add columnInfo
         * @param columnInfo column info to add
         */
        public void add( final ColumnInfo columnInfo ) {
            columnListInfo.add( columnInfo );
        }

        public Object toJSON() throws JSONException {
            JSONObject obj = new OrderedJSONObject();
            JSONArray arr = new JSONArray();
            for ( ColumnInfo columnInfo : columnListInfo ) {
                arr.add( columnInfo.toJSON() );
            }
            obj.put( NAME_KEY, rowsetName );
            obj.put( COLUMNS_KEY, arr );
            return obj;
        }
        
    }

    /**
     * Column info nested type used to store all the info relative to the column
     */
    static private class ColumnInfo {

        /* JSON Constants */
        static final String NAME_KEY = "name";
        static final String SQL_NAME_KEY = "sqlName";
        static final String TYPE_KEY = "type";
        static final String LENGTH_KEY = "length";
        static final String PRECISION_KEY = "precision";
        static final String SCALE_KEY = "scale";
        static final String NULLS_ALLOWED_KEY = "nullsAllowed";
        static final String RESOLVED_AGGREGATE_KEY = "resolvedAggregate";
        
        static final String SQL_COLUMN_INDEX_KEY = "sqlColumnIndex";
        static final String SQL_COLUMN_NAME_KEY = "sqlColumnName";
        static final String SQL_COLUMN_MODEL_TYPE_KEY = "sqlColumnModelType";

        /** The column name */
        final private String name;
        /** The corresponding SQL name */
        final private String sqlName;
        /** The column type */
        final private String type;
        /** The column length */
        final private int length;
        /** The column precision */
        final private int precision;
        /** The column scale */
        final private int scale;
        /** The flag determining if null values are allowed or not */
        final private boolean nullsAllowed;
        /** The column resolved aggregate */
        private String resolvedAggregate;

        /** The SQL column index, -1 if not set */
        private int sqlColumnIndex = -1;
        /** The native SQL column name */
        private String sqlColumnName;
        /** The native SQL type */
        private String sqlColumnModelType;
        
        private ColumnInfo( final String theName, final String theSQLName, final String theType, final int theLength,
                             final int thePrecision, final int theScale, final boolean areNullsAllowed ) {
            name = theName;
            sqlName = theSQLName;
            type = theType;
            length = theLength;
            precision = thePrecision;
            scale = theScale;
            nullsAllowed = areNullsAllowed;
        }

        public void setResolvedAggregate( final String value ) { resolvedAggregate = value; }
        public void setSQLColumnIndex( final int value ) { sqlColumnIndex = value; }
        public void setSQLColumnName( final String value ) { sqlColumnName = value; }
        public void setSQLColumnModelType( final String value ) { sqlColumnModelType = value; }

        public Object toJSON() throws JSONException {
            JSONObject obj = new OrderedJSONObject();
            obj.put( NAME_KEY, name );
            obj.put( SQL_NAME_KEY, sqlName );
            obj.put( TYPE_KEY, type );
            obj.put( LENGTH_KEY, length );
            obj.put( PRECISION_KEY, precision );
            obj.put( SCALE_KEY, scale );
            obj.put( NULLS_ALLOWED_KEY, nullsAllowed );
            // Optional keys are written only when set, so consumers must treat them as possibly
            // absent.
            if ( null != resolvedAggregate ) {
                obj.put( RESOLVED_AGGREGATE_KEY, resolvedAggregate );
            }
            // -1 means unset, so the index key is emitted only after setSQLColumnIndex.
            if ( -1 != sqlColumnIndex ) {
                obj.put( SQL_COLUMN_INDEX_KEY, sqlColumnIndex );
            }
            if ( null != sqlColumnName ) {
                obj.put( SQL_COLUMN_NAME_KEY, sqlColumnName );
            }
            if ( null != sqlColumnModelType ) {
                obj.put( SQL_COLUMN_MODEL_TYPE_KEY, sqlColumnModelType );
            }
            return obj;
        }
        
    }
    
}
