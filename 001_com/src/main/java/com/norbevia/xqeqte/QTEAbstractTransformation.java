package com.norbevia.xqeqte;

import com.norbevia.xqeqte.exceptions.QTENoOpTransformationAppliedException;
import com.norbevia.xqeqte.exceptions.QTERuntimeException;

/**
 * Base class for all Tree query transformations.
 * 
 * Transformations are allocated a set of pass numbers during which they will execute.
 */
public abstract class QTEAbstractTransformation<N extends QTEQueryNode, P extends QTEPlanningEnvironment<N>> {

  /**
   * Map key used to index the boolean value for passesQueryCondition.
   */
  public static final String PASSES_QUERY_CONDITION = "passesQueryCondition";

  /**
   * Map key used to index the boolean value for passesNodeCondition.
   */
  public static final String PASSES_NODE_CONDITION = "passesNodeCondition";

  /**
   * Key used to retrieve an exception message from the map containing a transformations passesQueryCondition and
   * passesNodeCondition status.
   */
  public static final String EXCEPTION_MESSAGE = "exceptionMessage";

  /**
   * Value used in map to indicate passesQueryCondition was not override.
   */
  public static final String NO_QUERY_CONDITION = "No Query Condition";

  /**
   * Value used in map to indicate passesNodeCondition was not override.
   */
  public static final String NO_NODE_CONDITION = "No Node Condition";

  /**
   * Value used in map to indicate passesNodeCondition was passed.
   */
  public static final String PASS = "pass";

  /**
   * Tree iteration modes. These modes declare how the tree will be transformed. UNDEFINED means it is not set by the
   * transform; if still undefined after resolving with the library value, INDEXED is used.
   */
  public static enum Mode {
    /**
     * UNDEFINED exists only until resolveMode runs; after that the mode is always one of the other
     * four values.
     */
    UNDEFINED, TOP_DOWN, TOP_DOWN_FAST, BOTTOM_UP, INDEXED
  }

  /**
   * Iterations of a pass in which the transformation applies. UNDEFINED means the library value is used; if that is
   * UNDEFINED as well, UNLIMITED is used.
   */
  public static enum ApplicableIterations {
    /**
     * UNDEFINED is replaced by resolveApplicableIterations; after that the value is INITIAL or
     * UNLIMITED.
     */
    UNDEFINED, INITIAL, UNLIMITED
  }

  // Pass numbers in which the transformation executes; -1 means no pass number.
  protected int[] mPassNumbers = new int[] { -1 };
  protected int[] mTypes = null;

  protected String mName = null;
  protected boolean mBottomUpRestart = false;
  protected Mode mMode = Mode.UNDEFINED;
  protected ApplicableIterations mApplicableIterations = ApplicableIterations.UNDEFINED;

  // Library that created this transformation if available.
  private QTETransformationLibrary<N, P> mLibrary;
  /**
   * Static: whether names get the library prefix is decided once, by the first transformation
   * whose getName runs, and shared by every transformation of every subclass.
   */
  private static boolean mDeterminedIfLibraryPreceedsName = false;
  /**
   * Read only after determineIfNamePreceededByLibraryName has set it; the value comes from the
   * first instance checked, even if other subclasses override differently.
   */
  private static boolean mPreceedNameByLibraryName;

  /**
   * Indicates whether transformation is dependent upon one or more QTESharedPassNumbers.
   */
  private boolean mSharedPassNumbers = false;

  /**
   * Base constructor for transformations whose pass numbers do not depend on a QTESharedPassNumbers.
   */
  public QTEAbstractTransformation() {
    // Pass numbers stay at the default { -1 }, meaning no pass, until a subclass assigns
    // mPassNumbers.
    mSharedPassNumbers = false;
  }

  /**
   * Base constructor for transformations whose pass numbers are taken from a QTESharedPassNumbers.
   * 
   * @param sharedPassNumbers
   *          the shared pass numbers.
   */
  public QTEAbstractTransformation(QTESharedPassNumbers sharedPassNumbers) {
    // The array from sharedPassNumbers is stored, not copied here, and the flag stops
    // alignPassNumbersWithLibraryBasePassNumber from shifting it a second time.
    mPassNumbers = sharedPassNumbers.getPassNumbers();
    mSharedPassNumbers = true;
  }

  /**
   * Called when this transformation is being used (applied or possibly applied). Default implementation does nothing.
   */
  public void incrementUsage() {
    // Nothing to do.
  }

  /**
   * Called when this transformation's passesNodeCondition is being evaluated. Default implementation does nothing.
   */
  public void beginPassesNodeConditionUsage() {
    // Nothing to do.
  }

  /**
   * Called when this transformation's passesNodeCondition is done being evaluated.
   * 
   * @param passed
   *          if transformation passes.
   */
  public void endPassesNodeConditionUsage(boolean passed) {
    // Nothing to do.
  }

  /**
   * Called when this transformation's apply method is called. Default implementation does nothing.
   */
  public void beginApplyUsage() {
    // Nothing to do.
  }

  /**
   * Called when this transformation's apply method is done.
   */
  public void endApplyUsage() {
    // Nothing to do.
  }

  /**
   * pass numbers indicate in what processing cycle are these transforms allowed.
   * 
   * @return an int[] with the pass numbers.
   */
  public final int[] getPassNumbers() {
    // The stored array is returned directly; changing its elements changes the transformation's
    // passes.
    return mPassNumbers;
  }

  /**
   * the node types of interest to the transform.
   * 
   * @return an int[] of the node types.
   */
  public final int[] getTypes() {
    return mTypes;
  }

  /**
   * Returns the name of the transform. The default is the simple class name. If the transform requests it, the name
   * is preceded by the library name and a colon ':'.
   * 
   * @return the transforms name.
   */
  public final String getName() {
    String name;

    if (mName == null) {
      // The fallback is the simple class name. For example, "a.b.MyTransform" becomes
      // "MyTransform", and a class in no package keeps its whole name because lastIndexOf returns
      // -1.
      name = getClass().getName();
      name = name.substring(name.lastIndexOf('.') + 1);
    }

    else {
      name = mName;
    }

    determineIfNamePreceededByLibraryName();

    if (mPreceedNameByLibraryName) {
      // Requires a library to be set; an unbound transformation whose prefix flag is true throws
      // NullPointerException here.
      name = getTransformationLibrary().getLibraryName() + ":" + name;
    }

    return name;
  }

  /**
   * Is the transform to be invoked with a top down restart or a bottom up restart.
   * 
   * @return Boolean is true if bottom up restart is set, default value is false.
   */
  public final boolean getBottomUpRestart() {
    return mBottomUpRestart;
  }

  /**
   * The iteration loop mode of the transform.
   * 
   * @return a Mode enum.
   */
  public final Mode getMode() {
    return mMode;
  }

  /**
   * If the mode is UNDEFINED, sets it to the given value; if that is UNDEFINED as well, INDEXED is used.
   * 
   * @param libraryValue
   *          is the library's mode or query managers default mode.
   */
  public void resolveMode(Mode libraryValue) {
    if (mMode == Mode.UNDEFINED) {
      // The library value is used only when the transformation left its mode UNDEFINED, so an
      // explicit mode always wins over the library default.
      mMode = libraryValue;

      if (mMode == Mode.UNDEFINED) {
        mMode = Mode.INDEXED;
      }
    }
  }

  /**
   * Returns the iterations of a pass in which the transform applies.
   * 
   * @return the applicable iterations.
   */
  public final ApplicableIterations getApplicableIterations() {
    return mApplicableIterations;
  }

  /**
   * If the applicable iterations are UNDEFINED, sets them to the given value; if that is UNDEFINED as well, UNLIMITED
   * is used.
   * 
   * @param libraryValue
   *          is the library's value or query managers default value.
   */
  public final void resolveApplicableIterations(ApplicableIterations libraryValue) {
    if (mApplicableIterations == ApplicableIterations.UNDEFINED) {
      // Same precedence as resolveMode: an explicit value is kept, the library value comes next,
      // and UNLIMITED is the final default.
      mApplicableIterations = libraryValue;

      if (mApplicableIterations == ApplicableIterations.UNDEFINED) {
        mApplicableIterations = ApplicableIterations.UNLIMITED;
      }
    }
  }

  /**
   * Returns whether the transform passes the query based conditions.
   * 
   * @param rootNodeInPlan
   *          the root node in plan to be tested.
   * @param planningEnv
   *          the planning environment containing the transforms.
   * @return boolean true if the and only if the transform passes query condition tests and can proceed otherwise it may
   *         not or should not apply.
   */
  public boolean passesQueryCondition(N rootNodeInPlan, P planningEnv) {
    return true;
  }

  /**
   * Returns whether the transform passes the node based conditions for the given node.
   * 
   * @param rootNodeToApplyEfficiently
   *          the node to be tested.
   * @param planningEnv
   *          the planning environment containing the transforms.
   * @return boolean true if the and only if the transform passes node specific tests and may apply otherwise it may not
   *         or should not apply.
   */
  public boolean passesNodeCondition(N rootNodeToApplyEfficiently, P planningEnv) {
    return true;
  }

  /**
   * Given the selected node's and a query's environment, applies a transform to the query.
   * 
   * @param rootNodeInPlan
   *          the node to be transformed.
   * @param planningEnv
   *          the planning environment to use.
   */
  public abstract void apply(N rootNodeInPlan, P planningEnv);

  /**
   * Associates the transform with the library from which it came.
   * 
   * @param library
   *          the library to associate the transformation object.
   */
  void setTransformationLibrary(QTETransformationLibrary<N, P> library) {
    mLibrary = library;
  }

  /**
   * Returns the library associated with the transformation.
   * 
   * @return an instance of the library that contains the transformation or null if the transformation was unbound.
   */
  public QTETransformationLibrary<N, P> getTransformationLibrary() {
    return mLibrary;
  }

  /**
   * This method checks if subclass preceeds transformation name by library name. The result is determined only once.
   */
  private void determineIfNamePreceededByLibraryName() {
    // Once set, the flag is never reset, so later overrides of
    // transformationNamePreceededByLibraryName in other subclasses are never consulted.
    if (mDeterminedIfLibraryPreceedsName) {
      return;
    }

    boolean preceededByLibraryName = transformationNamePreceededByLibraryName();

    if (preceededByLibraryName) {
      mPreceedNameByLibraryName = true;
    }

    else {
      mPreceedNameByLibraryName = false;
    }

    mDeterminedIfLibraryPreceedsName = true;
  }

  /**
   * Returns true to have the transformation name preceded by the library name as 'libraryname:', else only the simple
   * transformation name is returned.
   */
  protected boolean transformationNamePreceededByLibraryName() {
    return false;
  }

  /**
   * This method will add the starting pass number of the library to all the requested pass numbers other than -1.
   * 
   * @param startingPassNumber
   *          an int representing the base to use.
   */
  protected void alignPassNumbersWithLibraryBasePassNumber(int startingPassNumber) {
    // Do nothing if transformation uses one or more QTESharedPassNumbers, as their values have already been calculated.
    if (mSharedPassNumbers) {
      // Shared pass numbers were already computed, and the array may be shared with other
      // transformations, so shifting here would offset them more than once.
      return;
    }

    for (int i = 0; i < mPassNumbers.length; i++) {
      // -1 marks "no pass" and must stay -1; adding the base would turn it into a real pass
      // number. For example, { -1, 2 } with base 100 becomes { -1, 102 }.
      if (mPassNumbers[i] != -1) {
        mPassNumbers[i] += startingPassNumber;
      }
    }
  }

  /**
   * Throws a QTENoOpTransformationAppliedException to signal that a transformation made no changes.
   * 
   * @throws QTERuntimeException
   *           always.
   */
  protected void handleNoOpTransformation() throws QTERuntimeException {
    // Callers must treat this exception as a signal that apply made no change, not as a failure.
    throw new QTENoOpTransformationAppliedException(this);
  }
}
