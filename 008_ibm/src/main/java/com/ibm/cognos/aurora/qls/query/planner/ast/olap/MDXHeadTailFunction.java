/*
 * A set-operator node for the HEAD or TAIL function, chosen by an integer code stored as a node
 * property. That code picks both the lowercase XML element name and the uppercase MDX text name.
 * dumpFormattedXMLQuery opens an apply element, writes the function element, then writes each
 * child's XML in order. setOperatorType should be called before any getter, since getOperatorType
 * casts and unboxes the stored value directly.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.pool.XQEIntegerPool;

import java.util.Iterator;

public class MDXHeadTailFunction extends AbstractMDXSetOperator
{
    /**
     * Property key for the operator code: HEAD (1) or TAIL (2).
     */
    protected static final String PROPERTY_FUNCTION_TYPE = "functionType";
    protected static final String PROPERTY_FUNCTION_NAME = "functionName";
    public static final int HEAD = 1;
    public static final int TAIL = 2;

    @Override
    public void dumpFormattedXMLQuery( XQETrace trace )
    {
        // <apply>
        trace.beginElement( "apply", -1 );

        // <function_name/>
        trace.beginElement( getOperatorTypeString(), -1 );
        trace.endElement();

        // <arg1 />
        // <arg2 />
        Iterator< IXQEQueryNode > childIterator = getChildrenIterator();
        // Children are written after the function element in their stored order, so argument order
        // follows child order.
        while ( childIterator.hasNext() )
        {
            childIterator.next().dumpFormattedXMLQuery( trace );
        }
        // </apply>
        trace.endElement();
    }
    
    public void dumpExtraInfo( XQETrace trace )
    {
        // the function name is null for an unknown operator type
        trace.attribute("functionName", getOperatorTypeString());
    }

    /**
     * Maps the code to the XML element name. For example, 2 gives "tail". Any other code returns
     * null, and that null reaches beginElement and the functionName attribute.
     */
    private String getOperatorTypeString()
    {
        String operatorTypeString = null;
        int operatorType = getOperatorType();
        switch ( operatorType )
        {
            case HEAD:
                operatorTypeString = "head";
                break;
            case TAIL:
                operatorTypeString = "tail";
                break;
            default:
                break;
        }
        return operatorTypeString;
    }

    /**
     * Uppercase form returned by getMDXTextName. Unknown codes also return null.
     */
    private String getMDXString()
    {
        String operatorTypeString = null;
        int operatorType = getOperatorType();
        switch ( operatorType )
        {
            case HEAD:
                operatorTypeString = "HEAD";
                break;
            case TAIL:
                operatorTypeString = "TAIL";
                break;
            default:
                break;
        }
        return operatorTypeString;

    }

    public String getMDXTextName()
    {
        return getMDXString();
    }

    @Override
    public int getType()
    {
        return QueryNodeTypeEnum.MDX_HEADTAIL_FUNCTION;
    }

    public int getOperatorType()
    {
        return ( (Integer) getPropertyValue( PROPERTY_FUNCTION_TYPE ) ).intValue();
    }

    /**
     * The code is stored as a pooled Integer from XQEIntegerPool, and getOperatorType casts it
     * back to int.
     */
    public void setOperatorType( int type )
    {

        setPropertyValue( PROPERTY_FUNCTION_TYPE, XQEIntegerPool.getInteger( type ) );
    }

}
