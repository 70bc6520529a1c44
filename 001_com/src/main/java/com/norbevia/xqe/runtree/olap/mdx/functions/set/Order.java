/*
 * Implements the MDX Order set function. It returns each set of the first argument reordered by
 * values computed from the second argument. An optional mode chooses ascending or descending
 * order, whether the hierarchy is kept, and where nulls go. With a hierarchy-breaking mode,
 * execute evaluates the expression over the set itself, sorts with SimpleTupleValueComparator and
 * rebuilds the set through createSetFromSortedTupleValues. Otherwise getModSet widens each set
 * with the ancestors of its members, the expression is evaluated over that widened set, and
 * ComplexTupleValueComparator sorts it. Per-tuple repeat counts then map the sorted widened set
 * back onto the original tuples, duplicates included.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ComplexTupleValueComparator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.KeyWord;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SimpleTupleValueComparator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SortedTupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.monitor.ResourceMonitor;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.ibm.icu.text.Collator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.collections.comparators.ReverseComparator;

public class Order implements Function
{

  private static final String ORDER_FUNCTION_NAME = "Order";

  /**
   * Markers searched for in a Value mode. The leading space and the trailing quote are part of the
   * match, so the marker must come right before a closing quote.
   */
  private static final String NULLS_FRIST = " NULLS first'";
  private static final String NULLS_LAST = " NULLS last'";

  private static final int NUMBER_3 = 3;

  protected static XQELogger mErrorLogger = 
      XQELog.getLogger( ServiceEnumeration.XQE, "XQE",
                          "Exception", LogLevel.ERROR );

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
   */
  public Class<?> getSubjectType()
  {
    return null;
  }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
   */
  public Class<?>[][] getArguments()
  {
    // A single signature of two Set arguments. The optional mode at index 2 is read in execute,
    // and getMaxNumberOfArguments reports no upper bound.
    return new Class[][]
      { {Set.class, Set.class} };
  }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
   */
  public int getMaxNumberOfArguments()
  {
    return Integer.MAX_VALUE;
  }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getReturnType()
   */
  public Class<?> getReturnType()
  {
    return Set.class;
  }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
   */
  public String getName()
  {
    return ORDER_FUNCTION_NAME;
  }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
   */
  public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException
  {
    // These defaults stay when there is no mode or the mode is not recognised: ascending order
    // that keeps the hierarchy.
    boolean ascending = true;
    boolean breakHierarchy = false;
    
    InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
    
    IDataSource dataSource = interpreterContext.getXDataContext().getEnvironment().getDataSource();

    // Null placement starts as ZERO_FIRST and is replaced by the data source's capability-based
    // behaviour when a data source exists. A NULLS marker in the mode overrides both.
    NullBehavior nullHandling = NullBehavior.ZERO_FIRST;
    if ( dataSource != null )
    {
      IDataSourceCapabilities capabilities = dataSource.getCapabilities();
      nullHandling = NullBehavior.getDataSourceNullOrderBehavior( capabilities, NullBehavior.ZERO_FIRST );
    }

    Block setParamB = (Block)parameterFetcher.getParameter( 0 );    
    setParamB = Caster.cast( setParamB, Set.class, interpreterContext );    
    // mode 
    if (parameterFetcher.getParameterCount()> 2)
    {
      Block mode = (Block)parameterFetcher.getParameter( 2 );
      Object modeParamFirstObj = mode.first();
      
      String modeString = null;
      if(modeParamFirstObj instanceof Value)
      {
        Value v = (Value) modeParamFirstObj;
        if (!v.isNull())
        {
          modeString = v.getString();
          if (modeString != null)
          {
            // Example: for the string 'DESC NULLS first' the marker is found at position 5, so
            // substring(1, 5) drops the opening character and leaves DESC.
            int pos = modeString.indexOf(NULLS_FRIST);
            if(pos !=-1)
            {
              nullHandling = NullBehavior.NULL_FIRST;
              modeString = modeString.substring(1, pos);
            }
            else
            {
              // With neither marker, the string is used unchanged, first character included.
              pos = modeString.indexOf(NULLS_LAST);
              if(pos !=-1)
              {
                nullHandling = NullBehavior.NULL_LAST;

                modeString = modeString.substring(1, pos);
              }
            }
          }
        }
      }
      else if (modeParamFirstObj instanceof KeyWord)
      {
        modeString = ((KeyWord)modeParamFirstObj).toString();
      }
      else
      {        
        // Any other first entry must be a String, otherwise the cast throws ClassCastException.
        modeString = (String)modeParamFirstObj;
      }

      // Only DESC, BASC and BDESC change the flags, compared ignoring case. ASC or any other text
      // keeps ascending, hierarchy-preserving order.
      if (modeString != null)
      {
        if( modeString.equalsIgnoreCase("DESC"))
          ascending = false;
        else if (modeString.equalsIgnoreCase("BASC"))
          breakHierarchy = true;
        else if (modeString.equalsIgnoreCase("BDESC"))
        {
          ascending = false;
          breakHierarchy = true;
        }
      }
    }
    
    // The context's local collator is handed to whichever comparator is built.
    Collator collator = interpreterContext.getXDataContext().getLocalCollator();
    
    if( breakHierarchy)
    {
      // Evaluates argument 1 against each set entry. Each result entry is read below as a TreeSet
      // of Cell whose ordinals index that set's tuples.
      Block numExprB = new Block(interpreterContext, setParamB, parameterFetcher,
                                 1, true, true, false, false);

      Block[] childBlocks = {setParamB, numExprB};
      Block retBlock = new Block(interpreterContext, childBlocks);
      IBlockIterator blockIter = Block.getBlockIterator( childBlocks);
      while (blockIter.hasNext())
      {
        Object[] blockObj = (Object[]) blockIter.next();
        Set s = (Set) blockObj[0];
        TreeSet<Cell> v = (TreeSet<Cell>) blockObj[1];
        
        // Returns null when no cells were computed, and createSetFromSortedTupleValues then
        // returns the set unchanged.
        TupleValue[] sortedTupleValues = sortByTreeSet(s, v, breakHierarchy, collator, ascending, nullHandling, interpreterContext);
        
        Set orderedSet = createSetFromSortedTupleValues(s, sortedTupleValues);
        retBlock.add(blockIter, orderedSet);
      }

      return retBlock;
    }
    // not break hierarchy
    else
    {
      // modSetB and ttpcB are parallel result blocks over the same child. They are filled per
      // entry with the widened set and the tuple repeat counts from getModSet.
      Block[] childBlocks = {setParamB};      
      Block modSetB = new Block(interpreterContext, childBlocks);
      Block ttpcB = new Block(interpreterContext, childBlocks);

      IBlockIterator blockIter = setParamB.iterator();
      while( blockIter.hasNext())
      {
        Object[] blockObj = (Object[])blockIter.next();
        Set s = (Set)blockObj[0];
        ArrayList al = getModSet( s, interpreterContext);
        modSetB.add(blockIter, al.get(0));
        ttpcB.add(blockIter, al.get(1));
      }

      // The expression is evaluated over modSetB rather than the input sets, so cell ordinals
      // refer to tuples of the widened set.
      Block numExprB = new Block(interpreterContext, modSetB, parameterFetcher,
                                 1, true, true, false, false);

      // Four blocks are iterated together: original set, widened set, computed cells and repeat
      // counts, at positions 0 to 3 of each step's array.
      childBlocks = new Block[]{setParamB, modSetB, numExprB, ttpcB};
      Block retBlock = new Block(interpreterContext, childBlocks);
      blockIter = Block.getBlockIterator(childBlocks);
      while( blockIter.hasNext())
      {
        Object[] blockObj = (Object[])blockIter.next();
        Set s = (Set)blockObj[0];
        Set modSet = (Set)blockObj[1];
        TreeSet v = (TreeSet)blockObj[2];
        HashMap ttpc = (HashMap)blockObj[3];
 
        TupleValue[] sortedTupleValues = sortByTreeSet(modSet, v, breakHierarchy, collator, ascending, nullHandling, interpreterContext);        
        // With no computed cells, the result is the input set in hierarchical order.
        if( sortedTupleValues == null)
        {
          Set orderedSet = new Set(s.hierarchize());
          retBlock.add(blockIter, new Set(orderedSet));          
        }
        else
        {
          // add the repeated tuplevalues 
          // If a tuple comes repeated times in the set
          // in the return set, add tuple the same number of times
          ArrayList<TupleValue> al = new ArrayList<TupleValue>();
          // Keeps only tuples that occur in the original set, each as many times as it occurred;
          // ancestor-only tuples have no count and are dropped. For example, counts {t1:2, t2:1}
          // with sorted order P, t2, t1 give t2, t1, t1.
          for(int i=0; i<sortedTupleValues.length; i++)
          {
            TupleValue tv = sortedTupleValues[i];
            Integer reps = (Integer)ttpc.get(tv.getTuple());
            // add the tuples repeatedly                
            if( reps != null )
            {
              int countRepeats = reps.intValue();

              for(int r=0; r<countRepeats; r++)
                al.add(tv);
            }
          }
          sortedTupleValues = al.toArray(new TupleValue[0]);
          
          Tuple[] sortedTuples = new Tuple[sortedTupleValues.length];
          for (int i = 0; i < sortedTupleValues.length; i++)
          {
            sortedTuples[i] = sortedTupleValues[i].getTuple();
          }

          Set orderedSet = new Set(sortedTuples);
          retBlock.add(blockIter, new Set(orderedSet));
        }
      } // end : while(blockIter)

      // Invalid tuples are removed from the finished block on this path before it is returned.
      retBlock.removeInvalidTuples();
      return retBlock;
    }
  }

  /**
   * Each sorted cell's ordinal is the tuple's position in s, so orderMap lists source positions in
   * output order. For example, {2, 0, 1} puts the third tuple of s first. A null array returns s
   * itself.
   */
  public Set createSetFromSortedTupleValues(Set s, TupleValue[] sortedTupleValues)
  {
    // reorder the tuple list of s by the ordinals of the sorted TupleValues
    Set orderedSet = null;
    if( sortedTupleValues == null)
      orderedSet = s;
    else
    {
      long[] orderMap = new long[sortedTupleValues.length];
      for(int i=0; i<sortedTupleValues.length; i++)
      {
        orderMap[i] = sortedTupleValues[i].getCell().getOrdinal();
      }
      ITupleList tl = SortedTupleList.construct(s.getTupleList(), orderMap);
      orderedSet = new Set(tl);
    }

    return orderedSet;
  }
  
  /**
   * Returns a two-element list. Index 0 is the widened set to evaluate and sort, and index 1 maps
   * each distinct tuple of s to its number of occurrences. For an empty set, index 0 is s itself
   * and index 1 is null.
   */
  private ArrayList<Object> getModSet(Set s, InterpreterContext interpreterContext) throws InterpreterException
  {
    ArrayList<Object> retArrayList = new ArrayList<Object>();
    
    // keep track of repeated tuples in set s
    HashMap<ITuple, Integer> tupleToRepeatCount = null;

    // compute the modified set (adding ancestors of all tuple members)
    // set contains the ancestors of the members of the set to be ordered
    // create cross set of the sets for each dimension (hier.) of the tuple
    // for all tuples in the set
    Set ms = null;
    if( s.size()== 0)
      ms = s;
    else
    {
      tupleToRepeatCount = new HashMap<ITuple, Integer>();
      
      IIterator iit = s.iterator();
      while( iit.hasNext())
      {
        // The copy serves as the map key. A key's count goes 1, 2, 3 as equal tuples recur, and
        // the boxed counts come from XQEIntegerPool.
        ITuple tup = (ITuple) ((ITuple) iit.next()).copy();

        // update the count of tuple occurrences
        Integer reps = tupleToRepeatCount.get(tup);
        if (reps == null)
          reps = XQEIntegerPool.getInteger(1);
        else
          reps = XQEIntegerPool.getInteger(reps.intValue() + 1);

        tupleToRepeatCount.put(tup, reps);
      }
      
      // for the mod set
      // hierarchise each selections in the hierarchy of set s
      // cross join the hierarchised selections
      IHierarchy[] hiers = s.getHierarchies();
      HashSet<IMember>[] selections = s.selectionsInHierarchies(hiers);
      Set[] sets = new Set[hiers.length];
      for(int i=0; i<hiers.length; i++)
      {
        HashSet<IMember> mems = selections[i];   
        // add ancestors
        HashSet<IMember> newMems = new HashSet<IMember>();
        Iterator<IMember> it = mems.iterator();
        while (it.hasNext())
        {
          IMember m = it.next();
          // Climbs from each selected member to the top, adding every ancestor not already
          // selected. For example, a member A under P under G adds P and G, and the hierarchized
          // set becomes G, P, A.
          IMember parent = MemberOperations.getParentOp(m.getParent(), false, interpreterContext);
          while (parent != null)
          {
            if ((!newMems.contains(parent) && !mems.contains(parent)))
              newMems.add(parent);
            
            parent = MemberOperations.getParentOp(parent.getParent(), false, interpreterContext);
          }
        }
        mems.addAll(newMems);

        sets[i] = new Set(Tuple.createTupleList(mems.toArray(new IMember[0])));
        sets[i] = sets[i].hierarchize();                
      }

      // The cross join of every hierarchy's hierarchized set can hold tuple combinations absent
      // from s. Those get no repeat count and are dropped in execute.
      ms = new CrossJoinedSet(sets);      
    }
    
    retArrayList.add(ms);
    retArrayList.add(tupleToRepeatCount);
    return retArrayList;
  }
  
  protected TupleValue[] sortByTreeSet( ISet setToBeOrdered, TreeSet<Cell> rs, 
      boolean breakHierarchy, Collator collator, boolean ascending, NullBehavior nullHandling, 
      InterpreterContext interpreterContext) throws InterpreterException
  {
    // A null or empty cell set yields null, which both callers handle without sorting.
    if( rs == null || rs.size() == 0 ) 
      return null;

    TupleValue[] tupleValuesToSort = createTupleValues(setToBeOrdered, rs, interpreterContext);
    Comparator<Object> c = getComparator(breakHierarchy,
        collator, ascending, nullHandling, tupleValuesToSort);
    
    // Arrays.sort on objects is stable, so tuples the comparator ranks equal keep their order in
    // the set.
    Arrays.sort(tupleValuesToSort, c);

    return tupleValuesToSort;
  }

  /**
   * Builds one TupleValue per position of set. Each starts with a placeholder cell holding an
   * empty double value, with the position as its ordinal. Every cell in resultSet then replaces
   * the entry at its own ordinal, paired with the tuple at that position, so tuples without a
   * computed cell sort on the empty value. The set must be a Set instance.
   */
  protected static TupleValue[] createTupleValues(ISet set, TreeSet<Cell> resultSet, InterpreterContext interpreterContext)
  {
    Tuple tuple = null;
    int tupleOrd = 0;
    
    // Checks the set size against the limit under MDX_MaxCrossjoinSize before an array of that
    // size is allocated.
    ResourceMonitor.checkMaxSetSize( set.size(), 
        interpreterContext.getQueryContext(), XQEMessageKeys.MDX_MaxCrossjoinSize );

    TupleValue[] tupleValues = new TupleValue[(int)set.size()];
    IIterator setIter = ((Set)set).iterator();
    while( setIter.hasNext()) 
    {
      tuple = (Tuple)((ITuple)setIter.next()).copy();
      
      // Initialize with an empty double value
      Value v = DataValueFactory.createDoubleValue();
      v.setFormatId( FormatId.DEFAULT_NUMBER_FORMAT_FID );
      Cell cell = new Cell(tupleOrd, v); 
      
      TupleValue tupleValue = new TupleValue(tuple, cell);
      
      tupleValues[tupleOrd] = new TupleValue(tuple, cell);
      tupleOrd++;
    }

    Iterator<Cell> cellIt = resultSet.iterator();
    while (cellIt.hasNext())
    {
      Cell cell = cellIt.next();
      tuple = (Tuple)set.getTuple(cell.getOrdinal() );
      TupleValue tupleValue = new TupleValue(tuple, cell);
      tupleValues[(int)cell.getOrdinal()] = tupleValue;  //set the tuple value in the proper location
    }
    
    return tupleValues;
  }

  /**
   * Breaking order uses SimpleTupleValueComparator, wrapped in ReverseComparator when ascending is
   * true. Otherwise ComplexTupleValueComparator receives a map from every tuple in the array to
   * its TupleValue.
   */
  protected static Comparator<Object> getComparator(boolean breakHierarchy,
      Collator collator, boolean ascending, NullBehavior nullHandling, TupleValue[] tupleValuesToSort)
  {
    Comparator<Object> c;
    if ( breakHierarchy)
    {
        c = new SimpleTupleValueComparator(collator, ascending, nullHandling);
        if (ascending)
          c = new ReverseComparator( c );
    }
  // not break hierarchy
    
    else
    {
      //build tuple to TupleValue map 
      Map<Tuple, TupleValue> tupleToValue = new HashMap<Tuple, TupleValue>();
      // If a tuple appears twice, the later TupleValue replaces the earlier one in the map.
      for( int k=0; k < tupleValuesToSort.length ; k++)
      {
        tupleToValue.put(tupleValuesToSort[k].getTuple(), tupleValuesToSort[k]);
      }

      c = new ComplexTupleValueComparator(collator, tupleToValue, ascending, nullHandling);
    }
    
    return c;
  }
}
