package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.Iterator;
import java.util.List;

/**
 * Represents a date time parameter value in an MDX tree.
 * <br>
 */
public class MDXParameterDateTimeValue extends AbstractMDXDateTimeValueExpression implements IMDXParameterValue
{
    /**
     * Creates a new MDXParameterDateTimeValue object.
     */
    public MDXParameterDateTimeValue()
    {
        super();
    }

    /** 
     * @see com.norbevia.xqe.ast.olap.IMDXParameterValue#setIdentifier(java.lang.String)
     */
    public void setIdentifier(String aName)
    {
        setPropertyValue("identifier", aName);
    }

    /**
     * @see com.norbevia.xqe.ast.olap.IMDXParameterValue#getIdentifier()
     */
    public String getIdentifier()
    {
        return (String)getPropertyValue("identifier");
    }

    /**
     * @see com.norbevia.xqe.ast.AbstractExpression#getType()
     */
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_PARAMETER_DATE_TIME_VALUE;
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
        if ( category == OLAPNodeTypeEnum.MDX_PARAMETER_DATE_TIME_VALUE ) {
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
        // Always reports valid; the node has no children to check.
        int status = -1;
        return status;
    }

    /**
     * @see com.norbevia.xqe.ast.AbstractExpression#writeFormattedText(StringBuilder)
     */
    public void writeFormattedText( StringBuilder buffer )
    {
        List<String> extNames = getExternalValues();
        if (extNames.isEmpty() || isLocalQueryProcessing()) 
        {
            buffer.append( '?');
            buffer.append( getName() );
            buffer.append( '?');
        }
        else
        {
            Iterator<String> it = extNames.iterator();
            // Unlike the boolean parameter, each external value is put in double quotes, e.g. [x,
            // y] gives "x", "y"; the values themselves are not escaped.
            buffer.append("\"");
            buffer.append(it.next());
            buffer.append("\"");
            
            while (it.hasNext())
            {
                buffer.append( ", ");
                buffer.append("\"");
                buffer.append(it.next());
                buffer.append("\"");
            }
        }
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#dumpFormattedXMLQuery(XQETrace)
     */
    public void dumpFormattedXMLQuery( XQETrace trace )
    {
        List<String> extNames = getExternalValues();
        // The tag is looked up once and reused for the cn element and every following ci element.
        String dataTypeTag = getDataTypeTagName();
        trace.beginElement("cn", -1);
        trace.attribute("type", dataTypeTag);
        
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
    public String [] getSyntaxProperties( )
    {
        return new String [] { "name" };
    }

    /**
     * It is possible to parameterize the date part of a date time as well as the 
     * time part.  To handle this we will need to serialize a different xsd data tag
     * based on the data type of the variable referred to by the name for the parameter.
     * @return the tag representing the data type of the encapsulated parameter.
     */
    public String getDataTypeTagName()
    {
        String tagName = "xsd:dateTime";
        
        // Needs an execution environment bound to the current context; if there is none, or a cast
        // fails, the dump stops with an exception instead of using the default.
        ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
        XDataContext context = execEnv.getDataContext();
        
        // With no data context or no parameter of this name, xsd:dateTime is kept.
        if (null == context)
        {
            return tagName;
        }

        Parameter value = context.getParameter(getName());
        if (null == value)
        {
            return tagName;
        }
        IDataType dataType = value.getDataType();
        
        // Date, then time, then timestamp is checked; a type that is none of these keeps
        // xsd:dateTime.
        if (dataType.isDate())
        {
            tagName = "xsd:date";
        }
        else if (dataType.isTime())
        {
            tagName = "xsd:time";
        }
        else if (dataType.isTimestamp())
        {
            tagName = "xsd:dateTime";
        }
        
        return tagName;

    }
}
