/*
 * Represents one result dataset of a report request as a node in the query run tree. During
 * capture it reads its edges, its cell rowset and a single runnable child tree from an XML
 * specification, then classifies the layout as detail list, group list or crosstab. At run time it
 * executes that child and caches the result set in the MultiRequestContext under this dataset.
 * Callers normally go through getPartialDataset, which calls execute, which calls executeRetry;
 * the first two wrap execution in retry loops, one for OLAP member-rule recovery and one for
 * unrecoverable connection failures. Type adjustment, XML output and persist/restore all read and
 * write the same edge list and layout state, and validateReportLayout must run after every edge is
 * captured because later checks depend on the report type it sets.
 */
package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.util.SQLCursorCollectionFormatter;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.VariantType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQEUnrecoverableConnectionException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.IXRunnableTree;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.CollectXQELogs;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceLogManager;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.datasets.DatasetInfoExtended;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.rowInfo.RowInfo;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.IOException;
import java.io.Writer;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * The node's first child is the runnable tree built during capture. execute,
 * dumpFormattedXMLQuery, isValidPlannedQuery, hasDQPostProcessing and getJDBCTabularResultSet all
 * delegate to getChild(0), so a dataset without a captured tree cannot serve them.
 */
public class RSAPIDataset extends XNode implements IRSAPIDataset {

    private static final long serialVersionUID = 0L;    //identity field for serialisation

    protected static final String NODE_TYPE_NAME = "rsapiDataset";  //$NON-NLS-1$
    private static final String RESULTS_ELEMENT = "results";   //$NON-NLS-1$
    private static final String EXECUTION_ELEMENT = "execution";   //$NON-NLS-1$
    private static final String RUNTREE_ELEMENT = "runtree";   //$NON-NLS-1$
    private static final String DATASET_INFO = "datasetInfo";  //$NON-NLS-1$
    private static final String STRING_PROPERTY_EDGES = "edges";  //$NON-NLS-1$
    private static final String STRING_PROPERTY_CELL_ROWSET = "cellRowset";       //$NON-NLS-1$
    protected static final String FALSE = "false"; //$NON-NLS-1$
    protected static final String TRUE = "true";   //$NON-NLS-1$
    public static final String LOG_ATTEMPTS_TO_FIX_OLAP_MEMBER_RULES_ENABLED = "queryExecution.logAttemptsToFixOLAPMemberRules[@enabled]";

    private String mName;
    private String mRefQueryName;
    /**
     * Stays null unless the input carries an originalRefQuery attribute or a caller sets it. It is
     * written only in the internal XML form, and only when non-null.
     */
    private String mOriginalRefQueryName = null;
    // contains only the active elements
    private final List<RSAPIPartialDataset> activePartialDatasets = new ArrayList<RSAPIPartialDataset>();
    /**
     * Insertion order is kept. That same order is used by getEdge(ordinal), by XML output and by
     * the hybrid positions assigned in identifyEmptyEdges.
     */
    private List<RSAPIEdge> mEdges;
    /**
     * getEdges rebuilds this array only when its length differs from the list size, so callers
     * share one array and must not modify it.
     */
    RSAPIEdge[] mEdgeArray; //cache to avoid creating new arrays with each getter
    private RSAPICellRowset mCellRowset;

    private boolean mAllRows;

    //how the report identifies members through the original /reference/tupleDefinition/memberDefinition/@MUN
    private boolean mUseSAPMUNAsBusinessKey;
    /**
     * Generated per instance from java.rmi.server.UID, which is unique on the host that created
     * it. It appears in release logging and can be overwritten through setUniqueID.
     */
    private String mUniqueID;

    private boolean emptyEdgesIdentified; // true if identifyEmptyEdges has run
    private boolean hasEmptyEdge;         // true if identifyEmptyEdges has run and found at least one edge without data items

    /**
     * adjustDataItemTypes() sets this to true before its crosstab check, so it becomes true even
     * when nothing is changed.
     */
    private boolean dataTypesAdjusted;

    private boolean noMetadataMode = false;
    private boolean mHasSampledData = false; //the result cells will have statistical info

    private static final int REPORT_TYPE_INVALID = 0;
    private static final int REPORT_TYPE_DETAIL_LIST = 1;
    private static final int REPORT_TYPE_GROUP_LIST = 2;
    private static final int REPORT_TYPE_CROSS_TAB = 3;

    private static final int NUM_EDGES_LIST = 1;
    private static final int DEFAULT_MAX_ATTEMPTS_DUE_TO_CONNECTION = 3;

    /**
     * Holds one of the REPORT_TYPE_ constants. It stays REPORT_TYPE_INVALID until
     * validateReportLayout or setReportType assigns another value.
     */
    private int mReportType;
    private String norbeviaSQL;
    private String sqlComments;     // Hint text to be inserted into the executed SQL
    private SQLCursorCollectionFormatter nativeSQLCursors = new SQLCursorCollectionFormatter();    //native SQL cursors retrieved from the dataset
    private Governors governors;
    /**
     * Written as an xmdxNodeId attribute in XML output, and persisted only when non-null.
     */
    private Integer xMdxNodeId;
    private boolean includeEmptyCells; // true: include empty cell regions in cellrowset
    private boolean isForSqlQuery = false;
    private boolean isForOLAPQuery;          // Flag to identify if the dataset is for an OLAP query
    private boolean isForRelationalOLAPQuery; // Flag to identify if the database product is for a ROLAP query
    private boolean isForDetailQuery;
    public static final String XMDX_NODE_ID = "xmdxNodeId";   //$NON-NLS-1$

    // row layout information that provides per column a description of the styling
    // that needs to be applied to the corresponding cells coming from the REST endpoint
    Map<Integer,List<RowInfo>> restRowInfo = null;
    private static final XQELogger DATASET_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
            "Resources.Dataset", LogLevel.INFO);
    private static final XQELogger ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
            "Exception", LogLevel.ERROR);

    private Set<String> queryFeedbacks;
    private Boolean allowNonNumericCellValues = null; // whether allow non-numerical values in groupbody and measure list offsets

    private boolean generateDerivedRowsInRSAPI = false;
    private boolean forDMR = false;            // whether this dataset is for a DMR report.
    private boolean forXtabRel = false;        // whether this dataset is for a relational crosstab report.
    private boolean transferMembers = false; // whether member information should be transferred.

    /**
     * Read from configuration in the constructor. execute allows this many reruns after an
     * unrecoverable connection failure, and a value of zero disables reruns altogether.
     */
    private int maxAttemptsToRecoverFromConnection = DEFAULT_MAX_ATTEMPTS_DUE_TO_CONNECTION;
    /**
     * When true, the rerun made once the failure count reaches the maximum sets the
     * forceNewConnection property on its data context.
     */
    private boolean forceNewConnectionOnLastAttempt = true;

    //edge ordinals targeted for reinsertion of edge path elements; null if there are none
    private List<Integer> xV5ReinsertEdgePathElementsTargets = null;

    private boolean sqlToMessageFolder = false;

    private byte[] queryPlan = null;
    private boolean vqeEnabled;
    private DatasetInfoExtended dataSetInfoEx;
    private Date lastModified;
    /**
     * -1 marks an unset value. The setters accept only positive numbers, and the getters report
     * any non-positive value as 0.
     */
    private long dataCacheExpiry = -1;
    private long currentDataCacheExpiry = -1;
    /**
     * Tri-state: null until setReturnDataItemNameInPartialDataset resolves it once.
     */
    private Boolean mReturnDataItemNameInPartialDataset = null;

    private static final String STRING_NAME = "name";   //$NON-NLS-1$
    private static final String STRING_REF_QUERY = "refQuery";   //$NON-NLS-1$
    private static final String STRING_ORIG_REF_QUERY = "originalRefQuery";   //$NON-NLS-1$
    private static final String STRING_ALL_ROWS = "allRows";   //$NON-NLS-1$
    private static final String STRING_LAST_MODIFIED = "lastModified";   //$NON-NLS-1$
    private static final String STRING_CURRENT_DATA_CACHE_EXPIRY = "currentDataCacheExpiry";   //$NON-NLS-1$
    private static final String STRING_DATA_CACHE_EXPIRY = "dataCacheExpiry";   //$NON-NLS-1$
    
    /**
     * Configuration is read per instance, so each dataset picks up the recovery settings current
     * at construction. Missing properties fall back to three attempts and to forcing a new
     * connection on the last attempt.
     */
    public RSAPIDataset() {
        // we need to preserve the order
        // of edges
        mEdges = new ArrayList<RSAPIEdge>();
        mUniqueID = new UID().toString();
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        maxAttemptsToRecoverFromConnection = config.getIntProperty("general.unrecoverableConnectionRecovery[@maxAttempts]", DEFAULT_MAX_ATTEMPTS_DUE_TO_CONNECTION);
        forceNewConnectionOnLastAttempt = config.getBooleanProperty("general.unrecoverableConnectionRecovery[@forceNewConnectionOnLastAttempt]", true);
    }

    @Override
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    @Override
    public int getType() {
        return RSAPINodeTypeEnum.DATASET;
    }

    public void setName(String name){
        mName = name;
    }

    public void setRefQueryName(String name){
        mRefQueryName = name;
    }

    public void setOriginalRefQueryName(String name){
        mOriginalRefQueryName = name;
    }

    public void addEdge(RSAPIEdge edge){
        mEdges.add(edge);
    }

    public void setCellRowset(RSAPICellRowset rowset){
        mCellRowset = rowset;
    }

    public void setOptimizeForAllRows(boolean allRows){
        mAllRows = allRows;
    }

    public boolean getOptimizeForAllRows(){
        return mAllRows;
    }

    @Override
    public String getName(){
        return mName;
    }

    @Override
    public String getRefQueryName(){
        return mRefQueryName;
    }

    public String getOriginalRefQueryName() {
        return mOriginalRefQueryName;
    }

    /**
     * With no edges a new empty array is returned on each call. Otherwise the cached array is
     * reused while its length matches the list size, and it is rebuilt after an edge is added.
     */
    public RSAPIEdge[] getEdges(){
        if (mEdges.size() == 0)
            return new RSAPIEdge[0];
        if (mEdgeArray != null && mEdges.size() == mEdgeArray.length)
            return mEdgeArray;

        mEdgeArray = new RSAPIEdge[mEdges.size()];
        int i = 0;
        for (RSAPIEdge edge:mEdges) {
            mEdgeArray[i++] = edge;
        }
        return mEdgeArray;
    }

    public RSAPICellRowset getCellRowset(){
        return mCellRowset;
    }

    /**
     * Meaningful only for a single-edge layout. It returns null when there are two or more edges,
     * and the list get throws IndexOutOfBoundsException when there are none, so callers check the
     * layout first.
     */
    protected RSAPIEdge getListReportEdge() {
        if(getNumEdges() > 1) {
            return null;
        }
        return  mEdges.get(0);
    }

    public RSAPIEdge getEdge(int ordinal){
        return mEdges.get(ordinal);
    }

    /**
     * Matches by each edge's own ordinal rather than by identity and returns that edge's position
     * in the list, or -1 if no edge has the ordinal. The ordinal and the position need not be
     * equal.
     */
    protected int getEdgeOrdinal(RSAPIEdge edge) {
        for (int i=0; i < mEdges.size(); i++) {
            RSAPIEdge currentEdge = mEdges.get(i);
            if (currentEdge.getOrdinal() == edge.getOrdinal()) {
                return i;
            }
        }

        return -1;
    }

    protected boolean getIsOptimizedForAllRows(){
        return mAllRows;
    }

    /**
     * Executes or reuses the result set and wraps the requested window in a partial dataset,
     * inside a loop that runs at most twice. Example: the first pass fails with
     * DEC_AttemptToFixOLAPMemberRules; the handler enables the member-rule check on the data
     * source and raises the attempt count to 1, so the second pass forces reExecute. If that pass
     * fails the same way, the handler switches the flag back off and rethrows. Any other
     * XQERuntimeException is rethrown by the handler at once.
     */
    public RSAPIPartialDataset getPartialDataset(int []startRowNumber, int []numRows,
            boolean includeContext, boolean includeContextValues,
            IExecutionEnvironment executionEnvironment,
            boolean reExecute){
        RSAPIResultSet resultSet = null;
        RSAPIPartialDataset partialDataset = null;
        boolean reTry = true;
        int attemptToFixOLAPMemberRules = 0;


        while (reTry && attemptToFixOLAPMemberRules < 2) {
            reTry = false;
            try {
                // queryEnter and queryExit are paired through the finally block, so the ROLAP
                // context is left even when execution or partial dataset construction throws.
                ROLAPContext.queryEnter( executionEnvironment);
                try {
                    // a retry after fixing the OLAP member rules must re-execute the query
                    if (attemptToFixOLAPMemberRules == 1)
                        reExecute = true;

                    resultSet = execute(executionEnvironment, reExecute);

                    // If the partial dataset cannot be built, the cached result set is released
                    // before rethrowing so it does not linger in the MultiRequestContext. Runtime
                    // exceptions pass through unchanged, while other throwables are wrapped as
                    // GEN_UnexpectedException. A failure during the release is only logged, so the
                    // original exception is the one that propagates.
                    try {
                        partialDataset = new RSAPIPartialDataset(this, resultSet, startRowNumber,numRows, includeContext,includeContextValues);
                    } catch(RuntimeException ex) {
                        try{
                            releaseResultset(executionEnvironment);
                        }catch(Throwable exInner){
                            ERROR_LOGGER.log(exInner);
                        }
                        throw ex;
                    } catch (Throwable ex){
                        try{
                            releaseResultset(executionEnvironment);
                        }catch(Throwable exInner){
                            ERROR_LOGGER.log(exInner);
                        }
                        throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, ex);
                    }
                } finally{
                    ROLAPContext.queryExit(executionEnvironment);
                }
            } catch (XQERuntimeException xre) {
                // State travels as a two-element array holding the retry flag (0 or 1) and the
                // attempt count, because the static helper is shared with other XNode callers.
                // reTry was reset to false at the top of the pass, so slot 0 starts at 0.
                int[] stateVars = new int[]{(reTry?1:0), attemptToFixOLAPMemberRules};
                stateVars = RSAPIDataset.handleAttemptToFixOLAPMemberRules(RSAPIDataset.this, xre, stateVars);
                reTry = (stateVars[0]==1)?true:false;
                attemptToFixOLAPMemberRules = stateVars[1];
            }
        }

        return partialDataset;
    }

    /**
     * Decides whether a failed execution may be retried after enabling the member-rule check. Any
     * other message key is rethrown unchanged, and EXE_UnableToRetrieveXMdxNode is thrown when the
     * node has no XMdx descendant; otherwise the first XMdx in document order supplies the data
     * source. A retry is granted only when the incoming attempt count is 0; on a second failure
     * slot 0 stays 0, so rethrowAttemptToFixOLAPMemberRules resets the flag and throws. The passed
     * array is updated in place and also returned.
     */
    public static int[] handleAttemptToFixOLAPMemberRules(XNode xNode, XQERuntimeException xre, int[] stateVars) {
        if (xre.getMessageKey()!=XQEMessageKeys.DEC_AttemptToFixOLAPMemberRules)
            throw xre;

        // Retrieve the XMdx node
        List<IXQEQueryNode> xmdxNodes = xNode.getDescendantsOfCategoryOrdered (XNodeTypeEnum.XMDX, false);
        if(xmdxNodes.isEmpty())
            throw new XQERuntimeException(XQEMessageKeys.EXE_UnableToRetrieveXMdxNode);

        XMdx xMDXNode = (XMdx)xmdxNodes.get(0);

        // Retry only on the first attempt. If the second one fails, don't retry again.
        IDataSource dataSource = xMDXNode.getDataSource();
        int reTry = stateVars[0];
        int attemptToFixOLAPMemberRules = stateVars[1];

        if (attemptToFixOLAPMemberRules==0 && xre.getMessageKey()==XQEMessageKeys.DEC_AttemptToFixOLAPMemberRules) {
            reTry = RSAPIDataset.handleAttemptToFixOLAPMemberRules(dataSource, xre);
            if (reTry == 1)
                attemptToFixOLAPMemberRules += 1;
        }

        RSAPIDataset.rethrowAttemptToFixOLAPMemberRules(reTry, attemptToFixOLAPMemberRules, xre, dataSource);

        stateVars[0] = reTry;
        stateVars[1] = attemptToFixOLAPMemberRules;

        return stateVars;
    }

    /**
     * Returns 1 and turns on the data source capability only when it was off. When the capability
     * is already on, a retry would change nothing, so it returns 0 and the caller rethrows. The
     * exception is logged only when the logAttemptsToFixOLAPMemberRules enabled property is true,
     * which defaults to false. It throws if the data source or its capabilities are missing.
     */
    protected static int handleAttemptToFixOLAPMemberRules(IDataSource dataSource, XQERuntimeException xre) {
        int reTry = 0;

        if (dataSource == null)
            throw new XQERuntimeException(XQEMessageKeys.EXE_UnableToRetrieveDataSourceFromXMdx);

        // Check to see if the query was previously run with the secondary query useCheckMemberRules flag set to true
        // If using useCheckMemberRules, throw and exception. If not, set the useCheckMemberRules flag for
        // this query to true;
        IDataSourceCapabilities dataSourceCapabilities = dataSource.getCapabilities();

        if (dataSourceCapabilities == null)
            throw new XQERuntimeException(XQEMessageKeys.EXE_UnableToRetrieveCapabilitiesFromDataSource, dataSource.getName());

        boolean useCheckMemberRulesSecondaryQuery = dataSourceCapabilities.getUseCheckMemberRulesSecondaryQuery();
        if (!useCheckMemberRulesSecondaryQuery) {
            dataSourceCapabilities.setUseCheckMemberRulesSecondaryQuery(true);
            reTry = 1;
            //if this configuration parameter is enabled then the xre will be logged at the start of the second attempt
            XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            if (configuration.getBooleanProperty(LOG_ATTEMPTS_TO_FIX_OLAP_MEMBER_RULES_ENABLED, false))
                ERROR_LOGGER.log(xre);
        }
        return reTry;
    }

    /**
     * Returns normally only when a retry was granted. Otherwise it throws xre, first switching the
     * capability back off when a fix was already attempted (attempt count 1), so the setting does
     * not stay enabled after a failed recovery.
     */
    protected static void rethrowAttemptToFixOLAPMemberRules(int reTry, int attemptToFixOLAPMemberRules, XQERuntimeException xre, IDataSource dataSource) {
        if (reTry == 0) {
            // If we are already using useCheckMemberRules on the DataSource, reset it to false
            if (attemptToFixOLAPMemberRules==1)
                dataSource.getCapabilities().setUseCheckMemberRulesSecondaryQuery(false);

            throw xre;
        }
    }

    /**
     * Runs executeRetry under two recovery schemes. With the default maximum of 3, connection
     * failures at attempts 0 to 2 trigger normal reruns, attempt 3 forces a new connection when
     * forceNewConnectionOnLastAttempt is set, and a fourth failure is thrown with
     * attemptedToRecover set. The OLAP member-rule error follows the same two-pass rule as
     * getPartialDataset. Every rerun forces reExecute, so a cached result set is never reused
     * after a failure.
     */
    public RSAPIResultSet execute(IExecutionEnvironment environment, boolean reExecute) {
        boolean reTry = true;
        int attemptToFixOLAPMemberRules=0;
        int attempt=0;
        boolean forceNewConnection = false;

        while (reTry && attemptToFixOLAPMemberRules<2) {
            reTry = false;
            try {
                // A rerun for either reason must not pick up the result set cached by the failed
                // pass.
                if (attemptToFixOLAPMemberRules==1 || attempt>0)
                    reExecute = true;
                // Only the rerun whose attempt number equals the maximum is forced onto a new
                // connection. With a maximum of 0 the first failure is thrown before this point is
                // reached again.
                if (maxAttemptsToRecoverFromConnection != 0 &&
                    attempt == maxAttemptsToRecoverFromConnection &&
                    forceNewConnectionOnLastAttempt) {
                    forceNewConnection = true;
                }
                RSAPIResultSet resultSet = executeRetry(environment, reExecute, forceNewConnection);
                return resultSet;
            } catch (XQEUnrecoverableConnectionException xuce) {
                attempt++;
                if (!xuce.attemptedToRecover() && attempt <= this.maxAttemptsToRecoverFromConnection) {
                    ERROR_LOGGER.log(xuce);
                    reTry = true;
                } else {
                    xuce.setAttemptedToRecover(true);
                    throw xuce;
                }
            } catch (XQERuntimeException xre) {
                int[] stateVars = new int[]{(reTry?1:0), attemptToFixOLAPMemberRules};
                stateVars = RSAPIDataset.handleAttemptToFixOLAPMemberRules(RSAPIDataset.this, xre, stateVars);
                reTry = (stateVars[0]==1)?true:false;
                attemptToFixOLAPMemberRules = stateVars[1];
            }
        }

        return null;
    }

    /**
     * Returns the result set cached in the MultiRequestContext for this dataset, unless reExecute
     * is set or nothing is cached. In that case it discards and releases the old set, executes
     * child 0 in a fresh data context and caches the new result. Runtree logging through
     * CollectXQELogs happens on every call, while dumpRuntreeLog runs only when nothing was
     * cached.
     */
    private RSAPIResultSet executeRetry(IExecutionEnvironment environment, boolean reExecute,
        boolean forceNewConnection) {
        MultiRequestContext multiRequestContext = environment.getMultiRequestContext();
        XQETrace trace = environment.getTrace();
        if(trace == null){
            // We need to have a trace object in case one of our children adds a stream to it!
            trace = new XQETrace();
            QueryEngineLoggingUtils.addExecutionTraceLevels(trace, environment.getRequestEnvironment());
            environment.setTrace(trace);
        }

        RSAPIResultSet resultSet = multiRequestContext.getResultset(this);
        if (resultSet == null) {
            QueryEngineLoggingUtils.dumpRuntreeLog(environment, this);
        }
        RequestEnvironment reqEnv = (RequestEnvironment)environment.getRequestEnvironment();
        CollectXQELogs xqeLogs = new CollectXQELogs(reqEnv.getOrCreateReportLogsDir());
        xqeLogs.logRuntree(reqEnv, getRefQueryName(), this);

        // The old set is removed before it is released, so the context never hands out a released
        // result set.
        if(reExecute || resultSet == null)
        {
            multiRequestContext.removeResultset(this);
            if(resultSet != null)
                resultSet.release();

            Writer logWriter = null;
            int traceLevel = trace.getTraceLevel();
            // When this trace-level bit is set, execution output is also written to a dedicated
            // trace writer: the runtree dump goes inside execution and runtree elements, and the
            // results element stays open while the child executes. The current level is saved
            // first so it can be restored afterwards.
            if((trace.getTraceLevel() & 0x800) != 0)
            {
                logWriter = TraceLogManager.getInstance().createExecutionTraceWriter(reqEnv);
                reqEnv.setCurrentTraceWriter(logWriter);
                trace.addStream(logWriter);
                trace.beginElement(EXECUTION_ELEMENT, -1);
                trace.beginElement(RUNTREE_ELEMENT, -1);
                dump(trace);
                trace.endElement();
                trace.beginElement(RESULTS_ELEMENT, -1);
                trace.removeTraceLevel(1024);
            }

            XDataContext dataContext = environment.pushDataContext();
            // This property is set only on the forced-connection rerun chosen in execute.
            if (forceNewConnection)
                dataContext.setProperty("forceNewConnection", Boolean.TRUE); //$NON-NLS-1$
            dataContext.setRsapiDatasetName(this.getName());
            try {
                resultSet = ((IXRunnableTree) this.getChild(0)).execute(dataContext, this);
            }
            finally {
                // Popping in finally keeps the environment's data context stack balanced even when
                // execution throws.
                environment.popDataContext(dataContext);

                // profile trace should be last
                if(getDescendantsOfType(XNodeTypeEnum.XMDXLOCAL, false).length != 0)
                    QueryEngineLoggingUtils.dumpProfilingLog(environment, this);

                // Closes the results and execution elements opened above, detaches and closes the
                // writer, restores the saved level bits and then clears the tested bit. An
                // IOException here is only logged, so it cannot mask an exception from execution.
                if(logWriter!=null)
                {
                    try
                    {
                        trace.endElement();
                        trace.endElement();
                        trace.removeStream(logWriter);
                        trace.addTraceLevel(traceLevel);
                        trace.removeTraceLevel(2048);
                        reqEnv.setCurrentTraceWriter(null);
                        logWriter.close();
                    }
                    catch (IOException ioe)
                    {
                        ERROR_LOGGER.log(ioe);
                    }
                }
            }
            // Reached only after successful execution. If execution throws, nothing is cached, and
            // since the old entry was already removed the context holds no result set for this
            // dataset.
            multiRequestContext.setResultset(this, resultSet);

            if(QueryEngineLoggingUtils.isRuntreeEnabled(reqEnv))
                TraceLogManager.getInstance().closeTrace(reqEnv);
        }

        // Runs for cached and freshly executed result sets alike, so each edge's maximum-rows
        // bookkeeping is refreshed on every call.
        RSAPIEdge []edges = getEdges();
        int numEdges = edges.length;
        for (int i = 0; i < numEdges; i++) {
            edges[i].setMaxRowsRetrieved();
        }

        return resultSet;
    }

    /**
     * Convenience form that takes the execution environment from the planning environment and does
     * not force re-execution. It assumes getPlanningEnvironment returns a PlanningEnvironment.
     */
    public RSAPIPartialDataset getPartialDataset(int []startRowNumber, int []numRows,
                                                 boolean includeContext, boolean includeContextValues){
        return getPartialDataset(startRowNumber, numRows, includeContext, includeContextValues,
                                 ((PlanningEnvironment)getPlanningEnvironment()).getExecutionEnvironment(),
                                 false);
    }

    /**
     * The trace serves as the XML writer, which gives the complete internal form.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        toXMLString(trace, true, true);
    }

    @Override
    public void dumpFormattedXMLQuery(XQETrace trace) {
        getChild(0).dumpFormattedXMLQuery(trace);
    }

    public void serialize(ExecutionEnvironment executionEnv, XMLWriter writer, boolean completeDump, boolean internal) {
        serialize(executionEnv, writer, completeDump, internal, 0);
    }

    /**
     * Type adjustment runs first so that list-report data item types taken from the result set
     * columns appear in the output. For list reports whose items need adjustment, this can execute
     * the query.
     */
    public void serialize(ExecutionEnvironment executionEnv, XMLWriter writer, boolean completeDump, boolean internal, int datatypesToDisplay) {
        adjustDataItemTypes(executionEnv);
        toXMLString(writer, completeDump, internal, datatypesToDisplay);
    }

    public void toXMLString(XMLWriter writer, boolean completeDump, boolean internal) {
        toXMLString(writer, completeDump, internal, 0);
    }

    /**
     * Produces one of two shapes. The external form (internal false) wraps everything in a
     * datasetInfo element and adds numEdges. The internal form writes refQuery, allRows and the
     * optional modification and cache attributes onto the element the caller has already opened.
     * Both forms write edges in list order, followed by the cell rowset if present.
     */
    public void toXMLString(XMLWriter writer, boolean completeDump, boolean internal, int datatypesToDisplay) {

        if (!internal) {
            writer.beginElement(DATASET_INFO, -1);
        }
        writer.attribute(STRING_NAME, mName);

        if (xMdxNodeId!=null)
            writer.attribute(XMDX_NODE_ID, xMdxNodeId);

        if (internal) {
           if (mOriginalRefQueryName != null) {
             writer.attribute(STRING_ORIG_REF_QUERY, mOriginalRefQueryName);
           }
           writer.attribute(STRING_REF_QUERY, mRefQueryName);
           writer.attribute(STRING_ALL_ROWS, mAllRows);
           if(lastModified!=null)
               writer.attribute(STRING_LAST_MODIFIED, lastModified);
           // Zero and the unset value -1 are both omitted.
           if(dataCacheExpiry > 0)
               writer.attribute(STRING_DATA_CACHE_EXPIRY, dataCacheExpiry);
           if(currentDataCacheExpiry > 0)
               writer.attribute(STRING_CURRENT_DATA_CACHE_EXPIRY, currentDataCacheExpiry);
        }
        if (!internal) {
          writer.attribute("numEdges", mEdges.size());  //$NON-NLS-1$
        }

        for (RSAPIEdge edge : mEdges) {
          edge.toXMLString(writer, completeDump, internal, datatypesToDisplay);
        }

        if (mCellRowset != null) {
          mCellRowset.toXMLString(writer, completeDump, internal, datatypesToDisplay);
        }

        if (!internal) {
            writer.endElement();//"datasetInfo"
        }
    }

    public void toXMLString(XMLWriter writer) {
        toXMLString(writer, true, true);
    }

    public int getNumEdges() {
        return mEdges.size();
    }

    @Override
    public int isValidPlannedQuery() {
        return getChild(0).isValidPlannedQuery();
    }

    public String getUniqueID() {
        return mUniqueID;
    }

    public void setUniqueID(String id) {
        mUniqueID = id;
    }

    /**
     * Wrapped in RSAPIDatasetContext enter and exit, with exit in finally, so the context is left
     * even when capture or validation throws. Elements named edge and cellRowset are captured as
     * such, and any other element name becomes a runnable tree built by the node factory. Layout
     * validation runs only after every child is captured, because it needs the complete edge list
     * and the query result definition descendants.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode){

        RSAPIDatasetContext ctx = RSAPIDatasetContext.enter(this);
        try{
            assignAttributeValues(inputNode);
            List<Element> childList = inputNode.elements();
            for (Element child : childList) {
                if ((child.getName().compareTo("edge") == 0)) { //$NON-NLS-1$
                    captureEdge(env, child);
                }
                else if ((child.getName().compareTo("cellRowset") == 0)) { //$NON-NLS-1$
                    captureCellRowset(env, child);
                }
                else{
                    captureXTree(env, child);
                }

            }
            validateReportLayout();
        } finally{
            ctx.exit();
        }
    }

    /**
     * Absent attributes leave the current values untouched. allRows becomes true only for the
     * exact, case-sensitive string true; any other value, such as TRUE, sets it to false.
     */
    private void assignAttributeValues(Element inputNode) {
        Attribute attribute = inputNode.attribute(STRING_NAME);
        if (attribute != null) {
            this.setName(attribute.getStringValue());
        }

        attribute = inputNode.attribute(STRING_REF_QUERY);
        if (attribute != null) {
            setRefQueryName(attribute.getStringValue());
        }
        attribute = inputNode.attribute(STRING_ORIG_REF_QUERY);
        if (attribute != null) {
            setOriginalRefQueryName(attribute.getStringValue());
        }

        attribute = inputNode.attribute(STRING_ALL_ROWS);
        if (attribute != null) {
            if (attribute.getStringValue().compareTo(TRUE) == 0) {
                setOptimizeForAllRows(true);
            }
            else {
                setOptimizeForAllRows(false);
            }
        }
    }

    /**
     * The factory picks the node class from the element name. The tree is added at child index 0,
     * which is the index every execution path reads.
     */
    private void captureXTree(PlanningEnvironment env, Element inputNode) {
        XQENodeFactory nodeFactory = env.getNodeFactory();
        XNode xTree = (XNode) nodeFactory.createNodeByName(inputNode.getName());
        xTree.capture(env, inputNode);
        this.addChild(xTree, 0);
    }

    /**
     * The back reference is set before capture so the edge can reach its dataset while capturing.
     */
    private void captureEdge(PlanningEnvironment env, Element inputNode) {
        RSAPIEdge edge = new RSAPIEdge();
        edge.setDataset(this);
        edge.capture(env, inputNode);
        this.addEdge(edge);
    }

    private void captureCellRowset(PlanningEnvironment env, Element inputNode) {
        RSAPICellRowset cellRowset = new RSAPICellRowset();
        cellRowset.capture(env, inputNode);
        this.setCellRowset(cellRowset);
    }

    public boolean isListReport() {
        return mReportType == REPORT_TYPE_DETAIL_LIST ||
               mReportType == REPORT_TYPE_GROUP_LIST;
    }

    public boolean isInvalidReport() {
        return mReportType == REPORT_TYPE_INVALID;
    }

    public boolean isDetailListReport() {
        return mReportType == REPORT_TYPE_DETAIL_LIST;
    }

    public boolean isCrossTabReport() {
        return mReportType == REPORT_TYPE_CROSS_TAB;
    }

    public boolean isForDetailQuery() {
        return isForDetailQuery;
    }
   /**
    * A list report can have 1 edge only. Multiple nodes correspond to
    * multiple edges. At this moment if the report is neither a list nor
    * a cross tab, then it is intended to be an invalid report.
    */
    public void validateReportLayout() {
        // the layout is only determined once
        if (mReportType != REPORT_TYPE_INVALID) {
            // A type set earlier, by a previous call or by setReportType, is kept and no checks
            // run again.
            return;
        }

        // More than one edge gives a crosstab. Exactly one edge gives a crosstab when the first
        // query result definition descendant is not a list; otherwise it is a detail list if the
        // root rowset has neither a nested rowset nor a ref data item, and a group list if it has
        // either. With zero edges the type stays invalid and RSA_InvalidResultDataset is thrown.
        // Example: one edge whose root rowset references an item and nests another rowset is a
        // group list.
        int numEdges = getNumEdges();
        if(numEdges > 1) {
            mReportType = REPORT_TYPE_CROSS_TAB;
        }
        else if(numEdges == NUM_EDGES_LIST ){
       	    // Without any query result definition descendant, the single-edge case falls through
       	    // to the list classification.
       	    IXQEQueryNode[] qrds = getDescendantsOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION, false);
	    if (qrds.length > 0) {
	        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) qrds[0];
	        if (!v5QRD.isList()) {
	        	mReportType = REPORT_TYPE_CROSS_TAB;
	        }
	    }

        if (mReportType == REPORT_TYPE_INVALID) {
            RSAPIEdgeRowset rowset = getListReportEdge().getRootRowset();
            if(rowset.getNestedRowset() == null && rowset.getRefDataItem()==null){
                mReportType = REPORT_TYPE_DETAIL_LIST;
            }
            else {
                mReportType = REPORT_TYPE_GROUP_LIST;
            }
        }
        }

        // Rowset checks run only for a valid layout: first the per-report-type checks, then the
        // inter-rowset relationships for each edge.
        if (mReportType == REPORT_TYPE_INVALID) {
            throw new RSAPIReportLayoutException(XQEMessageKeys.RSA_InvalidResultDataset, getName()) ;
        }
        else { // valid Layout
            ensureRowsetsValidForReportType();

            // Now make sure that the branching nodes are valid.
            validateInterRowsetRelationships();
        }
    }

    /**
     * For a crosstab every edge is checked from its root rowset; for a list report only the single
     * edge is checked.
     */
    private void ensureRowsetsValidForReportType() {
        if(isCrossTabReport()) {
            RSAPIEdge [] edges = getEdges();
            for(RSAPIEdge edge : edges) {
                ensureRowsetsValidForCrossTab(edge.getRootRowset(), edge.getName());
            }
        }
        else if(isListReport()) {
            ensureRowsetsValidForList(getListReportEdge().getRootRowset());
        }
    }

    /**
     * Each edge validates its own rowset tree starting at its root rowset, in list order.
     */
    public void validateInterRowsetRelationships() {
        RSAPIEdge [] edges = getEdges();
        for (RSAPIEdge edge : edges)
        {
            edge.validateInterRowsetRelationships(edge.getRootRowset());
        }
    }

    /**
     * Walks the nested chain from the root. A list report allows no sibling rowset at any level,
     * and every rowset that has a nested rowset must reference a data item, so only the leaf may
     * omit one. Example: a root with a ref item nesting a leaf without one passes; a root without
     * a ref item that nests a rowset fails with RSA_NoRefDataItemInNonLeafRowset.
     */
    private void ensureRowsetsValidForList(RSAPIEdgeRowset rowset) {
        RSAPIEdgeRowset siblingRowset = rowset.getSiblingRowset();
        if(siblingRowset != null) {
            Integer rowsetId = XQEIntegerPool.getInteger(rowset.getRowsetId());
            throw new RSAPIReportLayoutException(XQEMessageKeys.RSA_SiblingRowsetInList, rowsetId.toString(), rowset.getName());
        }

        RSAPIEdgeRowset nestedRowset = rowset.getNestedRowset();
        if(nestedRowset != null) {
        	if (rowset.getRefDataItem()==null){
                Integer rowsetId = XQEIntegerPool.getInteger(rowset.getRowsetId());
        		throw new RSAPIReportLayoutException(XQEMessageKeys.RSA_NoRefDataItemInNonLeafRowset, rowsetId.toString(), rowset.getName());
        	}
            ensureRowsetsValidForList(nestedRowset);
        }
    }

    /**
     * Recurses depth first through nested and then sibling rowsets, stopping at null. Every rowset
     * reached must reference a data item and may have neither a header nor a footer rowset. The
     * checks run in that order, so only the first failing rule is reported, together with the edge
     * name, rowset name and rowset id.
     */
    private void ensureRowsetsValidForCrossTab(RSAPIEdgeRowset rowset, String edgeName) {
        if(rowset == null) {
            return;
        }
        // an edge rowset must reference a data item
        if (rowset.getRefDataItem() == null) {
            Integer rowsetId = XQEIntegerPool.getInteger(rowset.getRowsetId());
            throw new RSAPIReportLayoutException(XQEMessageKeys.RSA_NoRefDataItemInCrossTab, edgeName, rowset.getName(), rowsetId.toString());

        } else
        if (rowset.getHeaderRowset() != null) {
            Integer rowsetId = XQEIntegerPool.getInteger(rowset.getRowsetId());
            throw new RSAPIReportLayoutException(XQEMessageKeys.RSA_HeaderRowsetInCrossTab, edgeName, rowset.getName(), rowsetId.toString());
        } else
        if (rowset.getFooterRowset() != null) {
            Integer rowsetId = XQEIntegerPool.getInteger(rowset.getRowsetId());
            throw new RSAPIReportLayoutException(XQEMessageKeys.RSA_FooterRowsetInCrossTab, edgeName, rowset.getName(), rowsetId.toString());
        }

        ensureRowsetsValidForCrossTab(rowset.getNestedRowset(), edgeName);
        ensureRowsetsValidForCrossTab(rowset.getSiblingRowset(), edgeName);
    }

    /**
     * Gives each edge that has data items a consecutive position in the hybrid result set,
     * skipping empty edges, which get -1. Example: edges A with items, B empty and C with items
     * get 0, -1 and 1. An edge counts as having data items when any of its rowsets has a ref data
     * item or at least one data item. This method only ever sets hasEmptyEdge, never clears it.
     */
    public void identifyEmptyEdges() {
        int position = 0;
        for (RSAPIEdge edge: getEdges()) {
            boolean edgeHasDataItems = false;
            for (RSAPIEdgeRowset rowset: edge.getRowsets()) {
                //If a rowset has a ref data item it implicitly has data items. Refrain from searching for an actual data item unless necessary (and potentially missing).
                if (rowset.getRefDataItem() != null || rowset.getNumDataItems() > 0) {
                    edgeHasDataItems = true;
                    break;
                }
            }
            if (edgeHasDataItems) {
                edge.setHybridResultSetEdgePosition(position++);
            }
            else {
                edge.setHybridResultSetEdgePosition(-1);
                hasEmptyEdge = true;
            }
        }
        emptyEdgesIdentified = true;
    }

    public boolean getEmptyEdgesIdentified() {
        return emptyEdgesIdentified;
    }

    public boolean hasEmptyEdge() {
        return hasEmptyEdge;
    }

    // Crosstab edge data items whose usage is neither fact nor attribute become member type

    public void adjustDataItemTypes() {
        // Set before the crosstab check, so the flag reads true after any call.
        dataTypesAdjusted = true;

        // only crosstab reports are adjusted
        if(!isCrossTabReport()) {
            return;
        }

        for (RSAPIEdge edge: getEdges()) {
            for (int j = 0; j < edge.getNumRowsets(); j++) {
                RSAPIEdgeRowset rowset = edge.getRowset(j);
                // Each rowset is expected to have a ref data item; crosstab validation rejects
                // rowsets without one that are reachable from an edge root.
                RSAPIDataItem dataItem = rowset.getRefDataItem();

                // A missing type is treated as VARIANT only for the checks below; the item itself
                // receives VARIANT further down if it still has no type.
                IDataType datatype = dataItem.getDataType();
                if (null==datatype)
                    datatype=VariantType.VARIANT;

                // numeric identifiers and items of unknown usage keep their type
                if ((datatype.getSubType() == DataSubType.NUMERICTYPE &&
                    dataItem.getUsage() == RSAPIUsage.IDENTIFIER) ||
                    dataItem.getUsage() == RSAPIUsage.UNKNOWN) {
                    continue;
                }

                // if rsapi data item usage is not fact, set the type to be member type
                if (dataItem.getDataType() != MemberType.MEMBERTYPE &&
                    dataItem.getUsage() != RSAPIUsage.FACT &&
                    dataItem.getUsage() != RSAPIUsage.ATTRIBUTE) {
                    dataItem.setDataType(MemberType.MEMBERTYPE);
                }
                if (dataItem.getDataType() == null) {
                    dataItem.setDataType(VariantType.VARIANT);
                }
          }
       }
    }

    /**
     * Stops at the first item that reports needing adjustment, checking a rowset's data items
     * before its ref data item.
     */
    private boolean needAdjustDataType() {
        RSAPIEdge [] edges = getEdges();

        for (RSAPIEdge edge: edges) {
            for (RSAPIEdgeRowset rowset : edge.getRowsets()) {
                for (RSAPIDataItem dataItem : rowset.getDataItems()) {
                    if (dataItem.needAdjustDataType()) {
                        return true;
                    }
                }
                RSAPIDataItem refDataItem = rowset.getRefDataItem();
                if(refDataItem!= null && refDataItem.needAdjustDataType()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Applies to list reports only. It executes the query, reusing a cached result set when
     * present, and copies each result column's type onto the matching data item. Column j is
     * paired with alias j of the first XValueDecoration descendant, so the alias list must be in
     * column order and at least as long as the column list. The alias's rowset name selects the
     * rowsets and its column name selects the item.
     */
    public void adjustDataItemTypes(ExecutionEnvironment executionEnv) {
        if(!isListReport()) {
            return;
        }

        //
        // If all items do not need datatype adjustment (i.e. all datatypes have
        // already been provided by DQM), no need to execute the SQL query.
        // FM_REQUEST_ID = FMRequest will always be used by FM to do adjustment.
        //
        // Extract the SQL Query and execute and get the data item
        XValueDecoration xNode = (XValueDecoration)getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XVALUEDECORATION, false);
        if(xNode == null)
            return;

        boolean bValidateFromFM = false;
        // A validate operation with request ID FMRequest forces execution even when every type is
        // known, and marks each matched item as validated from FM.
        if ("validate".equals(executionEnv.getRequestEnvironment().getOperationName()) && //$NON-NLS-1$
            "FMRequest".equals(executionEnv.getRequestEnvironment().getRequestID())) //$NON-NLS-1$
            bValidateFromFM = true;


        // Without an FM validate request, the query is skipped when no data item or ref data item
        // still needs adjustment.
        if (!needAdjustDataType() && !bValidateFromFM) {

            return;
        }
        //
        // execute the query to get the datatypes.
        //
        RSAPIResultSet resultSet = execute(executionEnv, false);

        // Without tabular rowset info or an alias list there is nothing to match, so all types
        // stay as they were.
        IRowsetInfo rowsetInfo = resultSet.getResultSet().getTabularRowsetInfo();
        if (null==rowsetInfo)
            return;

        List<SQLAlias>aliasList = xNode.getAliasList();
        if (null==aliasList)
            return;

        //
        // Datatype information is available in rowsetinfo. We need to -
        //  - first discover which columns in rowsetinfo describe the datatype of references to a data item
        //  - then assign the correct datatype to the data item
        //
        RSAPIEdge [] edges = getEdges();


        for (int j=0; j<rowsetInfo.getNumColumns();j++)
        {
            IColumnInfo columnInfo = rowsetInfo.getColumnInfo(j);

            SQLAlias aliasNode = aliasList.get(j);
            for (RSAPIEdge edge: edges) {
                for (RSAPIEdgeRowset rowset : edge.getRowsets()) {
                    if (rowset.getName().equals(aliasNode.getRowsetName())) {
                        RSAPIDataItem dataItem = findRSAPIDataItem(rowset,aliasNode);
                        if (dataItem != null && (dataItem.needAdjustDataType() || bValidateFromFM)) {
                            if(bValidateFromFM)
                                dataItem.setValidateFromFM(bValidateFromFM);
                            // Clearing the adjust flag afterwards keeps later passes, including
                            // transferDataItemTypes, from overwriting this type.
                            dataItem.setDataType(columnInfo.getDataType());
                            dataItem.adjustParamDataType(columnInfo.getDataType());
                            // once the data type is adjusted we want to prevent further adjustments
                            dataItem.setAdjustDataTypeFromResultSet(false);
                        }

                    }
                }
           }
        }
    }

    /**
     * Regular data items are searched before the ref data item, and the first name match wins.
     */
    private RSAPIDataItem  findRSAPIDataItem(RSAPIEdgeRowset rowset, SQLAlias aliasNode) {
         for(RSAPIDataItem dataItem : rowset.getDataItems()) {
            if (dataItem.getName().equals(aliasNode.getColumnName())) {
               return dataItem;
            }
         }

         RSAPIDataItem refDataItem = rowset.getRefDataItem();
         if((refDataItem != null) && refDataItem.getName().equals(aliasNode.getColumnName())) {
            return refDataItem;
         }

        return null;
    }

   public boolean getDataTypesAdjusted() {
       return this.dataTypesAdjusted;
   }

   //---------------------------------------------------------------------------
   /**
    * Releases the retrieved result set associated with a particular RSAPI dataset. 
    * @param executionEnvironment A reference to the execution environment that was generated during the planning stage of XQE. 
    */
   public void releaseResultset(IExecutionEnvironment executionEnvironment) 
   {

       // The level check guards message building, so the string is assembled only when INFO
       // logging is on.
       if (DATASET_LOGGER.isOn(LogLevel.INFO)) {
           StringBuilder buffer = new StringBuilder();
           buffer.append("Releasing resultset for RSAPIDataset with id=").append(this.getUniqueID()); //$NON-NLS-1$
           DATASET_LOGGER.log(LogLevel.INFO, buffer.toString());
       }
       
       MultiRequestContext context = executionEnvironment.getMultiRequestContext();
       // When nothing is cached for this dataset the remove yields null and nothing is released,
       // so a second call does nothing.
       RSAPIResultSet result = context.removeResultset(this);      
       if (result != null) {
    	   result.release();
       }

   }

   /**
    * Only the edge list contents, the names and the report type are copied. The same edge objects
    * are appended to the target's list rather than copies of them.
    */
   @Override
   public void copyContentTo(IXQENodeFactory nodeFactory, IXQEQueryNode node) {
       RSAPIDataset rsapiNode = (RSAPIDataset) node;

       rsapiNode.mEdges.addAll(mEdges);
       rsapiNode.mRefQueryName = mRefQueryName;
       rsapiNode.mName = mName;
       rsapiNode.mReportType = mReportType;
       rsapiNode.mOriginalRefQueryName = mOriginalRefQueryName;
   }

   public String getNorbeviaSQL() {
       return norbeviaSQL;
   }

   public void setNorbeviaSQL(String sql) {
       norbeviaSQL = sql;
   }


   @Override
   public String getSQLComments() {
       return this.sqlComments;
   }
   public void setSQLComments(String comments) {
       this.sqlComments = comments;
   }

   @Override
   public Governors getGovernors() {
       // The dataset's own governors win. Otherwise the lookup climbs to the parent, and a dataset
       // with neither reports an internal error.
       if(governors != null)
           return governors;

       IXQEQueryNode parent = getParent();
       if(parent == null) {
           throwInternalError("Governors not found.");   //$NON-NLS-1$
       }
       return parent.getGovernors();
   }

   @Override
   public void setGovernors(Governors g) {
       this.governors = g;
   }

   public boolean isUseSAPMUNAsBusinessKey() {
       return mUseSAPMUNAsBusinessKey;
   }

   public void setUseSAPMUNAsBusinessKey(boolean useSAPMUNAsBusinessKey) {
       this.mUseSAPMUNAsBusinessKey = useSAPMUNAsBusinessKey;
   }

   void registerPartialDataset(RSAPIPartialDataset thePartialDataset) {
       // Partial datasets added here stay listed until they are deregistered; the same instance
       // can be added more than once.
       this.activePartialDatasets.add(thePartialDataset);
   }

   void deregisterPartialDataset(RSAPIPartialDataset thePartialDataset) {
       this.activePartialDatasets.remove(thePartialDataset);
   }

   public RSAPIPartialDataset[] getActivePartialDatasets() {
       // Returns a snapshot array, so deregistering while iterating over it does not disturb the
       // iteration.
       return this.activePartialDatasets.toArray(new RSAPIPartialDataset[0]);
   }

   public void setXmdxNodeId(Integer nodeId) {
       xMdxNodeId = nodeId;
   }

    public final void setReportType(int type) {
        this.mReportType = type;
    }

    public void setIncludeEmptyCells(boolean aIncludeEmptyCells) {
        includeEmptyCells = aIncludeEmptyCells;
    }

    public boolean getIncludeEmptyCells(){
        return includeEmptyCells;
    }

    public void setQueryFeedbacks(Set<String> feedbacks) {
        queryFeedbacks = feedbacks;
    }

    @Override
    public boolean queryFeedbackIsRequested(String feedback) {
        // No feedback set means no feedback has been requested.
        if (queryFeedbacks == null) {
            return false;
        } else {
            return queryFeedbacks.contains(feedback);
        }
    }

    public Boolean getAllowNonNumericCellValue() {
        return allowNonNumericCellValues;
    }

    public void setAllowNonNumericCellValue(Boolean flag) {
        allowNonNumericCellValues = flag;
    }

    public boolean isGenerateDerivedRowsInRSAPI() {
        return generateDerivedRowsInRSAPI;
    }

    public void setGenerateDerivedRowsInRSAPI(boolean flag) {
        generateDerivedRowsInRSAPI = flag;
    }

    /**
     * One-way switch; nothing in this class turns the mode back off.
     */
    public void setNoMetadataMode() {
        noMetadataMode = true;
    }

    public boolean isNoMetadataMode() {
        return noMetadataMode;
    }

    public boolean forDMRReport() {
        return forDMR;
    }

    public void setForDMRReport(boolean setting) {
        forDMR = setting;
    }

    public boolean forXtabRelational() {
        return forXtabRel;
    }

    public void setForXtabRelational(boolean setting) {
        forXtabRel = setting;
    }

    public boolean transferMembers() {
        return transferMembers;
    }

    public void setTransferMembers(boolean setting) {
        transferMembers = setting;
    }

    @Override
    public SQLCursorCollectionFormatter getExecutionSQLCursors() {
        return nativeSQLCursors;
    }

    @Override
    public boolean hasDQPostProcessing() {
        return ((XNode)this.getChild(0)).hasDQPostProcessing();
    }

    @Override
    public IValue getJDBCTabularResultSet(XDataContext context) {
        return ((XNode)this.getChild(0)).getJDBCTabularResultSet(context);
    }

    @Override
    public boolean loadInBackground() {
        // Returns false when child 0 is not an XNode, instead of casting it.
        if (this.getChild(0) instanceof XNode) {
            XNode xn = (XNode)this.getChild(0);
            return xn.loadInBackground();
        }
        else {
            return false;
        }
   }

    // checks if one of the rowsets in the dataset is projecting a measure
    public boolean projectsMeasures() {
        // Header and footer rowsets are skipped. A rowset counts as projecting a measure when its
        // ref data item or any of its data items has FACT usage and is not a group body measure.
        RSAPIDataItem refDataItem;

        for (RSAPIEdge edge: this.getEdges()) {
            for (RSAPIEdgeRowset rowset : edge.getRowsets()) {
                if (!rowset.isFooterRowset() && !rowset.isHeaderRowset()) {
                    if (rowset.getRefDataItem() != null) {
                        refDataItem = rowset.getRefDataItem();
                        if (refDataItem.getUsage() == RSAPIUsage.FACT && !refDataItem.isGroupbodyMeasure()) {
                            return true;
                        }
                    }

                    for (RSAPIDataItem dataItem : rowset.getDataItems()) {
                        if (dataItem.getUsage() == RSAPIUsage.FACT && !dataItem.isGroupbodyMeasure()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public List<Integer> getXV5ReinsertEdgePathElementsTargets() {
        return this.xV5ReinsertEdgePathElementsTargets;
    }

    /**
     * Null ordinals are ignored and duplicates are kept out. The list is created lazily, so the
     * getter returns null until a first target is added.
     */
    public void addXV5ReinsertEdgePathElementsTarget(Integer edgeOrdinal) {
        if(edgeOrdinal == null) {
            return;
        }

        if(this.xV5ReinsertEdgePathElementsTargets == null) {
            this.xV5ReinsertEdgePathElementsTargets = new ArrayList<Integer>();
        }

        if(!this.xV5ReinsertEdgePathElementsTargets.contains(edgeOrdinal)) {
            this.xV5ReinsertEdgePathElementsTargets.add(edgeOrdinal);
        }
    }

    /**
     * One-way switch; nothing in this class resets it to false.
     */
    public void setSqlToMessageFolderToTrue(){
        this.sqlToMessageFolder = true;
    }

    @Override
    public boolean getSqlToMessageFolder(){
        return sqlToMessageFolder;
    }

    public void setQueryPlan(byte[] plan) {
        this.queryPlan = plan;
    }

    @Override
    public byte[] getQueryPlan() {
        return queryPlan;
    }

    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx)
    {
        // Only name, xmdxNodeId when set, refQuery and allRows are persisted as attributes.
        // restoreAttributeProperty reads back these same names, and allRows is stored as a Boolean
        // to match the cast there.
        super.persistAttributeProperties(ctx);
        ctx.property(STRING_NAME, mName);
        if(xMdxNodeId!=null)
            ctx.property(XMDX_NODE_ID, xMdxNodeId);
        ctx.property(STRING_REF_QUERY, mRefQueryName);
        ctx.property(STRING_ALL_ROWS, Boolean.valueOf(mAllRows));
    }

    @Override
    protected void persistElementProperties(XQEPersistContext ctx)
    {
        // Edges are persisted as one element property, and the cell rowset only when present.
        // restoreElementProperty assigns both back by their pname.
        super.persistElementProperties(ctx);
        ctx.elementProperty(STRING_PROPERTY_EDGES, mEdges);
        if (mCellRowset != null) {
            ctx.elementProperty(STRING_PROPERTY_CELL_ROWSET, mCellRowset);
        }
    }

    /***
     * Retrieves RSAPIEdgeRowset given the name.
     * @param name the rowset name
     * @return the matching edge rowset, or null if none
     */
    public RSAPIEdgeRowset getEdgeRowsetByName(String name){
        // Searches edges in list order and each edge's rowsets in array order, stopping at the
        // first exact name match. Returns null when no rowset matches.
        RSAPIEdgeRowset result = null;
        if(mEdges != null){
            Iterator<RSAPIEdge> iter = mEdges.iterator();
            RSAPIEdge edge;
            RSAPIRowset rowset;
            while(result == null && iter.hasNext()){
                edge = iter.next();
                RSAPIEdgeRowset[] rowsets = edge.getRowsets();
                for(int count = 0; result == null && count < rowsets.length; ++count){
                    rowset = rowsets[count];
                    if(rowset.getName().equals(name)){
                        result = (RSAPIEdgeRowset)rowset;
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode)
    {
        // Values arrive already typed from the restore context, so each cast must match what
        // persistAttributeProperties wrote. Unknown attribute names are ignored.
        String name = att.getName();
        Object value = ctx.attributeValue(att);
        if (name.equals(STRING_NAME))
        {
            mName = (String)value;
        }
        else if (name.equals(XMDX_NODE_ID))
        {
            this.xMdxNodeId = (Integer)value;
        }
        else if (name.equals(STRING_REF_QUERY))
        {
            mRefQueryName = (String)value;
        }
        else if (name.equals(STRING_ALL_ROWS))
        {
            mAllRows = ((Boolean)value).booleanValue();
        }
    }


    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
    {
        // Elements without a pname, or with an unrecognised pname, leave the dataset unchanged.
        String pname = node.attributeValue("pname"); //$NON-NLS-1$
        if (pname != null)
        {
            Object value = ctx.elementValue(node);
            if (pname.equals(STRING_PROPERTY_EDGES))
            {
                mEdges = (List<RSAPIEdge>)value;
            }
            else if (pname.equals(STRING_PROPERTY_CELL_ROWSET))
            {
                mCellRowset = (RSAPICellRowset)value;
            }
        }
   }

    @Override
    protected void restoreChildren(XQERestoreContext ctx, Element node) {
        // The restore context carries this dataset as owner only while the children are restored,
        // and is reset afterwards.
        ctx.setOwner(this);
        super.restoreChildren(ctx, node);
        ctx.resetOwner();
    }

    public boolean isVectorizedQueryExecutionEnabled() {
        return this.vqeEnabled;
    }

    public void setVectorizedQueryExecutionEnabled(boolean enabled) {
        this.vqeEnabled = enabled;
    }

    public DatasetInfoExtended addExtendedDatasetInfoIfNotExist() {
        // Created once, lazily, with the current name. Later calls return the same object even if
        // the name has changed since.
        if(dataSetInfoEx==null){
            dataSetInfoEx = new DatasetInfoExtended(mName);
        }
        return getExtendedDatasetInfo();
    }

    public DatasetInfoExtended getExtendedDatasetInfo() {
        return dataSetInfoEx;
    }

    public void setLastModified(Date date) {
        this.lastModified = date;
    }

    public Date getLastModified() {
        return this.lastModified;
    }

    public long getDataCacheExpiry() {
        // Example: the initial -1 and any value never set through the setter read as 0.
        if(dataCacheExpiry<=0) // if it is an invalid value
            return 0;
        return this.dataCacheExpiry;
    }

    public void setDataCacheExpiry(long dataCacheExpiry) {
        // Non-positive arguments are ignored, so the expiry cannot be cleared back to unset once a
        // positive value is stored.
        if (dataCacheExpiry > 0)
            this.dataCacheExpiry = dataCacheExpiry;
    }

    public long getCurrentDataCacheExpiry() {
        if(currentDataCacheExpiry<=0) // if it is an invalid value
            return 0;
        return this.currentDataCacheExpiry;
    }

    public void setCurrentDataCacheExpiry(long currentDataCacheExpiry) {
        // Same rule as setDataCacheExpiry: only positive values replace the stored one.
        if (currentDataCacheExpiry > 0)
            this.currentDataCacheExpiry = currentDataCacheExpiry;
    }

    public void setForSqlQuery(boolean forSqlquery) {
        this.isForSqlQuery = forSqlquery;
    }

    public void setForDetailQuery(boolean forDetailquery) {
        this.isForDetailQuery = forDetailquery;
    }

    public boolean getForSqlQuery() {
        return isForSqlQuery;
    }

    public void setForOLAPQuery(boolean forOLAPquery) {
        this.isForOLAPQuery = forOLAPquery;
    }

    public boolean isForOLAPQuery(){
        return isForOLAPQuery;
    }
    public void setForRelationalOLAPQuery(boolean forRelationalOLAPquery) {
        this.isForRelationalOLAPQuery = forRelationalOLAPquery;
    }

    public boolean isForRelationalOLAPQuery(){
        return isForRelationalOLAPQuery;
    }
    /**
     * For each corresponding data item in toDataset, copy the type information
     * from fromDataset to toDataset.
     *
     * @param fromDataset
     * @param toDataset
     */
    public static void transferDataItemTypes(RSAPIDataset fromDataset, RSAPIDataset toDataset) {
        // Pairs edges, rowsets and data items by index, so both datasets must have the same shape,
        // with the source holding at least as many entries at each level. Only target items still
        // flagged as needing adjustment receive the source type, and those data items then have
        // their flag cleared. Ref data items copy the type from the source rowset's ref data item.
        RSAPIEdge[] fromEdges = fromDataset.getEdges();
        RSAPIEdge[] toEdges = toDataset.getEdges();
        RSAPIDataItem[] toDItems, fromDItems;

        // We can safely assume that the two datasets are structurally the same.
        //
        for (int iEdge = 0; iEdge < toEdges.length; iEdge++) {
            RSAPIEdgeRowset[] fromRowsets = fromEdges[iEdge].getRowsets();
            RSAPIEdgeRowset[] toRowsets = toEdges[iEdge].getRowsets();
            for (int iRowset = 0; iRowset < toRowsets.length; iRowset++) {
                fromDItems = fromRowsets[iRowset].getDataItems();
                toDItems = toRowsets[iRowset].getDataItems();
                for (int iItem = 0; iItem < toDItems.length; iItem++) {
                    if (toDItems[iItem].needAdjustDataType()) {
                        toDItems[iItem].setDataType(fromDItems[iItem].getDataType());
                        toDItems[iItem].setAdjustDataTypeFromResultSet(false);
                    }
                }

                RSAPIDataItem refDataItem = toRowsets[iRowset].getRefDataItem();
                if (refDataItem != null && refDataItem.needAdjustDataType()) {
                    refDataItem.setDataType(fromRowsets[iRowset].getRefDataItem().getDataType());
                }
            }
        }

    }

    public boolean hasNonDetailGroupBody() {
        // True as soon as any edge reports a non-detail group body; edges are checked in list
        // order.
        for(RSAPIEdge edge : this.getEdges()) {
            if(edge.hasNonDetailGroupBody()) {
                return true;
            }
        }
        return false;
    }

    /**
     * One-way switch; once set, the dataset reports sampled data for the rest of its life.
     */
    public void setHasSampledData(){
        mHasSampledData = true;
    }

    public boolean hasSampledData(){
        return mHasSampledData;
    }

    public Map<Integer,List<RowInfo>> getRESTRowInfo() {
        return restRowInfo;
    }

    public void setRESTRowInfo(Map<Integer,List<RowInfo>> aRowInfo) {
        restRowInfo = aRowInfo;
    }

    public void setReturnDataItemNameInPartialDataset(PlanningEnvironment env) {
        // Resolved once. The first call fixes the value from the general.rsapi
        // returnDataItemNameInPartialDataset configuration when a multi-request context exists,
        // and otherwise defaults to true; later calls change nothing.
        if (mReturnDataItemNameInPartialDataset == null) {
            boolean defaultSetting = true;
            if (null != env && null != env.getMultiRequestContext()) {
                boolean value = env.getMultiRequestContext().fetchBooleanConfiguration("general.rsapi.returnDataItemNameInPartialDataset[@enabled]", defaultSetting); //$NON-NLS-1$
                mReturnDataItemNameInPartialDataset = new Boolean(value);
            } else {
                mReturnDataItemNameInPartialDataset = new Boolean(defaultSetting);
            }
        }
    }

    public boolean getReturnDataItemNameInPartialDataset() {
        // Reads false until setReturnDataItemNameInPartialDataset has run.
        return ((mReturnDataItemNameInPartialDataset != null) && (mReturnDataItemNameInPartialDataset.booleanValue()));
    }
}
