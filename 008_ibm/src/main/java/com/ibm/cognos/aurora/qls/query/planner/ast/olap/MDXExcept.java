package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 * analytical optree representing the 'EXCEPT' operation
 * 
 *
 */
public final class MDXExcept extends AbstractMDXSetOperator
{
    /**
     * property identifier for the 'all' flag
     */
    public static final String PROP_BOOLEAN_ALL = "all";

    /**
     * Constructor initializes the 'all' property to false
     */
    public MDXExcept()
    {
        // The flag is stored at construction so getAll never sees a missing value on a fresh node;
        // removing this would make formatting throw an internal error.
        setPropertyValue( PROP_BOOLEAN_ALL, false );
    }

    /**
     * sets the value of the include all flag
     * 
     * @param all
     *            include all indicator value to set
     */
    public void setAll( boolean all )
    {
        // The value is autoboxed to a Boolean, which is the type getAll casts back to.
        setPropertyValue( PROP_BOOLEAN_ALL, all );
    }

    /**
     * get the include all flag
     * 
     * @return the value of the include all flag
     */
    public boolean getAll()
    {
        // The cast assumes only Booleans are stored under this key; any other type fails with a
        // ClassCastException.
        Boolean bool = (Boolean) getPropertyValue( PROP_BOOLEAN_ALL );
        if ( bool == null )
        {
            // The null check guards the unboxing below; the return is only reached if
            // throwInternalError does not return normally.
            throwInternalError( "Include all flag is missing." );
        }
        return bool.booleanValue();
    }

    /**
     * gets the type value representing this operator (except expression)
     * 
     * @return 2047
     */
    @Override
    public int getType()
    {
        return QueryNodeTypeEnum.MDX_EXCEPT;
    }

    /**
     * writes the string representation of this operation to the buffer
     * 
     * @param buffer
     *            the buffer to write to
     */
    @Override
    public void writeFormattedText( StringBuilder buffer )
    {
        // Children are joined with ", " and no separator comes before the first, so two children A
        // and B give EXCEPT(A, B) or EXCEPT(A, B, ALL).
        buffer.append( "EXCEPT" );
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
        // ALL is appended after the children, so it always comes last in the argument list.
        if ( getAll() )
        {
            buffer.append( ", " );
            buffer.append( "ALL" );
        }
        buffer.append( ")" );
    }

    /**
     * Adds the constructs representing this operator to the MDXT parse tree
     * using the IXQEQueryNode children XML methods Adds: <apply> <differenceSet/>
     * <childNode1/> <childNode2/> <cn type='xsd:boolean'>true</cn> </apply>
     * 
     * @param trace
     *            trace representing the parse tree to add the nodes to
     */
    @Override
    public void dumpFormattedXMLQuery( XQETrace trace )
    {
        // <apply>
        trace.beginElement( "apply", -1 );

        // <differenceSet/>
        trace.beginElement( "differenceSet", -1 );
        trace.endElement();

        // <childNode1/><childNode2/>
        Iterator< IXQEQueryNode > childIterator = getChildrenIterator();
        while ( childIterator.hasNext() )
        {
            childIterator.next().dumpFormattedXMLQuery( trace );
        }

        // <cn type='xsd:boolean'>true</cn>
        {
            // The boolean element is emitted only when the flag is true; a false flag leaves no
            // trace element, so absence means not-all.
            if ( getAll() )
            {
                trace.beginElement( "cn", -1 );
                trace.attribute( "type", "xsd:boolean" );
                trace.data( "true" );
                trace.endElement();
            }
        }
        // This closes the apply element; each beginElement in this method is matched by one
        // endElement, keeping the trace nesting balanced.
        trace.endElement(); //<apply>
    }

    /**
     * gets the minimum number of child query nodes required by this operator:
     * 2
     * 
     * @return 2
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#getMinimumNumberChildren()
     */
    public int getMinimumNumberChildren()
    {
        // Fewer than two children would leave nothing to subtract from the first set.
        return 2;
    }

    /**
     * gets the syntax properties storing the include all flag
     * 
     * @return syntax properties of this operator. {@link #PROP_BOOLEAN_ALL}
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#getSyntaxProperties()
     */
    public String[] getSyntaxProperties()
    {
        return new String[]
        {
            PROP_BOOLEAN_ALL
        };
    }
}
