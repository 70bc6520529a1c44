/*
 * Wraps a metadata IDimension as an MDX Dimension that belongs to a DMRCube. The constructor
 * copies the wrapped dimension's type and the cube's connection, then builds one DMRHierarchy per
 * wrapped hierarchy, or a single "Measures" hierarchy for the measures dimension. fetchMeasures
 * turns the wrapped dimension's IMeasure children into DMRMeasure members and registers each with
 * the cube. The shortcut, filter, v5 name and magnitude calls are passed to the wrapped dimension.
 * The member storage context starts as null and is set from outside through setStorage.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.wrapper.AbstractDimensionWrapper;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.DimensionContext;
import com.norbevia.xqe.util.OrderedMap;

import java.util.Collections;
import java.util.List;

public class DMRDimension extends Dimension implements IAccessedViaShortcut {

	/**
	 * Assigned before initialiseHierarchies runs, because that method reads it through
	 * getWrappedDimension.
	 */
	protected IDimension fmDimension;			// FM dimension 
	/**
	 * Stays null until setStorage is called; getStorage returns it unchanged.
	 */
	protected DimensionContext storage = null;	// Storage for members
	
	/**
	 * dim must be non-null, because its type is read at once.
	 */
	public DMRDimension(String name, Cube cube, IDimension dim) {
		super(name, cube);
		this.fmDimension = dim;
		setType(dim.getType());
		this.setConnection(cube.getConnection());
		
		initialiseHierarchies();
	}
	
	protected void initialiseHierarchies() {
		// The measures dimension gets a single hierarchy with no FM hierarchy.
		if (getWrappedDimension().isMeasuresDimension()) {
			// The instance is not kept here; a null hierarchy makes DMRHierarchy build one
			// MeasuresLevel level instead of reading wrapped levels.
			new DMRHierarchy("Measures", this, null);
		} else {
			// initialise the hierarchies of this dimension from the IDimension
			int hierarchyCount = getWrappedDimension().getHierarchyCount();
			for(int i=0; i<hierarchyCount; i++) {
				IHierarchy fmHierarchy = getWrappedDimension().getHierarchy(i);
				// Each DMRHierarchy registers itself and its levels with the cube while it is
				// being built.
				new DMRHierarchy(fmHierarchy.getName(), this, fmHierarchy);
			}
		}
	}
	
	public boolean isMeasureDimension() {
		return (getType() == DimensionTypeEnum.MEASURE);
	}
	
	/**
	 * Returns an empty map for a dimension that is not a measure dimension; otherwise it returns
	 * the IMeasure children in child order, and other child objects are skipped.
	 */
	protected OrderedMap<IMember> fetchMeasures() throws MetadataException,
	ProviderException {
		OrderedMap<IMember> result = new OrderedMap<IMember>();
		if (isMeasureDimension()) {
			// Level 0 of the measures dimension is the MeasuresLevel, and it must be a DMRLevel.
			DMRLevel level = (DMRLevel) getLevel(0);
			List<IMetadata> childObjects = getWrappedDimension().getChildMetadataObjects();
			for (int i=0; i<childObjects.size(); i++) {
				IMetadata maybeMeasure = childObjects.get(i);
				if (maybeMeasure instanceof IMeasure) {
					IMeasure measure = (IMeasure)maybeMeasure;
					String name = measure.getName();
					// Each measure is also registered with the cube, so the wrapped measure can
					// later be mapped to this member.
					Member dmrMeasure = new DMRMeasure(name, level, measure);
					((DMRCube)getCube()).addDMRMetadataObject(measure, dmrMeasure);
					result.put(dmrMeasure);
				}
			}
		}
		return result;
	}

	@Override
	public boolean isShell() {
		return false;
	}
	
	/**
	 * Returns false unless the wrapped dimension is an AbstractDimensionWrapper.
	 */
	public boolean isDefiningMFWDimension(String dimUniqueName){
		if(getWrappedDimension() instanceof AbstractDimensionWrapper){
			AbstractDimensionWrapper dim = (AbstractDimensionWrapper)getWrappedDimension();
			return dim.isDefiningMFWDimension(dimUniqueName);
		}
		return false;
	}
	
	@Override
	public String getV5UniqueName(){
		// Cached on first use; a null result is fetched again on the next call.
		if(v5UniqueName == null){
			v5UniqueName = getWrappedDimension().getV5UniqueName();
		}
		return v5UniqueName;
	}
	
	@Override
	public boolean isDMR() {
		return true;
	}
	
	@Override
	public boolean isShareable() {
		return false;
	
	}
	
	public IDimension getWrappedDimension() {
		return fmDimension;
	}
	
	public List<IEmbeddedFilter> getFilters(){
		if(fmDimension == null){
			return Collections.emptyList();
		}else{
			return fmDimension.getFilters();
		}
	}
	public IShortcut getShortcut(){
		// Returns null when the wrapped dimension cannot be reached through a shortcut.
		if (!(fmDimension instanceof IAccessedViaShortcut)) {
			return null;
		}
		return ((IAccessedViaShortcut)fmDimension).getShortcut();
	}
	public boolean isAccessedViaShortcut(){
		if (!(fmDimension instanceof IAccessedViaShortcut)) {
			return false;
		}
		return ((IAccessedViaShortcut)fmDimension).isAccessedViaShortcut();
	}
	
	public void setShortcut(IShortcut scObj){
		// The call is ignored when the wrapped dimension does not take a shortcut.
		if (!(fmDimension instanceof IAccessedViaShortcut)) {
			return;
		}
		((IAccessedViaShortcut)fmDimension).setShortcut(scObj);
	}
	
	@Override
	public double getOrderOfMagnitude() {
		return this.fmDimension.getOrderOfMagnitude();
	}
	
	
	public DimensionContext getStorage() {
		return storage;
	}
	
	public void setStorage(DimensionContext context) {
		storage = context;
	}
}
