/*
 * Models one cube property: where it is scoped (catalog, schema, cube, dimension, hierarchy,
 * level), its value data type and a role that tells how those scope names are read. Identity comes
 * from uniqueKey, which combines the record type, catalog, schema, cube and the inherited unique
 * name. externalize and deexternalize write and read the fields as a binary stream in one fixed
 * order, after the base record's fields. copyTo and copy go through the setters, so copies get the
 * same null checks as callers.
 */
package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A cube property.
 * 
 * <p>
 * The PropertyRecord identifies the dimension, hierarchy and level to which it applies. The designated roleType, one of
 * the values defined in the RoleTypeEnum enumeration, determines how these references are interpreted. It defaults to
 * MEMBER_CUSTOM_PROPERTY.
 * </p>
 */
@XMLElement
public class PropertyRecord extends MetadataRecord {

    public static final String XQE_CUSTOM_PROPERTY_NAME = "XQE_CUSTOM_PROPERTY_NAME";
    @XMLElement
    private String catalogName = "";
    @XMLElement
    private String schemaName = "";
    @XMLElement
    private String cubeName = "";
    @XMLElement
    private String dimensionUniqueName = "";
    @XMLElement
    private String hierarchyUniqueName = "";
    @XMLElement
    private String levelUniqueName = null;
    @XMLElement
    private IDataType dataType = DataTypeFactory.getStringType();
    @XMLElement(callMethod = "name")
    private RoleTypeEnum roleType = RoleTypeEnum.MEMBER_CUSTOM_PROPERTY;

    @Override
    public RecordType getRecordType() {
        return RecordType.PROPERTY;
    }

    @Override
    public MetadataKey uniqueKey() {
        // The key is built on the first call and then reused. Dimension, hierarchy, level, data
        // type and role are not part of it. So two properties with the same catalog, schema, cube
        // and unique name get equal keys.
        if ( null == cachedUniqueKey ) {
            final Object components[] = {
                getRecordType(),
                getCatalogName(),
                getSchemaName(),
                getCubeName(),
                getUniqueName(),
            };
            cachedUniqueKey = new MetadataKey( components );
        }
        return cachedUniqueKey;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getCubeName() {
        return cubeName;
    }

    public String getDimensionUniqueName() {
        return dimensionUniqueName;
    }

    public String getHierarchyUniqueName() {
        return hierarchyUniqueName;
    }

    public String getLevelUniqueName() {
        return levelUniqueName;
    }

    public IDataType getDataType() {
        return dataType;
    }

    public RoleTypeEnum getRoleType() {
        return roleType;
    }

    public void setCatalogName( String theCatalogName ) {
        // Null is rejected here. Setting an empty string is the way to leave a scope name blank.
        assertNotNull( theCatalogName );
        catalogName = internalizeString( theCatalogName );
    }

    public void setSchemaName( String theSchemaName ) {
        assertNotNull( theSchemaName );
        schemaName = internalizeString( theSchemaName );
    }

    public void setCubeName( String theCubeName ) {
        assertNotNull( theCubeName );
        cubeName = internalizeString( theCubeName );
    }

    public void setDimensionUniqueName( String theDimensionUniqueName ) {
        assertNotNull( theDimensionUniqueName );
        dimensionUniqueName = internalizeString( theDimensionUniqueName );
    }

    public void setHierarchyUniqueName( String theHierarchyUniqueName ) {
        assertNotNull( theHierarchyUniqueName );
        hierarchyUniqueName = internalizeString( theHierarchyUniqueName );
    }

    public void setLevelUniqueName( String theLevelUniqueName ) {
        // No null check here, because a property need not name a level.
        levelUniqueName = internalizeString( theLevelUniqueName );
    }

    public void setDataType( IDataType theDataType ) {
        // The record keeps the given IDataType instance itself, so copies and the original share
        // it.
        assertNotNull( theDataType );
        dataType = theDataType;
    }

    public void setRoleType( RoleTypeEnum theRoleType ) {
        assertNotNull( theRoleType );
        roleType = theRoleType;
    }

    @Override
    public void externalize( DataOutput output ) throws IOException {
        // The base fields go first. deexternalize reads in this exact order, so any field added
        // here must also be added there at the same position.
        super.externalize( output );
        ExternalizeUtil.externalizeString( output, getCatalogName() );
        ExternalizeUtil.externalizeString( output, getSchemaName() );
        ExternalizeUtil.externalizeString( output, getCubeName() );
        ExternalizeUtil.externalizeString( output, getDimensionUniqueName() );
        ExternalizeUtil.externalizeString( output, getHierarchyUniqueName() );
        ExternalizeUtil.externalizeString( output, getLevelUniqueName() );
        ExternalizeUtil.externalizeDataType( output, getDataType() );
        // The role is stored as its enum ordinal. If RoleTypeEnum constants are reordered or
        // inserted, streams written before the change decode to other roles.
        output.writeInt( getRoleType().ordinal() );
    }

    @Override
    public void deexternalize( DataInput input ) throws IOException {
        // Each value goes through its setter. A null read for catalog, schema, cube, dimension or
        // hierarchy therefore fails the same assertion a caller would hit.
        super.deexternalize( input );
        setCatalogName( ExternalizeUtil.deexternalizeString( input ) );
        setSchemaName( ExternalizeUtil.deexternalizeString( input ) );
        setCubeName( ExternalizeUtil.deexternalizeString( input ) );
        setDimensionUniqueName( ExternalizeUtil.deexternalizeString( input ) );
        setHierarchyUniqueName( ExternalizeUtil.deexternalizeString( input ) );
        setLevelUniqueName( ExternalizeUtil.deexternalizeString( input ) );
        setDataType( ExternalizeUtil.deexternalizeDataType( input ) );
        // RoleTypeEnum.valueOf(int) turns the stored number back into a role. It must match the
        // ordinal written by externalize.
        setRoleType( RoleTypeEnum.valueOf( input.readInt() ) );
    }

    public void copyTo( PropertyRecord theCopy ) {
        // The base fields are copied first, and then every field here is copied through its setter
        // in the same order as externalize.
        super.copyTo( theCopy );
        theCopy.setCatalogName( getCatalogName() );
        theCopy.setSchemaName( getSchemaName() );
        theCopy.setCubeName( getCubeName() );
        theCopy.setDimensionUniqueName( getDimensionUniqueName() );
        theCopy.setHierarchyUniqueName( getHierarchyUniqueName() );
        theCopy.setLevelUniqueName( getLevelUniqueName() );
        theCopy.setDataType( getDataType() );
        theCopy.setRoleType( getRoleType() );
    }

    @Override
    public Object copy() {
        // The result is returned as Object, so callers cast it back to PropertyRecord.
        PropertyRecord clonedRecord = new PropertyRecord();
        copyTo( clonedRecord );
        return clonedRecord;
    }

}
