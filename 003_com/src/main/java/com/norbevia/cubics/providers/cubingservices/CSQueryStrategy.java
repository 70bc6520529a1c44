package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.CubeException;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaAttribute;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaMeasure;
import com.norbevia.xqe.cache.CacheMetricsTracker;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.string.FormatParserType;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.AggregationNotFoundException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.storage.BTreeTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.CombinationsQueriedTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.CombinationsQueriedTupleStorage.CombinationsQueriedTransaction;
import com.norbevia.xqe.runtree.olap.mdx.storage.CombinationsQueriedTupleStorage.TupleState;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.Timer;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.sapi.IServerMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 *  <p>
 *    Extends the QueryStrategy class and overrides some methods dealing with cell 
 *    formatting functions
 *  </p>
 */
public class CSQueryStrategy extends QueryStrategy
{

	/** Runs the older form and adds the values it gathered to the result set. */
	@Override
	public void execute(CrossJoinedSet cjs, IResultSet resultSet) throws InterpreterException
	{
		execute(cjs);
		CSQueryStrategyDelegator.addTupleValues(getTupleValues(), resultSet);
	}

   /**
    * Trace message id used for every LogCommon.print call in this class.
    */
   private static final int MSG_ID_CUBICS_TRACE = 99003;
   private static final int MAGICNUMBER_100 = 100;
   // Case sensitive [Measures] and Measures are measures dimension and these are the same for all QueryStrategy objects.
   private static final String MEASURES = "Measures";
   /**
    * Shared singleton; trace checks and the query context are read through it.
    */
   private static final Common COMMON = Common.getInstance();

   // Default threshold
   static final double DEFAULT_MEASURES_THRESHOLD = 0.30;

   /**
    * Filled only at the end of execute, so it holds the results of the most recent execute call.
    */
   TupleValue[] tupleValues;
   /**
    * Built lazily by getDimToIndexMap and then reused, so it assumes the cube's dimension order
    * does not change for the life of this object.
    */
   HashMap dimToIndex = null;   // This is an intermediate variable in CSQueryStrategy.

   @Override
   public TupleValue[] getTupleValues()
   {
      return tupleValues;
   }

   /**
    * The combination-based cache path is used unless the system property disableOptCjs is set.
    */
   private static final boolean cjsIterationOptEnabled = (System.getProperty("disableOptCjs") == null);

   /**
    * Splits the selections into members the null storage already knows and members it does not,
    * adds the values of the known combinations held in the temporary storage to results, and
    * returns the selections still to fetch. With unknowns on more than one dimension, or a
    * dimension with unknowns and no known members, everything is fetched.
    */
   @SuppressWarnings("unchecked")
   private HashSet<IMember>[] fetchCacheResultsCjsOpt(Cube cube, HashSet<IMember>[] selections,
         CombinationsQueriedTupleStorage nullStorage, TupleStorage tempStorage, List<TupleValue> results,
         CrossJoinedSet cjs)
   {
      Pair resultPair = nullStorage.sortKnownAndUnknownSelections(selections);
      HashSet<IMember>[] unknownSelections = (HashSet<IMember>[]) resultPair.getFirst();
      HashSet<IMember>[] knownSelections = (HashSet<IMember>[]) resultPair.getSecond();
      boolean hasKnownMbrs = true;

      if (hasUnknownMbrs(unknownSelections))
      {
         int nonempty = 0;
         for (int j = 0; j < unknownSelections.length; j++)
         {
            if (unknownSelections[j].size() == 0)
            {
               // unknown selections have the full span on this dimension
               unknownSelections[j].addAll(selections[j]);
            }
            else if (nonempty >= 1)
            {
               unknownSelections = selections;
               hasKnownMbrs = false;
               break;
            }
            else
            {
               nonempty++;
            }
         }
      }

      IMember[][] combinations = new IMember[knownSelections.length][];
      for (int i = 0; hasKnownMbrs && i < knownSelections.length; i++)
      {
         if (knownSelections[i].isEmpty() && !unknownSelections[i].isEmpty())
         {
            unknownSelections = selections;
            hasKnownMbrs = false;
         }
         else
         {
            combinations[i] = knownSelections[i].toArray(new IMember[0]);
         }
      }
      if (!hasKnownMbrs || results == null)
      {
         return unknownSelections;
      }

      // Walk every combination of the known members, odometer fashion.
      IDimension measuresDimension = cube.getDimension(MEASURES);
      int[] slice = new int[combinations.length];
      for (IMember[] c : combinations)
      {
         if (c.length == 0)
         {
            return unknownSelections;
         }
      }
      while (true)
      {
         IMember[] mems = new IMember[combinations.length];
         for (int i = 0; i < slice.length; i++)
         {
            mems[i] = combinations[i][slice[i]];
         }
         Tuple t = new Tuple(mems, false);
         Value value = getValueFromStorage(tempStorage, measuresDimension, t);
         if (value != null)
         {
            results.add(new TupleValue(t, new Cell(value)));
         }
         else if (nullStorage.getTupleState(t) == TupleState.UNKNOWN)
         {
            // A tuple with no value that is not recorded moves its members to the unknowns.
            for (int j = 0; j < mems.length; j++)
            {
               unknownSelections[j].add(mems[j]);
               knownSelections[j].remove(mems[j]);
            }
         }
         int i = 0;
         while (i < slice.length && ++slice[i] == combinations[i].length)
         {
            slice[i++] = 0;
         }
         if (i == slice.length)
         {
            break;
         }
      }
      return unknownSelections;
   }


   /**
    * This method goes through all the measures availables on the cube and finds out 
    * those that are not listed on the query and returns only those back as a list.
    * Only those members of the measure dimension which are not in the measures 
    * selection get returned.
    * 
    * @param selections - The dimension selections used to determine what members 
    * of the measure hierarchy are not in the current selection.
    * @return - List which contains all measures that are available in cube but not 
    * listed in the member selection
    */
   private List getUnlistedMeasures(HashSet[] selections)
   {
      // mbrList stays null until the first CSMeasure is seen in the measures selection, so the
      // removal loop below relies on that member coming first.
      boolean gotAllMeasures = false; // flag which indicate if the list of measures is available or not.
      List mbrList = null;
      // Measures are looked up by the dimension name "Measures", which must match the cube's
      // measures dimension name exactly.
      Integer idx = (Integer)getDimToIndexMap().get(MEASURES);

      // Iterate through member selection to build a list excluding member in the member selection
      Iterator itr = selections[idx.intValue()].iterator();
      while (itr.hasNext())
      {
         IMember im = (IMember)itr.next();
         if (im instanceof CSMeasure && (!gotAllMeasures))
         {
            CSMeasure csm= (CSMeasure)im;
            CSDimension dim = (CSDimension)csm.getCSDimension();
            // The unlisted Measures are the from the measures hierarchy. The hierarchy can only have one level.
            mbrList = dim.getLevel(0).getMembers();
            // levelMembers is not read afterwards; the removal loop works on mbrList directly.
            IMember [] levelMembers = (IMember[]) mbrList.toArray(new IMember[mbrList.size()]);
            gotAllMeasures = true;
         }

         // we're going to delete all entries in member selection from the total list of measures.
         for (int i =0; i < mbrList.size(); i++)
         {
            IMember csm = (IMember)mbrList.get(i);
            if (csm.getName().equals(im.getName()))
            {
               mbrList.remove(i);
               break;
            }
         }
      }

      // Null when the selection holds no CSMeasure; callers pass this straight to
      // optPrefetchAllMeasures.
      return mbrList;
   }

   /**
    * Returns the percentage number indicating when we should fetch all the measures
    * 
    * @return Percentage Number representing percentage scalar
    */
   private static double getMeasuresThreshold()
   {
      // Get threshold from default.
      double threshold = DEFAULT_MEASURES_THRESHOLD;

      // Set threshold.
      String propertyMeasuresThreshold = "MEASURES_THRESHOLD";
      // The property is read as a whole-number percentage, for example 30 for 0.30. When it is
      // absent, the 0.30 default is used.
      if (System.getProperty("MEASURES_THRESHOLD") != null)
      {
         int thresholdValue = 0;
         try
         {
            // An unparseable value leaves thresholdValue at 0. That makes the threshold 0, so the
            // check always chooses to prefetch all measures.
            thresholdValue = Integer.parseInt(System.getProperty(propertyMeasuresThreshold));
         }
         catch (NumberFormatException ne)
         {
            // ignore exception 
         }
         // Clamped to 0..100 so the resulting fraction always lies in 0.0..1.0.
         if (thresholdValue < 0)
         {
            thresholdValue = 0;
         }
         else if (thresholdValue > 100)
         {
            thresholdValue = 100;
         }

         // For example, a property value of 45 gives 0.45.
         threshold = ((double) thresholdValue) / ((double) MAGICNUMBER_100);
      }
      return threshold;
   }

   /**
    * Tells optimizer whether to prefechting all of the remaing measures from the server or not.
    * This functions decides based based on the percentage of measures chosen above a scalar threshold.
    *  
    * @return Success or fail representing whether prefetching is needed
    */
   private static boolean optPrefetchAllMeasures(List unlistedMeasures, HashSet listedMeasureSet)
   {
      // Total measures equals the unlisted ones plus the listed ones, because the unlisted list is
      // every measure minus the selection.
      int measureCount = unlistedMeasures.size() + listedMeasureSet.size();
      // Worked example: with 10 measures at 0.30, round(3.0) = 3, so selecting 3 or more measures
      // triggers prefetch. With 7 measures, round(2.1) = 2, so 2 selected measures are enough.
      double thr = Math.round(measureCount * getMeasuresThreshold());
      // The comparison is >=. With a threshold of 0 this is always true, even when nothing is
      // listed.
      if (listedMeasureSet.size() >= thr)
         return true;

      return false;
   }

   /**
    * Execute method for the CSQueryStrategy query
    * @param cjs - the CrossJoinedSet to be executed
    * @throws an InterpreterException if the subject could not be executed
    */
   @Override
   public void execute(CrossJoinedSet cjs) throws InterpreterException
   {
      // The cast to Cube is required for the tuple-storage accessors used below.
      Cube cube = (Cube) getCube();

      // Check if we got a Null tuple storage
      TupleStorage nullStorage = cube.getNullTupleStorage();

      // Temp storage is a Btree.
      TupleStorage tempStorage = cube.getTemporaryTupleStorage();

      List<TupleValue> results = new ArrayList<TupleValue>();

      Dimension[] dims =
         cube.getDimensions().toArray(new Dimension[0]);

      // Get elements in Dimension order
      // Get selection Dimension mapping to members
      HashSet<IMember>[] selections = cjs.selectionsInDimensions(dims);
      // This must run before selections is replaced, because it reads the measures set of the
      // query's own selections.
      List unlistedMeasures = getUnlistedMeasures(selections);
      Integer measureIdxSelection = (Integer)getDimToIndexMap().get(MEASURES);
      HashSet listedMeasureSet = selections[measureIdxSelection.intValue()];

      // Below the threshold the unlisted measures are dropped, and only the requested measures are
      // fetched.
      if (!optPrefetchAllMeasures(unlistedMeasures, listedMeasureSet))
         unlistedMeasures = null;

      // An empty set, or a cache update interval of 0, skips every cache lookup. All selections
      // then go straight to the server fetch at the end.
      if (cjs.size() > 0 && cube.getCacheUpdateInterval() != 0L)
      {
         // When the set is at least as large as the cartesian product of the selections, the
         // combination-based cache path is cheaper than walking each tuple.
         if (cjs.size() >= getCombinationsSize(selections) && cjsIterationOptEnabled)
         {
            // Add the unlistedMeasures here depending on the threshold.
            if (unlistedMeasures != null && unlistedMeasures.size() > 0)
            {
               Integer measureIdx = (Integer)getDimToIndexMap().get(MEASURES);
               // The extra measures widen the fetch, so later queries for these measures can be
               // answered from the cache.
               selections[measureIdx.intValue()].addAll(unlistedMeasures);
            }

            // We have less combinations than the crossJoinedSet, so try to use metadata queries
            selections = fetchCacheResultsCjsOpt(cube, selections, 
                  (CombinationsQueriedTupleStorage)nullStorage, tempStorage, results, cjs);
         }
         else
         {
            // Iterate over cjs and fetch the results.
            Dimension measuresDimension = (Dimension)cube.getDimension(MEASURES);

            //reset selections to empty, as these will be replaced with unknown members
            selections = new HashSet[dims.length];
            // Each dimension gets an empty set. Only members of tuples whose cache state is
            // UNKNOWN are added back, so hasUnknownMbrs reflects only uncached data.
            for (int j = 0; j < selections.length; j++)
            {
               selections[j] = new HashSet<IMember>();
            }

            // Populate the selections with unknown tuples
            HashMap<Dimension, Integer> dimensionToTupleIndex = getDimToIndexMap();

            IIterator tupleIterator = cjs.dimensionOrderedIterator(dims);
            while (tupleIterator.hasNext()) 
            {
               Tuple t = (Tuple)tupleIterator.next();
               // This cast assumes the cube's null storage is a CombinationsQueriedTupleStorage.
               // Any other storage type fails here with ClassCastException.
               TupleState state = ((CombinationsQueriedTupleStorage)nullStorage).getTupleState(t);
               // UNKNOWN means never queried, and those members are re-fetched. NULL means queried
               // with no data and is skipped. Any other state is read from temp storage.
               if (state == TupleState.UNKNOWN)
               {
                  //add to dim selections so these will be fetched later
                  for (int j = 0; j < selections.length; j++)
                  {
                     IMember m = t.getMember(j);
                     // The member's dimension name maps it to its slot in selections. Tuple
                     // position j and the dimension index may differ.
                     Integer index = dimensionToTupleIndex.get(m.getDimension().getName());
                     selections[index.intValue()].add(m);
                  }
               }
               else if (state != TupleState.NULL)
               {
                  //get data
                  Value value = getValueFromStorage(tempStorage, measuresDimension, t);
                  // A null value means the aggregation was missing from temp storage. The tuple
                  // then adds nothing to the results and counts no hit.
                  if (value != null)
                  {
                     //Add to tuple value array
                     results.add(new TupleValue(t,
                              new Cell(value)));

                     QueryContext info = getInfoData();
                     if (info != null && info.getDataCacheStats() != null)
                     {
                        info.getDataCacheStats().incrementHits();
                     }
                     cube.getTupleStorageMetrics().incrementHits();
                  }
               }
            }

            // Special case here.
            // We have unknown measures, hence bring in the unlisted measures here as well.
            Integer measureIdx = dimensionToTupleIndex.get(MEASURES);
            // Runs only when some measure was still unknown and prefetch was chosen above.
            if (selections[measureIdx.intValue()].size() > 0 && unlistedMeasures != null && 
                     unlistedMeasures.size() > 0)
            {
               IIterator measureTupleIterator = cjs.dimensionOrderedIterator(dims);

               while (measureTupleIterator.hasNext())
               {
                  Tuple t = (Tuple)measureTupleIterator.next();
                  // Rebuilt for every tuple from the same list; the contents are identical each
                  // time.
                  IMember [] mbrMeas = (IMember[]) unlistedMeasures.toArray(new IMember[0]);
                  for (int idx = 0; idx < mbrMeas.length; idx++)
                  {
                     IMember mbr = mbrMeas[idx];

                     // Add the measure to the tuple. Get the tuple out and then copy it.
                     // There should be a better way to do this.
                     IMember[] tupleMbr = t.getMembers();
                     // A new Tuple is built from t's members before replaceMember, so t itself is
                     // not altered.
                     Tuple tupleNew = new Tuple(tupleMbr);
                     tupleNew.replaceMember(measureIdx, mbr);

                     // Check to see if unknown to the cache. If so, then, add the members into selection.
                     TupleState state = ((CombinationsQueriedTupleStorage)nullStorage).getTupleState(tupleNew);
                     if (state == TupleState.UNKNOWN)
                     {
                        // Only the measure is added. The other dimensions already carry the
                        // tuple's members from the first pass.
                        selections[measureIdx.intValue()].add(mbr);
                     }
                  }
               }
            }
         }
      }

      // Process queries for remaining unknown data tuples 
      if (hasUnknownMbrs(selections))
      {
         // Builds one set from the per-dimension selections, which may include combinations that
         // were never requested.
         CrossJoinedSet fetchSet = createCjsFromMemberSelections(selections);

         // Only CSBaseCube cubes are fetched. For other cubes, unknown tuples are left out of the
         // results.
         if (cube instanceof CSBaseCube)     // Populate the Cube now here.
         {
            try
            {
               executeToTupleStorage(fetchSet, results, tempStorage, nullStorage);
            }
            catch (CubeException ex)
            {
               // CubeException is rewrapped because execute may only throw InterpreterException.
               throw new InterpreterException(ex.getLocalizedMessage(), ex);
            }
         }
      }

      // Add results to array
      tupleValues = results.toArray(new TupleValue[0]);
   }

   /**
    * Fetch the data pair from the tempStorage. We will be probing through the hierarchy.
    * We will get back the values and return back to the client.
    * 
    * @param tempStorage tempstorage
    * @param measuresDimension measures dimension
    * @param t tuple
    */
   protected Value getValueFromStorage
   (
      TupleStorage tempStorage,
      IDimension   measuresDimension,
      Tuple t
   ) {
      try
      {
         // This assumes temp storage is a BTreeTupleStorage. A missing entry raises
         // AggregationNotFoundException instead of returning a sentinel.
         double d = ((BTreeTupleStorage)tempStorage).get(t);
         IMember measure = t.getMember(measuresDimension);
         Value value = DataValueFactory.createDoubleValue();
         String measureFormat = (String)measure.getProperty("format");
         FormatId formatId = null;

         // Without a format property, a numeric value gets the default number format. Otherwise
         // the measure's format string is registered with the V5 parser.
         if (measureFormat == null && value.isNumeric())
         {
            formatId = FormatId.DEFAULT_NUMBER_FORMAT_FID;
         }
         else
         {
            formatId = FormatService.getInstance().registerV5Format(measureFormat, getInfoData().getLocale());
         }
         value.setFormatId(formatId);
         value.set(d);
         return value;
      }
      catch (AggregationNotFoundException e)
      {		
         //value not found
         return null;
      }	    
   }

   /**
    * Generates a HashMap that maps an array of key values
    *                     to a Member object 
    * @param idlist list of unique ids names for each member in the superdimension
    * @param columnToMemberID map from business key to member, filled by this method
    */
   protected void generateMappingsForMemberList
   (
      ArrayList idlist, 
      HashMap<Object, IMember> columnToMemberID
   ) {
      Iterator it = idlist.iterator();
      while (it.hasNext()) 
      {
         IMember member = (IMember)it.next();
         // Keyed by business key, so a later member with the same key replaces an earlier one.
         columnToMemberID.put(member.getBusinessKey(), member);
      }
   }

   /**
    * Get a HashMap that has dimension names as keys and the index of that dim
    * from the iterator as values
    * @return HashMap with dim names as keys and index as value
    */
   private HashMap getDimToIndexMap()
   {
      // Built only once. Both execute and the query helpers depend on the same name-to-index
      // mapping.
      if (dimToIndex == null)
      {
         Dimension[] dims =
            getCube().getDimensions().toArray(new Dimension[0]);
         dimToIndex = new HashMap();

         for (int i = 0; i < dims.length; i++) 
         {
            Dimension dim = dims[i];
            // Keys are dimension names, not Dimension objects, so every lookup must pass
            // getName().
            dimToIndex.put(dim.getName(),  new Integer(i));
         }
      }
      return dimToIndex;
   }

   /**
    * Reads the rows of a single query result and adds the measure values found
    * to the tuple storage and to the result list
    * @param thisResult - The result iterator of the query
    * @param query - The query currently processing
    * @param allResults - All results that have no null returns
    * @param tempStorage - The temporary tuple storage
    * @param nullStorage - The null tuple storage
    * @param transaction - The transaction in which not-null tuples are marked
    * @throws CubeException 
    */
   public void queryResultToTupleStorage(CSQueryResultIterator thisResult, 
             CSQuery query, List allResults, 
             TupleStorage tempStorage, 
             TupleStorage nullStorage, 
             CombinationsQueriedTransaction transaction) throws CubeException
   {
      ArrayList selections = query.selections;
      int measuresOffset = query.getMeasureOffset();
      ArrayList measuresSelections = query.measuresSelections;
      // outputTuple is shared across all rows of this query. It is cloned per data tuple, so later
      // rows cannot overwrite stored tuples.
      IMember[] outputTuple = query.outputTuple;

      HashMap dimToIndexMap = getDimToIndexMap();

      int startPoint = 0;
      Object [] outputRow = null;
      while ( thisResult.hasNext())
      {
         if (outputRow == null)
         {
            // Allocated once at the first row and reused, because getNextRow fills the caller's
            // array.
            outputRow = new Object[thisResult.getColumnTypes().length];
         }
         thisResult.getNextRow(outputRow, true); // true means readforward	       

         // find the current DataTuple.
         boolean haveMatch = true;
         //noinspection unchecked
         ArrayList<CSCompoundKeyMapping> compoundKeyMappings = query.compoundKeyMappings;
         if (compoundKeyMappings != null) {
            // Stops at the first mapping that finds no member, unless that mapping's hierarchy is
            // recursive.
            for (int j = 0; j < compoundKeyMappings.size() && haveMatch; j++)
            {
               CSCompoundKeyMapping mapping = compoundKeyMappings.get(j);

               // try to find a match in the selections
               IMember member = (IMember)mapping.getMemberForRowResult(outputRow);

               if (member != null)
               { // found a match
                  // Rows that match fill in the slots of dimensions that were selected as lists.
                  // Single-member slots were already set in combinationToCSQuery.
                  outputTuple[((Integer) dimToIndexMap.get(member.getDimension().getName())).intValue()] = member;
               } 
               else if (!mapping.hasRecursiveHierarchy())
               { // discard this row
                  // The row matches none of the selected members, so no tuple is stored for it.
                  haveMatch = false;
               }
            }
         }

         if (haveMatch)
         {
            for (int k = 0; k < measuresSelections.size(); k++)
            {
               Tuple dataTuple;       
               IMember measure = ((IMember) measuresSelections.get(k));
               // The measure slot is set before cloning, so each stored tuple carries its own
               // measure.
               outputTuple[((Integer) dimToIndexMap.get(measure.getDimension().getName())).intValue()] = measure;
               // Measure k is read from column measuresOffset + k. If the row has fewer columns,
               // only a trace message is written.
               if (((measuresOffset + k) < outputRow.length))
               {
                  try 
                  {
                     Object item = outputRow[measuresOffset + k];
                     dataTuple = new Tuple(outputTuple.clone(), false);
                     // A null cell stores nothing, and the tuple is not marked as not-null.
                     if (item != null)
                     {
                        double data = 0;
                        try 
                        {
                           data = (Double.parseDouble(item.toString()));
                           // The order is storage put, then metrics, then markNotNull. A parse
                           // failure skips all three, so the storage and the null markers stay
                           // consistent.
                           tempStorage.put(dataTuple, data);

                           QueryContext info = getInfoData();
                           if (info != null)
                           {
                              if (info.getDataCacheStats() == null)
                              {
                                 // Stats are created on first use here, while execute's hit path
                                 // only counts when stats already exist.
                                 info.setDataCacheStats(new CacheMetricsTracker(true));
                              }
                              info.getDataCacheStats().incrementMisses();
                           }
                           ((Cube) getCube()).getTupleStorageMetrics().incrementMisses();

                           // Marked inside the transaction. This becomes visible to the null
                           // storage only at commit in executeToTupleStorage.
                           transaction.markNotNull(dataTuple);

                           //Add to tuple value array
                           Value value = DataValueFactory.createDoubleValue();
                           String measureFormat = (String)measure.getProperty("format");
                           FormatId formatId = null;

                           if (measureFormat == null && value.isNumeric())
                           {
                              formatId = FormatId.DEFAULT_NUMBER_FORMAT_FID;
                           }
                           else
                           {
                              formatId = FormatService.getInstance().registerV5Format
                              (measureFormat, getInfoData().getLocale());
                           }
                           value.setFormatId(formatId);
                           value.set(data);

                           allResults.add(new TupleValue(dataTuple,             
                                    new Cell(value)));
                        }
                        catch (NumberFormatException e) 
                        {
                           // data not a valid double
                        }
                     }
                  } 
                  catch (Exception e)
                  {
                     //look at the wrapped exception.
                     if (e instanceof IllegalStateException)
                     {
                        // A cancelled execution arrives wrapped in IllegalStateException. Only
                        // that case is rethrown, as a CancelException.
                        Throwable t = e.getCause();
                        if (t instanceof InterpreterException)
                        {
                           long id = ((InterpreterException)t).getID();
                           // id 5 marks a cancelled execution
                           if (id == 5)
                           {
                              // Every other exception for this cell is traced and swallowed, so
                              // the remaining measures and rows are still processed.
                              throw new CubeException.CancelException(Common.getInstance().getLocal());
                           }
                        }
                     }
                     if (COMMON.getCubics().traceEnabled()) 
                        LogCommon.print(
                                 MSG_ID_CUBICS_TRACE,
                                 " DataProvider processing output gave up on " 
                                 + outputRow.toString() +
                                 " at " + (measuresOffset + k)
                                 + " exception = " + e);
                  }
               } 
               else
               {
                  if (COMMON.getCubics().traceEnabled())
                     LogCommon.print(MSG_ID_CUBICS_TRACE, 
                              " Error Index =" + (measuresOffset+k) +
                              " of row " + outputRow);
               }
            }
         }
      }
   }

   /**
    * Because asymmetric measures have their asymmetric attributes hidden in the measure
    * annotations, if we're executing a measure which has multiple aggregations, we
    * need to take those asymmetric attributes out of the annotations so that the
    * attributes are visible and we can execute against them in asymmetric aggregation 
    * mode. 
    *  
    * @param selections ArrayList
    * @param subject query into which asymmetric selections are added
    * @param onlyAsymmetricMeasure the measure which defines asymmetric aggregations
    */
   public void addAsymmetricMeasureToQuery(ArrayList<IMember> selections, CSQuery subject, CSMetaMeasure onlyAsymmetricMeasure)
   {      
      for (Iterator<IMember> iter = selections.iterator(); iter.hasNext();)
      {
         IMember member = iter.next();
         addAsymmetricMeasureToQuery(member, subject, onlyAsymmetricMeasure);
      }
   }

   /**
    * Because asymmetric measures have their asymmetric attributes hidden in the measure
    * annotations, if we're executing a measure which has multiple aggregations, we
    * need to take those asymmetric attributes out of the annotations so that the
    * attributes are visible and we can execute against them in asymmetric aggregation 
    * mode.
    *  
    * @param member IMember
    * @param sqlQuery query into which asymmetric selection is added
    * @param onlyAsymmetricMeasure the measure which defines asymmetric aggregations
    */
   public void addAsymmetricMeasureToQuery(IMember member, CSQuery sqlQuery, CSMetaMeasure onlyAsymmetricMeasure)
   {
      //at the point of this call, we know that we have multiple measures and an asymmetric dimension
      //so we can remove the asymmetric measures from the local copy of the bag member and 
      //addAsymmetricAttributes to the select if the dimension is not present in the measure.
      CSDimension csDimensionObj=(CSDimension)member.getDimension();

      // The assert runs only when assertions are enabled. Otherwise a null measure fails in the
      // next line.
      assert(null != onlyAsymmetricMeasure);
      // Fact keys are added only when the measure's aggregation 0 does not already include this
      // dimension.
      if (!onlyAsymmetricMeasure.isDimensionInAggregation(csDimensionObj.csDimension, 0))
      {
         CSMetaAttribute[] mProjectedColumnsAsymm = csDimensionObj.getFactKeysforDimension();
         for (int j = 0; j < mProjectedColumnsAsymm.length; j++)
         {
            ((CSAsymmetricQuery)sqlQuery).addAsymmetricAttribute(
                     mProjectedColumnsAsymm[j], 
                     csDimensionObj.csDimension);
         }
      }
   }

   /**
    * Function which takes in a combination of selections and transforms it
    * to a CSQuery.
    * @param queryName String containing the name of the query
    * @param selections ArrayList containing the selections from CJS iteration
    * @return CSQuery CSQuery Object
    */
   public CSQuery combinationToCSQuery(String queryName, ArrayList selections) throws CubeException.UnexpectedException
   {
      CSQuery result = null;
      Dimension[] dims =
         getCube().getDimensions().toArray(new Dimension[0]);

      IMember[] outputTuple = new IMember[dims.length];

      HashMap dimToIndexMap = getDimToIndexMap();

      // Find the measures selections
      //
      ArrayList measuresSelections = null;
      int measuresIndex = -1;
      // See if this is an asymmetric query, if so, find the first measure in this
      // bag that has multiple aggregations
      boolean isAsymmetricQuery = false;
      CSMetaMeasure onlyAsymmetricMeasure = null;
      // Only the first measures selection is examined, and only its first member decides whether
      // the query is asymmetric.
      for (int i = 0; i < selections.size(); i++)
      {
         Object memberOrList = selections.get(i);
         IMember firstMember = null;
         ArrayList memberList = null;
         if (memberOrList instanceof ArrayList)
         {
            memberList = (ArrayList)memberOrList;
            // A list selection is expected to be non-empty; its first member stands for the
            // group's level and dimension.
            firstMember = (IMember)memberList.get(0);
         }
         else
         {
            firstMember = (IMember)memberOrList;
         }
         if (firstMember.getDimension().isMeasuresDimension())
         {
            CSMetaMeasure metaMeasure = ((CSMeasure)firstMember).csMeasure;
            if (metaMeasure.getNumAggregations() > 1)
            {
               isAsymmetricQuery = true;
               onlyAsymmetricMeasure = metaMeasure;
            }
            measuresIndex = i;
            break;
         }
      }

      CSBaseCube cube = (CSBaseCube)getCube();
      // The asymmetric flag must be known before the query object is created, because it selects
      // the query type.
      result = cube.getCSQuery(true, isAsymmetricQuery);
      result.setName(queryName);


      for (int selectionIndex = 0; selectionIndex < selections.size(); selectionIndex++)
      {
         Object memberOrList = selections.get(selectionIndex);
         IMember mem = null;
         ArrayList memberList = null;
         if (memberOrList instanceof ArrayList)
         {
            memberList = (ArrayList)memberOrList;
            mem = (IMember)memberList.get(0);
         }
         else
         {
            mem = (IMember)memberOrList;
            // Only single-member selections are fixed in outputTuple now. List selections are
            // resolved per row when results are read.
            outputTuple[((Integer)dimToIndexMap.get(mem.getDimension().getName())).intValue()] = mem;
         }

         if (selectionIndex != measuresIndex)
         {
            CSLevel level = (CSLevel)mem.getLevel();
            // "All" levels add no key filter, so the whole dimension is aggregated.
            if (!level.isAllLevel())
            {
               CSCompoundKeyMapping keyMapping = new CSCompoundKeyMapping();
               if (memberList != null)
               {
                  keyMapping.addMemberSelections(memberList);
               }
               else
               {
                  keyMapping.addMemberSelection((ICSMember)mem);
               }
               keyMapping.addToQuery(result);

               //add dimension joins if applicable
               IDimension dim = mem.getDimension();
               ArrayList dimJoins = ((CSDimension)dim).csDimension.getJoins();
               if (dimJoins != null && dimJoins.size() != 0)
               {
                  result.addDimJoins(dimJoins);
               }
            }
            //if this is an asymmetric query, we need to add the asymmetric measure
            //to the query.
            //we need to do this even if it is an "All" level - we may need to 
            //add the attribute if we're projecting a non-asymmetric measure 
            //with "All" in the slicer
            if (isAsymmetricQuery)
            {
               // This also runs for "All" levels, so a non-asymmetric measure sliced by "All"
               // still receives the attribute.
               if (memberList != null)
                  addAsymmetricMeasureToQuery(memberList, result, onlyAsymmetricMeasure);
               else
                  addAsymmetricMeasureToQuery(mem, result, onlyAsymmetricMeasure);
            }
         }
      }

      // Add measures to the output tuple.
      Object measuresSels = selections.get(measuresIndex);
      if (measuresSels instanceof ArrayList)
      {
         measuresSelections = (ArrayList)measuresSels;
      }
      else
      {
         measuresSelections = new ArrayList();
         measuresSelections.add(measuresSels);
      }

      result.measuresSelections = measuresSelections;
      result.selections = selections;
      result.outputTuple = outputTuple;
      // The offset is read after all key columns have been added. Measure columns start there in
      // each result row.
      result.measuresOffset = result.getMeasureOffset();

      //add the selected measures to the query; they start at measuresOffset
      //in the result set
      for (int i = 0; i < measuresSelections.size(); i++)
      {
         CSMeasure measure = (CSMeasure)measuresSelections.get(i);
         CSMetaMeasure metaMeasure = measure.csMeasure;
         result.addMeasure(metaMeasure); 
      }
      return result;
   }

   /**
    * This method is called when executing a query for existing null cells (with unknown data)
    * It takes unknown dimension member selections and executes a CSGroupQuery against the server
    * to retrieve the data. The results of this query are stored in the provided tempStorage object
    * @param cjs The CrossJoinedSet to execute
    * @param results The list to which the retrieved tuple values are added
    * @param tempStorage The temporary tuple storage map
    * @param nullStorage The null tuple storage map
    */
   public void executeToTupleStorage(CrossJoinedSet cjs, List results, 
      TupleStorage tempStorage, TupleStorage nullStorage) throws CubeException 
   {
      if (COMMON.getCubics().traceEnabled())
         LogCommon.print(MSG_ID_CUBICS_TRACE, "Executing to tupleStorage " + cjs.toString());
      CSBaseCube cube = (CSBaseCube) getCube();

      Dimension[] dimArray =
         (getCube().getDimensions()).toArray(new Dimension[0]);

      int dimCount = dimArray.length;

      //get elements in Dimension order
      // Get selection Dimension mapping to members
      ArrayList[] selectionsByDimension = new ArrayList[dimArray.length];
      for(int i = 0; i < dimCount; i++)
      {
         // Each dimension's members are copied into a mutable list, which is used both for
         // grouping and for the transaction selections.
         IMember[] mems = cjs.getMembers(dimArray[i]);
         ArrayList al  = new ArrayList();
         al.addAll(Arrays.asList(mems));
         selectionsByDimension[i] = al;
      }

      //If we have multiple members for the same dim on the same level,
      //we need to group them to support both linear measures, eg:
      //select Store.city, {Store.city.city1, Store.city.city2} on ROWS
      //and asymmetric measures, eg:
      //select {Store.city.city1, Store.city.city2} on ROWS FROM Sales WHERE NBP
      //where NBP measure has annotation States!Sales_fact.[State]
      
      //first separate the members for each dim into groups per level
      HashMap[] dimensionIndexToMemberGroups = new HashMap[dimCount];
      for(int i = 0; i < dimCount; i++)
      {
         HashMap memberGroup = new HashMap();
         dimensionIndexToMemberGroups[i] = memberGroup;

         ArrayList members = selectionsByDimension[i];
         for (int j = 0; j < members.size(); j++)
         {
            //for each member, create a group according to its level
            IMember member = (IMember)members.get(j);
            Level level = (Level)member.getLevel();
            Dimension dimension = (CSDimension)member.getDimension();

            //Create a merge key for member grouping
            String mergeKey = ""+level.getIndex();
            
            //asymmetric measures and recursive dimensions are special cases
            if (dimension.isMeasuresDimension())
            {
               //asymmetric measures must go in a group by itself
               CSMetaMeasure metaMeasure = ((CSMeasure)member).csMeasure;
               // An asymmetric measure gets a key built from its position j, so every such measure
               // lands in its own group and its own query.
               if (metaMeasure.getNumAggregations() > 1)
               {
                  //need to know the full list of dims because 
                  //the number of asymmetric attributes in the measure can
                  //be different for each slicer
                  //(eg for {[Store.city.city1], [Store.city.city2]})
                  metaMeasure.setDimensionsOfDefaultAggregate(dimArray);            
                  mergeKey = "Asym"+j+":"+level.getIndex();
               }
            }
            else
            {
               //A quick check to see if the hierarchy is recursive or not could
               //save us some time here. 
               CSHierarchy csh = (CSHierarchy) dimension.getDefaultHierarchy();
               // In a recursive hierarchy each member gets its own group key, because levels are
               // unbalanced and a cartesian fetch would leave some levels null.
               if (csh.csHierarchy.isRecursive())
               {
                  //no longer assuming the names of members are unique
                  String memberID = null;
                  if (member instanceof IServerMember) 
                  {
                     // get ordinal
                     memberID = String.valueOf(((IServerMember)member).getCSOrdinal());
                  } 
                  else 
                  {
                     // need to get at unique id for member in server
                     memberID = member.getName();
                  }
                  //recursive hierarchies are unbalanced, 
                  //so they must always be grouped separately
                  //otherwise, some levels of the hierarchy end up nulls
                  //because of the CJS iteration fetching Cartesian product
                  mergeKey += " " + memberID;
               }
            }

            //now add the member to the array list for the groupkey
            ArrayList memberGrouping =(ArrayList) memberGroup.get(mergeKey);
            if (memberGrouping == null)
            {
               memberGrouping = new ArrayList();
               memberGroup.put(mergeKey, memberGrouping);
            }
            memberGrouping.add(member);
         }
      }

      int[] groupIndexes = new int[dimCount];
      int[] groupCount = new int[dimCount];
      Object[][] dimIndexToKeyArray = new Object[dimCount][];
      for(int i = 0; i < dimCount; i++)
      {
         groupIndexes[i] = 0;
         groupCount[i] = dimensionIndexToMemberGroups[i].size();
         // Key order comes from a HashMap, so the order of groups, and of the generated queries,
         // is not fixed.
         dimIndexToKeyArray[i] = dimensionIndexToMemberGroups[i].keySet().toArray();
      }

      boolean notDone = true;
      ArrayList combinations = new ArrayList();

      boolean[] flag = new boolean[dimCount];
      int[] idx = new int[dimCount];
      // this loop retrieves the selections one member at a time
      // for recursive cases one member is added to the selections at a time
      // for non recursive cases, all members of current level are added
      while(notDone)
      {
         ArrayList selections = new ArrayList(); //Create a new object for each new combination

         //add one combination
         for(int i = 0; i < dimCount; i++)
         {
            Object dimSels = ((ArrayList)dimensionIndexToMemberGroups[i].get(dimIndexToKeyArray[i][groupIndexes[i]]));

            if (dimSels instanceof ArrayList)
            {
               // dimSels is a unit multiple selection arraylist
               if (((ArrayList)dimSels).size() == 1)
               {
                  // A single-member group is passed as the member itself, not as a list.
                  // combinationToCSQuery handles both forms.
                  dimSels = ((ArrayList)dimSels).get(0);
               }
               else
               {
                  // need check if it's a recursive hierarchy
                  Object obj = ((ArrayList)dimSels).get(0);
                  if (obj instanceof IServerMember)
                  {
                     IServerMember csm = (IServerMember) obj;
                     CSHierarchy csh = (CSHierarchy) csm.getCSHierarchy();
                     // A multi-member recursive group is taken one member per combination. idx[i]
                     // walks the list, and flag[i] holds the odometer until the list is used up.
                     if (csh.isRecursive())
                     {
                        // add the next member of selections
                        ArrayList arrDimSels = (ArrayList) dimSels;
                        if (idx[i] < arrDimSels.size())
                        {
                           // Multi-member non-recursive groups are passed whole, as one list
                           // selection.
                           dimSels = arrDimSels.get(idx[i]++);
                           flag[i] = (idx[i]<arrDimSels.size());
                        }
                     }
                  }
               }
            }
            selections.add(dimSels);
         }
         boolean rollIndexes=true; //are we ready to move onto the next dim?
         for(int i=0;i<dimCount;i++)
         {
            // The odometer advances only when no dimension has recursive members left to emit.
            if (flag[i])
               rollIndexes=false; //if more selections in the same set, don't roll yet
         }
         if (rollIndexes)
         {
            // when we are ready to roll, increment last dim,
            //go back to first dim that isn't in the last group
            for(int i = dimCount - 1; i >= 0; i--)
            {
               groupIndexes[i]++; //increment dimensionGroup for this dim
               idx[i] = 0; //reset index into selections for this dim

               //check index
               if(groupIndexes[i] == groupCount[i])
               { //are we done with this dimension?
                  // Overflow of dimension 0 means every combination has been produced.
                  if(i==0)
                  {
                     notDone = false; //the last one has run out, so we're done!
                  }
                  groupIndexes[i] = 0; //reset for the next cycle
               }
               else
               {
                  break; //we're ready to cycle the next combination
               }
            }
         }
        
         // The combination is added on every pass, including the final one that sets notDone to
         // false.
         combinations.add(selections);
      }

      Timer t = new Timer();
      t.start();

      CSQueryGroup groupQuery = new CSQueryGroup();
      for(int i = 0; i < combinations.size(); i++)
      {
         // Create a query using all selections
         ArrayList combination = (ArrayList)combinations.get(i);
         CSQuery query = combinationToCSQuery("Query" + (i+1), combination);
         groupQuery.addQuery(query);
      }

      //Execute the query group
      CSQueryResult v5result = null;
      int retry;
      // retry starts at 1, so execution is attempted exactly once. A failure is followed by the GC
      // pause and nothing more.
      for (retry = 1; retry > 0 && (v5result == null); retry--) 
      {
         try 
         {
            v5result = groupQuery.execute(getInfoData());
         } 
         catch (Exception e) 
         {
            v5result = null;
            if (COMMON.getCubics().traceEnabled()) 
               LogCommon.print(MSG_ID_CUBICS_TRACE, " Retrying after CSGroupQuery failed. " + e);

            // Run the garbage collector for a short while before retrying
            final long SIMPLE_GC = 1000;
            long startTicks = System.currentTimeMillis();
            long currentTicks = System.currentTimeMillis();
            // System.gc() is called repeatedly for about SIMPLE_GC / 10 = 100 ms.
            while (currentTicks - startTicks < SIMPLE_GC / 10) 
            {
               System.gc();
               currentTicks = System.currentTimeMillis();
            }
         }
      }
      if (v5result == null && retry == 0) 
      {
         if (COMMON.getCubics().traceEnabled()) 
            LogCommon.print(MSG_ID_CUBICS_TRACE, " Retry failed. ");
      }

      CombinationsQueriedTransaction transaction = 
         ((CombinationsQueriedTupleStorage)nullStorage).createTransaction();
      // The full selections are registered, so combinations with no returned rows can be recorded
      // as queried.
      transaction.addSelections(selectionsByDimension);

      for (int i=0; i<groupQuery.queryCount(); i++) 
      {

         //Process single query
         CSQuery query = groupQuery.getQuery(i);
         String traceMsgNoResultForQuery = "No result for query " + query.getName();

         try 
         {
            long startTime = System.currentTimeMillis();
            QueryContext info = getInfoData();
            // Each query in the group is executed and read on its own. Timings are recorded per
            // query as misses.
            CSQueryResultIterator result = query.execute(info, false);
            long execTime = System.currentTimeMillis() - startTime;
            if (info != null && info.getDataCacheStats() != null)
            {
               info.getDataCacheStats().incrementAvgMissTime(execTime);
               info.getDataCacheStats().incrementMissData(1);
            }
            cube.getTupleStorageMetrics().incrementAvgMissTime(execTime);
            cube.getTupleStorageMetrics().incrementMissData(1);

            if (result != null)
            {
               try
               {
                  queryResultToTupleStorage(result, query, results,  tempStorage, nullStorage, transaction);
               }
               finally
               {
                  // The iterator is closed once reading ends, whether or not it completed.
                  result.close();
               }
            }
            else
            {
               // No results found
               if (COMMON.getCubics().traceEnabled()) 
                  LogCommon.print(MSG_ID_CUBICS_TRACE, traceMsgNoResultForQuery);
            }
         } 
         catch (CubeException ex) 
         {
            if (COMMON.getCubics().traceEnabled()) 
            {
               LogCommon.print(MSG_ID_CUBICS_TRACE, traceMsgNoResultForQuery);
               LogCommon.logStackTrace(ex);
            }
            // Throwing here skips the commit below, so none of the not-null marks from this call
            // are applied.
            throw new CubeException.UnexpectedException(ex);
         }
      }

      // All null and not-null states from every query become visible together at commit.
      transaction.commit();
      if (COMMON.getCubics().traceEnabled()) 
         LogCommon.print(MSG_ID_CUBICS_TRACE, "ExecuteToTupleStorage " + combinations.size() + 
            " queries completed in " + t.stop());
   }

   public QueryContext getInfoData() 
   {
      return COMMON.getCubics().getInfoData();
   }
}
