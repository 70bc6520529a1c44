/*
 * Implements the modulo operator over two numeric arguments. The constructor registers the
 * accepted type sets with NumericFunction. getResultDataTypeImpl defers to the static
 * getOutputType to pick the result type when types are resolved. execute computes the remainder at
 * run time into an output value supplied by the caller. SafeMod extends this class and reuses its
 * type rules.
 */
package com.norbevia.xqe.function.operator;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.NumericFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Mod extends NumericFunction
{
   /**
    * Both argument positions accept the same numeric code set; getParameterType reads the first
    * code of a position's set.
    */
   public final static byte [][] ACCEPTED_TYPES=
   {
      DataTypeCode.ALL_NUMERIC_TYPES,
      DataTypeCode.ALL_NUMERIC_TYPES
   };

   public Mod()
   {
      this ("Mod");
   }

   public Mod (String fName)
   {
      super (fName, ACCEPTED_TYPES);
   }

   @Override
   public IDataType getResultDataTypeImpl (IDataType [] oDataTypes)
   {
         return(getOutputType(oDataTypes));
   }

   /**
    * Get an IDataType for the Mod function.
    * @param oDataTypes An array of IDataType of two canonicalized data types.
    * @return IDataType - The return type of the function.
    */
   public static IDataType getOutputType(IDataType [] oDataTypes)
   {
      //
      // the result takes the dividend's type unless only the divisor is approximate numeric
      //
      if (oDataTypes[0] == null)
         return(null);

      // An approximate dividend decides the result outright; the divisor's type is read only when
      // the dividend is exact.
      boolean dividendBaseTypeIsApproximateNumeric = oDataTypes[0].isApproximateNumeric();

      if (dividendBaseTypeIsApproximateNumeric)
         return (oDataTypes[0]);
      
      boolean divisorBaseTypeIsApproximateNumeric = oDataTypes[1].isApproximateNumeric();
      // At this point the dividend is exact, so equal flags mean both operands are exact and the
      // dividend's type wins. For an exact dividend and an approximate divisor, the divisor's type
      // is returned instead.
      if (dividendBaseTypeIsApproximateNumeric == divisorBaseTypeIsApproximateNumeric)
         return (oDataTypes[0]);
      
      return(oDataTypes[1]);
   }

    public static IDataType getParameterType (int argNo)
    {
        // Returns the type for the first code in the argument's accepted set, so argNo 0 and 1
        // give the same type.
        return(DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]));
    }
   
   @Override
   public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
       throws XQERuntimeException
   {
      NumericValue output = (NumericValue) outputArg;
      IValue input1=pEvaluator.getParameter(context, 0);
      IValue input2=pEvaluator.getParameter(context, 1);

      // A null on either side yields a null result; this path has no zero-divisor check, unlike
      // SafeMod.
      if (input1.isNull() || input2.isNull())
         output.setNull();
      else
      {
         // The output is loaded with the dividend and then reduced in place by the divisor, so the
         // set must come before the mod.
         output.set(input1);
         output.mod(input2);
      }
   }
}
