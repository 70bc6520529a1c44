/*
 * Defines the query tree node for the sqlText element, which reports a fixed type code and type
 * name, but cannot be filled in from an XML element because its capture step always throws.
 */
package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.V5SyntaxException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.dom4j.Element;

public class V5SqlText extends V5QueryNode {
    
    public static final String NODE_TYPE_NAME = "V5SqlText";
    public static final String V5_NODE_NAME = "sqlText";
    
    public int getType() {
		return V5NodeTypeEnum.SQLTEXT;
	}
    
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }
    
    public void capture(PlanningEnvironment env, Element inputNode)
        throws V5InvalidAttributeException, V5InvalidElementException, V5SyntaxException
    {
        // This unchecked exception is thrown before the input element is read, so callers get
        // neither a populated node nor any of the declared syntax exceptions.
        throw new UnsupportedOperationException();
        
    }

}
