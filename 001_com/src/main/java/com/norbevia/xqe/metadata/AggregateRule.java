/*
 * Holds an aggregate type and a dimension reference, and returns them through getAggregate and
 * getDimensionRef. Every other metadata accessor returns null, false or 0, and the parent setter
 * ignores its argument, so callers must handle those empty results.
 */
package com.norbevia.xqe.metadata;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.List;
import java.util.Set;

public class AggregateRule implements IAggregateRule {

	/**
	 * The only constructor assigns this field, so the UNKNOWN default is always replaced; a null
	 * aggrType is stored as null.
	 */
	private AggregateTypeEnum aggregate = AggregateTypeEnum.UNKNOWN;
	private String dimensionRef = null;

	public AggregateRule(AggregateTypeEnum aggrType, String dimRef) {
		aggregate = aggrType;
		dimensionRef = dimRef;
	}
	
	@Override
	public AggregateTypeEnum getAggregate() {
		return aggregate;
	}

	@Override
	public String getDimensionRef() {
		return dimensionRef;
	}
	
	@Override
	public Set<String> getAvailableProperties() {
		return null;
	}
	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return null;
	}
	
	@Override
	public String getCaption() {
		return null;
	}

	@Override
	public List<IMetadata> getChildMetadataObjects() {
		return null;
	}

	@Override
	public MetadataConnection getConnection() {
		return null;
	}

	@Override
	public IDataType getDataType() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getScreenTip() {
		return null;
	}

	@Override
	public MetadataType getObjectType() {
		return null;
	}

	@Override
	public IMetadata getParentObject() {
		return null;
	}

	@Override
	public Object getProperty(String propertyName) {
		return null;
	}

	@Override
	public String getUniqueID() {
		return null;
	}

	@Override
	public String getUniqueName() {
		return null;
	}

	@Override
	public String getV5UniqueName() {
		return null;
	}

	@Override
	public String getID() {
		return null;
	}

	/**
	 * Returns false, which matches getChildMetadataObjects returning null.
	 */
	@Override
	public boolean hasChildMetadataObjects() {
		return false;
	}

	@Override
	public boolean isDMR() {
		return false;
	}
	
	@Override
	public boolean isMFW() {
		return false;
	}

	/**
	 * Every pair of rules compares as equal. Sorted collections that rely on compareTo therefore
	 * treat any two rules as duplicates.
	 */
	@Override
	public int compareTo(Object o) {
		return 0;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public IMetadata getParentObjectSkipFolders() {
		return null;
	}

	@Override
	public boolean isAccessible() {
		return false;
	}
	
	/**
	 * The argument is discarded, so getParentObject keeps returning null.
	 */
	@Override
	public void setParentMetadataObject(IMetadata obj){
		
	}

	@Override
	public IMultiRequestHandle[] getHandles() {
		return null;
	}

	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return null;
	}

	@Override
	public boolean isHidden(){
		return false;
	}

	/**
	 * Returns false whatever the argument is, just as isAccessible and isHidden do.
	 */
	@Override
	public boolean isVisible(boolean calledFromShortCut){
		return false; 
	}
}
