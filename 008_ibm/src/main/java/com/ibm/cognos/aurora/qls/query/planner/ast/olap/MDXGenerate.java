package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 * operator representing the 'GENERATE' construct in an analytical optree
 * 
 * 
 */
public final class MDXGenerate extends AbstractMDXSetOperator
{
    /**
     * property identifier storing the include all flag
     */
    public static final String PROP_BOOLEAN_ALL = "all";

    /**
     * Constructor - initializes the include all flag to false
     */
    public MDXGenerate()
    {
        // The flag is set at construction so getAll and projectsDuplicates work without a prior
        // setAll call.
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
        setPropertyValue( PROP_BOOLEAN_ALL, all );
    }

    /**
     * get the include all flag
     * 
     * @return the value of the include all flag
     */
    public boolean getAll()
    {
        // The cast and unboxing assume a Boolean is stored under this key; the null check reports
        // an internal error instead.
        Boolean bool = (Boolean) getPropertyValue( PROP_BOOLEAN_ALL );
        if ( bool == null )
        {
            throwInternalError( "Include all flag is missing." );
        }
        return bool.booleanValue();
    }

    /**
     * gets the node type value representing this operator (generate)
     * 
     * @return 2045
     */
    @Override
    public int getType()
    {
        return QueryNodeTypeEnum.MDX_GENERATE;
    }

    /**
     * gets whether this node is of a given category {@link IXQEQueryNode}
     * 
     * @return true if the category is 2045 (MDX generate), otherwise it is
     *         passed to superclass method
     * @see IXQEQueryNode in values that can be passed as categories
     */
    @Override
    public boolean isOfCategory( int category )
    {
        // Category 2045 is added to the categories inherited from the superclass.
        if ( category == QueryNodeTypeEnum.MDX_GENERATE )
        {
            return true;
        }
        return super.isOfCategory( category );
    }

    /**
     * adds the string representation of this operator to the buffer in MDX
     * syntax
     * 
     * @param buffer
     *            the buffer to write to
     */
    @Override
    public void writeFormattedText( StringBuilder buffer )
    {
        // Two children A and B produce GENERATE(A, B), or GENERATE(A, B, ALL) when the flag is
        // set.
        buffer.append( "GENERATE" );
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
     * adds the constructs to the query XML parse tree with the query XML query
     * builder<br />
     * Adds: <apply> <generateSet /> <arg_child1 /> <arg_child2 /> <cn
     * type='xsd:boolean'>true</cn> </apply>
     * 
     * @param trace
     *            the trace representing the parse tree
     */
    @Override
    public void dumpFormattedXMLQuery( XQETrace trace )
    {
        // <apply>
        trace.beginElement( "apply", -1 );

        // <generateSet />
        trace.beginElement( "generateSet", -1 );
        trace.endElement();

        // <arg_child1 /> <arg_child2 />
        Iterator< IXQEQueryNode > childIterator = getChildrenIterator();
        while ( childIterator.hasNext() )
        {
            childIterator.next().dumpFormattedXMLQuery( trace );
        }

        // <cn type='xsd:boolean'>true</cn>
        {
            // The boolean element is written only for true; a false flag writes nothing.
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
     * gets the minimum number of required children for this operator: 2
     * 
     * @return 2
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#getMinimumNumberChildren()
     */
    public int getMinimumNumberChildren()
    {
        return 2;
    }

    /**
     * determines whether or not this operator projects duplicate records to the
     * results
     * 
     * @return the value of the include all flag
     */
    public boolean projectsDuplicates()
    {
        // The child categories are validated first, so an invalid tree throws before the flag is
        // read.
        throwOnInvalidChildCategories();
        return getAll();
    }
}
