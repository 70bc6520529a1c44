package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.RequestParameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.Iterator;
import java.util.List;

/**
 * MDX string value expression that represents a request parameter.
 */
public class MDXParameterStringValue
        extends
        AbstractMDXStringValueExpression
        implements
        IMDXParameterValue {
   
  
    /**
     * Default constructor
     */
    public MDXParameterStringValue() {
    }

    @Override
    public void setIdentifier(String identifier) {
        setPropertyValue("identifier", identifier); //$NON-NLS-1$
    }

    @Override
    public String getIdentifier() {
        return (String) getPropertyValue("identifier"); //$NON-NLS-1$
    }
    /**
     * @return Returns the node type
     */
    @Override
    public int getType() {
        // Node type code for a string parameter value; isOfCategory accepts the same code.
        return OLAPNodeTypeEnum.MDX_PARAMETER_STRING_VALUE;
    }

   /**
     * Determine if a node is of specific category
     * 
     * @param category The category to check for
     * @return True if the category matches the parameter category otherwise
     *         false
     */
    @Override
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_PARAMETER_STRING_VALUE) {
            return true;
        }
        return super.isOfCategory(category);
    }
    @Override
    public int isValidPlannedQuery() {
        int status = -1;
        return status;
    }
    /**
     * Bound values are joined with ", " and quoted only for literal text or date-time parameters;
     * otherwise ?name? is written.
     */
    @Override
    public void writeFormattedText(StringBuilder buffer) {
        boolean requireQuote = false;
        List<String> externalValues = getExternalValues();
        if( !externalValues.isEmpty() && !isLocalQueryProcessing() ){
            MultiRequestContext multiRequestContext = ExecutionEnvironmentContext.
            getExecutionEnvironment().getMultiRequestContext();
            RequestParameters requestParameters =
                                        multiRequestContext.getRequestParameters();
            Parameter parameter =
            requestParameters.getParameters().getParameter(getName());
            // An unknown parameter name leaves requireQuote false, so values are written bare.
            if (parameter != null) {
                // literal text and date-time values are written quoted
                requireQuote = parameter.isLiteral()
                        && (parameter.getDataType().getSubType() == DataSubType.TEXTTYPE
                        || parameter.getDataType().getSubType() == DataSubType.DATETIMETYPE);
            }
            boolean firstValue = true;
            // The separator goes before every value but the first, e.g. [a, b] quoted gives "a",
            // "b".
            for (String externalValue : externalValues) {
                if(firstValue) {
                    firstValue = false;
                } else {
                    buffer.append(", ");
                }
                if (requireQuote) {
                    buffer.append("\"");
                }
                buffer.append(externalValue);
                if (requireQuote) {
                    buffer.append("\"");
                }
            }
        } else {
            buffer.append('?');
            buffer.append(getName());
            buffer.append('?');
        }
    }

    /**
     * Always tagged xsd:string; the first value fills the cn element and each further value gets
     * its own ci element.
     */
    @Override
    public void dumpFormattedXMLQuery(XQETrace trace) {
        List<String> extNames  = getExternalValues();
        String dataTypeTag = "xsd:string"; //$NON-NLS-1$
    trace.beginElement("cn", -1); //$NON-NLS-1$
    trace.attribute("type", dataTypeTag); //$NON-NLS-1$
    if ( extNames.isEmpty()) {
      StringBuilder buffer = new StringBuilder();
      buffer.append('?');
      buffer.append(getName());
      buffer.append('?');
      trace.data(buffer.toString());
      trace.endElement();            
        } else {
            Iterator<String> it = extNames.iterator();
            // just add first value.
            trace.data(it.next());
            trace.endElement();            
            while (it.hasNext()) {
                
                trace.beginElement ("ci", -1);//$NON-NLS-1$
                trace.attribute( "type", dataTypeTag);//$NON-NLS-1$
                trace.data(it.next());
                trace.endElement();            
            }
        }   
    }    
   
    @Override
    public String[] getSyntaxProperties() {
        return new String[] { "name" }; //$NON-NLS-1$
    }
    /**
     * Two parameter string value nodes are the same expression when they are
     * of the same node type and refer to the same parameter name.
     * 
     * @param node The node to be compared to.
     * 
     * @param compareCalcDefiniton Not used by this node.
     * 
     * @return True if same.
     * 
     */
    @Override
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
        // Compares only the node type and parameter name; children and compareCalcDefiniton are
        // ignored, and a null name on the other node never matches.
        boolean status = false;
        if( getType() == node.getType() ) { // check to see that we are the same type
            // The cast relies on the type check above, since the type code is unique to this
            // class.
            String paramName = ((MDXParameterStringValue) node).getName();
            if( paramName != null && paramName.equals(this.getName())) {
                status = true;
            }
        }
        return status;
    }
}
