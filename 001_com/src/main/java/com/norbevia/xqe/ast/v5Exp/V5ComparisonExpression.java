package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.v5.AugmentV5SQLQueryItemReferenceWithDataType;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5ComparisonExpression extends AbstractV5BooleanExpression {

	/** V5 XML Node Name */
    public static final String NODE_TYPE_NAME = "V5ComparisonExpression";

    /* Comparators */
	public static final int SUBTYPE_LESS = 0;
	public static final int SUBTYPE_LESSEQUAL = 1;
	public static final int SUBTYPE_EQUAL = 2;
	public static final int SUBTYPE_NOTEQUAL = 3;
	public static final int SUBTYPE_GREATEREQUAL = 4;
	public static final int SUBTYPE_GREATER = 5;
    
    /* Options */
    public static final String PROP_INTEGER_COMPARE = "compare";
	public static final int COMPARE_UNSPECIFIED = 0;
	public static final int COMPARE_ALL = 1;
	public static final int COMPARE_ANY = 2;
    
	
    /** Boolean Property Name for query reuse */
    public static final String PROP_BOOLEAN_USE_QUERY_REUSE = "useQueryReuse";
    /** Property Name for the master detail link name */
    public static final String PROP_MASTERDETAIL_LINK_NAME = "masterDetailLinkName";
    
    /**
     *  Inverting the subtype when children are switched...
     */
    private static final int[] SUBTYPE_INVERSE = {4, 5, 3, 2, 0, 1};
    
    /**
     * Specifies the list of V5 expressions that would allow for a value expression
     */
    public static final int [] USE_VALUE_EXPRESSION_TYPES = new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME};
    
	/**
	 * Sets the predicate which specifies the quantifier to apply .  
     *
	 * @param option
	 */
	public void setOption(int option){
		setPropertyValue(PROP_INTEGER_COMPARE, XQEIntegerPool.getInteger(option));
	}

	   /**
     * Returns the predicate which specifies the quantifier to apply .  
     * 
     * @return option the option value.
	 */
	public int getOption() {
		final Integer integer = (Integer) getPropertyValue(PROP_INTEGER_COMPARE);
		if( integer != null ) {
			return integer.intValue();
		}
		// An unset option counts as COMPARE_UNSPECIFIED, so no quantifier is written.
		return COMPARE_UNSPECIFIED;
	}
    
	public boolean isOfCategory(int category) {
		if( category == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP) {
			return true;
		}
		return super.isOfCategory(category);
	}

	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP;
	}
	
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}
	
	public IDataType getDataType() {
		return BooleanFunction.getOutputType( getChildDataTypes() );
	}
    
	/**
	 * Inverts the order of the sub types when the compared values are reversed.
	 */
    public void invertSubType() {
    	// A subtype outside 0 to 5 throws ArrayIndexOutOfBoundsException.
    	setSubType( SUBTYPE_INVERSE[ getSubType() ] );
    }

    /**
     * Overridden to perform special checking on parameters
     * @return the datatype of the child parameter at that corresponds to
     * the index passed.
    */
	
    public IDataType getDataTypeOfV5ParameterChildAtIndex( final int index ) {
        IDataType expectedDataType = null;
        IXQEQueryNode lhs = getV5ParameterChildAtIndex( index );
        //If the node is RQPDataItemRef, we want to get datatype from expression
        if (lhs.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
        	RQPDataItem proj = ((RQPDataItemRef)lhs).getReferencedItem();
        	lhs = proj.getExpression();
        }
        if( lhs.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER && lhs.getPropertyValue( "datatype" ) == null ) {	
        	return null;
        }

        
        //for bound sql query item reference get the datatype
        // from the SQLQueryItem that it references...
        if (lhs.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE) {
        	SQLQueryItem sqlQueryItem = AugmentV5SQLQueryItemReferenceWithDataType.findSQLQueryItem((V5BoundSQLQueryItemReference) lhs);
        	if (sqlQueryItem != null) {
        		expectedDataType = sqlQueryItem.getDataType();
        		return expectedDataType;
        	}
        }
        
        expectedDataType = ((V5SimpleNode)lhs).getDataType();

       return expectedDataType;
    }
	
	/**
	 * Get the native text for this object. The entire tree is walked.
	 * @param buffer appended to
	 */
	public void writeFormattedText(StringBuilder buffer) {
        final IXQEQueryNode[] children = getChildren();
		// Infix output is only possible with exactly two operands. Any other count falls back to
		// the generic form.
		if (children.length != 2) {
			super.writeFormattedText(buffer);
			return;
		}
        children[0].writeFormattedText(buffer);
		switch (getSubType()) {
		case SUBTYPE_LESS:
			buffer.append(" < ");
			break;
		case SUBTYPE_LESSEQUAL:
			buffer.append(" <= ");
			break;
		case SUBTYPE_EQUAL:
			buffer.append(" = ");
			break;
		case SUBTYPE_NOTEQUAL:
			buffer.append(" <> ");
			break;
		case SUBTYPE_GREATEREQUAL:
			buffer.append(" >= ");
			break;
		case SUBTYPE_GREATER:
			buffer.append(" > ");
			break;
		default: // unknown subtype
			// Parts of the infix form may already be in the buffer when this fallback writes the
			// generic form.
			super.writeFormattedText(buffer);
			return;
		}		
		switch (getOption()) {
		case COMPARE_UNSPECIFIED:
			break;
		case COMPARE_ALL:
			// A quantifier is written between the operator and the right operand, as in "a = ANY
			// b".
			buffer.append("ALL ");
			break;
		case COMPARE_ANY:
			buffer.append("ANY ");
			break;
		default: // unknown option
			super.writeFormattedText(buffer);
			return;
		}
        children[1].writeFormattedText(buffer);
	}
	
	 /** This function is used to capture the context information from the V5 XML when in reading
	 *  reverse format.
	 *  
	 *  @param inputNode the V5 XML node to process
	 *  @param env the environment information in which to capture the information to
	 *  @throws V5InvalidElementException this is thrown when there is an illegal element being passed to an object
	 *  @throws V5InvalidAttributeException this is thrown when there is an illegal attribute being passed to an object
	 */

	public void capture(final PlanningEnvironment env, final Element inputNode)
			throws V5InvalidAttributeException, V5InvalidElementException {
		boolean readV5SpecFormat = env.isReadV5SpecFormat();
		XQENodeFactory factory = env.getNodeFactory();
		String attname;
		Attribute att;
		List<Element> children;
		Element child;
		int size;
		int i;
		
		size = inputNode.attributeCount();
		for (i = 0; i < size; i++) {
			att = inputNode.attribute(i);
			attname = att.getName();
			if (attname.equals("subtype")) {
				// This throws NumberFormatException if the subtype attribute is not an integer.
				setSubType(Integer.parseInt(att.getValue()));
			} else if (readV5SpecFormat) {
				throw new V5InvalidAttributeException(
						XQEMessageKeys.V5_InvalidAttribute, attname, inputNode
								.getName());
			}
		}
		children = inputNode.elements();
		size = children.size();
		V5QueryNode node;
		for (i = 0; i < size; i++) {
			child = children.get(i);
			String childname = child.getName();
			if (childname.equals("V5MultiPartIdentifier")
					|| childname.equals("V5LiteralValue")
					|| childname.equals("V5DataItemReference")
					){
				// value operands are created as V5 expression nodes
				node = factory.createV5ExpNode(childname);
				// When the factory returns null, the element is dropped silently and nothing is
				// added.
				if (node != null) {
					addChild(node);
					node.capture(env, child);
				}
			 } else if (childname.equals("V5Expression")) {
				node = factory.createV5Node(childname);
				if (node != null) {
					addChild(node);
					node.capture(env, child);
				}
			} else {
			throw new V5InvalidElementException(
						XQEMessageKeys.V5_InvalidElement, childname, inputNode
								.getName());
			}
		}
	}
}
