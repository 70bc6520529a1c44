/*
 * Represents a boolean parameter in an MDX tree: it keeps an identifier as a node property and
 * renders itself either as the parameter name between question marks or as the parameter's
 * external values. Text output joins the external values with commas. XML trace output puts the
 * first value in a typed cn element and each further value in its own ci element. The node always
 * reports itself as a valid planned query.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

/**
 * Represents a boolean parameter value in an MDX tree.
 * <br>
 *
 */
public class MDXParameterBooleanValue extends AbstractMDXBooleanExpression implements IMDXParameterValue
{
    public MDXParameterBooleanValue() 
    {
        super();
    }
    
    /**
     * The identifier is stored in the node's property map under "identifier", so getIdentifier
     * returns null until this has been called.
     */
    public void setIdentifier(String aName)
    {
        setPropertyValue("identifier", aName);
    }
    
    public String getIdentifier()
    {
        return (String)getPropertyValue("identifier");
    }

    /**
     * @see com.norbevia.xqe.ast.AbstractExpression#getType()
     */
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_PARAMETER_BOOLEAN_VALUE;
    }
    
    /**
     *  Indicates whether the receiver is of the type or of the derived type 
     *  of <code>category</code>.
     *
     * @param category E_* type label
     * @return <code>true</code> if the expression is either of <code>category</code> or of a derived type, 
     *         <code>false</code> otherwise
     * @see com.norbevia.xqe.ast.AbstractExpression#isOfCategory(int)
     */
    public boolean isOfCategory( int category )
    {
        boolean rc;
        if ( category == OLAPNodeTypeEnum.MDX_PARAMETER_BOOLEAN_VALUE ) {
            rc = true;
        } else {
            rc = super.isOfCategory( category );
        }
        return rc;
    }
    
    /*
     * @see com.norbevia.xqe.ast.AbstractQueryNode#isValidPlannedQuery()
     */
    public int isValidPlannedQuery()
    {
        // -1 means a valid planned query; no children or properties are checked here.
        int status = -1;
        return status;
    }
    
    /**
     * @see com.norbevia.xqe.ast.AbstractExpression#writeFormattedText(StringBuilder)
     */
    public void writeFormattedText( StringBuilder buffer )
    {
        List<String> extNames = getExternalValues();
        // The placeholder form is used when there are no external values or when local query
        // processing is on; for example, a parameter named flag is written as ?flag?.
        if (extNames.isEmpty() || isLocalQueryProcessing()) 
        {
            buffer.append( '?');
            buffer.append( getName() );
            buffer.append( '?');
        }
        else
        {
            // The list is non-empty on this branch, so the first next() has an element; values are
            // joined with ", " and left unquoted, so ["true","false"] gives true, false.
            Iterator<String> it = extNames.iterator();
            buffer.append(it.next());
            
            while (it.hasNext())
            {
                buffer.append( ", ");
                buffer.append(it.next());
            }
        }
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#dumpFormattedXMLQuery(XQETrace)
     */
    public void dumpFormattedXMLQuery( XQETrace trace )
    {
        List<String> extNames = getExternalValues();
        String dataTypeTag = "xsd:boolean";
                
        trace.beginElement("cn", -1);
        trace.attribute("type", dataTypeTag);
        
        // Unlike writeFormattedText, this does not check isLocalQueryProcessing, so the trace
        // shows external values whenever any exist.
        if (extNames.isEmpty()) 
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append( '?');
            buffer.append( getName() );
            buffer.append( '?');
            trace.data(buffer.toString());
            trace.endElement();
        }
        else
        {
            Iterator<String> it = extNames.iterator();
            
            // The first value fills the already-open cn element, and every later value gets its
            // own ci element with the same xsd:boolean type.
            trace.data(it.next());
            trace.endElement();
            
            while (it.hasNext())
            {
                trace.beginElement("ci", -1);
                trace.attribute("type", dataTypeTag);
                trace.data(it.next());
                trace.endElement();
            }
        }
    }
    
    /**
     * @see com.norbevia.xqe.ast.AbstractExpression#getSyntaxProperties()
     */
    public String [] getSyntaxProperties()
    {
        return new String [] { "name" };
    }

}
