/*
 * Converts argument 0 into the output value, whose type comes from argument 1, optionally guided
 * by a format argument found among the evaluator's children. execute returns null for null input,
 * then picks a conversion by input and output types. It gives text output a collator when it has
 * none and validates the result against the input's type. Conversion failures are rethrown under
 * the ERROR on-error policy and become null otherwise. Argument checking delegates to
 * DataTypeComparator.isValidCast on the first two argument types.
 */
package com.norbevia.xqe.function.convert;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLFormat;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.providers.relational.LOCALCastFormatter;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.ExactNumericValue;
import com.norbevia.xqe.data.values.FloatValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.ObjectValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.XFormat;
import com.norbevia.xqe.runtree.relational.XScalarFunction;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.ibm.icu.text.DecimalFormat;

import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.ArrayList;

public class Cast extends ScalarFunction
{
    /**
     * Logger passed to validate after each conversion.
     */
    private static XQELogger mCastLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QueryEngine", LogLevel.INFO);
    
    public static final int TWO=2;
    public static final int THREE=3;
    /**
     * Argument count bounds; the constructor passes the same values, two and three.
     */
    public final static int MIN_ARGS = TWO;
    public final static int MAX_ARGS = THREE;

    /**
     * The third position, when present, accepts only text types.
     */
    private static final byte[][] ACCEPTED_TYPES = new byte[][]{DataTypeCode.ALL_TYPES, DataTypeCode.ALL_TYPES, DataTypeCode.ALL_TEXT_TYPES};

    public Cast()
    {
        super("Cast", Cast.ACCEPTED_TYPES, true, TWO, THREE);
    }

    public boolean isMetadataTypeArgumentAllowed()     
    { 
    	return true; 
    }
    
    /**
     * Returns the evaluated parameter at the index of the first SQLFormat or XFormat child, so it
     * relies on child indexes matching parameter indexes; any other evaluator type, or no such
     * child, gives null.
     */
    public ObjectValue retrieveFormatValue(
            XDataContext 		context,
            IParameterEvaluator pEvaluator )
    {
    	if ( pEvaluator instanceof SQLCast ) {
    		for (int i = 0; i<((SQLCast)pEvaluator).getNumberChildren(); i++) {
    			  if (((SQLCast)pEvaluator).getChild(i) instanceof SQLFormat) { //TODO check for PLNFormat..
    					return (ObjectValue)pEvaluator.getParameter( context, i );
    			  }
    		}
    	} else if (pEvaluator instanceof XScalarFunction) {
    		for (int i = 0; i<((XScalarFunction)pEvaluator).getNumberChildren(); i++) {
  			  if (((XScalarFunction)pEvaluator).getChild(i) instanceof XFormat) { 
  					return (ObjectValue) pEvaluator.getParameter( context, i );
  			  }
    		}
    	}
    	
    	return null;
    }
    
    @Override
    public void execute(
    		XDataContext 		context,
    		IParameterEvaluator pEvaluator, 
    		IValue 				output )
    {
        IValue input = pEvaluator.getParameter(context, 0);
        SQLAbstractFunction.OnErrorPolicy onErrorPolicy = pEvaluator.getOnErrorPolicy();

        // Null input returns before the format is looked up.
        if (input.isNull()) 
        {
            output.setNull();
            return;
        }
        
        // The format is only used by the text-to-date/time branch below.
        ObjectValue formatValue = retrieveFormatValue(context, pEvaluator);
        
        try 
        {
            IDataType dataType = input.getDataType();

            // Member values are converted through their string form into a fresh text value.
            if (dataType == MemberType.MEMBERTYPE) {
                String  sInput = input.toString();
                TextValue tInput  = DataValueFactory.createStringValue();
                tInput.set(sInput);
                output.copyFrom(tInput);
            }
            else if ((dataType instanceof TimeType) && (output.getDataType() instanceof TimestampType)) {
                ((Value) output).copyFrom(context, input);
            }
            else if(input instanceof ContextValue) {
            	// A ContextValue is unwrapped and its inner value copied; dataType still holds the
            	// wrapper's type for the validation below.
            	input = ((ContextValue) input).getValue();
            	output.copyFrom(input);
            }
            else if (input instanceof NumericValue && !(input instanceof ExactNumericValue) && output instanceof TextValue) {
                // Cast double value to string using a "0.0##...#E+ee" pattern 
            	DecimalFormat formatter = new DecimalFormat();
            	if (input instanceof FloatValue) {
                	formatter.applyPattern("0.0#####E+00");
            	} else {
                	formatter.applyPattern("0.0###############E+00");
            	}
            	// The formatted string is written directly into the TextValue with its state set
            	// to OK, not through copyFrom.
            	String val = formatter.format(((NumericValue)input).getObject());
                ((TextValue)output).setState(ValueState.OK);
                ((TextValue)output).setValue(val);
            }
            else if (input.getDataType().isTextType() && (output.getDataType().isDate() ||  output.getDataType().isTime() || output.getDataType().isTimestamp()) 
            				&& formatValue != null && !formatValue.isNull()) {
            	final Object[] obj = (Object[])formatValue.getObject();
            	final DateTimeFormatter dtf = (DateTimeFormatter)obj[0];
            	final ArrayList<ChronoField> accessors = (ArrayList<ChronoField>)obj[1];
            	final String convertedValue = LOCALCastFormatter.getInstance().convertToISOStandardFormat(input.toString(), output.getDataType(), accessors, dtf);
            	((DateTimeValue)output).set(convertedValue);
            }
            else {
                // Every other combination relies on the output value's own copyFrom conversion.
                output.copyFrom(input);
            }
            
            // Runs after every branch: text output without a collator gets the context's local
            // collator, and then the output is validated against the input's data type.
            if ((output instanceof TextValue) && ((TextValue)output).getCollator() == null) {
                ((TextValue)output).setCollator(context.getLocalCollator());
            }
            ((Value) output).validate(dataType, mCastLogger);
        }
        catch (ValueConversionException e) 
        {
            // Only the ERROR policy propagates a failed conversion; any other policy yields null.
            if (onErrorPolicy == SQLAbstractFunction.OnErrorPolicy.ERROR) 
            {
                throw e;
            }
            output.setNull();
        }
        catch (RuntimeException e) 
        {
            // Other runtime failures follow the same policy.
            if (onErrorPolicy == SQLAbstractFunction.OnErrorPolicy.ERROR)
            {
                throw e;
            }
            output.setNull();
        }
    }

    @Override
    public boolean hasVariantTypeArguments(IDataType[] fArgumentTypes) 
    {
        return false;
    }

    public boolean validArgumentTypesImpl(IDataType[] fArgumentTypes)
    {
        // The first two argument types are the source and the target of the cast.
        return DataTypeComparator.isValidCast(fArgumentTypes[0], fArgumentTypes[1]);      
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }
    
    public static IDataType getOutputType(IDataType[] oDataTypes) 
    {
        // The result type is the target type in argument 1, so a cast to varchar yields varchar.
        return oDataTypes[1];
    }
}
