package com.norbevia.xqe.function.operator;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Unary plus: the value and its type pass through unchanged.
 */
public class UnaryPlus extends ScalarFunction
{
   /**
    * Accepts numerics and both interval kinds, 17 and 60; Negate does not accept 17.
    */
   public final static byte [][] ACCEPTED_TYPES=
   {
      {
         2,
         4,
         6,
         8,
         10,
         11,
         12,
         17,
         60
      }
   };

   public UnaryPlus ()
   {
      super ("UnaryPlus", ACCEPTED_TYPES, true);
   }
   

   @Override
   public IDataType getResultDataTypeImpl (IDataType [] oDataTypes)
   {
       return(getOutputType(oDataTypes));
   }

   
   static public IDataType getOutputType(IDataType [] inputTypes)
   {
      // The operand's type is returned as is, keeping its precision, scale and qualifier.
      IDataType oDataType = inputTypes[0];   
      return(oDataType);
   }

   /** 
    *  The evaluateFunction that will be executed at execution time.
    *  
    * @param context XDataContext - XDataContext used for calling the method.
    * @param pEvaluator IParameterEvaluator - ParameterEvaluator used.
    * @param outputArg IValue - Object into which the result is to be stored.
    * @throws XQERuntimeException
    * @see IParameterEvaluator
    */
   @Override
   public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
       throws XQERuntimeException
   {
      IValue input=pEvaluator.getParameter(context, 0);
      IValue output=outputArg;      
      
      // A null input leaves the output null; otherwise the value is copied over unchanged.
      if (input.isNull())
         output.setNull();
      else
         output.copyFrom(input);
   }
}
