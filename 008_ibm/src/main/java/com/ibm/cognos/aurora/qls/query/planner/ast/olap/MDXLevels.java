package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * MDX function to retrieve a range of levels from a hierarchy
 * 
 * 
 */
public class MDXLevels extends AbstractMDXLevel
{

    /**
     * gets the type value of this operator (levels operator)
     * 
     * @return 2009
     */
    @Override
    public int getType()
    {
        return QueryNodeTypeEnum.MDX_LEVELS;
    }

    /**
     * gets whether ot not this operator is of the provided category
     * 
     * @param category
     * @return true if the category type is supported: 2009 (MDX level)
     */
    @Override
    public boolean isOfCategory( int category )
    {
        if ( category == QueryNodeTypeEnum.MDX_LEVELS )
        {
            return true;
        }
        return super.isOfCategory( category );
    }

    /**
     * gets the child categories of child nodes (index 0: 2011 (hierarchy),
     * index 1: 2014 (level base), any other index: none
     * 
     * @param index
     *            index of the child to get the categories for
     * @return a param[] array of the child node categories
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#getRequiredCategoriesForChildAtIndex(int)
     */
    public int[] getRequiredCategoriesForChildAtIndex( int index )
    {
        // Child 0 must be a hierarchy (2011) and child 1 a level base (2014); any other index
        // allows no category.
        int[] categories = null;
        switch ( index )
        {
            case 0:
                categories = new int[]
                {
                    QueryNodeTypeEnum.ABSTRACT_MDX_HIERARCHY
                };
                break;
            case 1:
                categories = new int[]
                {
                    QueryNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION
                };
                break;
            default:
                categories = new int[0];
        }
        return categories;
    }

    /**
     * gets the minimum number of child nodes required for this operator: 2
     * 
     * @return 2
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#getMinimumNumberChildren()
     */
    public int getMinimumNumberChildren()
    {
        return 2;
    }

    /**
     * Adds the XML representing this operator to the XML query tree with the
     * standard XQETrace methods Adds: <apply> <levels/> <hierarchyNode />
     * <levelNode /> </apply>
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

        // <levels/>
        trace.beginElement( "levels", -1 );
        trace.endElement();

        // Exactly two children are written, in hierarchy-then-level order; the minimum child count
        // guarantees both exist.
        getChild( 0 ).dumpFormattedXMLQuery( trace );
        getChild( 1 ).dumpFormattedXMLQuery( trace );
        // </apply>
        trace.endElement();
    }

    /**
     * writes the string representation of this operator to the buffer
     * 
     * @param buffer
     *            the string buffer to write the text to
     */
    @Override
    public void writeFormattedText( StringBuilder buffer )
    {
        // The output reads as hierarchy.LEVELS(level), for example [H].LEVELS([L]).
        getChild( 0 ).writeFormattedText( buffer );
        buffer.append( "." );
        buffer.append( "LEVELS" );
        buffer.append( "(" );
        getChild( 1 ).writeFormattedText( buffer );
        buffer.append( ")" );
    }
}
