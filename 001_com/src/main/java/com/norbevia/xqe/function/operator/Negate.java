/*
 * Implements unary minus. The result type is always the operand's own type. execute copies the
 * operand into the output and flips its sign in place, passing nulls through as null.
 */
package com.norbevia.xqe.function.operator;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.INegatable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Negate extends ScalarFunction
{
   /**
    * A single argument position with its accepted type codes.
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
         60
      }
   };

   public Negate ()
   {
      super ("Negate", ACCEPTED_TYPES, true);
   }

   @Override
    public IDataType getResultDataTypeImpl(IDataType[] inputTypes)
    {
        return(getOutputType(inputTypes));
    }
   
   static public IDataType getOutputType(IDataType [] inputTypes)
   {
      // No widening is applied: the result keeps the input's type unchanged.
      IDataType oDataType = inputTypes [0];
      return (oDataType);
   }

   @Override
   public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
       throws XQERuntimeException
   {
      IValue input=pEvaluator.getParameter(context, 0);
      INegatable output=(INegatable) outputArg;

      if (!input.isNull())
      {
         // The copy must precede negate, since negate works on the output's current value.
         output.copyFrom(input);
         output.negate();
      }
      else
      {
         output.setNull();
      }
   }
}
