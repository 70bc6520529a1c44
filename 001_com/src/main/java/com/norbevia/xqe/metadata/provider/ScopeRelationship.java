/*
 * Describes a scope relationship whose two referenced objects are dimensions.
 * `getNonMeasureDimension` returns whichever side is not the measures dimension, checking the
 * right side first.
 */
package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.MetadataType;

public abstract class ScopeRelationship extends AbstractRelationship
	implements IScopeRelationship
{
	
	@Override
	public MetadataType getObjectType()
	{
		return MetadataType.SCOPE_RELATIONSHIP;
	}

	@Override
	public IDimension getNonMeasureDimension()
	{
		// The right side wins when it is not measures. Otherwise the left side's result is
		// returned, which is null if both sides are measures dimensions.
		if (this.getNonMeasureDimension(this.getRightRefObject()) != null)
			return this.getNonMeasureDimension(this.getRightRefObject());
		
		return this.getNonMeasureDimension(this.getLeftRefObject());
	}
	
	private IDimension getNonMeasureDimension(IMetadata metadata)
	{
		// A referenced object that is not an `IDimension` raises `ClassCastException` here.
		IDimension dimension = (IDimension)metadata;
		if (dimension.isMeasuresDimension())
			return null;
		
		return dimension;
	}

}
