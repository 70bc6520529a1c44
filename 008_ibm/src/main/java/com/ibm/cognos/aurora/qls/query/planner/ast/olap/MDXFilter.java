package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 * Text output comes from the inherited set-operator formatting, presumably via getMDXTextName;
 * only the XML form is overridden here.
 */
public class MDXFilter extends AbstractMDXSetOperator
{

    /**
     * gets the type value of this operator (filter)
     * 
     * @return 2034
     */
    @Override
    public int getType()
    {
        return QueryNodeTypeEnum.MDX_FILTER;
    }

    /**
     * Adds the XML representing this operator to the MDXT parse tree
     * 
     * @param trace
     *            trace representing the parse tree to add the elements
     *            to
     */
    @Override
    public void dumpFormattedXMLQuery( XQETrace trace )
    {
        // <apply>
        trace.beginElement( "apply", -1 );

        // <filterSet/>
        trace.beginElement( "filterSet", -1 );
        // The operator element is closed empty before the children are written, so the children
        // become siblings of it inside apply.
        trace.endElement();

        // childNode1
        // childNode2
        Iterator< IXQEQueryNode > childIterator = getChildrenIterator();
        while ( childIterator.hasNext() )
        {
            childIterator.next().dumpFormattedXMLQuery( trace );
        }

        // This closes the apply element opened at the start of this method.
        trace.endElement();
    }

    /**
     * gets the string name of this operator ("FILTER")
     * 
     * @return the string name "FILTER"
     */
    public String getMDXTextName()
    {
        return "FILTER";
    }

}
