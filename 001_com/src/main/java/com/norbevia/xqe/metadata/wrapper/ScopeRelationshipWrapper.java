/*
 * Wraps a provider scope relationship for a cube wrapper so that referenced objects come back as
 * wrappers. Left and right objects are resolved through the cube on first access and cached;
 * cardinalities and toString are delegated. getLowestLevel unwraps its measure and level
 * arguments, asks the wrapped relationship, and re-wraps the answer. The non-measure dimension is
 * re-wrapped on each call, and the measure side is not exposed.
 */
package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.provider.ScopeRelationship;

public class ScopeRelationshipWrapper extends ScopeRelationship {
	private IScopeRelationship scopeRelationship;
	private CubeWrapper cubeWrapper;

	private IMetadata left;
	private IMetadata right;
	
	/**
	 * Shared instance from the private constructor, with no wrapped relationship and no cube.
	 */
	public final static IScopeRelationship NULL_SCOPEREL = new ScopeRelationshipWrapper();
	
	static final long serialVersionUID = 7647274105530911872L;

	private ScopeRelationshipWrapper() {
		
	}
	
	ScopeRelationshipWrapper(IScopeRelationship sScopeRel, CubeWrapper cWrapper) {
		scopeRelationship = sScopeRel;
		cubeWrapper = cWrapper;
	}

	public synchronized IMetadata getLeftRefObject() {
		// Resolved through the cube on first call and cached; the method is synchronized so the
		// cache is filled under the instance lock.
		if (left == null) {
			left = cubeWrapper.getWrapper(scopeRelationship.getLeftRefObject());
		}
		return left;
	}
	
	public synchronized IMetadata getRightRefObject() {
		if (right == null) {
			right = cubeWrapper.getWrapper(scopeRelationship.getRightRefObject());
		}
		return right;
	}
	
	public String getLeftRefObjectId() {
		// The identifier is the wrapper's unique name, not the provider object's ID.
		return getLeftRefObject().getUniqueName();
	}

	public String getRightRefObjectId() {
		return getRightRefObject().getUniqueName();
	}

	public Enum<IRelationship.Cardinality> getLeftCardinality() {
		return scopeRelationship.getLeftCardinality();
	}
	
	public Enum<IRelationship.Cardinality> getRightCardinality() {
		return scopeRelationship.getRightCardinality();
	}
	
	public ILevel getLowestLevel(IMeasure measure, ILevel levelOfDimension) {
		IMeasure m;
		ILevel level;
		// Only a MeasureWrapper is unwrapped; any other measure is passed to the provider as
		// given.
		if (measure instanceof MeasureWrapper)
			m = ((MeasureWrapper)measure).getWrapped();
		else
			m = measure;
		
		// A LevelWrapper is unwrapped through the cube. If it has no wrapped counterpart, level is
		// null and the method returns null.
		if (levelOfDimension instanceof LevelWrapper)
			level = (ILevel)cubeWrapper.getWrapped(levelOfDimension);
		else
			level = levelOfDimension;
		// no wrapped level, no lowest level
		if(level == null)
			return null;
		
		ILevel lowestLevel = scopeRelationship.getLowestLevel(m, level);
		
	if(lowestLevel == null)
		return null;
	
	// No lowest level can be re-wrapped without a resolvable non-measure dimension.
	if(getNonMeasureDimension() == null)
		return null;

    	// Re-wraps through the cube of the non-measure dimension rather than the cube held by this
    	// wrapper.
    	CubeWrapper cube = (CubeWrapper)getNonMeasureDimension().getCube();
		lowestLevel = (ILevel)cube.getWrapper(lowestLevel);

		return lowestLevel;
	}
	
	public String toString() {
		return scopeRelationship.getUniqueID();
	}
	
	public IDimension getNonMeasureDimension() {
		return (IDimension) cubeWrapper.getWrapper(scopeRelationship.getNonMeasureDimension());
	}
	
	public IDimension getMeasureDimension() {
		// Always throws; this wrapper exposes only the non-measure side.
		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unsupported.");
	}


	public IScopeRelationship getWrappedScopeRelationship() {
		return this.scopeRelationship;
	}
}
