/*
 * Computes an MDX rank. For each combination of a tuple, a set and an optional numeric expression,
 * execute finds the tuple's 1-based position in the set and collects the results in a Block.
 * Without the expression, rank looks the tuple up in the set's ordinal map. With it, rank walks
 * the expression's cells and gives a running rank to every set ordinal: equal values share one
 * rank, tuples with no cell share another, and errors come back as an error value. A tuple not in
 * the set yields 0, and one with a null member yields null.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class Rank implements Function
{
	private static final String RANK_FUNCTION_NAME = "Rank";
	
	public Rank()
	{
	}

	@Override
	public Class<?> getSubjectType()
	{
		return null;
	}

	@Override
	public Class<?>[][] getArguments()
	{
		return new Class<?>[][]{{String.class}};
	}

	@Override
	public int getMaxNumberOfArguments()
	{
		return Integer.MAX_VALUE;
	}

	@Override
	public Class<?> getReturnType()
	{
		return ResultSet.class;
	}

	@Override
	public String getName()
	{
		return RANK_FUNCTION_NAME;
	}

	@Override
	public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException
	{
		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

		Block tupleBlock = (Block) parameterFetcher.getParameter(0);
		// The cast makes the first parameter a Tuple, which the (Tuple) cast of blockObj[0] below
		// relies on.
		tupleBlock = Caster.cast(tupleBlock, Tuple.class, interpreterContext, getName());
		
		Block setBlock = (Block) parameterFetcher.getParameter(1);

		Block[] childBlocks = null;
		// Looking for numeric_expression
		if (parameterFetcher.getParameterCount() > 2)
		{
			// The optional third parameter is wrapped in a Block built on the set block, so its
			// result arrives as the third element of each iterated row.
			Block numExpBlock = new Block(interpreterContext, setBlock, parameterFetcher, 2, true, true);
			childBlocks = new Block[] { tupleBlock, setBlock, numExpBlock };
		}
		else
		{
			childBlocks = new Block[] { tupleBlock, setBlock };
		}

		// retBlock gets one rank per step of the combined iterator, and each result is added
		// against that iterator's current position.
		Block retBlock = new Block(interpreterContext, childBlocks);

		IBlockIterator blockIter = Block.getBlockIterator(childBlocks);
		while (blockIter.hasNext())
		{
			Object[] blockObj = (Object[]) blockIter.next();
			Tuple tupleParam = (Tuple) blockObj[0];
			Set setParam = (Set) blockObj[1];
			TreeSet<Cell> numExpParam = null;
			if (blockObj.length > 2)
			{
				// A null cell set becomes an empty one so the valued path still runs. Then every
				// ordinal falls into the trailing loop and shares rank 1 when the set is not
				// empty.
				numExpParam = (TreeSet)blockObj[2];
				if(numExpParam == null)
				{
					numExpParam = new TreeSet<Cell>();
				}
			}
		
			retBlock.add(blockIter, rank(tupleParam, setParam, numExpParam));
		}
		
		return retBlock;
	}

	private Object rank(Tuple tuple, 
						Set set, 
						TreeSet<Cell> values) throws InterpreterException
	{
		// A tuple with a null member has no rank, so null is returned and no other work is done.
		if(tuple.containsNullMember())
		{
			return null;
		}
		
		if(values != null)
		{
			// valuesToRank keeps the first rank given to each distinct value so that later equal
			// values reuse it. tupleToRank holds each tuple's answer, either a Double rank or the
			// error value.
			Map<Object, Object> valuesToRank = new HashMap<Object, Object>();
			Map<ITuple, Object> tupleToRank = new HashMap<ITuple, Object>();

			// rank goes up by one for every ordinal visited, whether it is a gap or a cell, so it
			// also advances after ties. tupleOrd is the first ordinal not yet covered.
			Double rank = new Double(1.0);
			long tupleOrd = 0;
			// The value -1.0 marks that no empty tuple has been seen yet.
			Double emptyTupleRank = new Double(-1.0);

			Iterator<Cell> valueIter = values.iterator();
			while(valueIter.hasNext())
			{
				Cell cell = valueIter.next();
				// fill in the rank for any tuples with empty value
				for(long i = tupleOrd; i < cell.getOrdinal(); i++)
				{
					// need the rank to be at the end of the current list.
					if(emptyTupleRank.doubleValue() == -1.0)
					{
						// This rank is set only once, so every tuple without a cell gets this same
						// rank.
						emptyTupleRank = rank;
					}

					ITuple emptyTuple = set.getTuple(i);
					// The check keeps an earlier rank if the same tuple shows up again at a later
					// ordinal.
					if(!tupleToRank.containsKey(emptyTuple))
					{
						tupleToRank.put(emptyTuple, emptyTupleRank);
					}
					Double currentRank = rank;
					rank++;
				}

				// determine rank for tuple with non empty value
				Object cellValue = cell.getObjectValue();
				ITuple nonEmptyTuple = set.getTuple(cell.getOrdinal());
				
				// is it a value?
				if(cellValue instanceof Double || cellValue instanceof NullObject)
				{
					// Example: a set of size 4 with cells at ordinals 1 and 3, both holding 5.0.
					// Ordinal 0 is a gap and gets rank 1. Ordinal 1 gets rank 2 and records 5.0 as
					// rank 2. Ordinal 2 is a gap and reuses rank 1. Ordinal 3 ties with 5.0, so it
					// gets rank 2.
					if(valuesToRank.containsKey(cellValue))
					{
						// does the current tuple not have a rank yet?
						if(!tupleToRank.containsKey(nonEmptyTuple))
						{
							// give the tuple the same rank as the value
							Object tieRank = valuesToRank.get(cellValue);
							tupleToRank.put(nonEmptyTuple, tieRank);
						}
					}
					else
					{
						valuesToRank.put(cellValue, rank);
						tupleToRank.put(nonEmptyTuple, rank);
					}
				}
				else if(cellValue instanceof Value)
				{
					// A Value in ERROR state ranks as the error value, and it still uses up a rank
					// position.
					if(ValueState.ERROR == ((Value)cellValue).getState())
					{
						tupleToRank.put(nonEmptyTuple, TextValue.ERROR_VALUE);
					}
					else
					{
						if(valuesToRank.containsKey(cellValue))
						{
							// does the current tuple not have a rank yet?
							if(!tupleToRank.containsKey(nonEmptyTuple))
							{
								// give the tuple the same rank as the value
								Object tieRank = valuesToRank.get(cellValue);
								tupleToRank.put(nonEmptyTuple, tieRank);
							}
						}
						else
						{
							valuesToRank.put(cellValue, rank);
							tupleToRank.put(nonEmptyTuple, rank);
						}
					}
				}
				else
				{
					tupleToRank.put(nonEmptyTuple, TextValue.ERROR_VALUE);				
				}

				Double currentRank = rank;
				rank++;
				// The next gap scan starts just past this cell's ordinal.
				tupleOrd = cell.getOrdinal() + 1;
			}

			// fill in the rank for any tuples with empty value
			for(long i = tupleOrd; i < set.size(); i++)
			{
				// need the rank to be at the end of the current list.
				if(emptyTupleRank.doubleValue() == -1.0)
				{
					emptyTupleRank = rank;
				}
			
				// Ordinals after the last cell have no value, so they take the shared empty rank.
				ITuple emptyTuple = set.getTuple(i);
				if(!tupleToRank.containsKey(emptyTuple))
				{
					tupleToRank.put(emptyTuple, emptyTupleRank);
				}
				Double currentRank = rank;
				rank++;
			}

			// A Double rank becomes a numeric value and the error marker becomes ERROR_VALUE. A
			// tuple that is not in the map, meaning it is not in the set, gets 0.
			Object retVal = tupleToRank.get(tuple);
			if(retVal != null)
			{
				if(retVal instanceof java.lang.Double)
				{
					Value v = DataValueFactory.createDoubleValue();
					v.set(((java.lang.Double)retVal).doubleValue());
					v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
					return v;
				}
				else
				{
					return TextValue.ERROR_VALUE;
				}
			}
			else
			{
				Value v = DataValueFactory.createDoubleValue();
				v.set(0);
				v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
				return v;
			}
		
		}
		else
		{		
			HashMap<Tuple, long[]> tupleToIndexes = set.getOrdinalsMap(set.getHierarchies());
			long[] rank = tupleToIndexes.get(tuple);
			if(rank != null)
			{
				Value v = DataValueFactory.createDoubleValue();
				// Ordinals start at 0, so the first position where the tuple appears in the set
				// becomes rank 1.
				v.set(rank[0] + 1);
				v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
				return v;
			}
			else
			{
				Value v = DataValueFactory.createDoubleValue();
				v.set(0);
				v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
				return v;
			}

		}
	}
}
