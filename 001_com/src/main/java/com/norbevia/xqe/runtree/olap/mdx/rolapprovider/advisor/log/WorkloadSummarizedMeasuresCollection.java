/*
 * Counts how often each measure name is hit, keeping one summary object per name in a hash map.
 * recordHit and the two recordHits methods either add to an existing count or create an entry.
 * getCollection and makeClone hand out copies with their own summary objects, so counting later on
 * either side does not change the other.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WorkloadSummarizedMeasuresCollection {
	
	public class MeasureSummaryData
	{
		private String mMeasureName = null;
		private int     mNumberOfHits = 0;
		public MeasureSummaryData(String measureName)
		{
			// A new summary already counts its first hit, so a name recorded once reports a hit
			// count of 1.
			mNumberOfHits = 1;
			mMeasureName = measureName;
		}
		
		public MeasureSummaryData(String measureName,int numberOfHits)
		{
			mNumberOfHits = numberOfHits;
			mMeasureName = measureName;
		}

		public MeasureSummaryData(MeasureSummaryData countedData)
		{
			mMeasureName = countedData.mMeasureName;
			mNumberOfHits = countedData.mNumberOfHits;
		}
		
		public void incrementHitCount()
		{
			mNumberOfHits++;
		}
		
		public void incrementHitCount(int incrementAmount)
		{
			mNumberOfHits += incrementAmount;
		}
		
		public int getHitCount()
		{
			return mNumberOfHits;
		}
		
		public String getMeasureName()
		{
			return mMeasureName;
		}
	}
	/**
	 * Keyed by measure name, with one summary per distinct name.
	 */
	private Map<String, MeasureSummaryData> mCountedMeasuresMap = new HashMap<String, MeasureSummaryData>();
	
	
	
	public WorkloadSummarizedMeasuresCollection()
	{
		
	}

	//--------------------
	
	public void recordHit(String measureName)
	{
		// Example: recording Sales three times creates the entry with count 1 on the first call
		// and raises it to 3 over the next two. A null name is an allowed HashMap key and is
		// counted like any other.
		if(mCountedMeasuresMap.containsKey(measureName))
		{
			mCountedMeasuresMap.get(measureName).incrementHitCount();
		}
		else
		{
			mCountedMeasuresMap.put(measureName, new MeasureSummaryData(measureName) ); 	
		}
	}

	//--------------------
	
	public void recordHits(List<String> measureNames)
	{
		for(String measureName : measureNames)
		{
			// Each name in the list counts as one hit, so a name that appears twice in the list
			// gains two hits.
			recordHit(measureName);
		}
	}

	//--------------------
	
	public void recordHits(String measureName,int numberOfHits)
	{
		// Adds the whole amount in one step, so recordHits(Sales, 4) after a single hit gives 5. A
		// name not yet present starts at exactly the given amount, and zero or negative amounts
		// are applied as given.
		if(mCountedMeasuresMap.containsKey(measureName))
		{
			mCountedMeasuresMap.get(measureName).incrementHitCount(numberOfHits);
		}
		else
		{
			mCountedMeasuresMap.put(measureName, new MeasureSummaryData(measureName,numberOfHits) ); 	
		}
	}
	
	//--------------------
		
	public int getCollectionSizeForTrace()
	{
		return mCountedMeasuresMap.size();
	}

	//--------------------
	
	public HashMap<String, MeasureSummaryData> getCollection()
	{
		// Builds a new map with a new summary object for each entry, so callers may change the
		// returned map or its counts without touching this collection.
		HashMap<String, MeasureSummaryData> copyToReturn = new HashMap<String, MeasureSummaryData>();
		//---------------
		Iterator<Map.Entry<String, MeasureSummaryData>> iterator =  mCountedMeasuresMap.entrySet().iterator();
		Map.Entry<String, MeasureSummaryData> anEntry = null;
		String key = null;
		MeasureSummaryData clonedValue = null;
		//---------------
		while(iterator.hasNext())
		{
			anEntry = iterator.next();
			key = anEntry.getKey();
			clonedValue = new MeasureSummaryData(anEntry.getValue());
			copyToReturn.put(key, clonedValue);
		}
		//---------------
		return copyToReturn;
	}

	//--------------------
	
	public WorkloadSummarizedMeasuresCollection makeClone()
	{
		WorkloadSummarizedMeasuresCollection clonedObject = new WorkloadSummarizedMeasuresCollection();
		// The clone takes the freshly copied map directly, so the two collections share no summary
		// objects.
		clonedObject.mCountedMeasuresMap = this.getCollection();
		return clonedObject;
	}
	
}
