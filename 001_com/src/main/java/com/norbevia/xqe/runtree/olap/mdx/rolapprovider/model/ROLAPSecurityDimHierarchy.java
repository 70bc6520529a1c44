/*
 * Wraps one of three security targets: a metadata hierarchy, a measures hierarchy known only by
 * its name, or a metadata dimension. Each constructor sets the isMeasures and isDimension flags
 * and the matching reference to fix the mode. The name and category getters check for measures
 * first, then for a hierarchy, then fall back to the dimension. equals and hashCode delegate to
 * the wrapped object, so two wrappers of the same hierarchy, dimension or measure name compare
 * equal and hash alike.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPSecurityDimHierarchy {
	private ROLAPMetaHierarchy hierarchy = null;
	private String measureHierarchyName = null;
	/**
	 * True only for wrappers built from a measure hierarchy name; hierarchy is then null.
	 */
	private boolean isMeasures = false;
	private boolean isDimension = false;
	private ROLAPMetaDimension dimension;

	public ROLAPSecurityDimHierarchy(ROLAPMetaHierarchy metaHierarchy){
		isMeasures = false;
		isDimension = false;
		this.hierarchy  = metaHierarchy;
	}

	public ROLAPSecurityDimHierarchy(String theMeasureHierarchyName){
		this.isMeasures = true;
		this.isDimension = false;
		this.measureHierarchyName = theMeasureHierarchyName;
		this.hierarchy = null;
	}

	public ROLAPSecurityDimHierarchy(final ROLAPMetaDimension metaDimension){
		this.isMeasures = false;
		this.isDimension = true;
		this.hierarchy = null;
		this.dimension = metaDimension;
	}

	/**
	 * Private, so outside code can tell only the dimension mode apart through isDimension.
	 */
	private boolean isMeasures(){return isMeasures;	}
	
	
	public boolean isDimension(){return this.isDimension;}
	
	public String getHierarchyName(){
		if (isMeasures()){
			return measureHierarchyName;
		} else {
			return hierarchy.getName();	
		}
	}
	
	public ROLAPMetaHierarchy getHierarchy(){
		return hierarchy;
	}

	/**
	 * A measures wrapper reports its hierarchy name as its dimension name too, so both getters
	 * return the same string.
	 */
	public String getDimensionName(){
		if (isMeasures()){
			return measureHierarchyName;
		} else if (hierarchy != null) {
			return hierarchy.getDimensionName();	
		} else {
			return dimension.getName();
		}
	}

	/**
	 * Measures always report the category "private"; the other modes ask the wrapped hierarchy or
	 * dimension.
	 */
	public String getDimensionCategory(){
		if (isMeasures()){
			return "private";
		} else if(hierarchy != null) {
			return hierarchy.getDimensionCategory();
		} else {
			return dimension.getCategory();
		}
	}
	
	/**
	 * Uses the same mode checks as equals, so equal wrappers produce the same hash.
	 */
	@Override
	public int hashCode(){
		if (hierarchy == null) {
			if (isMeasures) {
				return measureHierarchyName.hashCode();
			} else {
				return dimension.hashCode();
			}
		} else {
			return hierarchy.hashCode();	
		}
	}
	
	@Override
	public boolean equals(Object o){
		if(o instanceof ROLAPSecurityDimHierarchy){
			ROLAPSecurityDimHierarchy other = (ROLAPSecurityDimHierarchy) o;
			// Two measure wrappers are equal only when their names match, in line with hashCode.
			if (null == this.hierarchy) {
				if (this.isMeasures) {
					return other.isMeasures && this.measureHierarchyName.equals(other.measureHierarchyName);
				} else {
					return this.dimension.equals(other.dimension);
				}
			} else {
				return this.hierarchy.equals(other.hierarchy);
			}
		} else {
			return false;
		}
	}

}
