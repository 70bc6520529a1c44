package com.norbevia.xqe.function.date;

import com.ibm.icu.util.TimeZone;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Internal function _shift_timezone: shifts a timestamp with time zone to a target time zone,
 * or a timestamp from one time zone to another.
 */
public class ShiftTimeZone extends ScalarFunction
{
	public static final String CANONICAL_NAME = "_shift_timezone";
	public static final int THREE = 3;
	
	/**
	 * Accepted argument types: a timestamp value followed by time zone ID strings
	 */
	public static final byte ACCEPTED_TYPES[][] = 
	{
		{ 53, 59 }, 
		DataTypeCode.ALL_TEXT_TYPES, DataTypeCode.ALL_TEXT_TYPES 
	};
	/**
	 * constructor 
	 */
	public ShiftTimeZone()
	{
	    super("ShiftTimeZone", ACCEPTED_TYPES, 2);
	}
	
	/**
	 * Get function output data type
	 * 
	 * @param oDataTypes - array of input types
	 * @return getOutputType()
	 */
	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
	{
		return getOutputType(oDataTypes);
	}

	/**
	 * Get function output data type
	 * 
	 * @param oDataTypes - array of input types
	 * @return IDataType - data type
	 */
	static public IDataType getOutputType(IDataType[] oDataTypes)
	{
	    // Two arguments mean a timestamp with time zone shifted to one target zone; any other
	    // count is treated as the three-argument form, which takes a plain timestamp.
	    if(oDataTypes.length == 2)
	    {
	        if (oDataTypes[0].getTypeName().equals("timestamp with time zone")) {
		        return DataTypeFactory.getTimestampWithTZType();
	        }
	        else
	        {
		        // The error reports the first argument's type name with position 1.
		        throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidArgumentTypeForNumOfArgs,
		                                oDataTypes[0].getTypeName(), Integer.valueOf(1), 
                                        CANONICAL_NAME);
	        }
	    }
	    else
	    {
            if (oDataTypes[0].getTypeName().equals("timestamp")) {
                return DataTypeFactory.getTimestampType();
            }
            else
            {
                throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidArgumentTypeForNumOfArgs,
                                        oDataTypes[0].getTypeName(), Integer.valueOf(1), 
                                        CANONICAL_NAME);
            }
	    }
	}

	/**
	 * use the table to get the parameter type
	 * 
	 * @param argNo - number of argument
	 * @return DataTypeFactory.getDataType
	 */
	static public IDataType getParameterType(int argNo)
	{
		// Only the first accepted type code of each argument row is returned, so argument 0 maps
		// to code 53.
		return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
	}

   	/**
   	 * Perform time zone shift on timestamp value. Returns shifted timestamp value.
   	 * 
     *NULL ARGUMENT HANDLING and INPUT ARGUMENT CHECKING
     *RESULT=NULL if ANY argument is NULL
     *if a non-null time zone argument is not a valid time zone, an error is raised
     *
	 * @param context - runtree context
	 * @param evaluator - external argument evaluator
	 * @param outputArg - output parameter
	 * 
	 * @return If one of the input parameter is NULL, the result is NULL
	 *      
	 * @throws XQERuntimeException
	 */
	public void execute(XDataContext context, IParameterEvaluator evaluator, IValue outputArg)
		throws XQERuntimeException
	{
  		IValue input1 = evaluator.getParameter(context, 0);   //timestamp
  		IValue input2 = evaluator.getParameter(context, 1);  //from timezone
  		
   		//timestamp with time zone 
 		if(evaluator.getParameterCount() == 2 && input1 instanceof TimestampWithTZValue)
 		{
        	if (input1.isNull() || input2.isNull()) 
        	{
        		outputArg.setNull();
        	}
        	else
  			{
				String targetTZstr = input2.toString(); 	//target timezone ID
   				TimestampWithTZValue inputTimestampWithTZ = DataValueFactory.createTimestampWithTZValue();
				// The input is copied into a fresh value so that changing its zone offset leaves
				// the evaluated argument untouched.
				inputTimestampWithTZ.copyFrom(input1);
				
				//date and targetTimeZone to TimestampWithTZValue
				TimeZone targetTZ = getTimeZoneFromID(targetTZstr, 2);
				// The offset is the raw offset plus the DST savings only when the target zone
				// observes DST at this instant, so the result carries the offset in force at that
				// moment.
				long targetOffset = targetTZ.getRawOffset();
				if (targetTZ.inDaylightTime(inputTimestampWithTZ.getDate())){
					targetOffset += targetTZ.getDSTSavings();
				}
				// The offset is in milliseconds and narrowed to int; a one-hour offset is 3600000.
				inputTimestampWithTZ.setTimeZone((int)targetOffset);
				
				((TimestampWithTZValue)outputArg).set(inputTimestampWithTZ);
				
  			}
 		}//timestamp with from and to time zones
   		else if(evaluator.getParameterCount() == 3 && input1 instanceof TimestampValue)
   		{
			// The third argument is evaluated only in the three-argument branch.
			IValue input3 = evaluator.getParameter(context, 2);   //to timezone
			
         	if (input1.isNull() || input2.isNull() || input3.isNull()) 
        	{
        		outputArg.setNull();
        	}
        	else
        	{
                TimestampValue inputTimestamp = DataValueFactory.createTimestampValue();
                inputTimestamp.copyFrom(input1);

                String fromTZstr = input2.toString();       //timezone
                TimeZone fromTZ = getTimeZoneFromID(fromTZstr, 2);
                long fromOffset = fromTZ.getRawOffset();
                	                
                TimestampValue fromTimestamp = DataValueFactory.createTimestampValue();
                // The zone is set before the string is parsed, so the wall-clock text is read as
                // local time in the source zone's standard offset.
                fromTimestamp.setTimeZone((int)fromOffset);
                fromTimestamp.set(inputTimestamp.getString());

                //adjustment if timestamp in time window of non-existing DST time
                if (fromTZ.inDaylightTime(fromTimestamp.getDate())) 
                {
                    // This must run before DST savings are added to the offset, because it may
                    // move the timestamp out of the skipped hour.
                    adjustTimestampWhenFoundInNonExistingDstWindow(fromTZ, fromTimestamp);
                    
                    fromOffset += fromTZ.getDSTSavings();
                }
                
                String targetTZstr = input3.toString();
                // Argument position 3 is reported for an invalid target zone, while the source
                // zone reports 2.
                TimeZone targetTZ = getTimeZoneFromID(targetTZstr, THREE);
                long targetOffset = targetTZ.getRawOffset();
                // DST for the target zone is tested at the source instant, not at the shifted
                // result.
                if (targetTZ.inDaylightTime(fromTimestamp.getDate())) 
                {
                    targetOffset += targetTZ.getDSTSavings();
                }

                TimestampValue targetTimestamp = DataValueFactory.createTimestampValue();
                targetTimestamp.setTimeZone((int)targetOffset);
                targetTimestamp.set(fromTimestamp.getString());
                
                //change date to time of targetTimestamp
                targetTimestamp.addSeconds((int)-fromOffset/1000);  //to UTC
                // The source offset is removed first to reach UTC, and then the target offset is
                // added. Example: with a +1h source and a -5h target, 12:00 becomes 11:00 UTC,
                // then 06:00.
                targetTimestamp.addSeconds((int)targetOffset/1000); //to target representation. 

                ((TimestampValue)outputArg).set(targetTimestamp.getString());
        	}
   		}
   		else
   		{
       	    throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidArgumentTypeForNumOfArgs, 
      		                              input1.getDataType().getTypeName(), Integer.valueOf(1), CANONICAL_NAME);
   		}
	}
	
	/**
	 * An unrecognised ID is detected by the zone returning the ID "Etc/Unknown", which is reported
	 * as an error instead of silently falling back to that zone.
	 */
	private TimeZone getTimeZoneFromID(String tzID, int argPos)
	{
		//raise an error if not valid
 		TimeZone tzObj = TimeZone.getTimeZone(tzID);
 		// The argPos value only labels which argument appears in the error message.
 		if(tzObj.getID().equals("Etc/Unknown"))
 		{
            throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidTimeZoneIdForFunction,
                                          tzID, Integer.valueOf(argPos), CANONICAL_NAME);
 		}
		
		
 		return tzObj; 	
	}
	
    /**
     * If the timestamp is in DST but the time one hour earlier is not, it lies in the first DST
     * hour or in the skipped hour, and it is moved one hour later; otherwise the net change is
     * zero.
     */
    private void adjustTimestampWhenFoundInNonExistingDstWindow(TimeZone tz, TimestampValue timestamp)
    {
        //moves the timestamp forward by one hour when it falls in the skipped hour at the start of DST,
        //otherwise leaves it unchanged
        if (tz.inDaylightTime(timestamp.getDate()))
        {
            timestamp.addHours(-1);
            if (!tz.inDaylightTime(timestamp.getDate())) 
            {
                timestamp.addHours(2);  //one hour earlier is standard time: net +1 hour
            }
            else
            {
                timestamp.addHours(1);  //still DST: restore original value
            }
        }
    }
}
