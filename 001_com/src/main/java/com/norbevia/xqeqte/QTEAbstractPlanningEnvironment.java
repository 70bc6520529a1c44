package com.norbevia.xqeqte;

import java.util.Random;

/**
 * Base planning environment in which query transformations are applied to the tree representing the query statement.
 */
public abstract class QTEAbstractPlanningEnvironment<N extends QTEQueryNode> implements QTEPlanningEnvironment<N> {

  // Initial values meaning "not set".
  public static final long INIITAL_QUERY_PLANNING_TIME_LIMIT = -1;
  /**
   * A negative limit means no multiplier limit has been set; callers must test for -1 before using
   * it as a factor.
   */
  public static final int INITIAL_QUERY_NODE_MULTIPLIER_LIMIT = -1;

  // Node transformation applied twice definitions.
  public static final int CHECK_TRANSFORM_APPLIED_TWICE_NOT_ESTABLISHED = -1;
  /**
   * Zero enables the check and one disables it; -1 leaves the choice to whoever resolves the
   * setting later.
   */
  public static final int CHECK_TRANSFORM_APPLIED_TWICE_ENABLED = 0;
  public static final int CHECK_TRANSFORM_APPLIED_TWICE_DISABLED = 1;

  /**
   * Set by transformations when they change the tree and cleared by the caller between passes;
   * this class never clears it on its own.
   */
  private boolean mTreeHasBeenModified;
  /**
   * Starts false, so lock node planning is off until enableLockNodeQueryPlanning is called.
   */
  private boolean lockNodeQueryPlanning;
  /**
   * Only meaningful while lockNodeQueryPlanning is true; disabling planning leaves the last type
   * in place.
   */
  private int lockNodeType;

  /**
   * Flag that controls if transformations applied twice to same node in a pass is checked for. A value of
   * CHECK_TRANSFORM_APPLIED_TWICE_ENABLED means the transformation is checked. A value of
   * CHECK_TRANSFORM_APPLIED_TWICE_DISABLED means the transformation is not checked for.
   */
  private int mCheckTransformationAppliedTwicetoNodeInSamePass = CHECK_TRANSFORM_APPLIED_TWICE_NOT_ESTABLISHED;

  // The time allowed for transforming the query before timing out.
  private long queryPlanningTimeLimit = INIITAL_QUERY_PLANNING_TIME_LIMIT;
  // The time to transform plan, so far.
  private long planTimeMilliSeconds = 0;
  // The maximum number of nodes allowed in the query tree.
  private int queryPlanningMaximumNumberOfNodesInQueryTree = 0;
  // Flag that, when set to true, allows for the loading of information from the configuration files. When false, this
  // information is ignored.
  private boolean mLoadingOfConfigurationInformation = true;

  /**
   * Tri-state: null means the configuration gave no value, and getQueryLineageTrackingEnabled
   * treats null as disabled.
   */
  protected Boolean mQueryLineageEnabledInConfig = null;

  /*
   * The root of the query.
   */
  private N root;

  // The query node tree from which the lineage for the current query has been constructed.
  private QTEQueryNode queryLineage;

  /**
   * -1 means not set, unlike the index multiplier below, where 0 means unlimited.
   */
  private int queryNodeMultiplierLimit = INITIAL_QUERY_NODE_MULTIPLIER_LIMIT;
  // The size multiplier of the index.
  private int queryNodeIndexMultiplierLimit = QTENodeIndex.INITIAL_QUERY_NODE_INDEX_MULTIPLIER_LIMIT;

  // Random number generator for randomization of tranformation application.
  private Random random = null;
  /**
   * Independent of random: the flag can be true while no generator has been set, so users of
   * getRandom must handle null.
   */
  private boolean randomizeTransformations = false;

  /**
   * Creates a new QTENodeIndex with the index multiplier limit of this environment.
   */
  public QTENodeIndex<N> getNodeIndex() {
    // A new, empty index is built on every call, so callers that need one shared index must keep
    // the returned object.
    return new QTENodeIndex<N>(queryNodeIndexMultiplierLimit);
  }

  /**
   * Used to set the flag that flags the tree as being modified.
   */
  public void setTreeHasBeenModified() {
    mTreeHasBeenModified = true;
  }

  /**
   * Used to reset the flag that flags the tree as being modified.
   */
  public void resetTreeHasBeenModified() {
    mTreeHasBeenModified = false;
  }

  /**
   * Used to get the flag that flags the tree as being modified.
   */
  public boolean getTreeHasBeenModified() {
    return mTreeHasBeenModified;
  }

  /**
   * Disables lock node query planning.
   */
  public void disableLockNodeQueryPlanning() {
    lockNodeQueryPlanning = false;
  }

  /**
   * Returns whether lock node query planning is enabled.
   */
  public boolean getLockNodeQueryPlanningEnabled() {
    // Same value as isLockNodeQueryPlanningEnabled; both accessors read one field.
    return lockNodeQueryPlanning;
  }

  /**
   * Used to get the setting that controls if transformations applied twice to same node in a pass is checked for.
   */
  public int getCheckTransformationAppliedTwiceToNodeInSamePass() {
    return mCheckTransformationAppliedTwicetoNodeInSamePass;
  }

  /**
   * Returns whether lock node query planning is enabled.
   */
  public boolean isLockNodeQueryPlanningEnabled() {
    return lockNodeQueryPlanning;
  }

  /**
   * Enables lock node query planning for the given node type.
   */
  public void enableLockNodeQueryPlanning(int theLockNodeType) {
    // The type is stored before the flag is raised, so a reader that sees the flag set also sees
    // the matching type.
    lockNodeType = theLockNodeType;
    lockNodeQueryPlanning = true;
  }

  /**
   * Used to set the flag that controls if transformations applied twice to same node in a pass is checked for. A value
   * of CHECK_TRANSFORM_APPLIED_TWICE_ENABLED means the transformation is checked. A value of
   * CHECK_TRANSFORM_APPLIED_TWICE_DISABLED means the transformation is not checked for.
   */
  public void setCheckTransformationAppliedTwiceToNodeInSamePass(int setting) {
    mCheckTransformationAppliedTwicetoNodeInSamePass = setting;
  }

  /**
   * Used to get the Node type of the node that is locked.
   */
  public int getLockNodeType() {
    return lockNodeType;
  }

  /**
   * Returns a string representing the node type.
   */
  @Override
  public abstract String getNodeTypeName(int nodeType);

  /**
   * Used to set the maximum number of nodes in the query tree. A zero value means unlimited.
   */
  public void setMaximumNumberOfNodesInQueryTree(int maximumNumberOfNodesInQueryTree) {
    // No range check is made; zero means unlimited, and a negative value is stored unchanged.
    queryPlanningMaximumNumberOfNodesInQueryTree = maximumNumberOfNodesInQueryTree;
  }

  /**
   * Returns the maximum number of nodes in the query tree.
   */
  public int getMaximumNumberOfNodesInQueryTree() {
    return queryPlanningMaximumNumberOfNodesInQueryTree;
  }

  /**
   * The setter for the flag used to signal whether information is loaded from the configuration file or not. When
   * false, the configuration files are ignored.
   */
  public void setLoadingOfConfigurationInformation(boolean allowed) {
    mLoadingOfConfigurationInformation = allowed;
  }

  /**
   * The getter for the flag used to signal whether information is loaded from the configuration file or not. When
   * false, the configuration files are ignored.
   */
  public boolean getLoadingOfConfigurationInformation() {
    return mLoadingOfConfigurationInformation;
  }

  /**
   * Sets the root of the query.
   */
  @Override
  public void setRoot(N theRoot) {
    root = theRoot;
  }

  /**
   * Returns the root of the query.
   */
  @Override
  public N getRoot() {
    return root;
  }

  /**
   * Constructs the query lineage from a non-indexed deep copy of the root and initializes the lineage of the nodes.
   */
  @Override
  public void constructQueryLineage() {

    // Lineage is built only when tracking was explicitly enabled; a null or false setting makes
    // this a no-op.
    if (!getQueryLineageTrackingEnabled()) {
      return;
    }

    // With no root there is nothing to copy, and queryLineage keeps any earlier value.
    if (root == null) {
      return;
    }

    // Deep copy the root of the query to start with.
    queryLineage = deepCopyNodeNonIndexed(root);

    // Now note lineage of all nodes.
    root.initializeLineage(queryLineage);
  }

  /**
   * Does a deep copy of a node and it's children without indexing it.
   * 
   * @param nodeToCopy
   *          the node and its children to copy.
   * @return the new object
   */
  public abstract QTEQueryNode deepCopyNodeNonIndexed(QTEQueryNode nodeToCopy);

  /**
   * This releases the query lineage object from the planning environment.
   */
  @Override
  public void releaseQueryLineage() {

    // The check guards both steps, so lineage built while tracking was on is not released if
    // tracking is switched off before this call.
    if (!getQueryLineageTrackingEnabled()) {
      return;
    }

    if (root != null) {
      root.deleteLineage(true);
    }
    // Delete this query's lineage.
    queryLineage = null;
  }

  /**
   * Returns whether node lineage information is gathered. By default it is disabled.
   * 
   * @return true if Lineage should be gathered, else false
   */
  public boolean getQueryLineageTrackingEnabled() {
    // Unboxing a null Boolean would throw NullPointerException, so null is mapped to false first.
    if (mQueryLineageEnabledInConfig == null) {
      return false;
    } else {
      return mQueryLineageEnabledInConfig;
    }
  }

  /**
   * Enables or disables gathering of node lineage information.
   * 
   * @param flag
   *          true if Lineage should be gathered, null or false otherwise
   */
  public void setQueryLineageTrackingEnabled(Boolean flag) {
    mQueryLineageEnabledInConfig = flag;
  }

  /**
   * Sets the multiplier for the query node limit. A value of -1 means it is not set.
   */
  @Override
  public void setQueryNodeMultiplierLimit(int multiplier) {
    queryNodeMultiplierLimit = multiplier;
  }

  /**
   * Returns the multiplier for the query node limit.
   */
  @Override
  public int getQueryNodeMultiplerLimit() {
    return queryNodeMultiplierLimit;
  }

  /**
   * The size multiplier of the index. Returns 0 if not set.
   * 
   * @return an int representing the index multiplier limit.
   */
  public int getQueryNodeIndexMultiplierLimit() {
    return queryNodeIndexMultiplierLimit;
  }

  /**
   * Sets the index size multiplier.
   */
  @Override
  public void setQueryNodeIndexMultiplierLimit(int multiplier) {
    queryNodeIndexMultiplierLimit = multiplier;
  }

  /**
   * Sets the time limit of how long a query should take to plan (transform).
   */
  @Override
  public void setQueryPlanningTimeLimit(long planningTimeLimit) {
    queryPlanningTimeLimit = planningTimeLimit;
  }

  /**
   * Returns the time limit of how long a query should take to plan (transform).
   */
  @Override
  public long getQueryPlanningTimeLimit() {
    return queryPlanningTimeLimit;
  }

  /**
   * This call returns the seed used for the random number generator. By default in this implementation, it returns a
   * random value.
   */
  @Override
  public int getRandomSeed() {
    // A new generator is made per call, so two calls normally give different seeds and runs are
    // not reproducible unless a subclass overrides this.
    Random seedGenerator = new Random();
    return seedGenerator.nextInt();
  }

  /**
   * This returns the random number generator, or null if none was set.
   */
  @Override
  public Random getRandom() {
    return random;
  }

  /**
   * This call sets the random number generator to a new one or null.
   */
  @Override
  public void setRandom(Random newRandom) {
    random = newRandom;
  }

  /**
   * Return the flag setting for randomizing transformation application.
   * 
   * @return the randomizeTransformations flag
   */
  @Override
  public boolean getRandomizeTransformations() {
    return randomizeTransformations;
  }

  /**
   * Set the flag to randomize transformation application.
   * 
   * @param newRandomizeTransformations
   *          the randomizeTransformations flag to set
   */
  @Override
  public void setRandomizeTransformations(boolean newRandomizeTransformations) {
    this.randomizeTransformations = newRandomizeTransformations;
  }

  /**
   * return the current plan time in milliseconds.
   * 
   * @return the current plan time in milliseconds.
   */
  public long getPlanTime() {
    return planTimeMilliSeconds;
  }

  /**
   * setter for the plan time.
   * 
   * @param milliSeconds
   *          the plan time to set.
   */
  public void setPlanTime(long milliSeconds) {
    // Stored as given; accumulating elapsed time is the caller's job.
    planTimeMilliSeconds = milliSeconds;
  }
}
