/*
 * Answers a query on a virtual cube by mapping each requested tuple to members of its source
 * cubes, querying each source cube, and merging the per-cube values with a configured operator.
 * execute first searches the virtual cube's cache of earlier selections; when an earlier run
 * covered every selected member, values are read back from the virtual cube's temporary and null
 * tuple storages. Otherwise splitSelectionsBySourceCubeAndDimension groups the distinct source
 * members by cube and dimension. performSourceCubeQueries then calls performSubQuery once per
 * cube, which maps partial keys (member ids joined with colons) to source tuples and runs that
 * cube's own query strategy. execute rebuilds the same keys for each output tuple, reads the
 * source values, merges them, and writes the result to the storages and to the array returned by
 * getTupleValues.
 */
package com.norbevia.xqe.runtree.olap.mdx.virtual;

import com.zalnenex.mdx.CubeException;
import com.norbevia.cubics.providers.cubingservices.Debug;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.AggregationNotFoundException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.Timer;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.security.SecInfo;

import com.norbevia.cubics.providers.cubingservices.CSQueryStrategyDelegator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Its fields hold the merged values of the last execute call, plus thread bookkeeping that
 * performSourceCubeQueries resets each time it runs.
 */
public class VirtualQueryStrategy extends QueryStrategy
{

	/** Runs the older form and adds the values it gathered to the result set. */
	@Override
	public void execute(CrossJoinedSet cjs, IResultSet resultSet) throws InterpreterException
	{
		execute(cjs);
		// execute(cjs) must run first, because it fills the tupleValue array that getTupleValues
		// hands over here, with cell positions taken from cjs.
		CSQueryStrategyDelegator.addTupleValues(getTupleValues(), resultSet);
	}

    /**
     * Merge operator ids come from opStringToId. The id 0, returned for an unrecognized operator
     * string, has its own case in execute, which yields 0.0 for every tuple that has at least one
     * value.
     */
    private static final int MERGE_OP_SUM = 1;
    private static final int MERGE_OP_MULTIPLY = 2;
    private static final int MERGE_OP_MINUS = 3;
    private static final int MERGE_OP_DIVIDE = 4;
    private static final int MERGE_OP_MAX = 5;
    private static final int MERGE_OP_MIN = 6;
    /**
     * NOP takes the value of a single source cube, the one at opCubeIndex, and ignores the rest.
     */
    private static final int MERGE_OP_NOP = 7;

    /**
     * Results of the most recent execute(cjs). Only tuples with a non-null merged value are
     * included, each carrying its position in that call's cross-joined set.
     */
    private TupleValue[] tupleValue;

    /**
     * Bookkeeping for performSourceCubeQueries, reset on each call: the threads created so far,
     * the cap (the source cube count) and the counter. queryThreads is also the monitor that
     * QueryThread.doWork notifies.
     */
    private HashSet<QueryThread> queryThreads;
    private int maxQueryThreads;
    private int currentQueryThreads;

    @Override
    public TupleValue[] getTupleValues()
    {
        return tupleValue;
    }

    @Override
    public void execute(CrossJoinedSet cjs) throws InterpreterException
    {
        // getCube() must be a CSVirtualCube; its source cubes, merge settings, storages and
        // selection cache drive the rest of this method.
        CSVirtualCube combiCube = (CSVirtualCube)getCube();

        ArrayList<TupleValue> results = new ArrayList<TupleValue>();

        Timer t = new Timer();
        t.start();

        //Optimize incase we have already run this query

        Dimension[] dims = combiCube.getDimensions().toArray(new Dimension[0]);
        // Holds one set of selected virtual members per virtual cube dimension, in dimension
        // order. The array is tested against the cache and, at the end, becomes the cache key.
        HashSet<IMember>[] selections = cjs.selectionsInDimensions(dims);

        Debug.println("Got selections:" +  selections);

        HashMap<HashSet<IMember>[],ArrayList<TupleValue>> selectionsToResults = combiCube.getSelectionsToResults();
        // With no cache on the cube, a local empty map is used, so the search below finds nothing
        // and the entry added at the end stays in this local map.
        if (selectionsToResults == null){
            selectionsToResults = new HashMap<HashSet<IMember>[],ArrayList<TupleValue>>();
        }

        Debug.println("selectionsToResults.size():" + selectionsToResults.size());

        Iterator<HashSet<IMember>[]> it = selectionsToResults.keySet().iterator();

        // The cache is searched only while there is still work to do. If an earlier run's
        // selections contain every selection of this query, dimension by dimension, the values it
        // stored are read back for this query's tuples only, with this query's cell positions. When
        // every tuple is found, the cross-joined set is then replaced by an empty one, so the loop
        // ends and the query branch below is skipped.
        while (cjs.size() > 0 && it.hasNext()){
           HashSet<IMember>[] alreadyRunSelection = it.next();
           boolean subset = true;
           // Containment is checked by dimension index, and one dimension missing a new member
           // rules the entry out. For example, an earlier {A,B} x {X} covers a new {A} x {X} but
           // not {C} x {X}.
           for (int i=0;subset && i<selections.length; i++){
               if (!alreadyRunSelection[i].containsAll(selections[i])) subset = false;
           }
           if (subset){
               // A null return means some tuple is in neither storage, so cjs is kept and the
               // search moves on to the next cached entry.
               ArrayList<TupleValue> reused = reuseStoredResults(cjs, combiCube);
               if (reused != null){
                   results = reused;
                   cjs = new CrossJoinedSet(new Set[0]);
               }
           }
        }

        Debug.println("cjs.size():" + cjs.size());

        if (cjs.size() > 0){

          // Distinct source members are grouped by source cube, then by source dimension. Only
          // cubes that some selected member maps to become keys.
          HashMap<Cube, HashMap<IDimension,ArrayList<IMember>>> cubeToDimensionsToSelectionsList =
          splitSelectionsBySourceCubeAndDimension(cjs);

          if (Common.getCubics().traceEnabled())Common.getLog().print(99003,"CombiQueryStrategy Split Tuples completed: " + t.stop() + "ns");

          // Filled by performSourceCubeQueries with, for each source cube, a map from partial key
          // to the tuple fetched there. The loop below rebuilds the same keys from each output
          // tuple to find those source tuples.
          HashMap<Cube, HashMap<String,Tuple>> cubeToTuplePartialKeyToSourceTuple = new HashMap<Cube,HashMap<String,Tuple>>();

          t.reset();
          performSourceCubeQueries(cubeToDimensionsToSelectionsList, cubeToTuplePartialKeyToSourceTuple);

          if (Common.getCubics().traceEnabled())Common.getLog().print(99003,"CombiQueryStrategy performed source cube queries for " + combiCube.getName() + ": " + t.stop() + "ns");
          // Non-null merged values go to the temporary storage and null outcomes to the null
          // storage. reuseStoredResults relies on this split to tell a known null from a tuple
          // never computed.
          TupleStorage outputTupleStorage = combiCube.getTemporaryTupleStorage();
          TupleStorage outputNullTupleStorage = combiCube.getNullTupleStorage();

          Cube[] cubes = cubeToDimensionsToSelectionsList.keySet().toArray(new Cube[0]);

          // The merge loop works in index order, and MINUS and DIVIDE treat cube 0 as the left
          // operand. With exactly two cubes, the key-set order is replaced by cubeA then cubeB, so
          // cubeA is the left operand.
          if (cubes.length == 2){
            cubes[0] = combiCube.cubeA;
            Debug.println(" ->Cube A = " + cubes[0].getName());
            cubes[1] = combiCube.cubeB;
            Debug.println(" ->Cube B = " + cubes[1].getName());
          }

          //Map each cube to its index

          HashMap<Cube,Integer> cubeToIndex = new HashMap<Cube,Integer>();
          for (int j=0;j<cubes.length;j++){
            Cube cube = cubes[j];
            // Each cube's index in cubes, used to record which cube supplied the winning merge
            // override for NOP.
            cubeToIndex.put(cube, new Integer(j));
          }

          HashMap<Cube,HashMap<Dimension,Integer>> cubeToDimensionToDimIndex = new HashMap<Cube,HashMap<Dimension,Integer>>();
          // For each cube, each dimension's position in cube.getDimensions(). The per-tuple id
          // arrays follow this order, as do the keys built in performSubQuery, so both sides
          // produce the same key string.
          for (int i=0;i<cubes.length;i++){
            Cube cube = cubes[i];
            Dimension[] dimensions = cube.getDimensions().toArray(new Dimension[0]);

            HashMap<Dimension,Integer> dimIndex = new HashMap<Dimension,Integer>();
            for (int j=0;j<dimensions.length; j++){
              Dimension dimension = dimensions[j];
              dimIndex.put(dimension, new Integer(j)) ;
            }
            cubeToDimensionToDimIndex.put(cube, dimIndex);
          }

          String op = combiCube.mergeOperator;
          // This operator applies unless a source member of the tuple carries its own override.
          int defaultOpId = opStringToId(op);
          Debug.println("Default Merge Operation = " + op + " id =" + defaultOpId);

          t.reset();
          long sz = cjs.size();
          Debug.println("About to process " + sz + " tuples.... ");
          // For each output tuple: collect source member ids per cube, choose the operator, then
          // merge the cube values; i is the tuple's position in cjs.
          for (int i=0; i<sz; i++){
            Tuple outputTuple = (Tuple)cjs.getTuple(i);

            HashMap<Cube,long[]> sourceCubeToIdArray = new HashMap<Cube, long[]>();

            // The per-tuple choice starts from the default operator, cube index 0 and the lowest
            // precedence, so any override found below replaces it.
            int opId = defaultOpId;
            int opCubeIndex = 0;
            int precidence = Integer.MIN_VALUE;


            for (int j=0; j<outputTuple.size(); j++){
              IServerMember virtualMember =  (IServerMember)outputTuple.getMember(j);
              IMember[] sourceMembers = virtualMember.getSourceMembers();
              for (int k=0; k<sourceMembers.length; k++){
                IMember sourceMember = sourceMembers[k];
                long id = ((IMemberCubics)sourceMember).getMemberId();
                IDimension dim = sourceMember.getDimension();
                Cube cube =  (Cube)dim.getCube();

                //Get the source members merge op.
                String fqName = "[" + cube.getName() + "]." + sourceMember.getUniqueName();
                // Overrides are keyed by "[cube name]." followed by the source member's unique
                // name.
                String mergeOpString = combiCube.fqMemberNameToMergeOperator.get(fqName);

                if (mergeOpString != null){
                  String precidenceString = combiCube.fqMemberNameToPrecidence.get(fqName);

                  int opPrecidence = Integer.MIN_VALUE;
                  // A missing or non-numeric precedence parses to Integer.MIN_VALUE (parseInt
                  // throws NumberFormatException on null as well). That still ties the starting
                  // value, so it wins when no earlier override was found.
                  try {opPrecidence = Integer.parseInt(precidenceString);}
                  catch (NumberFormatException nfe){opPrecidence=Integer.MIN_VALUE;}

                  // Because the test is >=, a later override of equal precedence replaces an
                  // earlier one. Precedences 5 then 5 keep the second operator, while 5 then 3
                  // keep the first.
                  if (opPrecidence >= precidence){
                     opId = opStringToId(mergeOpString);
                     opCubeIndex = (cubeToIndex.get(cube)).intValue();
                     precidence = opPrecidence;
                  }
                }
                //get the right dim index for the cube
                HashMap<Dimension,Integer> dimIndexMap = cubeToDimensionToDimIndex.get(cube);

                //Get the id array for the cube, unassigned slots hold -8
                long[] ids = sourceCubeToIdArray.get(cube);
                // The -8 sentinel marks dimensions of this cube that no member of the tuple
                // touches. performSubQuery filled those with default members and left them out of
                // its keys.
                if (ids == null){
                  ids = new long[cube.getDimensionCount()];
                  for (int l=0;l<ids.length;l++)ids[l]=-8L;
                  sourceCubeToIdArray.put(cube, ids);
                }
                //now set the id
                ids[dimIndexMap.get(dim).intValue()] = id;
              }
            }


            // allNull stays true until some value enters the merge. anyNull records that at least
            // one cube gave no value, whether through a missing tuple, security or NaN.
            double outputValue = Double.NaN;
            boolean allNull = true;
            boolean anyNull = false;

            for (int j=0; j<cubes.length;j++){
               Cube cube = cubes[j];

               long[] ids= sourceCubeToIdArray.get(cube);
               // For example, ids {12, -8, 7} give the key "12:7:", the same string
               // performSubQuery builds from its non-defaulted dimensions.
               String partialKey = "";
               for (int k=0;k<ids.length;k++){
                   long id = ids[k];
                   if (id != -8L){
                       partialKey = partialKey + id + ":";
                   }
               }
               //Now get the tuple
               HashMap<String,Tuple> keyToSourceTuple = cubeToTuplePartialKeyToSourceTuple.get(cube);
               // Null here means the sub-query recorded no tuple for this key, for example when
               // cube access was denied or the hidden-dimension rule in performSubQuery excluded
               // it.
               Tuple sourceTuple =  keyToSourceTuple.get(partialKey);


                String userIdentifier = ((ICSCube)getCube()).getSessionUserName();
                SecurityManagerInterface secManagerForCube = cube.getSecurityManager();
                // Source tuples are filtered again for the session user, and a tuple the security
                // manager drops counts as missing.
                if (secManagerForCube != null && sourceTuple != null){
                     Tuple[] secSourceTuple = secManagerForCube.applySecurity(new Tuple[]{sourceTuple}, userIdentifier);
                     if (secSourceTuple == null || secSourceTuple.length == 0){
                         sourceTuple = null;
                     }
                }

               //Last use the source tuple and the cube to find the value.
               if (sourceTuple != null){
                   TupleStorage tempStorage = cube.getTemporaryTupleStorage();
                   //Get the value from the tupleStorage
                   try{
                       // An AggregationNotFoundException from the cube's storage is caught below
                       // and treated as a missing value.
                       double value = tempStorage.get(sourceTuple);



                       // A NaN in source storage is a null cell and takes no part in the merge.
                       if (Double.isNaN(value)){
                           anyNull = true;
                       }
                       else
                       {

                         switch(opId){

                           // Operator id 0 gives 0.0 whenever any cube has a value.
                           case 0:
                             allNull = false;
                             outputValue = 0.0;
                             break;

                           case MERGE_OP_NOP:
                             // Only the cube whose member carried the winning override
                             // contributes; with no override, that is cube 0.
                             if (j == opCubeIndex){
                               outputValue = value;
                               allNull = false;
                             }
                             break;

                           case MERGE_OP_MAX:

                             // The first value seeds the result, since outputValue starts as NaN
                             // and every comparison with NaN is false.
                             if (allNull){
                               outputValue = value;
                               allNull = false;
                             }
                             else if (value > outputValue) outputValue = value;
                             break;

                           case MERGE_OP_MIN:

                             if (allNull){
                               outputValue = value;
                               allNull = false;
                             }
                             else if (value < outputValue) outputValue = value;
                             break;

                           case MERGE_OP_SUM:
                             // Missing cubes are simply skipped, so A=3 with B missing gives 3.
                             if (allNull){
                               allNull=false;
                               outputValue = value;
                             } else outputValue =  outputValue + value;
                             break;

                           case MERGE_OP_MINUS:
                             // If cube 0 is missing, the first value found is negated. A missing
                             // with B=5 gives -5, and A=10 with B=4 gives 6.
                             if (allNull){
                               allNull=false;
                               if (j == 0)outputValue = value;
                               else outputValue = -1 * value;
                             } else outputValue =  outputValue - value;
                             break;

                           case MERGE_OP_MULTIPLY:
                             // Product of the values present; a missing operand turns the whole
                             // result null after the loop.
                             if (allNull){
                               allNull=false;
                               outputValue = value;
                             } else outputValue =  outputValue * value;
                             break;

                           case MERGE_OP_DIVIDE:
                            // Only cube 0 can seed the quotient, so if it is missing, allNull
                            // stays true and later values are ignored. A=10 with B=4 gives 2.5,
                            // and B=0 gives NaN, which is stored as null below.
                            if (allNull){
                               if (j==0){
                               outputValue = value;
                               allNull = false;
                               }
                            }else{
                              if (value != 0.0){
                               outputValue = outputValue/value;
                              }
                              else{
                                outputValue = Double.NaN;
                              }
                            };
                            break;

                           default:
                             if (allNull){
                               allNull=false;
                               outputValue = value;
                             } else outputValue =  outputValue + value;
                             break;

                           }

                       } //end ok value

                   }
                   catch (AggregationNotFoundException anfe){
                       anyNull = true;
                   }
               } else anyNull = true;
            }

            // For MULTIPLY and DIVIDE, any missing operand makes the result null. SUM, MINUS, MAX
            // and MIN merge whatever values exist.
            if ((opId == MERGE_OP_MULTIPLY || opId == MERGE_OP_DIVIDE) && anyNull){
              allNull = true;
            }

            if (allNull || Double.isNaN(outputValue)){
              // Null results are recorded in the null storage. An entry already in the output
              // storage is overwritten with NaN, while a tuple absent from it is left absent.
              outputNullTupleStorage.put(outputTuple, Double.NaN);

              try{
                outputTupleStorage.get(outputTuple);
                outputTupleStorage.put(outputTuple, Double.NaN);
              }
              catch (AggregationNotFoundException anfe){
              }
            }
            else{
              outputTupleStorage.put(outputTuple, outputValue);
              // Only non-null results reach the tuple values, using the default number format and
              // position i in cjs.
              Value value = DataValueFactory.createDoubleValue();
              value.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
              value.set(outputValue);

              results.add( new TupleValue( outputTuple, new Cell( i, value ) ) );
            }
        }

          // Records that these selections have been computed. A later query whose selections fit
          // inside them reads its values back from the storages rather than from this list.
          selectionsToResults.put(selections, results);
      } // cjs.size() > 0
      // After a cache hit, results holds the reused values; otherwise it holds the merged ones.
      tupleValue = results.toArray(new TupleValue[0]);
      if (Common.getCubics().traceEnabled())Common.getLog().print(99003," Done merge returning from CombiQueryStrategy.Execute: " + t.stop() + "ns");

    }

    /**
     * Reads the stored values for the tuples of cjs, keeping their positions in cjs. Returns null
     * when a tuple is in neither storage.
     */
    private ArrayList<TupleValue> reuseStoredResults(CrossJoinedSet cjs, CSVirtualCube combiCube) throws InterpreterException{
      // A tuple found in the output storage with NaN, or found only in the null storage, is a
      // known null and is skipped. This matches execute, which leaves null tuples out of its
      // results.
      TupleStorage storage = combiCube.getTemporaryTupleStorage();
      TupleStorage nullStorage = combiCube.getNullTupleStorage();
      ArrayList<TupleValue> reused = new ArrayList<TupleValue>();
      long sz = cjs.size();
      for (int i=0; i<sz; i++){
        Tuple tuple = (Tuple)cjs.getTuple(i);
        double stored;
        try{
          stored = storage.get(tuple);
        }
        catch (AggregationNotFoundException anfe){
          try{
            nullStorage.get(tuple);
          }
          catch (AggregationNotFoundException anfe2){
            // One never-computed tuple makes the whole cached entry unusable for this query.
            return null;
          }
          continue;
        }
        if (Double.isNaN(stored)) continue;
        Value value = DataValueFactory.createDoubleValue();
        value.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
        value.set(stored);
        reused.add( new TupleValue( tuple, new Cell( i, value ) ) );
      }
      return reused;
    }

    /**
     * Matches either the symbol or the word, ignoring case, so "sum" or "+" give MERGE_OP_SUM. Any
     * other string gives 0.
     */
    private int opStringToId(String op){
      int opId = 0;
      if (op.equalsIgnoreCase("+") || op.equalsIgnoreCase("SUM")) opId = MERGE_OP_SUM;
      else if (op.equalsIgnoreCase("*") || op.equalsIgnoreCase("PRODUCT")) opId = MERGE_OP_MULTIPLY;
      else if (op.equalsIgnoreCase("-") || op.equalsIgnoreCase("MINUS")) opId = MERGE_OP_MINUS;
      else if (op.equalsIgnoreCase("/") || op.equalsIgnoreCase("DIVIDE")) opId = MERGE_OP_DIVIDE;
      else if (op.equalsIgnoreCase("MAX")) opId = MERGE_OP_MAX;
      else if (op.equalsIgnoreCase("MIN")) opId = MERGE_OP_MIN;
      else if (op.equalsIgnoreCase("NOP")) opId = MERGE_OP_NOP;

      return opId;

    }


    /**
     * Walks every member of every dimension of the cross-joined set rather than each tuple. Each
     * distinct source member is therefore listed once under its cube and dimension, in first-seen
     * order.
     */
    private HashMap<Cube, HashMap<IDimension,ArrayList<IMember>>> splitSelectionsBySourceCubeAndDimension(CrossJoinedSet tuplesToFetch)
    {
      HashMap<Cube, HashMap<IDimension,ArrayList<IMember>>> cubeToDimensionsToSelectionsList = new HashMap<Cube, HashMap<IDimension,ArrayList<IMember>>>();

      HashSet<String> alreadySeen = new HashSet<String>();

      IDimension[] dims = tuplesToFetch.getDimensions();


      for (int i=0;i<dims.length; i++){
        Dimension combiDim = (Dimension)dims[i];
        IMember[] members = tuplesToFetch.getMembers(combiDim);
        for (int j=0; j<members.length;j++){
           IServerMember member = (IServerMember)members[j];
           IMember[] sourceMembers = member.getSourceMembers();
           for (int k=0; k<sourceMembers.length; k++){
               IMember sourceMember = sourceMembers[k];
               IDimension dim = sourceMember.getDimension();
               Cube cube =  (Cube)dim.getCube();

               String fqName = "[" + cube.getName() + "]." + sourceMember.getUniqueName();

               // Duplicates are detected by "[cube name]." plus the unique name, the same form
               // execute uses for override lookups.
               if (!alreadySeen.contains(fqName)){
                   alreadySeen.add(fqName);

                   HashMap<IDimension,ArrayList<IMember>> dimToSelectionsList = cubeToDimensionsToSelectionsList.get(cube);
                   if (dimToSelectionsList == null){
                     dimToSelectionsList = new HashMap<IDimension,ArrayList<IMember>>();
                     cubeToDimensionsToSelectionsList.put(cube, dimToSelectionsList);
                   }

                   ArrayList<IMember> selectionList = dimToSelectionsList.get(dim);

                   if (selectionList == null){
                      selectionList =  new ArrayList<IMember>();
                      dimToSelectionsList.put(dim, selectionList);
                   }

                   selectionList.add(sourceMember);
             }
         }
      }
    }

    return cubeToDimensionsToSelectionsList;

    }

    /**
     * Runs performSubQuery once per source cube, in key-set order, filling
     * cubeToTuplePartialKeyToSourceTuple. An InterpreterException reaches the caller only on the
     * single-cube path, because QueryThread.doWork catches and logs it.
     */
    private void performSourceCubeQueries(HashMap<Cube,HashMap<IDimension,ArrayList<IMember>>> cubeToDimensionsToSelectionsList, HashMap<Cube,HashMap<String,Tuple>> cubeToTuplePartialKeyToSourceTuple) throws InterpreterException{

       Cube[] cubes = cubeToDimensionsToSelectionsList.keySet().toArray(new Cube[0]);

       String userIdentifier =   ((ICSCube)getCube()).getSessionUserName();
       currentQueryThreads = 0;
       queryThreads = new HashSet<QueryThread>();
       // The cap equals the cube count, and one QueryThread is created per cube.
       maxQueryThreads = cubes.length;


       for (int i=0; i<cubes.length;i++){
           //special case a single thread that runs directly in the current thread for
           // small queries

           if (maxQueryThreads > 1) {


               //Block while we wait for cube threads to finish.
               while(currentQueryThreads == maxQueryThreads){
                   // Under the queryThreads monitor, finished threads are removed from the set. If
                   // the count is still at the cap, this waits for the notifyAll each QueryThread
                   // sends when its work ends.
                   synchronized (queryThreads){
                       Iterator<QueryThread> it = queryThreads.iterator();
                       while (it.hasNext()){
                           QueryThread running = it.next();
                           if (!running.isAlive()){
                               it.remove();
                               currentQueryThreads--;
                           }
                       }

                       if (currentQueryThreads == maxQueryThreads){
                           try {
                               Debug.println("Waiting");
                               queryThreads.wait();
                           } catch (InterruptedException e) {

                               e.printStackTrace();
                           }
                       }
                   }
               }

              currentQueryThreads ++;
               Cube cube = cubes[i];
               SecurityManagerInterface secManagerForCube = cube.getSecurityManager();
                QueryThread thread = new QueryThread(cube, cubeToTuplePartialKeyToSourceTuple, cubeToDimensionsToSelectionsList, secManagerForCube, userIdentifier);

                queryThreads.add(thread);

                // run() is called directly, so the sub-query executes on the calling thread and
                // completes before the next cube is handled.
                thread.run();

           }else{
               Cube cube = cubes[i];
               SecurityManagerInterface secManagerForCube = cube.getSecurityManager();

               performSubQuery(cube, cubeToTuplePartialKeyToSourceTuple, cubeToDimensionsToSelectionsList, secManagerForCube, userIdentifier);
           }

       }

       //Rejoin the threads
       if (currentQueryThreads > 0){
           // Joins each recorded thread and removes it, bringing the counter back to zero.
           Iterator<QueryThread> it = queryThreads.iterator();
           while (it.hasNext()){
               QueryThread running = it.next();
               try {
                   running.join();
               } catch (InterruptedException e) {

                   e.printStackTrace();
               }
               it.remove();
               currentQueryThreads--;
           }
       }
    }//end performSourceCubeQueries



    /**
     * Returns true when the current security context grants read access to the cube by name; a
     * CubeException from the check becomes false.
     */
    private boolean isAllowed(ICube c){
        try {
            Common.getSec().cubeAccess(SecInfo.CUBE_ACCESS_READ, c.getName());
            return true;
        } catch (CubeException e) {
            return false;
        }

    }


    /**
     * Enumerates every tuple of the cross product of this cube's selected members, with default
     * members filling the unselected dimensions. It records those tuples by partial key, then runs
     * the cube's own query strategy on the matching cross-joined set.
     */
    private void performSubQuery(Cube cube, HashMap<Cube,HashMap<String,Tuple>> cubeToTuplePartialKeyToSourceTuple, HashMap<Cube,HashMap<IDimension,ArrayList<IMember>>> cubeToDimensionsToSelectionsList, SecurityManagerInterface securityManager, String userIdentifier)  throws InterpreterException{

       //First check if this cube is in tuplePartialKeyToSourceTuple yet
       HashMap<String,Tuple> tuplePartialKeyToSourceTuple = cubeToTuplePartialKeyToSourceTuple.get(cube);
       // The map entry is created before the access check, so execute always finds a map for this
       // cube. A denied cube leaves the map empty, and its values then count as missing.
       if (tuplePartialKeyToSourceTuple == null){
         tuplePartialKeyToSourceTuple = new HashMap<String,Tuple>();
         cubeToTuplePartialKeyToSourceTuple.put(cube, tuplePartialKeyToSourceTuple);
       }

       if (!isAllowed(cube)){
           return;
       }

       QueryStrategy qs = getQueryStrategy(cube);

       // The cube's strategy is pointed at this cube before its execute is called below.
       qs.setCube(cube);

       //Create array of dimensions
       Dimension[] dimensions = cube.getDimensions().toArray(new Dimension[0]);

      //Create a map so we can get from dim to dim index
      HashMap<Dimension,Integer> dimToIndex = new HashMap<Dimension,Integer>();
      for (int j=0; j<dimensions.length; j++){
         Dimension dimension = dimensions[j];
         dimToIndex.put(dimension, new Integer(j));
      }


       //Create a array for the number of selections in each dimension
       //and also work out how many iterations we need to do
       int tupleCount = 1;

       // get the list of selections
       HashMap<IDimension,ArrayList<IMember>> dimensionToSelectionLists = cubeToDimensionsToSelectionsList.get(cube);

       // tupleCount multiplies only the selected counts; each defaulted dimension contributes its
       // one member.
       int[] selectionCountInDimension = new int[dimensions.length];
       boolean[] isDefaulted = new boolean[dimensions.length];

       CSVirtualCube combiCube = (CSVirtualCube)getCube();

       for (int j=0; j<dimensions.length; j++){
           Dimension dimension = dimensions[j];
           ArrayList<IMember> selections = dimensionToSelectionLists.get(dimension);
           if (selections != null){
               isDefaulted[j] = false;
               selectionCountInDimension[j] = selections.size();
               tupleCount = tupleCount*selectionCountInDimension[j];
           }
           else {
               Debug.println("Dimension: " + dimension + " is defaulted.");
               isDefaulted[j] = true;

               //Select the configured override or the dimension default member.
               IMember defaultMember = null;

               // An override keyed "[cube name].[dimension name]" on the virtual cube takes
               // precedence. If it is absent or the member cannot be found, the dimension's own
               // default member is used.
               try {
                 //allow overides
                 String defaultMemberName = combiCube.fqNameToDefaultMember.get("[" + cube.getName() +"].[" + dimension.getName() + "]");

                 if (defaultMemberName != null){
                    try {
                       defaultMember = dimension.findMember(defaultMemberName);
                    } catch (MetadataException e) {

                       e.printStackTrace();
                    }
                 }

                 if (defaultMember == null){
                   defaultMember = dimension.getDefaultMember();
                 }
               } catch (MetadataException e) {
                 Debug.printStackTrace(e);
               }

               ArrayList<IMember> defSelection = new ArrayList<IMember>();
               defSelection.add(defaultMember);
               // The default is written into the shared selection map, so the Set built below for
               // this dimension holds just that member.
               dimensionToSelectionLists.put(dimension,defSelection);
               selectionCountInDimension[j] = 1;
           };
       }

       int dimCount = dimensions.length;

       //Create array of registers for dimension iteration

       int[] registers = new int[dimCount];
       // The registers act as an odometer, holding the current selection index in each dimension.
       for (int j=0; j<dimCount;j++){
         registers[j]=0;
       }

       //Collect the tuples to fetch
       ArrayList<Tuple> tuples = new ArrayList<Tuple>();
       // With counts {2,1,3}, the registers run 000, 001, 002, 100, 101, 102, giving tupleCount 6;
       // the last dimension turns fastest.
       for (int j=0; j<tupleCount; j++){
           // A tuple is recorded only if every selected dimension is not hidden and every
           // defaulted dimension is hidden. Once the flag is false, it stays false.
           boolean mightContainUnlockedNullPart = true;
           //Create tuple
           IMember[] tupleContents = new IMember[dimCount];
           String tuplePartialKey = "";

           for (int k=0; k<dimCount;k++){
               Dimension dimension = dimensions[k];
               //Check for Hidden Dimensions
               HashSet<String> hiddenDimensions = combiCube.hiddenDimensions;
               // Hidden dimensions are listed as the cube's unique name, a dot, then the
               // dimension's unique name.
               String hiddenDimName = cube.getUniqueName() + "." + dimension.getUniqueName();
               boolean isHidden = hiddenDimensions.contains(hiddenDimName);
               ArrayList<IMember> selections = dimensionToSelectionLists.get(dimension);
               IMember selection = selections.get(registers[k]);

               if (!isDefaulted[k]){
                   //check the unique id of the selection and add it to the key
                   long memberId = ((IMemberCubics)selection).getMemberId();
                   // Only selected dimensions enter the key, in dimension order, matching execute,
                   // which skips its -8 slots.
                   tuplePartialKey = tuplePartialKey + memberId + ":";
                   if (mightContainUnlockedNullPart){
                       mightContainUnlockedNullPart = ! isHidden;
                   }
               }else{
                   if (mightContainUnlockedNullPart){
                       mightContainUnlockedNullPart = isHidden;
                   }
               }
               tupleContents[k] = selection;
           }
           //Increment registers
           for (int k=dimCount-1; k>= 0; k--){
               registers[k]++;
               if (registers[k] != selectionCountInDimension[k]){
                 break;
               }else{
                 registers[k] = 0;
               };
           }
           //Add the tuple
           if (mightContainUnlockedNullPart){
               // The key leads to this tuple, which execute later reads from the cube's temporary
               // tuple storage.
               Tuple fetchTuple =  new Tuple(tupleContents, false);
               tuples.add(fetchTuple);
               Debug.println("Cube = " + cube.getName() + " Fetch Tuple = " + fetchTuple.toString());
               tuplePartialKeyToSourceTuple.put(tuplePartialKey, fetchTuple);
           }
       }


       //Transform the selections into CJ Sets and originate the sub query to the query strategy
       Set[] sets = new Set[dimensions.length];

       // One Set per dimension, with each selection as a one-member tuple. The cross join
       // therefore covers every combination, including ones not recorded in the key map.
       for (int j=0; j<sets.length;j++){
           Dimension dimension = dimensions[j];
           ArrayList<IMember> selections = dimensionToSelectionLists.get(dimension);
           Tuple[] tups = new Tuple[selections.size()];
           for (int k=0;k<selections.size();k++){
                 IMember msel = selections.get(k);
                 tups[k] = new Tuple(msel);
           }
           com.norbevia.xqe.runtree.olap.mdx.interpreter.Set set = new Set(tups, false);
           sets[j] = set;
       }

       // Security may shrink any set; with no security manager or no user name, the sets are used
       // as built.
       if (securityManager != null && userIdentifier != null) sets = securityManager.applySecurity(sets, userIdentifier);


       long crossJoinSize = 1;
       for (int i=0; i<sets.length; i ++){
        Set set = sets[i];
        crossJoinSize = crossJoinSize * set.size();
       }
       // If any set is empty after security, the product is 0 and the sub-query is skipped,
       // leaving these tuples without stored values.
       if (crossJoinSize > 0){
          CrossJoinedSet subQuery = new CrossJoinedSet(sets);

          qs.execute(subQuery);
       }

  }

  /**
   * Public hook returning the source cube's own strategy; performSubQuery calls it once per cube.
   */
  public QueryStrategy getQueryStrategy(Cube cube){
      return cube.getQueryStrategy();
  }


  /**
   * Same id as the literal 99003 passed to the trace log calls in execute.
   */
  private static final int MSG_ID_CUBICS_TRACE = 99003;

  /**
   * Holds the arguments of one performSubQuery call; run simply delegates to doWork.
   */
  class QueryThread extends Thread{
       Cube cube;
       HashMap<Cube,HashMap<String,Tuple>> cubeToTuplePartialKeyToSourceTuple;
       HashMap<Cube,HashMap<IDimension,ArrayList<IMember>>>  cubeToDimensionsToSelectionsList;
       SecurityManagerInterface securityManager;
       String userIdentifier;

       public QueryThread(Cube baseCube, HashMap<Cube,HashMap<String,Tuple>> tuplePartialKeyToSourceTuple, HashMap<Cube,HashMap<IDimension,ArrayList<IMember>>>  dimensionsToSelectionsList, SecurityManagerInterface baseSecurityManager, String userID){
           super("CombiQSQueryThread");
           this.cube = baseCube;
           this.cubeToTuplePartialKeyToSourceTuple = tuplePartialKeyToSourceTuple;
           this.cubeToDimensionsToSelectionsList = dimensionsToSelectionsList;
           this.securityManager = baseSecurityManager;
           this.userIdentifier = userID;
       }

       /**
        * An InterpreterException is logged instead of being passed to the caller. notifyAll then
        * wakes a performSourceCubeQueries loop waiting on queryThreads.
        */
       public void doWork(){
           try {
               performSubQuery(cube, cubeToTuplePartialKeyToSourceTuple,cubeToDimensionsToSelectionsList, securityManager, userIdentifier );
           } catch (InterpreterException e) {
               Debug.printStackTrace(e);
           }

           synchronized (queryThreads){
               queryThreads.notifyAll();
           }
       }

       @Override
       public void run(){
           doWork();
       }
   }
}
