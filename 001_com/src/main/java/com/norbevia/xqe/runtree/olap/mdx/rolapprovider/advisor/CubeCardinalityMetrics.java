/*
 * Holds the cardinality statistics for one ROLAP cube: the fact row count, member counts per
 * level, and actual and estimated cardinalities per slice combination. Level cardinalities are
 * stored under dimension, hierarchy and level names, and feed the member-count arrays, which are
 * built in cube dimension-then-hierarchy order. Slice entries are made on demand by
 * getSliceCardinalityMetrics, but are kept only once passed to setSliceCardinalityMetrics, which
 * trims the lowest-rated entries when the configured maximum is reached. Each slice entry records
 * the fact cardinality current when it was set. This lets
 * trimSliceCardinalitiesBasedOnFactSizeChange drop entries once the fact size has moved by 20% or
 * more.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.util.ConfigurationValues;
import com.norbevia.xqe.util.primitive.HashMapObjectLong;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CubeCardinalityMetrics {

	private ROLAPMetaCube metaCube = null;
	private long factCardinality;
	private long factCardinalityWhenAdvisorLastRan;
	// map keys are in the form "<dimensionName><SPACE>:<SPACE><hierarchyName><SPACE>:<SPACE><levelName>"
	// map values are level cardinality values (numbers)
	private HashMapObjectLong<String> levelCardinalities = new HashMapObjectLong<String>();
	// map keys are the value string of a SliceCombination
	// map values are an instance of SliceCardinalityMetrics for the slice combination
	private HashMap<String, SliceCardinalityMetrics> sliceCardinalities = new HashMap<String, SliceCardinalityMetrics>();
	/**
	 * Read once in the constructor from configuration, and zero or positive. When the map holds
	 * this many entries, adding a new key triggers a trim.
	 */
	private int maxNumberOfSliceCardinalityEntries;
	/**
	 * -1 means no sampling hierarchy is set, and determineExtrapolationRatio then returns 1.0
	 * without looking at any slices.
	 */
	private int samplingHierarchyIndex = -1;
	
	/**
	 * Relative change between an entry's recorded fact cardinality and the current one; at or
	 * above this, the entry is dropped.
	 */
	private static final double FACT_CARDINALITY_DELTA_FOR_TRIMMING = 0.20;
	private static final boolean SMART_SLICE_CARDINALITY_ESTIMATE = true;
	/**
	 * Each dummy entry counts as a ratio of 1.0, pulling the average toward 1. One known ratio of
	 * 3.0 gives (3 + 2) / (1 + 2) ≈ 1.667.
	 */
	private static final int NUMBER_OF_DUMMY_SAMPLING_ENTRIES = 2;
	private static final String PCT_OF_SLICE_CARDINALITY_ENTRIES_TO_TRIM = "advisorPctOfSliceCardinalityEntriesToTrim";
	private static final int DEFAULT_PCT_OF_SLICE_CARDINALITY_ENTRIES_TO_TRIM = 5;
	/**
	 * Gives level keys such as "Time : Calendar : Month".
	 */
	private static final String KEY_SEPARATOR = " : "; 
	private static final String MAX_NUMBER_OF_SLICE_CARDINALITY_ENTRIES = "advisorMaxSliceCardinalityEntries";
	private static final int DEFAULT_NUMBER_OF_SLICE_CARDINALITY_ENTRIES = 1000;

	
	public CubeCardinalityMetrics (ROLAPMetaCube aMetaCube) {
		
		metaCube = aMetaCube;
		maxNumberOfSliceCardinalityEntries = ConfigurationValues.getZeroOrPositiveInt(MAX_NUMBER_OF_SLICE_CARDINALITY_ENTRIES, DEFAULT_NUMBER_OF_SLICE_CARDINALITY_ENTRIES);
		
	}

	public ROLAPMetaCube getMetaCube() {
		return metaCube;
	}

	public int getSamplingHierarchyIndex () {
		return samplingHierarchyIndex;
	}
	
	public void setSamplingHierarchyIndex (int pSamplingHierarchyIndex) {
		samplingHierarchyIndex = pSamplingHierarchyIndex;
	}
	
	public int getMaxNumberOfSliceCardinalityEntries () {
		return maxNumberOfSliceCardinalityEntries;
	}
	
	public long getFactCardinality() {
		return factCardinality;
	}
	
	public void setFactCardinality (long cardinality) {
		factCardinality = cardinality;
	}

	public long getFactCardinalityWhenAdvisorLastRan() {
		return factCardinalityWhenAdvisorLastRan;
	}
	
	public void setFactCardinalityWhenAdvisorLastRan (long cardinality) {
		factCardinalityWhenAdvisorLastRan = cardinality;
	}

	public long getLevelCardinality(String dimensionName, String hierarchyName, String levelName) {

		String key = generateLevelCardinalityMapKey(dimensionName, hierarchyName, levelName);
		long cardinality = levelCardinalities.get(key);
		return cardinality;
		
	}
	
	public void setLevelCardinality(String dimensionName, String hierarchyName, String levelName, long cardinality) {

		String key = generateLevelCardinalityMapKey(dimensionName, hierarchyName, levelName);
		levelCardinalities.put(key, cardinality);
		
	}
	
	private String generateLevelCardinalityMapKey(String dimensionName, String hierarchyName, String levelName) {
		
		String key = dimensionName + KEY_SEPARATOR + hierarchyName + KEY_SEPARATOR + levelName;
		return key;

	}

	/**
	 * Non-recursive hierarchies sum their level cardinalities, plus 1 for an All level. All, Year
	 * 5 and Month 60 give 66; a recursive hierarchy gives 1.
	 */
	public int getHierarchyMemberCount (ROLAPMetaHierarchy hierarchy) {
		
		int numMembers = 0;
		
		if (!hierarchy.isRecursive()) {
			
			if (hierarchy.hasAllLevel()) {
				
				numMembers += 1;  // for All
				
			}
			
			for (ROLAPMetaLevel level : hierarchy.getLevels()) {
				
				long levelCardinality = getLevelCardinality(hierarchy.getDimensionName(),
						                                    hierarchy.getName(),
						                                    level.getName());
				numMembers += levelCardinality;
				
			}
			
		// a recursive hierarchy is treated as a single level that is the top member
		} else {
			
			numMembers = 1;
			
		}
		
		return numMembers;
		
	}

	/**
	 * Sums getHierarchyMemberCount over every hierarchy the cube lists for the dimension.
	 */
	public int getDimensionMemberCount (ROLAPMetaDimension dimension) {
		
		int numMembers = 0;
		
		for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension)) {
		
			numMembers += getHierarchyMemberCount(hierarchy);
			
		}

		return numMembers;
		
	}
	
    /**
     * Leaves out the measures slot, so index 0 is the first hierarchy.
     */
    public int[] getLevelMemberCounts(Aggregate aggregate) {
    	
    	boolean includeNumberOfMeasures = false;
    	
    	return getLevelMemberCounts(aggregate, includeNumberOfMeasures);
    	
    }

    /**
     * Produces one slot per cube hierarchy, in dimension-then-hierarchy order, optionally preceded
     * by the aggregate's measure count at index 0. A hierarchy the aggregate has a level for gets
     * that level's cardinality. Other hierarchies, and all recursive ones, get 1, which stands for
     * All.
     */
    public int[] getLevelMemberCounts(Aggregate aggregate, boolean includeNumberOfMeasures) {
    	    	
    	int hierarchyCount = aggregate.getLevels().size(); 

    	if (includeNumberOfMeasures) {
			
    		hierarchyCount++;
			
		}

    	// The loop below writes one slot per cube hierarchy, so the aggregate's level count must
    	// equal the cube's hierarchy count. Otherwise the array is too short, which throws
    	// ArrayIndexOutOfBoundsException, or ends in unset zeros.
    	int[] levelSizes = new int[hierarchyCount];
		
		int index = 0;

		if (includeNumberOfMeasures) {
			
			levelSizes[0] = aggregate.getMeasures().size();
			index++;
			
		}
        
        for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {

        	for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension)) {

            	if (!hierarchy.isRecursive()) {

                	ROLAPMetaLevel level = aggregate.getLevel(dimension.getName(), hierarchy.getName());
                	if (level != null) {

                	    long levelCardinality = getLevelCardinality(dimension.getName(),
                	    		                                    hierarchy.getName(),
                	    		                                    level.getName());
                	    // Narrowed to int, because callers receive an int array.
                	    levelSizes[index] = (int) levelCardinality;
	
                	} else {
	            
                		levelSizes[index] = 1;
	
                	}
	            
            	} else {
	            
            		// a recursive dimension gets a pseudo level cardinality of 1, so its
            		// valueId in the SliceId is always zero - basically All.
            		levelSizes[index] = 1;
	            
            	}

            	index++;
	        
        	}
	        
        }
               
        return levelSizes;
        
    }
    
    /**
     * The aggregate only sizes the array. Slot 0 is the cube's full measure count, and every other
     * slot is the whole member count of a cube hierarchy, whether or not the aggregate uses it.
     */
    public int[] getHierarchyMemberCounts(Aggregate aggregate) {

    	// one entry for the measures plus one per aggregate level
    	
    	int hierarchyCount = aggregate.getLevels().size() + 1; 

    	int[] hierarchyMemberCounts = new int[hierarchyCount];
		
		int hierarchyIndex = 0;

		hierarchyMemberCounts[0] = metaCube.getMeasures().length;
		hierarchyIndex++;
		
        for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {

        	for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension)) {
	
        		hierarchyMemberCounts[hierarchyIndex] = getHierarchyMemberCount(hierarchy);
        		hierarchyIndex++;
	        
        	}
	        
        }
               
        return hierarchyMemberCounts;
        
    }
    
	/**
	 * Each hierarchy slot receives the member count of its entire dimension. A dimension with
	 * hierarchies of 10 and 5 members fills two slots with 15 each.
	 */
	public int[] getHierarchyDimensionMemberCounts(Aggregate aggregate) {

    	// one entry for the measures plus one per aggregate level
    	
    	int hierarchyCount = aggregate.getLevels().size() + 1; 

    	int[] hierarchyDimensionMemberCounts = new int[hierarchyCount];
		
		int hierarchyIndex = 0;

		hierarchyDimensionMemberCounts[0] = metaCube.getMeasures().length;
		hierarchyIndex++;
		
        for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {

        	for (int index=1; index <= metaCube.getHierarchies(dimension).length; index++) {
	
        		hierarchyDimensionMemberCounts[hierarchyIndex] = getDimensionMemberCount(dimension);
        		hierarchyIndex++;
	        
        	}
	        
        }
               
        return hierarchyDimensionMemberCounts;
        
	}
    
	public int getSliceCardinalityCount () {
		return sliceCardinalities.size();
	}
	
	public boolean isSliceCardinalityKnown (SliceCombination sliceId) {
		
		String key = generateSliceCardinalityMapKey(sliceId);
		boolean known = sliceCardinalities.containsKey(key);
		
		return known;
		
	}
	
	/**
	 * Throws if the slice is unknown. A positive actual count wins; otherwise the estimate is
	 * returned, scaled by the extrapolation ratio unless configuration turns that off. The
	 * configuration flag is read on every call.
	 */
	public long getSliceCardinality (SliceCombination sliceId) {
		
		assertSliceExists(sliceId);

		boolean useSmartSliceCardinalityEstimateTechnique = ConfigurationValues.getBoolean("qsAdvisorSmartSliceCardinalityEstimate", SMART_SLICE_CARDINALITY_ESTIMATE);
		
		SliceCardinalityMetrics sliceCardinalityMetrics = getSliceCardinalityMetrics(sliceId);
		
		if (sliceCardinalityMetrics.getActualCardinality() > 0) {
			
			return sliceCardinalityMetrics.getActualCardinality();
			
		}

		if (useSmartSliceCardinalityEstimateTechnique) {
			
			return getExtrapolatedSliceCardinality(sliceId);
			
		}
		
		return sliceCardinalityMetrics.getEstimatedCardinality();
		
	}
	
	public long getActualSliceCardinality (SliceCombination sliceId) {
		
		assertSliceExists(sliceId);

		return getSliceCardinalityMetrics(sliceId).getActualCardinality();
		
	}

	public long getEstimatedSliceCardinality (SliceCombination sliceId) {
		
		assertSliceExists(sliceId);

		return getSliceCardinalityMetrics(sliceId).getEstimatedCardinality();
		
	}

	/*
	 * Estimated cardinality values may be inaccurate. The actual cardinality numbers of slices that share
	 * the value of the sampling hierarchy are used to extrapolate the accuracy of the estimated cardinality
	 * numbers, and the estimated cardinality is adjusted by that ratio.
	 */
	public long getExtrapolatedSliceCardinality (SliceCombination sliceId) {
		
		// The stored estimate times the ratio, truncated to long: an estimate of 1000 with ratio
		// 1.667 gives 1666.
		assertSliceExists(sliceId);
		
		SliceCardinalityMetrics sliceCardinalityMetrics = getSliceCardinalityMetrics(sliceId);

		long cardinality = (long) (determineExtrapolationRatio(sliceId) * sliceCardinalityMetrics.getEstimatedCardinality());
		
		return cardinality;
		
	}

	private double determineExtrapolationRatio (SliceCombination pSliceId) {
		// average actual/estimated ratio over all known slices with the same value at the sampling hierarchy index,
		// padded with dummy entries of ratio 1
		
		double ratioExtrapolate = 1D;

		int ratioCount = 0;
		double ratioTotal = 0D;
		
		// Without a sampling hierarchy there are no peer slices to compare, so the estimate is
		// used unchanged.
		if (samplingHierarchyIndex == -1) return ratioExtrapolate;
		
		List<SliceCombination> sliceIds = new ArrayList<SliceCombination>();
		for (SliceCombination sliceId : getSliceCardinalityIds()){
			
			// The slice itself counts as a peer if it has both counts.
			if (sliceId.getValue(samplingHierarchyIndex) == pSliceId.getValue(samplingHierarchyIndex)){
				
				sliceIds.add(sliceId);
				
			}
			
		}
		
		for (SliceCombination sliceId : sliceIds){
		
			String key = generateSliceCardinalityMapKey(sliceId);
			
			SliceCardinalityMetrics sliceCardinalityMetrics = sliceCardinalities.get(key);
			
			// Entries lacking either count are skipped, which also avoids dividing by a zero
			// estimate.
			if ((sliceCardinalityMetrics.getActualCardinality() > 0) && (sliceCardinalityMetrics.getEstimatedCardinality() > 0)){
				
				double ratioCurrent = ( (double) sliceCardinalityMetrics.getActualCardinality() / sliceCardinalityMetrics.getEstimatedCardinality() );
				ratioCount++;
				ratioTotal += ratioCurrent;
				
			}
				
		}
		
		// With no usable peers the dummy entries are not added, so the ratio stays exactly 1.0.
		if (ratioCount > 0){
			
			ratioTotal += NUMBER_OF_DUMMY_SAMPLING_ENTRIES;
			ratioCount += NUMBER_OF_DUMMY_SAMPLING_ENTRIES;
			ratioExtrapolate = ratioTotal / ratioCount;
			
		}
		
		return ratioExtrapolate;
		
	}
	
	/**
	 * Keeps stored ids for which passedSliceId.isCovered(id) holds; getSliceCardinalityIdsBelow
	 * swaps the receiver and argument of that test.
	 */
	public List<SliceCombination> getSliceCardinalityIdsAbove (SliceCombination passedSliceId) {
		
		List<SliceCombination> sliceIds = new ArrayList<SliceCombination>();
		for (String s : sliceCardinalities.keySet()){
			
			SliceCardinalityMetrics sliceCardinalityMetrics = sliceCardinalities.get(s);
			SliceCombination sliceId = sliceCardinalityMetrics.getSliceId();
			if (passedSliceId.isCovered(sliceId)){
			
				sliceIds.add(sliceId);
				
			}
			
		}
		
		return sliceIds;
		
	}
	
	public List<SliceCombination> getSliceCardinalityIdsBelow (SliceCombination passedSliceId) {
		
		List<SliceCombination> sliceIds = new ArrayList<SliceCombination>();
		for (String s : sliceCardinalities.keySet()){
			
			SliceCardinalityMetrics sliceCardinalityMetrics = sliceCardinalities.get(s);
			SliceCombination sliceId = sliceCardinalityMetrics.getSliceId();
			if (sliceId.isCovered(passedSliceId)){
			
				sliceIds.add(sliceId);
				
			}
			
		}
		
		return sliceIds;
		
	}
	
	/**
	 * Guards the public getters, which would otherwise read a fresh, unstored entry with zero
	 * counts.
	 */
	private void assertSliceExists (SliceCombination sliceId) {
		
		String key = generateSliceCardinalityMapKey(sliceId);
		if (!sliceCardinalities.containsKey(key)) {
			
			throw new IllegalArgumentException(String.format("Slice %s has no cardinality information", key));
			
		}
		
	}
	
	/**
	 * Read, modify, store: the entry is stamped with the current factCardinality, so
	 * setFactCardinality should be called first. Storing a new key at capacity can evict other
	 * entries.
	 */
	public void setActualSliceCardinality (SliceCombination sliceId, long actualCardinality) {

		SliceCardinalityMetrics sliceCardinalityMetrics = getSliceCardinalityMetrics(sliceId);
		sliceCardinalityMetrics.setActualCardinality(actualCardinality);
		sliceCardinalityMetrics.setFactCardinality(factCardinality);
		setSliceCardinalityMetrics(sliceId, sliceCardinalityMetrics);
		
	}

	public void setEstimatedSliceCardinality (SliceCombination sliceId, long estimatedCardinality) {

		SliceCardinalityMetrics sliceCardinalityMetrics = getSliceCardinalityMetrics(sliceId);
		sliceCardinalityMetrics.setEstimatedCardinality(estimatedCardinality);
		sliceCardinalityMetrics.setFactCardinality(factCardinality);
		setSliceCardinalityMetrics(sliceId, sliceCardinalityMetrics);
		
	}

	/**
	 * Returns the stored entry if there is one. Otherwise it returns a new entry holding its own
	 * SliceCombination filled by copy(), and that entry is not kept until
	 * setSliceCardinalityMetrics is called.
	 */
	public SliceCardinalityMetrics getSliceCardinalityMetrics (SliceCombination sliceId) {
		
		SliceCombination sliceIdCopy = new SliceCombination();
		sliceIdCopy.copy(sliceId);
		
		SliceCardinalityMetrics sliceCardinalityMetrics;
		
		String key = generateSliceCardinalityMapKey(sliceIdCopy);
		if (sliceCardinalities.containsKey(key)) {
			
			sliceCardinalityMetrics = sliceCardinalities.get(key);
			
		} else {
			
			sliceCardinalityMetrics = new SliceCardinalityMetrics();
			sliceCardinalityMetrics.setSliceId(sliceIdCopy);
			
		}

		return sliceCardinalityMetrics;
	
	}
	
	public void setSliceCardinalityMetrics (SliceCombination sliceId, SliceCardinalityMetrics sliceCardinalityMetrics) {
		
		String key = generateSliceCardinalityMapKey(sliceId);
		// Trims only when a new key would exceed capacity; replacing an existing key never trims.
		// If the trim count truncates to 0, nothing is removed and the map grows past the maximum.
		if ( (sliceCardinalities.size() >= maxNumberOfSliceCardinalityEntries) && (!sliceCardinalities.containsKey(key)) ) {
			
			trimSliceCardinalities();
			
		}
		
		sliceCardinalities.put(key, sliceCardinalityMetrics);
		
	}
	
	public List<SliceCombination> getSliceCardinalityIds () {
		
		List<SliceCombination> sliceIds = new ArrayList<SliceCombination>();
		for (String s : sliceCardinalities.keySet()){
			
			SliceCardinalityMetrics sliceCardinalityMetrics = sliceCardinalities.get(s);
			sliceIds.add(sliceCardinalityMetrics.getSliceId());
			
		}
		
		return sliceIds;
		
	}
	
	/**
	 * The ratio is |recorded - current| / recorded. For example, recorded 1000 and current 1250
	 * give 0.25, so the entry goes. When the recorded value is 0, a current 0 gives NaN and the
	 * entry is kept. A positive current gives Infinity and the entry is removed.
	 */
	public void trimSliceCardinalitiesBasedOnFactSizeChange () {
		
		// Keys are collected first and removed afterwards, because removing from a HashMap while
		// iterating its key set throws ConcurrentModificationException.
		List<String> keysToRemove = new ArrayList<String>();
		for (String key : sliceCardinalities.keySet()){
			
			SliceCardinalityMetrics sliceCardinalityMetrics = sliceCardinalities.get(key);
			
			long deltaFactCardinality = Math.abs(sliceCardinalityMetrics.getFactCardinality() - factCardinality);
			double ratio = (double) deltaFactCardinality / sliceCardinalityMetrics.getFactCardinality();
			
			if (ratio >= FACT_CARDINALITY_DELTA_FOR_TRIMMING) {
		
				keysToRemove.add(key);
				
			}

		}
		
		for (String key : keysToRemove) {
			
			sliceCardinalities.remove(key);
			
		}
		
	}
	
	private String generateSliceCardinalityMapKey(SliceCombination sliceId) {
		
		return sliceId.valueToString();
		
	}

	/**
	 * Sorting by descending rating and then reversing puts the lowest-rated entries first. The
	 * number removed is the configured percentage times the current size, truncated to int.
	 */
	private void trimSliceCardinalities () {
		
		// lowest rated entries first
		List<SliceCardinalityMetrics> sliceCardinalityMetricsCollection = new ArrayList<SliceCardinalityMetrics>(sliceCardinalities.values());
		Collections.sort(sliceCardinalityMetricsCollection, DESCENDING_PRIORITY_ORDER);
		Collections.reverse(sliceCardinalityMetricsCollection);

		double trimPct = ConfigurationValues.getPercentFromInt(PCT_OF_SLICE_CARDINALITY_ENTRIES_TO_TRIM, DEFAULT_PCT_OF_SLICE_CARDINALITY_ENTRIES_TO_TRIM);
		int numberOfSliceCardinalityEntriesToTrim = (int) (trimPct * sliceCardinalities.size());
		
		int count = 0;
		while (count < numberOfSliceCardinalityEntriesToTrim) {
			
			// Removes by the key rebuilt from the entry's own slice id, so it must produce the
			// same string as the stored key.
			SliceCombination sliceId = sliceCardinalityMetricsCollection.get(count).getSliceId();
			String key = generateSliceCardinalityMapKey(sliceId);
			sliceCardinalities.remove(key);
			
			count++;
			
		}

	}

    /**
     * Orders higher-rated entries first, and entries with equal ratings compare as equal.
     */
    private static final Comparator<SliceCardinalityMetrics> DESCENDING_PRIORITY_ORDER = new Comparator<SliceCardinalityMetrics> () {
    	
		@Override
		public int compare(SliceCardinalityMetrics metrics1, SliceCardinalityMetrics metrics2) {

			if ( rateSliceCardinalityMetrics(metrics1) >  rateSliceCardinalityMetrics(metrics2) ) return -1;
			if ( rateSliceCardinalityMetrics(metrics1) <  rateSliceCardinalityMetrics(metrics2) ) return 1;
			 
			return 0;
		}
		
    };
    
    /**
     * Scores 0 to 3: an actual count is worth 2 and an estimate 1, so entries with actual counts
     * outlive estimate-only ones.
     */
    private static int rateSliceCardinalityMetrics(SliceCardinalityMetrics sliceCardinalityMetrics) {

    	int rating = 0;
    	if (sliceCardinalityMetrics.getActualCardinality() > 0)	rating = rating + 2;
    	if (sliceCardinalityMetrics.getEstimatedCardinality() > 0)	rating++;
    	
    	return rating;
    	
	}

}
