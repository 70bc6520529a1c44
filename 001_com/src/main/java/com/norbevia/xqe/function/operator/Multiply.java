/*
 * Implements multiplication for numeric and interval operands. getOutputType derives the result
 * type by mapping each operand's type to its position in ACCEPTED_TYPES and reading a result code
 * from RESULT_TYPES at that row and column. It then refines precision, scale or interval qualifier
 * from the operands. execute multiplies the evaluated values into the output object. The
 * constructor hands both tables to BinaryNumericFunction.
 */
package com.norbevia.xqe.function.operator;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.types.IntervalType;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.values.IMultiplicable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BinaryNumericFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class Multiply extends BinaryNumericFunction
{
   /**
    * Row 0 lists the codes accepted for the left operand and row 1 those for the right. A code's
    * position in its row is the index used into RESULT_TYPES.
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
         60,
         107
      },
      {
         2,
         4,
         6,
         8,
         10,
         11,
         12,
         17,
         60,
         107
      }   
   };

   /**
    * Indexed as [left position][right position]. An entry equal to CCLDTYPEUNKNOWN marks a pair
    * with no product type, which getOutputType turns into null.
    */
   private static final byte RESULT_TYPES[][] =
   {
      {4, 6, 8, 8, 11, 11, 12, 17, 60, 0, 0, 0, 0, 0},
      {6, 6, 8, 8, 11, 11, 12, 17, 60, 0, 0, 0, 0, 0},
      {8, 8, 8, 12, 11, 11, 12, 17, 60, 0, 0, 0, 0, 0},
      {12, 12, 12, 12, 11, 11, 12, 17, 60, 0, 0, 0, 0, 0},
      {11, 11, 11, 11, 11, 11, 11, 0, 0, 0, 0, 0, 0, 0},
      {11, 11, 11, 11, 11, 11, 11, 0, 0, 0, 0, 0, 0, 0},
      {12, 12, 12, 12, 11, 11, 12, 0, 0, 0, 0, 0, 0, 0},
      {17, 17, 17, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {60, 60, 60, 60, 60, 60, 60, 0, 0, 0, 0, 0, 0, 0},
   };

   public Multiply ()
   {
      super ("Multiply", ACCEPTED_TYPES, RESULT_TYPES);
   }

   /**
    * Get an IDataType for the multiplication function.
    * @param oDataTypes An array of IDataType (might be just two IDataType arguments).
    * @return IDataType - the return type of the function.
    */
   public static IDataType getOutputType(IDataType [] oDataTypes)    
   {
      // An unresolved operand type gives no result type, while a null-typed operand makes the
      // whole product null-typed.
      if (oDataTypes[0] == null || oDataTypes[1] == null)
         return null;

      if (oDataTypes[0].isNullType() || oDataTypes[1].isNullType())
         return (DataTypeFactory.getNullType());

      IDataType oDataType = null;
      IDataType lDataType = oDataTypes[0];
      IDataType rDataType = oDataTypes[1];

      int lDataTypeIndex = getIndex(ACCEPTED_TYPES, lDataType, 0);
      int rDataTypeIndex = getIndex(ACCEPTED_TYPES, rDataType, 1);
      // A value of -1 from getIndex means the type is not in the accepted list for that side.
      if (lDataTypeIndex == -1 || rDataTypeIndex == -1)
         return null;

      byte cclDType = RESULT_TYPES[getIndex(ACCEPTED_TYPES, lDataType, 0)]
                                  [getIndex(ACCEPTED_TYPES, rDataType, 1)];

      if (cclDType == DataTypeCode.CCLDTYPEUNKNOWN)
         return null;

      // A floating-point decimal operand overrides the table and forces type code 12 with zero
      // precision and scale.
      if ((lDataType.isFloatingPointDecimal() || rDataType.isFloatingPointDecimal()))
      {
         oDataType = DataTypeFactory.getDataType ((byte) 12, 0, 0);
      }
      else if (DataTypeCode.isExactNumeric(cclDType))
      {
         // result precision and scale are the sums

         int precision = Math.min (lDataType.getPrecision() + rDataType.getPrecision(), 256);
         // Example: precision 10 scale 2 times precision 5 scale 3 gives precision 15 scale 5.
         // Precision is capped at 256 on the line above; scale is not capped.
         int scale = lDataType.getScale() + rDataType.getScale();

         oDataType = DataTypeFactory.getDataType (cclDType, precision, scale);
      }
      else
      {
         if (lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2 ||
             rDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2)
         {
            // A day-time interval operand yields a DAY_TO_SECOND interval with leading precision
            // 9. Below, it is narrowed to the operand's qualifier when the other side is numeric.
            IntervalDayTimeType intervalDT =
                  DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_DAY_TO_SECOND);
            // Stays -1 unless an interval operand supplies a fractional seconds precision; when
            // both do, the larger is kept.
            int idtfractionalSecondsPrecision = -1;

            intervalDT.setLeadingPrecision(9);

            if (lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2)
               idtfractionalSecondsPrecision = ((IntervalDayTimeType)lDataType).getFractionalSecondsPrecision();

            if (rDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2)
               idtfractionalSecondsPrecision = Math.max(((IntervalDayTimeType)rDataType).getFractionalSecondsPrecision(), idtfractionalSecondsPrecision);

            // One extra fractional digit is allowed, capped at 9: an operand precision of 6 gives
            // 7, and 9 stays 9.
            if (idtfractionalSecondsPrecision > -1)
               intervalDT.setFractionalSecondsPrecision(Math.min(9, idtfractionalSecondsPrecision + 1));

            // Interval times numeric, in either order, keeps the interval operand's qualifier. The
            // inequality test only skips a redundant set.
            if (lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2 && rDataType.isNumeric())
            {
               if (intervalDT.getQualifier() != ((IntervalType)lDataType).getQualifier())
               {
                  intervalDT.setQualifier(((IntervalType) lDataType).getQualifier());
               }
            }
            else if (lDataType.isNumeric() && rDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2)
            {
               if (intervalDT.getQualifier() != ((IntervalType)rDataType).getQualifier())
               {
                  intervalDT.setQualifier(((IntervalType)rDataType).getQualifier());
               }
            }
            oDataType = intervalDT;
         }
         else if (lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEYMINTERVAL ||
                  rDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEYMINTERVAL)
         {
            // Year-month intervals follow the same pattern without fractional seconds: leading
            // precision 9, and the interval operand's qualifier when paired with a numeric.
            IntervalYearMonthType intervalYM =
                  DataTypeFactory.getIntervalYearMonthType(IntervalQualifier.INTERVAL_YEAR_TO_MONTH);
            intervalYM.setLeadingPrecision(9);
            if (lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEYMINTERVAL && rDataType.isNumeric())
            {
               if (intervalYM.getQualifier() != ((IntervalType)lDataType).getQualifier())
               {
                  intervalYM.setQualifier(((IntervalType) lDataType).getQualifier());
               }
            }
            else if (lDataType.isNumeric() && rDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEYMINTERVAL)
            {
               if (intervalYM.getQualifier() != ((IntervalType)rDataType).getQualifier())
               {
                  intervalYM.setQualifier(((IntervalType)rDataType).getQualifier());
               }
            }
            oDataType = intervalYM;
         }
         else
         {
            // Any other non-exact code maps directly to its type with default attributes.
            oDataType = DataTypeFactory.getDataType (cclDType);
         }
      }



      return (oDataType);
   }

   @Override
   public IDataType getResultDataTypeImpl (IDataType [] oDataTypes)
   {
       return(getOutputType(oDataTypes));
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
      // The output object must implement IMultiplicable and both inputs must be Value instances,
      // or the casts throw ClassCastException.
      IMultiplicable output=(IMultiplicable) outputArg;
      Value input1=(Value) pEvaluator.getParameter(context, 0);
      Value input2=(Value) pEvaluator.getParameter(context, 1);

      // Null on either side gives a null product.
      if (input1.isNull() || input2.isNull())
         output.setNull();
      else
      {
         // The left operand is copied into the output and then multiplied in place by the right
         // one.
         output.set(input1);
         output.multiply(input2);
         // Format handling runs only for a non-null product, after the value is computed.
         setFormatID((Value) outputArg, "Multiply", input1, input2);
      }
   }
}
