/*
 * Holds the per-request state a query planner works against: the root query tree and its optional
 * lineage copy, the node factory, models keyed by data source name, set-once logical storage and
 * smart metadata, planning limits, lock-node mode and the trace log. setPlanningActive attaches a
 * request environment, and setPlanningInactive detaches it and clears the node index. While an
 * environment is attached, setTreeHasBeenModified reaches the superclass only if planning is
 * active. openPlanningLog installs a trace on a writer from TraceLogManager, and closePlanningLog
 * later closes that writer. The lineage methods build and release the root's shadow tree only when
 * tracking is enabled.
 */
package com.ibm.cognos.aurora.core.expert.inference;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.smd.ISmartMetadata;
import com.ibm.cognos.aurora.api.util.IIdentifiable;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.bibusservice.RequestEnvironment;
import com.ibm.cognos.aurora.core.expert.exception.XQERuntimeException;
import com.ibm.cognos.aurora.core.expert.trace.TraceLogManager;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.model.NavigationHelper;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 *
 * This class represents the environment during planning.
 *
 */
public class PlanningEnvironment extends SimplePlanningEnvironment implements IPlanningEnvironment {

    /**
     * Sentinel for a time limit that has not been set; both the field initializer and the
     * constructor start from it.
     */
    public static final long INIITAL_QUERY_PLANNING_TIME_LIMIT = -1;

    private long queryPlanningTimeLimit = INIITAL_QUERY_PLANNING_TIME_LIMIT;

    /**
     * Node-count ceiling for the query tree; it is zero until the package-private setter below
     * changes it.
     */
    private int queryPlanningMaximumNumberOfNodesInQueryTree = 0;

    /**
     * The three CHECK_TRANSFORM_APPLIED_TWICE values form a tri-state for
     * mCheckTransformationAppliedTwicetoNodeInSamePass; this one means no choice has been made
     * yet, and it is the starting value.
     */
    public static final int CHECK_TRANSFORM_APPLIED_TWICE_NOT_ESTABLISHED = -1;

    public static final int CHECK_TRANSFORM_APPLIED_TWICE_ENABLED = 0;

    public static final int CHECK_TRANSFORM_APPLIED_TWICE_DISABLED = 1;

    /**
     * Free-form settings exposed by getProperties; the same map instance is handed out, so
     * callers' puts and removes change this environment's state.
     */
    private final Map<String, Object> properties;

    /**
     * Attached only by setPlanningActive and cleared by setPlanningInactive; while it is null,
     * getExecutionEnvironment returns null and setTreeHasBeenModified always passes through to the
     * superclass.
     */
    private RequestEnvironment requestEnv;

    // is this environment actively being used as part of query planning
    private boolean planningActive;

    private IXQEQueryNode root; /* The original root tree */

    /**
     * Deep, non-indexed copy of root made by constructQueryLineage; it is null before that call
     * and again after releaseQueryLineage.
     */
    private IXQEQueryNode queryLineage; /* The "shadow" query */

    private XQENodeFactory nodeFactory;

    private boolean randomizeTransformations;
    private Random random;

    private boolean traceQueryLineage = false;

    // Writer currently receiving trace output
    private Writer curTraceWriter;

    private int mCheckTransformationAppliedTwicetoNodeInSamePass =
        CHECK_TRANSFORM_APPLIED_TWICE_NOT_ESTABLISHED;

    /**
     * Sentinel for an unset multiplier limit, returned by getQueryNodeMultiplerLimit until
     * setQueryNodeMultiplierLimit is called.
     */
    public static final int INITIAL_QUERY_NODE_MULTIPLIER_LIMIT = -1;

    private int queryNodeMultiplierLimit = INITIAL_QUERY_NODE_MULTIPLIER_LIMIT;

    /**
     * Node type recorded by enableLockNodeQueryPlanning; it keeps its last value after lock mode
     * is disabled, so read it together with lockNodeQueryPlanning.
     */
    private int lockNodeType;

    private boolean lockNodeQueryPlanning;

    private boolean mLoadingOfConfigurationInformation;

    /**
     * Writer opened by openPlanningLog and closed by closePlanningLog; each open replaces the
     * reference held here.
     */
    private Writer logWriter;

    private ILogger logger = null;

    /**
     * Reassigns the field defaults explicitly; the configuration-loading flag starts true, while
     * every other boolean flag starts false.
     */
    public PlanningEnvironment() {
        super();
        queryPlanningTimeLimit = INIITAL_QUERY_PLANNING_TIME_LIMIT;
        properties = new HashMap<>();

        planningActive = false;
        randomizeTransformations = false;
        random = null;
        traceQueryLineage = false;
        mCheckTransformationAppliedTwicetoNodeInSamePass =
            CHECK_TRANSFORM_APPLIED_TWICE_NOT_ESTABLISHED;
        queryNodeMultiplierLimit = INITIAL_QUERY_NODE_MULTIPLIER_LIMIT;
        mLoadingOfConfigurationInformation = true;
        logWriter = null;
        logger = null;
    }

    public ILogger getLogger() {
        return logger;
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    /**
     * Holds the associative models, keyed by the name of their data source.
     */
    protected Map<String, IAssociativeModel> models = new HashMap<String, IAssociativeModel>();

    /**
     * Looked up by getNavigationHelper before it builds a new helper.
     */
    protected Map<IAssociativeModel, NavigationHelper> navigationHelpers =
        new HashMap<IAssociativeModel, NavigationHelper>();

    protected IQueryLogicalStorage qls = null;

    protected ISmartMetadata smd = null;

    public IQueryLogicalStorage getQueryLogicalStorage() {
        return qls;
    }

    /**
     * Set-once: a call made while storage is already present throws IllegalStateException, while
     * passing null leaves the slot empty so a later call can still set it.
     */
    public void setQueryLogicalStorage(IQueryLogicalStorage queryLogicalStorage) {
        if (null != qls) {
            throw new IllegalStateException("The IQueryLogicalStorage is already set");
        }
        qls = queryLogicalStorage;
    }

    public ISmartMetadata getSmartMetadata() {
        return smd;
    }

    /**
     * Same set-once rule as setQueryLogicalStorage.
     */
    public void setSmartMetadata(ISmartMetadata smartMetadata) {
        if (null != smd) {
            throw new IllegalStateException("The ISmartMetadata is already set");
        }
        smd = smartMetadata;
    }

    /**
     * Looks up the name that setModel stored, which is the data source's getName(); a name never
     * registered throws IllegalStateException with no message rather than returning null.
     */
    public IAssociativeModel getModel(String fileName) {
        IAssociativeModel model = models.get(fileName);
        if (model != null) {
            return model;
        }
        throw new IllegalStateException();
    }

    /**
     * Returns the helper registered for the model, or a new NavigationHelper wrapping the model
     * when the map holds none for it.
     */
    public NavigationHelper getNavigationHelper(IAssociativeModel model) {
        NavigationHelper navigationHelper = navigationHelpers.get(model);
        if (null == navigationHelper) {
            navigationHelper = new NavigationHelper(model);
        }
        return navigationHelper;
    }

    /**
     * Registers under dataSource.getName(); a second model for the same name replaces the first.
     */
    public void setModel(IIdentifiable dataSource, IAssociativeModel associativeModel) {
        models.put(dataSource.getName(), associativeModel);
    }

    public void setNodeFactory(XQENodeFactory theNodeFactory) {
        nodeFactory = theNodeFactory;
    }

    public XQENodeFactory getNodeFactory() {
        return nodeFactory;
    }

    public void setRoot(IXQEQueryNode theRoot) {
        root = theRoot;
    }

    public IXQEQueryNode getRoot() {
        return root;
    }

    /**
     * Randomization is off and random is null by default, so code that reads getRandom must expect
     * null until setRandom is called.
     */
    protected boolean getRandomizeTransformations() {
        return randomizeTransformations;
    }

    protected void setRandomizeTransformations(boolean newRandomizeTransformations) {
        randomizeTransformations = newRandomizeTransformations;
    }

    protected Random getRandom() {
        return random;
    }

    protected void setRandom(Random newRandom) {
        random = newRandom;
    }

    private void setRequestEnvironment(RequestEnvironment env) {
        requestEnv = env;
    }

    public RequestEnvironment getRequestEnvironment() {
        return requestEnv;
    }

    /**
     * Delegates to the attached request environment, so it yields null when none is attached, for
     * example before setPlanningActive or after setPlanningInactive.
     */
    public ExecutionEnvironment getExecutionEnvironment() {

        ExecutionEnvironment executionEnvironment = null;
        if (null != requestEnv) {
            executionEnvironment = requestEnv.getExecutionEnvironment();
        }

        return executionEnvironment;
    }

    /**
     * Copies the tree first and then links root to the copy, so nodeFactory must be set
     * beforehand; it does nothing when tracking is disabled or no root exists.
     */
    public void constructQueryLineage() {

        if (!getQueryLineageTrackingEnabled()) {
            return;
        }

        if (root == null) {
            return;
        }

        queryLineage = getNodeFactory().deepCopyNodeNonIndexed(root);
        root.initializeLineage(queryLineage);
    }

    /**
     * Undoes constructQueryLineage; unlike that method it dereferences root without a null check,
     * so root must be set whenever tracking is enabled here.
     */
    public void releaseQueryLineage() {

        if (!getQueryLineageTrackingEnabled()) {
            return;
        }

        root.deleteLineage(true);

        queryLineage = null;
    }

    public void setTraceQueryLineage(boolean value) {
        traceQueryLineage = value;
    }

    public boolean traceQueryLineage() {
        return traceQueryLineage;
    }

    /**
     * Sets a query planning time limit.
     *
     * @param planningTimeLimit the time limit.
     */

    public void setQueryPlanningTimeLimit(long planningTimeLimit) {
        queryPlanningTimeLimit = planningTimeLimit;
    }

    /**
     * @return the current query planning time limit
     */

    public long getQueryPlanningTimeLimit() {
        return queryPlanningTimeLimit;
    }

    /**
     * Package-private, so only classes in this package can change the node ceiling.
     */
    void setMaximumNumberOfNodesInQueryTree(int maximumNumberOfNodesInQueryTree) {
        queryPlanningMaximumNumberOfNodesInQueryTree = maximumNumberOfNodesInQueryTree;
    }

    int getMaximumNumberOfNodesInQueryTree() {
        return queryPlanningMaximumNumberOfNodesInQueryTree;
    }

    public void setQueryNodeMultiplierLimit(int multiplier) {
        queryNodeMultiplierLimit = multiplier;
    }

    public int getQueryNodeMultiplerLimit() {
        return queryNodeMultiplierLimit;
    }

    /**
     * Enabling while already enabled first switches lock mode off and then throws
     * QTEEngineException naming the type from the earlier call, because lockNodeType has not yet
     * been overwritten. Example: enable(A) then enable(B) leaves lock mode disabled, lockNodeType
     * still A, and the message reports A's type name.
     */
    public void enableLockNodeQueryPlanning(int theLockNodeType) {

        if (lockNodeQueryPlanning) {

            disableLockNodeQueryPlanning();
            throw new QTEEngineException(
                CoreMessageKeys.QTE_LockedNodeModeAlreadyEnabled,
                getNodeFactory().getNodeTypeName(lockNodeType));
        }

        lockNodeType = theLockNodeType;
        lockNodeQueryPlanning = true;

    }

    public void disableLockNodeQueryPlanning() {
        lockNodeQueryPlanning = false;
    }

    public int getLockNodeType() {
        return lockNodeType;
    }

    public boolean getLockNodeQueryPlanningEnabled() {
        return lockNodeQueryPlanning;
    }

    public int getCheckTransformationAppliedTwiceToNodeInSamePass() {
        return mCheckTransformationAppliedTwicetoNodeInSamePass;
    }

    public void setCheckTransformationAppliedTwiceToNodeInSamePass(int setting) {
        mCheckTransformationAppliedTwicetoNodeInSamePass = setting;
    }

    public void setLoadingOfConfigurationInformation(boolean allowed) {
        mLoadingOfConfigurationInformation = allowed;
    }

    public boolean getLoadingOfConfigurationInformation() {
        return mLoadingOfConfigurationInformation;
    }

    /**
     * Asks the TraceLogManager singleton for a writer for this request. When it returns null, the
     * trace is still installed via setTrace but has no stream, and the current trace writer stays
     * as it was.
     */
    public XQETrace openPlanningLog(RequestEnvironment reqEnv) {
        logWriter = TraceLogManager.getInstance().createPlanningTraceWriter(reqEnv);

        XQETrace trace = new XQETrace();
        if (logWriter != null) {
            trace.addStream(logWriter);

            setCurrentTraceWriter(logWriter);
        }

        setTrace(trace);

        return trace;
    }

    /**
     * Closes the writer from the last openPlanningLog and turns an IOException into an unchecked
     * XQERuntimeException; with no writer open it does nothing.
     */
    public void closePlanningLog() {
        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException ioe) {
                throw XQERuntimeException.wrap(ioe);
            }
        }
    }

    public void setCurrentTraceWriter(Writer writer) {
        curTraceWriter = writer;
    }

    public Writer getCurrentTraceWriter() {
        return curTraceWriter;
    }

    @Override
    public void setTreeHasBeenModified() {

        /*
         * Modifying the tree is only an error while a request environment is
         * attached but planning is not active.
         */
        if (planningActive || (getRequestEnvironment() == null)) {

            super.setTreeHasBeenModified();
        } else {

            throw new XQERuntimeException(
                CoreMessageKeys.GEN_FoundInternalErrorParam,
                "setTreeHasBeenModified on inactive planning environment");
        }

    }

    /**
     * Marks planning active and attaches the environment; setPlanningInactive undoes both and also
     * calls clearNodeIndex on the superclass.
     */
    public void setPlanningActive(RequestEnvironment reqEnv) {
        planningActive = true;
        setRequestEnvironment(reqEnv);
    }

    public void setPlanningInactive() {
        planningActive = false;
        setRequestEnvironment(null);
        super.clearNodeIndex();
    }

    /**
     * Empty hooks; since they are public and non-final, subclasses can override them to run code
     * at the start and end of planning.
     */
    public void initializePlanning() {
    }

    public void finalizePlanning() {
    }

    /**
     * Returns the live map built in the constructor, not a copy.
     */
    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

}
