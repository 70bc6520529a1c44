/*
 * Holds one member record's data: catalog, schema and cube names, the dimension, hierarchy and
 * level it belongs to, its member and rollup types, child and parent counts, and a parent link.
 * Setters that take plain strings first check for null, then pass the value through
 * internalizeString, while the setInternalized variants store the string as given. externalize
 * writes the fields after the superclass fields, and deexternalize reads them back through the
 * setters in the same order, so the two methods must change together. copy fills a new record
 * through copyTo, and uniqueKey builds its MetadataKey once and caches it.
 */
package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

@XMLElement
public class MemberRecord
    extends MetadataRecord
{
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
    private String levelUniqueName = "";

    /**
     * Unlike the name fields above, which start as empty strings, this one starts as null. Its
     * setter makes no null check, so null is a normal value here.
     */
    @XMLElement
    private String dataMemberUniqueName = null;

    /**
     * -1 is the value before setLevelNumber is called; parentLevelNumber below uses the same
     * starting value.
     */
    @XMLElement
    private int levelNumber = -1;

    /**
     * The annotation names the enum's name() method as the call to make on this value, matching
     * the binary form, which also writes name() and reads it back with valueOf.
     */
    @XMLElement(callMethod = "name")
    private MemberTypeEnum type = MemberTypeEnum.REGULAR;

    @XMLElement(callMethod = "name")
    private RollupTypeEnum rollupType = RollupTypeEnum.ROLLUP;

    @XMLElement
    private int childCardinality = 0;

    @XMLElement
    private int parentCount = 0;

    @XMLElement
    private int parentLevelNumber = -1;

    /**
     * Starts as null, and setParentUniqueName makes no null check, so a record may have no parent
     * name at all.
     */
    @XMLElement
    private String parentUniqueName = null;

    /**
     * Neither externalize nor deexternalize touches this field, so a record read back from a
     * stream keeps the default of 0 until setMemberOrdinal is called.
     */
    private int  memberOrdinal = 0; // Not Serialized

    // Retrieve the type of record that the concrete class encapsulates
    @Override
    public RecordType getRecordType()
    {
        return RecordType.MEMBER;
    }

    // Create a unique key for this record type.
    @Override
    public MetadataKey uniqueKey()
    {
        // The key is built on the first call only and reused afterwards. This method never
        // rebuilds it, so changing the catalog, schema, cube or unique name after the first call
        // leaves the old key in place.
        if ( null == cachedUniqueKey )
        {
            // Component order is part of the key: record type, catalog, schema, cube, then
            // getUniqueName() from the superclass.
            Object[] components = { getRecordType(),
                    getCatalogName(),
                    getSchemaName(),
                    getCubeName(),
                    getUniqueName() };
            cachedUniqueKey = new MetadataKey(components);
        }

        return cachedUniqueKey;
    }

    //
    // Begin getting accessors
    //

    public String getCatalogName()
    {
        return this.catalogName;
    }

    public String getSchemaName()
    {
        return this.schemaName;
    }

    public String getCubeName()
    {
        return this.cubeName;
    }

    public String getDimensionUniqueName()
    {
        return this.dimensionUniqueName;
    }

    public String getHierarchyUniqueName()
    {
        return this.hierarchyUniqueName;
    }

    public String getLevelUniqueName()
    {
        return this.levelUniqueName;
    }

    public String getDataMemberUniqueName()
    {
        return this.dataMemberUniqueName;
    }

    public int getLevelNumber()
    {
        return this.levelNumber;
    }

    public MemberTypeEnum getType()
    {
        return this.type;
    }

    public RollupTypeEnum getRollupType()
    {
        return this.rollupType;
    }

    public int getChildCardinality()
    {
        return this.childCardinality;
    }

    public int getMemberOrdinal()
    {
        return this.memberOrdinal;
    }

    public int getParentCount()
    {
        return this.parentCount;
    }

    public int getParentLevelNumber()
    {
        return this.parentLevelNumber;
    }

    public String getParentUniqueName()
    {
        return this.parentUniqueName;
    }

    // Begin setting accessors

    public void setCatalogName( String theCatalogName )
    {
        // Runs before internalizeString, so a null catalog name is rejected here rather than
        // stored. The schema, cube, dimension, hierarchy and level setters follow the same
        // pattern.
        assertNotNull( theCatalogName );

        this.catalogName = internalizeString( theCatalogName );
    }

    public void setSchemaName( String theSchemaName )
    {
        assertNotNull( theSchemaName );

        this.schemaName = internalizeString( theSchemaName );
    }

    /**
     * Skips both the null check and internalizeString and stores the reference as passed. The
     * other setInternalized methods work the same way for their fields.
     */
    public void setInternalizedSchemaName( String theSchemaName )
    {
        this.schemaName = theSchemaName;
    }

    public void setCubeName( String theCubeName )
    {
        assertNotNull( theCubeName );

        this.cubeName = internalizeString( theCubeName );
    }

    public void setInternalizedCubeName( String theCubeName )
    {
        this.cubeName = theCubeName;
    }

    public void setDimensionUniqueName( String theDimensionUniqueName )
    {
        assertNotNull( theDimensionUniqueName );

        this.dimensionUniqueName = internalizeString( theDimensionUniqueName );
    }

    public void setInternalizedDimensionUniqueName( String theDimensionUniqueName )
    {
        this.dimensionUniqueName = theDimensionUniqueName;
    }

    public void setHierarchyUniqueName( String theHierarchyUniqueName )
    {
        assertNotNull( theHierarchyUniqueName );

        this.hierarchyUniqueName = internalizeString( theHierarchyUniqueName );
    }

    public void setInternalizedHierarchyUniqueName( String theHierarchyUniqueName )
    {
        this.hierarchyUniqueName = theHierarchyUniqueName;
    }

    public void setLevelUniqueName( String theLevelUniqueName )
    {
        assertNotNull( theLevelUniqueName );

        this.levelUniqueName = internalizeString( theLevelUniqueName );
    }

    public void setInternalizedLevelUniqueName( String theLevelUniqueName )
    {
        this.levelUniqueName = theLevelUniqueName;
    }

    /**
     * Has no assertNotNull, unlike the setters above, because this field is allowed to be null.
     */
    public void setDataMemberUniqueName( String theDataMemberUniqueName )
    {
        this.dataMemberUniqueName = internalizeString( theDataMemberUniqueName );
    }

    public void setInternalizedDataMemberUniqueName( String theDataMemberUniqueName )
    {
        this.dataMemberUniqueName = theDataMemberUniqueName;
    }

    public void setLevelNumber( int theLevelNumber )
    {
        this.levelNumber = theLevelNumber;
    }

    public void setType( MemberTypeEnum memberTypeEnum )
    {
        this.type = memberTypeEnum;
    }

    public void setRollupType( RollupTypeEnum rollupTypeEnum )
    {
        this.rollupType = rollupTypeEnum;
    }

    public void setChildCardinality( int theChildCardinality )
    {
        this.childCardinality = theChildCardinality;
    }

    public void setMemberOrdinal( int memberOrd )
    {
        this.memberOrdinal = memberOrd;
    }

    public void setParentCount( int theParentCount )
    {
        this.parentCount = theParentCount;
    }

    public void setParentLevelNumber( int theParentLevelNumber )
    {
        this.parentLevelNumber = theParentLevelNumber;
    }

    public void setParentUniqueName( String theParentUniqueName )
    {
        this.parentUniqueName = internalizeString( theParentUniqueName );
    }

    public void setInternalizedParentUniqueName( String theParentUniqueName )
    {
        this.parentUniqueName = theParentUniqueName;
    }

    // Externalize the object to a data output stream
    @Override
    public void externalize( DataOutput output ) throws IOException
    {
        // The superclass fields go first, and deexternalize reads them first as well. After that,
        // each field is written in a fixed order of strings and ints that deexternalize must
        // mirror exactly.
        super.externalize( output );

        // externalize the catalog name
        ExternalizeUtil.externalizeString( output, getCatalogName() );

        // externalize the schema name
        ExternalizeUtil.externalizeString( output, getSchemaName() );

        // externalize the cube name
        ExternalizeUtil.externalizeString( output, getCubeName() );

        // externalize the dimension unique name
        ExternalizeUtil.externalizeString( output, getDimensionUniqueName() );

        // externalize the hierarchy unique name
        ExternalizeUtil.externalizeString( output, getHierarchyUniqueName() );

        // externalize the level unique name
        ExternalizeUtil.externalizeString( output, getLevelUniqueName() );

        // externalize the data member unique name
        ExternalizeUtil.externalizeString( output, getDataMemberUniqueName() );

        // externalize the depth
        output.writeInt( getLevelNumber() );

        // externalize the type
        ExternalizeUtil.externalizeString( output, getType().name() );

        // externalize the rollup type
        ExternalizeUtil.externalizeString( output, getRollupType().name() );

        // externalize the child cardinality
        output.writeInt( getChildCardinality() );

        // externalize the parent count
        output.writeInt( getParentCount() );

        // externalize the parent depth
        output.writeInt( getParentLevelNumber() );

        // externalize the parent unique name
        ExternalizeUtil.externalizeString( output, getParentUniqueName() );
    }

    /**
     * Each value is read in the same order externalize wrote it: seven strings, the level number,
     * two enum names, then three ints and the parent name. Because the strings go through the
     * public setters, a null catalog, schema, cube, dimension, hierarchy or level name fails the
     * setter's check.
     */
    @Override
    public void deexternalize( DataInput input ) throws IOException
    {
        super.deexternalize( input );

        // deexternalize catalog name
        setCatalogName( ExternalizeUtil.deexternalizeString( input ) );

        // deexternalize schema name
        setSchemaName( ExternalizeUtil.deexternalizeString( input ) );

        // deexternalize cube name
        setCubeName( ExternalizeUtil.deexternalizeString( input ) );

        // deexternalize the dimension unique name
        setDimensionUniqueName( ExternalizeUtil.deexternalizeString( input ) );

        // deexternalize the hierarchy unique name
        setHierarchyUniqueName( ExternalizeUtil.deexternalizeString( input ) );

        // deexternalize the level unique name
        setLevelUniqueName( ExternalizeUtil.deexternalizeString( input ) );

        // deexternalize the data member unique name
        setDataMemberUniqueName( ExternalizeUtil.deexternalizeString( input ) );

        // deexternalize the level number
        setLevelNumber( input.readInt() );

        // deexternalize the member type
        String typeName = ExternalizeUtil.deexternalizeString( input );
        // Enum.valueOf throws IllegalArgumentException if the stream holds a name that is not a
        // MemberTypeEnum constant, and NullPointerException if it is null. The rollup type read
        // below behaves the same way.
        MemberTypeEnum memberTypeEnum = MemberTypeEnum.valueOf( typeName );

        setType( memberTypeEnum );

        // deexternalize the rollup type name
        String rollupTypeName = ExternalizeUtil.deexternalizeString( input );
        RollupTypeEnum rollupTypeEnum = RollupTypeEnum.valueOf( rollupTypeName );
        
        setRollupType( rollupTypeEnum );

        // deexternalize the child cardinality
        setChildCardinality( input.readInt() );

        // deexternalize the parent count
        setParentCount( input.readInt() );

        // deexternalize the parent depth
        setParentLevelNumber( input.readInt() );

        // deexternalize the parent unique name
        setParentUniqueName( ExternalizeUtil.deexternalizeString( input ) );
    }

    /**
     * Copies through the public setters, so the target's strings pass the null checks and
     * internalizeString again, and the non-null name fields must be set on this record.
     */
    public void copyTo( MemberRecord theCopy )
    {
        super.copyTo( theCopy );

        // make the copy
        theCopy.setCatalogName( this.getCatalogName() );
        theCopy.setSchemaName( this.getSchemaName() );
        theCopy.setCubeName( this.getCubeName() );
        theCopy.setDimensionUniqueName( this.getDimensionUniqueName() );
        theCopy.setHierarchyUniqueName( this.getHierarchyUniqueName() );
        theCopy.setLevelUniqueName( this.getLevelUniqueName() );
        theCopy.setDataMemberUniqueName( this.getDataMemberUniqueName() );
        theCopy.setLevelNumber( this.getLevelNumber() );
        theCopy.setType( this.getType() );
        theCopy.setRollupType( this.getRollupType() );
        theCopy.setChildCardinality( this.getChildCardinality() );
        theCopy.setParentCount( this.getParentCount() );
        theCopy.setParentLevelNumber( this.getParentLevelNumber() );
        theCopy.setParentUniqueName( this.getParentUniqueName() );
        // The only field copied here that is not serialized, so copy() keeps the ordinal that a
        // stream round trip would lose.
        theCopy.setMemberOrdinal( this.getMemberOrdinal() );
    }

    @Override
    public Object copy()
    {
        // Starts from a default MemberRecord, then overwrites every field with copyTo.
        MemberRecord clonedRecord = new MemberRecord();
        copyTo( clonedRecord );
        return clonedRecord;
    }
}
