package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CompactTupleValueList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.combination.BlockTupleStorageFetchResult;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.Cubelet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class AggregateUtilities
{
	/**
	 * Factor used to pad list capacity above an estimate, so 1,000 estimated cells give room for
	 * 1,100 before the list must grow.
	 */
	private final static double INCREASE_10_PCT = 1.1;
	
	/**
	 * Thin pass-through to the cubelet memory estimate; the trailing false is passed unchanged and
	 * its meaning lives in Cubelet.
	 */
	public static long estimateAggregateSize(final String aggregateName, final int[] levelSizes, final int[] hierarchyCardinalities, final long numberOfCells, boolean cellsHaveSameFormatIds)
	{
		return Cubelet.estimateMemoryUsage(aggregateName, levelSizes, hierarchyCardinalities, numberOfCells, cellsHaveSameFormatIds, false);
	}	
	
	/**
	 * True when every measure has the same format id, counting null as a value: all-null is a
	 * match, but null mixed with non-null is not. An empty or single-element list is always true.
	 */
	public static boolean measuresHaveSameFormatIds(List<ROLAPMetaMeasure> measures)
	{
		FormatId formatId = null;
		if (measures.size() > 0)
		{
			formatId = measures.get(0).getFormatId();
			for ( int i = 1; i < measures.size(); i++ )
			{
				ROLAPMetaMeasure measure = measures.get(i);
				FormatId currentFormatId = measure.getFormatId();
				// A null first id cannot call equals, so the null case is compared by hand before
				// the equals branch.
				if (formatId == null)
				{
					if (currentFormatId != null) 
						return false;
				}
				else
				{
					if (! formatId.equals(currentFormatId)) 
						return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Builds one size per hierarchy from the member counts, so {{a,b},{c}} becomes {2,1}.
	 */
	public static boolean validateDimensionalSize(IMember[][] members)
	{
		int[] levelSizes = new int[members.length];
		for (int i = 0; i < members.length; i++) levelSizes[i] = members[i].length;
		return validateDimensionalSize(levelSizes);
	}
	public static boolean validateDimensionalSize(int [] levelSizes)
	{
		// no size limit is enforced
		return true;
	}
	
	/**
	 * A set's size comes from the product of its hierarchy sizes; the large-set threshold lives in
	 * BlockTupleStorageUtil.
	 */
	public static boolean isLargeSet(int[] hierSizes)
	{
		return BlockTupleStorageUtil.isLargeSet(BlockTupleStorageUtil.getSetSize(hierSizes));
	}
	
	/**
	 * Returns every combination that takes one value from each inner array, in order with the last
	 * array varying fastest; {{1,2},{3,4}} gives [1,3],[1,4],[2,3],[2,4]. An empty inner array
	 * yields no combinations, and an empty outer array yields one empty combination.
	 */
	public static List<int[]> arrayCrossProduct(int[][] intArray)
	{
	  List<int[]> alpha = new ArrayList<int[]>();
	
	  final int[] workingArray = new int[intArray.length];
	  
	  arrayCrossProduct(intArray, 0, workingArray, alpha);
	  
	  return alpha;
	}
	
	private static void arrayCrossProduct(final int[][] leftArray, int arrayIndex, int[] workingArray , List<int[]> alpha) 
	{
		// The working array is reused by every branch of the recursion, so each finished
		// combination must be copied, or all list entries would share one array holding the last
		// combination.
		if (arrayIndex == leftArray.length)
		{
			final int[] newArray = new int[workingArray.length];
			System.arraycopy(workingArray, 0, newArray, 0, workingArray.length);
			alpha.add(newArray);
		}
		else
		{
			for (int j = 0; j < leftArray[arrayIndex].length; j++)
			{
				workingArray[arrayIndex] = leftArray[arrayIndex][j];
				// Recursive Call to next level of arrays
				arrayCrossProduct(leftArray, arrayIndex + 1, workingArray, alpha);
			}
		}
	} 
	
	
	public static void logResultSet(final String logText, final ResultSet resultSet)
	{
		// print result set to the trace path.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		// Each TupleValue prints its tuple and value on one line, so the leading newline keeps the
		// first record off the caption line.
		ps.println(); // to get first record on a fresh line (tuple & value are on one line)
		Iterator<TupleValue> aggregateIterator = resultSet.tupleValueIterator();
		while (aggregateIterator.hasNext())
		{
			TupleValue tv = aggregateIterator.next();
			ps.println(tv);
		}
		ps.close();
		String resultSetText = new String(os.toByteArray());
		ROLAPLog.logTrace("ROLAPCubes.AggregateCache", logText + resultSetText);  // print the trace
	}	
	
	public static String formatAsString(final IMember[][] members, int maxMembersPerHierToPrint)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		for (IMember[] membersPerHier : members)
		{
			int count = 0;
			for (IMember m : membersPerHier)
			{
				// The check is greater-than, so maxMembersPerHierToPrint + 1 members print before
				// the total; with a limit of 2, three members appear. Every member is followed by
				// a comma.
				if (count > maxMembersPerHierToPrint)
				{
					ps.print("...(" + membersPerHier.length + " total members)");
					break;
				}
				ps.print(m);
				ps.print(',');
				count++;
			}
			ps.println();
		}
		ps.close();
		String text = new String(os.toByteArray());		
		return text;
	}	
	
	/**
	 * Only the hierarchy at hierIndex is copied, taking members from startMemberIndex up to but
	 * not including endMemberIndex; the other rows share the caller's arrays, so changing them
	 * changes the source.
	 */
	public static IMember[][] createMemberArraySubset(final IMember[][] members, int hierIndex, int startMemberIndex, int endMemberIndex)
	{
		IMember[][] newMembers = new IMember[members.length][];
		
		for (int i = 0; i < members.length; i++)
		{
			if (i == hierIndex)
			{				
				int length = endMemberIndex-startMemberIndex;
				newMembers[i] = new IMember[length];
				System.arraycopy(members[i], startMemberIndex, newMembers[i], 0, length);
			}	
			else
			{
				newMembers[i] = members[i];
			}
		}
		return newMembers;
	}	
		
	/**
	 * Simple convenience to find and return the members that represent the Measures.
	 * @param set
	 * @return IMember[] of the measures dimension, or null if the set has none
	 */
	public static IMember[] getMeasures(final ISet set)
	{
		IMember[] measures = null;
		for ( IDimension d : set.getDimensions() )
		{
			if ( d.isMeasuresDimension() )
			{
				measures = set.getMembers(d);
				break;
			}
		}
		
		return measures;
	}

	/**
	 * Create array of iterators from a list of tuple values.
	 * @param List<tuplevalue> sourceTupleValues
	 * @param int numIterators - number of iterators to return
	 * @return array of iterators 
	 */
	public static Iterator<TupleValue>[] createIterators(final List<TupleValue> sourceTupleValues, int numIterators)
	{
		// Capping the count at the list size stops an iterator from getting no tuples; the floor
		// of one keeps an empty list returning one empty iterator instead of a zero-length array.
		numIterators = Math.min(numIterators, sourceTupleValues.size()); // do not create iterators with no data
		numIterators = Math.max(1, numIterators); // always need at least one
		Iterator<TupleValue>[] sourceIterators = (Iterator<TupleValue>[])new Iterator[numIterators];
		
		// Integer division leaves the remainder to the last iterator: 10 tuples over 3 iterators
		// give ranges of 3, 3 and 4.
		int tuplesPerIterator = sourceTupleValues.size() / sourceIterators.length;
		
		int startTupleIndex = 0;
		for (int i = 0; i < sourceIterators.length; i++)
		{
			int endTupleIndex = startTupleIndex + tuplesPerIterator;

			// make sure last iterator gets all remaining tuples
			if ((i+1) == sourceIterators.length)
			{
				endTupleIndex = sourceTupleValues.size();
			}
			
			// CompactTupleValueList has its own ranged iterator and does not go through subList. A
			// subList view is only valid while the source list is not changed structurally.
			if (sourceTupleValues instanceof CompactTupleValueList)
			{
				sourceIterators[i] = ((CompactTupleValueList)sourceTupleValues).iterator(null, startTupleIndex, endTupleIndex);
			}
			else
			{
				List<TupleValue> taskAggregateTuples = sourceTupleValues.subList(startTupleIndex, endTupleIndex);
				sourceIterators[i] = taskAggregateTuples.iterator();
			}					
			
			startTupleIndex += tuplesPerIterator;
		}

		return sourceIterators;
	}		
	
	/**
	 * Get iterators over aggregate tuple values from specified aggregate based on specified members
	 * @param aggregateCache - for dataplan fetch call
	 * @param aggregate - definition of the aggregate
	 * @param aggregateMembers - members to fetch from aggregate
	 * @param metrics - captures aggregate usage metrics
	 * @return List of iterators over the TupleValues pulled from the aggregate
	 */
	public static List<Iterator<TupleValue>> fetchAggregateValueIterators(
			 final IBlockTupleStorage aggregateCache,
			 final AggregateDefinition aggregate,					
			 final IMember[][] aggregateMembers,
			 final AggregateCalculationMetrics metrics) throws InterpreterException
	{
		final String aggregateName = aggregate.getName();
		long aggregateQueryStartTime = System.currentTimeMillis();
		CrossJoinedSet setToFetch = BlockTupleStorageUtil.createCjsFromMemberSelections(aggregateMembers, null, true);
		List<Iterator<TupleValue>> aggregateTupleIterators = new ArrayList<Iterator<TupleValue>>();
		
		// Whatever the storage cannot satisfy comes back as fetchResult; a non-empty remainder set
		// means the aggregate does not cover the request.
		BlockTupleStorageFetchResult fetchResult = aggregateCache.getTupleValues(setToFetch, aggregateName, aggregateTupleIterators);				
		
		ISet outputSet = fetchResult.createSet();
		if (outputSet.size() != 0) // cells left over that the aggregate could not supply
		{
			 // The cube name is read from the first hierarchy of the remainder, which the non-zero
			 // size check above makes available.
			 XQERuntimeException e = new AggregateCellsNotFoundException(XQEMessageKeys.EXE_AggregateDidNotSolveEntireQuery,
					          	 UniqueNameGenerator.createUniqueName(aggregateName),
					          	 outputSet.getHierarchies()[0].getDimension().getCube().getUniqueName());
			throw (e);
		}
		long endQueryFetchTime = System.currentTimeMillis();
		metrics.setAggregateFetchTime(endQueryFetchTime - aggregateQueryStartTime);
		if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.INFO))
		{
			NumberFormat nf = NumberFormat.getInstance();
			ROLAPLog.log("ROLAPCubes.AggregateCache", "Created "  + nf.format(aggregateTupleIterators.size()) + " aggregate tuple iterators in " + nf.format(metrics.getAggregateFetchTime()) + "ms.");
		}
		return aggregateTupleIterators;
	}
	
	
	/**
	 * Get aggregate tuple values from specified aggregate based on specified members
	 * @param aggregateCache - for dataplan fetch call
	 * @param aggregate - definition of the aggregate
	 * @param aggregateMembers - members to fetch from aggregate
	 * @param metrics - captures aggregate usage metrics
	 * @return List of TupleValues pulled from the aggregate
	 */
	public static List<TupleValue> fetchAggregateValues(
			 final IBlockTupleStorage aggregateCache,
			 final AggregateDefinition aggregate,					
			 final IMember[][] aggregateMembers,
			 final AggregateCalculationMetrics metrics) throws InterpreterException
	{
		final String aggregateName = aggregate.getName();
		long aggregateQueryStartTime = System.currentTimeMillis();
		// This sizes the list ahead of the fetch; the estimate only sets capacity and never limits
		// the fetch.
		int estimatedCells = estimateNumberOfCellsFetchedFromAggregate(aggregate, aggregateMembers);
		CrossJoinedSet setToFetch = BlockTupleStorageUtil.createCjsFromMemberSelections(aggregateMembers, null, true);
		List<TupleValue> aggregateTuples = new ArrayList<TupleValue>(calcListSize(estimatedCells));				
		BlockTupleStorageFetchResult fetchResult = aggregateCache.getTupleValues(setToFetch, aggregateTuples, aggregateName);				
		ISet outputSet = fetchResult.createSet();
		if (outputSet.size() != 0) // cells left over that the aggregate could not supply
		{
			 XQERuntimeException e = new AggregateCellsNotFoundException(XQEMessageKeys.EXE_AggregateDidNotSolveEntireQuery,
					          	 UniqueNameGenerator.createUniqueName(aggregateName),
					          	 outputSet.getHierarchies()[0].getDimension().getCube().getUniqueName());
			throw (e);
		}
		
		long endQueryFetchTime = System.currentTimeMillis();
		metrics.setAggregateFetchTime(endQueryFetchTime - aggregateQueryStartTime);
		if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.INFO))
		{
			NumberFormat nf = NumberFormat.getInstance();
			ROLAPLog.log("ROLAPCubes.AggregateCache", "Fetched "  + nf.format(aggregateTuples.size()) + " tuples in " + nf.format(metrics.getAggregateFetchTime()) + "ms. ");
		}
		return aggregateTuples;
	}	
	
	
	/**
	 * Example: 1,000,000 cells, with 10 of 100 members on one hierarchy and 2 of 4 measures, give
	 * 1,000,000 x 0.1 x 0.5 = 50,000. Every hierarchy must have at least one member, because the
	 * first member is read. The level cardinality of that first member is used even when members
	 * span several levels.
	 */
	public static int estimateNumberOfCellsFetchedFromAggregate(AggregateDefinition aggregate, IMember[][] aggregateMembers)
	{
		/* The estimate is the aggregate's cell count multiplied, for each hierarchy, by the fraction
		 * of the possible members that were requested.  The possible member count is taken from the
		 * level of the first requested member, or from the aggregate's measures for the measures dimension.
		 */
		double estimatedCellsFromAggregate = aggregate.getCellCount(); 
		for (IMember[] hierMembers : aggregateMembers)
		{
			double possibleMembers = hierMembers[0].getLevel().getCardinality();
			if (hierMembers[0].getDimension().isMeasuresDimension())
			{
				possibleMembers = aggregate.getMeasures().length;
			}
			double pctOfMembersAccessedInHier = ((double)hierMembers.length / possibleMembers);
			estimatedCellsFromAggregate *= pctOfMembersAccessedInHier;
		}
				
		// The cast truncates, and values above Integer.MAX_VALUE clamp to it.
		return (int)estimatedCellsFromAggregate;
	}	
		
	private static int calcListSize(int estimatedNumberOfAggregateCells)
	{
		// Above half of Integer.MAX_VALUE the estimate is used without padding. This keeps the 10%
		// increase from going past int range.
		if (estimatedNumberOfAggregateCells > (Integer.MAX_VALUE/2))
		{
			return estimatedNumberOfAggregateCells;
		}
		return (int)(estimatedNumberOfAggregateCells * INCREASE_10_PCT);
	}

	
	/** 
	 * Condense the List down to an array of Iterator<TupleValue>.
	 * 
	 * @param tvIterList 
	 * @return array of Iterator<TupleValue>
	 */
	public static Iterator<TupleValue>[] wrapIteratorsForAggregateCache(List<Iterator<TupleValue>> tvIterList)
	{
		// always return an array holding at least one iterator
		if (tvIterList.size() == 0)
		{
			// The caller's list is left alone; a new list is made to hold the empty iterator.
			tvIterList = new ArrayList<Iterator<TupleValue>>();
			List<TupleValue> emptyList = Collections.emptyList();
			tvIterList.add(emptyList.iterator());
		}
		// Make iterators array
		Iterator<TupleValue>[] tvIters = new Iterator[tvIterList.size()]; 		
		// The array is already the right size, so toArray fills it and returns it.
		return tvIterList.toArray(tvIters);
	}	
}
