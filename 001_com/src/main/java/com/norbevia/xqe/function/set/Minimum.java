/*
 * Computes a running minimum of non-null inputs in a single forward pass. iterate keeps a
 * reference to the smallest value seen so far, and remove does nothing, so values cannot be
 * withdrawn. Because the comparison is strict, the first of several equal minimums is the one
 * kept.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Minimum
   extends SetFunction
{
   public static class State implements ISetFunctionState
   {  
	   /**
	    * Holds the input object itself, not a copy. It stays null until the first non-null input
	    * arrives.
	    */
	   protected IValue minValue = null;
	   
      public State()
      {      	
      }
            
      public State(IDataType type)
      {
      }
      
      public void iterate(XDataContext context, IParameterEvaluator pEvaluator)
      {
		  IValue input = pEvaluator.getParameter(context, 0);		  
		  // Replaces the stored value only when the input is strictly smaller. Example: inputs 4,
		  // null, 2, 2 end with the first 2.
		  if(!input.isNull() && (minValue == null || minValue.compareTo(input) > 0))
		  {
			  this.minValue = input;		
		  }		  
      }

      public void remove(XDataContext context, IParameterEvaluator pEvaluator)
      {
      }
      
      public void getResult(XDataContext context, IValue value)
      {
    	  // No non-null input gives a null result.
    	  if(null != minValue)
    		  value.copyFrom(this.minValue);
    	  else
    		  value.setNull();
      }
      
      public long getCount()
      {
    	  // Always reports 0, since rows are not counted.
    	  return 0;
      }
      
      public void terminate(XDataContext context)
      {    	
      }
   }
	
   public Minimum()  {super("Minimum", ACCEPTED_TYPES, false );}
   
   public static final byte[][] ACCEPTED_TYPES = {DataTypeCode.ALL_TYPES};

   public IDataType getResultDataTypeImpl( IDataType[] oDataTypes )  {return Minimum.getOutputType( oDataTypes );}
   
   public ISetFunctionState initialize(XDataContext context,IParameterEvaluator pEvaluator, IDataType type)
   {
      return new State(type);
   }   
   
   public static IDataType getOutputType( IDataType[] oDataTypes )
   {
	   return oDataTypes[0];
   }
   
}

// eof
