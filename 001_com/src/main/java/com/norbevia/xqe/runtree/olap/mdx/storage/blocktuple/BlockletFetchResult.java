package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.FilteredTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleListFilter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.TupleListFilter;
import com.norbevia.xqe.util.monitor.ResourceMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one fetch request: the requested set, its un-nested component sets, and ordinal selections
 * indexed first by selection list, then by component set. Starts by selecting every tuple of every
 * component.
 */
public final class BlockletFetchResult {
  private final ISet requestSet;
  private final ISet[] requestSets;
  private List<long[][]> requestOrdList;
  private List<TupleValue> tupleValues;
  private IValue defaultValue;
  
  public BlockletFetchResult(ISet reqSet, List<TupleValue> dstTupleValues) {
    requestSet = reqSet;
    
    // A crossjoin is split into its component sets so ordinals are recorded per set; any other set
    // becomes a single-element array.
    if (requestSet instanceof CrossJoinedSet) {
      requestSets = ((CrossJoinedSet) reqSet).getSets();
    } else {
      requestSets = new ISet[] { reqSet };
    }

    //default, create ordinals list
    long[][] fetchOrd = new long[requestSets.length][0];
    for (int i = 0; i < requestSets.length; i++) {
      // Each component gets ordinals 0..size-1, e.g. sizes 3 and 2 give {{0,1,2},{0,1}}. The size
      // is cast to int, so it must fit an int for the array to be allocated.
      fetchOrd[i] = new long[(int) requestSets[i].size()];
      ResourceMonitor.checkMaxSetSize(requestSets[i].size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);
      for (int j = 0; j < requestSets[i].size(); j++) {
        fetchOrd[i][j] = j;
      }
    }
    // The list initially holds exactly one selection, covering the whole request.
    requestOrdList = new ArrayList<long[][]>();
    requestOrdList.add(fetchOrd);    
    
    //Use provided TupleValues instead of creating our own.
    tupleValues = dstTupleValues;
  }

  /**
   * 
   * @return List of long arrays.  Composed of two dimensions, query order and after
   *  un-nesting of Sets and CJs.
   */
  public List<long[][]> getSelectionsToFetch() {
    return requestOrdList;
  }

  public void setSelectionsToFetch(List<long[][]> ordList) {
   requestOrdList = ordList; 
  }
  
  public ISet getRequestSet() {
    return requestSet;
  }
  
  public ISet[] getRequestSets() {
    return requestSets;
  }
  
  public List<TupleValue> getTuplesValues() {
    return tupleValues;
  }

  public IValue getDefaultValue() {
    return defaultValue;
  }
  
  public void setDefaultValue(IValue defValue) {
    defaultValue = defValue;
  }
  
  /**
   * Given an ordinal selection list, create a set that represents the selection.
   * 
   * @param ordList List of long arrays.  Composed of two dimensions, query order and after
   *  un-nesting of Sets and CJs.
   * @return Resulting set.
   * @throws InterpreterException
   */
  public ISet createSetFromOrdinalList(List<long[][]> ordList) throws InterpreterException {

    // Create a new set that is a subset of the request set.
    if (ordList == null || ordList.size() == 0) {
      // No selections yields an empty set rather than null.
      return new Set(new Tuple[0]);
    }

    List<ISet> setsToUnion = new ArrayList<ISet>();
    // Each selection becomes one crossjoin of filtered sets, and all of them are unioned at the
    // end.
    for (int listIdx = 0; listIdx < ordList.size(); listIdx ++) {
      long[][] exceptOrds = ordList.get(listIdx);
      ISet[] exceptSets = new ISet[exceptOrds.length];
      for (int setIdx = 0; setIdx < exceptOrds.length; setIdx++) {
        ISet workingSet = null;
        // With more than one ordinal array we reattach to the original un-nested sets
        // instead of the joined request set, since the ordinals are recorded per set.
        if (exceptOrds.length > 1) {
          workingSet = requestSets[setIdx];
        } else {
          workingSet = requestSet;
        }
        
        // The filter is sized to the working set, so every ordinal enabled must be below that
        // size.
        ITupleListFilter exceptFilter = new TupleListFilter(workingSet.size());

        for (int tupleIdx = 0; tupleIdx < exceptOrds[setIdx].length; tupleIdx++) {
          exceptFilter.enable(exceptOrds[setIdx][tupleIdx]);
        }
          
        // Assumes the working set is a Set; any other ISet fails this cast.
        ITupleList outputList = FilteredTupleList.construct(((Set) workingSet).getTupleList(), exceptFilter);

        exceptSets[setIdx] = new Set(outputList);
      }
          
      setsToUnion.add(new CrossJoinedSet(exceptSets));
    }
    
    return Set.union(setsToUnion.toArray(new Set[setsToUnion.size()]), true);
  }

  /**
   * True when the list is null or empty, or when every ordinal array in every selection is empty;
   * a single ordinal anywhere makes it false.
   */
  public static boolean isEmpty(List<long[][]> selections) {
    if (selections == null || selections.size() == 0) {
      return true;
    }
    
    for (int i = 0; i < selections.size(); i++) {
      for (int j = 0; j < selections.get(i).length; j++) {
        if (selections.get(i)[j].length > 0) {
          return false;
        }
      }
    }
    
    return true;
  }
}
