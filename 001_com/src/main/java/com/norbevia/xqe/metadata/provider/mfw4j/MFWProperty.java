/*
 * Holds a property's roles and its links to a dimension, hierarchy, level and data type as plain
 * fields, while its name and ID are queried from the model and cached. The link getters query
 * nothing: they return whatever was stored, which is null until assigned.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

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

public class MFWProperty extends MFWMetadata implements IProperty {

	/**
	 * Built once for the class and shared by every instance.
	 */
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWProperty.class);

	protected String name = null;
	/**
	 * Set through setRoles. isCustomProperty reads it, so it must be non-null before that method
	 * is called.
	 */
	List<String> roles = null;
	IDataType dataType = null;
	IDimension dimension = null;
	IHierarchy hierarchy = null;
	ILevel level = null;
	private String id = null;

	MFWProperty(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}

	@Override
	public IDimension getDimension() {
		return this.dimension;
	}

	@Override
	public IHierarchy getHierarchy() {
		return this.hierarchy;
	}

	@Override
	public ILevel getLevel() {
		return this.level;
	}

	@Override
	public IDataType getDataType() {
		return this.dataType;
	}

	@Override
	public MetadataType getObjectType() {
		return MetadataType.PROPERTY;
	}

	@Override
	public List<String> getRoles() {
		return this.roles;
	}

	public void setRoles(List<String> theRoles) {
		this.roles = theRoles;
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return BEAN_PROPERTY_SUPPORT;
	}

	@Override
	public String getName() {
		if (this.name == null) {
			this.name = queryName();
		}
		return this.name;
	}

	@Override
	public String getV5UniqueName() {
		return getID();
	}

	@Override
	public String getID() {
		if (this.id == null) {
			this.id = queryValue(MFWModelRes.getInstance().RID_ID, new short[0]);
		}
		return this.id;
	}

	@Override
	public boolean isCustomProperty() {
		boolean intrinsic = getRoles().size() == 1 && RoleTypeEnum.isIntrinsic(getRoles().get(0));
		return !intrinsic;
	}

}
