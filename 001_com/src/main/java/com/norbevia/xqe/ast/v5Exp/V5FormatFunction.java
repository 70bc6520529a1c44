package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.utils.V5NodeFormatResolver;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.List;

/**
 * V5FormatFunction represents a format function that formats a <category> with a specific format form.
 */
public class V5FormatFunction extends AbstractV5ValueExpression {

	/**
	 * Type name for this node.
	 */
	public static final String NODE_TYPE_NAME = "V5FormatFunction";

	/**
	 * Property name for the explicit format string, used when no
	 * format option is set.
	 */
	public static final String PROP_STRING_FORMAT = "stringFormat";

	/**
	 * Property name for the integer format option.
	 */
	public static final String PROP_INTEGER_FORMAT = "format";
	
	/**
	 * Value for UNSPECIFIED format (default)
	 */
	public static final int FORMAT_UNSPECIFIED = 0;

	/**
	 * Value for percentage 0 format
	 */
	public static final int FORMAT_PERCENTAGE_0 = 1;

	/**
	 * Value for percentage 1 format
	 */
	public static final int FORMAT_PERCENTAGE_1 = 2;
	
	/**
	 * Value for percentage 2 format
	 */
	public static final int FORMAT_PERCENTAGE_2 = 3;
	
	/**
	 * Sets the format option for this node.
	 */
	public void setOption(int formatOption)
	{
		// Values are FORMAT_UNSPECIFIED or one of the FORMAT_PERCENTAGE_* constants.
		setPropertyValue(PROP_INTEGER_FORMAT,
				XQEIntegerPool.getInteger(formatOption));
	}
	
	/**
	 * Gets the format option for this node.
	 */
	public int getOption()
	{
		// An unset option reads as 0, which is FORMAT_UNSPECIFIED.
		Integer result = (Integer)getPropertyValue(PROP_INTEGER_FORMAT);
		if (result != null) {
		    return result.intValue();
		}
		return 0;
	}
	
	@Override
	public boolean isOfCategory(int aCategory) {
		// The node's own type code also counts as one of its categories.
		if (aCategory == V5ExpNodeTypeEnum.V5_EXP_FORMAT_FCN) {
			return true;
		} else {
			return super.isOfCategory(aCategory);
		}
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_FORMAT_FCN;
	}

	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		return getFirstChildHierarchyInfo();
	}

	@Override
	public String getFormat()
	{
		// With no option set, the explicit string format is returned as stored; it may be null
		// when that property was never set.
		if(getOption() == FORMAT_UNSPECIFIED)
		    return (String)getPropertyValue(PROP_STRING_FORMAT);

		// A set option is turned into a format string by the resolver, looked up by this node's
		// type code and the option value.
		V5NodeFormatResolver formatter = V5NodeFormatResolver.getV5NodeFormatResolver();

		String nativeToCCLForm = formatter.resolveFormat(getType(), getOption());

		return(nativeToCCLForm);
	}

	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo slicerInfo, List<V5SimpleNode> calcList)
	{
		// Formatting leaves the levels unchanged, so those of the value argument are passed
		// through.
		MDXLevelInfo projectedLevels = getChildByIndexHierarchyLevelInfo(0, slicerInfo, calcList);
		return projectedLevels;
	}

}
