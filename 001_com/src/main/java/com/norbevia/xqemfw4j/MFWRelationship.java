/*
 * Represents a model relationship by reusing the scope-relationship code for its ends and
 * cardinalities. It adds a join expression read once, a join filter type parsed from a model
 * string, and unique names that resolve to the model ID.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.MetadataType;

class MFWRelationship extends MFWScopeRelationship implements IRelationship
{
	static final long serialVersionUID = 7647274105530911872L;
	/**
	 * This separate flag lets a null expression also be read only once; a null check on expression
	 * would query again on every call.
	 */
	private boolean exprFetchedFromMFW4J = false;
	
	MFWRelationship(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}
	
	public MetadataType getObjectType()
	{
		return MetadataType.RELATIONSHIP;
	}	
	
	private String expression = null;
	public String getExpression() {
		if (!exprFetchedFromMFW4J) {
			expression = queryExpression();
			exprFetchedFromMFW4J = true;
		}		
		return expression;
	}
	
	/**
	 * Compares by identity with the enum constants, so any other value, including null, makes both
	 * isMany and isOne false.
	 */
	public boolean isMany(Enum<IRelationship.Cardinality> card)
	{
		return card == IRelationship.Cardinality.ZERO_MANY || card ==  IRelationship.Cardinality.ONE_MANY; 
	}

	public boolean isOne(Enum<IRelationship.Cardinality> card)
	{
		return card == IRelationship.Cardinality.ZERO_ONE || card == IRelationship.Cardinality.ONE_ONE;
	}
	
	public boolean isDummy() {
		return false;
	}

	public String getV5UniqueName() {
		return getID();
	}
	
	public String getUniqueName() {
		return getV5UniqueName();
	}	
	
	/**
	 * Overrides the parent, which returns the ID here, with null.
	 */
	public String getUniqueID() {
		return null;
	}
	
	private JoinFilterType joinFilterType = null;
	/**
	 * "in", "between" and "table" give their filter types, while null, "none" or any other string
	 * give FILTER_TYPE_NONE. The result is never null, so the model is queried only once.
	 */
	public JoinFilterType getJoinFilterType() {
		if (joinFilterType == null) {
			String filterType = queryValue(MFWModelRes.getInstance().RID_joinFilterType);
			JoinFilterType jFilterType = JoinFilterType.FILTER_TYPE_NONE;
	
			if (filterType != null && !filterType.equals("none")) {
				if (filterType.equals("in"))
					jFilterType = JoinFilterType.FILTER_TYPE_IN;
				else if (filterType.equals("between"))
					jFilterType = JoinFilterType.FILTER_TYPE_BETWEEN;
				else if (filterType.equals("table"))
					jFilterType = JoinFilterType.FILTER_TYPE_TABLE;
			}
			else
				jFilterType = JoinFilterType.FILTER_TYPE_NONE;
	
			joinFilterType = jFilterType;
		}
		return joinFilterType;
	}

	public String getFJOAdvancedProperty() {
		return queryValue(MFWModelRes.getInstance().RID_fjoAdvanced);
	}	
}
