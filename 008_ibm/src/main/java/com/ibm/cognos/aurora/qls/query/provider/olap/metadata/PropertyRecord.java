/*
 * Holds one dimension property's metadata as named fields in the inherited record, and getType
 * tags it as MD_PROPERTY. It uses the same pattern as MemberRecord: wrap the value on set, unwrap
 * it on get, with a fixed key for each field. The catalog, cube, dimension, hierarchy and level
 * fields use the same keys as MemberRecord. Name, unique name and caption use keys that start with
 * PROPERTY_. Data type and role are stored as ObjectValue and cast back when read.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.metadata;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ObjectValue;
import com.ibm.cognos.aurora.api.model.value.StringValue;
import com.ibm.cognos.aurora.api.query.provider.EMetadataRecordType;
import com.ibm.cognos.aurora.api.query.provider.dim.EPropertyRole;
import com.ibm.cognos.aurora.api.query.provider.dim.IPropertyRecord;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.MetadataRecord;

public class PropertyRecord extends MetadataRecord implements IPropertyRecord {
	
	public PropertyRecord(){
		super();
	}
	
	public PropertyRecord(FieldIndex index){
		super(index);
	}
	
	@Override
	public EMetadataRecordType getType() {
		return EMetadataRecordType.MD_PROPERTY;
	}
	
	public String getCatalogName(){
		IValue v=getFieldValue("CATALOG_NAME");
		if(null==v) return null;
		return v.stringValue();
	}
	
	public void setCatalogName(String catalogName){
		StringValue v=new StringValue();
		v.set(catalogName);
		setFieldValue("CATALOG_NAME",v);
	}

	public String getCubeName() {
		IValue v=getFieldValue("CUBE_NAME");
		if(null==v) return null;
		return v.stringValue();
	}

	public void setCubeName(String cubeName){
		StringValue v=new StringValue();
		v.set(cubeName);
		setFieldValue("CUBE_NAME",v);
	}

	public String getDimensionUniqueName() {
		IValue v=getFieldValue("DIMENSION_UNIQUE_NAME");
		if(null==v) return null;
		return v.stringValue();
	}

	public void setDimensionUniqueName(String dun){
		StringValue v=new StringValue();
		v.set(dun);
		setFieldValue("DIMENSION_UNIQUE_NAME",v);
	}

	public String getHierarchyUniqueName() {
		IValue v=getFieldValue("HIERARCHY_UNIQUE_NAME");
		if(null==v) return null;
		return v.stringValue();
	}

	public void setHierarchyUniqueName(String hun){
		StringValue v=new StringValue();
		v.set(hun);
		setFieldValue("HIERARCHY_UNIQUE_NAME",v);
	}
	
	public String getLevelUniqueName(){
		IValue v=getFieldValue("LEVEL_UNIQUE_NAME");
		if(null==v) return null;
		return v.stringValue();
	}

	public void setLevelUniqueName(String lun){
		StringValue v=new StringValue();
		v.set(lun);
		setFieldValue("LEVEL_UNIQUE_NAME",v);
	}
	
	/**
	 * The key is PROPERTY_NAME, not MEMBER_NAME, and setName writes the same key, so the two must
	 * be changed together.
	 */
	@Override
	public String getName() {
		IValue v=getFieldValue("PROPERTY_NAME");
		if(null==v) return null;
		return v.stringValue();
	}

	public void setName(String name){
		StringValue v=new StringValue();
		v.set(name);
		setFieldValue("PROPERTY_NAME",v);
	}

	@Override
	public String getUniqueName() {
		IValue v=getFieldValue("PROPERTY_UNIQUE_NAME");
		if(null==v) return null;
		return v.stringValue();
	}
	
	public void setUniqueName(String pun){
		StringValue v=new StringValue();
		v.set(pun);
		setFieldValue("PROPERTY_UNIQUE_NAME",v);
	}
	
	@Override
	public String getCaption() {
		IValue v=getFieldValue("PROPERTY_CAPTION");
		if(null==v) return null;
		return v.stringValue();
	}
	
	public void setCaption(String caption){
		StringValue v=new StringValue();
		v.set(caption);
		setFieldValue("PROPERTY_CAPTION",v);
	}

	@Override
	public IDataType getDataType() {
		IValue v=getFieldValue("DATA_TYPE");
		// With no stored type, this returns whatever DataTypes.getUnknownType gives instead of
		// null, so callers get a type object in both cases.
		if(null==v) return DataTypes.getUnknownType();
		// Only an IDataType stored through setDataType can pass this cast; any other object under
		// DATA_TYPE would throw ClassCastException.
		return (IDataType) v.objectValue();
	}
	
	public void setDataType(IDataType type){
		ObjectValue v=new ObjectValue();
		v.set(type);
		setFieldValue("DATA_TYPE",v);
	}

	@Override
	public EPropertyRole getRoleType() {
		IValue v=getFieldValue("ROLE_TYPE");
		// A missing role reads as CUSTOM_PROPERTY, so an unset role can't be told apart from one
		// that was set to CUSTOM_PROPERTY.
		if(null==v) return EPropertyRole.CUSTOM_PROPERTY;
		return (EPropertyRole) v.objectValue();
	}
	
	public void setRoleType(EPropertyRole type){
		// The role has to go in as an EPropertyRole object, because getRoleType casts objectValue
		// back to that type.
		ObjectValue v=new ObjectValue();
		v.set(type);
		setFieldValue("ROLE_TYPE",v);
	}
	
	
}
