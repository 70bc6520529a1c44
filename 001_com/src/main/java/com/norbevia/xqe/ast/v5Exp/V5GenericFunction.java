package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLNativeSql;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMConnection;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.ClobType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DateType;
import com.norbevia.xqe.data.types.FloatType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.data.types.VariantType;
import com.norbevia.xqe.function.date.AddDays;
import com.norbevia.xqe.function.date.AddHours;
import com.norbevia.xqe.function.date.AddMinutes;
import com.norbevia.xqe.function.date.AddMonths;
import com.norbevia.xqe.function.date.AddSeconds;
import com.norbevia.xqe.function.date.AddYears;
import com.norbevia.xqe.function.date.Age;
import com.norbevia.xqe.function.date.DayOfWeek;
import com.norbevia.xqe.function.date.DayOfYear;
import com.norbevia.xqe.function.date.DaysBetween;
import com.norbevia.xqe.function.date.DaysToEndOfMonth;
import com.norbevia.xqe.function.date.FirstOfMonth;
import com.norbevia.xqe.function.date.HoursBetween;
import com.norbevia.xqe.function.date.LastOfMonth;
import com.norbevia.xqe.function.date.MakeTimestamp;
import com.norbevia.xqe.function.date.MinutesBetween;
import com.norbevia.xqe.function.date.MonthsBetween;
import com.norbevia.xqe.function.date.SecondsBetween;
import com.norbevia.xqe.function.date.ShiftTimeZone;
import com.norbevia.xqe.function.date.WeekOfYear;
import com.norbevia.xqe.function.date.YMDIntBetween;
import com.norbevia.xqe.function.date.YearsBetween;
import com.norbevia.xqe.function.numeric.Ascii;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.fds.FDSDataTypeEnum;
import com.norbevia.xqe.util.fds.FDSException;
import com.norbevia.xqe.util.fds.IFunctionDefinition;
import com.norbevia.xqe.util.fds.IFunctionNode;
import com.norbevia.xqe.util.fds.IFunctionParameter;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

//
//  When adding new functions please double-check and/or add function-specific methods
//  for code refactoring. Default behaviour is written to function "default:"
//  in getDataType(), getDataTypeOfV5ParameterChildAtIndex() and 
//  getPossibleDataTypesForArgument().
//
public class V5GenericFunction extends AbstractV5ValueExpression
{

    //Constants
    public static final String NODE_TYPE_NAME = "V5GenericFunction";

    public static final int SUBTYPE_UNKNOWN = 0;
    public static final int SUBTYPE_ADD_SECONDS = 1;
    public static final int SUBTYPE_ADD_MINUTES = 2;
    public static final int SUBTYPE_ADD_HOURS = 3;
    public static final int SUBTYPE_ADD_DAYS = 4;
    public static final int SUBTYPE_ADD_MONTHS = 5;
    public static final int SUBTYPE_ADD_YEARS = 6;
    public static final int SUBTYPE_SECONDS_BETWEEN = 7;
    public static final int SUBTYPE_MINUTES_BETWEEN = 8;
    public static final int SUBTYPE_HOURS_BETWEEN = 9;
    public static final int SUBTYPE_AGE = 10;
    public static final int SUBTYPE_DAY_OF_WEEK = 11;
    public static final int SUBTYPE_DAY_OF_YEAR = 12;
    public static final int SUBTYPE_DAYS_BETWEEN = 13;
    public static final int SUBTYPE_DAYS_TO_END_OF_MONTH = 14;
    public static final int SUBTYPE_FIRST_OF_MONTH = 15;
    public static final int SUBTYPE_LAST_OF_MONTH = 16;
    public static final int SUBTYPE_MAKE_TIMESTAMP = 17;
    public static final int SUBTYPE_MONTHS_BETWEEN = 18;
    public static final int SUBTYPE_WEEK_OF_YEAR = 19;
    public static final int SUBTYPE_YEARS_BETWEEN = 20;
    public static final int SUBTYPE_YMDINT_BETWEEN = 21;
    public static final int SUBTYPE_ASCII = 22;
    public static final int SUBTYPE_SHIFT_TIMEZONE = 23;

    public static final String PROP_STRING_NAME = "name";

    public static final String PROP_OBJECT_DATATYPE = "dataType";

    public static final String VENDOR_INFORMIX = "V_Informix";
    public static final String VENDOR_SYBASE_ASE = "V_Sybase";
    public static final String IS_COLUMN = "isColumn";
    public static final String PROP_FDS_FORMAT_STRING = "fdsFormatString";

    public void setName(String name)
    {
        setPropertyValue(PROP_STRING_NAME, name);
    }

    @Override
    public String getName()
    {
        return (String)getPropertyValue(PROP_STRING_NAME);
    }

    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    @Override
    public IDataType getDataType()
    {
        // A type set explicitly through setDataType, or cached by an earlier call, always wins
        // over derivation from the children.
        IDataType result = (IDataType)getPropertyValue(PROP_OBJECT_DATATYPE);
        if (result != null)
        {
            return result;
        }

        // Any child without a known type makes the whole result null, and nothing is cached, so a
        // later call can retry once the children are typed.
        IDataType[] oDataTypes = this.getChildDataTypes();
        //If the oDataTypes contains null, terminate early.
        for (IDataType dt : oDataTypes){
        	if (dt == null)
        		return null;
        }

        switch (mSubtype)
        {
        	case SUBTYPE_ADD_SECONDS:        		
        		result = AddSeconds.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_ADD_MINUTES:
        		result = AddMinutes.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_ADD_HOURS:
        		result = AddHours.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_ADD_DAYS:
        		result = AddDays.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_ADD_MONTHS:
        		result = AddMonths.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_ADD_YEARS:
        		result = AddYears.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_SECONDS_BETWEEN:
        		result = SecondsBetween.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_MINUTES_BETWEEN:
        		result = MinutesBetween.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_HOURS_BETWEEN:
        		result = HoursBetween.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_AGE:
        		result = Age.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_DAY_OF_WEEK:
        		result = DayOfWeek.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_DAY_OF_YEAR:
        		result = DayOfYear.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_DAYS_BETWEEN:
        		result = DaysBetween.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_DAYS_TO_END_OF_MONTH:
        		result = DaysToEndOfMonth.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_FIRST_OF_MONTH:
        		result = FirstOfMonth.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_LAST_OF_MONTH:
        		result = LastOfMonth.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_MAKE_TIMESTAMP:
        		result = MakeTimestamp.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_MONTHS_BETWEEN:
        		result = MonthsBetween.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_WEEK_OF_YEAR:
        		result = WeekOfYear.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_YEARS_BETWEEN:
        		result = YearsBetween.getOutputType(oDataTypes);
        		break;
        	case SUBTYPE_YMDINT_BETWEEN:
        		result = YMDIntBetween.getOutputType(oDataTypes);
        		break;
            case SUBTYPE_ASCII:
                result = Ascii.getOutputType(oDataTypes);
                // Ascii is the only subtype whose null output type is handled here. The node is
                // demoted to SUBTYPE_UNKNOWN and given a lower-cased name, so later passes treat
                // it like any other unknown function, and VARIANT is cached as its type.
                if(result == null)
                {
                    // We shouldn't see nulls coming back, but the getOutputType methods CAN return null. Lets handle it the safe way.
                    // Passthrough the function with null data types (just like UNKNOWN) and reset the result to variant for now.
                    // If we have concrete argument data types that the CQE has issue with, that problem should be handled at CQE.
                    setSubType(this.SUBTYPE_UNKNOWN);
                    // This assumes a name has been set. A null name makes toLowerCase throw.
                    setName(this.getName().toLowerCase());
                    result = VariantType.VARIANT;
                }
                break;
        	case SUBTYPE_SHIFT_TIMEZONE:
        		result = ShiftTimeZone.getOutputType(oDataTypes);
        		break;
        	// VARIANT is also cached for these functions, so their type is not re-derived later.
        	default: //some functions includes date,time,timestamp,interval and their return data types are dynamic, can not know at admin time.
        		result = VariantType.VARIANT ;
        		break ;
        		
        }
        // The computed type is cached in a property and returned directly on every later call.
        // Changing children or subtype afterwards does not recompute it unless setDataType is
        // called again.
        setDataType(result);
        return result;
    }

    public void setDataType(IDataType dataType)
    {
        setPropertyValue(PROP_OBJECT_DATATYPE, dataType);
    }

    /**
     * NUMERIC and INTEGER both map to the integer type. Any FDS type not listed here yields null,
     * which callers turn into VARIANT.
     */
    public static IDataType getDataType(FDSDataTypeEnum dataType)
    {
    	switch (dataType) 
    	{
    		case STRING:
    		{
    			return VarcharType.DEFAULTVARCHARTYPE;
    		}
    		case NUMERIC:
    		case INTEGER:
    		{
    			return IntegerType.INTEGERTYPE;
    		}
    		case FLOAT:
    		{
    			return FloatType.FLOATTYPE;
    		}
    		case DATE:
    		{
    			return DateType.DATETYPE;
    		}
    		case TIME:
    		{
    			return TimeType.TIMETYPE;
    		}
    		case DATETIME:
    		{
    			return TimestampType.TIMESTAMPTYPE;
    		}
    		case TEXTBLOB:
    		{
    			return ClobType.CLOBTYPE;
    		}
    		case ANY_VALUE:
    		{
    			return VariantType.VARIANT;
    		}
    		default:
    		{
    			break;
    		}
    	}
    	
    	return null;
    }
    
	/*
	 * Gets vendor ID that is implicitly required when user executes a native 
	 * function rather than EAA function in either prompt or calculate or filter
	 * 
	 * @param jdbcInterface, interface ID of the data source
	 * @param cmDataSourceName, Content Manager data source name
	 * @return vendor ID of the native function
	 */ 
	public static String getVendorID(String jdbcInterface, String cmDataSourceName)
	{
		String vendorID = "";
		// Interface codes are compared case-insensitively, and each native code is paired with its
		// "JD-" variant so both resolve to the same vendor function set.
		if ("OR".equalsIgnoreCase(jdbcInterface) ||
				"JD-OR".equalsIgnoreCase(jdbcInterface))
		{
			vendorID = "V_Oracle";
		}
		else if ("D2".equalsIgnoreCase(jdbcInterface) ||
				"JD-D2".equalsIgnoreCase(jdbcInterface))
		{
			vendorID = "V_DB2" ;
		}
		else if ("OL".equalsIgnoreCase(jdbcInterface) ||
				"SS".equalsIgnoreCase(jdbcInterface) ||
				"JD-SS".equalsIgnoreCase(jdbcInterface))
		{
			vendorID = "V_SQLServer";
		}
		else if ("TD".equalsIgnoreCase(jdbcInterface) ||
				"JD-TD".equalsIgnoreCase(jdbcInterface))
		{
			vendorID = "V_Teradata";
		}
		else if ("NZ".equalsIgnoreCase(jdbcInterface) ||
				"JD-NZ".equalsIgnoreCase(jdbcInterface))
		{
			vendorID = "V_Netezza";
		}
		else if ("IF".equalsIgnoreCase(jdbcInterface))
		{
			vendorID = VENDOR_INFORMIX;
		}
		else if ("CT".equalsIgnoreCase(jdbcInterface))
		{
			vendorID = VENDOR_SYBASE_ASE;
		}
		else if ("JDBC".equalsIgnoreCase(jdbcInterface))
		{

			// find out the connection string starting the connection object.
			ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
			Collection<ICMConnection> conns = ContentManager.getConnections(env.getRequestEnvironment(), cmDataSourceName);
			// This assumes the data source has at least one connection. An empty collection makes
			// next() throw NoSuchElementException.
			String cs = conns.iterator().next().getConnectionString();
			String[] tokens = cs.split("URL=jdbc:");
			// A connection string without "URL=jdbc:" leaves the vendor ID empty.
			if (tokens.length < 2 )
			{
				return vendorID;
			}
			String[] protocol = tokens[1].split(":");
			if (tokens.length < 1 )
			{
				return vendorID;
			}

			if ("exa".equalsIgnoreCase(protocol[0]))
			{
				vendorID = "V_Exasol";
			}
			else if ("portal".equalsIgnoreCase(protocol[0]))
			{
				vendorID = "V_Greenplum";
			}
			else if ("informix-sqli".equalsIgnoreCase(protocol[0]))
			{
				vendorID = "V_Informix";
			}
			else if ("mysql".equalsIgnoreCase(protocol[0]))
			{
				vendorID = "V_MySQL";
			}
			else if ("paraccel".equalsIgnoreCase(protocol[0]))
			{
				vendorID = "V_Paraccel";
			}
			else if ("postgresql".equalsIgnoreCase(protocol[0]))
			{
				vendorID = "V_Postgres";
			}
			else if ("sybase".equalsIgnoreCase(protocol[0]))
			{
				vendorID = "V_Sybase";
			}
			else if ("vectorwise".equalsIgnoreCase(protocol[0]))
			{
				vendorID = "V_Vectorwise";
			}
			else if ("vertica".equalsIgnoreCase(protocol[0]))
			{
				vendorID = "V_Vertica";
			}
		}
		// An unrecognised interface or subprotocol returns the empty string, not null. Callers
		// that only test for null will then pass an empty vendor ID on as a filter.
		return vendorID;
	}
    
    /**
     * Sets subtype
     * @param type subtype
     */
    @Override
    public void setSubType(int type)
    {
        // The subtype is stored both in the field that drives the switches and as a pooled Integer
        // property, so the two must be set together through this method.
        mSubtype = type ;
        setPropertyValue("subtype", XQEIntegerPool.getInteger(mSubtype));
    }

    /*
     * Depending on its V5_GENERIC_FUNCTION child index, get the parameter data type
     * 
     * @param index, child index
     * 
     * @return the data type to use for the parameter
     */
    @Override
    public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) 
    {
    	IDataType dataType = null;

    	switch (mSubtype)
    	{
    		case SUBTYPE_ADD_SECONDS:
    		{
    			dataType = AddSeconds.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_ADD_MINUTES:
    		{
    			dataType = AddMinutes.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_ADD_HOURS:
    		{
    			dataType = AddHours.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_ADD_DAYS:
    		{
    			dataType = AddDays.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_ADD_MONTHS:
    		{
    			dataType = AddMonths.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_ADD_YEARS:
    		{
    			dataType = AddYears.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_SECONDS_BETWEEN:
    		{
    			dataType = SecondsBetween.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_MINUTES_BETWEEN:
    		{
    			dataType = MinutesBetween.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_HOURS_BETWEEN:
    		{
    			dataType = HoursBetween.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_AGE:
    		{
    			dataType = Age.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_DAY_OF_WEEK:
    		{
    			dataType = DayOfWeek.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_DAY_OF_YEAR:
    		{
    			dataType = DayOfYear.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_DAYS_BETWEEN:
    		{
    			dataType = DaysBetween.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_DAYS_TO_END_OF_MONTH:
    		{
    			dataType = DaysToEndOfMonth.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_FIRST_OF_MONTH:
    		{
    			dataType = FirstOfMonth.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_LAST_OF_MONTH:
    		{
    			dataType = LastOfMonth.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_MAKE_TIMESTAMP:
    		{
    			dataType = MakeTimestamp.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_MONTHS_BETWEEN:
    		{
    			dataType = MonthsBetween.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_WEEK_OF_YEAR:
    		{
    			dataType = WeekOfYear.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_YEARS_BETWEEN:
    		{
    			dataType = YearsBetween.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_YMDINT_BETWEEN:
    		{
    			dataType = YMDIntBetween.getParameterType(index);
    			break;
    		}
    		case SUBTYPE_SHIFT_TIMEZONE:
    		{
    			dataType = ShiftTimeZone.getParameterType(index);
    			break;
    		}
    		default:
    		{	//other functions will return list of possible data type for this parameter
    	    	// Functions without a dedicated subtype take the first candidate type for this
    	    	// argument. Because candidates are appended per matching overload, the order of
    	    	// the FDS definitions decides which type wins.
    	    	List<IDataType> possibleDataTypes = V5GenericFunction.getPossibleDataTypesForArgument(this, getChild(index));
    	    	if (!possibleDataTypes.isEmpty())
    	    	{
    	    		dataType = possibleDataTypes.get(0);
    	    	}
    	    	else
    	    	{ // do not return null, fall back to the string type
    	    		dataType = DataTypeFactory.getStringType() ;
    	    	}
    			break;
    		}
    	}
    	
    	return dataType;
    }
    
	/*
	 * Gets possible data types for a V5 generic function argument. For 
     * date, time, timestamp, interval functions, the return data types are dynamic, can not know at admin time. 
     * and there are possible types for these function arguments so filters can be applied correctly
     * 
     * @param v5GenericFunc, V5GenericFunction node
     * @param funcArgNode, function argument (a child of generic function)
     * 
     * @return List with types that can be used as a possible parameter type
	 * 
	 */ 
	public static List<IDataType> getPossibleDataTypesForArgument(V5GenericFunction v5GenericFunc, IXQEQueryNode funcArgNode)
	{
    	// pos is the zero-based index of the argument among the function's children. It indexes
    	// both ACCEPTED_TYPES and the FDS parameter list.
    	int pos = v5GenericFunc.getPositionOfChild(funcArgNode);
    	List<IDataType> dataDTs = new ArrayList<IDataType>();
    	byte[] dataTypes = null;

    	switch (v5GenericFunc.getSubType())
    	{
    		case V5GenericFunction.SUBTYPE_ADD_SECONDS:
    		{
    			dataTypes = AddSeconds.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_ADD_MINUTES:
    		{
    			dataTypes = AddMinutes.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_ADD_HOURS:
    		{
    			dataTypes = AddHours.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_ADD_DAYS:
    		{
    			dataTypes = AddDays.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_ADD_MONTHS:
    		{
    			dataTypes = AddMonths.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_ADD_YEARS:
    		{
    			dataTypes = AddYears.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_SECONDS_BETWEEN:
    		{
    			dataTypes = SecondsBetween.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_MINUTES_BETWEEN:
    		{
    			dataTypes = MinutesBetween.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_HOURS_BETWEEN:
    		{
    			dataTypes = HoursBetween.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_AGE:
    		{
    			dataTypes = Age.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_DAY_OF_WEEK:
    		{
    			dataTypes = DayOfWeek.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_DAY_OF_YEAR:
    		{
    			dataTypes = DayOfYear.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_DAYS_BETWEEN:
    		{
    			dataTypes = DaysBetween.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_DAYS_TO_END_OF_MONTH:
    		{
    			dataTypes = DaysToEndOfMonth.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_FIRST_OF_MONTH:
    		{
    			dataTypes = FirstOfMonth.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_LAST_OF_MONTH:
    		{
    			dataTypes = LastOfMonth.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_MAKE_TIMESTAMP:
    		{
    			dataTypes = MakeTimestamp.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_MONTHS_BETWEEN:
    		{
    			dataTypes = MonthsBetween.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_WEEK_OF_YEAR:
    		{
    			dataTypes = WeekOfYear.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_YEARS_BETWEEN:
    		{
    			dataTypes = YearsBetween.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_YMDINT_BETWEEN:
    		{
    			dataTypes = YMDIntBetween.ACCEPTED_TYPES[pos];
    			break;
    		}
    		case V5GenericFunction.SUBTYPE_SHIFT_TIMEZONE:
    		{
    			dataTypes = ShiftTimeZone.ACCEPTED_TYPES[pos];
    			break;
    		}
    		default:
    		{
    			try
    			{
    				IFunctionDefinition funcDef = IFunctionDefinition.Factory.createFDAllLocales();
    				funcDef.addContextFiltersForCQE();
    				funcDef.showHidden();
    				
    				// The model item's data source takes precedence. The SQL query is only
    				// consulted when no model item is found. With no vendor at all, the lookup is
    				// not narrowed to any vendor function set.
    				String vendorID = getVendorIdFromClosestModelItem(funcArgNode);
    				if (vendorID == null) {
    					vendorID = getVendorIdFromSQLQuery(funcArgNode);
    				}
    				if (vendorID != null) {
    					funcDef.addVendorFunctionSetFilter(vendorID);
    				}

    				// Overloads are looked up by the native name, while the ACCEPTED_TYPES tables
    				// above are indexed directly by argument position.
    				ArrayList<IFunctionNode> functionList = funcDef.findFuncListByName(v5GenericFunc.getNativeName());

    				int numOfArgsForGenericFunc = v5GenericFunc.getNumberChildren();
    				for (int i = 0; i < functionList.size(); i++)
    				{
    					IFunctionNode fdsFunc = functionList.get(i);
    					// check each function definition in the functionList for a match.
    					int numOfArgsForFdsFunc = fdsFunc.getParameters().size();
    					boolean isMatching = true;
    					// A definition is rejected only when the call has more arguments than it
    					// declares, or when one of the parameters the call leaves out is required
    					// (min occurs not zero).
    					if (numOfArgsForGenericFunc > numOfArgsForFdsFunc)
    					{ // the function call has more arguments than the function definition accepts.
    						isMatching = false;
    					}
    					else if (numOfArgsForGenericFunc < numOfArgsForFdsFunc)
    					{
    						//check if the rest function parameters which function call does not have is optional.
    						for (int j = v5GenericFunc.getNumberChildren(); j <numOfArgsForFdsFunc ; j++)
    						{
    							// foreach loop for the rest function parameters.
    							IFunctionParameter fdsFuncParam = fdsFunc.getParameters().get(j);
    							if (fdsFuncParam.getMinOccurs() != 0)
    							{  //  not a optinal parameter, so doesn't match.
    								isMatching = false;
    								break;
    							}
    						}
    					}
    					
    					if (isMatching)
    					{
    						// refer to function call parameters and current def one by one, including parameters values.
    						for (int j = 0; j < numOfArgsForGenericFunc; j++)
    						{
    							// The argument whose type is being sought is not compared, because
    							// its type is the unknown this search is meant to supply.
    							if (j == pos) // skip the pos we are trying to find
    								continue;
    							
    							String fdsFuncParamTypeString = fdsFunc.getParameterTypes().get(j);
    							FDSDataTypeEnum fdsFuncParamType = FDSDataTypeEnum.fromFDS(fdsFuncParamTypeString);

    							IXQEQueryNode paramNode = v5GenericFunc.getChild(j);
    							
    							IDataType genericFuncParamType = null;
    							// A V5Parameter without a "datatype" property gives no evidence
    							// either way, so it neither confirms nor rules out this overload.
    							if (paramNode instanceof V5Parameter && paramNode.getPropertyValue("datatype") == null)
    							{
    								// ignore parameters with no explicit data type
    								continue;
							    }
							    if (paramNode instanceof V5SimpleNode)
							    {
								    genericFuncParamType = ((V5SimpleNode)paramNode).getDataType();
							    }
							    else
							    if (paramNode instanceof V5DataItem)
							    {
								    genericFuncParamType = ((V5DataItem)paramNode).getDataType();
							    }
    							
    							// arguments of unknown type are not checked.
    							if (genericFuncParamType == null)
    								continue;
    							else if (fdsFuncParamType== FDSDataTypeEnum.STRING && !genericFuncParamType.isTextType())
    							{    
    								isMatching = false;
    								break;
    							}
    							else if (fdsFuncParamType==FDSDataTypeEnum.NUMERIC && !genericFuncParamType.isNumeric())
    							{
    								isMatching =false;
    								break;
    							}
    							else if (fdsFuncParamType==FDSDataTypeEnum.DATE && !genericFuncParamType.isDate())
    							{
    								isMatching =false;
    								break;
    							}
    							else if (fdsFuncParamType==FDSDataTypeEnum.TIME && !genericFuncParamType.isTime())
    							{
    								isMatching =false;
    								break;
    							}
    							else if (fdsFuncParamType==FDSDataTypeEnum.DATETIME && !genericFuncParamType.isTimestamp())
    							{
    								isMatching =false;
    								break;
    							}
    							else if (fdsFuncParamType==FDSDataTypeEnum.INTEGER && !genericFuncParamType.isInteger())
    							{
    								isMatching =false;
    								break;
    							}    
    						}     						

    						if (isMatching)
    						{
    							// Candidates from every matching overload are appended to the same
    							// list, so the result can hold duplicates and types from several
    							// overloads. An FDS type that has no mapping becomes VARIANT
    							// rather than being dropped.
    							IFunctionParameter param = fdsFunc.getParameters().get(pos);
    							for (FDSDataTypeEnum dType : param.getTypes())
    							{
    			    				IDataType dataType = getDataType(dType);
    			   					if (dataType==null)
    			    				{
    			    					dataType = VariantType.VARIANT;
    			    				}
    			    				dataDTs.add(dataType);
    			    			}

    							// if more than 1 data type for the argument, we also prefer the one based on the return type of the function
    							if (dataDTs.size() >1 || dataDTs.get(0).isVariant())
    							{							
    								// The return type's parameter position is one-based, so pos +
    								// 1 tests whether this argument is the one whose type becomes
    								// the function's return type.
    								if (fdsFunc.getReturnType().getParameterDataTypePosition() == (pos + 1))
    								{
    									// this means function argument is the source of function return type
    									// if any of the dataDTs are the same as a type needed for a return parameter then only return this
    									
    									IXQEQueryNode parent = v5GenericFunc.getParent();
    									if (parent instanceof V5SimpleNode)
    									{	//if function is under a node
    										// check if return type of a function is compatible with the parent of function
    										int funcPos = parent.getPositionOfChild(v5GenericFunc);
    										IDataType returnDataTypeOfFunc = ((V5SimpleNode)parent).getDataTypeOfV5ParameterChildAtIndex(funcPos);
    										if(returnDataTypeOfFunc != null)
    										{
    											for (IDataType dType : dataDTs)
    											{
    												if (DataTypeComparator.areCompatibleDataTypes(returnDataTypeOfFunc, dType))
    												{
    													dataDTs.clear();
    													dataDTs.add(returnDataTypeOfFunc);
    													return dataDTs;
    												}
    											}
    										}
    									}
    								}
    							}
    						}
    					}
    				}
    			}
    			catch (FDSException e)
    			{
    				dataDTs.add(VariantType.VARIANT);
    				return dataDTs;
    			}

    			// No overload matched, so the list may be empty here. Callers such as
    			// getDataTypeOfV5ParameterChildAtIndex must handle that case themselves.
    			return dataDTs;
    		}
    	}

		// Only the built-in subtypes reach this point. Each of their ACCEPTED_TYPES rows lists
		// byte type codes for argument position pos, and each code is converted to a data type in
		// table order.
		for (int i = 0; i < dataTypes.length; i++)
		{
			dataDTs.add(DataTypeFactory.getDataType(dataTypes[i]));
		}

		return dataDTs;
	}
	
	/*
	 * Gets vendor ID that is implicitly required when user executes a native 
	 * function rather than EAA function in either prompt or calculate or filter.
	 * The vendor ID is determined by finding the closest model data item
	 * 
	 * @param prompt, The prompt that user is working with
	 * @return vendor ID of the native function
	*/
	public static String getVendorIdFromClosestModelItem(IXQEQueryNode prompt)
	{
		IModelDataSource ds = null;
		IXQEQueryNode parent = prompt.getParent();
		// The walk climbs from the node's parent and stops at the first enclosing V5Query or
		// RQPQuery without searching that query node itself. The first ancestor that yields a data
		// source wins.
		while (ds == null && !(parent instanceof V5Query) && !(parent instanceof RQPQuery))
		{
			ds = getClosestDataSource(parent);
			parent = parent.getParent();
		}

		if (ds == null)
		{
			return null;
		}

		// The interface code of the model data source selects the vendor through getVendorID.
		String dsType = ds.getInterface();

		String functionSetId = getVendorID(dsType, ds.getCMDataSourceName());

		return functionSetId;
	}
	
	/*
	 * Gets vendor ID that is implicitly required when user executes a native 
	 * function rather than EAA function in either prompt or calculate or filter.
	 * The vendor ID is determined from SQL query. SQLNativeSql nodes are only 
	 * found within V5SQL queries.
	 * 
	 * @param param, The node that user is working with
	 * @return vendor ID of the native function
	*/
	public static String getVendorIdFromSQLQuery(IXQEQueryNode param) 
	{
		String functionSetId = null;
		
		// If the node has no ancestor of the given type, the cast result is null and no vendor ID
		// is found.
		V5Query v5Query = (V5Query) param.getAncestorOfType(V5NodeTypeEnum.QUERY);        	
    	V5SqlQuery v5SqlQuery = v5Query == null ? null : (V5SqlQuery)v5Query.getV5Source().getFirstChildByType(V5NodeTypeEnum.SQLQUERY);
    	
    	if (v5SqlQuery != null)
    	{    		 
            // Only the first native SQL descendant found in ordered traversal is used to decide
            // the vendor.
            SQLNativeSql sqlNativeQuery = (SQLNativeSql) v5Query.getV5Source().getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLNATIVESQL, false);
            if (sqlNativeQuery != null)
            {
           	 	IDataSource ds = sqlNativeQuery.getDataSource();
                if (ds != null)
                {
                    // A native SQL data source reports its interface through getType, which
                    // getVendorID interprets as an interface code.
                    String dsType = ds.getType();
                    String cmDSName = ds.getCMDataSourceName();
                	functionSetId = getVendorID(dsType, cmDSName);
                }                	
            }
        }
		
		return functionSetId;
	}

	// TODO: Handle the case when the model items from different data sources
	// are used.
	/**
	 *
	 * @param parent
	 *            node to look inside
	 * @return the closest data source or null if none are found
	 */
	@SuppressWarnings("deprecation")
	public static IModelDataSource getClosestDataSource(IXQEQueryNode parent)
	{
		// look for a sim model data item reference
		for (IXQEQueryNode child : parent.getChildren())
		{
            if (child instanceof V5BoundMultiPartIdentifier)
            {
                IMetadata metaData = ((V5BoundMultiPartIdentifier) child).getMetadata();

                if (metaData != null)
                {
                    // Only the first model data source of the identifier's connection is used,
                    // even when several exist.
                    return metaData.getConnection().getModelDataSources().get(0);
                }
            }
		}

		// look for another data item reference
		for (IXQEQueryNode child : parent.getChildren())
		{
			if (child instanceof V5BoundDataItemReference)
			{
				V5DataItem diRef = ((V5BoundDataItemReference) child).getRefDataItem();
				// The search recurses only into subtrees that contain a node of the type being
				// searched for, so branches that cannot yield a source are not descended into.
				if (diRef.hasDescendantOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false))
				{
					// The recursion follows the referenced data item's definition, which may sit
					// outside the current subtree.
					return getClosestDataSource(diRef);
				}
			}
		}

		// look for another expression
		for (IXQEQueryNode child : parent.getChildren())
		{
			if (child instanceof V5Expression
					|| child instanceof AbstractV5ValueExpression
					)
			{
				if (child.hasDescendantOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false))
				{
					return getClosestDataSource(child);
				}
			}
		}

		// look in the immediate projections
		for (IXQEQueryNode child : parent.getChildren())
		{
			if (child instanceof V5DataItem
					&& ((V5DataItem) child).getIsProjected())
			{
				if (child.hasDescendantOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false))
				{
					return getClosestDataSource(child);
				}
			}
		}
	
		// RQP processing
		for (IXQEQueryNode child : parent.getChildren())
		{
			if (child instanceof RQPDataItemRef)
			{
				RQPDataItem rqpDI = ((RQPDataItemRef) child).getReferencedItem();
				if (rqpDI.hasDescendantOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false))
				{
					return getClosestDataSource(rqpDI);
				}
			}
		}
		
		return null;
	}
    
    @Override
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton)
    {	
        if (!super.isSameExpression(node, compareCalcDefiniton))
        {
            return false;
        }
        
        // The base comparison has already accepted the node, so it is cast here and the names are
        // compared case-sensitively. A null name on this node throws.
        return getName().equals(((V5GenericFunction) node).getName());
    }
}
