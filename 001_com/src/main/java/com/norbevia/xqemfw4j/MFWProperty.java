/*
 * Represents a property metadata object whose dimension, hierarchy, level, data type and roles are
 * held in fields that this class never fills itself. Name, description, screen tip and ID are read
 * lazily from the MFW model through the inherited query methods and then cached. The ID doubles as
 * the V5 unique name. Custom-property status is derived from the role list, so roles must be set
 * before isCustomProperty is called.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.List;

class MFWProperty extends MFWMetadata implements IProperty {
	
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWProperty.class); 
	
	protected String name = null;
	
	/**
	 * These package-visible fields get no assignment in this class, so the getters return null
	 * until something in the package sets them.
	 */
	List<String> roles = null;
	IDataType dataType = null;
	IDimension dimension = null;
	IHierarchy hierarchy = null;
	ILevel level = null;
	private String id = null;
	
	MFWProperty(MFWMetadataConnection mfwConnection,
			MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}

	@Override
	public IDimension getDimension() {
		return dimension;
	}

	@Override
	public IHierarchy getHierarchy() {
		return hierarchy;
	}

	@Override
	public ILevel getLevel() {
		return level;
	}
	
	@Override
	public IDataType getDataType(){
		return dataType;
	}

	@Override
	public MetadataType getObjectType() {
		return MetadataType.PROPERTY;
	}

	public List<String> getRoles() {
		return roles;
	}
	
	public void setRoles(List<String> roles) {
		this.roles = roles;
	}
		
	public BeanPropertySupport getBeanPropertySupport() {
		return BEAN_PROPERTY_SUPPORT;
	}

	@Override
	public String getName(){
		// The name is cached only when it is non-null, so a null result from queryName is fetched
		// again on the next call.
		if (name == null) {
			name = queryName();
		}
		return name;
	}

	@Override
	public String getDescription(){
		if (description == null) {
			description = queryDescription();
		}
		return description;
	}

	@Override
	public String getScreenTip(){
		if (screenTip == null) {
			screenTip = queryScreenTip();
		}
		return screenTip;
	}
	
	@Override
    public String getV5UniqueName() {
		return getID();
	}

	@Override
	public String getID() {
		if (id == null) {
			id = queryValue(MFWModelRes.getInstance().RID_ID);
		}
		return id;
	}
	
	@Override
	public boolean isCustomProperty(){
		// Only a list of exactly one intrinsic role counts as non-custom. An empty list, or two
		// roles even if both are intrinsic, yields true.
		boolean intrinsic = ((getRoles().size() == 1) && RoleTypeEnum.isIntrinsic(getRoles().get(0)));
		return !intrinsic;
	}
}
