/*
 * Holds one dimension member's metadata as named fields in the inherited record, and getType tags
 * it as MD_MEMBER. Each setter wraps its argument in a new typed value (StringValue, IntegerValue,
 * LongValue or ObjectValue) and stores it under a fixed upper-case key through setFieldValue. The
 * matching getter reads the same key through getFieldValue and unwraps it with stringValue,
 * intValue, longValue or objectValue. When getFieldValue gives null, getters return a fallback
 * instead of failing: null for text, 0 or -1 for numbers, and UNKNOWN for the enums. No setter has
 * to run before a getter.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.metadata;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.IntegerValue;
import com.ibm.cognos.aurora.api.model.value.LongValue;
import com.ibm.cognos.aurora.api.model.value.ObjectValue;
import com.ibm.cognos.aurora.api.model.value.StringValue;
import com.ibm.cognos.aurora.api.query.provider.EMetadataRecordType;
import com.ibm.cognos.aurora.api.query.provider.dim.EMemberType;
import com.ibm.cognos.aurora.api.query.provider.dim.ERollupType;
import com.ibm.cognos.aurora.api.query.provider.dim.IMemberRecord;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.MetadataRecord;

/**
 * Each key is a string literal written twice, once in the getter and once in the setter, so
 * renaming it on one side alone makes the getter read a different field than the setter writes.
 */
public class MemberRecord extends MetadataRecord implements IMemberRecord {

	public MemberRecord(){
		super();
	}
	
	public MemberRecord(FieldIndex index){
		super(index);
	}
	
	@Override
	public EMetadataRecordType getType() {
		return EMetadataRecordType.MD_MEMBER;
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

	@Override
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

	@Override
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
	
	
	@Override
	public int getLevelNumber() {
		// A missing level number reads as 0, so an unset field looks the same as a member stored
		// at level 0; getDepth below has the same limit.
		IValue v=getFieldValue("LEVEL_NUMBER");
		if(null==v) return 0;
		return v.intValue();
	}
	
	public void setLevelNumber(int levelNum){
		IntegerValue v=new IntegerValue();
		v.set(levelNum);
		setFieldValue("LEVEL_NUMBER",v);
	}
	
	public int getDepth(){
		IValue v=getFieldValue("MEMBER_DEPTH");
		if(null==v) return 0;
		return v.intValue();
	}
	
	public void setDepth(int depth){
		IntegerValue v=new IntegerValue();
		v.set(depth);
		setFieldValue("MEMBER_DEPTH",v);
	}

	@Override
	public String getName() {
		IValue v=getFieldValue("MEMBER_NAME");
		if(null==v) return null;
		return v.stringValue();
	}

	public void setName(String name){
		StringValue v=new StringValue();
		v.set(name);
		setFieldValue("MEMBER_NAME",v);
	}

	@Override
	public String getUniqueName() {
		IValue v=getFieldValue("MEMBER_UNIQUE_NAME");
		if(null==v) return null;
		return v.stringValue();
	}
	
	public void setUniqueName(String mun){
		StringValue v=new StringValue();
		v.set(mun);
		setFieldValue("MEMBER_UNIQUE_NAME",v);
	}

	@Override
	public String getCaption() {
		IValue v=getFieldValue("MEMBER_CAPTION");
		if(null==v) return null;
		return v.stringValue();
	}
	
	public void setCaption(String caption){
		StringValue v=new StringValue();
		v.set(caption);
		setFieldValue("MEMBER_CAPTION",v);
	}

	@Override
	public String getDescription() {
		IValue v=getFieldValue("MEMBER_DESCRIPTION");
		if(null==v) return null;
		return v.stringValue();
	}

	public void setDescription(String description){
		StringValue v=new StringValue();
		v.set(description);
		setFieldValue("MEMBER_DESCRIPTION",v);
	}
	
	@Override
	public EMemberType getMemberType() {
		IValue v=getFieldValue("MEMBER_TYPE");
		if(null==v) return EMemberType.UNKNOWN;
		// The cast holds because setMemberType stores an EMemberType inside an ObjectValue; any
		// other object stored under MEMBER_TYPE would throw ClassCastException here.
		return (EMemberType) v.objectValue();
	}
	
	public void setMemberType(EMemberType memberType){
		ObjectValue v=new ObjectValue();
		v.set(memberType);
		setFieldValue("MEMBER_TYPE",v);
	}
	
	@Override
	public ERollupType getRollupType() {
		IValue v=getFieldValue("ROLLUP_TYPE");
		if(null==v) return ERollupType.UNKNOWN;
		// As with the member type, only an ERollupType stored under ROLLUP_TYPE can pass this
		// cast.
		return (ERollupType) v.objectValue();
	}

	public void setRollupType(ERollupType rollupType){
		ObjectValue v=new ObjectValue();
		v.set(rollupType);
		setFieldValue("ROLLUP_TYPE",v);
	}
	
	@Override
	public long getChildrenCardinality(){
		IValue v=getFieldValue("CHILDREN_CARDINALITY");
		// The fallback 0 is also a real count for a member with no children, so it can't be used
		// to detect a missing field.
		if(null==v) return 0;
		return v.longValue();
	}

	public void setChildrenCardinality(long childCard){
		LongValue v=new LongValue();
		v.set(childCard);
		setFieldValue("CHILDREN_CARDINALITY",v);
	}
	
	
	@Override
	public int getParentCount() {
		IValue v=getFieldValue("PARENT_COUNT");
		if(null==v) return 0;
		return v.intValue();
	}
	
	public void setParentCount(int parentCount){
		IntegerValue v=new IntegerValue();
		v.set(parentCount);
		setFieldValue("PARENT_COUNT",v);
	}
	
	@Override
	public int getParentLevel() {
		IValue v=getFieldValue("PARENT_LEVEL");
		// Unlike level number and depth, a missing parent level gives -1, which differs from any
		// level number of 0 or more, so callers can tell an unset parent level apart.
		if(null==v) return -1;
		return v.intValue();
	}
	
	public void setParentLevel(int parentLevel){
		IntegerValue v=new IntegerValue();
		v.set(parentLevel);
		setFieldValue("PARENT_LEVEL",v);
	}
	
	@Override
	public String getParentUniqueName() {
		IValue v=getFieldValue("PARENT_UNIQUE_NAME");
		if(null==v) return null;
		return v.stringValue();
	}

	public void setParentUniqueName(String pun){
		StringValue v=new StringValue();
		v.set(pun);
		setFieldValue("PARENT_UNIQUE_NAME",v);
	}

	@Override
	public long getOrdinal() {
		IValue v=getFieldValue("MEMBER_ORDINAL");
		// A missing ordinal also gives -1 rather than 0, so a stored ordinal of 0 stays distinct
		// from an unset one.
		if(null==v) return -1;
		return v.longValue();
	}
	
	public void setOrdinal(long ordinal){
		LongValue v=new LongValue();
		v.set(ordinal);
		setFieldValue("MEMBER_ORDINAL",v);
	}

}
