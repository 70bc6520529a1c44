/*
 * Represents a two-operand boolean comparison in an MDX query tree, with the operator kept as an
 * integer code in the node's property store. writeFormattedText turns the node into query text.
 * Relational operators are always written in infix form. The three string operators (starts-with,
 * ends-with, contains) go to one of three back-end writers, picked from the stored syntax selector
 * or from the enclosing MDXQuery's data source. The same operator code also drives the XML trace
 * element names, the expression-equality check and the list of context-dependent operands.
 * setOperatorType must run before any method that reads the operator.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;

public class MDXComparisonOperator
    extends AbstractMDXBooleanExpression
{
    /**
     * Property key for the operator code; getSyntaxProperties reports it as the only property that
     * is part of the node's syntax.
     */
    protected static final String PROPERTY_OPERATOR_TYPE = "type";

    /**
     * Property key for the back-end syntax selector; when it is unset, getMDXSyntax reports 0,
     * which makes writeFormattedText use infix form.
     */
    protected static final String PROPERTY_MDX_SYNTAX = "mdxSyntax";

    /**
     * Operator codes run from 1 to 9, and setOperatorType rejects any other value.
     */
    public static final int COMP_OP_EQ = 1; // "=" -- Equal to

    public static final int COMP_OP_NEQ = 2; // "<>" -- Not equal to

    public static final int COMP_OP_GT = 3; // ">" -- Greater than

    public static final int COMP_OP_LT = 4; // "<" -- Less than

    public static final int COMP_OP_LEQ = 5; // "<=" -- Less than or equal to

    public static final int COMP_OP_GEQ = 6; // ">=" -- Greater than or equal to

    public static final int COMP_OP_STARTSWITH = 7; // Returns whether one string begins
                                                    // with another

    public static final int COMP_OP_ENDSWITH = 8; // Returns whether one string ends
                                                  // with another

    public static final int COMP_OP_CONTAINS = 9; // Returns whether one string contains
                                                  // another

    public static final int MSAS_SYNTAX = 1;

    /**
     * Syntax selectors read by writeFormattedText; TMR_DIRECT_SYNTAX is also imposed on string
     * operators when the enclosing query has a TMR data source and does not use local query
     * processing.
     */
    public static final int MDX_ENGINE_SYNTAX = 2;

    public static final int TMR_DIRECT_SYNTAX = 3;

    /**
     * Key for a boolean flag; isConvertToCogMDXIn treats an absent value as false.
     */
    private static final String PROP_BOOLEAN_CONVERTED_TO_COGMDXIN = "convertedToCogMDXIn"; //$NON-NLS-1$

    private static final String ZERO = "0";

    // MDX Syntax for STARTSWITH, ENDSWITH, CONTAINS
    private static final String MSAS_MDX_SYNTAX_1 = "IIF(VBA!INSTR(";

    /**
     * Text fragments that writeMSASSyntax places between operand texts; fragment 5 also closes the
     * LEFT/RIGHT forms before the trailing second operand.
     */
    private static final String MSAS_MDX_SYNTAX_2 = ")<>0, VBA!MID(";

    private static final String MSAS_MDX_SYNTAX_3 = ", VBA!INSTR(";

    private static final String MSAS_MDX_SYNTAX_4 = "), VBA!LEN(";

    private static final String MSAS_MDX_SYNTAX_5 = "))=";

    private static final String MSAS_MDX_SYNTAX_6 = ", 0)";

    private static final String MSAS_MDX_SYNTAX_7 = "VBA!LEFT(";

    private static final String MSAS_MDX_SYNTAX_8 = ", VBA!LEN(";

    private static final String MSAS_MDX_SYNTAX_9 = "VBA!RIGHT(";

    /**
     * Text fragments that writeTMRDirectSyntax places between operand texts.
     */
    private static final String TMR_CONTAINS_SYNTAX_1 = "INSTR(1 , ";

    private static final String TMR_CONTAINS_SYNTAX_2 = ", 1) >= 1 ";

    private static final String TMR_STARTSWITH_SYNTAX_1 = "LEFT(";

    private static final String TMR_STARTSENDSWITH_SYNTAX_1 = ", LEN(";

    private static final String TMR_STARTSENDSWITH_SYNTAX_2 = "))=";

    private static final String TMR_ENDSWITH_SYNTAX_1 = "RIGHT(";

    @Override
    public int getType()
    {
        // node type id of the comparison operator
        return OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR;
    }

    public int getOperatorType()
    {
        // The stored Integer is unboxed here, so reading the operator before setOperatorType has
        // stored one throws a NullPointerException.
        return (Integer) getPropertyValue(PROPERTY_OPERATOR_TYPE);
    }

    public void setOperatorType(int type)
    {
        // Any code outside 1..9 (for example 0 or 10) fails here, before the property store
        // changes.
        if (type != COMP_OP_EQ && type != COMP_OP_NEQ && type != COMP_OP_GEQ
            && type != COMP_OP_LEQ && type != COMP_OP_GT && type != COMP_OP_LT
            && type != COMP_OP_STARTSWITH && type != COMP_OP_ENDSWITH
            && type != COMP_OP_CONTAINS) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                "Invalid operand in call to MDXComparisonOperator.setOperatorType().");
        }
        // The code is boxed through XQEIntegerPool, so getOperatorType later casts it back to
        // Integer.
        setPropertyValue(PROPERTY_OPERATOR_TYPE, XQEIntegerPool.getInteger(type));
    }

    public void setMDXSyntax(int mdxSyntax)
    {
        // The value is not checked; anything other than 1, 2 or 3 makes writeFormattedText fall
        // back to infix form.
        setPropertyValue(PROPERTY_MDX_SYNTAX, mdxSyntax);
    }

    public int getMDXSyntax()
    {
        Integer value = (Integer) getPropertyValue(PROPERTY_MDX_SYNTAX);
        // An unset selector is reported as 0, which matches none of the three selectors.
        if (value == null) {
            return 0;
        }
        return value;
    }

    @Override
    public boolean isOfCategory(int category)
    {
        if (category == OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR) {
            return true;
        }
        return super.isOfCategory(category);
    }

    public String getOperatorTypeString()
    {
        String operatorTypeString = null;
        final int operatorType = this.getOperatorType();
        // Maps the operator code to the element name used in the XML trace; an unknown code yields
        // null.
        switch (operatorType) {
            case COMP_OP_EQ:
                operatorTypeString = "eq"; //$NON-NLS-1$
                break;
            case COMP_OP_NEQ:
                operatorTypeString = "neq"; //$NON-NLS-1$
                break;
            case COMP_OP_GT:
                operatorTypeString = "gt"; //$NON-NLS-1$
                break;
            case COMP_OP_LT:
                operatorTypeString = "lt"; //$NON-NLS-1$
                break;
            case COMP_OP_LEQ:
                operatorTypeString = "leq"; //$NON-NLS-1$
                break;
            case COMP_OP_GEQ:
                operatorTypeString = "geq"; //$NON-NLS-1$
                break;
            case COMP_OP_STARTSWITH:
                operatorTypeString = "startsWith"; //$NON-NLS-1$
                break;
            case COMP_OP_ENDSWITH:
                operatorTypeString = "endsWith"; //$NON-NLS-1$
                break;
            case COMP_OP_CONTAINS:
                operatorTypeString = "contains"; //$NON-NLS-1$
                break;
            default:
                // We'll return null, but don't throw an error here.
                break;
        }

        return operatorTypeString;
    }

    @Override
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("apply", -1);

        // The operator becomes an empty child element of "apply", followed by each operand's own
        // dump in child order.
        trace.beginElement(getOperatorTypeString(), -1);
        trace.endElement();

        final int numberChildren = this.getNumberChildren();
        for (int i = 0; i < numberChildren; i++) {
            this.getChild(i).dumpFormattedXMLQuery(trace);
        }

        trace.endElement();
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("operatorTypeName", getOperatorTypeString());
    }

    /**
     * Return the required categories for each child of this node.
     *
     * @param index The index of the child
     * @return An array (possibly empty) containing the categories required by the child
     * specified in the call.
     */
    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        int[] categories = null;

        // Only positions 0 and 1 accept operands, matching the minimum of two children; any other
        // index gets an empty category array.
        if (index == 0 || index == 1) {
            // both operands accept either of these categories
            categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION, OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER};
        }
        else {
            categories = new int[] {};
        }

        return categories;
    }

    /**
     * MDX Boolean Attribute Expression operator string
     *
     * @return The corresponding string
     */
    public String getMDXString()
    {
        // Maps the operator code to the keyword written between operands in infix form; an unknown
        // code yields null.
        String operatorTypeString = null;
        final int operatorType = this.getOperatorType();
        switch (operatorType) {
            case COMP_OP_EQ:
                operatorTypeString = "="; //$NON-NLS-1$
                break;
            case COMP_OP_NEQ:
                operatorTypeString = "<>"; //$NON-NLS-1$
                break;
            case COMP_OP_GT:
                operatorTypeString = ">"; //$NON-NLS-1$
                break;
            case COMP_OP_LT:
                operatorTypeString = "<"; //$NON-NLS-1$
                break;
            case COMP_OP_LEQ:
                operatorTypeString = "<="; //$NON-NLS-1$
                break;
            case COMP_OP_GEQ:
                operatorTypeString = ">="; //$NON-NLS-1$
                break;
            case COMP_OP_STARTSWITH:
                operatorTypeString = "STARTSWITH"; //$NON-NLS-1$
                break;
            case COMP_OP_ENDSWITH:
                operatorTypeString = "ENDSWITH"; //$NON-NLS-1$
                break;
            case COMP_OP_CONTAINS:
                operatorTypeString = "CONTAINS"; //$NON-NLS-1$
                break;
            default:
                // We'll return null, but don't throw an error here.
                break;
        }

        return operatorTypeString;
    }

    @Override
    public void writeFormattedText(StringBuilder buffer)
    {
        int mdxSyntax = 0;
        // String-specific functions may need a back-end specific syntax.
        int type = this.getOperatorType();
        // Only the string operators consult a back-end syntax, so a stored selector has no effect
        // on =, <>, <, >, <= or >=.
        if (type == MDXComparisonOperator.COMP_OP_CONTAINS
            || type == MDXComparisonOperator.COMP_OP_ENDSWITH
            || type == MDXComparisonOperator.COMP_OP_STARTSWITH) {

            mdxSyntax = getMDXSyntax();

            final MDXQuery mdxQuery = (MDXQuery) getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            // This override wins over the stored selector: a STARTSWITH node with mdxSyntax 1
            // inside a TMR query without local processing is written in TMR form, not MSAS form.
            if (mdxQuery != null && mdxQuery.getDataSourceType().equals("TMR")
                && !mdxQuery.getUseLocalQueryProcessing()) {
                mdxSyntax = TMR_DIRECT_SYNTAX;
            }
        }

        if (mdxSyntax == MSAS_SYNTAX) {
            writeMSASSyntax(buffer);
        }
        else if (mdxSyntax == MDX_ENGINE_SYNTAX) {
            writeMDXEngineSyntax(buffer);
        }
        else if (mdxSyntax == TMR_DIRECT_SYNTAX) {
            writeTMRDirectSyntax(buffer);
        }
        else {
            // Infix form - i.e. - <leftOperand> <operator> <rightOperand>
            final boolean isEssbase = isUseEssbasePropertyFormat();
            // With the Essbase property format the whole comparison is wrapped, giving "(a = b)"
            // rather than "a = b".
            if (isEssbase) {
                buffer.append("(");
            }
            // Operands are written around the keyword with single spaces; for example, COMP_OP_GT
            // gives "a > b".
            this.getChild(0).writeFormattedText(buffer);
            buffer.append(" "); // gives us space after the operand
            buffer.append(getMDXString());
            buffer.append(" "); // gives us space before the second operand
            this.getChild(1).writeFormattedText(buffer);
            if (isEssbase) {
                buffer.append(")");
            }
        }
    }

    /**
     * Writes the string operator as a two-argument function call, for example "STARTSWITH(a, b)";
     * any other operator code appends nothing.
     */
    private void writeMDXEngineSyntax(StringBuilder buffer)
    {
        int type = this.getOperatorType();
        // Format string-specific functions as per MDX syntax
        switch (type) {
            case MDXComparisonOperator.COMP_OP_STARTSWITH:
                buffer.append("STARTSWITH");
                buffer.append("(");

                getChild(0).writeFormattedText(buffer);
                buffer.append(", ");

                getChild(1).writeFormattedText(buffer);
                buffer.append(")");

                break;
            case MDXComparisonOperator.COMP_OP_ENDSWITH:
                buffer.append("ENDSWITH");
                buffer.append("(");

                getChild(0).writeFormattedText(buffer);
                buffer.append(", ");

                getChild(1).writeFormattedText(buffer);
                buffer.append(")");

                break;
            case MDXComparisonOperator.COMP_OP_CONTAINS:
                buffer.append("CONTAINS");
                buffer.append("(");

                getChild(0).writeFormattedText(buffer);
                buffer.append(", ");

                getChild(1).writeFormattedText(buffer);
                buffer.append(")");

                break;
        }
    }

    /**
     * Each case writes the second operand twice for LEFT/RIGHT, so its text is generated twice.
     * CONTAINS ends with a trailing space from its last fragment. Relational codes append nothing.
     */
    private void writeTMRDirectSyntax(StringBuilder buffer)
    {
        int type = this.getOperatorType();

        // Format string-specific functions as per TM1 MDX syntax
        switch (type) {
            case MDXComparisonOperator.COMP_OP_STARTSWITH:
                // LEFT(Operand_One, LEN(Operand_Two))=Operand_Two
                buffer.append(TMR_STARTSWITH_SYNTAX_1);

                getChild(0).writeFormattedText(buffer);
                buffer.append(TMR_STARTSENDSWITH_SYNTAX_1);

                getChild(1).writeFormattedText(buffer);
                buffer.append(TMR_STARTSENDSWITH_SYNTAX_2);

                getChild(1).writeFormattedText(buffer);
                break;
            case MDXComparisonOperator.COMP_OP_ENDSWITH:
                // RIGHT(Operand_One, LEN(Operand_Two))=Operand_Two
                buffer.append(TMR_ENDSWITH_SYNTAX_1);

                getChild(0).writeFormattedText(buffer);
                buffer.append(TMR_STARTSENDSWITH_SYNTAX_1);

                getChild(1).writeFormattedText(buffer);
                buffer.append(TMR_STARTSENDSWITH_SYNTAX_2);

                getChild(1).writeFormattedText(buffer);
                break;
            case MDXComparisonOperator.COMP_OP_CONTAINS:
                // INSTR(1 , Operand_One, Operand_Two, 1) >= 1

                buffer.append(TMR_CONTAINS_SYNTAX_1);

                getChild(0).writeFormattedText(buffer);
                buffer.append(", ");

                getChild(1).writeFormattedText(buffer);
                buffer.append(TMR_CONTAINS_SYNTAX_2);

                break;
        }
    }

    /**
     * The expansions repeat operand text: CONTAINS writes the first operand three times and the
     * second four times, so each getChild call regenerates that operand's text. A relational
     * operator code appends nothing here.
     */
    private void writeMSASSyntax(StringBuilder buffer)
    {
        int type = this.getOperatorType();
        // Format string-specific functions as per MDX MSAS syntax
        switch (type) {
            case MDXComparisonOperator.COMP_OP_STARTSWITH:
            	// VBA!LEFT(Operand_One, VBA!LEN(Operand_Two))=Operand_Two
            	buffer.append(MSAS_MDX_SYNTAX_7);

            	getChild(0).writeFormattedText(buffer);
            	buffer.append(MSAS_MDX_SYNTAX_8);

            	getChild(1).writeFormattedText(buffer);
            	buffer.append(MSAS_MDX_SYNTAX_5);

            	getChild(1).writeFormattedText(buffer);

            	break;
            case MDXComparisonOperator.COMP_OP_ENDSWITH:
            	// VBA!RIGHT(Operand_One, VBA!LEN(Operand_Two))=Operand_Two
            	buffer.append(MSAS_MDX_SYNTAX_9);

            	getChild(0).writeFormattedText(buffer);
            	buffer.append(MSAS_MDX_SYNTAX_8);

            	getChild(1).writeFormattedText(buffer);
            	buffer.append(MSAS_MDX_SYNTAX_5);

            	getChild(1).writeFormattedText(buffer);

            	break;
            case MDXComparisonOperator.COMP_OP_CONTAINS:
            	// IIF(VBA!INSTR(Operand_One, Operand_Two)<>0, VBA!MID(Operand_One,
            	// VBA!INSTR(Operand_One, Operand_Two), VBA!LEN(Operand_Two))=Operand_Two, 0)
            	buffer.append(MSAS_MDX_SYNTAX_1);

            	getChild(0).writeFormattedText(buffer);
            	buffer.append(", ");

            	getChild(1).writeFormattedText(buffer);
            	buffer.append(MSAS_MDX_SYNTAX_2);

            	getChild(0).writeFormattedText(buffer);
            	buffer.append(MSAS_MDX_SYNTAX_3);

            	getChild(0).writeFormattedText(buffer);

            	buffer.append(", ");
            	getChild(1).writeFormattedText(buffer);
            	buffer.append(MSAS_MDX_SYNTAX_4);

            	getChild(1).writeFormattedText(buffer);
            	buffer.append(MSAS_MDX_SYNTAX_5);

            	getChild(1).writeFormattedText(buffer);
            	buffer.append(MSAS_MDX_SYNTAX_6);

            	break;
        }

    }

    @Override
    public int getMinimumNumberChildren()
    {
        // A comparison needs a left and a right operand.
        return 2;
    }

    @Override
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton)
    {
        // Comparing the node type first ensures the cast is to the same class; the operator codes
        // must then match before the superclass compares the rest.
        if (this.getType() == node.getType()) {
            if (this.getOperatorType() == ((MDXComparisonOperator) node).getOperatorType()) {
                return super.isSameExpression(node, compareCalcDefiniton);
            }
        }
        return false;
    }

    @Override
    public String[] getSyntaxProperties()
    {
        return new String[] {PROPERTY_OPERATOR_TYPE};
    }

    @Override
    public boolean isConditionsOnValueExpressions()
    {
        // The children are checked before answering, so a node with operands of the wrong category
        // throws instead of reporting true.
        throwOnInvalidChildCategories();
        return true;
    }

    @Override
    public List<AbstractMDXValueExpression> getContextDependentValueExpressionConditionOperands()
    {
        throwOnInvalidChildCategories();
        List<AbstractMDXValueExpression> result = new ArrayList<AbstractMDXValueExpression>();

        // Each operand is tested on its own, so the list holds zero, one or both operands, in
        // child order.
        if (((AbstractMDXNode) getChild(0)).isContextDependent(false)) {
            result.add((AbstractMDXValueExpression) getChild(0));
        }
        if (((AbstractMDXNode) getChild(1)).isContextDependent(false)) {
            result.add((AbstractMDXValueExpression) getChild(1));
        }

        return result;
    }

    public boolean isConvertToCogMDXIn()
    {
        // Boolean.TRUE.equals returns false both for a missing value and for any value that is not
        // a Boolean.
        return Boolean.TRUE.equals(getPropertyValue(PROP_BOOLEAN_CONVERTED_TO_COGMDXIN));
    }

    public void setConvertToCogMDXIn(boolean convertToCogMDXIn)
    {
        setPropertyValue(PROP_BOOLEAN_CONVERTED_TO_COGMDXIN, convertToCogMDXIn);
    }
}
