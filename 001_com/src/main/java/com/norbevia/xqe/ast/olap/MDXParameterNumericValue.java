/*
 * Represents a request parameter used where an MDX numeric value is expected. Rendering fetches
 * the parameter's external values through getExternalValues and writes them in place, or writes a
 * ?name? placeholder when there are none; the text form also uses the placeholder during local
 * query processing. The XML trace types its elements with a schema tag that getDataTypeTagName
 * chooses from the parameter's data type in the current data context.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.LongType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.Iterator;
import java.util.List;

/**
 * MDX numeric value expression that represents a request parameter.
 */
public class MDXParameterNumericValue
        extends
        AbstractMDXNumericValueExpression
        implements
        IMDXParameterValue {
        
    @Override
    public void setIdentifier(String identifier) {
        setPropertyValue("identifier", identifier); //$NON-NLS-1$
    }

    @Override
    public String getIdentifier() {
        return (String) getPropertyValue("identifier"); //$NON-NLS-1$
    }

    /**
     * @return The type of node.
     */
    @Override
    public int getType() {
        return OLAPNodeTypeEnum.MDX_PARAMETER_NUMERIC_VALUE;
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
        if (category == OLAPNodeTypeEnum.MDX_PARAMETER_NUMERIC_VALUE) {
            return true;
        }
        return super.isOfCategory(category);
    }
    @Override
    public int isValidPlannedQuery() {
        int status = -1;
        return status;
    }
    @Override
    public void writeFormattedText(StringBuilder buffer) {
        List<String> extNames  = getExternalValues();
        // Values are written unchanged, separated by a comma and space; unlike the member form,
        // null or empty values are not replaced. Values 1 and 2 give 1, 2.
        if( !extNames.isEmpty() && !isLocalQueryProcessing() ){
            Iterator<String> it = extNames.iterator();
                buffer.append(it.next());
            while (it.hasNext()) {

                buffer.append(", ") ;//$NON-NLS-1$
                buffer.append(it.next());
            }            
        } else {
            buffer.append('?');
            buffer.append(getName());
            buffer.append('?');
        }
    }

    @Override
    public void dumpFormattedXMLQuery(XQETrace trace) {
        List<String> extNames  = getExternalValues();
        String dataTypeTag = getDataTypeTagName();
    // A cn element is opened before the branch, and both branches close it.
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
            // The first value goes into the cn element, and each further value gets its own ci
            // element with the same type tag; values 5 and 7 give cn 5, then ci 7.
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
    
    public String getDataTypeTagName() {
        // Defaults to the double tag, which is also kept when there is no data context, when the
        // parameter is unknown there, or when its type matches none of the cases below.
        String tagName = "xsd:double"; //$NON-NLS-1$
        ExecutionEnvironment execEnv = (ExecutionEnvironment)
                                    ExecutionEnvironmentContext.getExecutionEnvironment();
        XDataContext context = execEnv.getDataContext();

        if (null == context) {
            return tagName;
        }

        Parameter value = context.getParameter(getName());
        if (null == value) {
            return tagName;
        }

	IDataType dataType = value.getDataType();
	// Exact numerics map to integer except for the long type, and the type checks compare identity
	// against the shared type instances. An interval type also maps to integer.
	if (dataType.isExactNumeric()) {
		if (dataType == IntegerType.INTEGERTYPE) {
			tagName = "xsd:integer"; //$NON-NLS-1$
		} else if (dataType == LongType.LONGTYPE) {
			tagName = "xsd:long"; //$NON-NLS-1$
		} else {
			tagName = "xsd:integer"; //$NON-NLS-1$
		}
	} else if (dataType.isApproximateNumeric()) {
		tagName = "xsd:double"; //$NON-NLS-1$
	} else if (dataType.isInterval()) {
		tagName = "xsd:integer"; //$NON-NLS-1$
	}

        return tagName;
    }

}
