package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * operator representating the Last Periods MDX function in an analytical optree
 * 
 */
public class MDXLastPeriods extends AbstractMDXSetOperator
{

    /**
     * gets the type value of this operator (last periods)
     * 
     * @return 2032
     */
    @Override
    public int getType()
    {
        // 2032 identifies this node type and must be unique among the OLAP node types.
        return QueryNodeTypeEnum.MDX_LASTPERIODS;
    }

    /**
     * Adds the XML representing this operator to the given XML query builder in
     * MDXT syntax
     * 
     * @param trace
     *            the XML query builder to add this operator to
     */
    @Override
    public void dumpFormattedXMLQuery( XQETrace trace )
    {

        // <apply>
        trace.beginElement( "apply", -1 );

        // <lastPeriods/>
        trace.beginElement( "lastPeriods", -1 );
        // The operator element is closed before the children so they become its siblings inside
        // apply.
        trace.endElement();

        // <childNode1/><childNode2/>
        for ( int i = 0, numberChildren = getNumberChildren(); i < numberChildren; i++ )
            getChild( i ).dumpFormattedXMLQuery( trace );

        // </apply>
        trace.endElement();
    }

    /**
     * gets the string name of this operator 'LASTPERIODS' the same syntax is
     * used for the XML query
     * 
     * @return 'LASTPERIODS'
     */
    public String getMDXTextName()
    {
        return "LASTPERIODS";
    }
}
