/*
 * Implements the MDX Generate function for the interpreter, evaluated over blocks of cell
 * combinations. execute casts the first argument to a set block and evaluates the second argument
 * against it. It then picks set or string mode from the first value the second argument yields.
 * For each combination from the BlockIterator, generate builds either the union of one set per
 * tuple or a concatenated string. The optional third argument is read once as the ALL keyword in
 * set mode, or per combination as a delimiter in string mode. Empty cells get a default built from
 * the value block's default, or an empty set or empty string.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.util.monitor.ResourceMonitor;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.TreeSet;

public class Generate implements Function
{
	private static final String GENERATE_FUNCTION_NAME = "Generate";
	/**
	 * Modes returned by getFunctionMode: set mode unions sets, string mode concatenates strings.
	 */
	private static final int SET_SYNTAX = 1;
	private static final int STRING_SYNTAX = 2;
	/**
	 * Matched in any letter case; accepted as the third argument only in set mode and rejected as
	 * a delimiter in string mode.
	 */
	private static final String ALL_STR = "ALL";
	private static final String STRING_STR = "String";

    public Class<?> getSubjectType()
    {
		return null;
	}

    public Class<?>[][] getArguments()
    {
		// Declared signatures; the second argument may still evaluate to scalar values, which
		// execute detects at run time.
		return new Class[][] { { Set.class, Set.class },
				{ Set.class, Set.class, String.class } };
	}

    public int getMaxNumberOfArguments()
    {
		return Integer.MAX_VALUE;
	}
	
    public Class<?> getReturnType()
    {
		return Set.class;
	}
	
    public String getName()
    {
		return GENERATE_FUNCTION_NAME;
	}
	
	public Object execute( Object subject, ParameterFetcher parameterFetcher )
	throws InterpreterException
	{
		// Fewer than two arguments is rejected with X01517, which reports the required count as ">
		// 1".
		if(parameterFetcher.getParameterCount() < 2 )
		{
			throw new InterpreterException("X01517",new String[] { "> 1", getName() });
		}
		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
		Block setBlock = (Block)parameterFetcher.getParameter(0);
		setBlock = Caster.cast(setBlock,Set.class, interpreterContext);
		// The second argument is evaluated in the context of the set block. Its result per
		// combination is either a single object or a TreeSet of Cells whose ordinals index tuples,
		// and generate handles both.
		Block valueBlock =
			new Block( interpreterContext,
					setBlock, 
					parameterFetcher, 
					1, 
					false, 
					true, 
					setBlock.isConstant() );

		Object firstObj = valueBlock.first();
		
		// The mode is fixed once for the whole call from the first value, so every combination
		// uses the same mode.
		int mode = getFunctionMode(firstObj, parameterFetcher);
		String delimiterStrParam = null;
		boolean allParam = false;
		Block[] childBlocks = null;
		if ( parameterFetcher.getParameterCount() > 2)
		{
			//the ALL keyword is read from the first object of the third parameter
			Block delimiterBlock = (Block)parameterFetcher.getParameter(2);
			// In set mode the third argument is only the ALL flag, read once from its first value,
			// and it stays out of the iteration; getALLParameter throws for anything but ALL.
			if (mode == SET_SYNTAX)
			{
				allParam = getALLParameter(delimiterBlock.first());
				childBlocks = new Block[]
				                        { setBlock, valueBlock };
			}
			else
			{
				// In string mode the delimiter is evaluated and joined to the iteration, so each
				// combination can carry its own delimiter.
				delimiterBlock.getValues(interpreterContext);
				childBlocks = new Block[]
				                        { setBlock, valueBlock, delimiterBlock };
			}
		}
		else
		{
			childBlocks = new Block[]
			                        { setBlock, valueBlock };
		}

		Block retBlock =  new Block(interpreterContext,childBlocks);
		BlockIterator blockIter = new BlockIterator(childBlocks, true);
		while ( blockIter.hasNext() )
		{
			Object[] blockObj = (Object[])blockIter.next();	    	
			Set param1 = (Set)blockObj[0];
			Object param2 = blockObj[1];
			// Only string mode adds a third child block, so a three-element row carries a
			// delimiter, which getDelimiterString validates.
			if (blockObj.length > 2)
			{
				delimiterStrParam = getDelimiterString(blockObj[2]);
			}
			retBlock.add(blockIter,generate(param1,param2,mode,allParam,delimiterStrParam,interpreterContext));				
		}
		// At this point delimiterStrParam holds the delimiter of the last row iterated, or null
		// when there is no third argument.
		if ( retBlock.hasEmptyCells() )
		{
			if ( valueBlock.getDefaultValue() != null )
			{
				// The default is generated from the first set of the set block and the value
				// block's default value.
				retBlock.setDefaultValue(generate((Set)setBlock.first(),
						valueBlock.getDefaultValue(),
						mode,
						allParam,
						delimiterStrParam,
						interpreterContext));
			}
			else
			{
				// With no default, empty cells get the same empty result that generate returns for
				// empty input in this mode.
				if ( mode == STRING_SYNTAX)
				{
					Value emptyStr = DataValueFactory.createStringValue();
					emptyStr.set("");
					retBlock.setDefaultValue(emptyStr);
				}
				else
				{
					retBlock.setDefaultValue(new Set( new Tuple[] {} ));
				}
			}
		}
		retBlock.removeInvalidTuples();
		return retBlock;
	}

	/**
	 * Computes one result for a set and the evaluated second argument. In set mode it unions one
	 * set per tuple, passing allParam to Set.union; in string mode it concatenates one string per
	 * tuple whose members are all non-null, joined by the delimiter when given. Invalid scalar
	 * input yields TextValue.ERROR_VALUE rather than an exception.
	 */
	private Object generate(Set setParam, Object param2,int mode,boolean allParam, String delimiterStrParam,InterpreterContext interpreterContext) 
	throws InterpreterException
	{				
		// An empty set or a missing value gives an empty string or an empty set, depending on the
		// mode.
		if (setParam.isEmpty() || param2 == null)
		{
			if ( mode == STRING_SYNTAX )
			{
				Value emptyStr = DataValueFactory.createStringValue();
				emptyStr.set("");
				return emptyStr;
			}else
			{
				return new Set(new Tuple[] {});
			}
		}
		else
		{
			Set[] setsToUnion = null;
			StringBuilder genString = new StringBuilder();
			
				// A single object applies the same value to every tuple of the set.
				if ( ! (param2 instanceof TreeSet) )
				{
					if (mode == SET_SYNTAX)
					{
						Set param2Set = (Set)Caster.cast(param2,Set.class);
						if (param2Set.isEmpty())
						{
							return new Set(new Tuple[] {});
						}
						// Checks the tuple count against the query's crossjoin size limit before
						// the union array is allocated.
						ResourceMonitor.checkMaxSetSize(setParam.size(),interpreterContext.getQueryContext(),XQEMessageKeys.MDX_MaxCrossjoinSize);
						// Example: a set of 3 tuples and a value set {a} give three copies of {a}
						// to union.
						setsToUnion = new Set[(int) setParam.size()];	
						for (int i = 0; i < (int) setParam.size(); i++)
						{							
							setsToUnion[i]=param2Set;
						}
					}
					else
					{
						// In string mode the single value must be a non-null Value; otherwise the
						// whole result is an error value.
						if (!(param2 instanceof Value))
						{
							return TextValue.ERROR_VALUE;
						}
						Value v = (Value) param2;					
						if (v.isNull()) 
						{ 
							return TextValue.ERROR_VALUE;							
						}
						
						ResourceMonitor.checkMaxSetSize(setParam.size(),interpreterContext.getQueryContext(),XQEMessageKeys.MDX_MaxCrossjoinSize);
						
						for (int i = 0; i < (int) setParam.size(); i++)
						{
							Tuple currTuple = (Tuple) setParam.getTuple(i);		
							// Tuples with a null member contribute nothing. Example: 3 tuples, one
							// with a null member, with value "x" and delimiter "," give "x,x".
							if (!currTuple.containsNullMember())
							{								
								// The delimiter goes before every piece but the first. Because the
								// check uses the builder length, no delimiter is added after an
								// empty first piece.
								if (delimiterStrParam != null
										 && genString.length() != 0)
								{
									genString.append(delimiterStrParam);
								}			
								genString.append(v.getString());								
							}
						}					
					}
				}
				else 
				{	
					// Each Cell's ordinal is used as the index of its tuple in setParam.
					TreeSet<Cell> param2Values = (TreeSet<Cell>)param2;					
					int setIdx = 0; 
					
					if (mode == SET_SYNTAX)
					{
						// Sized by the number of cells, not the number of tuples; each cell value
						// is cast to a Set below.
						setsToUnion = new Set[param2Values.size()];	
					}
					
					Iterator<Cell> valuesIter = param2Values.iterator();
					while (valuesIter.hasNext())
					{				
						Cell c = valuesIter.next();																		
						
						Object param2Value = c.getObjectValue();
						
						if (mode == SET_SYNTAX)
						{
							param2Value = (Set)Caster.cast(param2Value,Set.class);
							setsToUnion[setIdx++] = (Set)param2Value;
						}
						else
						{
							if (param2Value instanceof Value)
							{								
								Value v = (Value)param2Value;
								// A null value in any cell turns the whole string result into an
								// error value.
								if (v.isNull()) 
								{ 
									return TextValue.ERROR_VALUE;							
								}										
								
								long setOrd = c.getOrdinal();
								Tuple currTuple = (Tuple) setParam.getTuple(setOrd);					
								if (currTuple.containsNullMember() )
								{									
									continue;
								}
								
								if (delimiterStrParam != null
										 && genString.length() != 0)
								{
									genString.append(delimiterStrParam);
								}
								
								genString.append(v.getString());								
							}
							else if (param2Value instanceof String 
									|| param2Value instanceof Boolean)
							{							
								// String and Boolean values are appended in text form, following
								// the same null-member and delimiter rules as Values.
								long setOrd = c.getOrdinal();
								Tuple currTuple = (Tuple) setParam.getTuple(setOrd);					
								if (currTuple.containsNullMember())
								{									
									continue;
								}
								
								if (delimiterStrParam != null
										 && genString.length() != 0)
								{
									genString.append(delimiterStrParam);
								}
								genString.append(param2Value);
							}
							else
							{
								// Any other value type makes the whole result an error value.
								return TextValue.ERROR_VALUE;
							}									
						}
					}
				}
			if (mode == SET_SYNTAX)
			{
				Set unionSet = Set.union(setsToUnion,allParam);				
				return unionSet;
			}
			else 
			{	
				Value v = DataValueFactory.createStringValue();				
				v.set(genString.toString());		
				return v;
			}
		}
	}

	/**
	 * Chooses the mode from the first value of the second argument: a Value, Number, String,
	 * Boolean or Timestamp means string mode, and anything else means set mode. For a TreeSet of
	 * cells, the first cell's object value is the one tested.
	 */
	private int getFunctionMode(Object param2,ParameterFetcher parameterFetcher )
	throws InterpreterException
	{				

		Object firstObj = param2;
		
		if(param2 != null)
		{
			if ( param2 instanceof TreeSet)
			{
				if (!((TreeSet<Cell>)param2).isEmpty())
				{
					firstObj = ((TreeSet<Cell>)param2).first().getObjectValue();
				}
				else
				{
					firstObj = null;
				}
			}
		}

		// With no usable first value, the parameter block itself is probed. A null first value
		// there also gives string mode, because set mode needs a non-null, non-scalar value.
		if (firstObj == null )
		{
			Block setOrStrParam = (Block)parameterFetcher.getParameter( 1 );
			if (!(setOrStrParam.first() instanceof Value) && 
					setOrStrParam.first() != null &&
					!(setOrStrParam.first() instanceof Number) && 
					!(setOrStrParam.first() instanceof String)&& 
					!(setOrStrParam.first() instanceof Boolean)&& 
					!(setOrStrParam.first() instanceof Timestamp))
			{
				return SET_SYNTAX;						
			}
			else
			{
				return STRING_SYNTAX;
			}
		}
		else if (firstObj instanceof Value ||
				firstObj instanceof Number ||
				firstObj instanceof String ||
				firstObj instanceof Boolean ||
				firstObj instanceof Timestamp )
		{
			return STRING_SYNTAX;
		}
		else
		{
			return SET_SYNTAX;
		}					
	}
	
	/**
	 * Turns the third argument into a delimiter: a Value gives its string and a String is used as
	 * it is. ALL in any letter case throws X01490, and the message names the string form of the
	 * function.
	 */
	private String getDelimiterString(Object delimiterStrParam)
	throws InterpreterException
	{
		if ( delimiterStrParam instanceof String &&
				((String)delimiterStrParam).equalsIgnoreCase(ALL_STR) )
		{
			throw new InterpreterException("X01490",new String[] {delimiterStrParam.toString(),getName(),STRING_STR});
		}
		else
		{
			if ( (delimiterStrParam instanceof Value) )
			{
				String delimiterString = ((Value)delimiterStrParam).getString();
				if ( delimiterString.equalsIgnoreCase(ALL_STR) )
				{
					throw new InterpreterException("X01490",new String[] {delimiterString,getName(),STRING_STR});
				}
				return delimiterString;
			}
			// Other types are cast to String; null passes through and means no delimiter in
			// generate.
			return (String)delimiterStrParam;
		}
	}
	
	/**
	 * Returns true for ALL given as a String or a Value in any letter case and throws X01478 for
	 * every other input, so it never returns false.
	 */
	private boolean getALLParameter(Object allReservedWord) throws InterpreterException
	{
        boolean all = false;
		if ( allReservedWord instanceof String &&
				((String)allReservedWord).equalsIgnoreCase(ALL_STR) )
		{
			all = true;
		}
		else if (allReservedWord instanceof String)
		{
			throw new InterpreterException( "X01478", new String[] { allReservedWord.toString() } );
		}
		else if (allReservedWord instanceof Value)
		{
			String allReservedWordString = ((Value)allReservedWord).getString();
			if (!allReservedWordString.equalsIgnoreCase(ALL_STR))
			{
				throw new InterpreterException( "X01478", new String[] { allReservedWordString.toString() } );
			}
			all = true;
		}
		else
		{
			throw new InterpreterException( "X01478", new String[] { allReservedWord.getClass().getSimpleName() } );
		}
		return all;
	}	
}
