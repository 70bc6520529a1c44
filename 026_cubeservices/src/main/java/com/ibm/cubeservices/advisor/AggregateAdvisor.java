package com.ibm.cubeservices.advisor;

import com.ibm.cubeservices.metadata.api.Aggregation;
import com.ibm.cubeservices.metadata.api.Attribute;
import com.ibm.cubeservices.metadata.api.AttributeJoin;
import com.ibm.cubeservices.metadata.api.Column;
import com.ibm.cubeservices.metadata.api.Cube;
import com.ibm.cubeservices.metadata.api.CubeModel;
import com.ibm.cubeservices.metadata.api.CubeSlice;
import com.ibm.cubeservices.metadata.api.DataType;
import com.ibm.cubeservices.metadata.api.Dimension;
import com.ibm.cubeservices.metadata.api.DimensionInfo;
import com.ibm.cubeservices.metadata.api.Facts;
import com.ibm.cubeservices.metadata.api.Hierarchy;
import com.ibm.cubeservices.metadata.api.Join;
import com.ibm.cubeservices.metadata.api.Level;
import com.ibm.cubeservices.metadata.api.Measure;
import com.ibm.cubeservices.metadata.api.MetaObjectBase;
import com.ibm.cubeservices.metadata.api.SQLExpression;
import com.ibm.cubeservices.metadata.api.UniqueVector;
import com.ibm.cubeservices.metadata.api.UniqueVector2;
import com.ibm.datatools.dwe.log.impl.DWELogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class AggregateAdvisor
{
   private static final int STATISTICS = 2;
   private static final int SAMPLING = 3;
   private static final String DB2_OPTIMIZER = "DB2_Optimizer";
   private static final String ACTUAL_ROW_COUNT = "Actual_Row_Count";
   private static final String CUBING_SERVICES_SAMPLING = "Cubing_Services_Sampling";
   private static final String DB2_LUW_SAMPLING = "DB2_LUW_Sampling";

   private static final int CONTINUE_RUNNING = 1;
   private static final int STOP             = 2;

   private static final double MIN_DIM_KEY_CARD = 500;

   private static final double MAX_DIM_KEY_CARD = 100000;

   private static final int MAX_DB_EXCEPTIONS = 1000000;

   private static final int MAXMIN_COST_LIMIT = 10000;

   // Max level of rollup groups for a given cube query
   private static final int MAX_ROLLUP_GROUPS = 6;

   private CubeModel     mCubeModel;
   private DWELogger     mLogger;
   private DatabaseUtils mDatabaseUtils;

   private List<SummaryTable> mSummaryTableCol = new ArrayList<SummaryTable>();
   private double mFactRows;
   private int mSelectionTechnique = STATISTICS;
   private String mEstimateRowsTechnique = DB2_OPTIMIZER;

   private int     mProcessing     = CONTINUE_RUNNING;

   private AdvisorModel mAdvisorModel;
   private boolean      mSampling      = false;
   private double       mSamplingRate  = 0;
   private boolean      mRolap         = false;
   private long      mTimeLimit     = 0;

   // number of exceptions encountered
   private int mDBExceptions = 0;

   private Attribute mCSSamplingKey                     = null;
   private String mCSSamplingPredicate               = null;
   private ArrayList<String> mCSSamplingValues              = null;

   //
   // Timing statistics.
   // These are used to record elapsed time for heavily-used routines.
   //
   private StopWatch mDefineSummaryTablesTime    = new StopWatch();

   private StopWatch mSelectSummaryTablesTime    = new StopWatch();
   private StopWatch mCalculateQueryCoverageTime = new StopWatch();
   private StopWatch mDatabaseTime               = new StopWatch();
   private StopWatch mSqlGenTime                 = new StopWatch();

   /**
    * Constructor
    * @param pCubeModel
    * @param pConnection
    * @param pLogger
    * @throws SQLException
    */
   AggregateAdvisor(CubeModel    pCubeModel,
                    Connection   pConnection,
                    DWELogger    pLogger) throws SQLException
   {
      this.mCubeModel     = pCubeModel;
      this.mDatabaseUtils = DatabaseUtils.getDatabaseUtils(pConnection);
      this.mDatabaseUtils.setLogger(pLogger);
      this.mLogger        = pLogger;
   }

   /**
    * Stops the advisor that is currently running.
    */
   public void stop()
   {
      mProcessing = STOP;
   }

   /**
    * Sets the time limit.
    */
   public void setTimeLimit(long pTimeLimit)
   {
      mTimeLimit = pTimeLimit;
   }

   /**
    * Enables/disables sampling.
    */
   public void setSampling(boolean pSampling)
   {
      mSampling = pSampling;

      if ( mSampling )
         mSelectionTechnique = SAMPLING;
      else
         mSelectionTechnique = STATISTICS;
   }

   /**
    * Sets ROLAP/MOLAP.
    */
   public void setRolap(int pRolap)
   {
      // Only the value 2 turns ROLAP on.
      if ( pRolap == 2 )
         mRolap = true;
      else
         mRolap = false;
   }

   /**
    * Sets the advisor model.
    */
   public void setAdvisorModel(AdvisorModel pAdvisorModel)
   {
      mAdvisorModel = pAdvisorModel;
   }

   /**
    * This method determines if the specified time limit was reached.
    */
   private boolean isTimeLimitReached()
   {
      boolean timeLimitReached = false;

      // The time limit is checked against the total elapsed time since defineSummaryTables
      // started, in the StopWatch's units.
      if ( this.mDefineSummaryTablesTime.getElapsedTime() >= this.mTimeLimit )
            timeLimitReached = true;

      return timeLimitReached;
   }

   /**
    * Returns the percent complete.
    */
   public int percentComplete()
   {
      // A limit of exactly 1000000 is treated as no limit, and progress is reported against one
      // day (86,400) instead. For example, 43,200 elapsed gives 50%.
      if ( mTimeLimit == 1000000 )
      { // Use a value of 1 day as the time limit
         long timeLimit = 24* 60 * 60;

         double timeSpent = mDefineSummaryTablesTime.getElapsedTime();

         if ( timeSpent > timeLimit)
            return 100;

         return (int) (100.0 * (timeSpent/timeLimit));
      }
      // Not capped, so this can exceed 100 once the limit is passed. A limit of 0 divides by zero.
      return (int) (100.0 * (mDefineSummaryTablesTime.getElapsedTime() / mTimeLimit));
   }

   /**
    * This method recommends and makes summary tables.
    * The infrastructure, e.g. database, is not created.
    */
   public List<SummaryTable> defineSummaryTables() throws SQLException
   {
      mLogger.logDebug("AggregateAdvisor.defineSummaryTables - Enter");
      mDefineSummaryTablesTime.start();

      // Estimate fact table rows
      mFactRows = estimateFactsRowCount();
      mLogger.logDebug("Fact rows = " + mFactRows + " (estimated)");

      // Get list of cubes
      List<Cube> cubeCol = new ArrayList<Cube>();
      for ( Object aCubeObject : mCubeModel.getCubeCol() )
      {
         Cube aCube = (Cube) aCubeObject;
         cubeCol.add(aCube);
      }

      // Trace information about cube sizes
      for ( Cube aCube : cubeCol )
      {
         Combination aCombination = cubeAsCombination(aCube);
         String msg = "Cube '" + aCube.getName() + "': " +
                      aCombination.getNumberOfCombinations() + " slices" +
                      ", shape = " + aCombination.rangeToString();
         mLogger.logDebug(msg);

         traceCubeLevelCardinalities(aCube);
      }

      // Generate optimization units
      List<OptimizationUnit> optUnitCol = new ArrayList<OptimizationUnit>();
      for ( Cube aCube : cubeCol )
      {
         List<OptimizationUnit> optUnitColForCube = generateOptimizationUnits(aCube);
         optUnitCol.addAll(optUnitColForCube);
      }

      // Generate all the queries that must be considered
      mLogger.logDebug("Generate queries for optimization units for use in assessing coverage");
      for ( OptimizationUnit optUnit : optUnitCol )
      {
         List<Combination> queryCol = generateQueries(optUnit);
         optUnit.setQueries(queryCol);

         // getUniqueQueries must keep the same order across calls, because generateCandidates
         // resumes from the candidate count.
         optUnit.setUniqueQueries(uniqueIds(queryCol));
      }

      // Trace the optimization units
      for ( OptimizationUnit optUnit : optUnitCol )
      {
         String msg = "Optimization Unit:\n" + optUnit.toString();
         mLogger.logDebug(msg);
      }

      // For each optimization unit, generate candidates and select
      // the best set.
      if ( mSelectionTechnique==STATISTICS )
         defineSummaryTablesUsingStatistics(optUnitCol);
      else
         defineSummaryTablesUsingSampling(optUnitCol);

      // Make summary tables from the selected slices
      mSummaryTableCol = makeSummaryTables(optUnitCol);

      // Trace summary information in all summary tables
      mDefineSummaryTablesTime.stop();
      mLogger.logDebug("Define summary tables: " + mDefineSummaryTablesTime.getFormattedSummary());
      mLogger.logDebug("Database: " + mDatabaseTime.getFormattedSummary());
      mLogger.logDebug("SqlGen: " + mSqlGenTime.getFormattedSummary());
      mLogger.logDebug("Select summary tables: " + mSelectSummaryTablesTime.getFormattedSummary());
      mLogger.logDebug("Calculate query coverage: " + mCalculateQueryCoverageTime.getFormattedSummary());
      mLogger.logDebug("AggregateAdvisor.defineSummaryTables - Exit");

      return mSummaryTableCol;
   }

   /**
    * This method generates the optimization units that exist for a given cube.
    */
   List<OptimizationUnit> generateOptimizationUnits(Cube pCube)
   {
      mLogger.logDebug("Generate optimization units for cube: " + pCube.getName());

      //
      // 1. Partition measures into distributive and non-distributive
      //
      mLogger.logDebug("Partition measures into distributive and non-distributive");

      List<Measure> distMeasureCol    = new ArrayList<Measure>();
      List<Measure> nondistMeasureCol = new ArrayList<Measure>();

      UniqueVector cubeMeasureCol = pCube.getCubeFacts().getMeasureCol();
      for ( Object obj : cubeMeasureCol )
      {
         Measure aMeasure = (Measure) obj;

         if ( mDatabaseUtils.isMeasureDistQueryable(aMeasure) )
            distMeasureCol.add(aMeasure);
         else
            nondistMeasureCol.add(aMeasure);
      }

      mLogger.logDebug("Distributive measures = " + distMeasureCol.size());
      mLogger.logDebug("Non-distributive measures = " + nondistMeasureCol.size());

      //
      // 2. Create optimization unit for each set of measures
      //
      ArrayList<OptimizationUnit> optUnitCol = new ArrayList<OptimizationUnit>();

      mLogger.logDebug("Cube region = " + cubeAsCombination(pCube).rangeToString());

      //
      // 3. Determine whether any measures are distinct
      //
      ArrayList<Hierarchy> distinctMeasureHierarchyCol = this.mAdvisorModel.getDistinctHiers();

      String msg = "Hierarchies supporting distinct measures: ";
      for ( Hierarchy aDistinctMeasureHierarchy : distinctMeasureHierarchyCol )
         msg = msg + " " + aDistinctMeasureHierarchy.getName();
      mLogger.logDebug(msg);

      // Initialize regular measure region, which initially represents
      // the entire cube, and later represents the area around the
      // hierarchies that do not support distinct measures.
      Combination regularMeasureRegion = cubeAsCombination(pCube);
      Combination distinctHierarchyRegion = new Combination();
      distinctHierarchyRegion.setNumPositions(regularMeasureRegion.getNumPositions());
      for ( int position = 0; position < distinctHierarchyRegion.getNumPositions(); position++ )
      {
         distinctHierarchyRegion.setMinimum(position, 0);
         distinctHierarchyRegion.setMaximum(position, 1);
      }

      if ( distinctMeasureHierarchyCol.size() > 0 )
      {
         Combination distinctMeasureRegion = cubeAsCombination(pCube);
         for ( int cubeHierarchyIndex = 0; cubeHierarchyIndex < pCube.getHierarchyCol().size(); cubeHierarchyIndex++ )
         {
            Hierarchy aCubeHierarchy = (Hierarchy) pCube.getHierarchyCol().get(cubeHierarchyIndex);
            for ( Hierarchy aDistinctMeasureHierarchy : distinctMeasureHierarchyCol )
            {
               if ( aCubeHierarchy == aDistinctMeasureHierarchy )
               {
                  // This cube hierarchy is in the distinct measure hierarchy collection, remove it from the regular
                  // optimization unit collection range and the reverse for the distinct measure range.

                  regularMeasureRegion.setMaximum(cubeHierarchyIndex, 0);

                  distinctMeasureRegion.setMinimum(cubeHierarchyIndex, distinctMeasureRegion.getMaximum(cubeHierarchyIndex));

                  // Marks hierarchy positions with value 1 so step 5 knows to use the unit's own
                  // range for them.
                  distinctHierarchyRegion.setValue(cubeHierarchyIndex, 1);
               }
            }
         }
         mLogger.logDebug("Regular  measure region = " + regularMeasureRegion.rangeToString());
         mLogger.logDebug("Distinct measure region = " + distinctMeasureRegion.rangeToString());

         mLogger.logDebug("Generate optimization unit to optimize distinct measures");
         OptimizationUnit distinctMeasureOptUnit = new OptimizationUnit();

         distinctMeasureOptUnit.setDescription("Distinct measures");
         distinctMeasureOptUnit.setCube(pCube);
         distinctMeasureOptUnit.setRegion(distinctMeasureRegion);
         distinctMeasureOptUnit.getMeasureCol().addAll(distMeasureCol);
         distinctMeasureOptUnit.setGenerateRollups(false);

         optUnitCol.add(distinctMeasureOptUnit);
      }
      else
      {
         mLogger.logDebug("Regular  measure region = " + regularMeasureRegion.rangeToString());
         mLogger.logDebug("Distinct measure region = n/a");
      }

      mLogger.logDebug("Distinct measure hierarchies = " +
                       distinctHierarchyRegion.rangeToString() + " " +
                       distinctHierarchyRegion.valueToString());

      //
      // 4. Determine whether the database is able to optimize a mix of distributive and non-distributive measures
      //
      if ( mDatabaseUtils.getDatabaseType() == DatabaseUtils.DB2_LUW )
      { // Optimize the distributive and non-distributive measures separately

         // Generate optimizaion unit to optimize the distributive measures
         if ( distMeasureCol.size() > 0 )
         {
            mLogger.logDebug("Generate optimization unit to optimize distributive measures");
            OptimizationUnit groupingOptUnit = new OptimizationUnit();
            groupingOptUnit.setDescription("Distributive measures");
            groupingOptUnit.setCube(pCube);
            groupingOptUnit.setRegion(regularMeasureRegion);
            groupingOptUnit.getMeasureCol().addAll(distMeasureCol);
            groupingOptUnit.setGenerateRollups(false);

            optUnitCol.add(groupingOptUnit);
         }

         // Generate optimization unit to optimize the non-distributive measures
         if ( nondistMeasureCol.size() > 0 )
         {
            mLogger.logDebug("Generate optimization unit to optimize non-distributive measures");
            OptimizationUnit rollupOptUnit = new OptimizationUnit();
            rollupOptUnit.setDescription("Non-distributive measures");
            rollupOptUnit.setCube(pCube);
            rollupOptUnit.setRegion(regularMeasureRegion);
            // The distributive measures are added here as well, so that rollup candidates cover
            // every measure.
            rollupOptUnit.getMeasureCol().addAll(distMeasureCol);
            rollupOptUnit.getMeasureCol().addAll(nondistMeasureCol);
            rollupOptUnit.setGenerateRollups(true);
            optUnitCol.add(rollupOptUnit);
         }
      }
      else
      {
         // Generate a single optimization unit to optimize all measures
         mLogger.logDebug("Generate optimization unit to optimize all measures");
         OptimizationUnit regularOptUnit = new OptimizationUnit();
         regularOptUnit.setDescription("All measures");
         regularOptUnit.setCube(pCube);
         regularOptUnit.setRegion(regularMeasureRegion);
         regularOptUnit.getMeasureCol().addAll(distMeasureCol);
         regularOptUnit.getMeasureCol().addAll(nondistMeasureCol);
         optUnitCol.add(regularOptUnit);
      }

      //
      // 5. Generate measure set regions and optimization slice regions
      //
      mLogger.logDebug("Generate regions to optimize measure sets and optimization slices");
      for ( OptimizationUnit optUnit : optUnitCol )
      {
         mLogger.logDebug("Generate regions for optimization unit: " + optUnit.getDescription());

         // Generate the list of measure set regions
         List<Combination> measureSetRegionCol = generateMeasureSetRegions(pCube);
         for ( Combination measureSetRegion : measureSetRegionCol )
            mLogger.logDebug("Measure set region = " + measureSetRegion.rangeToString());

         // Generate the list of optimization slice regions
         List<Combination> optSliceRegionCol = generateOptimizationSliceRegions(pCube);
         // If no optimization slices exist, use the full cube region
         if ( optSliceRegionCol.isEmpty())
         {
            Combination fullCubeRegion = cubeAsCombination(pCube);
            optSliceRegionCol.add(fullCubeRegion);
         }
         for ( Combination optSliceRegion : optSliceRegionCol )
            mLogger.logDebug("Optimization slice region = " + optSliceRegion.rangeToString());

         // Generate the query regions
         List<Combination> queryRegionCol = optUnit.getQueryRegionCol();
         mLogger.logDebug("Optimization unit region = " + optUnit.getRegion().rangeToString());
         mLogger.logDebug("Distinct measure hierarchies = " + distinctHierarchyRegion.valueToString());
         for ( Combination measureSetRegion : measureSetRegionCol )
         {
            mLogger.logDebug("Measure set region = " + measureSetRegion.rangeToString());
            for ( Combination optSliceRegion : optSliceRegionCol )
            {
               mLogger.logDebug("Optimization slice region = " + optSliceRegion.rangeToString());
               // Consists of an optimization slice region and a measure set region intersected with optimization unit region
               Combination newRegion = new Combination();
               newRegion.copy(measureSetRegion);

               // If the hierarchy does not support distinct measures
               for ( int position = 0; position < optUnit.getRegion().getNumPositions(); position++ )
                  if ( distinctHierarchyRegion.getValue(position) == 0)
                  {
                     // The slice range is used only when it lies inside the measure set range;
                     // otherwise the measure set range stays in place for that hierarchy.
                     if ( optSliceRegion.getMinimum(position) >= measureSetRegion.getMinimum(position) &&
                          optSliceRegion.getMaximum(position) <= measureSetRegion.getMaximum(position)  )
                     { //just copy the optimization slice area for that hierarchy
                        newRegion.setMinimum(position, optSliceRegion.getMinimum(position));
                        newRegion.setMaximum(position, optSliceRegion.getMaximum(position));
                     }
                  }
                  else
                  {   //If the hierarchy does support distinct measures just copy optimization unit region
                     newRegion.setMinimum(position, optUnit.getRegion().getMinimum(position));
                     newRegion.setMaximum(position, optUnit.getRegion().getMaximum(position));
                  }

               mLogger.logDebug("Query region = " + newRegion.rangeToString());
               queryRegionCol.add(newRegion);
            }
         }
      }

      return optUnitCol;
   }

   /**
    * This method generates the measure set regions that exist for a given cube.
    * The advisor uses these regions to decide what summary tables may be needed
    * to satisfy different sets of measures.
    */
   private static List<Combination> generateMeasureSetRegions(Cube pCube)
   {
      List<Combination> regionCol = new ArrayList<Combination>();

      for ( Iterator measureIterator = pCube.getCubeFacts().getMeasureCol().iterator();
            measureIterator.hasNext(); )
      {
         Measure aMeasure = (Measure) ((MetaObjectBase) measureIterator.next());

         Combination newRegion = cubeAsCombination(pCube);

         //
         // Reference aggregation-dimension collection to determine which cube hierarchies
         // need to be collapsed to a single value (the lowest level).
         //
         for ( int hierarchyIndex = 0; hierarchyIndex < pCube.getHierarchyCol().size(); hierarchyIndex++ )
         {
            Hierarchy aHierarchy = (Hierarchy) pCube.getHierarchyCol().get(hierarchyIndex);
            Dimension aDimension = (Dimension) aHierarchy.getParent();

            int hierarchyPositionInAggregation = 0;
            int emptyDimensionIndex = 0;
            boolean dimensionFound = false;
            for ( int aggColIndex = 0; aggColIndex < aMeasure.getAggregationCol().size(); aggColIndex++ )
            {
               Aggregation anAggregation = (Aggregation) aMeasure.getAggregationCol().get(aggColIndex);

               for ( Iterator dimensionIterator = anAggregation.getDimensionCol().iterator();
                     dimensionIterator.hasNext(); )
               {
                  Dimension aAggregationDimension = (Dimension) ((MetaObjectBase) dimensionIterator.next());
                  // Compared by identity. A dimension found in several aggregations keeps the
                  // index of the last one.
                  if ( aAggregationDimension == aDimension )
                  {
                     dimensionFound = true;
                     hierarchyPositionInAggregation = aggColIndex;
                  }

                  }
               if ( anAggregation.getDimensionCol().size() == 0)
                  emptyDimensionIndex = aggColIndex;
            }

            //
            // If this cube hierarchy is not aggregated by the first aggregation of the measure,
            // collapse it in the new region to its lowest level
            //
            if ( !dimensionFound )
               hierarchyPositionInAggregation = emptyDimensionIndex; // only when we haven't found this dimension do we get the empty dimension

            // A hierarchy is collapsed to its lowest level when its dimension appears in an
            // aggregation other than the first, or, if it appears in none, when the last
            // aggregation with no dimensions is not the first.
            if ( hierarchyPositionInAggregation > 0 )
               newRegion.setMinimum(hierarchyIndex, newRegion.getMaximum(hierarchyIndex));
         }

         regionCol.add(newRegion);
      }

      // Eliminate duplicates because we only want one set of <n> candidate per region
      List<Combination> uniqueRegionCol = new ArrayList<Combination>();
      for ( Combination region : regionCol )
      {
         boolean regionExists = false;
         for ( Combination uniqueRegion : uniqueRegionCol )
         {
            // Duplicates are judged by range, so measures with the same collapse pattern share one
            // region.
            if ( uniqueRegion.isRangeEqual(region))
               regionExists = true;
         }

         if ( !regionExists)
            uniqueRegionCol.add(region);
      }

      return uniqueRegionCol;
   }

   /**
    * This method generates the optimization slice regions that exist for a given cube.
    * The advisor uses these regions to decide what summary tables to create.
    * Each optimization slice defines an area in the cube that must be grouped.
    */
   private static List<Combination> generateOptimizationSliceRegions(Cube pCube)
   {
      List<Combination> regionCol = new ArrayList<Combination>();

      for ( Iterator sliceIterator = pCube.getCubeSliceCol().iterator();
            sliceIterator.hasNext(); )
      {
         CubeSlice optSlice = (CubeSlice) ((MetaObjectBase) sliceIterator.next());

         Combination newRegion = cubeAsCombination(pCube);

         // Generate region for optimization slice
         for ( int index = 0; index < optSlice.getLevelCol().size(); index++ )
         {
            // Slice levels are matched to cube hierarchies by position, which assumes the slice
            // lists its levels in cube hierarchy order.
            Hierarchy aHierarchy = (Hierarchy) pCube.getHierarchyCol().get(index);
            Level aLevel = (Level) optSlice.getLevelCol().get(index);

            // Category 1 maps the hierarchy to the All position (0). Category 0 maps it to the
            // position of its level. Any other category leaves the full range.
            switch ( aLevel.getLevelCategory() )
            {
               case Level.ALL_CUBELEVEL:
                  newRegion.setMinimum(index, 0);
                  newRegion.setMaximum(index, 0);
                  break;
               case Level.REGULAR_CUBELEVEL:
                  int levelIndex = CubeQuery.getLevelIndex(aHierarchy, aLevel);
                  newRegion.setMinimum(index, levelIndex);
                  newRegion.setMaximum(index, levelIndex);
                  break;
            }
         }

         regionCol.add(newRegion);
      }

      return regionCol;
   }

   /**
    * This method generates a set of queries for the specified optimization unit.
    * The queries are used by the advisor to assess candidate aggregates.
    */
   private static List<Combination> generateQueries(OptimizationUnit pOptUnit)
   {
      List<Combination> newUnitQueryCol = new ArrayList<Combination>();
      Combination newQuery = null;
      int    numQueriesPerRegion = 400;

      for ( Combination queryRegion : pOptUnit.getQueryRegionCol() )
      {
         // If the number of combinations is small enough just iterate through them as the variability
         // is not that high.  In other cases do a random sample across the region.
         List<Combination> newRegionQueryCol = new ArrayList<Combination>();

         // Regions of up to 400 combinations are enumerated in full. Larger ones keep the first
         // combination, 133 random picks from the region cut to one step above each minimum, and
         // random picks from the whole region to make 400.
         if ( queryRegion.getNumberOfCombinations() <= numQueriesPerRegion )
         {
            queryRegion.first();
            while ( !queryRegion.isEof() )
            {
               newQuery = new Combination();
               newQuery.copy(queryRegion);
               newRegionQueryCol.add(newQuery);

               queryRegion.next();
            }
         }
         else
         {
            // Make sure some of the typical queries of the entire query region are included
            // in the list of queries to be tested. The first of the first query region is added
            // and then the upper part is sampled. The rest are generated randomly.

            newQuery = new Combination();
            newQuery.copy(queryRegion); //copy it, make it equal the apex
            newQuery.first();           //make first record equal to first combination
            newRegionQueryCol.add(newQuery);

            Combination upperRegion = new Combination();
            upperRegion.copy(queryRegion);

            //Make sure that the variability in each position is not greater than one step.
            for ( int position = 0; position < upperRegion.getNumPositions();position++ )
               if ( upperRegion.getMaximum(position)>upperRegion.getMinimum(position))
                  upperRegion.setMaximum(position, upperRegion.getMinimum(position)+1);

            newRegionQueryCol.addAll(generateRandomSliceIds(upperRegion, numQueriesPerRegion/3));
         }
         // This also runs for small regions, adding 400 minus the enumerated count as random
         // duplicates, so each region yields about 400 queries with repeats. The repeats act as
         // weights in coverage.
         newRegionQueryCol.addAll(generateRandomSliceIds(queryRegion, numQueriesPerRegion-newRegionQueryCol.size()));

         newUnitQueryCol.addAll(newRegionQueryCol);
      }

      return newUnitQueryCol;
   }


   /**
    * This method generates a list of random slice ids in the given region.
    */
   private static List<Combination> generateRandomSliceIds(Combination pRegion, int pQuantity)
   {
      List<Combination> sliceIdCol = new ArrayList<Combination>();

      for ( int count = 1; count <= pQuantity; count++ )
      {
         Combination newQuery = new Combination();
         newQuery.copy(pRegion);
         newQuery.random();
         sliceIdCol.add(newQuery);
      }

      return sliceIdCol;
   }

   /**
    * This method determines the optimal set of aggregates using the given optimization units
    * by sampling the database.
    *
    * This routine maintains a list of candidate slices.
    * A candidate slice is a cube slice that the advisor may recommend you define for each cube.
    */
   private void defineSummaryTablesUsingSampling( List<OptimizationUnit> pOptUnitCol ) throws SQLException
   {
      mLogger.logDebug("Define summary tables using sampling");

      // determine which sampling technique to use
      mEstimateRowsTechnique = selectRowEstimationTechnique();

      // Process each optimization unit separately so we get the best candidates for each combination
      mLogger.logDebug("Select candidate aggregates");
      int iteration = 1;
      int iterationsAtSamplingRate = 0;
      generateCandidatesLoop:
      while ( (mProcessing == CONTINUE_RUNNING) && (iteration <= 100) )
      {
         boolean samplingRateChanged = false;
         if ( mEstimateRowsTechnique.equals(DB2_LUW_SAMPLING))
         {
            // Every 5 iterations at one rate, the rate is multiplied by ten. Once it passes 1%
            // (LUW) or 0.1% (Cubing Services), the advisor switches to full row counts at 100%.
            if (iterationsAtSamplingRate==5)
            {
               if ( mSamplingRate > 1 )
               {
                  mLogger.logDebug("Start using actual row count to estimate slice size");

                  // switch technique
                  mEstimateRowsTechnique = ACTUAL_ROW_COUNT;
                  mSamplingRate = 100;
                  samplingRateChanged = true;
               }
               else
               {
                  mSamplingRate = mSamplingRate * 10;  //increase rate by 10 each time
                  mLogger.logDebug("Increase sampling rate to " + mSamplingRate + "%");
                  samplingRateChanged = true;
               }
               iterationsAtSamplingRate = 0;
            }
         }
         if ( mEstimateRowsTechnique.equals(CUBING_SERVICES_SAMPLING))
         {
            if (iterationsAtSamplingRate==5)
            {

               if ( mSamplingRate > 0.1 )
               {
                  mLogger.logDebug("Start using actual row count to estimate slice size");

                  // switch technique
                  mEstimateRowsTechnique = ACTUAL_ROW_COUNT;
                  mSamplingRate = 100;
                  samplingRateChanged = true;
               }
               else
               {
                  mSamplingRate = mSamplingRate * 10;  //increase rate by 10 each time
                  mLogger.logDebug("Increase sampling rate to " + mSamplingRate + "%");
                  samplingRateChanged = true;
               }
               iterationsAtSamplingRate = 0;
            }
         }

         mLogger.logDebug("Sampling rate is " + mSamplingRate + "%");

         //regenerate the row sizes of the candidates because we have changed the sampling rate
         if ( samplingRateChanged )
         {
            samplingRateChanged = false;
            mLogger.logDebug("Repopulate existing candidates table size info using new sampling rate - start");
            for ( OptimizationUnit optUnit : pOptUnitCol )
            {
               if ( optUnit.getGenerateRollups()== false )
               {
                  for ( CubeQueryCandidate candidate : optUnit.getCandidates() )
                  {
                     // Show tracing information for this candidate before we repopulate
                     mLogger.logDebug("Candidate (before): " + traceString(candidate));

                     // Repopulate the summary table size info
                     populateSummaryTableSizeInfo(candidate);

                     // Show tracing information for this candidate after we repopulate
                     mLogger.logDebug("Candidate (after) : " + traceString(candidate));

                     if ( mProcessing==STOP )
                     {  //check here
                        mLogger.logDebug("*** Stop processing - exit repopulate table size info loop ***");
                        break generateCandidatesLoop;
                     }
                  }
                  //make sure to refresh the selection list
                  selectSummaryTables(optUnit.getCandidates(), optUnit.getQueries()); //only 10 will be selected
               }
            }
            mLogger.logDebug("Repopulate existing candidates table size info using new sampling rate - end");
         }

         // Populate candidates for each optimization unit
         for ( OptimizationUnit optUnit : pOptUnitCol )
         {
            if ( optUnit.getGenerateRollups()== false )
            {
               // Generate <n> candidates for each optimization unit
               List<CubeQueryCandidate> candidateCol = generateCandidates(optUnit, 25);

               if ( candidateCol.size() == 0 )
               {
                  mLogger.logDebug("No additional candidates");
                  continue;
               }

               for ( CubeQueryCandidate candidate : candidateCol )
               {
                  mLogger.logDebug("Populate aggregate size info for " + candidate.getSliceId().valueToString());
                  populateSummaryTableSizeInfo(candidate);
                  optUnit.getCandidates().add(candidate);

                  // If processing is no longer occurring, exit immediately
                  if ( mProcessing == STOP )
                  {
                     mLogger.logDebug("*** Stop processing - exit populate candidates loop ***");
                     break;
                  }
               }
               mLogger.logDebug("Cube " + optUnit.getCube().getName() + " iteration " + iteration + " : " + optUnit.getCandidates().size() + " candidates");

               // If processing is no longer occurring, exit immediately
               if ( mProcessing == STOP )
               {
                  mLogger.logDebug("*** Stop processing - exit process optimization units loop ***");
                  break;
               }
               if ( candidateCol.size() > 0 )
               {
                  // Select the best subset of recommended summary tables from list of candidates
                  // over and over again as more candidates are generated
                  selectSummaryTables(optUnit.getCandidates(), optUnit.getQueries()); //only 10 will be selected
               }
            }
            else
            {
               // Rollup candidates are only built on the fifth iteration. The break skips any
               // units listed after a rollup unit in this pass.
               if ( iteration == 5)
                  selectRollups(optUnit);
               // A rollup unit ends this pass over the optimization units
               break;
            }
         }

         // If processing is no longer occurring, exit immediately
         if ( mProcessing == STOP )
         {
            mLogger.logDebug("*** Stop processing - exit overall iteration loop ***");
            break;
         }

         iteration++;
         iterationsAtSamplingRate++;
      }

      //
      // Select the best set of aggregates for all optimization units
      //
      mLogger.logDebug("Select the best set of aggregates for summary tables");
      for ( OptimizationUnit optUnit : pOptUnitCol )
      {
         List<CubeQueryCandidate> selectedCol = selectSummaryTables(optUnit.getCandidates(), optUnit.getQueries());
         optUnit.setSelected(selectedCol);
      }
   }

   /**
    * This method determines the optimal set of aggregates using the given optimization units
    * by using database statistics.
    *
    * This routine maintains a list of candidate slices.
    * A candidate slice is a cube slice that the advisor may recommend you define for each cube.
    */
   private void defineSummaryTablesUsingStatistics( List<OptimizationUnit> pOptUnitCol ) throws SQLException
   {
      mLogger.logDebug("Define summary tables using statistics");
      mEstimateRowsTechnique = DB2_OPTIMIZER;
      for ( OptimizationUnit optUnit : pOptUnitCol )
      {
         // Trace generated optimization units
         String msg = "Optimization Unit:\n" + optUnit.toString();
         mLogger.logDebug(msg);

         // Populate candidates for each optimization unit
         if  ( optUnit.getGenerateRollups() )
            selectRollups(optUnit);
         else
            selectGroupingsUsingStatistics(optUnit);

         // If processing is no longer occurring, exit immediately
         if ( mProcessing == STOP )
         {
            mLogger.logDebug("*** Stop processing - exit process optimization units loop ***");
            break;
         }
      }

      //
      // Select the best set of aggregates for all optimization units
      //
      mLogger.logDebug("Select the best set of aggregates for summary tables");
      for ( OptimizationUnit optUnit : pOptUnitCol)
      {
         List<CubeQueryCandidate> selectedCol = selectSummaryTables(optUnit.getCandidates(), optUnit.getQueries());
         optUnit.setSelected(selectedCol);
      }
   }

   /**
    * This method will select only the rollup aggregates that they
    * can help to improve coverage.
    * @param pOptUnit
    */
   private void selectRollups(OptimizationUnit pOptUnit) throws SQLException
   {
      mLogger.logDebug("Select rollup aggregates for optimization unit");

      // Trace the optimization unit for which we are currently generating candidates
      mLogger.logDebug("Optimization Unit:\n" + pOptUnit.toString());

      // Get the list of unique ids
      List<Combination> candidateIdCol = generateRollupIdCol(pOptUnit);

      // Generate candidate for each slice id
      for ( Combination candidateId : candidateIdCol )
      {
         CubeQueryCandidate candidate = generateCandidate(pOptUnit, candidateId);
         mLogger.logDebug("Populate aggregate size info for rollup  " + candidate.getSliceId().valueToString());
         populateSummaryTableSizeInfo(candidate);
         pOptUnit.getCandidates().add(candidate);

         // To prevent an intractable number of aggregates, ceiling on candidates
         if  ( pOptUnit.getCandidates().size()==200 )
            break;

         // If processing is no longer occurring, exit immediately
         if ( mProcessing == STOP )
         {
            mLogger.logDebug("*** Stop processing - exit populate candidates loop ***");
            break;
         }
      }
      // Select the best subset of recommended summary tables from list of candidates
      selectSummaryTables(pOptUnit.getCandidates(), pOptUnit.getQueries()); //only 10 will be selected
   }

   /**
    * This method will generate a list of rollup slices that can help to improve coverage.
    * @param pOptUnit
    */
   private List<Combination> generateRollupIdCol(OptimizationUnit pOptUnit)
   {
      List<Combination> candidateIdCol = new ArrayList<Combination>();

      List<Combination> uniqueIdCol = uniqueIds(pOptUnit.getQueries());
      for (Combination candidateId : uniqueIdCol )
      {
         // Only query ids with at most MAX_ROLLUP_GROUPS turns become rollup candidates.
         if  (candidateId.getNumberOfTurns() <= MAX_ROLLUP_GROUPS)
            candidateIdCol.add(candidateId);
      }
      return candidateIdCol;
   }

   /**
    * This method will select only the grouping aggregates that they
    * can help to improve coverage.
    * @param pOptUnit
    */
   private void selectGroupingsUsingStatistics(OptimizationUnit pOptUnit) throws SQLException
   {
      mLogger.logDebug("Select grouping aggregates for optimization unit");

      // Trace the optimization unit for which we are currently generating candidates
      mLogger.logDebug("Optimization Unit:\n" + pOptUnit.toString());

      // Get the list of unique ids
      List<Combination> uniqueIdCol =uniqueIds(pOptUnit.getQueries());

      // Generate candidate for each slice id
      for ( Combination candidateId : uniqueIdCol )
      {
         CubeQueryCandidate candidate = generateCandidate(pOptUnit, candidateId);
         mLogger.logDebug("Populate aggregate size info for " + candidate.getSliceId().valueToString());
         populateSummaryTableSizeInfo(candidate);
         pOptUnit.getCandidates().add(candidate);

         // If processing is no longer occurring, exit immediately
         if ( mProcessing == STOP )
         {
            mLogger.logDebug("*** Stop processing - exit populate candidates loop ***");
            break;
         }
      }
      //Select the best subset of recommended summary tables from list of candidates
      selectSummaryTables(pOptUnit.getCandidates(), pOptUnit.getQueries()); //only 10 will be selected
   }


   /**
    * This method will determine the unique ids of the cube queries.
    * @param pIdCol to evaluate.
    */
   private List<Combination> uniqueIds(List<Combination> pIdCol)
   {
      List<Combination> uniqueIdCol = new ArrayList<Combination>();

      for ( Combination id : pIdCol )
      {
         // Only add unique id to the new collection
         boolean found = false;
         for ( Combination uniqueId : uniqueIdCol )
         {
            // Ids are compared by their value string. The first occurrence is kept, and the
            // original order is preserved.
            if ( id.valueToString().compareTo(uniqueId.valueToString()) == 0 )
            {
               found = true;
               break;
            }
         }
         if ( !found )
            uniqueIdCol.add(id);
      }
      return uniqueIdCol;
   }


   /**
    * This method generates up to the specified number of unique candidate slices
    * for the given optimization unit and returns them in the result list.
    * The candidates are taken from the unique list of queries for the optimization unit.
    */
   private List<CubeQueryCandidate> generateCandidates(OptimizationUnit pOptUnit, int pCount)
   {
      List<CubeQueryCandidate> candidateCol = new ArrayList<CubeQueryCandidate>();

      // Because the order of unique queries is the same each time this routine is called
      // the list of unique candidates inidicates what has already been generated.
      // So, beginning with the (size+1) item in the unique query list, generate candidates
      // up to the request row count for this invocation.
      for ( int index = pOptUnit.getCandidates().size(); index < pOptUnit.getUniqueQueries().size(); index++ )
      {
         Combination candidateId = pOptUnit.getUniqueQueries().get(index);

         //Build a new candidate and store it
         CubeQueryCandidate candidate = generateCandidate(pOptUnit, candidateId);
         candidateCol.add(candidate);

         if ( candidateCol.size() >= pCount )
            break;
      }
      return candidateCol;
   }

   /**
    * This method generates and returns a new candidate slice for the given
    * optimization unit and slice id.
    * The Rolap property in the returning slice is set according to the value preset
    */
   private CubeQueryCandidate generateCandidate(OptimizationUnit pOptUnit, Combination pSliceId)
   {
      // Generate a real slice from the candidate slice id
      CubeSlice aCubeSlice = createSlice(pOptUnit.getCube(), pSliceId);

      //Build a new candidate and store it
      CubeQueryCandidate candidate = new CubeQueryCandidate();
      candidate.setCube(pOptUnit.getCube());
      candidate.setSlice(aCubeSlice);
      candidate.setMeasureCol(pOptUnit.getMeasureCol());

       // Pass on the information for picking database syntax
      candidate.setIsMQTQuery(true);

      // Pass on the information for picking database syntax
      candidate.setIsRollup(pOptUnit.getGenerateRollups());

      // Pass on the information for picking aggregation syntax
      if  ( this.mRolap )
         candidate.setIsRolap(true);
      return candidate;
   }

   /**
    * This method determines the technique that will be used to
    * estimate the number of rows in a query. The default is the db2 optimizer.
    * If the user selected sampling, the advisor will examine the star schema to see
    * if sampling can be used and, if so, what technique would be most effective.
    */
   private String selectRowEstimationTechnique() throws SQLException
   {
      // default method of quantifying cube slice size
      String estimateType = DB2_OPTIMIZER;

      if ( mSampling )
      { // Sampling was requested by the user, so let's see if we can use it
         estimateType = ACTUAL_ROW_COUNT;

         // use Fact information
         Facts aFacts = mCubeModel.getFacts();

         UniqueVector2 factTables = aFacts.getTables();

         // determine if we can use the DB2 (LUW) sampling technique
         // (database type must match and there must be a single fact table)
         if ( mDatabaseUtils.getDatabaseType() == DatabaseUtils.DB2_LUW &&
              factTables.size() == 1 )
         {
            mLogger.logDebug("Trying to use sampling technique:" + DB2_LUW_SAMPLING);
            if ( canUseSamplingTechnique(DB2_LUW_SAMPLING))
               estimateType = DB2_LUW_SAMPLING;
         }
         //
         // check Cubing Services sampling
         //
         if ( !estimateType.equals(DB2_LUW_SAMPLING))
         {
            mLogger.logDebug("Trying to use sampling technique:" + CUBING_SERVICES_SAMPLING);
            // select a suitable sampling attribute
            Attribute samplingKey = selectSamplingAttr();

            if ( samplingKey != null )
            {
               try
               {
                  // get the sampling values
                  mCSSamplingValues = getSamplingAttrValues(samplingKey);

                  // check if we can use the Cubing Services technique
                  if ( canUseSamplingTechnique(CUBING_SERVICES_SAMPLING)) estimateType = CUBING_SERVICES_SAMPLING;
                  else estimateType = ACTUAL_ROW_COUNT;
               }
               catch( SQLException ex )
               {
                  mLogger.logDebug("Cannot use sampling technique:" + CUBING_SERVICES_SAMPLING);
                  estimateType = ACTUAL_ROW_COUNT;
               }
            }
            else
            {
               mLogger.logDebug("No suitable sampling attribute could be found.");
               estimateType = ACTUAL_ROW_COUNT;
            }
         }
      }

      //Tell the user what type of sampling we're using
      mLogger.logDebug("Sampling technique selected: " + estimateType);

      // based on the existing number of fact rows use x percent sampling

      if ( estimateType.equals(DB2_LUW_SAMPLING))
      {
         // Larger fact tables get lower rates, so each sample stays at about 100,000 rows or more.
         // For example, 500,000,000 rows at 0.1% gives 500,000 rows. Below 1,000,000 rows,
         // sampling is dropped for a full count.
         if ( mFactRows >= 1000000000 )
            mSamplingRate = .01;
         else if ( mFactRows >= 100000000 )
            mSamplingRate = .1;
         else if ( mFactRows >= 10000000 )
            mSamplingRate = 1;
         else if ( mFactRows >= 1000000 )
            mSamplingRate = 10;
         else
         {
            estimateType = ACTUAL_ROW_COUNT;
            mSamplingRate = 100;
         }
      }
      else if ( estimateType.equals(CUBING_SERVICES_SAMPLING))
      {
         // Cubing Services sampling starts ten times higher than the LUW rates and needs at least
         // 1,000,000 fact rows.
         if ( mFactRows >= 10000000 )
            mSamplingRate = .1;
         else if ( mFactRows >= 1000000 )
            mSamplingRate = 1;
         else
         {
            estimateType = ACTUAL_ROW_COUNT;
            mSamplingRate = 100;
         }
      }
      else if ( estimateType.equals(ACTUAL_ROW_COUNT))
         mSamplingRate = 100;
      return estimateType;
   }

   /**
    * This method makes summary tables from the selected candidates of the optimization units.
    */
   private List<SummaryTable> makeSummaryTables(List<OptimizationUnit> pOptUnitCol)
   {
      mLogger.logDebug("Make summary tables from the selected slices");

      List<SummaryTable> summaryTableCol = new ArrayList<SummaryTable>();

      for ( OptimizationUnit optUnit : pOptUnitCol )
         for ( CubeQueryCandidate selectedCubeQuery : optUnit.getSelected() )
         {
            // At most 99 summary tables are produced across all optimization units. The break only
            // leaves the inner loop, so every later unit is checked again and adds nothing.
            if  ( summaryTableCol.size() >= 99 )
               break;

            SummaryTable aSummaryTable = new SummaryTable();

            aSummaryTable.setCubeQuery(selectedCubeQuery);

            summaryTableCol.add(aSummaryTable);
         }

      return summaryTableCol;
   }

   /**
    * This method selects the best set of cube query candidates.
    * It uses a greedy algorithm that picks the candidate that improves coverage the most
    * until coverage does not improve with each added candidate.
    *
    * Diminishing return method
    */
   private List<CubeQueryCandidate> selectSummaryTables(List<CubeQueryCandidate> pCandidateCol, List<Combination> pQueryCol)
   {
      mLogger.logDebug("Select the best aggregates from a set of candidate aggregates");

      mSelectSummaryTablesTime.start();

      // Trace each candidate
      mLogger.logDebug("Candidate aggregates");
      List<CubeQueryCandidate> candidateCol = new ArrayList<CubeQueryCandidate>();
      for ( CubeQueryCandidate candidate : pCandidateCol )
      {
         mLogger.logDebug("Candidate: " + traceString(candidate));
      }

      // Only consider candidates whose size is sufficiently less than the estimated row count of the facts.
      for ( CubeQueryCandidate candidate : pCandidateCol )
      {
         // Only candidates under 10% of the estimated fact rows are considered. With 2,000,000
         // fact rows, a candidate must have fewer than 200,000 rows.
         if ( candidate.getRows() < 0.10 * this.mFactRows )
            candidateCol.add(candidate);
      }
      mLogger.logDebug(candidateCol.size() + " of " + pCandidateCol.size() + " candidates have few rows compared to facts so analyze them further");

      List<CubeQueryCandidate> selectedCol = new ArrayList<CubeQueryCandidate>();
      List<CubeQueryCandidate> testCol     = new ArrayList<CubeQueryCandidate>();
      double currentCoverage = 0;
      double testCoverage    = 0;
      boolean selectMoreAggregates = true;

      while ( selectMoreAggregates)
      {
         CubeQueryCandidate bestAdditionalCandidate = null;
         for ( CubeQueryCandidate testCandidate : candidateCol )
         {
            testCol.clear();
            testCol.addAll(selectedCol);
            testCol.add(testCandidate);

            List<Combination> candidateSliceIdCol = sliceIdsFromCandidates(testCol);

            mCalculateQueryCoverageTime.start();
            testCoverage = calculateQueryCoverage(candidateSliceIdCol, pQueryCol);
            mCalculateQueryCoverageTime.stop();

            // This test is designed to keep the first test candidate of the list if there is a tie
            if ( testCoverage > currentCoverage )
            {
               bestAdditionalCandidate = testCandidate;
               currentCoverage = testCoverage;
            }
         }

         if ( bestAdditionalCandidate != null )
            selectedCol.add(bestAdditionalCandidate);
         else
         {
            selectMoreAggregates = false;
            mLogger.logDebug("Stop assessing candidates because coverage didn't increase");
         }

         // At most 10 candidates are selected per call, however many remain that would improve
         // coverage.
         if ( selectedCol.size() >= 10 )
         {
            selectMoreAggregates = false;
            mLogger.logDebug("Stop assessing candidates because maximum number of aggregates selected");
         }
      }

      // Trace results
      DecimalFormat ModelCoverage = new DecimalFormat("0.00%");

      mLogger.logDebug("Selected summary tables:  candidates=" + pCandidateCol.size() +
                       "  selected=" + selectedCol.size() +
                       "  coverage=" + ModelCoverage.format(currentCoverage) +
                       "  size=" + calculateSize(selectedCol));
      for ( CubeQueryCandidate candidate : selectedCol )
      {
         mLogger.logDebug("Selected: " + traceString(candidate));
         mLogger.logDebug("Selected: " + traceLevels(candidate));
      }

      // The elapsed time is read before stop(), so the message reflects the time up to this point.
      String text = "AggregateAdvisor.selectSummaryTables" + " completed in " + StopWatch.ElapsedTime.format(mSelectSummaryTablesTime.getElapsedTime());

      mSelectSummaryTablesTime.stop();

      mLogger.logDebug(text);

      return selectedCol;
   }

   /**
    * This method builds a message that traces a candidate slice.
    */
   private static String traceString(CubeQueryCandidate pCandidate)
   {
      String msg = "";
      if  (pCandidate.isRollup())
        msg += "Rollup  ";
      else
        msg += "Slice  ";

      msg += " id=" + pCandidate.getSliceId().valueToString() +
             "  rows=" + pCandidate.getRows() +
             "  size=" + pCandidate.getSize() +
             "  width=" + pCandidate.getWidth() +
             "  coverage=" + pCandidate.getSliceId().getNumberOfCombinationsCovered();
      return msg;
   }

   /**
    * This method builds a message that traces the levels in the specified candidate slice.
    */
   private static String traceLevels(CubeQueryCandidate pCandidate)
   {
      String msg = "";
      if  (pCandidate.isRollup())
        msg += "Rollup  ";
      else
        msg += "Slice  ";

      String levels = "(";
      for ( int pos = 0; pos < pCandidate.getSliceId().getNumPositions(); pos++ )
      {
         if ( pos > 0 )
            levels += ",";

         int whichLevel = pCandidate.getSliceId().getValue(pos);
         if(whichLevel==0)
         {
            levels += "ALL";
         }
         else
         {
            Hierarchy hier = (Hierarchy)pCandidate.getCube().getHierarchyCol().get(pos);
            // Slice id values are 1-based level positions, with 0 meaning All.
            Level lev = (Level)hier.getLevelCol().get((whichLevel)-1);
            levels += lev.getName();
         }
      }
      levels += ")";

      msg += " id=" + pCandidate.getSliceId().valueToString() + "  levels=" + levels;

      return msg;
   }

   /**
    * This method returns a list of CubeQuery slice id's that is based on the
    * elements in the given list of CubeQuery objects.
    */
   private static List<Combination> sliceIdsFromCandidates(List<CubeQueryCandidate> pCubeQueryCandidateCol)
   {
      List<Combination> candidateSliceIdCol = new ArrayList<Combination>();

      for ( CubeQueryCandidate candidate : pCubeQueryCandidateCol )
      {
         Combination candidateSliceId = candidate.getSliceId();
         candidateSliceIdCol.add(candidateSliceId);
      }
      return candidateSliceIdCol;
   }

   /**
    * This method calculates the coverage for the given list of candidate slices.
    * Coverage is the fraction of the queries that can benefit from existing summary tables.
    * The pCandidateCol collection may have duplicate ids.
    */
   private static double calculateQueryCoverage(List<Combination> pCandidateCol, List<Combination> pQueryCol)
   {
      double pctQueriesCovered = 0;
      int numQueriesCovered = 0;

      // This routine calculates the coverage for a set of candidates.
      for ( Combination query : pQueryCol )
      {
         boolean queryCovered = false;
         for ( Combination candidate : pCandidateCol )
            if ( candidate.isCovered(query))
               queryCovered = true;

         if ( queryCovered )
            numQueriesCovered++;
      }

      // Dividing by the query count gives a fraction. An empty query list gives 0/0 = NaN, which
      // never compares greater than currentCoverage, so nothing is selected.
      pctQueriesCovered = 1.0 * numQueriesCovered / pQueryCol.size();
      return pctQueriesCovered;
   }

   /**
    * This method query the database to determine what the size of the given cube query is.
    * During that process it populates the rows, and size of that query.
    */
   private void populateSummaryTableSizeInfo(CubeQueryCandidate pCubeQueryCandidate)
           throws SQLException
   {
      mDatabaseTime.start();

      SqlGen sqlgen = new SqlGen(mDatabaseUtils.getMaxColumnNameLength());

      double rows = 0;

      String sql = new String();
      try
      {
         // The technique constants are compared by reference, which works because
         // mEstimateRowsTechnique is only ever assigned from these same constants.
         if ( mEstimateRowsTechnique == DB2_OPTIMIZER )
         {
            mSqlGenTime.start();
            sql = sqlgen.generateSql(pCubeQueryCandidate);
            mSqlGenTime.stop();

            // Use the db2 optimizer to check the number of rows result size
            ExplainPlan plan = mDatabaseUtils.explainQueryForAdvisor(sql);
            rows = plan.getRows();
         }
         else if ( mEstimateRowsTechnique == ACTUAL_ROW_COUNT )
         {
            mSqlGenTime.start();
            sql = sqlgen.generateSql(pCubeQueryCandidate);
            mSqlGenTime.stop();

            rows = mDatabaseUtils.calculateSqlQueryRowCount(sql);
         }
         else if (mEstimateRowsTechnique == CUBING_SERVICES_SAMPLING)
         {
            mSqlGenTime.start();
            mCSSamplingPredicate = generateCSSamplingPredicate(mCSSamplingValues, mSamplingRate );
            sql = sqlgen.generatePseudoSampleSql(pCubeQueryCandidate, mCSSamplingKey, mCSSamplingPredicate);
            mSqlGenTime.stop();

            // Scales the sampled count back up to the full table: at a 1% rate, 100/1 = 100, so
            // 3,500 sampled rows become an estimate of 350,000.
            rows = 100/mSamplingRate*(mDatabaseUtils.calculateSqlQueryRowCount(sql));
         }
         else if ( mEstimateRowsTechnique == DB2_LUW_SAMPLING)
         {
            mSqlGenTime.start();
            sql = sqlgen.generateTablesampleSql(pCubeQueryCandidate, mSamplingRate);
            mSqlGenTime.stop();

            rows = 100/mSamplingRate*(mDatabaseUtils.calculateSqlQueryRowCount(sql));
         }
      }
      catch(SQLException sqlEx)
      {
         //set a really high rows (about 100x the facts).
         rows = this.mFactRows*100.00+1000;
         mLogger.logError("Advisor encountered exception: " + sqlEx + " in populateSummaryTableSizeInfo - sampling technique:" + mEstimateRowsTechnique);
         mLogger.logError("Exception SQL:" + this.stripNewlinesForTraceSql(sql));
         mLogger.logDebug("Advisor encountered exception: " + sqlEx + " in populateSummaryTableSizeInfo - sampling technique:" + mEstimateRowsTechnique);
         mLogger.logDebug("Exception SQL:" + this.stripNewlinesForTraceSql(sql));
         // The post-increment compares the count before this error, so the stop happens on the
         // error after MAX_DB_EXCEPTIONS earlier ones have been counted; earlier errors only log
         // and continue.
         if ( mDBExceptions++ == MAX_DB_EXCEPTIONS)
         {
            mLogger.logDebug("Stop advisor because too many errors encountered while considering candidates");
            mProcessing = STOP;
         }
      }

      pCubeQueryCandidate.setRows(rows);

      // Width is the number of bytes in one row of the query result set
      int width = calculateWidth(pCubeQueryCandidate);

      pCubeQueryCandidate.setWidth(width);

      //
      // Check if we have reached the specified time limit
      //
      if ( isTimeLimitReached())
      {
         mLogger.logDebug("Stop advisor because time limit has been reached");
         mProcessing = STOP;
      }
      mDatabaseTime.stop();
   }

   private String stripNewlinesForTraceSql(String input)
   {
      // Removes newlines so the failing SQL fits on a single log line.
      return input.replace("\n","");
   }

   /**
    * This method estimates the number of total bytes for a collection of summary tables.
    */
   private static double calculateSize(List<CubeQueryCandidate> pCubeQueryCandidateCol)
   {
      double size = 0;

      for ( CubeQueryCandidate candidate : pCubeQueryCandidateCol )
         size += candidate.getSize();

      return size;
   }

   /**
    * Approximates the width of the provided cubequery by summing the widths
    * of the CubeQuery attribute items and measure items
    *
    * @param aCubeQuery to use to determine the width
    * @return int - the number of bytes that defines the width of one row in the result set for the cube query.
    */
   private static int calculateWidth(CubeQuery aCubeQuery)
   {
      int width = 0;

      // Width from attributes in the select clause
      List<Attribute> attributeCol = aCubeQuery.getSelectAttrCol();

      for ( Attribute attribute : attributeCol )
         width += calculateWidth(attribute);

      // With from measures
      List<Measure> measureCol = aCubeQuery.getMeasureCol();

      for ( Measure measure : measureCol )
         width += calculateWidth(measure);

      return width;
   }

   /**
    * This method returns the number of bytes that defines the width of one attribute.
    */
   private static int calculateWidth(Attribute pAttribute)
   {
      int width = 10;

      // The width is taken from the data type of the attribute
      DataType aDataType = pAttribute.getDataType();
      // The default of 10 is overwritten; a null data type throws inside the call.
      width = calculateWidth(aDataType);

      return width;
   }

   /**
    * This method returns the number of bytes that defines the width of one measure.
    */
   private static int calculateWidth(Measure pMeasure)
   {
      int width = 8;

      // Without a data type a default value of 8 is returned.
      DataType aDataType= pMeasure.getDataType();

      if ( aDataType != null )
         width = calculateWidth(aDataType);

      return width;
   }

   /**
    * This method returns the number of bytes that defines the width of one data type.
    */
   private static int calculateWidth(DataType pDataType)
   {
      // Returns the type's length only when the verify status is 0; otherwise 10.
      int width = 10;

      // Unless the data type is verified, a default value
      // of 10 is returned.
      if ( pDataType.getVerifyStatus() == MetaObjectBase.VALID )
         width = pDataType.getLength();

      return width;
   }

   /**
    * Translates a cube to a combination.
    */
   static Combination cubeAsCombination(Cube pCube)
   {
      Combination aCombination = new Combination();
      aCombination.setNumPositions(pCube.getHierarchyCol().size());

      int position = 0;

      for  (Object obj : pCube.getHierarchyCol())
      {
         Hierarchy aHierarchy = (Hierarchy) obj;
         // The min value is always 0 for "All" level.
         aCombination.setMinimum(position,0);
         // The max value is the number of levels in the hierarchy
         aCombination.setMaximum(position,(aHierarchy.getLevelCol().size()));
         position++;
      }

      return aCombination;
   }

   /**
    * Gets a slice with a random set of levels from the dimensions of the given cube.
    * For each hierarchy we pick a random number between zero and the number of levels
    * within that hierarchy. The chosen number represents the index of the level, i.e.
    * the level itself.
    */
   static CubeSlice randomSlice(Cube pCube)
   {
      Random generator = new Random();
      CubeSlice aSlice = new CubeSlice();
      Vector hierarchyCol = pCube.getHierarchyCol();
      String sliceId = "SliceId=";

      for (int j = 0; j < hierarchyCol.size(); j++)
      {
         Level aLevel = new Level();

         Hierarchy aHierarchy = (Hierarchy) hierarchyCol.get(j);

         UniqueVector levelCol = aHierarchy.getLevelCol();

         // Choose a random index within the levels of the hierarchy
         int randomIndex = generator.nextInt(levelCol.size() + 1);

         if ( j > 0 )
            sliceId += ",";
         sliceId += randomIndex;

         if (randomIndex == 0)
         {
            aLevel.setLevelCategory(Level.ALL_CUBELEVEL);
         }
         else
         {
            aLevel.setLevelCategory(Level.REGULAR_CUBELEVEL);
            // The new Level set up above is replaced by the hierarchy's own level, so its category
            // setting is discarded.
            aLevel = ((Level) levelCol.get(randomIndex - 1));
         }
         aSlice.addLevel(aLevel);
      }

      return aSlice;
   }

   /**
    * This method returns a real slice from the given cube and slice id.
    */
   static CubeSlice createSlice(Cube pCube, Combination pSliceId)
   {
      CubeSlice newSlice = new CubeSlice();
      Vector hierarchyCol = pCube.getHierarchyCol();

      for ( int hierarchyIndex = 0; hierarchyIndex < hierarchyCol.size(); hierarchyIndex++ )
      {
         Hierarchy aHierarchy = (Hierarchy) hierarchyCol.get(hierarchyIndex);
         Level newLevel = new Level();
         int levelId = pSliceId.getValue(hierarchyIndex);

         // 0 means All. Other values are 1-based level positions, so 2 selects the second level.
         if ( levelId == 0 )
            newLevel.setLevelCategory(Level.ALL_CUBELEVEL);
         else
         {
            newLevel.setLevelCategory(Level.REGULAR_CUBELEVEL);
            int levelIndex = levelId - 1;
            newLevel = (Level) aHierarchy.getLevelCol().get(levelIndex);
         }
         newSlice.addLevel(newLevel);
      }
      return newSlice;
   }

   /*
    * This method will try to generate/execute a sampling query based on the specified
    * sampling technique.  If the query can be executed, the technique is valid.
    *
    * @param samplingType the type of sampling to check (e.g. DB2_LUW)
    */
   private boolean canUseSamplingTechnique(String samplingType) throws SQLException
   {
      SqlGen sqlgen = new SqlGen(128);
      String sql = "";

      // get a slice the cube
      Cube aCube = (Cube) mCubeModel.getCubeCol().get(0);
      // A random slice of the first cube is run at a tiny rate only to test whether the database
      // accepts the sampling SQL; the row count itself is ignored.
      CubeSlice aCubeSlice = randomSlice(aCube);
      List<Measure> queryMeasureCol = new ArrayList<Measure>();
      UniqueVector cubeMeasureCol = aCube.getCubeFacts().getMeasureCol();

      // add the measures
      for ( Iterator measureIterator = cubeMeasureCol.iterator();
            measureIterator.hasNext(); )
      {
         Measure aMeasure = (Measure) ((MetaObjectBase) measureIterator.next());
         queryMeasureCol.add(aMeasure);
      }

      // build the query object
      CubeQuery aCubeQuery = new CubeQuery(aCube, queryMeasureCol, aCubeSlice);

      // build the sql based on the sampling technique
      if ( samplingType.equals(DB2_LUW_SAMPLING))
         sql = sqlgen.generateTablesampleSql(aCubeQuery, 0.0001D);
      if ( samplingType.equals(CUBING_SERVICES_SAMPLING))
      {
         mCSSamplingPredicate = generateCSSamplingPredicate(mCSSamplingValues, 0.0001D);
         sql = sqlgen.generatePseudoSampleSql(aCubeQuery, mCSSamplingKey, mCSSamplingPredicate);
      }

      try
      {
         mDatabaseUtils.calculateSqlQueryRowCount(sql);
      }
      catch(SQLException ex)
      {
         mLogger.logDebug("Cannot use sampling technique:" + samplingType);
         return false;
      }
      return true;
   }

   /**
    * This method tries to determine a suitable fact attribute for Cubing Services sampling.
    * The criteria is an attribute from a large dimension table
    * and that has a join cardinality of n:1.
    * If no suitable attribute can be found, null is returned.
    */
   Attribute selectSamplingAttr() throws SQLException
   {
      Attribute dimKey = null;
      Attribute tempKey = null;
      Attribute tempCSKey = null;
      double keyCard = 0;

      // get the dimensions of the cube
      for ( int diIdx = 0; diIdx < this.mCubeModel.getDimensionInfoCol().size(); diIdx++ )
      {

         DimensionInfo aDI  = (DimensionInfo)this.mCubeModel.getDimensionInfoCol().get(diIdx);
         Dimension     aDim = aDI.getDimension();
         Join          aJoin = aDI.getFactsToDimJoin();

         if (aJoin != null)
         {
           // check if this is a suitable sampling join
           if ( isSamplingJoinSimple(aJoin))
           {
              // A join is read as fact-on-left only for the "f:d" category. Every other category
              // takes the dimension key from the left side.
              if(aJoin.getCategory().equals("f:d"))
              {  // if fact table is on the left (f:d)
                 tempKey = ((AttributeJoin) aJoin.getAttributeJoinCol().get(0)).getRightJoinAttribute();
                 tempCSKey= ((AttributeJoin) aJoin.getAttributeJoinCol().get(0)).getLeftJoinAttribute();
              }
              else // dimension table is on the left
              {
                 tempKey = ((AttributeJoin) aJoin.getAttributeJoinCol().get(0)).getLeftJoinAttribute();
                 tempCSKey= ((AttributeJoin) aJoin.getAttributeJoinCol().get(0)).getRightJoinAttribute();
              }
              // get the estimated cardinality for the key
              String estCardSql = "SELECT DISTINCT " + getSamplingKeyColumn(tempKey)
                                  + " FROM " + getSamplingKeyTable(tempKey);
              ExplainPlan plan = mDatabaseUtils.explainQueryForAdvisor(estCardSql);
              double tempCard = plan.getRows();

              mLogger.logDebug("Considering sampling attribute:" + tempKey + " from dimension:" + aDim.getName());

              // if this is a dimension with TIME data select it
              if(aDim.getDimensionType()==Dimension.TIME_DIMENSION && tempCard >= MIN_DIM_KEY_CARD)
              {
                mLogger.logDebug("Found a sampling attribute from TIME dimension. Stop considering other candidates.");
                dimKey = tempKey;
                mCSSamplingKey = tempCSKey;
                break;
              }

              // ensure the sampling key cardinality is in a range we can work with
              if((tempCard >= MIN_DIM_KEY_CARD && tempCard <= MAX_DIM_KEY_CARD))
              {
                 // if its the largest key so far take it
                 if(tempCard > keyCard)
                 {
                    keyCard = tempCard;
                    dimKey = tempKey;
                    mCSSamplingKey = tempCSKey;
                 }
              }
           }
        }
      }

      // The test is on mCSSamplingKey, which keeps its value from any earlier call, while dimKey
      // is local. If an earlier call set the key and this call found none, dimKey.getName() would
      // throw.
      if (mCSSamplingKey!=null)
      {
         mLogger.logDebug("Selected cubing services dimension sampling attribute:" + dimKey.getName());
         mLogger.logDebug("Selected cubing services fact sampling attribute:" + mCSSamplingKey.getName());
      }
      return dimKey;
   }

   /**
    * Generates the sampling predicate for Cubing Services sampling
    *
    * @param samplingValues a list of values in the sampling attribute
    * @param sampRate the sampling rate
    * @return the predicate
    */
   String generateCSSamplingPredicate(ArrayList<String> samplingValues, double sampRate) throws SQLException
   {
      boolean wrapValues = false;

      // check the data type of the attribute to determine if we wrap the values in single quotes
      DataType aDataType = mCSSamplingKey.getDataType();

      if(aDataType.getName().startsWith("CHAR") ||
         aDataType.getName().startsWith("VARCHAR") ||
         aDataType.getName().startsWith("DATE"))
         wrapValues = true;

      // the index to start sampling every x values...
      int indexCount = (int)(sampRate/100*samplingValues.size());
      // A rate too small to keep even one value still keeps one, so the stride equals the list
      // size and only the first value is used.
      if(indexCount==0)indexCount++; //Ensure that we aren't dividing by zero
      // An empty list leaves the stride at 0/1 = 0, and the loop below then exits at once, giving
      // an empty IN list.
      int indexIncreaseRate = samplingValues.size() / indexCount;

      // generate the start of the predicate
      String samplingPred = "{$$1} IN (";

      // loop through the list of values and get every x value
      boolean first = true;
      for(int i = 0; i < samplingValues.size(); i += indexIncreaseRate)
      {
         // add a comma before the value if it wasn't the first one
         String val = samplingValues.get(i);
         if(!first) samplingPred += ",";
         if(wrapValues)
            samplingPred += "'" + escapeSqlLiteral(val) + "'";
         else
            samplingPred += val;
         first = false;
      }
      // close the predicate
      samplingPred += ")";
      return samplingPred;
   }

   /**
    * Doubles single quotes so that a value can be placed inside a quoted SQL literal.
    */
   private static String escapeSqlLiteral(String pValue)
   {
      if ( pValue == null )
         return pValue;
      return pValue.replace("'", "''");
   }

   /**
    * Retrieves the values of a sampling attribute
    *
    * @param pKey containing info on the sampling attribute
    * @return list of values
    */
   ArrayList<String> getSamplingAttrValues(Attribute pKey) throws SQLException
   {
      mLogger.logDebug("Begin getting sampling attribute values");

      // get the sampling values of the key attribute
      ArrayList<String> samplingValues = new ArrayList<String>();
      String sql = "SELECT ";
      DataType aDataType = pKey.getDataType();

      // BIGINT is cast to DECIMAL(31), and REAL/FLOAT to DOUBLE, before the values are read as
      // strings and written back into the IN predicate.
      if(aDataType.getName().startsWith("BIGINT"))
         sql += "CAST(" + getSamplingKeyColumn(pKey) + " AS DECIMAL(31))";
      else if(aDataType.getName().startsWith("REAL") || aDataType.getName().startsWith("FLOAT"))
         sql += "CAST(" + getSamplingKeyColumn(pKey) + " AS DOUBLE)";
      else
         sql += getSamplingKeyColumn(pKey);
      sql += " FROM " + getSamplingKeyTable(pKey);

      // Both bounds come from mCSSamplingKey, the fact-side key, and limit the dimension values to
      // the range that actually occurs in the facts.
      String maxValue = getSamplingAttrFactValue("MAX");
      String minValue = getSamplingAttrFactValue("MIN");
      if(maxValue!=null && minValue!=null)
      {
         // if the max and min values of the key attribute are valid, get sampling attr values between them
         boolean wrapValues = false;
         if(aDataType.getName().startsWith("CHAR") ||
            aDataType.getName().startsWith("VARCHAR") ||
            aDataType.getName().startsWith("DATE"))
            wrapValues = true;

         // append BETWEEN predicate
         sql += " WHERE " + getSamplingKeyColumn(pKey)+ " BETWEEN ";
         if(wrapValues)
            sql += "'" + escapeSqlLiteral(minValue) + "' AND '" + escapeSqlLiteral(maxValue) + "'";
         else
            sql += minValue + " AND " + maxValue;
      }
      // execute the query
      ResultSet values = mDatabaseUtils.executeQuery(sql);

      // grab each of the values
      do
      {         // add the value to the list
      samplingValues.add(values.getString(1));
      } while(values.next() && samplingValues.size() < MAX_DIM_KEY_CARD);
      values.close();
      mLogger.logDebug("Sampling attr has " + samplingValues.size() + " values");
      mLogger.logDebug("End getting sampling attribute values");
      return samplingValues;
   }

   /**
    *  Queries the fact table to obtain the MAX/MIN value for the fact sampling attribute
    *  Will return null if the optimizer estimates that the cost of getting the value is too high.
    */
   private String getSamplingAttrFactValue(String function) throws SQLException
   {
      // check the cost of query to get MAX or MIN value
      String sql = "SELECT " + function + "(";
      sql +=  getSamplingKeyColumn(mCSSamplingKey);
      sql += ") FROM ";
      sql += getSamplingKeyTable(mCSSamplingKey);
      ExplainPlan plan = mDatabaseUtils.explainQueryForAdvisor(sql);
      double cost = plan.getCost();

      // limit to 10k timerons cost for getting MIN/MAX value for fact key attribute. If cost exceeds this
      // we will not use this sampling attribute
      if(cost>MAXMIN_COST_LIMIT) return null;

      mLogger.logDebug("Begin getting " + function + " sampling fact value");

      // execute the query
      ResultSet values = mDatabaseUtils.executeQuery(sql);
      // Reads column 1 without calling next(), which depends on the cursor position that
      // executeQuery leaves.
      String maxVal = values.getString(1);
      values.close();

      mLogger.logDebug("End getting " + function + " sampling fact value " + maxVal);
      return maxVal;
   }

   /**
    * This method checks for a simple join between a dimension
    * and a fact table which would qualify us to use the join for sampling purposes.
    *
    * @param pJoin join object between the dimension and fact
    *
    * @return true if simple join, false if compound join
    */
   private boolean isSamplingJoinSimple(Join pJoin)
   {
      // must not be a compound join
      if(pJoin.getAttributeJoinCol().size() > 1) return false;

      // must be an innerjoin
      if(!pJoin.getJoinType().equals("inner")) return false;
      // must be an n:1 join if going from fact to dim
      if(pJoin.getCategory().equals("f:d"))
      {
         if(!pJoin.getCardinality().equals("n:1")) return false;
      }
      else if(pJoin.getCategory().equals("d:f"))
         if(!pJoin.getCardinality().equals("1:n")) return false;

      // get the attribute join object
      AttributeJoin aAJ = (AttributeJoin) pJoin.getAttributeJoinCol().get(0);

      // must not be a compound attribute or expression
      if(!isAttributeOnSingleCol(aAJ.getLeftJoinAttribute())) return false;
      if(!isAttributeOnSingleCol(aAJ.getRightJoinAttribute())) return false;

      return true;
   }

   /**
    *  This method checks if an atribute only contains a single SQL column or parameter
    *  @param pAttr attribute to check
    *  @return true if on single column
    */
   private boolean isAttributeOnSingleCol(Attribute pAttr)
   {
      SQLExpression aSql = pAttr.getSQLExpression();

      // if multiple parameters i.e., concatenations, the parameter count will be greater than 1
      if(aSql.getParameterCol().size() > 1) return false;

      // Assumes at least one parameter; an expression with none throws here.
      MetaObjectBase param = aSql.getParameterCol().get(0);

      // an attribute parameter is checked recursively; otherwise the parameter must be a column
      if(param instanceof Attribute) return isAttributeOnSingleCol((Attribute)param);
      else if(!(param instanceof Column)) return false;
      return true;
   }

   /**
    * Retrieves the quoted column name of an attribute
    *
    * @param pAttr attribute to evaluate
    * @return the column name
    */

   private String getSamplingKeyColumn(Attribute pAttr)
   {
      SQLExpression aSql = pAttr.getSQLExpression();
      MetaObjectBase param = aSql.getParameterCol().get(0);
      if(param instanceof Attribute) return getSamplingKeyColumn((Attribute)param);
      return '"' + ((Column)param).getColumnName() + '"';
   }

   /**
    * Retrieves the quoted table name of an attribute
    *
    * @param pAttr attribute to evaluate
    * @return the fully qualified table name
    */
   private String getSamplingKeyTable(Attribute pAttr)
   {
      SQLExpression aSql = pAttr.getSQLExpression();
      MetaObjectBase param = aSql.getParameterCol().get(0);
      if(param instanceof Attribute) return getSamplingKeyTable((Attribute)param);
      String fullName = ((Column)param).getSchemaAndTableName();
      // Splits at the first dot, so getSchemaAndTableName must contain a dot; with none, indexOf
      // returns -1 and substring throws.
      int dot = fullName.indexOf('.');
      String schema = fullName.substring(0,dot);
      String tab_name = fullName.substring(dot + 1, fullName.length());
      return '"' + schema + "\".\"" + tab_name + '"';
   }

   /**
    * Estimate the number of fact rows.
    */
   private double estimateFactsRowCount() throws SQLException
   {
      double pRows = 0;

      SqlGen sqlgen = new SqlGen(mDatabaseUtils.getMaxColumnNameLength());
      CubeQuery aCubeQuery = new CubeQuery();
      // Fact rows are estimated from the first cube only; later cubes reuse that value.
      aCubeQuery.setCube((Cube)this.mCubeModel.getCubeCol().get(0));

      String sql = sqlgen.generateFactRowEstimateSql(aCubeQuery);
      // Use the db2 optimizer to check the number of rows result size
      ExplainPlan plan = mDatabaseUtils.explainQueryForAdvisor(sql);
      pRows = plan.getRows();

      return pRows;
   }

   /**
    * For each hierarchy of the cube, this method traces the count of rows
    * within a slice containing the level of that hierarchy. This information
    * is helpful in determining the shape and size of the cube.
    */
   private void traceCubeLevelCardinalities(Cube pCube) throws SQLException
   {
      mLogger.logDebug("Cube '" + pCube.getName() + "' hierarchy level cardinalities:");

      // Create a single measure that can be used to query the cube
      List<Measure> queryMeasureCol = new ArrayList<Measure>();
      UniqueVector cubeMeasureCol = pCube.getCubeFacts().getMeasureCol();
      // Uses only the first measure; a cube with no measures throws here.
      queryMeasureCol.add((Measure) cubeMeasureCol.get(0));

      // Loop through the hierarchies, then levels within the hierarchies
      for ( Object aHierarchyObject : pCube.getHierarchyCol() )
      {
         Hierarchy aHierarchy = (Hierarchy) aHierarchyObject;

         for ( Iterator levelIterator = aHierarchy.getLevelCol().iterator();
               levelIterator.hasNext(); )
         {
            Level aLevel = (Level) ((MetaObjectBase) levelIterator.next());

            // Create a slice that contains the current hierarchy+level and the ALL level for other hierarchies
            CubeSlice aCubeSlice = new CubeSlice();
            for ( Object currHierarchy : pCube.getHierarchyCol() )
            {
               Level aNewLevel = new Level();

               // Builds a slice at this level for one hierarchy and at All for every other, so the
               // row count is the level's cardinality.
               if ( currHierarchy.equals(aHierarchy))
               {
                  aNewLevel.setLevelCategory(Level.REGULAR_CUBELEVEL);
                  aNewLevel = aLevel;
               }
               else
               {
                  aNewLevel.setLevelCategory(Level.ALL_CUBELEVEL);
               }
               aCubeSlice.addLevel(aNewLevel);
            }

            // Create a summary table using the slice that was created
            CubeQueryCandidate aCubeQueryCandidate = new CubeQueryCandidate();
            aCubeQueryCandidate.setCube(pCube);
            aCubeQueryCandidate.setSlice(aCubeSlice);
            aCubeQueryCandidate.setMeasureCol(queryMeasureCol);

            // Determine the size of the summary table that was created
            populateSummaryTableSizeInfo(aCubeQueryCandidate);

            mLogger.logDebug("SliceId=" + aCubeQueryCandidate.getSliceId().valueToString() +
                             "  Hierarchy=" + aHierarchy.getName() +
                             "  Level=" + aLevel.getName() +
                             "  Cardinality=" + aCubeQueryCandidate.getRows());
         }
      }
   }
}
