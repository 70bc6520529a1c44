package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.metadata.IMetadata;

/**
 * Stores bound metadata and the value expression as node properties; this class adds category
 * 201029 to those of its subclasses.
 */
public abstract class V5BoundToMetadata extends V5BoundMultiPartIdentifier {
	
	/**
	 * An boolean property indicating the metadata has been wrapped
	 */
	public static final String PROP_IS_METADATA_WRAPPED = "isMetadataWrapped";

	/**
	 * property that holds the metadata for the node.
	 */
	public static final String PROP_STRING_METADATA = "metadata";
	
	/**
	 * 
	 * @param metadata
	 */
	public void setMetadata(IMetadata metadata) {
		setPropertyValue(PROP_STRING_METADATA, metadata);
	}
	
	/**
	 * @return
	 */
	public IMetadata getMetadata() {
		return (IMetadata)getPropertyValue(PROP_STRING_METADATA);
	}


	@Override
	public boolean isOfCategory(int cat) {
		if (cat == V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA)
			return true;
		else
			return super.isOfCategory(cat);
	}	
	
	/**
	 * @return the stored expression for calculation
	 */
	public String getValueExpression() {
		return (String)getPropertyValue("valueExpression");
	}
	
	public void setValueExpression(String valueExpr) {
		setPropertyValue("valueExpression", valueExpr);
	}
	
}
