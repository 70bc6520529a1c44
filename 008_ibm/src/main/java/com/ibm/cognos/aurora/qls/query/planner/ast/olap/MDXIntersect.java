package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 * operator representing the 'INTERSECT' operation
 * 
 *
 */
public class MDXIntersect extends AbstractMDXSetOperator
{
    /**
     * property identifier for the 'all' flag
     */
    public static final String PROP_BOOLEAN_ALL = "all";

    /**
     * sets the value of the include all flag
     * 
     * @param all
     *            include all flag value to set
     */
    public void setAll( boolean all )
    {
        // Unlike the constructor, this can change the flag after the node is built; getAll relies
        // on a value being present.
        setPropertyValue( PROP_BOOLEAN_ALL, all );
    }

    /**
     * get the include all flag
     * 
     * @return the value of the include all flag
     */
    public boolean getAll()
    {
        // The cast assumes a Boolean; a missing value is reported through throwInternalError.
        Boolean bool = (Boolean) getPropertyValue( PROP_BOOLEAN_ALL );
        if ( bool == null )
        {
            throwInternalError( "Include all flag is missing." );
        }
        return bool.booleanValue();
    }

    /**
     * Constructor - initializes the include all property to false
     */
    public MDXIntersect()
    {
        // The flag is initialised here so that formatting before setAll does not raise the
        // missing-flag error.
        setPropertyValue( PROP_BOOLEAN_ALL, false );
    }

    /**
     * gets this operator's type value (intersect expression)
     * 
     * @return 2048
     */
    @Override
    public int getType()
    {
        return QueryNodeTypeEnum.MDX_INTERSECT;
    }

    /**
     * writes the string representation of this operator to the buffer
     * 
     * @param buffer
     *            the buffer to write to
     */
    @Override
    public void writeFormattedText( StringBuilder buffer )
    {
        // Children are separated by ", ", and ALL, if set, comes last, as in INTERSECT(A, B, ALL).
        buffer.append( "INTERSECT" );
        buffer.append( "(" );
        boolean isFirst = true;
        Iterator< IXQEQueryNode > childIterator = getChildrenIterator();
        while ( childIterator.hasNext() )
        {
            if ( isFirst )
            {
                isFirst = false;
            }
            else
            {
                buffer.append( ", " );
            }
            childIterator.next().writeFormattedText( buffer );
        }
        if ( getAll() )
        {
            buffer.append( ", " );
            buffer.append( "ALL" );
        }
        buffer.append( ")" );
    }

    /**
     * Adds the constructs representing this operator to the MDXT parse tree
     * using the IXQEQueryNode children XML methods Adds: <apply>
     * <intersectSet/> <childNode1/> <childNode2/> <cn
     * type='xsd:boolean'>true</cn> </apply>
     * 
     * @param trace
     *            trace representing the parse tree to add the nodes to
     */
    @Override
    public void dumpFormattedXMLQuery( XQETrace trace )
    {
        // <apply>
        trace.beginElement( "apply", -1 );

        // <intersectSet/>
        trace.beginElement( "intersectSet", -1 );
        trace.endElement();

        // <childNode1/><childNode2/>
        Iterator< IXQEQueryNode > childIterator = getChildrenIterator();
        while ( childIterator.hasNext() )
        {
            childIterator.next().dumpFormattedXMLQuery( trace );
        }

        // <cn type='xsd:boolean'>true</cn>
        {
            // The boolean element appears only when the flag is true.
            if ( getAll() )
            {
                trace.beginElement( "cn", -1 );
                trace.attribute( "type", "xsd:boolean" );
                trace.data( "true" );
                trace.endElement();
            }
        }
        // </apply>
        trace.endElement();
    }

    /**
     * gets the minimum number of children required by this operator: 2
     * 
     * @return 2
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#getMinimumNumberChildren()
     */
    public int getMinimumNumberChildren()
    {
        return 2;
    }

    /**
     * gets the syntax property that stores the 'include all' indicator
     * 
     * @return syntax properties of this operator (includes 'include all'
     *         indicator
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#getSyntaxProperties()
     */
    public String[] getSyntaxProperties()
    {
        // A new array is returned on every call, so callers cannot alter shared state.
        return new String[]
        {
            PROP_BOOLEAN_ALL
        };
    }
}
