/*
 * Implements the not-equals comparison, relying on ComparisonFunction for type handling and
 * producing a boolean at run time.
 */
package com.norbevia.xqe.function.operator;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ComparisonFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class NotEquals extends ComparisonFunction
{
   public NotEquals()
   {
      super ("NotEquals");
   }

   
   @Override
   public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
       throws XQERuntimeException
   {
      BooleanValue output = (BooleanValue) outputArg;
      IValue input1 = pEvaluator.getParameter(context, 0);
      IValue input2 = pEvaluator.getParameter(context, 1);

      // A null operand gives a null boolean, not false. Otherwise any nonzero compareTo result
      // means not equal, so comparing 3 with 3 yields false.
      if (input1.isNull() || input2.isNull())
         output.setNull();
      else
         output.set(input1.compareTo(input2) != 0);
   }
}
