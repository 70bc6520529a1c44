package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.DateType;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.SmallintType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * Node for the extract function; the option property picks the date or time field, and it decides
 * both the result type and the type expected of the argument.
 */
public class V5ExtractFunction extends AbstractV5ValueExpression {

	/**
	 * Type name for this node.
	 */
	public static final String NODE_TYPE_NAME = "V5ExtractFunction";
	
	public static final String PROP_INTEGER_EXTRACT = "extract";
	
	/**
	 * Value for UNSPECIFIED extract (default)
	 */
	public static final int EXTRACT_UNSPECIFIED = 0;

	/**
	 * Value for YEAR extract
	 */
	public static final int EXTRACT_YEAR = 1;

	/**
	 * Value for MONTH extract
	 */
	public static final int EXTRACT_MONTH = 2;
	
	/**
	 * Value for DAY extract
	 */
	public static final int EXTRACT_DAY = 3;
	
	/**
	 * Value for HOUR extract
	 */
	public static final int EXTRACT_HOUR = 4;
	
	/**
	 * Value for MINUTE extract
	 */
	public static final int EXTRACT_MINUTE = 5;

	/**
	 * Value for SECOND extract
	 */
	public static final int EXTRACT_SECOND = 6;

	/**
	 * Value for TIMEZONE_HOUR extract
	 */
	public static final int EXTRACT_TIMEZONE_HOUR = 7;

	/**
	 * Value for TIMEZONE_MINUTE extract
	 */
	public static final int EXTRACT_TIMEZONE_MINUTE = 8;
	
	/**
	 * Sets the extract option for this node.
	 */
	public void setOption(int extractOption)
	{
		setPropertyValue(PROP_INTEGER_EXTRACT,
				XQEIntegerPool.getInteger(extractOption));
	}
	
	/**
	 * Gets the extract option for this node.
	 */
	public int getOption()
	{
		// An unset option reads as 0, which is EXTRACT_UNSPECIFIED.
		Integer result = (Integer)getPropertyValue(PROP_INTEGER_EXTRACT);
		if (result != null) {
		    return result.intValue();
		}
		return 0;
	}

	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_EXTRACT_FCN;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	@Override
	public IDataType getDataType() {
		// Only SECOND yields a double, so fractional seconds are kept; every other field,
		// including UNSPECIFIED, yields a smallint.
		if(getOption() == V5ExtractFunction.EXTRACT_SECOND)
        	return DoubleType.DOUBLETYPE;

        return SmallintType.SMALLINTTYPE;
	}

	@Override
	public String getName() {
		return "extract";
	}

	@Override
	public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) {
		int extractOption = getOption();
        // YEAR, MONTH and DAY take a date argument; every other option, including the unspecified
        // and timezone ones, expects a timestamp whatever the index.
        if(extractOption == EXTRACT_YEAR || extractOption == EXTRACT_MONTH || extractOption == EXTRACT_DAY) {
            return DateType.DATETYPE;
        }
		return TimestampType.TIMESTAMPTYPE;
	}

	@Override
	public String[] getSyntaxProperties() 
	{
		return new String[] { PROP_INTEGER_EXTRACT };
	}
}
