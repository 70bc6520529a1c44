package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

import java.math.BigDecimal;

/**
 * MDX operator for numeric constants
 * 
 *
 */
public class MDXNumericConstant extends AbstractMDXNumericValueExpression
{
    /**
     * property for storing the value of the numeric constant
     */
    public static final String PROP_VALUE = "value";

    /**
     * gets the type value of this node (numeric constant)
     * 
     * @return 2015
     */
    @Override
    public int getType()
    {
        return QueryNodeTypeEnum.MDX_NUMERIC_CONSTANT;
    }

    /**
     * gets whether or not this operator is of a specified category
     * {@link IXQEQueryNode}
     * 
     * @param category
     *            the category to check for
     * @return true if the category is 2015 (MDX numeric constant)
     */
    @Override
    public boolean isOfCategory( int category )
    {
        if ( category == QueryNodeTypeEnum.MDX_NUMERIC_CONSTANT )
        {
            return true;
        }
        return super.isOfCategory( category );
    }

    /**
     * This cannot have any child.
     * 
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#getMinimumNumberChildren()
     */
    public int getMinimumNumberChildren()
    {
        return 0;
    }

    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        return new int[0];
    }
    

    /**
     * check if this node is the same expression as the other node
     * 
     * @param node the node to check
     * @return true if the node is equal to the type and value of this node
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#isSameExpression(com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode)
     */
    @Override
    public boolean isSameExpression(IXQEQueryNode node)
    {
        // The type check guards the cast; the value comparison throws NullPointerException if this
        // constant's value is unset.
        if ( getType() == node.getType() )
        {
            if ( getConstantValue().equals( ( (MDXNumericConstant) node ).getConstantValue() ) )
            {
                return super.isSameExpression(node);
            }
        }
        return false;
    }

    /**
     * get the syntax properties for this node
     * 
     * @return {@link #PROP_VALUE}
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#getSyntaxProperties()
     */
    public String[] getSyntaxProperties()
    {
        return new String[] {PROP_VALUE};
    }
    
    /**
     * sets the value of the constant
     * 
     * @param value the value to set
     */
    public void setConstantValue( Number value )
    {
        setPropertyValue( PROP_VALUE, value );

    }

    /**
     * gets the value of the constant stored by this operator
     * 
     * @return the value of the constant
     */
    public Number getConstantValue()
    {
        return (Number) getPropertyValue( PROP_VALUE );
    }
    
    /**
     * isValidPlannedQuery
     * Returns -1 when the node has no child, otherwise the node id.
     * 
     * @return
     * @see com.ibm.cognos.aurora.qls.query.planner.ast.olap.OLAPQueryNode#isValidPlannedQuery()
     */
    @Override
    public int isValidPlannedQuery()
    {
        // A constant with no children is valid (-1); otherwise the node id is returned to mark it
        // invalid.
        int status = getId();
        
        if(getNumberChildren() == 0)
        {
            return -1;
        }
        return status;
    }

    /**
     * writes the string representation of this operator to the buffer
     * 
     * @param buffer the buffer to write the text to
     */
    @Override
    public void writeFormattedText( StringBuilder buffer )
    {
        // This uses the Number's own toString, so a Double 5.0 is written as "5.0".
        buffer.append( getConstantValue().toString() );
        
    }

    /**
     * Dumps the MDX query representation of the numeric constant
     * 
     * @param trace the XQETrace representing the parse tree to add the query to
     */
    @Override
    public void dumpFormattedXMLQuery( XQETrace trace )
    {
        Number num = getConstantValue();
        String type = null;
        trace.beginElement( "cn", -1 ); //$NON-NLS-1$
        // BigDecimal is labelled xsd:integer even if it has a fractional part, and Float, Short
        // and others are rejected.
        if( num instanceof Double )
        {
            type = "xsd:double"; //$NON-NLS-1$            
        }
        else if ( (num instanceof Integer) || (num instanceof BigDecimal))
        {
            type = "xsd:integer"; //$NON-NLS-1$
        }
        else if ( num instanceof Long )
        {
            type = "xsd:long";
        }
        else
        {
            // The element has already been opened at this point, so this throw leaves the trace
            // without its closing endElement.
            throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam,
                    "Unsupported numeric type: " + num.getClass().toString());
        }
        trace.attribute( "type", type ); //$NON-NLS-1$
        trace.data( num.toString() );
        

        trace.endElement();
    }
}
