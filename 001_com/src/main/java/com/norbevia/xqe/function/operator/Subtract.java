/*
 * Implements subtraction for numeric, interval and date-time operands. getOutputType looks up a
 * result code in RESULT_TYPES by the operands' positions in ACCEPTED_TYPES, then builds the
 * concrete type for that code. Exact numerics get a precision and scale, date-time results may be
 * rejected by interval qualifier, and interval results take a qualifier and fractional precision
 * from the operands. execute hands both evaluated operands to the output's subtract method.
 */
package com.norbevia.xqe.function.operator;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.data.values.ISubtractable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BinaryNumericFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class Subtract extends BinaryNumericFunction
{
   /**
    * Row 0 lists the left operand's accepted codes and row 1 the right's; positions in these rows
    * index RESULT_TYPES.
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
         59,
         58,
         57,
         53,
         52,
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
         59,
         58,
         57,
         53,
         52,
         107
      }
   };

   /**
    * Indexed as [left position][right position]. The first seven rows and columns pair the numeric
    * codes; the rest of the table pairs the remaining codes.
    */
   private static final byte RESULT_TYPES[][] =
   {
      {4, 6, 8, 12, 10, 11, 12, 0, 0, 0, 0, 0, 0, 0},
      {6, 6, 8, 12, 10, 11, 12, 0, 0, 0, 0, 0, 0, 0},
      {8, 8, 8, 12, 10, 11, 12, 0, 0, 0, 0, 0, 0, 0},
      {12, 12, 12, 12, 11, 11, 12, 0, 0, 0, 0, 0, 0, 0},
      {10, 10, 10, 11, 11, 11, 11, 0, 0, 0, 0, 0, 0, 0},
      {11, 11, 11, 11, 11, 11, 11, 0, 0, 0, 0, 0, 0, 0},
      {12, 12, 12, 12, 11, 11, 12, 0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0, 17, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0, 0, 60, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0, 59, 59, 60, 0, 0, 60, 0},
      {0, 0, 0, 0, 0, 0, 0, 0, 58, 0, 60, 0, 0, 60},
      {0, 0, 0, 0, 0, 0, 0, 57, 57, 0, 0, 60, 0, 0},
      {0, 0, 0, 0, 0, 0, 0, 53, 53, 60, 0, 0, 60, 0},
      {0, 0, 0, 0, 0, 0, 0, 0, 52, 0, 60, 0, 0, 60},
   };

   public Subtract ()
   {
      super ("Subtract", ACCEPTED_TYPES, RESULT_TYPES);
   }


   @Override
   public IDataType getResultDataTypeImpl (IDataType [] oDataTypes)
   {
       return(getOutputType(oDataTypes));
   }
   
  
   static public IDataType getOutputType (IDataType[] oDataTypes)
   {
      // Unresolved operand types give no result, and a null-typed operand gives the null type.
      if (oDataTypes[0] == null || oDataTypes[1] == null)
        return(null);

      if (oDataTypes[0].isNullType() || oDataTypes[1].isNullType())
        return(DataTypeFactory.getNullType());

      IDataType oDataType = null;
      IDataType lDataType = oDataTypes[0];
      IDataType rDataType = oDataTypes[1];
  
      // A date minus a timestamp is looked up as timestamp minus timestamp, so the left operand's
      // type is replaced before indexing.
      if (lDataType.isDate() && rDataType.isTimestamp())
        lDataType = TimestampType.TIMESTAMPTYPE;
      
      int lDataTypeIndex = getIndex(ACCEPTED_TYPES, lDataType, 0);
      int rDataTypeIndex = getIndex(ACCEPTED_TYPES, rDataType, 1);
      if (lDataTypeIndex == -1 || rDataTypeIndex == -1)
        return(null);

      // The result code selects how the concrete type is built below; a code not listed in the
      // switch goes to the default branch.
      byte cclDType = RESULT_TYPES[getIndex(ACCEPTED_TYPES, lDataType, 0)][getIndex(ACCEPTED_TYPES, rDataType, 1)];

      switch (cclDType)
      {
         case DataTypeCode.CCLDTYPEINT16:
         case DataTypeCode.CCLDTYPEINT32:
         case DataTypeCode.CCLDTYPEINT64:
         case DataTypeCode.CCLDTYPEDECIMAL:
         {
            // Any floating-point decimal operand forces type code 12 with zero precision and
            // scale.
            if (lDataType.isFloatingPointDecimal() || rDataType.isFloatingPointDecimal())
            {
               oDataType = DataTypeFactory.getDataType ((byte) 12, 0, 0);
            }
            else
            {
                /* For a subtract of two exact numerics the output type is kept,
                   with a precision derived from both operands and the larger scale. */
                int precision = getPrecision(lDataType, rDataType);
                // Scale is the larger operand scale, so scale 2 minus scale 4 gives scale 4.
                // Precision comes from the inherited getPrecision.
                int scale = Math.max(lDataType.getScale(), rDataType.getScale());
                oDataType = DataTypeFactory.getDataType(cclDType, precision, scale); 
            }
         } break;

         case DataTypeCode.CCLDTYPEYMINTERVAL:
         {
            // Year-month interval results take the type compatible with both operands.
            oDataType = DataTypeComparator.getCompatibleType(lDataType, rDataType);
         } break;

         case DataTypeCode.CCLDTYPEDATE2:
         {
            // Starts from type code 57 and is cleared to null below for a disallowed interval
            // qualifier.
            oDataType = DataTypeFactory.getDataType((byte) 57);

            // with a day-time interval on the right, only a day interval yields a type
            if (lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEDATE2 &&
                rDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2 &&
               (((IntervalDayTimeType)rDataType).getQualifier() != IntervalQualifier.INTERVAL_DAY))
            {
                oDataType = null;
            }
         } break;
         
         case DataTypeCode.CCLDTYPETIME2:
         {
            // Starts from type code 58; the check below clears it when the interval carries a day
            // field.
            oDataType = DataTypeFactory.getDataType((byte) 58);

            // with a day-time interval on the right, any interval involving days yields null
            if (lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPETIME2 &&
                rDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2)
            {
               IntervalQualifier dtQualifier = ((IntervalDayTimeType)rDataType).getQualifier();
               if ((dtQualifier == IntervalQualifier.INTERVAL_DAY ||
                    dtQualifier == IntervalQualifier.INTERVAL_DAY_TO_HOUR ||
                    dtQualifier == IntervalQualifier.INTERVAL_DAY_TO_MINUTE ||
                    dtQualifier == IntervalQualifier.INTERVAL_DAY_TO_SECOND))
                   oDataType = null;
            }
         } break;
         
         case DataTypeCode.CCLDTYPEINTERVAL2:
         {
             // Interval minus interval yields the compatible type of both operands. Otherwise the
             // interval shape follows the date-time operand's kind, checked time first, then date,
             // then timestamp. If none matches, the result stays null.
             if (lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2 &&
                     rDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2)
             {
                 oDataType = DataTypeComparator.getCompatibleType(lDataType, rDataType);
             }
             else if (lDataType.isTime() || rDataType.isTime())
             {
                 // maxScale becomes the larger fractional seconds precision among the time
                 // operands. It stays -1 when none reports one, leaving the HOUR_TO_SECOND
                 // default.
                 int maxScale = -1;
                 IntervalDayTimeType intervalDT =
                 DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_HOUR_TO_SECOND);

                 if (lDataType.isTime() )
                     maxScale = ((TimeType)lDataType).getFractionalSecondsPrecision();
                 if (rDataType.isTime() )
                     maxScale = Math.max(maxScale, ((TimeType)rDataType).getFractionalSecondsPrecision());
                 if (maxScale > -1)
                    intervalDT.setFractionalSecondsPrecision(maxScale);
                 oDataType = intervalDT;
             }
             else if (lDataType.isDate() || rDataType.isDate())
             {
                 // Date differences get the INTERVAL_DAY qualifier with no fractional seconds set.
                 oDataType = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_DAY);
             }
             else if (lDataType.isTimestamp() || rDataType.isTimestamp())
             {
                 // Same as the time case but with DAY_TO_SECOND; for example, timestamps with
                 // precisions 3 and 6 give a fractional precision of 6.
                 int maxScale = -1;
                 IntervalDayTimeType intervalDT =
                 DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_DAY_TO_SECOND);
                 
                 if (lDataType.isTimestamp() )
                     maxScale = ((TimestampType)lDataType).getFractionalSecondsPrecision();
                 if (rDataType.isTimestamp() )
                     maxScale = Math.max(maxScale, ((TimestampType)rDataType).getFractionalSecondsPrecision());
                 if (maxScale > -1)
                    intervalDT.setFractionalSecondsPrecision(maxScale);
                 oDataType = intervalDT;
             }
         }   break;

         default:
         {
            // Any other code maps directly to its type with default attributes.
            oDataType = DataTypeFactory.getDataType(cclDType);
         } break;
      }
      
      return (oDataType);
   }

   
   /**
    *  The evaluateFunction that will be executed at execution time.
    *
    * @param aContext XDataContext - XDataContext used for calling the method.
    * @param pEvaluator IParameterEvaluator - ParameterEvaluator used.
    * @param outputArg IValue - Object into which the result is to be stored.
    * @throws XQERuntimeException
    * @see IParameterEvaluator
    */
   @Override
   public void execute (XDataContext aContext, IParameterEvaluator pEvaluator, IValue outputArg)
       throws XQERuntimeException
   {
      // The output must implement ISubtractable and both inputs must be Value instances, or the
      // casts throw ClassCastException.
      ISubtractable output = (ISubtractable) outputArg;
      Value input1 = (Value) pEvaluator.getParameter(aContext, 0);
      Value input2 = (Value) pEvaluator.getParameter(aContext, 1);

      if (input1.isNull() || input2.isNull())   // null values are not subtracted
        output.setNull();
      else
      {
          // Unlike Multiply, subtract takes both operands directly, so the output is not preloaded
          // with the left operand.
          output.subtract(input1, input2);
          // Format handling applies only to non-null results and runs after the subtraction.
          setFormatID((Value) outputArg, "Subtract", input1, input2);
      }
   }

}
