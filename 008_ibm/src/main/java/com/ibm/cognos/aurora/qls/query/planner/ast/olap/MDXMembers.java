package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * MDX .MEMBERS function operator
 * 
 * 
 */
public class MDXMembers extends AbstractMDXSetOperator
{

    /**
     * gets the node type value of this operator (members operator)
     * 
     * @return 2006
     */
    @Override
    public int getType()
    {
        return QueryNodeTypeEnum.MDX_MEMBERS;
    }

    /**
     * gets whether or not this operator is of a certain category
     * 
     * @param category
     * @return true if the category is 2006 (MDX members operator)
     */
    @Override
    public boolean isOfCategory( int category )
    {
        if ( category == QueryNodeTypeEnum.MDX_MEMBERS )
        {
            return true;
        }
        return super.isOfCategory( category );
    }

    /**
     * gets the type of nodes required by child nodes at the specified index
     * 
     * @param index
     *            the index of the child to get the node types for
     * @return the array of categories for the node at the specified index
     */
    public int[] getRequiredCategoriesForChildAtIndex(
            int index )
    {
        // Index 0 accepts a degenerate hierarchy input base (2007) or a hierarchy (2011); later
        // indexes accept nothing.
        int[] categories = null;
        if ( index == 0 )
        {
            // degenerate hierarchy input base, hierarchy
            categories = new int[]
            {
                QueryNodeTypeEnum.ABSTRACT_MDX_LEVEL,
                QueryNodeTypeEnum.ABSTRACT_MDX_HIERARCHY
            };
        }
        else
            categories = new int[]
            {};
        return categories;
    }

    /**
     * gets the minimum number of required child nodes: 1
     * 
     * @return 1
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#getMinimumNumberChildren()
     */
    public int getMinimumNumberChildren()
    {
        return 1;
    }

    /**
     * determines whether or not this operator projects non-calculated member
     * nodes to the results
     * 
     * @return true
     */
    public boolean projectsNonCalculatedMember()
    {
        return true;
    }

    /**
     * writes the string representation of this operator to the buffer
     * 
     * @param buffer
     *            the buffer to write the text to
     */
    @Override
    public void writeFormattedText( StringBuilder buffer )
    {
        // With no child the output degrades to a bare ".MEMBERS" rather than throwing.
        if ( getNumberChildren() > 0 )
        {
            getChild( 0 ).writeFormattedText( buffer );
        }
        buffer.append( "." );
        buffer.append( "MEMBERS" ); //$NON-NLS-1$
    }

    /**
     * Adds the XML representing this operator to the XML query tree of the
     * provided trace Adds: <apply>
     * <memberSet /> <memberNode /> </apply>
     * 
     * @param trace
     *            trace representing the query node tree to add this
     *            operator to
     */
    @Override
    public void dumpFormattedXMLQuery( XQETrace trace )
    {
        // <apply>
        trace.beginElement( "apply", -1 );

        // <memberSet/>
        trace.beginElement( "memberSet", -1 );
        trace.endElement();

        // <childNode />
        if ( getNumberChildren() > 0 )
        {
            getChild( 0 ).dumpFormattedXMLQuery( trace );
        }

        // </apply>
        trace.endElement();
    }
}
