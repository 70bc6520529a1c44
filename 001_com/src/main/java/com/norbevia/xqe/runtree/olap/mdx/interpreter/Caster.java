/*
 * Converts MDX interpreter values between members, member arrays, tuples, tuple arrays, sets,
 * result sets and tuple values, and coerces values to int. The context-aware cast resolves
 * hierarchies and dimensions to the context set's current members and levels to security-filtered
 * members, then hands any other value to the context-free cast. That cast tries an ordered chain
 * of source/destination branches and throws InterpreterException when none matches. Block casts
 * resolve members on the block, then cast each element. isCastable, isDownCastable and castCheck
 * report whether a conversion would succeed, and getInterpreterException builds the error message
 * for failures.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.util.monitor.ResourceMonitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the casting component of the MDX Language.
 * <p>
 * This does not need to be initialized and it never needs to be instantiated.
 * </p>
 */
public final class Caster
{
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private Caster(){}

    /**
     * Casts a given MDX Expression to the requested class.
     * @param o MDX Expression to cast
     * @param destClass destination class
     * @return the casted object
     * @throws InterpreterException if the cast cannot be performed
     */
    public static Object cast(
    	Object o, 
    	Class destClass, 
    	InterpreterContext interpreterContext) throws InterpreterException
    {
    	// Passes a null function name, so a failure reported through getInterpreterException for a
    	// hierarchy or level uses message X01461 instead of X01490.
    	return cast(o, destClass, interpreterContext, null);
    }
    
    /**
     * Context-aware cast. Hierarchies, dimensions and levels need the interpreter context to find
     * their members. The function name changes only the text of the exception.
     */
    public static Object cast(
    	Object o, 
    	Class destClass, 
    	InterpreterContext interpreterContext,
    	String functionName) throws InterpreterException
    {
 		// A null input is reported through getInterpreterException with a fixed non-null function
 		// name, so the message is always X01490, and getClassAsString describes the null value as
 		// "NULL".
 		if (o == null)
 		{
 			throw getInterpreterException(o,destClass.getSimpleName(),"CMP_TYPEDIMENSION CMP_TYPEHIERARCHY");
 		}
 		else if ((o instanceof Hierarchy)
 				|| (o instanceof Dimension))
 		{
 	        Dimension dim;
 	        // A hierarchy is replaced by its dimension, so both kinds of source look up current
 	        // members the same way.
 	        if (o instanceof Hierarchy)
 	        {
 	        	dim = (Dimension)((Hierarchy)o).getDimension();
 	        }
 	        else
 	        {
 	        	dim = (Dimension)o;
 	        	
 	        }
 	        
	        // The current members come from the context set for this dimension. For the IMember[]
	        // destination the array is returned as is, so a null from getMembers reaches the
	        // caller unchanged.
	        IMember[] currentMembers = interpreterContext.getContextSet().getMembers(dim);
	
	        if (destClass == IMember[].class) {
	        	return currentMembers;
	        	
	        } 
	        else if (destClass == Tuple[].class) 
	        {
	            // A null or empty member array yields null, not an empty tuple array, so callers
	            // of this cast must handle null.
	            if (currentMembers != null && currentMembers.length > 0)
	            {
		            Tuple[] tuples = Tuple.createTuplePerMember(currentMembers);
		            for (int i = 0; i < tuples.length; i++)
		            {
		            	// Each tuple records the dimension as a current-member dimension, in the
		            	// same way as the Level branch below.
		            	tuples[i].addCurrentMemberDimension(dim);
		            }
		           return tuples;
	            }
	            else
	            {
	            	return null;
	            }
	        } 
	        else if (destClass == Set.class) 
	        {
	        	return new Set(Tuple.createTupleList(currentMembers));
	        } 
	        else if (destClass == Set[].class) 
	        {
	        	// The Set[] destination wraps exactly one set, built in the same way as the Set
	        	// destination above.
	        	Set[] resultSets = new Set[1];
	        	resultSets[0] = new Set(Tuple.createTupleList(currentMembers));
	        	return resultSets;
	        } 
	        else
	        {
            	throw getInterpreterException(o,destClass.getSimpleName(),functionName);
	        }
 		}
 		else if (o instanceof Level)
 		{
 			// the level members are filtered by security before casting
 			Level level = (Level) o;
 			
 			// The level's members are filtered by applySecurityToMembers against the level's
 			// hierarchy before any destination branch runs, so every result built below holds only
 			// the filtered members.
 			List<IMember> memberList = level.getMembers();
 			IMember[] mems = memberList.toArray(new IMember[0]);
            mems = MemberOperations.applySecurityToMembers(mems,level.getHierarchy(),interpreterContext);
 			
            if (destClass == IMember[].class) 
            {
        	
        		return mems;
        	
            }
            else if (destClass == Tuple[].class )
            {
            	// As for dimensions, an empty or null filtered array gives null for Tuple[] rather
            	// than an empty array.
            	if (mems != null && mems.length > 0)
            	{
    	            Tuple[] tuples = Tuple.createTuplePerMember(mems);
    	            // The dimension comes from the level itself, not from a hierarchy, and every
    	            // per-member tuple is marked with it.
    	            IDimension dim = level.getDimension();
    	            for (int i = 0; i < tuples.length; i++)
    	            {
    	            	tuples[i].addCurrentMemberDimension(dim);
    	            }
    	           return tuples;
            	}
            	else
            	{
            		return null;
            	}
            }
            else if (destClass == Set.class)
            {
            	return new Set(Tuple.createTupleList(mems));
            }
            else if (destClass == Set[].class)
            {
            	Set[] resultSets = new Set[1];
            	resultSets[0] = new Set(Tuple.createTupleList(mems));
            	return resultSets;
            }
            else
            {	// we don't support the cast
            	throw getInterpreterException(o,destClass.getSimpleName(),functionName);
            }
 		}
 		else
 		{
 			// Any other source needs no context, so it goes to the context-free cast, which keeps
 			// the function name for the error text.
 			return cast(o, destClass, functionName);
 		}
    }
    
    public static Object cast(
    	Object o, 
    	Class destClass) throws InterpreterException
    {
    	// The explicit (String) cast is needed because a bare null would match both the String and
    	// the InterpreterContext overloads of the three-argument cast.
    	return cast(o, destClass, (String)null);
    }
    
    /**
     * Context-free cast. The branches are tested in order and the first match wins. For example, a
     * Set with destination Set[] is wrapped at the Set/Set[] branch before the general Set branch
     * can reject a set that has no current members.
     */
    public static Object cast(Object o, Class destClass, String functionName) throws InterpreterException
    {
        if (o == null)
        {
            // A null source fails with message X01461, naming the source as NULL and giving the
            // simple name of the destination.
            throw new InterpreterException("X01461", 
                                           new String[] {"NULL", destClass.getSimpleName()});
        }

        Object result = null;
        Class sourceClass = o.getClass();

        // isSubclass follows superclasses only, so an interface destination such as IMember never
        // matches here; that is why the IMember destinations have explicit branches further down.
        if (isSubclass(destClass, sourceClass))
        {
            result = o;
        }
        else if (destClass.isArray() && isSubclass(destClass.getComponentType(), sourceClass))
        {
            if (o instanceof Double)
            {
                result = new Double[] {(Double)o};
            }
            else if (o instanceof Set)
            {
                result = new Set[] {(Set)o};
            }
            else if (o instanceof Tuple)
            {
                result = new Tuple[] {(Tuple)o};
            }
            else if (o instanceof IMember)
            {
                result = new IMember[] {(IMember)o};
            }
            else if (o instanceof Level)
            {
                result = new Level[] {(Level)o};
            }
            else if (o instanceof Hierarchy)
            {
                result = new Hierarchy[] {(Hierarchy)o};
            }
            else if (o instanceof Value)
            {
            	result = new IValue[] {(Value)o};
            }
        }
        else if ((o instanceof IMember) && destClass == IMember.class)
        {
            result = o;
        }
        else if ((o instanceof IMember) && (destClass == IMember[].class))
        {
            result = new IMember[]{(IMember)o};
        }
        else if ((o instanceof IMember) && (destClass == Set.class))
        {
            result = new Set(Tuple.createTupleList(new IMember[]{(IMember)o}));
        }
        else if ((o instanceof IMember) && (destClass == Set[].class))
        {
            result = new Set[]{new Set(new Tuple((IMember)o))};
        }
        else if ((o instanceof IMember) && destClass == Tuple.class)
        {
            result = new Tuple((IMember)o);
        }
        else if ((o instanceof IMember) && destClass == Tuple[].class)
        {
            result = new Tuple[]{new Tuple((IMember)o)};
        }
        else if ((o instanceof IMember[]) && destClass == Set.class)
        {
            result = new Set(Tuple.createTupleList((IMember[])o));
        }
        else if ((o instanceof IMember[]) && destClass == Set[].class)
        {
        	// Only the first two members are checked. With members [Q1 (Time), Q2 (Time), Canada
        	// (Geo)] the set holds one dimension, so one set per member is built. With [Q1 (Time),
        	// Canada (Geo)] it holds two, so a single set with one two-member tuple is built. An
        	// empty array leaves the set empty and takes the single-set path.
        	IMember[] members = (IMember[])o;
        	// if the first members share one dimension we create a set per
        	// member, else we create a set with all of the members as a single tuple
        	HashSet<IDimension> dims = new HashSet<IDimension>();
        	for (int i = 0; i < members.length && i < 2; i++)
        	{
        		dims.add(members[i].getDimension());
        		if (dims.size() > 1)
        		{
        			break;
        		}
        	}
        
       		if (dims.size() == 1)
       		{
        		// The dimension and hierarchy of the first member mark every per-member set as a
        		// current-member set; this is the flag that the Set branch below checks.
        		IDimension currMemDim = members[0].getDimension();
        		IHierarchy currMemHier = members[0].getHierarchy();
        		Tuple[] tuples = Tuple.createTuplePerMember(members);
        		Set[] sets = new Set[tuples.length];
        		for (int i = 0; i < tuples.length; i++)
        		{
        			sets[i] = new Set(tuples[i]);
        			sets[i].addCurrentMemberDimension(currMemDim);
        			sets[i].addCurrentMemberHierarchy(currMemHier);
        		}
        		result = sets;
        	}
        	else
        	{
        		result = new Set[]{new Set(new Tuple((IMember[])o))};
        	}
        }
        else if (o instanceof IMember[] && destClass == Tuple.class)
        {
            // All members go into one tuple, unlike the Tuple[] destination, which builds a tuple
            // list.
            result = new Tuple((IMember[])o);
        }
        else if ((o instanceof IMember[]) && (destClass == Tuple[].class))
        {
            // The loop indexes the tuple list by member position, so it relies on createTupleList
            // returning at least one tuple per member. Every tuple is marked with the first
            // member's dimension; for an empty array the loop never runs and member 0 is never
            // read.
            result = Tuple.createTupleList((IMember[])o);
            int memberCount = ((IMember[])o).length;
            for (int i = 0; i < memberCount; i++)
            {
                ((Tuple[])result)[i].addCurrentMemberDimension(((IMember[])o)[0].getDimension());
            }
        }
        else if ((o instanceof Tuple) && (destClass == Set.class))
        {
            result = new Set((Tuple)o);
        }
        else if ((o instanceof Tuple) && destClass == Set[].class)
        {
            result = new Set[]{new Set((Tuple)o)}; 
        }
        else if ((o instanceof Tuple) && (destClass == IMember.class))
        { 
            Tuple tuple = (Tuple)o;
            // Only a one-member tuple can become a member; for a two-member tuple the exception is
            // thrown.
            if (tuple.size() != 1)
            {
            	throw getInterpreterException(o,destClass.getSimpleName(),functionName); 
            }
            result = tuple.getMember(0);
        }
        else if ((o instanceof Tuple[]) && (destClass == Set[].class))
        {
        	result = new Set[]{new Set((Tuple[])o)};
        }
        else if ((o instanceof Tuple[]) && (destClass == Set.class))
        {
            result = new Set((Tuple[])o);
        } 
        else if ((o instanceof Tuple[])) 
        {
            Set set = new Set((Tuple[])o);
            if (destClass == IMember[].class) 
            {
                IDimension[] dims = set.getDimensions();
                result = set.getMembers(dims[0]);
            }
            else
            {
            	throw getInterpreterException(o,destClass.getSimpleName(),functionName);
            }
        }
        else if ((o instanceof Set) && (destClass == Set[].class))
        {
            result = new Set[]{(Set)o};
        } 
        else if (o instanceof Set)
        {
        	// only a set with current members can be cast to tuples or members
        	Set srcSet = (Set)o;
        	// Sets with no current-member marking, such as those built from literal tuples, cannot
        	// be turned into tuples or members.
        	if (!srcSet.isCurrentMemberSet())
        	{
            	throw getInterpreterException(o,destClass.getSimpleName(),functionName);
        	}
        	// it is a current member set
        	IDimension[] currMemDims = srcSet.getCurrentMemberDimensions();
        	srcSet.getCurrentMemberHierarchies();
        	if (destClass == Tuple[].class)
        	{
        		// The long size is narrowed to int and checked against the crossjoin limit before
        		// the array is allocated. No query context is passed here, unlike castDown.
        		int setSize = (int)srcSet.size();
                ResourceMonitor.checkMaxSetSize(setSize, null, XQEMessageKeys.MDX_MaxCrossjoinSize); 
        		Tuple[] tupleArray = new Tuple[setSize];
        		for (int i = 0; i < setSize; i++)
        		{
        			// Each tuple taken from the set is marked with all of the set's current-member
        			// dimensions before it is returned.
        			tupleArray[i] = (Tuple)srcSet.getTuple(i);
        			tupleArray[i].addCurrentMemberDimensions(currMemDims);       			
        		}
        		result = tupleArray;        		
        	}
        	else if (destClass == IMember[].class)
        	{
                // Only the members of the set's first dimension are returned; the members of any
                // other dimension are left out.
                IDimension[] dims = srcSet.getDimensions();
                result = srcSet.getMembers(dims[0]);         		
        	}
        	else
        	{
            	throw getInterpreterException(o,destClass.getSimpleName(),functionName);
        	}        	
        }
        else if ((o instanceof ResultSet) && (destClass == Set[].class))
        {
            // One set is built per cell, and the iterator is advanced exactly cellCount times. A
            // cell whose value is not a member fails the whole cast, so no partial array is
            // returned.
            ResultSet rs = (ResultSet)o;
            Iterator it = rs.iterator();
            Set[] sets = new Set[rs.cellCount()];
            for (int i = 0; i < sets.length; i++)
            {
                Object value = ((Cell)it.next()).getObjectValue();
                if (value instanceof IMember)
                {
                    sets[i] = new Set(new Tuple((IMember)value));
                }
                else
                {
                	throw getInterpreterException(o,destClass.getSimpleName(),functionName);
                }
            }
            result = sets;
        }
        else if ((o instanceof ResultSet) && (destClass == Set.class))
        {
            // The tuples of every tuple value go into one set; a result set with no tuple values
            // gives a set with zero tuples.
            ResultSet rs = (ResultSet)o;
            ArrayList<Tuple> al = new ArrayList<Tuple>();
            Tuple[] tuples = null;
            for (Iterator it = rs.tupleValueIterator(); it.hasNext(); )
            {
                TupleValue tv = (TupleValue) it.next();
                al.add(tv.getTuple());
            }
            tuples = al.toArray(new Tuple[al.size()]);
            result = new Set(tuples);
        }
        else if ((o instanceof ResultSet) && (destClass == TupleValue[].class))
        {
            ArrayList al = new ArrayList();
            ResultSet rs = (ResultSet)o;
            
            for (Iterator iter = rs.tupleValueIterator(); iter.hasNext(); )
            {
                al.add(iter.next());
            }
            
            result = (TupleValue[])al.toArray(new TupleValue[]{});
        }
        else if ((o instanceof TupleValue[]) && destClass == ResultSet.class)
        {
            // Reverses the ResultSet to TupleValue[] cast: the tuples form the single set passed
            // as the first argument, and an empty set is passed as the second argument.
            TupleValue[] tupleValues = (TupleValue[])o;
            Tuple[] tuples = new Tuple[tupleValues.length];
            Cell[] cells = new Cell[tupleValues.length];
            for (int i = 0; i < tupleValues.length; i++)
            {
                tuples[i] = tupleValues[i].getTuple();
                cells[i] = tupleValues[i].getCell();
            }
            
            ResultSet rs = new ResultSet(new Set[]{new Set(tuples)}, new Set(new Tuple[]{}));
            // Cells are numbered by position before they are added. For three tuple values the
            // cells get ordinals 0, 1 and 2, matching the index of their tuples.
            for (int i = 0; i < cells.length; i++)
            {
                cells[i].setOrdinal(i);
                rs.addCell(cells[i]);
            }
            
            result = rs;
        }
        else
        {
         	throw getInterpreterException(o,destClass.getSimpleName(),functionName);
        }
        return result; 
    }

    
 	/**
     * Casts a given blocked data set to the requested class.
     * @param block blocked data set to cast
     * @param destClass destination class
     * @return the casted blocked data set
     * @throws InterpreterException if the cast cannot be performed
     */
    public static Block cast(
    	Block block, 
    	Class destClass, 
    	InterpreterContext interpreterContext) throws InterpreterException
    {
    	// Delegates with a null function name; the cast of each element then reports X01461 on
    	// failure.
    	return cast(block, destClass, interpreterContext, null);
    }
    
    /**
     * Only the first element of the block decides whether members are resolved on the block before
     * the elements are cast one by one.
     */
    public static Block cast(
    	Block block, 
    	Class destClass, 
    	InterpreterContext interpreterContext,
    	String functionName) throws InterpreterException
    {
 		// for a level, hierarchy or dimension the members are resolved on the block
 		// before the values are cast

 		Object firstObj = block.first(); 
 		if ((firstObj instanceof Hierarchy) || (firstObj instanceof Dimension)) 
 		{
 			if (destClass == IMember.class || destClass == Member.class
 					||destClass == ITuple.class || destClass == Tuple.class
 					|| destClass == ISet.class || destClass == Set.class) 
 			{ 	// resolve the current members of the hierarchy or dimension
 				// getCurrentMembers runs on the block for member, tuple and set destinations. For
 				// the two member destinations the block itself is returned and no element is cast.
 				block.getCurrentMembers();
 				if (destClass == IMember.class || destClass == Member.class) 
 				{
 					return block;
 				}
 			}
 		}
 		else if (firstObj instanceof Level)
 		{
 			if (destClass == ISet.class || destClass == Set.class)
 			{
 			// For a level, members are resolved on the block only for set destinations; other
 			// destinations cast the level objects as they are.
 			block.getLevelMembers();
 			}
 		}
 		
 		// The result block takes the input block as its only child, and retBlock.add places each
 		// cast value at the iterator's current position.
 		Block[] childBlocks = {block};
 		Block retBlock = new Block(interpreterContext, childBlocks);

 		BlockIterator blockIter = new BlockIterator(childBlocks);
 		while (blockIter.hasNext())
 		{
 			Object[] blockObj = (Object[]) blockIter.next();
 			// Each element goes through the context-free cast, so the hierarchy, dimension and
 			// level branches of the context-aware cast are not used per element. The first failure
 			// propagates and no block is returned.
 			Object castedObj = cast(blockObj[0], destClass, functionName);
 			retBlock.add(blockIter, castedObj);
 		}
    
 		return retBlock;
    }
 	
 	/**
     * Casts a given blocked data set to be of type Integer
     * @param block blocked data set to cast
     * @return the casted blocked data set
     * @throws InterpreterException if the cast cannot be performed
     */
    public static Block castToInt(Block block, InterpreterContext interpreterContext) throws InterpreterException
    {
 		// Builds a block of int values from the input block, keeping the input's default value.
 		Block[] childBlocks = {block};
 		Block retBlock = new Block(interpreterContext, childBlocks);

 		// keep default value from result block
 		retBlock.setDefaultValue(block.getDefaultValue());
 		
 		IBlockIterator blockIter = Block.getBlockIterator(childBlocks);
 		while (blockIter.hasNext())
 		{
 			Object[] blockObj = (Object[]) blockIter.next();
 			Object castedObj;
 			
 			// Value elements are kept unchanged rather than converted; every other element goes
 			// through castToInt and is stored as a boxed Integer.
 			if (blockObj[0] instanceof Value)
 				castedObj = blockObj[0];
 			else
 				castedObj = castToInt(interpreterContext, blockObj[0]);
 			retBlock.add(blockIter, castedObj);
 		}
 		
 		// If no default was inherited, 0 becomes the default when there are no cells, when the
 		// tuple set size is negative, or when there are more tuples than cells. For example, 10
 		// tuples and 4 cells set the default to 0.
 		if (retBlock.getDefaultValue() == null)
 		{
 			int cellSetSize = retBlock.cellSetSize();
 			long tupleSetSize = retBlock.tupleSetSize();
 			if (cellSetSize == 0 ||
 				tupleSetSize<0 ||
 				tupleSetSize > (long)cellSetSize)
 			{
 				retBlock.setDefaultValue(new Integer(0));
 			}
 		}
 		
 		return retBlock;
    }

    
    /**
     * Checks whether the given MDX Expression can be casted to the given type.
     * @param o MDX Expression to cast
     * @param destClass destination class
     * @return <code>true</code> if casting can be performed,
     * <code>false</code> otherwise
     */
    public static boolean isCastable(Object o, Class destClass, InterpreterContext interpreterContext)
    {
    	// Runs the full context-aware cast and discards its result, so the check costs as much as
    	// the cast itself. Only InterpreterException turns into false; other runtime exceptions
    	// propagate.
    	boolean result = true;

    	try 
    	{
    		cast(o, destClass, interpreterContext);
    	}
    	catch (InterpreterException e)
    	{
    		result = false;
    	}
    	return result;
    }
    
    /**
     * Checks whether the given MDX Expression can be casted to the given type
     * without a context.
     * @param o MDX Expression to cast
     * @param destClass destination class
     */
    public static boolean isCastable(Object o, Class destClass)
    {
    	// Uses castCheck, which needs no context and cannot resolve hierarchies, dimensions or
    	// levels to their members.
    	boolean result = true;

    	try 
    	{
    		castCheck(o, destClass);
    	}
    	catch (InterpreterException e)
    	{
    		result = false;
    	}
    	return result;
    }
    
    /**
     * Performs a cast without the ability to call setToResultSet, but disambiguate in some cases
     * when other casts would be performed.
     * @param o MDX Expression to cast
     * @param destClass destination class
     * @return the casted object
     * @throws InterpreterException if the cast cannot be performed
     */
    private static Object castCheck(Object o, Class destClass) throws InterpreterException
    {
        Object result = null;
        
        // A null input skips every branch and reaches the final throw.
        if (o != null)
        {
            Class sourceClass = o.getClass();

            if (isSubclass(destClass, sourceClass))
            {
                result = o;
            }
            else if (destClass.isArray() && isSubclass(destClass.getComponentType(), sourceClass))
            {
                if (o instanceof Double)
                {
                    result = new Double[] {(Double)o};
                }
                else if (o instanceof Set)
                {
                    result = new Set[] {(Set)o};
                }
                else if (o instanceof Tuple)
                {
                    result = new Tuple[] {(Tuple)o};
                }
                else if (o instanceof IMember)
                {
                    result = new IMember[] {(IMember)o};
                }
                else if (o instanceof Level)
                {
                    result = new Level[] {(Level)o};
                }
                else if (o instanceof Hierarchy)
                {
                    result = new Hierarchy[] {(Hierarchy)o};
                }
                else if (o instanceof Value)
                {
                	result = new IValue[] {(Value)o};
                }
            }
            else if ((o instanceof IMember) && (destClass == IMember[].class))
            {
                result = new IMember[]{(IMember)o};
            }
            else if ((o instanceof IMember) && (destClass == Set.class))
            {
                result = new Set(new Tuple((IMember)o));
            }
            else if ((o instanceof IMember) && (destClass == Set[].class))
            {
                result = new Set[]{new Set(new Tuple((IMember)o))};
            }
            else if ((o instanceof IMember) && destClass == Tuple.class)
            {
                result = new Tuple((IMember)o);
            }
            else if ((o instanceof IMember) && destClass == Tuple[].class)
            {
                result = new Tuple[]{new Tuple((IMember)o)};
            }
            else if ((o instanceof IMember[]) && destClass == Set.class)
            {
                result = new Set(Tuple.createTupleList((IMember[])o));
            }
            else if ((o instanceof IMember[]) && destClass == Set[].class)
            {
            	IMember[] members = (IMember[])o;
            	// if the first members share one dimension we create a set per
            	// member, else we create a set with all of the members as a single tuple
            	HashSet<IDimension> dims = new HashSet<IDimension>();
            	// Uses the same two-member dimension rule as the context-free cast; for one
            	// dimension each set is built from a single-member tuple list.
            	for (int i = 0; i < members.length && i < 2; i++)
            	{
            		dims.add(members[i].getDimension());
            		if (dims.size() > 1)
            		{
            			break;
            		}
            	}
            
           		if (dims.size() == 1)
           		{
            		Set[] sets = new Set[members.length];
            		for (int i = 0; i < members.length; i++)
            		{
            			sets[i] = new Set(Tuple.createTupleList(new IMember[]{members[i]}));
            		}
            		result = sets;
            	}
            	else
            	{
            		result = new Set[]{new Set(new Tuple((IMember[])o))};
            	}
            }
            else if (o instanceof IMember[] && destClass == Tuple.class)
            {
                result = new Tuple((IMember[])o);
            }
            else if ((o instanceof IMember[]) && (destClass == Tuple[].class))
            {
                // Unlike the context-free cast, the tuples are returned without any current-member
                // dimension.
                result = Tuple.createTupleList((IMember[])o);
            }
            else if ((o instanceof Tuple) && (destClass == Set.class))
            {
                result = new Set((Tuple)o);
            }
            else if ((o instanceof Tuple) && destClass == Set[].class)
            {
                result = new Set[]{new Set((Tuple)o)}; 
            }
            else if ((o instanceof Set) && (destClass == Set[].class))
            {
                result = new Set[]{(Set)o};
            } 
            else if ((o instanceof Tuple[]) && (destClass == Set[].class))
            {
                result = new Set[]{new Set((Tuple [])o)};
            }
            else if ((o instanceof Tuple[]) && (destClass == Set.class))
            {
                result = new Set((Tuple[])o);
            }
            else if ((o instanceof ResultSet) && (destClass == Set[].class))
            {
                ResultSet rs = (ResultSet)o;
                Iterator it = rs.iterator();
                Set[] sets = new Set[rs.cellCount()];
                for (int i = 0; i < sets.length; i++)
                {
                    Object value = ((Cell)it.next()).getObjectValue();
                    if (value instanceof IMember)
                    {
                        sets[i] = new Set(new Tuple((IMember)value));
                    }
                    else
                    {
                    	throw new InterpreterException();
                    }
                }
                result = sets;
            }
            else if ((o instanceof ResultSet) && (destClass == Set.class))
            {
                ResultSet rs = (ResultSet)o;
                ArrayList<Tuple> al = new ArrayList<Tuple>();
                Tuple[] tuples = null;
                for (Iterator it = rs.tupleValueIterator(); it.hasNext(); )
                {
                    TupleValue tv = (TupleValue) it.next();
                    al.add(tv.getTuple());
                }
                tuples = al.toArray(new Tuple[0]);
                result = new Set(tuples);
            }
            else if ((o instanceof ResultSet) && (destClass == TupleValue[].class))
            {
                ArrayList al = new ArrayList();
                ResultSet rs = (ResultSet)o;
                
                for (Iterator iter = rs.tupleValueIterator(); iter.hasNext(); )
                {
                    al.add(iter.next());
                }
                
                result = (TupleValue[])al.toArray(new TupleValue[]{});
            }
            else if ((o instanceof TupleValue[]) && destClass == ResultSet.class)
            {
                TupleValue[] tupleValues = (TupleValue[])o;
                Tuple[] tuples = new Tuple[tupleValues.length];
                Cell[] cells = new Cell[tupleValues.length];
                for (int i = 0; i < tupleValues.length; i++)
                {
                    tuples[i] = tupleValues[i].getTuple();
                    cells[i] = tupleValues[i].getCell();
                }
                
                ResultSet rs = new ResultSet(new Set[]{new Set(tuples)}, new Set(new Tuple[]{}));
                for (int i = 0; i < cells.length; i++)
                {
                    cells[i].setOrdinal(i);
                    rs.addCell(cells[i]);
                }
                
                result = rs;
            }
            else if (o instanceof Set)
            {
            	// only a set with current members can be cast to tuples or members
            	Set srcSet = (Set)o;
            	// The same current-member rule as the cast applies here, but the Tuple[] path has
            	// no size limit check.
            	if (!srcSet.isCurrentMemberSet())
            	{
                	throw new InterpreterException();
            	}
            	// it is a current member set
            	if (destClass == Tuple[].class)
            	{
            		int setSize = (int)srcSet.size();
            		Tuple[] tupleArray = new Tuple[setSize];
            		for (int i = 0; i < setSize; i++)
            		{
            			tupleArray[i] = (Tuple)srcSet.getTuple(i); 
            		}
            		result = tupleArray;        		
            	}
            	else if (destClass == IMember[].class)
            	{
                    IDimension[] dims = srcSet.getDimensions();
                    result = srcSet.getMembers(dims[0]);         		
            	}
            	else
            	{
                	throw new InterpreterException();
            	}        	
            }
            else if (o instanceof Tuple[])
            {
                Set set = new Set((Tuple[])o);
                if (destClass == IMember[].class) 
                {
                    IDimension[] dims = set.getDimensions();
                    result = set.getMembers(dims[0]);
                }
                else
                {
                	throw new InterpreterException();
                }
            }
            else
            {
             	throw new InterpreterException();
            }
        }
        else
        {
         	throw new InterpreterException();
        }
        return result; 
    }
    
    /**
     * Checks whether the given MDX Expression with Current Member can be casted down to the given type.
     * @param o MDX Expression to cast down
     * @param destClass destination class
     * @return <code>true</code> if casting can be performed,
     * <code>false</code> otherwise
     */
    public static boolean isDownCastable(Object o, Class destClass, InterpreterContext interpreterContext)
    {
        // The same try-and-catch check as isCastable, but for castDown.
        boolean result = true;
        try 
        {
            castDown(o, destClass, interpreterContext);
        }
        catch (InterpreterException e)
        {
            result = false;
        }
        return result;    	
    }
    
    /**
     * Casts a given MDX Expression with Current Member adjustments to the requested class.
     * @param o MDX Expression to cast
     * @param destClass destination class
     * @return the casted object
     * @throws InterpreterException if the cast cannot be performed
     */
    public static Object castDown(Object o, Class destClass, InterpreterContext interpreterContext) throws InterpreterException
    {
        Object result = null;

        // A null input leaves result null and reaches the final throw, which reports the source
        // as NULL in an InterpreterException.
        if (o != null)
        {
            Class sourceClass = o.getClass();

            if (isSubclass(destClass, sourceClass))
            {
                result = o;
            }
            else if (destClass == IMember.class) 
            {
                if (o instanceof IMember[]) 
                {
                	IMember[] members = (IMember[])o;
                    if (members.length != 1) 
                    {
                    	throw new InterpreterException("X01461", 
                    			   new String[] {o.getClass().getSimpleName(), destClass.getSimpleName()});
                    }
                    result = members[0];
                }
                else if (o instanceof Tuple) 
                {
                	Tuple t = (Tuple)o;
                    if (t.size() != 1) 
                    {
                    	throw new InterpreterException("X01461", 
                    			   new String[] {o.getClass().getSimpleName(), destClass.getSimpleName()});
                    }
                    result = t.getMembers()[0];
                }
                else if (o instanceof Tuple[])
                {
                	Tuple[] tuples = (Tuple[])o;
                	if (tuples.length != 1 || tuples[0].size() != 1)
                    {
                    	throw new InterpreterException("X01461", 
                					new String[] {o.getClass().getSimpleName(), destClass.getSimpleName()});
                    }
                	result = tuples[0].getMembers()[0];
                }
                else
                {
                	throw new InterpreterException("X01461", 
                				new String[] {o.getClass().getSimpleName(), destClass.getSimpleName()});
                	
                }
            }
            else if (destClass == IMember[].class) 
            {
            	// A tuple becomes a member array only if it holds exactly one member.
            	if (o instanceof Tuple)
            	{
            		Tuple t = (Tuple)o;
            		if (t.size() != 1) 
            		{
            			throw new InterpreterException("X01461", 
            					   new String[] {o.getClass().getSimpleName(), destClass.getSimpleName()});
            		}
            		result = t.getMembers();
            	}
            	else if (o instanceof Set && ((Set)o).isCurrentMemberSet())
            	{
            		Set s = (Set)o;
            		ArrayList<IMember> al = new ArrayList<IMember>();
            		// A set with no hierarchies gives an empty array. A set with one hierarchy
            		// gives the first member of each tuple once its size passes the crossjoin
            		// limit for this query context. More than one hierarchy throws.
            		if (s.getHierarchies().length == 0)
            		{
            			result = new IMember[0];
            		}
            		else if (s.getHierarchies().length == 1)
            		{
                        ResourceMonitor.checkMaxSetSize(s.size(), interpreterContext.getQueryContext(), XQEMessageKeys.MDX_MaxCrossjoinSize);
            			for (int i = 0; i < s.size(); i++)
            			{
            				al.add(s.getTuple(i).getMember(0));
            			}
            			result = al.toArray(new IMember[0]);
            		}
            		else
            		{
            			throw new InterpreterException("X01461", 
         					   new String[] {o.getClass().getSimpleName(), destClass.getSimpleName()});
            		}
            	}
            }
        }
 
        if (result == null)
        {
        	throw new InterpreterException("X01461", 
        				   new String[] {(o == null) ? "NULL" : o.getClass().getSimpleName(), destClass.getSimpleName()});
        	
        }
        return result; 
    }
    
    /**
     * Checks whether <code>sourceClass</code> is <code>targetClass</code>
     * or a subclass of it.
     * @param targetClass destination class
     * @param sourceClass class, which should be checked
     * for being a subclass of <code>targetClass</code>
     * @return <code>true</code> if <code>sourceClass</code> is
     * <code>targetClass</code> or a subclass of it.
     */
    public static boolean isSubclass(Class targetClass, Class sourceClass)
    {
        // Walks the superclass chain up to Object, so interfaces never match. Array classes have
        // Object as their superclass, so isSubclass(Object[].class, Tuple[].class) is false and an
        // array class matches only itself.
        while (sourceClass != null)
        {
            if (sourceClass == targetClass)
            {
                return true;
            }
            sourceClass = sourceClass.getSuperclass();
        }
        return false;
    }

   /**
     * Casts a given MDX Expression in the form of an Interval
     * to Integer.
     * @param obj - the object to convert to an Integer
     * @return the casted int, 0 if obj is null
     * @throws InterpreterException if the cast cannot be performed
     */	
	public static int castToInt(InterpreterContext context, Object obj) throws InterpreterException 
	{
		int intValue = 0;
		
		if (obj == null)
		{
			return intValue;
		}
		if (obj instanceof Integer) 
		{
			intValue = ((Integer)obj).intValue();
		}
		else if (obj instanceof Double)
		{
			intValue = ((Double) obj).intValue();
		} 
		else if (obj instanceof Boolean) 
		{
			intValue = context.getDoubleOperand(obj).intValue();
		}
		else if (obj instanceof String) 
		{
			double d = Double.parseDouble((String)obj);
			intValue = (int)d;
		}			
		else if (obj instanceof NullObject)
		{
			// NullObject and null Value instances count as 0, the same as a null argument.
			intValue = 0;
		}
		else if (obj instanceof Value)
		{
			Value v = (Value) obj;
			if (v.isNull())
			{
				intValue = 0;
			}	
			else
			{
				intValue = v.getInteger();
			}
		}
		else
		{
			// Any other type fails with X01461, giving the source class and a fixed list of
			// accepted types.
			throw new InterpreterException("X01461", 
				   new String[] {obj.getClass().getSimpleName(), "Double, String, NullObject"});
		}

		return intValue;
	}
	
    /**
     * Converts a parameter to int after evaluating it if needed. A null parameter gives 0, and the
     * evaluated forms are handled by the ResultSet branch below.
     */
    public static int coerceParameterToInteger(InterpreterContext context, Object o) throws InterpreterException
    {
    	int iresult = 0;
    
        if (o != null)
        {
        	// A search condition evaluator is replaced by its subject, which then goes through the
        	// checks below.
        	if (o instanceof SearchConditionEvaluator)
        	{
        		o = ((SearchConditionEvaluator)o).getSubject();
        	}

           // Calculated members and tuple arrays are evaluated into result sets, and the ResultSet
           // branch below then reads their first cell.
           if (o instanceof CalculatedMember)
            {
            	o = ((CalculatedMember)o).executeToResultSet(context);
            }
            else if (o instanceof Tuple[])
            {
          	    Set set = new Set((Tuple[])o);
                o = (ResultSet) context.setToResultSet(set);
            }

            if (o instanceof Value) 
            {
                Value v = (Value) o;
                if (v.isNull())
                {
                    iresult = 0;
                }
                else
                {
                	// clamp values outside of the int range
            		double d = v.getDouble();
            		// Out-of-range doubles are clamped before conversion; for example 3.0E9 gives
            		// 2147483647 and -3.0E9 gives -2147483648.
            		if (d > Integer.MAX_VALUE)
            		{
            			iresult = Integer.MAX_VALUE;
            		}
            		else if (d < Integer.MIN_VALUE)
            		{
            			iresult = Integer.MIN_VALUE;
            		}
            		else
            		{
            			iresult = v.getInteger();
            		}               	
                }
            }
            else if (o instanceof Integer)
            {
            	iresult = ((Integer) o).intValue();
            }
            else if (o instanceof Double)
            {
            	iresult = ((Double)o).intValue();
            }
            else if (o instanceof Boolean)
            {
            	iresult = context.getDoubleOperand(o).intValue();
            }
            else if (o instanceof String)
            {
            	double d = Double.parseDouble((String)o);
            	iresult = (int)d;
            }
            else if (o instanceof IMember || o instanceof ResultSet)
            {
            	// evaluate the member as a set and take the value from the first cell
            	if (o instanceof IMember)
            	{
            		// A member is cast to a set with no function name and evaluated through the
            		// context, so it goes through the same first-cell path as a result set.
            		Set s = (Set)cast(o,Set.class);
                    InterpreterContext ic = context;
                    o = (ResultSet) ic.setToResultSet(s);
            	}
            	if (((ResultSet)o).cellCount() > 0)
            	{
            		// Only the first cell counts. A null Value gives 0, a double is truncated,
            		// Boolean.TRUE gives 1 and any other Boolean 0. A cell value of any other type
            		// leaves the result at 0.
            		Iterator <ICell> it = ((ResultSet)o).iterator();
            		if (it.hasNext())
            		{
            			Cell c = (Cell)it.next();
            			Object cellValue = c.getObjectValue();
            			// the cell value may be a value, a double, a boolean or a string
            			if (cellValue instanceof Value)
            			{
            				Value v = (Value)cellValue;
            				if (v.isNull())
            					iresult = 0;
            				else
            					iresult = v.getInteger();
            			}
            			else if (cellValue instanceof Double)
            			{
            				iresult = ((Double)cellValue).intValue();
            			}
            			else if (cellValue instanceof Boolean)
            			{
            				if (cellValue == Boolean.TRUE)
            				{
            					iresult = 1;
            				}
            				else
            				{
            					iresult = 0;
            				}
            			}
            			else if (cellValue instanceof String)
            			{
            				try
            				{
            					iresult = (Double.valueOf(((String)cellValue))).intValue();
            				}
            				catch (NumberFormatException e)
            				{
            					// An unparsable string cell is reported as X01461, with the
            					// NumberFormatException attached as the cause.
            					throw new InterpreterException("X01461",
            												   new String[] {cellValue.getClass().getSimpleName(), "Double"}, e);	
            				}
            			}
            		}	
            	}
            	else if (((ResultSet)o).cellCount() ==0)
            	{
            		// A result set with no cells gives 0.
            		iresult = 0;	
            		// no rows returned indicating no result to set
            	}
            	else
            	{
            		throw new InterpreterException("X01461", 
            				   new String[] {o.getClass().getSimpleName(), "SearchConditionEvaluator, CalculatedMember, Tuple[], Double, String, IMember, ResultSet"});          		
            	}
            }
            else if (o instanceof NullObject)
            {
            	iresult = 0;
            }
            else
            {
            	// we currently do not support any other use cases
            	throw new InterpreterException("X01461", 
            			new String[] {o.getClass().getSimpleName(), "SearchConditionEvaluator, CalculatedMember, Tuple[], Double, String, IMember, ResultSet, NullObject"});
                    		
            }        	
        }
        
        return iresult;
    }
	
	/**
	 * Without a function name this builds X01461 from the source's simple class name, so o must
	 * not be null in that case. With a function name it builds X01490 from a readable description
	 * of the value, the function name and the destination.
	 */
	private static InterpreterException getInterpreterException(Object o, String dest,String funcName)
	{
		InterpreterException ie = null;
		
		if (funcName == null)
		{
			ie = new InterpreterException("X01461",new String[]{o.getClass().getSimpleName(),dest});
		}
		else
		{
			ie = new InterpreterException("X01490", new String[]{getClassAsString(o), funcName, dest});
		}
		
		return ie;
	}
	
	/**
	 * Describes a value for error text: strings as themselves, members and levels by unique name,
	 * numbers by toString, Values by getString, and anything else by simple class name, or NULL.
	 * For example, Integer 5 gives "5".
	 */
	private static String getClassAsString(Object o)
	{
		String oAsString = null;
		
		if (o instanceof String)
		{
			oAsString = (String)o;
		}
		else if (o instanceof IMember)
		{
			oAsString = ((IMember)o).getUniqueName();
		}
		else if (o instanceof ILevel)
		{
			oAsString = ((ILevel)o).getUniqueName();
		}
		else if (o instanceof Number)
		{
			oAsString = o.toString();
		}
		else if (o instanceof Value)
		{
			oAsString = ((Value)o).getString();
		}
		else
		{
			oAsString = (o == null) ? "NULL" : o.getClass().getSimpleName();
		}
		
		return oAsString;	
	}
}
