/*
 * Base for strategies that evaluate an MDX cross-joined set into a result set. Subclasses supply
 * execute, while this class holds the cube, the per-query context, one non-empty flag per axis and
 * an optional pushdown manager that decides whether pushdown mode is on. Helpers size member
 * selections, turn them into a CrossJoinedSet of single-member sets, and step through every
 * combination of selection ordinals. Static getters read session, request and report details from
 * the execution environment bound to the current thread.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.DefaultPushdownAdapter;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.IPushdown;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.IPushdownAdapter;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.HashSet;
import java.util.Map;

public abstract class QueryStrategy implements IPushdown {
	private ICube cube;
	private QueryContext infoData;
	/**
	 * One flag per axis, copied in by setNonEmptyAxes; null until then.
	 */
	protected boolean[] nonEmptyAxes;
	
	protected static final String FORMAT = "format";
	/**
	 * Null means pushdown is off; set by setPushdownManager and cleared by resetPushdownManager.
	 */
	protected PushdownManager mPushdownManager = null;

	public ICube getCube() {
		return cube;
	}

	public void setCube(ICube newCube) {
		this.cube = newCube;
	}

	public QueryContext getInfoData() {
		return infoData;
	}

	public void setInfoData(QueryContext info) {
		this.infoData = info;
	}
	
	public abstract void execute(CrossJoinedSet cjs, IResultSet resultSet) throws InterpreterException;	

	/*
	 * The older form, which the cube server's strategies implement: execute(cjs) gathers the tuple
	 * values that getTupleValues() then returns.
	 */
	public void execute(CrossJoinedSet cjs) throws InterpreterException { throw new UnsupportedOperationException(); }
	public TupleValue[] getTupleValues() { return null; }

    public void setAttributeDimensionInfo(Map<String, String> attributeDimensionInfo) {}
    public void setCubeletHint(String cubeletHint) {}
    public String getCubeletHint() { return null; }

	
	/**
	 * Product of the selection sizes, e.g. sizes 3, 4 and 2 give 24; any empty selection gives 0,
	 * and an empty array returns 0.
	 */
	protected long getCombinationsSize(HashSet<IMember>[] selections) {
		long size = 0;
		for (int i = 0; i < selections.length; i++) {
			HashSet<IMember> set = selections[i];
			if (i == 0) {
				size = set.size();
			} else {
				size *= set.size();
			}
		}
		return size;
		
	}
	
	/**
	 * True as soon as any selection holds at least one member; false for an empty array or when
	 * every selection is empty.
	 */
	protected boolean hasUnknownMbrs(HashSet<IMember>[] selections) {
		for (int i = 0; i < selections.length; i++) {
			HashSet<IMember> set = selections[i];
			if (set.size() > 0 ) return true;
		}
		return false;
	}
	
	/**
	 * Create CrossJoinedSet instance from list of member selectionssets. The cross-joined set
	 * order inherits the order of the member set array parameter.
	 */
	protected CrossJoinedSet createCjsFromMemberSelections(java.util.Set<IMember>[] selections) throws InterpreterException {
	
		// Each selection becomes a Set of one-member tuples in that java.util.Set's iteration
		// order, and the cross join keeps the array's order of selections.
		Set[] sets = new Set[selections.length];
		
		for (int j = 0; j < selections.length; j++) {
			IMember[] mbrs = selections[j].toArray(new IMember[selections[j].size()]);
			sets[j] = new Set(Tuple.createTupleList(mbrs));
		}
		
		CrossJoinedSet cjs = new CrossJoinedSet(sets);
		
		return cjs;
	}
	
	/**
	 * Support class for iterating through an IMember two-dimensional array 
	 * as one set of returned references
	 */
	private class SelectionsIterator {
		/**
		 * Current ordinal for each selection, starting at each one's last index; getNext returns
		 * this same array, so a caller must read it before the next call.
		 */
		int[] tupleSlice;
		int[] maxOrdinals;
		int total = 0;
		int count = 0;
		
		SelectionsIterator(IMember[][] selectionsArray) {
			tupleSlice = new int[selectionsArray.length];
			maxOrdinals = new int[selectionsArray.length];
			
			for (int i = 0; i < selectionsArray.length; i++) {
				// An empty selection means no combinations, so total becomes 0 and hasNext is
				// false at once; otherwise total is the product of the lengths.
				if (selectionsArray[i].length == 0) {
					total = 0;
					break;
				}
				maxOrdinals[i] = selectionsArray[i].length - 1;
				tupleSlice[i] = (selectionsArray[i].length) - 1;					
				if (total == 0 && selectionsArray[i].length > 0) {
					total = selectionsArray[i].length;
				} else {
					total *= selectionsArray[i].length;
				}
			}
		}
		
		public boolean hasNext() {
			return count < total;
		}
		
		//This method may slow down on perf for large numbers..
		public int[] getNext() {
			// The first call returns the starting slice unchanged.
			if (count == 0) {
				count++;
				return tupleSlice;
			}

			// Counts down like an odometer with position 0 changing fastest: the first position
			// above 0 is decremented and the loop stops, positions at 0 wrap to their maximum, and
			// single-member selections (maximum 0) are skipped. E.g. lengths 2 and 3 run [1,2],
			// [0,2], [1,1], [0,1], [1,0], [0,0].
			for (int i = 0; i < tupleSlice.length; i++) {
				if (maxOrdinals[i] > 0) {
					if (tupleSlice[i] > 0) {
						tupleSlice[i] -= 1;
						break; // we located the element to update and it is updated... done... next() return
					} else {
					tupleSlice[i] = maxOrdinals[i];
						
					}
				}
			}
			count++;
			return tupleSlice;
		}
	}

	@Override
	public PushdownManager getPushdownManager() {
		return mPushdownManager;
	}

	@Override
	public void setPushdownManager(PushdownManager pushdownManager) {
		mPushdownManager = pushdownManager;
	}

	@Override
	public void resetPushdownManager() {
		mPushdownManager = null;
	}

	@Override
	public boolean getPushDownMode() {
		// Pushdown is on only when a manager is present and reports itself enabled.
		return mPushdownManager != null && mPushdownManager.isEnabled();
	}

	@Override
	public IPushdownAdapter getPushdownAdapter() {
		// Returns a new DefaultPushdownAdapter on each call.
		return new DefaultPushdownAdapter();
	}
	
	/**
	 * Copies the flags so later changes to the caller's array do not reach this strategy.
	 */
	public void setNonEmptyAxes(boolean[] nonEmptyAxes) {
		int index = 0;
		this.nonEmptyAxes = new boolean[nonEmptyAxes.length];
		for (boolean axis : nonEmptyAxes) {
			this.nonEmptyAxes[index++] = axis;
		}
	}
	
	/**
	 * Returns false before any flags are set; an index outside the copied array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean isNonEmptyAxes(int index) {
		if (nonEmptyAxes == null) {
			return false;
		}
		return nonEmptyAxes[index];
	}
    
	public void rebuildCalculatedMembersSets(CalculationEngine calcEngine, IResultSet resultSet) throws InterpreterException {
		// This is a noop in the default strategy.
	}

    /**
     * Reads from the execution environment bound to the current thread, which the cast requires to
     * be an ExecutionEnvironment; getRequestId and getReportName work the same way.
     */
    public static String getSessionId(){
    	ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
    	String sessionId = execEnv.getRequestEnvironment().getSessionContextID();
    	
     	return sessionId;
    }
    
    public static String getRequestId(){
    	ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
    	String sessionId = execEnv.getRequestEnvironment().getRequestID();
    	
     	return sessionId;
    }
    
    public static String getReportName(){
    	ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
    	String reportName = execEnv.getRequestEnvironment().getReportName();
    	
     	return reportName;
    }
}
