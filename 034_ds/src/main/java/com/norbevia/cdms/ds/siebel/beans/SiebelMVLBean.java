package com.norbevia.cdms.ds.siebel.beans;

/**
 * This class represents the meta data pertaining to Multi Value link 
 * 
 */
public class SiebelMVLBean {
	/**
	 * Plain holder with no checks: every setter stores its argument as given, including null.
	 */
	private String name = null;
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	/**
	 * Every flag defaults to false, so an unset flag reads as allowed or not association-based.
	 */
	private boolean isAssocBased = false;
	private String destField = null;
	private String sourceField = null;
	
	private boolean isNoInsert = false;
	private boolean isNoUpdate = false;
	private boolean isNoDelete = false;
	private boolean isNoAssociate = false;
	/**
	 * Stays null until set, because nothing else fills it in.
	 */
	private String destBusComp = null;
	
	
	
	/**
	 * @return the destBusComp
	 */
	public String getDestBusComp() {
		return destBusComp;
	}

	/**
	 * @param destBusComp the destBusComp to set
	 */
	public void setDestBusComp(String destBusComp) {
		this.destBusComp = destBusComp;
	}

	/**
	 * @return the isNoInsert
	 */
	public boolean isNoInsert() {
		return isNoInsert;
	}

	/**
	 * @param isNoInsert the isNoInsert to set
	 */
	public void setNoInsert(boolean isNoInsert) {
		this.isNoInsert = isNoInsert;
	}

	/**
	 * @return the isNoUpdate
	 */
	public boolean isNoUpdate() {
		return isNoUpdate;
	}

	/**
	 * @param isNoUpdate the isNoUpdate to set
	 */
	public void setNoUpdate(boolean isNoUpdate) {
		this.isNoUpdate = isNoUpdate;
	}

	/**
	 * @return the isNoDelete
	 */
	public boolean isNoDelete() {
		return isNoDelete;
	}

	/**
	 * @param isNoDelete the isNoDelete to set
	 */
	public void setNoDelete(boolean isNoDelete) {
		this.isNoDelete = isNoDelete;
	}

	/**
	 * @return the isNoAssociate
	 */
	public boolean isNoAssociate() {
		return isNoAssociate;
	}

	/**
	 * @param isNoAssociate the isNoAssociate to set
	 */
	public void setNoAssociate(boolean isNoAssociate) {
		this.isNoAssociate = isNoAssociate;
	}

	/**
	 * @return the isAssocBased
	 */
	public boolean isAssocBased() {
		return isAssocBased;
	}

	/**
	 * @param isAssocBased the isAssocBased to set
	 */
	public void setAssocBased(boolean isAssocBased) {
		this.isAssocBased = isAssocBased;
	}

	/**
	 * @return the sourceField
	 */
	public String getSourceField() {
		return sourceField;
	}

	/**
	 * @param sourceField the sourceField to set
	 */
	public void setSourceField(String sourceField) {
		this.sourceField = sourceField;
	}

	/**
	 * @return the destField
	 */
	public String getDestField() {
		return destField;
	}

	/**
	 * @param destField the destField to set
	 */
	public void setDestField(String destField) {
		this.destField = destField;
	}
	
	
	
}
