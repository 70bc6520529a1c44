/*
 * Subclass of Mod that keeps Mod's accepted types and result-type rule but returns null from
 * execute when the divisor is zero.
 */
package com.norbevia.xqe.function.operator;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class SafeMod extends Mod
{
   public SafeMod()
   {
      super ("SafeMod");
   }

   @Override
   public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
       throws XQERuntimeException
   {
      NumericValue output = (NumericValue) outputArg;
      // Both inputs are cast to NumericValue so that isZero is available on the divisor.
      NumericValue input1=(NumericValue) pEvaluator.getParameter(context, 0);
      NumericValue input2=(NumericValue) pEvaluator.getParameter(context, 1);

      // Short-circuit order checks nulls before isZero. For example, 7 mod 0 yields null here
      // rather than reaching output.mod.
      if (input1.isNull() || input2.isNull() || input2.isZero())
         output.setNull();
      else
      {
         output.set(input1);
         output.mod(input2);
      }
   }
}
