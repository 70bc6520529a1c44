/*
 * Represents a relationship between model objects, adding a lazily read expression and cardinality
 * tests to its scope-relationship base. Its unique name and V5 unique name are both its ID. It
 * reports a null unique ID and is never a dummy.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.MetadataType;

public class MFWRelationship extends MFWScopeRelationship
		implements IRelationship
{
	static final long serialVersionUID = 7647274105530911872L;

	private String expression = null;

	MFWRelationship( MFWMetadataConnection mfwConnection,
					 MFWMultiRequestHandle[] mfwHandle )
	{
		super( mfwConnection, mfwHandle );
	}

	public MetadataType getObjectType() { return MetadataType.RELATIONSHIP; }

	public String getExpression()
	{
		// Cached after the first query; a null result is queried again on the next call.
		if( expression == null )
			expression = queryExpression();
		return expression;
	}

	public boolean isMany(Enum<IRelationship.Cardinality> card) {
		// ZERO_MANY and ONE_MANY count as many, and ZERO_ONE and ONE_ONE as one; any other value,
		// null included, is neither.
		return( card == IRelationship.Cardinality.ZERO_MANY || card == IRelationship.Cardinality.ONE_MANY );
	}

	public boolean isOne(Enum<IRelationship.Cardinality> card) {
		return( card == IRelationship.Cardinality.ZERO_ONE || card == IRelationship.Cardinality.ONE_ONE );
	}

	public boolean isDummy() {
		return false;
	}

	public String getV5UniqueName()
	{
		return getID();
	}

	public String getUniqueName() {
		return getV5UniqueName();
	}

	@Override
	public String getUniqueID() {
		return null;
	}
}
