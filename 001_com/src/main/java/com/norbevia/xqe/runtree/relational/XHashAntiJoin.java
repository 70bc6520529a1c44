/*
 * Returns the rows of child 0, the probe side, whose join key matches no key from child 1, the
 * build side; the output uses child 0's layout. Build keys go into an in-memory hash set for as
 * long as the memory manager grants space, and the remaining build rows spill to a file that forms
 * the next partition. A probe row that matches in any partition is dropped. A probe row unmatched
 * while more partitions remain is spilled, then re-read once the probe input is exhausted and the
 * next partition is loaded. Only rows still unmatched in the last partition are returned.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.config.ServiceEnumeration;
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
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.HashSet;
import java.util.Set;

public class XHashAntiJoin extends XJoin
{
  /**
   * Executes both children up front and hands out iterators that share their results.
   */
  private final class XHashAntiJoinResultSet extends XResultSetBase implements ITabularResultSet
  {
    private IHybridResultSet[] iResultSets;
    
    XHashAntiJoinResultSet( XDataContext theContext )
    {
      super( theContext, getId() );
      try
      {
        iResultSets = new IHybridResultSet[2];
        
        for( int n = 0; n < 2; n++ ) {
          iResultSets[n] = (IHybridResultSet) ((IExecutable) getChild( n )).execute( getDataContext());
        }
       
        // The anti-join output carries exactly the probe columns, so the layout is taken from
        // child 0.
        super.setTabularRowsetInfo(iResultSets[0].getTabularRowsetInfo());  
      }
      catch ( RuntimeException e )
      {
        release();
        throw e;
      }
    }
   
    public ITabularIterator getTabularIterator()
    {
      return new XHashAntiJoinIterator( getDataContext());
    }

    public void releaseImpl()
    {
      if( iResultSets != null ) { 
        releaseNonNullReleasables( iResultSets );
        iResultSets = null;
        rowsetInfo = null;
      }
    }

    private final class XHashAntiJoinIterator extends XTabularIterator
    {
      private static final long serialVersionUID = 1L;
      private static final int BUILD_INDEX = 1;
      private static final int PROBE_INDEX = 0;

      private ITabularIterator probeIterator;
      /**
       * The current probe row, which is also the value returned when it survives every partition.
       */
      private RowValue probeRow;
      private IRowsetInfo probeRowsetInfo = null;

      /**
       * Null until the first probe row is written, so never an empty resultset.
       */
      private IPersistedResultSet probeScan = null;
      private BuildTable buildTable = null;

      private XHashAntiJoinIterator( XDataContext context )
      {
        super( context, getId() );

        try
        {
          startTimer();          

          probeRowsetInfo = iResultSets[PROBE_INDEX].getTabularRowsetInfo();

          /*
           * Create the probe iterator
           */
          probeIterator = iResultSets[PROBE_INDEX].getTabularIterator();

          /*
           * Construct the build table.
           */
          buildTable = new BuildTable();
        }
        catch ( RuntimeException e )
        {
          release();
          throw e;
        }
        finally
        {
          stopTimer();    	
        }
      }

      /**
       * Example: memory allows two keys and the build keys are 1, 2, 3, 4, so the first partition
       * holds 1 and 2 while 3 and 4 spill. For probe rows 1, 3, 5: row 1 matches and is dropped,
       * and rows 3 and 5 spill. When the probe runs out, the spill becomes the probe input and
       * keys 3 and 4 load as the last partition; row 3 is dropped and row 5 is returned.
       */
      public Object nextImpl()
      {
        while (true)
        {
          // get the next probe record and also load the next partition if neccessary
          getNextProbeRow();
          if (probeRow == null) {
            return null;
          }
          
          // A probe row with a null join column never matches, so such rows are also returned once
          // the last partition is reached.
          if (!buildTable.matchProbeRow()) {
            if( !buildTable.lastPartition()) {
              writeProbeRow();
            }
            else {
              return probeRow;
            }
          }
        }
      }
      
      private void writeProbeRow()
      {
        // The spill file is created only when needed, so reaching the end of the probe input with
        // nothing spilled means every partition has been checked.
        if( probeScan == null ) {
          probeScan = new FileBasedPersistedResultSet(probeRowsetInfo.getDataType(), context);
        }
        probeScan.write(probeRow);    
      }
      
      private void getNextProbeRow()
      {
        while (true) {
          probeRow = (RowValue) probeIterator.next();
          // When the probe source runs dry and rows were spilled, the spill becomes the new probe
          // source and the next build partition is loaded. Each spilled row is then checked
          // against keys it has not seen yet.
          if (probeRow == null) { 
            probeIterator.release();
            probeIterator = null;
            if (probeScan == null) { 
              break;
            }
            probeIterator = probeScan.getIterator();
            probeScan = null;
            // Probe rows are spilled only while more partitions remain, and this exception marks
            // the state where that rule does not hold.
            if( buildTable.lastPartition() ) {
              throw new RuntimeException("Incorrect state - build there is no more build partitions, but the probe table is saved");
            }
            else {
              buildTable.loadNextPartition();
            }
          }
          else {
            break;
          }
        }
      }

      public long getIndex()
      {
        return nRows;
      }

      /**
       * Each resource is released separately; a failure while releasing the probe iterator is
       * logged, so the spill file is still released.
       */
      public void release()
      {
        if( buildTable != null ) {
          buildTable.release();
        }
        try
        {
          if( probeIterator != null ) {
            probeIterator.release();
          }
        }
        catch ( Exception ex )
        {
          mErrorLogger.log( ex );
        }
        finally
        {
          probeIterator = null;
        }
        if( probeScan != null ) {
          probeScan.release();
          probeScan = null;
        }
      }
      
      /**
       * Owns the build-side iterator, the current partition's key set and the memory reserved for
       * that set.
       */
      private class BuildTable {
        
        private Set<HashKeysSet> hashSet = null;
        private ITabularIterator buildIterator = null;
        private RowValue buildRow;
        /**
         * Bytes reserved with the memory manager for the keys in hashSet; they are returned before
         * each reload and on release.
         */
        long memory = 0;
        int[] probeJoinColumns = null;
        int[] buildJoinColumns = null;
        private boolean useFastHash = true;
        private IRowsetInfo buildRowsetInfo = null;
        private HashKeysSet probeKeys = null;
        /**
         * Delays loading the first partition until the first probe row is matched, so an empty
         * probe input never reads the build side.
         */
        private boolean first = true;
        
        BuildTable() 
        {
          final int nJoins = joins.size();
          
          probeJoinColumns = new int[nJoins];
          buildJoinColumns = new int[nJoins];
            
          /*
           * Extract the join columns from the JOIN tree.
           */
          for ( int n = 0; n < nJoins; n++ )
          {
            Join join = joins.get(n);
            /*
             * Extract column number from join statement.
             */
            probeJoinColumns[n] = join.getLeftJoin().getColumnNo();
            // The build key columns are the first nJoins columns of the build row, in join order;
            // only the probe side's positions come from the joins.
            buildJoinColumns[n] = n;
          }
          
          buildRowsetInfo = iResultSets[BUILD_INDEX].getTabularRowsetInfo();
          
          /*
           * Use the faster hash only if the build and probe join column types all match
           */
          for ( int n = 0; n < nJoins; n++ )
          {
            // A single pair with different CCL type codes turns fast hashing off for every key, on
            // the build and probe side alike, so both sides hash the same way.
            if( buildRowsetInfo.getColumnInfo(n).getDataType().getCCLTypeCode() != probeRowsetInfo.getColumnInfo(probeJoinColumns[n]).getDataType().getCCLTypeCode() ) {
              useFastHash = false;
              break;
            }
          }

          buildIterator = iResultSets[BUILD_INDEX].getTabularIterator();     

          hashSet = new HashSet<HashKeysSet>();
          probeKeys = new HashKeysSet(nJoins,getDataContext().getLocalCollator(),useFastHash);
        }
        
        public boolean matchProbeRow()
        {
          if (first) {
            first = false;
            loadNextPartition();
          }
          // for the probe row check if all columns are not NULL
          for (int i=0;i<probeJoinColumns.length;i++) {
            if( probeRow.getColumn(probeJoinColumns[i]).isNull()) {
              return false;
            }
          }          

          // look up the probe keys in the current build partition
          probeKeys.set(probeRow,probeJoinColumns);
          return hashSet.contains(probeKeys);
        }
        
        public boolean lastPartition()
        {
          return (buildIterator == null);
        }
        
        /**
         * Replaces the current partition: memory from the previous one is returned and the set is
         * cleared before reading. Rows go into memory until one allocation is refused; every later
         * row then goes to the spill file, even one that would fit. That spill becomes the build
         * iterator for the next call. With nothing spilled, the build iterator becomes null, which
         * marks this partition as the last.
         */
        private void loadNextPartition()
        {
          IPersistedResultSet scan = null;

          if (memory > 0) {
            context.getMemoryManager().releaseMemory(memory);
            memory = 0;
          }

          // release the current partition
          hashSet.clear();
          
          while (true) {
            try {
              buildRow = (RowValue) buildIterator.next();
            }
            catch (RuntimeException e) {
              // On a read failure the partial spill and this table's resources are released before
              // rethrowing; release here resolves to BuildTable.release.
              if (scan != null) {
                scan.release();
              }
              release();
              throw e;
            }

            if (buildRow == null) { 
              buildIterator.release();
              buildIterator = null;

              if (scan == null) {
                return;
              }
              buildIterator = scan.getIterator();
              scan = null;
              return;
            }
            
            // for each row check if all join columns are not NULL
            boolean ignore = false;
            // Build rows with a null join column are dropped since they can never equal a probe key.
            for (int i=0;i<buildJoinColumns.length;i++) {
              if( buildRow.getColumn(buildJoinColumns[i]).isNull()) {
                ignore = true;
                break;
              }
            }

            if (ignore) {
              continue;
            }

            HashKeysSet buildKeys = new HashKeysSet(buildJoinColumns.length,getDataContext().getLocalCollator(),useFastHash);
            buildKeys.set(buildRow,buildJoinColumns);
            // we dont want to keep duplicates
            if( hashSet.contains(buildKeys) ) {
              continue;
            }
            
            // we want build a memory resident list as far as possible
            if (scan == null) {

              long memRequired = buildKeys.sizeOf();
              // forced is true only while the partition is still empty, so it is requested only
              // for a partition's first key.
              boolean forced = (hashSet.size() == 0);

              if( context.getMemoryManager().allocateMemory(memRequired, forced) ) {
                hashSet.add(buildKeys.copy());
                memory += memRequired;
              }
              else {
                // The row that was refused memory is the first row written to the spill.
                scan = new FileBasedPersistedResultSet(buildRowsetInfo.getDataType(), context);
                scan.write(buildRow);
              }
            }
            else {
              scan.write(buildRow);
            }
          }
        }

        /**
         * A failure while releasing the build iterator is only logged, so the key set is still
         * cleared and the reserved memory still returned.
         */
        void release()
        {
          try
          {
            if( buildIterator != null ) {
              buildIterator.release();
            }
          }
          catch ( Exception ex )
          {
            mErrorLogger.log( ex );
          }
          finally
          {
            buildIterator = null;
          }

          hashSet.clear();
          if (memory > 0) {
            context.getMemoryManager().releaseMemory(memory);
            memory = 0;
          }
        }
      }
    }
  }

  protected IValue executeImpl( XDataContext context ) throws XQERuntimeException
  {
    return new TabularHybridResultSet( context, new XHashAntiJoinResultSet( context ), getId() );
  }

  public int getType()
  {
    return XNodeTypeEnum.XHASHANTIJOIN;
  }

  /**
   * Shared logger for exceptions that are caught while releasing iterators.
   */
  private static XQELogger mErrorLogger = XQELog.getLogger( ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR );
  private static final long serialVersionUID = 1;
}
