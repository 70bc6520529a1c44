package com.norbevia.xqe.function;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.ArrayUtil;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Base implementation of all functions.
 */
public abstract class Function implements IFunction 
{    
    private String name;
    private String syntacticName;
    private String mangledName;
    private boolean isShareable = true;
    
    /**
     * Left null by constructors that take byte[][] type codes; only the IDataType constructors set
     * it.
     */
    protected IDataType[] argumentTypes; // types used to handle overload resolution
                          // and argument conversions in CCL.
    protected byte[][] cclArgumentTypes = null; // types used to validate arguments at runtime.

    /** Specifies which argument in cclArgumentTypes array corresponds 
     *  to the first parameter that is repeatable.
     */
    private int variableStartIdx = -1; 
    /**
     * Both stay 0 unless a min/max constructor sets them; when they differ, arguments from index
     * minParameters on are repeatable.
     */
    private int minParameters, maxParameters;

    public Function()
    {
    }

    public Function(String fName, String fSyntacticName)
    {
        this.name = fName;
        this.syntacticName = fSyntacticName;
    }
    public Function(String fName, String fSyntacticName, byte[][] fArgumentTypes)
    {
        this(fName, fSyntacticName);
        cclArgumentTypes = fArgumentTypes;
    }
    
    public Function(String fName, String fSyntacticName, byte[][] fArgumentTypes, int fVariableStartIdx)
    {
        this(fName, fSyntacticName, fArgumentTypes);
        this.variableStartIdx = fVariableStartIdx;
    }      
    
    public Function(String fName, String fSyntacticName, byte[][] fArgumentTypes, int minParms, int maxParms)
    {
        this(fName, fSyntacticName);
        cclArgumentTypes = fArgumentTypes;
        this.minParameters = minParms;
        this.maxParameters = maxParms;
        if (this.minParameters != this.maxParameters) variableStartIdx = minParameters;
    }
    
    public Function(String fName, String fSyntacticName, byte[][] fArgumentTypes, boolean fIsSharedFunction)
    {
        this(fName, fSyntacticName, fArgumentTypes);
        this.isShareable = fIsSharedFunction;
    }
    
    public Function(String fName, String fSyntacticName, byte[][] fArgumentTypes, boolean fIsSharedFunction, int minParms, int maxParms)
    {
        this(fName, fSyntacticName, fArgumentTypes, minParms, maxParms);
        this.isShareable = fIsSharedFunction;
    }

    public Function(String fName, String fSyntacticName, byte[][] fArgumentTypes, boolean fIsSharedFunction, int fVariableStartIdx)
    {
        this(fName, fSyntacticName, fArgumentTypes, fIsSharedFunction);
        this.variableStartIdx = fVariableStartIdx;
    }
    
    public Function(String fName, String fSyntacticName, IDataType[] fArgumentTypes, boolean fIsSharedFunction, int fVariableStartIdx)
    {
        this(fName, fSyntacticName);

        // Each argument becomes a list of accepted type codes so one argument can accept a family
        // of types.
        byte[][] cclDTypes = new byte[fArgumentTypes.length][];
        for (int i=0; i < fArgumentTypes.length; i++) {
            IDataType argType = fArgumentTypes[i];
            byte cclType = argType.getCCLTypeCode();
            // 22 is the variant type code
            if (cclType == DataTypeCode.CCLDTYPEVARIANT) {
            	// A variant argument is widened by subtype: any type, any numeric type, otherwise
            	// any character type.
            	if(argType.getSubType() == DataSubType.ANYTYPE){
                    cclDTypes[i] = DataTypeCode.ALL_TYPES;
            	}else if(argType.getSubType() == DataSubType.NUMERICTYPE){
            		cclDTypes[i] = DataTypeCode.ALL_NUMERIC_TYPES;
            	}else{
            		cclDTypes[i] = DataTypeCode.ALL_CHARACTER_TYPES;
            	}
            } else {
                cclDTypes[i] = new byte[] {cclType};
            }
        }
        this.argumentTypes = fArgumentTypes;
        this.cclArgumentTypes = cclDTypes;
        this.variableStartIdx = fVariableStartIdx;
    }    


    public Function(String fName, String fSyntacticName, IDataType[] fArgumentTypes, int minParms, int maxParms)
    {
        this(fName, fSyntacticName);

        // Each argument accepts exactly its own type code; no variant widening is done here.
        byte[][] cclDTypes = new byte[fArgumentTypes.length][1];
        for (int i=0; i < fArgumentTypes.length; i++) {
        	cclDTypes[i][0] = fArgumentTypes[i].getCCLTypeCode();
        }
        this.argumentTypes = fArgumentTypes;
        this.cclArgumentTypes = cclDTypes;
        this.minParameters = minParms;
        this.maxParameters = maxParms;
        if (this.minParameters != this.maxParameters) variableStartIdx = minParameters;
    }

    public Function(String fName, String fSyntacticName, IDataType[] fArgumentTypes, boolean fIsShareable, int minParms, int maxParms)
    {
        this(fName, fSyntacticName, fArgumentTypes, minParms, maxParms);
        this.isShareable = fIsShareable;
    }


    /*
     * From IFunction
     */
    public boolean hasSignature(IDataType[] argTypes)
    {
        return validArgumentTypes(argTypes, true);
    }
    
    public boolean hasSignature(IDataType[] argTypes, boolean strict)
    {
    	return validArgumentTypes(argTypes, strict);
    }
    
    @Override
    public IDataType getResultDataType(IDataType[] fArgumentTypes)
    {
        IDataType result;
        // With no arguments the subclass decides directly, skipping the variant checks.
        if(fArgumentTypes == null || fArgumentTypes.length == 0) {
            result = getResultDataTypeImpl(fArgumentTypes);
        } else if (hasMetadataTypeArguments(fArgumentTypes) && !isMetadataTypeArgumentAllowed())
        {
            // A metadata-typed argument the function cannot accept makes the result variant
            // instead of failing.
            result = DataTypeFactory.getDataType((byte) 22);
        }
        else
        {
            // Any variant argument makes the result variant, since the concrete type is unknown
            // until runtime.
            if (hasVariantTypeArguments(fArgumentTypes))
            {
                result = DataTypeFactory.getDataType((byte) 22);
            }
            else
            {	
            	result = getResultDataTypeImpl(fArgumentTypes);
            }
        }
        // A null result is logged and replaced by the variant type, so callers never get null.
        if (result == null)
        {
        	XQELogger log = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QueryProcessing", LogLevel.WARN);
        	if (log.isOn())
        	{
        		StringBuilder parameter = new StringBuilder();
        		parameter.append(getName());
        		parameter.append("(");
        		// Only reached with at least one argument; an empty or null array always gets a
        		// non-null result above.
        		for (int i=0; i<fArgumentTypes.length; i++)
        		{
        			if (i > 0) parameter.append(",");
        			if(fArgumentTypes[i] == null)
        			{
        				parameter.append(NULL_STRING);
        			}
        			else
        			{
        				parameter.append(fArgumentTypes[i].getTypeName());
        			}
        		}
        		parameter.append(")");
        		log.log(String.format("Unable to process %1$s function locally, will push to DB",parameter.toString()));
        	}
        	result = DataTypeFactory.getVariantType();
        }
        return result;
    }
    
    public static final String NULL_STRING = "<null>";
    
    public IDataType[] getArgumentTypes()
    {
    	return argumentTypes;
    }
    
    public boolean hasVariantTypeArguments(IDataType[] fArgumentTypes)
    {
        for (int i=0; i < fArgumentTypes.length; i++) {
            if (fArgumentTypes[i] != null && fArgumentTypes[i].getCCLTypeCode() == DataTypeCode.CCLDTYPEVARIANT) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasMetadataTypeArguments(IDataType[] fArgumentTypes)
    {
        for (int i=0; i < fArgumentTypes.length; i++) {
            if (fArgumentTypes[i] != null && fArgumentTypes[i].getSubType() == DataSubType.METADATATYPE) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * This method will be override to return the result type of the function, based on the input types. 
     */
    protected abstract IDataType getResultDataTypeImpl(IDataType[] fArgumentTypes);
    
    public boolean isMetadataTypeArgumentAllowed()
    {
        return false;
    }
    
    /**
     * Returns true if the arguments match the argument list expected by the function,
     * otherwise false.
     */
    public boolean validArgumentTypes(IDataType[] fArgumentTypes)
    {
    	return validArgumentTypes(fArgumentTypes, true);
    }
    
    public boolean validArgumentTypes(IDataType[] fArgumentTypes, boolean strict)
    {
        try {
            validateArgumentTypes(fArgumentTypes, strict);
        } catch (XQERuntimeException e) {
            return false;
        }
        return true;
    }
    
    /**
     * This method will compare the arguments with the valid argument types list for that function
     * @param fArgumentTypes
     * @throws XQERuntimeException
     */
    @Override
    public void validateArgumentTypes(IDataType[] fArgumentTypes) throws XQERuntimeException 
    {
        validateArgumentTypes(fArgumentTypes,true);
    }
    
    public void validateArgumentTypes(IDataType[] fArgumentTypes, boolean strict) throws XQERuntimeException 
    {
        //Nothing to do for this function
        if(cclArgumentTypes == null) return;
        //validate the length
        boolean isValid = true;
        // Without a repeatable section the count must match exactly; otherwise at least
        // variableStartIdx arguments are required.
        if (variableStartIdx < 0) 
        {
            if (fArgumentTypes.length!=cclArgumentTypes.length)
            {
                throw new XQERuntimeException(
                      XQEMessageKeys.PLN_InvalidArgumentCount,syntacticName.toLowerCase(),
                      Integer.toString(cclArgumentTypes.length));         
            }
        } 
        else if (fArgumentTypes.length < variableStartIdx) 
        {
            throw new XQERuntimeException(
                          XQEMessageKeys.PLN_InvalidArgumentCount,syntacticName.toLowerCase(),
                          Integer.toString(cclArgumentTypes.length));         
        }
        
        //Validate by types
        int k = 0;
        for (int i = 0; i < fArgumentTypes.length && isValid; i++)
        {
            // Past the last declared type, checking wraps back to the repeatable section. Example:
            // 3 declared types, start index 1, 5 arguments check against types 0,1,2,1,2.
            if (k > cclArgumentTypes.length-1) k = variableStartIdx;
            //If one of the operators is variant this expression will be resolved based on the other operator's data type
            if(fArgumentTypes[i] != null && fArgumentTypes[i].getCCLTypeCode() != DataTypeCode.CCLDTYPEVARIANT) 
            {
                isValid = isValidType(fArgumentTypes[i], cclArgumentTypes[k], strict); 
            } 
            else 
            {
                isValid = true;
            }
            
            if(!isValid) {
                throw new XQERuntimeException(
                          XQEMessageKeys.PLN_InvalidArgumentType, fArgumentTypes[i].toString(), Integer.valueOf(i+1), syntacticName.toLowerCase());    
            }
            ++k;
        }
    }


    /**
     * This method will be override by the function to validate the specific function restrictions
     * @param fArgumentTypes
     */
    @Override
    public void validateArgumentTypesImpl(IDataType[] fArgumentTypes) {
    }
    
 
    /**
     * Return true if the function can be shared between multiple threads of execution, 
     * otherwise false is returned.
     */
    @Override
    public boolean isShareable() {
        return this.isShareable;
    }

    /**
     * Determine if this method refers to a user defined method.
     */
    @Override
    public boolean isUDFunction() {
        return false;
    }    

    /**
     * Determine if this method is a database method.
     */
    @Override
    public boolean isDbFunction() {
        return false;
    }    
    
    @Override
    public boolean isScalarFunction() 
    {
        return false;
    }
    
    @Override
    public boolean isAggregate() 
    {
        return false;
    }
    
    @Override
    public boolean isTableFunction() 
    {
        return false;
    }
    
    @Override
    public boolean isSQLFunction() 
    {
        return false;
    }


    /**
     * Function ID.
     */
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public String getNativeName(){
    	return getName();
    }

    /**
     * Mangled function ID to resolve it in the generated code.
     * 
     * @return mangled name
     */
    @Override
    public String getMangledName() {
        return mangledName;
    }

    /**
     * Mangled function ID to resolve it in the generated code.
     * 
     * @param theMangledName
     */
    public void setMangledName(String theMangledName) {
        mangledName = theMangledName;
    }

    public int getArgumentCount() {
        return this.cclArgumentTypes!=null?this.cclArgumentTypes.length:0;
    }

    /* Debugging help */
    @Override
    public String toString() {
        return getName();
    }
    
    /**
     * Validate that the data type provided exists in the array of valid data types
     * @param argument data type that is being evaluated
     * @param acceptedTypes array of data types that are considered valid
     * @return a flag indicating if the data type is valid
     */
    protected boolean isValidType (IDataType argument, byte[] acceptedTypes) {
    	return isValidType(argument, acceptedTypes, true);
    }
    
    /**
     * Validate that the data type provided exists in the array of valid data types
     * @param argument data type that is being evaluated
     * @param acceptedTypes array of data types that are considered valid
     * @param strict flag indicating if an exact match is required
     * @return a flag indicating if the data type is valid
     */
    protected boolean isValidType (IDataType argument, byte[] acceptedTypes, boolean strict) {
        // Null and variant arguments always pass.
        if (argument ==null || argument.getCCLTypeCode() == DataTypeCode.CCLDTYPEVARIANT) {
           return true;
        }
        if(!isMetadataTypeArgumentAllowed() && argument.getSubType() ==DataSubType.METADATATYPE) {
            return false;
        }
        for (int i = 0; i < acceptedTypes.length; i++) 
        {
            // A declared code of 1 accepts any text type; non-strict mode also accepts types
            // promotable to the declared one.
            if(argument.getCCLTypeCode() == acceptedTypes[i] || 
               (acceptedTypes[i] == 1 && ArrayUtil.contains(DataTypeCode.ALL_TEXT_TYPES, argument.getCCLTypeCode())) || 
               (!strict && DataTypeCode.isPromotableTo(argument.getCCLTypeCode(), acceptedTypes[i]))) {
                return true;
            }
        }
        return false;
    }
    
    
	@Override
	public int getVariableStartIndex() {
		return variableStartIdx;
	}
	
	/**
	 * Return an integer (not necessarily positive) that lets CCL choose 
	 * between various function matches. The rank is based on how far 
	 * the argument types are down the type promotion tree. 
	 * It can be negative if one or more argument types cannot be promoted from the original
	 * argument type.
	 */
	@Override
	public int getSignatureRank(IDataType[] fArgumentTypes) {
	    int rank = 0;
	    int k = 0;
		// Wraps back to variableStartIdx like validateArgumentTypes. Needs argumentTypes, so
		// signatures built from byte[][] codes throw here.
		for (int i=0; i < fArgumentTypes.length; i++) {
	        byte argumentType = fArgumentTypes[i].getCCLTypeCode();
			if (variableStartIdx >= 0 && k > this.argumentTypes.length-1) {
				k = variableStartIdx;
			}
			byte acceptedType = argumentTypes[k].getCCLTypeCode();
			int value;
	        if(argumentType == acceptedType) {
	            value = 0;
	        } else if (ArrayUtil.contains( DataTypeCode.ALL_CHARACTER_TYPES, acceptedType) &&
	        		ArrayUtil.contains(DataTypeCode.ALL_TYPES_CONVERTIBLE_TO_CHARACTER, argumentType)) {
	            value = 1;
	        } else {
		        // Otherwise the cost is the gap between type codes. A negative gap means the
		        // argument cannot be promoted and the whole signature ranks -1.
		        value = acceptedType - argumentType;
		        // Type 51, or a variant passed as the only argument, counts the gap as a distance
		        // either way and is never rejected.
		        if (argumentType == DataTypeCode.CCLDTYPEBOOLEAN || 
		                (argumentType == DataTypeCode.CCLDTYPEVARIANT && fArgumentTypes.length==1)) {
		                value = Math.abs(value);
		        }
		        if (value < 0) {
		        	return -1;
		        }
	        }
	        rank += value;
	        k++;
		}
        return rank;
	}
	
	/**
	 * Returns true if the format id is set and is not the invalid format id.
	 */
	private static boolean formatIdIsDefined(FormatId formatId) {
		return formatId != null && !formatId.equals(FormatId.INVALID_FORMAT_FID);
	}
	
	protected void setFormatID(String operationName, Value operand, Value output) {
        setFormatID(operationName, operand, output, null/*no property name*/, null /*no property value*/);
    }	
	protected void setFormatID(String operationName, Value operand, Value output, String propertyName, String propertyValue) {
		FormatId operandFormatId = operand.getFormatId();
		// Without a defined format on the operand the output format is left as it is.
		if(!formatIdIsDefined(operandFormatId)) {
			return;
		}
    	FormatService service = FormatService.getInstance();
    	List <FormatId> operandIds = new ArrayList<FormatId>();
    	operandIds.add(operandFormatId);
        Properties externalParameters = new Properties();
        if (propertyName !=null && propertyValue != null)
        {
        	externalParameters.setProperty(propertyName, propertyValue);
        }
        output.setFormatId(service.formatResult(operationName, operandIds, externalParameters));
    }
	

	/**
	 * Reads the value through the accessor matching the requested Java class, boxed and primitive
	 * alike; unmatched classes fall back to getObject.
	 */
	protected Object getObject(Class<?> clazz, Value value) 
	{
		if(clazz == Short.class || clazz == short.class)
		{
			return value.getShort();
		}
		else if(clazz == Integer.class || clazz == int.class)
		{
			return value.getInteger();
		}
		else if(clazz == Long.class || clazz == long.class)
		{
			return value.getLong();
		}
		else if(clazz == Float.class || clazz == float.class)
		{
			return value.getFloat();
		}
		else if(clazz == Double.class || clazz == double.class)
		{
			return value.getDouble();
		}
		else if(clazz==BigDecimal.class)
		{
			return value.getBigDecimal();
		}
		else if(clazz == String.class)
		{
			return value.getString();
		}
		else if(clazz == Boolean.class)
		{
			return value.getBoolean();
		}
		else if(clazz == Date.class)
		{
			return value.getJdbcDate();
		}
		else if(clazz == Time.class)
		{
			return value.getTime();
		}
		else if(clazz == Timestamp.class)
		{
			return value.getTimestamp();
		}
		else if (clazz.isArray() && value instanceof ArrayValue)
		{
			return ((ArrayValue)value).getObject(clazz.getComponentType());
		}
		else
		{
			return value.getObject();
		}
	}
	
	
}
