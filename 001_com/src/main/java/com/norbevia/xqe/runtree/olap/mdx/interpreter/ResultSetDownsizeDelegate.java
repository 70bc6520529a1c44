/*
 * Shrinks a result set's axes so that they keep only tuples whose cells are non-empty, and leaves
 * the cells themselves alone. Tuple values gathered through the inherited addTupleValue become one
 * set of non-empty tuples. rebuildAxesList then rebuilds each flagged axis by recursing through
 * union and cross-join tuple lists, and calls resetQuerySet on the result set afterwards. Inside a
 * cross join, consecutive children without measures or calculated members are grouped,
 * cross-joined and refiltered against the non-empty set. Statistics go to a trace logger, and
 * interpreter exceptions are rethrown as XQERuntimeException.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.CrossJoinTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.UnionTupleList;
import com.norbevia.xqe.runtree.olap.mdx.util.CompareNumbers;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ResultSetDownsizeDelegate extends ResultSetGenericDelegate
{
	/**
	 * One flag per axis position in resultSet.getAxes(); the array must be at least as long as the
	 * axes array, or the loop in rebuildAxesList indexes past its end.
	 */
	private boolean[] axesForNonEmpty;
	private static XQELogger statsLogger = XQELog.getLogger(ServiceEnumeration.XQE,
			"XQE", "QueryStrategyStatistics", LogLevel.TRACE);
	private static final String NEWLINE = System.getProperty("line.separator");
	
	// constructor
	public ResultSetDownsizeDelegate(AbstractResultSet rs, boolean[] downsizeAxes)
	{
		super(rs);
		axesForNonEmpty = downsizeAxes;
	}

	// override methods
	@Override
	public void rebuildCellList() 
	{	
		// do nothing
	}
	
	/**
	 * Replaces each flagged axis with a rebuilt Set, in place in the array returned by getAxes,
	 * then resets the query set; unflagged axes are kept unchanged.
	 */
	@Override
	public void rebuildAxesList() throws InterpreterException 
	{
		// reduce axes size by removing empty tuples
		int size = tupleValues.size();
		Tuple[] tuples = new Tuple[size];
		
		for (int i = 0; i < size; i++)
		{
			tuples[i] = tupleValues.get(i).getTuple();
		}
		
		if (statsLogger.isOn(LogLevel.TRACE))
		{
			StringBuilder strBuffer = new StringBuilder(NEWLINE);
			strBuffer.append("Number of NON EMPTY tuples: ").append(tupleValues.size()).append(NEWLINE);
			statsLogger.log(strBuffer.toString());	
		}
		
		ISet[] axes = resultSet.getAxes();
		Set nonEmptySet = new Set(tuples);
		
		try {
			for (int i = 0; i < axes.length; i++)
			{
				if (axesForNonEmpty[i])
				{
					// With no tuple values there is nothing to match against, so each flagged axis
					// simply becomes an empty Set without recursion.
					if (size == 0)
					{
						axes[i] = new Set();
					}
					else
					{	
						if (statsLogger.isOn(LogLevel.TRACE))
						{
							StringBuilder strBuffer = new StringBuilder(NEWLINE);
							strBuffer.append("Reducing the ResultSet size by removing empty tuples: true").append(NEWLINE);
							strBuffer.append("..  ResultSet axis [").append(i).append("] size: ")
							.append(((Set)axes[i]).noOverflowSize().toString());
							statsLogger.log(strBuffer.toString());	
						}

						// The cast assumes every flagged axis is a Set, because rebuildAxis needs
						// its tuple list.
						axes[i] = new Set(rebuildAxis(nonEmptySet, (Set)axes[i]));
						
						long currentSize = axes[i].size();
						
						if (statsLogger.isOn(LogLevel.TRACE))
						{
							StringBuilder strBuffer = new StringBuilder(NEWLINE);
							strBuffer.append("... ResultSet axis [").append(i).append("] new size: ").append(currentSize).append(NEWLINE);
							statsLogger.log(strBuffer.toString());	
						}
					}
				}
			}
			// Reached only when every flagged axis was rebuilt without an exception.
			resultSet.resetQuerySet();
		} catch (InterpreterRuntimeException e) {
			// Only a fixed message is passed on; the caught exception is not attached.
			throw new XQERuntimeException(  XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
					"Runtime exception while removing empty tuples in the result set."); 
		}
		catch (InterpreterException e) {
			throw new XQERuntimeException(  XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
					"Exception while removing empty tuples in the result set."); 
		} finally
		{
			// Runs even when an exception was thrown, and logs without checking the trace level
			// first.
			if (size == 0)
			{
				StringBuilder strBuffer = new StringBuilder(NEWLINE);
				strBuffer.append("Resultset(tupleValues) is empty. ").append(NEWLINE);
				statsLogger.log(strBuffer.toString());	
			}
		}
		
		if (statsLogger.isOn(LogLevel.TRACE))
		{
			StringBuilder strBuffer = new StringBuilder(NEWLINE);
			strBuffer.append("New ResultSet size: ").append(resultSet.size()).append(NEWLINE);
			statsLogger.log(strBuffer.toString());
		}
	}

	
	/**
	 * Rebuilds an axis tuple list (and its children) so that it keeps
	 * the tuples found in the given non-empty set
	 * @param nonEmptySet - a set of non-empty tuples from cell set
	 * @param set - an axis to check for empty tuples
	 * @return - tuple list with non-empty tuples 
	 * @throws InterpreterException - if rebuilding the axis fails
	 */
	
	private ITupleList rebuildAxis(Set nonEmptySet, Set set) throws InterpreterException
	{
		// Lists that are neither unions nor cross joins are returned unchanged, so the recursion
		// ends at these leaves.
		ITupleList tupleList = set.getTupleList();
		
		if (tupleList instanceof UnionTupleList)
		{
			ITupleList[] childTupleLists = ((UnionTupleList)tupleList).getChildTupleLists();
			ArrayList<ITupleList> unionList = new ArrayList<ITupleList>();
			
			for (int i = 0; i < childTupleLists.length; i++)
			{
				ITupleList tl = rebuildAxis(nonEmptySet, new Set(childTupleLists[i]));

				if(tl != null)
					unionList.add(tl);
			}
			// If a union has no children, the result is an empty simple tuple list, never an empty
			// union.
			if (unionList.isEmpty())
				return SimpleTupleList.construct(new Tuple[]{});

			return UnionTupleList.construct(unionList); 
		}
		else if (tupleList instanceof CrossJoinTupleList)
		{
			ITupleList[] childTupleLists = ((CrossJoinTupleList)tupleList).getChildTupleLists();
			ArrayList<ITupleList> cjTupleLists = new ArrayList<ITupleList>();
			ArrayList<ITupleList> subCjTupleLists = new ArrayList<ITupleList>();
		
			// create cross joins of the remaining tuple lists
			for (int i = 0; i < childTupleLists.length; i++)
			{
				// remove empty tuples from child tuple lists before 
				// adding them to a new cross join
				ITupleList nonEmptyTl = rebuildAxis(nonEmptySet, new Set(childTupleLists[i]));

				// The rebuilt child is written back into the child array, so the grouping below
				// sees the reduced list.
				if (nonEmptyTl != null)
					childTupleLists[i] = nonEmptyTl;
				
				// group consecutive lists without measures or calculated members
				if (!childTupleLists[i].containsCalculatedMembers() && 
						!childTupleLists[i].containsMeasures())
				{
					// Example: for children A, B (measures), C and D, group [A] is refiltered
					// before B is added, and group [C, D] is cross-joined and refiltered after the
					// loop.
					subCjTupleLists.add(childTupleLists[i]);
				}
				else
				{
					if (subCjTupleLists.size() > 0)
					{
						Set nonEmptyTuples = retainNonEmptyTuplesInTupleLists(nonEmptySet, subCjTupleLists);

						// Null means refiltering was not possible or would remove nothing, so the
						// group's lists are kept one by one.
						if (nonEmptyTuples != null)
							cjTupleLists.add(nonEmptyTuples.tupleList);
						else
							cjTupleLists.addAll(subCjTupleLists);
					}

					cjTupleLists.add(childTupleLists[i]);
					subCjTupleLists.clear();
				}
			}
			
			// Flushes a group that runs to the end of the children and so was never closed by a
			// measure or calculated child.
			if (subCjTupleLists.size() > 0)
			{
				Set nonEmptyTuples = retainNonEmptyTuplesInTupleLists(nonEmptySet, subCjTupleLists);
				
				if (nonEmptyTuples != null)
					cjTupleLists.add(nonEmptyTuples.tupleList);
				else
					cjTupleLists.addAll(subCjTupleLists);
			}

			return CrossJoinTupleList.construct(cjTupleLists);
		}

		return tupleList;
	}
	
	/**
	 * Returns null if any hierarchy in the group belongs to the measures dimension, or if
	 * filtering would not shrink the list. Otherwise it returns a Set of tuples projected onto the
	 * group's hierarchies.
	 */
	private Set retainNonEmptyTuplesInTupleLists(Set nonEmptySet, List<ITupleList> tupleLists)
	{
		// check is it possible to refilter the tuple list
		List<IHierarchy> tlHierarchies = new ArrayList<IHierarchy>();

		for (int x = 0; x < tupleLists.size(); x++)
		{
			IHierarchy[] hiers = new Set(tupleLists.get(x)).getHierarchies();

			for (int i = 0; i < hiers.length; i++)
			{
				if (hiers[i].getDimension().isMeasuresDimension())
					return null;

				if (!tlHierarchies.contains(hiers[i]))
					tlHierarchies.add(hiers[i]);
			}
		}
		
		// Create the tuple list out of which the non empty tuples should be exported
		ITupleList tupleList = null;
		
		if (tupleLists.size() > 1)
			tupleList = CrossJoinTupleList.construct(tupleLists);
		else
			tupleList = tupleLists.get(0);
		
		// Shortcut: if a non-empty list has exactly as many tuples as the non-empty set, no
		// filtering is attempted.
		if (tupleList.size() > 0 && nonEmptySet.size() == tupleList.size())
			return null;
		
		// Keyed by position in tupleList, so values come out in axis order and duplicate
		// projections collapse. Example: non-empty tuples (a1, m1) and (a1, m2) both project to
		// a1, which is found at index 0, so the map keeps one entry.
		TreeMap<Number, Tuple> indexTupleMap = new TreeMap<Number, Tuple>(new CompareNumbers());
		ArrayList<ITuple> nonEmptyTuples =  new ArrayList<ITuple>();
		ITupleIterator iti = nonEmptySet.tupleList.iterator();			
		int hierarchiesSize = tlHierarchies.size();
		int[] hierarchyIndexes = new int[hierarchiesSize];
		
		for (int i = 0; i < hierarchiesSize; i++)
		{
			// Locates each group hierarchy inside the non-empty tuples, so members can be read by
			// position.
			hierarchyIndexes[i] = nonEmptySet.getHierarchyIndex(tlHierarchies.get(i));
		}
		
		while (iti.hasNext())
		{
			ITuple tuple = iti.next();
			IMember[] members = new IMember[hierarchiesSize];

			for (int j = 0; j < hierarchiesSize; j++)
			{
				members[j] = tuple.getMember(hierarchyIndexes[j]);
			}

			List<Number> indexes = tupleList.find(members, false);

			Tuple t = new Tuple(members);

			for (Number index: indexes)
			{
				indexTupleMap.put(index, t);
			}
		}

		if (!indexTupleMap.isEmpty()) nonEmptyTuples.addAll(indexTupleMap.values());
		
		// If every position of a non-empty list was matched, nothing would be removed, so null
		// tells the caller to keep the originals.
		if (tupleList.size() > 0 && nonEmptyTuples.size() >= tupleList.size())
			return null;
		
		return new Set(nonEmptyTuples.toArray(new Tuple[nonEmptyTuples.size()]));
	}
}
