/*
 * Chooses and builds the secured result set for a query, and for each instance answers whether a
 * tuple's cell value may be shown under the active security manager. The static factories pick a
 * synchronous or asynchronous secured pipeline result set when pipelining applies, and otherwise a
 * plain secured result set. An instance resolves its security manager once, at construction, and
 * drops it when tuple value visibility checking is off, so a null manager means every value is
 * visible. setTuplesToError walks the query's tuples and adds an error cell for each hidden one.
 * While it runs, the ordinal visibility check reports true and captureSecuredOrdinal records
 * ordinals.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.PipelineResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.SecuredPipelineResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.SecuredSynchronousPipelineResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPUserSecurityContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.SecManager;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.trace.LogLevel;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A class to help wrap all the security checks that need to be performed when
 * building a resultset
 */
public class SecuredResultSetHelper {
	/**
	 * The name of the system property that callers can use to get back a
	 * SecuredSynchronousPipelineResultSet if available.
	 */
	private static final String USE_SYNCHRONOUS_PIPELINE_RESULT_SET = "useSynchronousPipelineResultSet"; //$NON-NLS-1$

	/**
	 * The property is read on every call; only "true", in any letter case, enables it, so an unset
	 * or other value gives false.
	 */
	private static boolean useSynchronousPipelineResultSet() {
		String value = System.getProperty(USE_SYNCHRONOUS_PIPELINE_RESULT_SET);
		return "true".equalsIgnoreCase(value); //$NON-NLS-1$
	}
	
	public static IResultSet createSecuredResultSet(ISet[] axis, ISet slicer,
			InterpreterContext ic, boolean cellResultsExpected) {
		boolean hasCalculatedMembers = hasCalculatedMembers(axis, slicer);
		boolean supportCalculatedMembersWithPipelining = PipelineResultSet
				.supportCalculatedMembersWithPipelining();

		// Pipelining needs all three conditions. For example, with cell results expected,
		// calculated members present and no pipelining support for them, the plain
		// SecuredResultSet is returned.
		if (
		// if cell results are expected then
		cellResultsExpected &&
		// if we don't have a calculation or we do but we support
		// calculations with pipelining then we can decide whether to
		// use a pipelineResultSet class
				((!hasCalculatedMembers || supportCalculatedMembersWithPipelining) &&
				// if we should use pipelining
				PipelineResultSet.usePipelining(ic))) {
			if (useSynchronousPipelineResultSet()) {
				return new SecuredSynchronousPipelineResultSet(axis, slicer, ic);
			} else {
				return new SecuredPipelineResultSet(axis, slicer, ic);
			}
		} else {
			return new SecuredResultSet(axis, slicer, ic);
		}
	}

	/**
	 * The slicer is checked first, then each non-empty axis; the method returns at the first
	 * non-empty axis once any calculation has been seen. When every axis is empty, the slicer's
	 * answer stands. The casts require the sets to be Set instances.
	 */
	private static boolean hasCalculatedMembers(ISet[] axis, ISet slicer) {
		boolean hasCalculatedMembers = false;

		// first check the slicer member
		if (slicer != null && !slicer.isEmpty()) {
			hasCalculatedMembers = ((Set) slicer)
					.getTupleList().containsCalculatedMembers();
		}

		for (ISet ax : axis) {
			// check the whole set
			if (!ax.isEmpty()) {
				hasCalculatedMembers |= ((Set) ax)
						.getTupleList().containsCalculatedMembers();
				if (hasCalculatedMembers) {
					return hasCalculatedMembers;
				}
			}
		}
		return hasCalculatedMembers;
	}

	/**
	 * Unlike the axis-based factory, this one does not check for calculated members; the caller's
	 * allowPipeline flag gates pipelining.
	 */
	public static IResultSet createSecuredResultSet(CrossJoinedSet qs,
			InterpreterContext ic, boolean allowPipeline) {
		if (allowPipeline && PipelineResultSet.usePipelining(ic)) {
			if (useSynchronousPipelineResultSet()) {
				return new SecuredSynchronousPipelineResultSet(qs, ic);
			} else {
				return new SecuredPipelineResultSet(qs, ic);
			}
		} else {
			return new SecuredResultSet(qs, ic);
		}
	}

	/**
	 * Always returns the non-pipelined result set, using the given manager instead of one looked
	 * up from a context.
	 */
	public static IResultSet createSecuredResultSet(CrossJoinedSet qs,
			SecurityManagerInterface theSecManager) {
		return new SecuredResultSet(qs, theSecManager);
	}

	/**
	 * True only while setTuplesToError runs; the finally block resets it even on early returns.
	 */
	private boolean settingTuplesToError = false;
	/**
	 * Holds ordinals recorded by captureSecuredOrdinal; the Number keys compare by equals, so a
	 * Long and a BigInteger of equal value are different entries.
	 */
	private final HashSet<Number> errorTuples = new HashSet<Number>();
	private ROLAPUserSecurityContext securityContext = null;
	private final SecurityManagerInterface securityManager;

	/**
	 * Only a SecManager supplies a user security context; other managers are queried with a null
	 * context.
	 */
	public SecuredResultSetHelper(InterpreterContext ic) {
		this.securityManager = getSecurityManager(ic);
		if ((this.securityManager != null)
				&& (this.securityManager instanceof SecManager)) {
			securityContext = ((SecManager) securityManager)
					.getUserSecurityContext();
		}
	}

	public SecuredResultSetHelper(SecurityManagerInterface secManager) {
		// The given manager is still dropped when it does not ask for tuple value visibility
		// checks.
		this.securityManager = getCheckTupleValueVisbility(secManager);
		if ((this.securityManager != null)
				&& (this.securityManager instanceof SecManager)) {
			securityContext = ((SecManager) securityManager)
					.getUserSecurityContext();
		}
	}

	/**
	 * No-op without a security manager or tuple list; otherwise adds error cells to resultSet for
	 * each tuple whose value is hidden.
	 */
	public void setTuplesToError(AbstractResultSet resultSet) {
		// determine all tuples whose values must be set to error
		try {
			if (this.securityManager == null)
				return;

			CrossJoinedSet querySet = resultSet.getQuerySet();
			// Set before any visibility check so that ordinal checks made while cells are added
			// report visible.
			settingTuplesToError = true;
			Cell errorCell = new Cell(TextValue.ERROR_VALUE);
			ITupleList tupleList = resultSet.getQuerySet().getTupleList();
			if (tupleList == null) {
				return;
			}
			// A negative size selects the tuple-keyed addCell path below instead of ordinal-based
			// cells.
			long querySize = resultSet.getQuerySet().size();

			List<IMember> slicerMembers = new ArrayList<IMember>();
			// slicerMembers is passed in empty and only read afterwards, so any slicer members
			// come from this call.
			Set setToCheck = querySet;
			if (this.securityManager instanceof SecManager) {
				setToCheck = ((SecManager) this.securityManager)
						.getMultiTupleSetWithRestrictedHierarchies(querySet,
								slicerMembers);
			}

			tupleList = setToCheck.getTupleList();
			if (tupleList == null) {
				return;
			}

			// The scan is skipped only when a SecManager reports all values visible; any other
			// manager type always scans.
			if (!(this.securityManager instanceof SecManager)
					|| !((SecManager) this.securityManager)
							.areAllTuplesValuesVisible(this.securityContext,
									tupleList)) {
				ROLAPLog.logOpStart(LogLevel.TRACE,
						"ROLAPCubes.Security", //$NON-NLS-1$
						"Need to check which " + tupleList.size()//$NON-NLS-1$
								+ " tuples need to be set to error."); //$NON-NLS-1$          

				long errorCount = 0;
				boolean allCalcTuples = false;
				// When the slicer tuple contains a calculation, every error cell is flagged as a
				// calculation without checking each tuple.
				if (slicerMembers.size() > 0) {
					ITuple slicerTuple = new Tuple(
							slicerMembers.toArray(new IMember[slicerMembers
									.size()]), this.securityManager.getCube());
					allCalcTuples = ((Tuple) slicerTuple).containsCalculation();
				}

				ITupleIterator iterator = tupleList.iterator();
				long currSetOrd;
				while (iterator.hasNext()) {
					// The index is read before next() advances the iterator and becomes the error
					// cell's ordinal.
					currSetOrd = iterator.getIndex();
					ITuple tuple = iterator.next();
					if (!securityManager.isTupleValueVisible(securityContext,
							tuple)) {
						boolean isCalc;
						if (allCalcTuples)
							isCalc = allCalcTuples;
						else
							isCalc = ((Tuple) tuple).containsCalculation();

						if (querySize < 0) {
							resultSet.addCell(tuple, errorCell, isCalc);
						} else {
							// Copying keeps the shared errorCell unchanged while each new cell
							// gets its own ordinal and calculation flag.
							Cell newCell = new Cell(errorCell); // TODO - avoid a
																// cell copy in
																// this spot
							newCell.setOrdinal(currSetOrd);
							newCell.setIsCalculation(isCalc);
							resultSet.addCell(newCell);
						}
						++errorCount;
					}
				}
				ROLAPLog.logOpEnd(
						LogLevel.TRACE,
						"ROLAPCubes.Security", //$NON-NLS-1$
						"Finished checking with " + errorCount + " tuples out of a total of " //$NON-NLS-1$ //$NON-NLS-2$
								+ tupleList.size() + " tuples set to error.");//$NON-NLS-1$
			}

		} finally {
			settingTuplesToError = false;

		}
	}

	public boolean getSettingTuplesToError() {
		return settingTuplesToError;
	}

	public HashSet<Number> getErrorTuples() {
		return errorTuples;
	}

	public SecurityManagerInterface getSecurityManager() {
		return this.securityManager;
	}

	/**
	 * Returns true with no manager or while setTuplesToError runs. An ordinal that is neither
	 * BigInteger nor Long, or one with no tuple, counts as hidden.
	 */
	public boolean isTupleValueVisible(Number cellOrdinal,
			AbstractResultSet resultSet) {
		if ((securityManager != null) && (!settingTuplesToError)) {
			boolean isTupleValueVisible = true;
			ITuple tuple = null;
			if (cellOrdinal instanceof BigInteger)
				tuple = resultSet.getTupleByCellOrdinal((BigInteger) cellOrdinal);
			else if (cellOrdinal instanceof Long)
				tuple = resultSet
						.getTupleByCellOrdinal(((Long) cellOrdinal).longValue());

			if (tuple == null) {
				isTupleValueVisible = false;
			} else {
				isTupleValueVisible = getSecurityManager().isTupleValueVisible(
						securityContext, tuple);
			}

			return isTupleValueVisible;
		} else {
			return true;
		}
	}

	/**
	 * Unlike the ordinal version, this check ignores the settingTuplesToError flag.
	 */
	public boolean isTupleValueVisible(ITuple tuple) {
		if (getSecurityManager() == null)
			return true;
		else
			return getSecurityManager().isTupleValueVisible(
					securityContext, tuple);
	}

	/** Only need to capture the ordinal once **/
	public void captureSecuredOrdinal(Number cellOrdinal) {
		// Records only during setTuplesToError; repeated ordinals collapse in the HashSet.
		if (getSettingTuplesToError()) {
			getErrorTuples().add(cellOrdinal);
		}
	}

	/**
	 * Lookup uses equals, so the ordinal must have the same Number type it was captured with.
	 */
	public boolean isSecuredOrdinal(Number ordinal) {
		boolean isSecuredOrdinal = getErrorTuples().contains(ordinal);
		return isSecuredOrdinal;
	}

	public boolean isSecurityEnabled() {
		return securityManager != null;
	}

	/**
	 * Gives null without a context or cube; the cube must be a Cube for the cast to succeed.
	 */
	private static SecurityManagerInterface getSecurityManager(
			InterpreterContext interpreterContext) {
		SecurityManagerInterface secManager = null;

		if (interpreterContext != null) {
			ICube cube = interpreterContext.getCube();

			if (cube != null) {
				Provider provider = interpreterContext.getProvider();
				secManager = ((Cube) cube).getSecurityManager(provider);
				secManager = getCheckTupleValueVisbility(secManager);
			}
		}

		return secManager;
	}
	
    /**
     * Returns null when the manager does not ask for tuple value visibility checks, so callers
     * treat security as disabled.
     */
    private static SecurityManagerInterface  getCheckTupleValueVisbility(SecurityManagerInterface secManager){
    	if (secManager != null){
	    	if( !secManager.getCheckTupleValueVisbility())
	    		secManager = null;
    	}
    	return secManager;
    }

}
