/*
 * Joins two tabular inputs with an in-memory hash table built from the first child and probed with
 * rows of the second. It emits one combined row for each matching build row, and for a right outer
 * join it also emits unmatched probe rows padded with a build-layout row. When the memory manager
 * refuses more space, the rest of the build input spills to a file and becomes the next partition.
 * Probe rows that may still match spilled rows go to a probe spill file and are replayed against
 * that partition once the probe input ends. The iterator owns the build table, both spill files
 * and the probe iterator, and its release frees them together.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.Join;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.MemoryBookKeeper;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.util.FileBasedPersistedResultSet;
import com.norbevia.xqe.runtree.relational.util.HashKeysSet;
import com.norbevia.xqe.runtree.relational.util.IPersistedResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import gnu.trove.map.hash.THashMap;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class XHashJoin extends XJoin {
	
	private static final long serialVersionUID = 1L;

	@Override
	protected IValue executeImpl(XDataContext theDataContext) throws XQERuntimeException {
		return new TabularHybridResultSet(theDataContext, new XHashJoinResultSet(theDataContext), this.getId());
	}
	
	public int getType() {
		return XNodeTypeEnum.XHASHJOIN;
	}

	private final class XHashJoinResultSet extends ResultSet implements ITabularResultSet {
		
		XHashJoinResultSet(XDataContext theContext) {
			// Passes 2, matching the two inputs the iterator reads from iResultSets: index 0 is
			// the build side, index 1 the probe side.
			super(theContext, 2, XHashJoin.this.getId());
		}

		public ITabularIterator getTabularIterator() {
			return new XHashJoinIterator(getDataContext());
		}
		
		private final class XHashJoinIterator extends XTabularIterator {
			
			private static final int BUILD_INDEX = 0;
			private static final int PROBE_INDEX = 1;
			
			//Output row combining build and probe rows
			private RowValue result;
			
			private ITabularIterator probeIterator;
			/**
			 * Stays set while listIterator walks its matches, since every emitted row combines it
			 * with one build row.
			 */
			private RowValue probeRow;
			private IRowsetInfo probeRowsetInfo = null;
	
			/**
			 * listIterator walks currentList, the build rows sharing probeRow's key in the current
			 * partition; both are null between probe rows.
			 */
			private Iterator<RowValue> listIterator=null;
			private CompletableList<RowValue> currentList=null;
			/**
			 * Probe rows to retry against a later build partition; the file is created on the
			 * first such row.
			 */
			private IPersistedResultSet probeScan = null;
			private BuildTable buildTable = null;
			/**
			 * A row with the build input's layout that stands in for the missing build side in
			 * right outer output.
			 */
			private RowValue dummyBuildRow=null;
	
			/**
			 * One key's build rows; complete is cleared when some rows with this key were spilled,
			 * so a probe row matching it must also be retried against the next partition.
			 */
			public class CompletableList<T> extends LinkedList<T>{
				private static final long serialVersionUID = 1L;
				private boolean complete=true;
				public void setComplete(boolean theComplete)
				{
					complete=theComplete;
				}
				public boolean isComplete()
				{
					return complete;
				}
			};
	
			private XHashJoinIterator(XDataContext theContext){
				super(theContext, XHashJoin.this.getId());
				try {
					startTimer();
					// One output row object is reused for every result, so each returned row is
					// overwritten by the next call.
					result= DataValueFactory.createRowValue(rowsetInfo);
					probeRowsetInfo = iResultSets[PROBE_INDEX].getTabularRowsetInfo();
					probeIterator = iResultSets[PROBE_INDEX].getTabularIterator();
					
					buildTable = new BuildTable();
					dummyBuildRow=DataValueFactory.createRowValue(iResultSets[BUILD_INDEX].getTabularRowsetInfo());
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
					if (listIterator!=null){
						if (listIterator.hasNext()){
							combine(result,listIterator.next(),probeRow,XJoin.State.EQUAL);
							nRows++;
							return result;
						}
						listIterator=null;
						// Spilling after the matches are emitted lets the same probe row meet the
						// rest of its key's rows in the next partition.
						if (!currentList.isComplete())
							writeProbeRow();
						currentList=null;
					}
					// When the probe input runs out, this may switch to the probe spill file and
					// load the next build partition; a null probeRow means every partition is
					// done.
					getNextProbeRow();
					if (probeRow==null)
						return null;
					buildTable.matchProbeRow();
					
					if (currentList!=null){ 
						listIterator=currentList.iterator();
					}
					else if (!buildTable.lastPartition())	{
						writeProbeRow();
					}
					else if (joinType==JoinType.RIGHT_OUTER){
						combine(result,dummyBuildRow,probeRow,XJoin.State.GREATER_THAN);
						nRows++;
						return result;
				}
			}
				
		}
	
			private void writeProbeRow() {
				if (probeScan==null)
					probeScan = new FileBasedPersistedResultSet(probeRowsetInfo.getDataType(),context);
				probeScan.write(probeRow);
			}

		/**
		 * When the current probe source ends, the probe spill file replaces it and the build table
		 * moves to its next partition, so spilled probe rows meet only rows spilled from the build
		 * side. Spilled probe rows with no further build partition are treated as an internal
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
					else break;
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
			 * Holds one build partition in hashMap and keeps buildIterator on what remains: the
			 * build input for the first partition, then the previous load's spill file; memory
			 * counts the bytes reserved for the current partition.
			 */
			private class BuildTable
			{
				private Map<HashKeysSet, CompletableList<RowValue>> hashMap = null;
				private ITabularIterator buildIterator = null;
				private RowValue buildRow;
				long memory=0;
				int[] buildJoinColumns=null;
				int[] probeJoinColumns=null;
				private boolean useFastHash=true;
				private IRowsetInfo buildRowsetInfo = null;
				private HashKeysSet probeKeys = null;
				private boolean first=true;
				private static final String MEMORY_MESSAGE_FORMAT = "Total Java Memory: %d MB, Free Calc memory: %d MB, Free Java memory: %d MB";

				BuildTable(){
					Join join;
					int nJoins=joins.size();
					//Find join columns
					buildJoinColumns=new int[nJoins];
					probeJoinColumns=new int[nJoins];
					// Left join columns index the build input and right join columns the probe
					// input.
					for (int i=0;i<nJoins;i++){
						join=joins.get(i);
						buildJoinColumns[i]=join.getLeftJoin().getColumnNo();
						probeJoinColumns[i]=join.getRightJoin().getColumnNo();
					}
					buildRowsetInfo = iResultSets[0].getTabularRowsetInfo();
					// Fast hashing stays on only if every key column pair has the same type code;
					// one differing pair turns it off for all keys.
					for (int i=0;i<nJoins;i++)
						if (buildRowsetInfo.getColumnInfo(buildJoinColumns[i]).getDataType().getCCLTypeCode()!=
							probeRowsetInfo.getColumnInfo(probeJoinColumns[i]).getDataType().getCCLTypeCode())
						{
							useFastHash=false;
							break;
						}
					buildIterator = iResultSets[0].getTabularIterator();
					hashMap=new THashMap<HashKeysSet,CompletableList<RowValue>>();
					probeKeys=new HashKeysSet(nJoins,getDataContext().getLocalCollator(),useFastHash);
				}

				public void matchProbeRow()
				{
					// The first partition loads on the first probe row, so an empty probe input
					// never reads the build input.
					if (first)
					{
						first=false;
						loadNextPartition();
					}
					// Match against current build map
					for (int i=0;i<joins.size();i++)
						if (probeRow.getColumn(probeJoinColumns[i]).isNull() && !joins.get(i).isNotDistinctFrom()){
							//Any null value against non null-safe joins produces unknown results
							currentList=null;
							return;
						}
					// probeKeys is reused for every probe row; it serves only lookups and is never
					// stored in the map.
					probeKeys.set(probeRow, probeJoinColumns);
					currentList= hashMap.get(probeKeys);
				}
				
				public boolean lastPartition()
				{
					// Null once a load drained its source without spilling, meaning the loaded
					// partition is the last one.
					return buildIterator==null;
				}
				
				
				private void loadNextPartition(){
					
					IPersistedResultSet scan = null;
					// Returning the previous partition's reservation first lets the new partition
					// reuse that memory.
					hashMap.clear();//Clear hashmap from previous usage
					if (memory>0){
						context.getMemoryManager().releaseMemory(memory);
						memory=0;
					}
					
					XQELogger logger=XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Memory", LogLevel.TRACE);
					Runtime rt=Runtime.getRuntime();
					// The figures are in megabytes: total heap, memory available to the book
					// keeper, and heap maximum minus heap in use.
					logger.log(String.format("HashJoin - start building partition. "+MEMORY_MESSAGE_FORMAT,
							rt.totalMemory()/(1024*1024),
							MemoryBookKeeper.getAvailableMemory()/(1024*1024),
							(rt.maxMemory()-(rt.totalMemory()-rt.freeMemory()))/(1024*1024)));

					HashKeysSet currentHashKey=new HashKeysSet(joins.size(),
							getDataContext().getLocalCollator(),useFastHash);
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
						// End of source: a spill file, if any, becomes the source of the next
						// partition; otherwise buildIterator stays null.
						if (buildRow==null){
							buildIterator.release();
							buildIterator=null;
							if (scan!=null){
								buildIterator=scan.getIterator();
								scan=null;
							}
							logger.log(String.format("HashJoin - building partition, EOD. "+MEMORY_MESSAGE_FORMAT,
									rt.totalMemory()/(1024*1024),
									MemoryBookKeeper.getAvailableMemory()/(1024*1024),
									(rt.maxMemory()-(rt.totalMemory()-rt.freeMemory()))/(1024*1024)));
							return;
						}
						boolean ignore=false;
						for (int i = 0; i < joins.size(); i++){
							// A build row with a null in a key column of a join that is not
							// null-safe can never match, so it is neither stored nor spilled.
							if (buildRow.getColumn(buildJoinColumns[i]).isNull() && !joins.get(i).isNotDistinctFrom()){
								ignore=true;
								break;
							}
						}
						if (!ignore) {
							currentHashKey.set(buildRow, buildJoinColumns);
							CompletableList<RowValue> list=hashMap.get(currentHashKey);
							if (list==null) {
								//No current key
								if (scan==null) {
									// A new key costs its key, an entry object and the row; a row
									// for an existing key costs only the row. forced is requested
									// only while the map is still empty.
									long memRequired=currentHashKey.sizeOf()+ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.OBJECTSIZE)+buildRow.sizeOf();
									boolean forced=(hashMap.size()==0);
									if (context.getMemoryManager().allocateMemory(memRequired,forced))
									{
										list=new CompletableList<RowValue>();
										if (buildRow instanceof RowValue) {
											list.add((RowValue)buildRow.copy(false));
										}
										else {
											list.add((RowValue)buildRow.copy());
										}
										// currentHashKey is reused for every row, so the map needs
										// its own copy as a key.
										HashKeysSet newKey=currentHashKey.copy();
										hashMap.put(newKey, list);
										memory+=memRequired;
									}
									else {
										// Insufficient memory to store new set
										logger.log(String.format("HashJoin - building partition, revert to scanner (new set). "+MEMORY_MESSAGE_FORMAT,
												rt.totalMemory()/(1024*1024),
												MemoryBookKeeper.getAvailableMemory()/(1024*1024),
												(rt.maxMemory()-(rt.totalMemory()-rt.freeMemory()))/(1024*1024)));
										// From here on every row not stored goes to the file.
										// Example: keys A and B are stored, then C is refused, so
										// C1 spills; a later A2 also spills and marks A
										// incomplete, and partition two holds C1 and A2.
										scan=new FileBasedPersistedResultSet(buildRowsetInfo.getDataType(),context);
										scan.write(buildRow);
									}
								}
								else//when scan is used write to scan any miscell rows
								{
									scan.write(buildRow);
								}
							} else{
								//Existing key
								if (scan==null) {
							 		//if scan is not yet used assume there are 
									//enough memory to use list
									long memRequired=buildRow.sizeOf();
									if (context.getMemoryManager().allocateMemory(memRequired,false))
									{
										if (buildRow instanceof RowValue) {
											list.add((RowValue)buildRow.copy(false));
										}
										else {
											list.add((RowValue)buildRow.copy());
										}
										memory+=memRequired;
									}
									else{
										logger.log(String.format("HashJoin - building partition, revert to scanner (existing set). "+MEMORY_MESSAGE_FORMAT,
												rt.totalMemory()/(1024*1024),
												MemoryBookKeeper.getAvailableMemory()/(1024*1024),
												(rt.maxMemory()-(rt.totalMemory()-rt.freeMemory()))/(1024*1024)));
										//mark the list as not complete
										scan=new FileBasedPersistedResultSet(buildRowsetInfo.getDataType(),context);
										list.setComplete(false);
										scan.write(buildRow);
									}
								}
								else{
									//when scan is used write to scan any miscell rows
									list.setComplete(false);
									scan.write(buildRow);
								} 
							}
						}
					}
				}
				
				/**
				 * Used by the iterator's release and on build read failures; it frees the build
				 * source, empties the map and returns the reserved memory.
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
					hashMap.clear();
					if (memory>0){
						context.getMemoryManager().releaseMemory(memory);
						memory=0;
					}

				}
			}
			
		}
			
	}

}
