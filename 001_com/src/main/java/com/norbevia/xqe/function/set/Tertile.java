/*
 * Gives each row one of three letters, H, M or L, by splitting the rows into top, middle and
 * bottom thirds. It works in two passes through one State. Each iterate call only counts a row,
 * and the first getResult call swaps in a result behaviour that sizes the buckets from that count
 * and hands out letters in the order getResult is called. All iterate calls must therefore come
 * before the first getResult, and rows cannot be removed.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.CharValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Tertile extends SetFunction
{
	/**
	 * Empty: iterate never reads a parameter, it only counts calls.
	 */
	private static final byte[][] ACCEPTED_TYPES = new byte[0][];
	
	private static final int TERTILE_BUCKETS = 3;

    public Tertile() 
    {
    	super("Tertile", ACCEPTED_TYPES, false);
    }
    
	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
    {
		return new State();
	}

	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }
	
	public static IDataType getOutputType(IDataType[] oDataTypes) {
		// One character is enough to hold H, M or L.
		return DataTypeFactory.getCharType(1);
	}
		
	public boolean isAggregate()
	{
		return false;
	}

	public boolean isTwoPass()
	{
		return true;
	}
	

    /**
     * SetFunction state class for Tertile
     */
	public static class State implements ISetFunctionState
	{
	    private int count = 0;

	    /**
	     * Replaced by a ResultBehaviour on the first getResult; an iterate call after that throws.
	     */
	    private Behaviour behaviour = new IterationBehaviour();

	    public long getCount()
	    {
	        return count;
	    }

	    public void iterate(XDataContext context, IParameterEvaluator pEvaluator)
	    {
	        behaviour.iterate();
	        count++;
	    }

	    public void remove(XDataContext context, IParameterEvaluator pEvaluator)
	    {
	        throw new UnsupportedOperationException();
	    }

	    public void getResult(XDataContext context, IValue value)
	    {
	    	behaviour.getResult((CharValue)value);
        }

	    public void terminate(XDataContext context)
	    {
	    	// do nothing
	    }
        
	    private abstract class Behaviour
	    {
	    	public abstract void iterate();
	    	public abstract void getResult(Value value);
	    }
	    
	    private class IterationBehaviour extends Behaviour
	    {
	    	public void iterate()
	    	{
	    		// do nothing
	    	}

            public void getResult(Value value)
            {
            	// Bucket sizes are fixed here from the final count, once, on the first result
            	// request.
            	behaviour = new ResultBehaviour();
            	behaviour.getResult(value);
            }
	    }
	    
	    private class ResultBehaviour extends Behaviour
	    {
	    	int bucketCapacity;	// prefer top range
	    	
	    	int extraItems;
	    	
	    	private int currentBucketNo;
	    	private int itemsInCurrentBucket;

	    	ResultBehaviour()
	    	{
	    		// Each bucket holds count/3 rows, plus one while any remainder is left, so the top
	    		// buckets get the extra rows. Seven rows give capacity 3 with one extra; eight
	    		// rows give capacity 3 with two extras.
	    		bucketCapacity = count / TERTILE_BUCKETS;
	    		extraItems = count % TERTILE_BUCKETS;
	    		
	    		if(extraItems > 0)
	    		{
	    			bucketCapacity = bucketCapacity + 1;
	    		}
	    		
	    		currentBucketNo = 1;	// top range first
	    		itemsInCurrentBucket = 0;
	    	}

            public void iterate()
            {
            	throw new UnsupportedOperationException();
            }

            public void getResult(Value value)
            {  
            	// When a bucket is full the next one starts, and once the last extra row is used
            	// the capacity drops by one. For 7 rows, rows 1 to 3 get H, rows 4 and 5 get M,
            	// and rows 6 and 7 get L; 8 rows split 3, 3, 2.
            	if (itemsInCurrentBucket == bucketCapacity)
            	{
            		itemsInCurrentBucket = 0;
            		
            		if (extraItems > 0)
            		{
            			extraItems--;
            			if (extraItems == 0)
            			{
            				bucketCapacity--;
            			}
            		}
            		
            		currentBucketNo = currentBucketNo + 1;
            	}

            	switch (currentBucketNo)
            	{
            	case 1:
            		((CharValue)value).set("H");
            		break;
            	case 2:
            		((CharValue)value).set("M");
		            break;
            	// Any bucket number past 2 yields L.
            	default:
            		((CharValue)value).set("L");
		            break;
            	}
            	
            	itemsInCurrentBucket = itemsInCurrentBucket + 1;
            }
	    }
	}
}
