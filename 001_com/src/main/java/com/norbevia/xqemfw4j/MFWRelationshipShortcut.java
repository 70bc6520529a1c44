/*
 * Represents a shortcut to a relationship. Its own model attributes supply the name, the ID and
 * both end references. Expression and cardinality questions bind the referenced relationship and
 * ask it. Join filter type and the advanced property are fixed to none and null instead of being
 * taken from the target.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IRelationshipShortcut;
import com.norbevia.xqe.metadata.MetadataType;

class MFWRelationshipShortcut extends MFWMetadata implements IRelationshipShortcut {

	MFWRelationshipShortcut(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}

	public MetadataType getObjectType()
	{
		return MetadataType.RELATIONSHIPSHORTCUT;
	}

	public String getRelationshipRefId() {
		return queryValue(MFWModelRes.getInstance().RID_relationshipRef);
	}
	/**
	 * Nothing is cached: every call reads the reference ID and binds it again, so each expression
	 * or cardinality call pays for a binding.
	 */
	public IRelationship getRelationshipRefObject() {
		String left = getRelationshipRefId();
		return (IRelationship)getConnection().bindMetadataReference(left);
	}
	
	/**
	 * The ends come from the shortcut's own left and right attributes, not from the referenced
	 * relationship.
	 */
	public IMetadata getLeftRefObject() {
		String left = getLeftRefObjectId();
		return getConnection().bindMetadataReference(left);
	}
	
	public IMetadata getRightRefObject() {
		String right = getRightRefObjectId();
		return getConnection().bindMetadataReference(right);
	}
	
	public String getLeftRefObjectId() {
		return queryValue(MFWModelRes.getInstance().RID_leftrefobj);
	}
	public String getRightRefObjectId() {
		return queryValue(MFWModelRes.getInstance().RID_rightrefobj);
	}

	public String	getExpression() {
		return getRelationshipRefObject().getExpression();
	}

	public Enum<IRelationship.Cardinality> getLeftCardinality() {
		return getRelationshipRefObject().getLeftCardinality();
	}

	public Enum<IRelationship.Cardinality> getRightCardinality() {
		return getRelationshipRefObject().getRightCardinality();
	}

	public boolean isMany(Enum<IRelationship.Cardinality> card) {
		return getRelationshipRefObject().isMany(card);
	}
	
	public boolean isOne(Enum<IRelationship.Cardinality> card) {
		return getRelationshipRefObject().isOne(card);
	}	

	protected String name = null;
	/**
	 * Name and ID are cached once a non-null value is read; a null result is queried again on the
	 * next call.
	 */
	public String getName() {
		if (name == null) {
			name = queryValue(MFWModelRes.getInstance().RID_name);
		}
		return name;
	}
	
	public boolean isDummy() {
		return false;
	}

	public String getV5UniqueName() {
		return getID();
	}

	private String id = null;
	public String getID() {
		if (id == null) {
			id = queryValue(MFWModelRes.getInstance().RID_ID);
		}
		return id;
	}
	
	public JoinFilterType getJoinFilterType() {
		return JoinFilterType.FILTER_TYPE_NONE;
	}

	public String getFJOAdvancedProperty() {
		return null;
	}	
}
