package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * This class represents an attribute/value pair inside an expression. 
 * 
 */
public class ExpressionAttributeValue extends QuerySpecAbstractNode implements IQuerySpecAttributeValue {

	
	private static final String PROPERTY_ATTRIBUTE = "attribute"; //$NON-NLS-1$
	private static final String PROPERTY_VALUE = "value"; //$NON-NLS-1$
	/**
	 * This property contains a String representing a unique ID for the value of type PROPERTY_VALUE.
	 * e.g. for some model data types, this would be a hash key generated from the original value.
	 * If this key is not set, the value's toString() method is used in its place.
	 */
	private static final String PROPERTY_IDENTIFIER = "valueID"; //$NON-NLS-1$

	public ExpressionAttributeValue() {
	}

	/**
	 * Resolves from the attribute first, then the inherited lookup.
	 */
	@Override
	public IPhysicalModel findPhysicalModel() {
		IPhysicalModel m=findPhysicalModel(getAttribute());
		if(null!=m)
			return m;
		return super.findPhysicalModel();	
	}

	@Override
	public int getType() {
		return QueryNodeTypeEnum.QUERYSPEC_ATTRIBUTE_VALUE;
	}

	public void setAttribute(INode attribute) {
		this.setPropertyValue(PROPERTY_ATTRIBUTE, attribute);
	}

	@Override
	public INode getAttribute() {
		return (INode) this.getPropertyValue(PROPERTY_ATTRIBUTE);
	}

	@Override
	public IValue getValue() {
		return (IValue) this.getPropertyValue(PROPERTY_VALUE);
	}

	public void setValue(IValue value) {
		this.setPropertyValue(PROPERTY_VALUE, value);
	}

	@Override
	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}
	
	/**
	 * Falls back to the value's toString, so a missing value throws NullPointerException when no
	 * identifier is set.
	 */
	@Override
	public String getIdentifier() {
		String identifier =(String) getPropertyValue(PROPERTY_IDENTIFIER);
		if (identifier != null) {
			return identifier;
		}
		return getValue().toString();
	}
	
	public void setIdentifier(String id) {
		setPropertyValue(PROPERTY_IDENTIFIER, id);
	}


}
