/*
 * Links one measure wrapper to one dimension at a fixed scope level; V5DataItemToMeasureWrapper
 * creates one per dimension and caches it.
 */
package com.norbevia.xqe.metadata.wrapper.tabstreamwrapper;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.provider.ScopeRelationship;

public class ScopeRelationshipOfV5DataItem extends ScopeRelationship {
	protected static final String SEP = "_";

	protected IMeasure mMeasureWrapper;
	protected IDimension mDimensionObject;
	protected ILevel mScopeLevel = null;

	public ScopeRelationshipOfV5DataItem(IDimension dim,IMeasure measureWrapper,ILevel scopeLevel){
		mDimensionObject = dim;
		mMeasureWrapper = measureWrapper;
		mScopeLevel = scopeLevel;
	}

	@Override
	public ILevel getLowestLevel(IMeasure measure, ILevel level) {
		// Both arguments are ignored, and the level fixed at construction is returned.
		return mScopeLevel;
	}
	
	public boolean isMeasureInScope(IMeasure unwrappedMeasure) {
		// Compared with equals against the measure wrapper given at construction.
		return mMeasureWrapper.equals(unwrappedMeasure);
	}

	@Override
	public IDimension getNonMeasureDimension() {
		return mDimensionObject;
	}

	public String toString(){
		// Joins the level, measure and dimension text with "_".
		return mScopeLevel.toString() + SEP + mMeasureWrapper.toString() + SEP + mDimensionObject.toString();
	}

	@Override
	public IDimension getMeasureDimension() {
		return mMeasureWrapper.getDimension();
	}


}
