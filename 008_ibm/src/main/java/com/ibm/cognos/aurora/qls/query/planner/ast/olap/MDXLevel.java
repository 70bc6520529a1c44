package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * MDX function to retrieve the level of an MDX member
 * 
 *
 */
public class MDXLevel extends AbstractMDXLevel
{

    /**
     * gets the type value of this operator (level operator)
     * 
     * @return 2051
     */
    @Override
    public int getType()
    {
        return QueryNodeTypeEnum.MDX_LEVEL;
    }

    /**
     * writes the string representation of this operator to the string buffer
     * 
     * @param buffer
     *            the string buffer to write the text to
     */
    @Override
    public void writeFormattedText( StringBuilder buffer )
    {
        // This requires child 0 to exist; with no children getChild fails before anything is
        // appended.
        getChild( 0 ).writeFormattedText( buffer );
        buffer.append( "." );
        buffer.append( "LEVEL" );
    }

    /**
     * Adds the XML representing this operator to the XML query tree of the
     * provided trace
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

        // <level/>
        trace.beginElement( "level", -1 );
        trace.endElement();

        // Only child 0 is written; any further children are left out of the XML.
        getChild( 0 ).dumpFormattedXMLQuery( trace );
        // </apply>
        trace.endElement();
    }

    /**
     * gets the minimum number of required children: 1
     * 
     * @return 1
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#getMinimumNumberChildren()
     */
    public int getMinimumNumberChildren()
    {
        // The single child is the member whose level is taken.
        return 1;
    }

}
