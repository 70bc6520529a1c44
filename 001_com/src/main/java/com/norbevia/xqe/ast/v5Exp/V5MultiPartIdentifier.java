package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This class is used to represent a multi part identifier in the query engine.
 * 
 */
public class V5MultiPartIdentifier extends V5SimpleNode {

	/**
	 * The string representing the NodeTypeName associated with the class
	 */
	public static final String NODE_TYPE_NAME = "V5MultiPartIdentifier";

	/**
	 * The string identifying the "IDENTIFIER" property.
	 */
	public static final String PROP_STRING_IDENTIFIER = "identifier";

	/**
	 * The string identifying the "NAMEPARTS" property.
	 */
	public static final String PROP_STRINGARRAY_NAMEPARTS = "nameParts";

	/**
	 * A boolean flag indicating that a match was already attempted to V5 items.
	 */
	private static final String PROP_ATTEMPTED_BIND_TO_V5ITEM = "attemptedBindToV5Item";
	
	/**
	 * A boolean flag indicating that this node was created from a query item in a query subject.
	 */
	private static final String PROP_CREATED_FROM_QUERYITEM_OF_QUERYSUBJECT = "createdFromQueryItemOfQuerySubject";
    
	/**
	 * The string identifying the "DMR_LEVEL_METADATA" property.
	 */
	public static final String PROP_DMR_LEVEL_METADATA = "dmrLevelMetadata";
	
	/**
	 * Flag to indicate that the created to v5 binding is ok.
	 */
	public static final String PROP_TO_V5ITEM = "ToV5Item";
	
	/**
	 * Flag to indicate that binding against the model failed.
	 */
	public static final String PROP_BOOLEAN_BIND_TO_MODEL_FAILED = "BindToModelFailed";


	/**
	 * Sets the value of the V5MultiPartIdentifier.
	 * 
	 * @param val the multi part identifier
	 */
	public void setIdentifier(String val) {
		setPropertyValue(PROP_STRING_IDENTIFIER, val);
		// The identifier also becomes the native name, so both stay in step.
		setNativeName(val);
	}

	/**
	 * Gets the multi part identifier.
	 * 
	 * @return String containing the multi part identifier
	 */
	public String getIdentifier() {
		return (String) getPropertyValue(PROP_STRING_IDENTIFIER);
	}

	@Override
	public int getType() {
		return EXP_V5_MULTIPARTIDENTIFIER;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	/**
	 * Sets the nameParts property which represents the raw multi part identifier
	 * separated into parts.
	 * 
	 * @param nameParts the name parts
	 */
	public void setNameParts(String[] nameParts) {
		setPropertyValue(PROP_STRINGARRAY_NAMEPARTS, nameParts);
	}

	/**
	 * Returns the nameParts property which represents the raw multi part identifier
	 * separated into parts.
	 * 
	 * @return String[] containing the multi part identifier name parts
	 */
	public String[] getNameParts() {
		String[] parts = (String[]) getPropertyValue(PROP_STRINGARRAY_NAMEPARTS);
		if (parts == null) {
			String ident = getIdentifier();
			// Name parts are parsed once from the identifier and cached; later changes to the
			// identifier do not refresh the cache.
			parts = parseNameParts(ident);
			setPropertyValue(PROP_STRINGARRAY_NAMEPARTS, parts);
		}
		// A copy is returned so callers cannot alter the cached array.
		return parts.clone();
	}
	
    // Split the identifier into its name parts; if it cannot be parsed,
    // the whole identifier is the only part.
    private String[] parseNameParts(String name)
    {
        String[] result;
        try {
            result = UniqueNameParser.parse(name, -1);
        }
        catch (UniqueNameParserException ex) {
            // An unparsable identifier becomes a single part holding the whole text.
            result = new String[1];
            result[0] = name;
        }
        
        return result;
    }

	public boolean attemptedBindToV5Item() {
		// Reference comparison with Boolean.TRUE, so only the canonical TRUE instance counts as
		// set.
		return getBooleanPropertyValue(PROP_ATTEMPTED_BIND_TO_V5ITEM) == Boolean.TRUE;
	}

	public void setAttemptedBindToV5Item() {
		setPropertyValue(PROP_ATTEMPTED_BIND_TO_V5ITEM, Boolean.TRUE);
	}

	public boolean createdFromQueryItemOfQuerySubject() {
		return getBooleanPropertyValue(PROP_CREATED_FROM_QUERYITEM_OF_QUERYSUBJECT) == Boolean.TRUE;
	}

	public void setCreatedFromQueryItemOfQuerySubject() {
		setPropertyValue(PROP_CREATED_FROM_QUERYITEM_OF_QUERYSUBJECT, Boolean.TRUE);
	}
	
	public boolean hasBindToModelFailed() {
		return(getBooleanPropertyValue(PROP_BOOLEAN_BIND_TO_MODEL_FAILED) == Boolean.TRUE);
	}
	
	public void setBindToModelFailed() {
		setPropertyValue(PROP_BOOLEAN_BIND_TO_MODEL_FAILED, Boolean.TRUE);
	}

	/**
	 * Check for same expression.
	 * Only the node type and the identifiers are compared.
	 */
	@Override
	public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
		boolean status = false;
		// Types must match before the cast; a null identifier on either side never compares equal.
		if (this.getType() == node.getType()) {
			if ((getIdentifier() != null)
					&& (((V5MultiPartIdentifier) node).getIdentifier() != null) 
						&& (getIdentifier().equals(((V5MultiPartIdentifier) node).getIdentifier()))) {
				return true;
			}
		}
		return status;
	}


	// -----------------------------------------------------------	
	// methods for dom capturing
	// -----------------------------------------------------------

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) 
		throws V5InvalidAttributeException, V5InvalidElementException {
	
	    boolean readV5SpecFormat = env.isReadV5SpecFormat();
	    env.getNodeFactory();
	   
	    // handle the simple attributes first
	    int size = inputNode.attributeCount();
	    for (int i=0; i<size; i++) {
	        
	        Attribute att = inputNode.attribute(i);
	        String attname= att.getName();
	        
	        if (attname.equals(PROP_STRING_IDENTIFIER)) {
	            // Attributes are stored under their own names, so the identifier goes straight
	            // into the property without updating the native name.
	            setStringPropertyValue(attname, att.getValue());
	        } else if (attname.equals("nativeName")) {
	            setStringPropertyValue(attname, att.getValue());
	        } else if (attname.equals(PROP_DMR_LEVEL_METADATA)) {
	            setStringPropertyValue(attname, att.getValue());
	        } else if (readV5SpecFormat) {
	            throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
	        }
	        
	    }
	    
	    List<Element> children = inputNode.elements();
	    size = children.size();
	    // Child elements are never allowed; the first one is reported, in any format.
	    if (size>0) {
	        Element child = children.get(0);
	        String childname = child.getName();
	        throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
	    }
	    
	}


}
