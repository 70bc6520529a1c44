/*
 * Implements a hash semi join that emits each row of the first child whose key columns equal some
 * key taken from the second child, without combining the two rows. The second child's distinct
 * keys are loaded into a set in partitions sized by the memory manager, and rows whose keys do not
 * fit spill to a file. Unmatched probe rows go to a probe spill file and are checked against the
 * next partition once the probe input ends, so rows replayed from it come out after all first-pass
 * results.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.Join;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.util.FileBasedPersistedResultSet;
import com.norbevia.xqe.runtree.relational.util.HashKeysSet;
import com.norbevia.xqe.runtree.relational.util.IPersistedResultSet;

import java.util.HashSet;
import java.util.Set;

public class XHashSemiJoin extends XJoin {
	
	private static final long serialVersionUID = 1L;

	@Override
	protected IValue executeImpl(XDataContext theDataContext) throws XQERuntimeException {
		return new TabularHybridResultSet(theDataContext, new XHashSemiJoinResultSet(theDataContext), this.getId());
	}
	
	public int getType() {
		return XNodeTypeEnum.XHASHSEMIJOIN;
	}

	private final class XHashSemiJoinResultSet extends XResultSetBase implements ITabularResultSet {
		
		/**
		 * Results of the two children, executed in the constructor; index 0 is the probe input,
		 * index 1 the build input.
		 */
		private IHybridResultSet[] iResultSets;
		

		XHashSemiJoinResultSet(XDataContext theContext) {
			super(theContext, XHashSemiJoin.this.getId());

			try {
				iResultSets = new IHybridResultSet[2];
				for (int i = 0; i < iResultSets.length; i++) {
					iResultSets[i] = (IHybridResultSet)((IExecutable)getChild(i)).execute(getDataContext());
				}
				// Output rows are probe rows returned unchanged, so the result takes the probe
				// layout.
				super.setTabularRowsetInfo(iResultSets[0].getTabularRowsetInfo()); //assume first child is probe
			}
			catch (RuntimeException t)
			{
				// Releases any children already executed before rethrowing.
				release();
				throw t;
			}
		}

		public ITabularIterator getTabularIterator() {
			return new XHashSemiJoinIterator(getDataContext());
		}
		
		public void releaseImpl() {
			// The null check makes a second release do nothing.
			if (iResultSets != null) {
				releaseNonNullReleasables(iResultSets);
				iResultSets = null;
				rowsetInfo = null;
			}
		}

		private final class XHashSemiJoinIterator extends XTabularIterator {
			
			private static final int PROBE_INDEX = 0;
			private static final int BUILD_INDEX = 1;
			
			private ITabularIterator probeIterator;
			private RowValue probeRow;
			private IRowsetInfo probeRowsetInfo = null;
			private IPersistedResultSet probeScan = null;
			private BuildTable buildTable = null;
	
			
			private XHashSemiJoinIterator(XDataContext theContext){
				super(theContext, XHashSemiJoin.this.getId());
				try {
					startTimer();
					probeRowsetInfo = iResultSets[PROBE_INDEX].getTabularRowsetInfo();
					probeIterator = iResultSets[PROBE_INDEX].getTabularIterator();
					
					buildTable = new BuildTable();
				} catch (RuntimeException t) {
					release();
					throw t;
				} finally {
					stopTimer();
				}
			}
	
			@Override
			public Object nextImpl() {
				while (true) {
					getNextProbeRow();
					if (probeRow==null)
						return null;
					if (buildTable.matchProbeRow())
						return probeRow;
					if (!buildTable.lastPartition())
						writeProbeRow();
					
				}
			}
				
	private void writeProbeRow() {
				if (probeScan==null)
					probeScan = new FileBasedPersistedResultSet(probeRowsetInfo.getDataType(),context);
				probeScan.write(probeRow);
			}

		/**
		 * When the probe input ends, the probe spill file replaces it and the next build partition
		 * is loaded; spilled probe rows with no further build partition are treated as an internal
		 * error.
		 */
		private void getNextProbeRow() {
				do {
					probeRow = (RowValue)probeIterator.next();
					if (probeRow!=null)
						break;
					probeIterator.release();
					probeIterator=null;
					if (probeScan!=null)
					{
						probeIterator=probeScan.getIterator();
						probeScan=null;
						if (buildTable.lastPartition())
							throw new RuntimeException("Incorrect state - build there is no more build partitions, but the probe table is saved");
						buildTable.loadNextPartition();
						}
					else
						break;
				}
				while (true);
			}
	
			@Override
	public long getIndex() {
				return nRows;
	}
	
			@Override
			public void release() {
				buildTable.release();
				try{
					if (probeIterator!=null)
						probeIterator.release();
				}
				catch (Exception ex)
				{
					mErrorLogger.log(ex);
				}
				finally
				{
					probeIterator=null;
				}
				if (probeScan!=null)
				{
					probeScan.release();
					probeScan=null;
				}
			}
			
			/**
			 * Holds only the distinct build keys of one partition; build rows themselves are not
			 * kept.
			 */
			private class BuildTable
			{
				private Set<HashKeysSet> hashSet = null;
				private ITabularIterator buildIterator = null;
				private RowValue buildRow;
				long memory=0;
				int[] probeJoinColumns=null;
				int[] buildJoinColumns=null;
				private boolean useFastHash=true;
				private IRowsetInfo buildRowsetInfo = null;
				private HashKeysSet probeKeys = null;
				private boolean first=true;

				BuildTable(){
					Join join;
					int nJoins=joins.size();
					//Find join columns
					probeJoinColumns=new int[nJoins];
					buildJoinColumns=new int[nJoins];
					for (int i=0;i<nJoins;i++){
						join=joins.get(i);
						probeJoinColumns[i]=join.getLeftJoin().getColumnNo();
						// Build key columns are the first nJoins columns of the build input, in
						// join order, while probe key columns come from each join's left side.
						buildJoinColumns[i]=i;
					}
					buildRowsetInfo = iResultSets[BUILD_INDEX].getTabularRowsetInfo();
					// Fast hashing stays on only if every key column pair has the same type code.
					for (int i=0;i<nJoins;i++)
						if (buildRowsetInfo.getColumnInfo(i).getDataType().getCCLTypeCode()!=
							probeRowsetInfo.getColumnInfo(probeJoinColumns[i]).getDataType().getCCLTypeCode())
						{
							useFastHash=false;
							break;
						}
					buildIterator = iResultSets[BUILD_INDEX].getTabularIterator();
					hashSet=new HashSet<HashKeysSet>();
					probeKeys=new HashKeysSet(nJoins,getDataContext().getLocalCollator(),useFastHash);
				}
				
				public boolean matchProbeRow()
				{
					// The first partition loads on the first probe row, so an empty probe input
					// never reads the build input.
					if (first)
					{
						first=false;
						loadNextPartition();
					}
					// Match against current build map
					for (int i=0;i<probeJoinColumns.length;i++)
						if (probeRow.getColumn(probeJoinColumns[i]).isNull())
							return false;
					// probeKeys is reused for every probe row and serves only the lookup.
					probeKeys.set(probeRow,probeJoinColumns);
					return hashSet.contains(probeKeys);
				}
				
				public boolean lastPartition()
				{
					return buildIterator==null;
				}
				
				
				private void loadNextPartition() {
					IPersistedResultSet scan = null;
					// Returning the previous reservation before clearing lets the new partition
					// reuse that memory.
					if (memory>0) {
						context.getMemoryManager().releaseMemory(memory);
						memory=0;
					}
					hashSet.clear();
					while (true){
						try{
							buildRow = (RowValue)buildIterator.next();
						}
						catch(RuntimeException thex){
							if (scan!=null)
								scan.release();
							release();
							throw thex;
						} 
						// End of source: a spill file, if any, becomes the next partition's
						// source; otherwise buildIterator stays null and this partition is the
						// last.
						if (buildRow==null){
							buildIterator.release();
							buildIterator=null;
							if (scan!=null){
								buildIterator=scan.getIterator();
								scan=null;
							}
							return;
						}
						boolean ignore=false;
						// Only the build join columns are checked for null, and only they are
						// used as the key.
						for (int i=0;i<buildJoinColumns.length;i++)
							if (buildRow.getColumn(buildJoinColumns[i]).isNull()){
								ignore=true;
								break;
							}
						if (!ignore) {
							HashKeysSet buildKeys=new HashKeysSet(buildJoinColumns.length,
									getDataContext().getLocalCollator(), useFastHash);
							buildKeys.set(buildRow,buildJoinColumns);
							// Keys are added only before the first spill, so a key already stored
							// here skips this row and never reaches the spill file.
							if (hashSet.contains(buildKeys)) continue;//Key exists already
							//No current key
							if (scan==null) {
								// Each distinct key costs its own size; forced is requested only
								// while the set is still empty.
								long memRequired=buildKeys.sizeOf();
								boolean forced=(hashSet.size()==0);
								if (context.getMemoryManager().allocateMemory(memRequired,forced))
								{
									hashSet.add(buildKeys.copy());
									memory+=memRequired;
								}
								else {
									// Insufficient memory to store new set
									scan=new FileBasedPersistedResultSet(buildRowsetInfo.getDataType(),context);
									scan.write(buildRow);
								}
							}
							else//when scan is used write to scan any miscell rows
							{
								scan.write(buildRow);
							}
						}
					}
				}
				
				/**
				 * Frees the build source, empties the set and returns the reserved memory;
				 * failures releasing the source are logged, not thrown.
				 */
				void release(){
					try{
						if (buildIterator!=null) {
							buildIterator.release();
						}
					}
					catch (Exception ex)
					{
						mErrorLogger.log(ex);
					}
					finally {
						buildIterator=null;
					}
					hashSet.clear();
					if (memory>0) {
						context.getMemoryManager().releaseMemory(memory);
						memory=0;
					}
				}
			}
		}
	}
}
