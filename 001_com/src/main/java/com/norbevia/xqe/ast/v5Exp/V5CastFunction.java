package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.types.IDataType;

/**
 * Cast function node. Child 0 is the value to convert and child 1 holds the target type.
 */
public class V5CastFunction extends AbstractV5ValueExpression {

    /** Boolean Property Name for the optional flag */
    public static final String PROP_STRING_OPTIONAL = "optional";
    

	public static final String NODE_TYPE_NAME = "V5CastFunction";
    
    private static final String CAST = "cast";
    public V5CastFunction() {
    	super();
    	setNativeName(CAST);
    }
       
    /**
     * @return true if the query type of this node is in the category.
     * @param category queryType constant that represents the category being tested
     */
    public boolean isOfCategory(int category) {
        if(category == V5ExpNodeTypeEnum.V5_EXP_CAST_FCN) {
            return true;
        }
        return super.isOfCategory(category);
    }
    
    
    /**
     * Returns the type of this node object.
     * 
     * @return type of the query node.
     */
    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_CAST_FCN;
    }
    //used by marshaller/unmarshaller
    public String getNodeTypeName() {
    	return NODE_TYPE_NAME;
    }
    
    public IDataType getDataType() {
    	IXQEQueryNode child = getChild(1);
		// Unlike the case clause, this walk has no child-count guard. It assumes each node on the
		// path has a child 0 until category 201120 is reached.
		while( !child.isOfCategory( V5ExpNodeTypeEnum.V5_SIMPLE_NODE ) ) {
			child = child.getChild(0);
		}
		return ( ( V5SimpleNode )child ).getDataType();
    }
    
    /**
     * Get the function name
     * 
     * @return function name
     */
    public String getName() {
        return CAST;
    }
    
    /**
     * set the optional property
     * @param value to set
     */
    public void setOptional(Boolean value) {
        setPropertyValue(PROP_STRING_OPTIONAL, value);
    }
    
    /**
     * Evaluates the optional property 
     * @return result of the evaluation
     */
    public boolean isOptional() {
        Boolean str = getBooleanPropertyValue( PROP_STRING_OPTIONAL );
        // When the flag has never been set, the cast is treated as not optional.
        if( str == null ) {
            return false;
        }
        return str.booleanValue();
    }
    
	/**
	 * Get the native text for this object. The entire tree is walked.
	 * @param buffer appended to
	 */
	
	public void writeFormattedText(StringBuilder buffer) {
        IXQEQueryNode[] children = getChildren();
        buffer.append(getNativeName());
        buffer.append("(");
        buffer.append(" ");
        children[0].writeFormattedText(buffer);
        
        // The output has the form "cast( value; target  )", with the operands separated by a
        // semicolon.
        buffer.append("; ");
        children[1].writeFormattedText(buffer);
        buffer.append(" ");
        buffer.append(" ");

        buffer.append(")");
	}

}
