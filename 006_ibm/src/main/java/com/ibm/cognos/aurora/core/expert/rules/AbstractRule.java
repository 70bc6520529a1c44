package com.ibm.cognos.aurora.core.expert.rules;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.config.ServiceEnumeration;
import com.ibm.cognos.aurora.core.expert.config.XQEConfiguration;
import com.ibm.norbevia.aurora.core.expert.config.XQEConfigurationManager;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.inference.QTESharedPassNumbers;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class is the base class of all transformation rules.
 * 
 */
public abstract class AbstractRule {

	private static final String PASSES_QUERY_CONDITION = "passesQueryCondition"; //$NON-NLS-1$

	private static final String PASSES_NODE_CONDITION = "passesNodeCondition"; //$NON-NLS-1$

	private static final String EXCEPTION_MESSAGE = "exceptionMessage"; //$NON-NLS-1$

	private static final String NO_QUERY_CONDITION = "No Query Condition"; //$NON-NLS-1$

	private static final String NO_NODE_CONDITION = "No Node Condition"; //$NON-NLS-1$

	private static final String PASS = "pass"; //$NON-NLS-1$
	
	private static final String VALUE_TRUE = "true"; //$NON-NLS-1$
	
	private static final String VALUE_FALSE = "false"; //$NON-NLS-1$

	private static final String REASON = "reason"; //$NON-NLS-1$

	public static enum Mode {
		UNDEFINED, TOP_DOWN, BOTTOM_UP, INDEXED
	};

	public static enum ApplicableIterations {
		UNDEFINED, INITIAL, UNLIMITED
	};

	/**
	 * @uml.property name="mPassNumbers"
	 */
	protected int[] mPassNumbers = { -1 };

	/**
	 * This is a collection of the different types of ISCI nodes to which the
	 * transformations applies to.
	 * 
	 * @uml.property name="mTypes"
	 */
	protected int[] mTypes = null;

	// optional attributes
	/**
	 * This is the short English name for this transformation.
	 * 
	 * @uml.property name="mName"
	 */
	protected String mName = null;

	/**
	 * This flag indicates if, after applying a rule, the transformation process
	 * must restart from the bottom of the tree. The value is 'true' or 'false'
	 * ('false' by default).
	 * 
	 * @uml.property name="mBottomUpRestart"
	 */
	protected boolean mBottomUpRestart = false;

	/**
	 * This is the pattern that applies to a rule in transformation. There are
	 * different types of rules possible: bottomUp or topDown or indexed.
	 * 
	 * @uml.property name="mMode"
	 */
	protected Mode mMode = Mode.UNDEFINED;

	/**
	 * This attribute is used by each of the rule objects; one rule object can
	 * apply successfully once, or more than once by that specific library in
	 * transformation.
	 * 
	 * @uml.property name="mApplicableIterations"
	 */
	protected ApplicableIterations mApplicableIterations = ApplicableIterations.UNDEFINED;

	/**
	 * @uml.property name="library"
	 * @uml.associationEnd multiplicity="(0 1)"
	 *                     inverse="rule:com.ibm.cognos.aurora.core.expert.rules.
	 *                     AbstractRuleLibrary"
	 */
	private AbstractRuleLibrary mLibrary;

	/**
	 * Cached once per JVM, not per rule: the first successful configuration read fixes the naming
	 * for every rule. It stays false while no AURORA configuration is available, so the lookup is
	 * retried on each getName call.
	 */
	private static boolean mDeterminedIfLibraryPreceedsName = false;

	/**
	 * Only meaningful once mDeterminedIfLibraryPreceedsName is set; read by getName to decide
	 * whether to prefix the library name.
	 */
	private static boolean mPreceedNameByLibraryName = false;

	/**
	 * This attribute indicates whether a Rule owns the Pass Numbers (when using
	 * a non-shared collections of Pass Numbers), or uses a shared collection
	 * (shared among different AbractRule objects in the same library).
	 * 
	 */
	private boolean mSharedPassNumbers = false;

	/**
	 * Default Constructor.
	 */
	public AbstractRule() {
		mSharedPassNumbers = false;
	}

	/**
	 * Constructor that creates the rule with the given shared pass numbers.
	 * 
	 * @param sharedPassNumbers
	 */
	public AbstractRule(QTESharedPassNumbers sharedPassNumbers) {
		// The array is held by reference, so every rule built from the same QTESharedPassNumbers
		// sees any change to it, including the library's base-pass offset.
		mPassNumbers = sharedPassNumbers.getPassNumbers();
		// Marks the array as not owned, so alignPassNumbersWithLibraryBasePassNumber leaves it
		// alone and the offset is applied once, by the library.
		mSharedPassNumbers = true;
	}

	/**
	 * Get the rule pass numbers. If the passes are shared, translating the pass
	 * numbers using the library base pass number is not necessary, as the
	 * shared passes have already been translated.
	 * 
	 * @return @
	 * @uml.property name="mPassNumbers"
	 */
	public final int[] getPassNumbers() {
		// Returns the live array, not a copy; for shared pass numbers, writing into it affects
		// every rule sharing it.
		return mPassNumbers;
	}

	/**
	 * Get the rule types.
	 * 
	 * @return @
	 * @uml.property name="mTypes"
	 */
	public final int[] getTypes() {
		return mTypes;
	}

	/**
	 * Get the rule name.
	 * 
	 * @return @
	 * @uml.property name="mName"
	 */
	public final String getName() {
		String name;
		// use the simple class name of the transformation if name is not
		// defined.
		if (mName == null) {
			// Fallback name is the simple class name, e.g. "a.b.MyRule" becomes "MyRule"; a class
			// with no package gives lastIndexOf -1 and the whole name.
			name = getClass().getName();
			name = name.substring(name.lastIndexOf('.') + 1); // trim off
																// package
		} else {
			name = mName;
		}
		// Must run before the prefix check, since it is what sets the static flag read below.
		determineIfNamePreceededByLibraryName();

		if (mPreceedNameByLibraryName) {
			// Requires a library to have been assigned; a rule never added to an
			// AbstractRuleLibrary gives a NullPointerException here when prefixing is on.
			name = getTransformationLibrary().getLibraryName() + ":" + name; //$NON-NLS-1$
		}

		return name;
	}

	/**
	 * Get the rule mode.
	 * 
	 * @return @
	 * @uml.property name="mMode"
	 */
	public final Mode getMode() {
		return mMode;
	}

    /**
     * Resolve mode for because it can not be set in constructor
     */
    public void resolveMode(Mode libraryValue) {
        // A mode set by the rule itself always wins over the library's value.
        if (mMode == Mode.UNDEFINED) {
            mMode = libraryValue;
            if (mMode == Mode.UNDEFINED) {
                // If both the rule and the library leave the mode undefined, INDEXED is the final
                // default.
                mMode = Mode.INDEXED;
            }
        }
    }

	/**
	 * Get the rule bottomUpRestart value.
	 * 
	 * @return @
	 * @uml.property name="mBottomUpRestart"
	 */
	public final boolean getBottomUpRestart() {
		return mBottomUpRestart;
	}

	/**
	 * Get the rule applicable interations.
	 * 
	 * @return @
	 * @uml.property name="mApplicableIterations"
	 */
	public final ApplicableIterations getApplicableIterations() {
		return mApplicableIterations;
	}

    /**
     * Resolve ApplicableIterations for because it can not be set in constructor
     */
    public final void resolveApplicableIterations(ApplicableIterations libraryValue) {
        // Same precedence as resolveMode: the rule's own setting first, then the library's.
        if (mApplicableIterations == ApplicableIterations.UNDEFINED) {
            mApplicableIterations = libraryValue;
            if (mApplicableIterations == ApplicableIterations.UNDEFINED) {
                // If both the rule and the library leave it undefined, UNLIMITED is the final
                // default.
                mApplicableIterations = ApplicableIterations.UNLIMITED;
            }
        }
    }

	/**
	 * This method checks to see if the query itself contains attributes that
	 * prevent further processing.
	 * 
	 * @param node
	 * @param environment
	 * @return @
	 */
	public boolean passesQueryCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		boolean status = true;
		XQETrace trace = environment.getTrace();

		// Base behaviour always passes; the pass is still traced so the trace records that no
		// query condition applied.
		traceQueryCondition(status, NO_QUERY_CONDITION, trace);
		return status;
	}

	/**
	 * This method checks to see if a node contains attributes that prevent a
	 * given transformation from being applied.
	 * 
	 * @param node
	 * @param environment
	 * @return @
	 */
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		boolean status = true;
		XQETrace trace = environment.getTrace();

		// Base behaviour always passes, traced with the "No Node Condition" reason.
		traceNodeCondition(status, NO_NODE_CONDITION, trace);
		return status;
	}

	/**
	 * This method applies the specified rule to the given node of a ISCI tree
	 * given a environment.
	 * 
	 * @param node
	 * @param environment
	 */
	public abstract void apply(IXQEQueryNode node,
			PlanningEnvironment environment);

	/**
	 * This method dumps information from the specification about this Xquery
	 * transformation.
	 */
	public void dump(XQETrace trace) {
		trace.beginElement("transformation", -1); //$NON-NLS-1$
		trace.attribute("name", getName()); //$NON-NLS-1$
		trace.attribute("className", getClass().getName()); //$NON-NLS-1$

		// Subclass hook, called inside the transformation element so its output nests under it.
		dumpSpecificationReferences(trace);

		trace.endElement();

	}

	/**
	 * This method dumps information from the Xquery transformation. It should
	 * be overridden in a subclass.
	 */
	public void dumpSpecificationReferences(XQETrace trace) {
	}

	/**
	 * This method traces the boolean result of the passesQueryCondition method.
	 * 
	 * @param status
	 * @param reason
	 * @param trace
	 */
	public final void traceQueryCondition(boolean status, String reason,
			XQETrace trace) {
		// Passing and failing results are enabled by separate trace-level bits, so either can be
		// traced without the other.
		if (status) {
			// trace level bit 2 enables tracing of passing conditions
			if ((trace.getTraceLevel() & 2) != 0) {
				trace.beginElement(PASSES_QUERY_CONDITION, -1);
				trace.attribute(PASS, VALUE_TRUE); //$NON-NLS-1$ //$NON-NLS-2$
				trace.attribute(REASON, reason);
				trace.endElement();
			}
		} else {
			// trace level bit 4 enables tracing of failing conditions
			if ((trace.getTraceLevel() & 4) != 0) {
				trace.beginElement(PASSES_QUERY_CONDITION, -1);
				trace.attribute(PASS, VALUE_FALSE); //$NON-NLS-1$ //$NON-NLS-2$
				trace.attribute(REASON, reason);
				trace.endElement();
			}
		}
	}

	/**
	 * This method traces the boolean result of the passesNodeCondition method.
	 * 
	 * @param status
	 * @param reason
	 * @param trace
	 */
	public final void traceNodeCondition(boolean status, String reason,
			XQETrace trace) {
		// Same bit rules as traceQueryCondition: bit 2 for passing, bit 4 for failing.
		if (status) {
			if ((trace.getTraceLevel() & 2) != 0) {
				trace.beginElement(PASSES_NODE_CONDITION, -1);
				trace.attribute(PASS, VALUE_TRUE); //$NON-NLS-1$ //$NON-NLS-2$
				trace.attribute(REASON, reason);
				trace.endElement();
			}
		} else {
			if ((trace.getTraceLevel() & 4) != 0) {
				trace.beginElement(PASSES_NODE_CONDITION, -1);
				trace.attribute(PASS, VALUE_FALSE); //$NON-NLS-1$ //$NON-NLS-2$
				trace.attribute(REASON, reason);
				trace.endElement();
			}
		}
	}

	/**
	 * This method takes a Throwable, localizes its data and traces through the
	 * XQETrace.
	 * 
	 * @param t -
	 *            The Throwable that needs to be localized.
	 * @param trace -
	 *            the XQETrace that needs to be queried
	 */
	public final static void traceExceptionMessage(Throwable t, XQETrace trace) {
		// Any non-zero trace level traces exceptions, unlike the condition traces, which need
		// specific bits.
		if (trace.getTraceLevel() != 0) {
			trace.beginElement(EXCEPTION_MESSAGE, -1);
			trace.data(t.getLocalizedMessage());
			trace.endElement();
		}
	}

	/**
	 * This method sets the library of this object.
	 * 
	 */
	/* package */void setTransformationLibrary(AbstractRuleLibrary library) {
		mLibrary = library;
	}

	/**
	 * This method returns the library of this object.
	 * 
	 * @return AbstractRuleLibrary the current library
	 */
	public AbstractRuleLibrary getTransformationLibrary() {
		return mLibrary;
	}

	/**
	 * Static, so the result is shared by all rules and libraries in the process.
	 */
	private final static void determineIfNamePreceededByLibraryName() {
		if (mDeterminedIfLibraryPreceedsName) {
			return;
		}

		XQEConfiguration configuration = XQEConfigurationManager.getInstance()
				.getConfiguration(ServiceEnumeration.AURORA);
		if (configuration == null) {
			// No configuration available.
			return;
		}

		// Defaults to true, so names are prefixed unless the configuration disables it.
		boolean preceededByLibraryName = configuration.getBooleanProperty(
				"transformations[@namePreceededByLibrary]", true); //$NON-NLS-1$

		if (preceededByLibraryName) {
			mPreceedNameByLibraryName = true;
		} else {
			mPreceedNameByLibraryName = false;
		}
	}

	/**
	 * Prepending a base pass number to all the relative Pass Numbers used by
	 * the transformation. This method is invoked when passes are added to the
	 * library, in order to translate the relative pass numbers within the
	 * library into absolute passes. The use of relative pass numbers allows for
	 * the creation of libraries that shift the passes' position by simply
	 * providing a base pass number for the library, and translating all of its
	 * passes to absolute pass numbers, using the base pass. If the pass numbers
	 * within the transformation are shared, they must not be offset here, as
	 * the shared collection is offset by the library itself.
	 * 
	 * @param startingPassNumber -
	 *            Base pass number for the library.
	 */
	protected void alignPassNumbersWithLibraryBasePassNumber(
			int startingPassNumber) {

		// dismiss the operation if the collection is shared.
		if (mSharedPassNumbers) {
			return;
		}

		for (int i = 0; i < mPassNumbers.length; i++) {
			if (mPassNumbers[i] != -1) {
				// -1 marks an unused pass and is never offset; e.g. {0, 2} with base 10 becomes
				// {10, 12}, while {-1} stays {-1}.
				mPassNumbers[i] += startingPassNumber;
			}
		}
	}
}
