package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQETrace;

/**
 * A string constant.
 * 
 * Example: <code>"Male"</code>
 * 
 */
public class MDXStringConstant extends AbstractMDXStringValueExpression
{
    /**
     * The name of the property that holds the value of the string constant.
     */
    public static final String PROPERTY_VALUE = "value";

    public int getType()
    {
	return OLAPNodeTypeEnum.MDX_STRING_CONSTANT;
    }

    public boolean isOfCategory(int nodeCategory)
    {
	return (nodeCategory == OLAPNodeTypeEnum.MDX_STRING_CONSTANT) ? true : super.isOfCategory(nodeCategory);
    }

    /**
     * Sets the string value for the string constant.
     * 
     * @param value
     *            The string to set.
     */
    public void setConstantValue(String value)
    {
	setPropertyValue(PROPERTY_VALUE, value);
    }

    /**
     * Gets the value of the string constant.
     * 
     * @return The value for the constant. null if the property "value" does not
     *         exist.
     */
    public String getConstantValue()
    {
	return (String) getPropertyValue(PROPERTY_VALUE);
    }

    /**
     * Valid (-1) only with no children; any child makes the constant invalid and returns its id.
     */
    public int isValidPlannedQuery()
    {
	int id = getId();
	if (getNumberChildren() == 0)
	{
	    id = -1;
	}
	return id;
    }

    public int getMinimumNumberChildren()
    {
	return 0;
    }

    public int[] getRequiredCategoriesForChildAtIndex(int idx)
    {
	return new int[] {};
    }

    public void writeFormattedText(StringBuilder strBuilder)
    {
	strBuilder.append("\"");

	// Throws NullPointerException if the value was never set.
	String str = getPropertyValue(PROPERTY_VALUE).toString();

	// double embedded quotes
	str = str.replaceAll("\"", "\\\"\\\"");

	strBuilder.append(str);

	strBuilder.append("\"");
    }

    public void dumpFormattedXMLQuery(XQETrace trace)
    {
	Object constant = getPropertyValue(PROPERTY_VALUE);
	trace.beginElement("cn", -1);

	if (constant instanceof String)
	{
	    trace.attribute("type", "xsd:string");
	    trace.data(constant.toString());
	    trace.endElement();
	}
	else
	{
	    // Any non-String value fails planning, after the "cn" element has been opened.
	    throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
	}
    }

    public boolean isSameExpression(IXQEQueryNode expression, boolean compareCalcDefinition)
    {
	boolean same = false;
	if (getType() == expression.getType())
	{
	    MDXStringConstant constExpression = (MDXStringConstant) expression;
	    // Casting is safe because the type codes match; a null value in this node throws here.
	    if (getConstantValue().equals(constExpression.getConstantValue()))
	    {
		same = super.isSameExpression(expression, compareCalcDefinition);
	    }
	}
	return same;
    } // isSameExpression(IXQEQueryNode)

    public String[] getSyntaxProperties()
    {
	return new String[] { PROPERTY_VALUE };
    } // getSyntaxProperties()

    @Override
    public boolean isLiteral()
    {

	return true;
    }
} // MDXStringConstant
