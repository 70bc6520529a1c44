package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.metadata.VariableEntryTypeEnum;
import com.norbevia.xqe.metadata.VariablePromptTypeEnum;
import com.norbevia.xqe.metadata.VariableSelectionTypeEnum;
import com.norbevia.xqe.metadata.VariableTypeEnum;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A variable, also known as a query parameter.
 * <p>
 * The variable record provides information about a variable so that a value can be specified for it. A
 * {@link VariableRecord} is scoped to one specific cube.
 * </p>
 */
@XMLElement
public class VariableRecord extends MetadataRecord {

    /**
     * The name of the catalog where this variable exists.
     */
    @XMLElement
    private String catalogName = "";
    /**
     * The name of the schema where this variable is scoped.
     */
    @XMLElement
    private String schemaName = "";
    /**
     * The name of the cube where this variable is scoped.
     */
    @XMLElement
    private String cubeName = "";
    /**
     * The dimension if this variable is dimension-scoped.
     * Null if not.
     */
    @XMLElement
    private String dimensionUniqueName = null;
    /**
     * The hierarchy if this variable is hierarchy-scoped.
     * Null if not.
     */
    @XMLElement
    private String hierarchyUniqueName = null;
    /**
     * The type of the variable.
     */
    @XMLElement(callMethod="name")
    private VariableTypeEnum type = VariableTypeEnum.MEMBER;
    /**
     * The selection type of the variable.
     */
    @XMLElement(callMethod="name")
    private VariableSelectionTypeEnum selectionType = VariableSelectionTypeEnum.VALUE;
    /**
     * How the variable is to be prompted for at run-time.
     */
    @XMLElement(callMethod="name")
    private VariablePromptTypeEnum promptType = VariablePromptTypeEnum.TYPEIN;
    /**
     * Whether the variable is required or optional.
     */
    @XMLElement(callMethod="ordinal")
    private VariableEntryTypeEnum entryType = VariableEntryTypeEnum.OPTIONAL;
    /**
     * The data type of the variable's value.
     */
    @XMLElement
    private IDataType dataType = DataTypeFactory.getStringType();
    /**
     * The default low value if low is being specified.
     */
    @XMLElement(callMethod="getString")
    private Value defaultLow = null;
    /**
     * The default high value if high is being specified.
     */
    @XMLElement(callMethod="getString")
    private Value defaultHigh = null;
    /**
     * The descriptive caption of the low value.
     */
    @XMLElement
    private String lowCaption = null;
    /**
     * The descriptive caption of the high value.
     */
    @XMLElement
    private String highCaption = null;
    /**
     * Whether the value is fixed and cannot be specified at run-time.
     */
    @XMLElement
    private boolean fixedValue    = false;
    /**
     * Whether this variable is a key date.
     */
    @XMLElement
    private boolean keyDate       = false;

    @Override
    public RecordType getRecordType() {
        return RecordType.VARIABLE;
    }

    /**
     * The key is built once on the first call and reused, so later setter calls do not change the
     * returned key. Only the record type, catalog, schema, cube and unique name take part.
     * Dimension or hierarchy scope and the prompt settings therefore do not tell two variables
     * apart.
     */
    @Override
    public MetadataKey uniqueKey() {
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

    /**
     * Get the name of the catalog where this variable exists.
     * @return The catalog's name.
     */
    public String getCatalogName() {
        return catalogName;
    }

    /**
     * Get the name of the schema where this variable is scoped.
     * @return The schema's name.
     */
    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Get the name of the cube where this variable is scoped.
     * @return The cube's name.
     */
    public String getCubeName() {
        return cubeName;
    }

    /**
     * Get the dimension if this variable is dimension-scoped.
     *
     * @return The dimension's unique name if set, or null.
     */
    public String getDimensionUniqueName() {
        return dimensionUniqueName;
    }

    /**
     * Get the hierarchy if this variable is hierarchy-scoped.
     *
     * @return The hierachy's unique name if set, or null.
     */
    public String getHierarchyUniqueName() {
        return hierarchyUniqueName;
    }

    /**
     * Get the type of the variable.
     * @return The type of the variable.
     */
    public VariableTypeEnum getType() {
        return type;
    }

    /**
     * Get the selection type of the variable.
     * @return The selection type set or defaults to VariableSelectionTypeEnum.VALUE.
     */
    public VariableSelectionTypeEnum getSelectionType() {
        return selectionType;
    }

    /**
     * Get how the variable is to be prompted for at run-time.
     * @return The prompt type of the variable.
     */
    public VariablePromptTypeEnum getPromptType() {
        return promptType;
    }

    /**
     * Get whether the variable is required or optional.
     * @return The entry type of the variable.
     */
    public VariableEntryTypeEnum getEntryType() {
        return entryType;
    }

    /**
     * Get the data type of the variable's value.
     * @return The data type of the variable.
     */
    public IDataType getDataType() {
        return dataType;
    }

    /**
     * Get the default low value if low is being specified.
     * @return The default low value for the variable.
     */
    public Value getDefaultLow() {
        return defaultLow;
    }

    /**
     * Get the default high value if high is being specified.
     * @return The default high value for the variable.
     */
    public Value getDefaultHigh() {
        return defaultHigh;
    }

    /**
     * Get the descriptive caption of the low value.
     * @return The caption of the low value for the variable.
     */
    public String getLowCaption() {
        return lowCaption;
    }

    /**
     * Get the descriptive caption of the high value.
     * @return The caption of the high value for the variable.
     */
    public String getHighCaption() {
        return highCaption;
    }

    /**
     * Get whether the value is fixed and cannot be specified at run-time.
     * @return true if the value is fixed, false otherwise.
     */
    public boolean isFixedValue() {
        return fixedValue;
    }

    /**
     * Get whether this variable is a key date.
     * @return true if this variable is a key date.
     */
    public boolean isKeyDate() {
        return keyDate;
    }

    /**
     * Set the name of the catalog where this variable exists.
     * @param theCatalogName The catalog's name.
     * @pre theCatalogName != null
     */
    public void setCatalogName( final String theCatalogName ) {
        assertNotNull( theCatalogName );
        catalogName = internalizeString( theCatalogName );
    }

    /**
     * Set the name of the schema where this variable is scoped.
     * @param theSchemaName The schema's name.
     * @pre theSchemaName != null
     */
    public void setSchemaName( final String theSchemaName ) {
        assertNotNull( theSchemaName );
        schemaName = internalizeString( theSchemaName );
    }

    /**
     * Set the name of the cube where this variable is scoped.
     * @param theCubeName The cube's name.
     * @pre theCubeName != null
     */
    public void setCubeName( final String theCubeName ) {
        assertNotNull( theCubeName );
        cubeName = internalizeString( theCubeName );
    }

    /**
     * Set the dimension if this variable is dimension-scoped.
     *
     * @param theDimensionUniqueName The dimension's unique name or null.
     */
    public void setDimensionUniqueName( final String theDimensionUniqueName ) {
        // Null is accepted and is the default, meaning the variable is not dimension-scoped. The
        // hierarchy setter below follows the same rule.
        dimensionUniqueName = internalizeString( theDimensionUniqueName );
    }

    /**
     * Set the hierarchy if this variable is hierarchy-scoped.
     *
     * @param theHierarchyUniqueName The hierarchy's unique name or null.
     */
    public void setHierarchyUniqueName( final String theHierarchyUniqueName ) {
        hierarchyUniqueName = internalizeString( theHierarchyUniqueName );
    }

    /**
     * Set the type of the variable.
     * @param theType The type of the variable.
     */
    public void setType( final VariableTypeEnum theType ) {
        // There is no null check here, unlike for the data type. A null type is stored, but
        // externalize then throws NullPointerException at ordinal(). The same holds for the
        // selection, prompt and entry type setters.
        type = theType;
    }

    /**
     * Set the selection type of the variable.
     * @param theSelectionType The selection type.
     */
    public void setSelectionType(
        final VariableSelectionTypeEnum theSelectionType ) {
        selectionType = theSelectionType;
    }

    /**
     * Set how the variable is to be prompted for at run-time.
     * @param thePromptType The prompt type of the variable.
     */
    public void setPromptType( final VariablePromptTypeEnum thePromptType ) {
        promptType = thePromptType;
    }

    /**
     * Set whether the variable is required or optional.
     * @param theEntryType The entry type of the variable.
     */
    public void setEntryType( final VariableEntryTypeEnum theEntryType ) {
        entryType = theEntryType;
    }

    /**
     * Set the data type of the variable's value.
     * @param theDataType The data type for the variable.
     * @pre theDataType != null
     */
    public void setDataType( final IDataType theDataType ) {
        // The data type is asserted not null, while the default values and captions that follow
        // may be null.
        assertNotNull( theDataType );
        dataType = theDataType;
    }

    /**
     * Set the default low value if low is being specified.
     * @param theDefaultLow The default low value for the variable.
     */
    public void setDefaultLow( final Value theDefaultLow ) {
        /* Do not assert not null because low may be null.
         */
        defaultLow = theDefaultLow;
    }

    /**
     * Set the default high value if high is being specified.
     * @param theDefaultHigh The default high value for the variable.
     */
    public void setDefaultHigh( final Value theDefaultHigh ) {
        /* Do not assert not null because high may be null.
         */
        defaultHigh = theDefaultHigh;
    }

    /**
     * Set the descriptive caption of the low value.
     * @param theLowCaption The caption of the low value for the variable.
     */
    public void setLowCaption( final String theLowCaption ) {
        /* Do not assert not null because caption may be null.
         */
        lowCaption = theLowCaption;
    }

    /**
     * Set the descriptive caption of the high value.
     * @param theHighCaption The caption of the high value for the variable.
     */
    public void setHighCaption( final String theHighCaption ) {
        /* Do not assert not null because caption may be null.
         */
        highCaption = theHighCaption;
    }

    /**
     * Set whether the value is fixed and cannot be specified at run-time.
     * @param theFixedValue true if the value is fixed, false otherwise.
     */
    public void setIsFixedValue( final boolean theFixedValue ) {
        fixedValue = theFixedValue;
    }

    /**
     * Set whether this variable is a key date.
     * @param theKeyDate true if this variable is a key date.
     */
    public void setKeyDate( final boolean theKeyDate ) {
        keyDate = theKeyDate;
    }

    @Override
    public void externalize( final DataOutput output ) throws IOException {
        super.externalize( output );
        ExternalizeUtil.externalizeString( output, getCatalogName() );
        ExternalizeUtil.externalizeString( output, getSchemaName() );
        ExternalizeUtil.externalizeString( output, getCubeName() );
        ExternalizeUtil.externalizeString( output, getDimensionUniqueName() );
        ExternalizeUtil.externalizeString( output, getHierarchyUniqueName() );
        // These four enums are written as ordinals in a fixed order, and deexternalize decodes
        // each one with its enum's valueOf(int). Reordering the constants in any of these enums,
        // or swapping these lines, changes what stored data decodes to.
        output.writeInt( getType().ordinal() );
        output.writeInt( getSelectionType().ordinal() );
        output.writeInt( getPromptType().ordinal() );
        output.writeInt( getEntryType().ordinal() );
        ExternalizeUtil.externalizeDataType( output, getDataType() );
        // The low default is written before the high one and deexternalize reads them in that
        // order, so swapping these lines exchanges the bounds.
        ExternalizeUtil.externalizeValue( output, getDefaultLow() );
        ExternalizeUtil.externalizeValue( output, getDefaultHigh() );
        ExternalizeUtil.externalizeString( output, getLowCaption() );
        ExternalizeUtil.externalizeString( output, getHighCaption() );
        // The two flags are written last, after the captions. A field added to the stream must be
        // read back at the same position.
        output.writeBoolean( isFixedValue() );
        output.writeBoolean( isKeyDate() );
    }

    @Override
    public void deexternalize( final DataInput input ) throws IOException {
        // Reads mirror externalize field for field. Going through the setters keeps the assertions
        // on catalog, schema, cube and data type, while the scope names, default values and
        // captions may come back null.
        super.deexternalize( input );
        setCatalogName( ExternalizeUtil.deexternalizeString( input ) );
        setSchemaName( ExternalizeUtil.deexternalizeString( input ) );
        setCubeName( ExternalizeUtil.deexternalizeString( input ) );
        setDimensionUniqueName( ExternalizeUtil.deexternalizeString( input ) );
        setHierarchyUniqueName( ExternalizeUtil.deexternalizeString( input ) );
        // Each readInt must stay paired with the valueOf of the matching enum; the reused local
        // holds only one code at a time.
        int code = input.readInt();
        setType( VariableTypeEnum.valueOf( code ) );
        code = input.readInt();
        setSelectionType( VariableSelectionTypeEnum.valueOf( code ) );
        code = input.readInt();
        setPromptType( VariablePromptTypeEnum.valueOf( code ) );
        code = input.readInt();
        setEntryType( VariableEntryTypeEnum.valueOf( code ) );
        setDataType( ExternalizeUtil.deexternalizeDataType( input ) );
        setDefaultLow( ExternalizeUtil.deexternalizeValue( input ) );
        setDefaultHigh( ExternalizeUtil.deexternalizeValue( input ) );
        setLowCaption( ExternalizeUtil.deexternalizeString( input ) );
        setHighCaption( ExternalizeUtil.deexternalizeString( input ) );
        setIsFixedValue( input.readBoolean() );
        setKeyDate( input.readBoolean() );
    }

    /**
     * Copies the base fields first, then every field declared here, through the setters. A field
     * added to this class has to appear here, in externalize and in deexternalize to survive
     * copying and streaming.
     */
    public void copyTo( final VariableRecord theCopy ) {
        super.copyTo( theCopy );
        theCopy.setCatalogName( getCatalogName() );
        theCopy.setSchemaName( getSchemaName() );
        theCopy.setCubeName( getCubeName() );
        theCopy.setDimensionUniqueName( getDimensionUniqueName() );
        theCopy.setHierarchyUniqueName( getHierarchyUniqueName() );
        theCopy.setType( getType() );
        theCopy.setSelectionType( getSelectionType() );
        theCopy.setPromptType( getPromptType() );
        theCopy.setEntryType( getEntryType() );
        theCopy.setDataType( getDataType() );
        // The default values, captions and data type are assigned by reference, so the copy shares
        // these objects with the source.
        theCopy.setDefaultLow( getDefaultLow() );
        theCopy.setDefaultHigh( getDefaultHigh() );
        theCopy.setLowCaption( getLowCaption() );
        theCopy.setHighCaption( getHighCaption() );
        theCopy.setIsFixedValue( isFixedValue() );
        theCopy.setKeyDate( isKeyDate() );
    }

    @Override
    public Object copy() {
        // The new instance starts from the field defaults, and copyTo then overwrites each field.
        VariableRecord clonedRecord = new VariableRecord();
        copyTo( clonedRecord );
        return clonedRecord;
    }

}
