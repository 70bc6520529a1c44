package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 * MDX Hierarchize operator node
 * 
 *
 */
public class MDXHierarchize extends AbstractMDXSetOperator
{
    /**
     * property indicating that the 'POST' qualifier is supplied
     */
    public static final String PROP_POST = "post";
    
    /**
     * gets the type value of this operator (hierarchize set operator)
     * 
     * @return 2017
     */
    @Override
    public int getType()
    {
        return QueryNodeTypeEnum.MDX_HIERARCHIZE;
    }

    /**
     * gets the name of this operator in MDX syntax: 'HIERARCHIZE'
     * 
     * @return the name of this operator
     */
    public String getMDXTextName()
    {
        return "HIERARCHIZE";
    }
    
    /**
     * adds the constructs of this operator to the XML query parse tree 
     * Adds: <apply> <hierarchizeSet /> <arg_child /> <cn
     * type='xsd:boolean'>true</cn> <!-- only if post is set --> </apply>
     * 
     * @param trace
     *            trace representing the query parse tree
     */
    @Override
    public void dumpFormattedXMLQuery( XQETrace trace )
    {
        // <apply>
        trace.beginElement( "apply", -1 );

        // <hierarchizeSet />
        trace.beginElement( "hierarchizeSet", -1 );
        trace.endElement();
        
        // <arg_child />
        Iterator< IXQEQueryNode > childIterator = getChildrenIterator();
        while ( childIterator.hasNext() )
        {
            childIterator.next().dumpFormattedXMLQuery( trace );
        }

        // <cn type='xsd:boolean'>true</cn>
        {
            // The post property may be unset; both null and false write no boolean element.
            Boolean post = ( Boolean ) getPropertyValue( PROP_POST );
            if ( post != null )
            {
                if ( post.booleanValue() )
                {
                    trace.beginElement( "cn", -1 );
                    trace.attribute( "type", "xsd:boolean" );
                    // This writes "true", the same literal the other set operators use.
                    trace.data( Boolean.TRUE.toString() );
                    trace.endElement();
                }
            }
        }
        // </apply>
        trace.endElement();
    }
    
}
