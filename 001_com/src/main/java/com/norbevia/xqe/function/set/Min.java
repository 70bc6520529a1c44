/*
 * Computes the smallest non-null input over a set that can both grow and shrink: iterate adds a
 * row's value, remove takes one back out, and getResult reads the smallest. Each State keeps its
 * distinct non-null values in a TreeMap ordered by the values' own compareTo, with a count on each
 * entry of how many inputs equal it. An entry leaves the map only when its count reaches zero, so
 * remove calls must match values earlier passed to iterate. getMaxValue reads the opposite end of
 * the same map.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.TreeMap;

public class Min
   extends SetFunction
{
	private static final long serialVersionUID = 1L;

	/**
	 * Per-set state created by initialize; the type argument of the second constructor is ignored.
	 */
	public static class State implements ISetFunctionState
   {
	   /**
	    * Each entry is stored as both key and value so that get returns the live counted object.
	    * The TreeMap matches keys with compareTo, so inputs that compare as equal share one entry.
	    */
	   protected TreeMap<RefCountValue , RefCountValue> sortedValueMap = new TreeMap<RefCountValue ,  RefCountValue>();	 
	   
	   /**
	    * Reusable lookup key: it is pointed at the current input only to probe the map and is
	    * never put into it.
	    */
	   private RefCountValue tmpRefVal = new RefCountValue();
	   /**
	    * Counts every row passed to iterate, nulls included, and drops by one for every remove
	    * call, so it reports rows rather than distinct values.
	    */
	   private int count = 0;
	   
      public State()
      {
    	  super();
      }
            
      public State(IDataType type)
      {
         super();
      }
      
      /**
       * Example: iterating 5, 3, 5 leaves two entries, 3 with count 1 and 5 with count 2, so the
       * result is 3.
       */
      public void iterate(XDataContext context, IParameterEvaluator pEvaluator)
      {
		  IValue input = pEvaluator.getParameter(context, 0);
		  if (!input.isNull()) // just ignore all null values 
		  {
			  tmpRefVal.setValue(input);
		  }		  
		  RefCountValue refVal = null;		  
		  if (!input.isNull())
		  {			  
			  if (sortedValueMap.containsKey(tmpRefVal))
			  {//already exists in the map			  
				  refVal = sortedValueMap.get(tmpRefVal);
				  refVal.incrementRefCount();			  
			  }
			  else
			  {//first time it is added to the map.				 				 
				  refVal = new RefCountValue();
				  // The new key gets a fresh value of the input's own data type, built with the
				  // context's collator.
				  IValue v = input.getDataType().createValue(context.getLocalCollator());
				  v.copyFrom(input);
				  refVal.setValue(v); // store a copy, not the input object itself
				  // The new entry already has a count of 1, because setValue increments the count
				  // from 0.
				  sortedValueMap.put(refVal, refVal);//just to keep the ref value
			  }     
		  }
		  count++;	
      }

      /**
       * Example: after iterating 5, 3, 5 and removing 3, the entry for 3 reaches count 0 and is
       * dropped, so the result becomes 5. A value that was never added is skipped.
       */
      public void remove(XDataContext context, IParameterEvaluator pEvaluator)
      {
    	  Value input = (Value) pEvaluator.getParameter(context, 0);
		  if (!input.isNull()) // just ignore all null values 
		  {
			  tmpRefVal.setValue(input);
		  }		  
		  RefCountValue refVal = null;		  
		  if (!input.isNull() && sortedValueMap.containsKey(tmpRefVal))
		  { // just ignore is not exists in the map
			  refVal = sortedValueMap.get(tmpRefVal);
			  refVal.decrementRefCount(); // delete an element
			  if (refVal.getRefCount()==0)
			  {
				  sortedValueMap.remove(refVal);
			  }
		  }
		  count--;	
      }
      
      /**
       * Reads the smallest key. An empty map, whether from no rows, only nulls, or everything
       * removed, gives a null result.
       */
      public void getResult(XDataContext context, IValue value)
      {
    	  if(sortedValueMap.size()>0)
    	  {
    		  RefCountValue v = sortedValueMap.firstKey(); 
    		  if(null != v)
    		  {    			  
    			  IValue vv = v.getValue();
    			  // A stored value in the divide-by-zero state passes that state on to the result
    			  // instead of copying its contents.
    			  if(vv instanceof Value && ((Value)vv).isDivByZero())
    			  {
    				  ((Value)value).setState(ValueState.DIV_BY_ZERO);
    			  }
    			  else
    			  {
    				  value.copyFrom(v.getValue());
    			  } 
    		  }else
    		  {
    			  value.setNull();
    		  }
    	  }else  // no value in the sorted list, there is no record, set null
    	  {
    		  value.setNull();
    	  }
      }
      
      public void terminate(XDataContext context)
      {
    	  // nothing to do
      }

      /**
       * Returns the largest stored value, or null when the map is empty.
       */
      protected IValue getMaxValue()
      {
    	  if(sortedValueMap.size()>0)
    	  {
    		  RefCountValue v = sortedValueMap.lastKey();
    		  return v.getValue();
    	  }
    	  return null;
      }
      
      /**
       * Pairs one stored value with the number of inputs equal to it. Ordering comes only from the
       * wrapped value's compareTo.
       */
      protected class RefCountValue
      	implements Comparable<Object> , Cloneable
      {
   	   	 static final long serialVersionUID = -6984102225919973906L;
   	   	 private IValue value;
   	     private int refCount = 0;

   	     public RefCountValue()
   	     {
   	    	 //default construction
   	     }
   	     
   	     public RefCountValue(IValue pValue, int pRefCount)
	     {   		
   	    	 this.value = pValue;
   	    	 this.refCount = pRefCount;   	    	
	     }
   	     
   	     /**
   	      * Also adds one to the count, so setting a value on a fresh object yields a count of 1.
   	      */
   	     public void setValue(IValue pValue)
   	     {
   	    	this.value = pValue;
   	    	refCount++;
   	     }
   	     
   	     public IValue getValue()
   	     {
   	    	 return this.value;
   	     }
   	     
   	     public void incrementRefCount()
   	     {
   	    	 refCount ++;
   	     }
   	     
   	  
   	     public void incrementRefCount(int pCount)
   	     {
   	    	 refCount += pCount;
   	     }

   	     public void decrementRefCount()
   	     {
   	    	 refCount --;
   	     }

   	     public void decrementRefCount(int pCount)
   	     {
   	    	 refCount -= pCount;
   	     }
   	     /**
   	      * 
   	      * @return refCount,  0 means does not referenced, should be removed
   	      */
   	     public int getRefCount()
   	     {
   	    	 return refCount;
   	     }
   	     
   	     @SuppressWarnings("unchecked")
   		 public int compareTo(Object obj)
   	     {
   		  IValue v = ((RefCountValue)obj).getValue(); 
   		  return value.compareTo(v);
   	     }
   	     
   	     /**
   	      * Object.clone is shallow, so the copy shares the same wrapped value.
   	      */
   	     public Object copy()
   	     {
   	    	 RefCountValue x = null;
   	    	 try
   	    	 {
   	    		 x = (RefCountValue)super.clone();
   	    	 }
   	    	 catch(java.lang.CloneNotSupportedException cnse)
   	    	 {
   	    		 throw new XQERuntimeException( cnse ) ;
   	    	 }
   	    	 return x;
   	     }
   	     
   	     @Override
		public boolean equals(Object o) 
   	     {
   			return this.value.equals(o);
   		 }   	     
   	     
   	     @Override
		public int hashCode() 
   	     {   		
   			return value.hashCode(); 
   		 }
      }
      
      public long getVersionID()
      {
          return 1;
      }

      public long getCount()
      {
          return count;
      }

      
   }
	
   /**
    * Any data type is accepted for the single argument.
    */
   public Min()  {super("Min", ACCEPTED_TYPES, false );}
   
   public static final byte[][] ACCEPTED_TYPES = {DataTypeCode.ALL_TYPES};

   public IDataType getResultDataTypeImpl( IDataType[] oDataTypes )  {return Min.getOutputType( oDataTypes );}
   
   public ISetFunctionState initialize(XDataContext context,IParameterEvaluator pEvaluator, IDataType type)
   {
      return new State(type);
   }   
   
   /**
    * The result has the type of the first argument.
    */
   public static IDataType getOutputType( IDataType[] oDataTypes )
   {
	   return oDataTypes[0];
   }
   
}

// eof
