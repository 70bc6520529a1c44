/*
 * Describes a named set: a record keyed by its catalog, schema and cube names plus the unique name
 * it inherits from MetadataRecord, with the set's expression stored alongside. The names pass
 * through the shared string pool, and the display path lives in the base class's dynamic fields.
 * The base class's equality, hashing and ordering all run through the key built here.
 * Externalizing writes the base fields first and then the four strings, and deexternalize reads
 * them back in that same order, so the two must change together.
 */
package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

@XMLElement
public class NamedSetRecord extends MetadataRecord {
    // ----------------data members and initialization
    private static final String DISPLAY_PATH = "Display_Path";
    
    @XMLElement
        private String catalogName = EMPTY_STRING;
    @XMLElement
        private String schemaName = EMPTY_STRING;
    @XMLElement
        private String cubeName = EMPTY_STRING;
    @XMLElement
        private String expression = EMPTY_STRING;
    private ILocalizedString localizedDisplayPath = null;
    
    // ---------constructor
    
    public NamedSetRecord() {
    }
    
    public RecordType getRecordType() {
        return RecordType.NAMEDSET;
    }

    /**
     * Builds the key on the first call from the record type, catalog, schema, cube and unique
     * name, for example NAMEDSET, catalog, schema, cube and set name, and returns that same cached
     * object on later calls; equals, hashCode and compareTo in MetadataRecord use it.
     */
    public MetadataKey uniqueKey() {
            if ( null == cachedUniqueKey ) {
                    final Object[] components = {
                                    getRecordType(),
                        getCatalogName(),
                        getSchemaName(),
                        getCubeName(),
                        getUniqueName()
                    };
            
                    cachedUniqueKey = new MetadataKey(components);
            }
            return cachedUniqueKey;
        }
    // -----------accessors------------------------------
    public String getCatalogName() {
        return catalogName;
    }
    public String getSchemaName() {
        return schemaName;
    }
    public String getCubeName() {
        return cubeName;
    }
    public String getExpression() {
        return expression;
    }

    // -----------mutators------------------------------
    public void setCatalogName(final String theCatalogName) {
        // A null name throws ValueConversionException before anything is stored; the value is then
        // swapped for its pooled instance, so records sharing a catalog share one string.
        assertNotNull(theCatalogName);

        this.catalogName = internalizeString(theCatalogName);
    }
    public void setSchemaName(final String theSchemaName) {
        assertNotNull(theSchemaName);

        this.schemaName = internalizeString(theSchemaName);
    }
    public void setCubeName(final String theCubeName) {
        assertNotNull(theCubeName);

        this.cubeName = internalizeString(theCubeName);
    }
    public void setExpression(final String theExpression) {
        // Unlike the names, the expression accepts null and is stored as given, without pooling.
        this.expression = theExpression;
    }

    public String getDisplayPath() {
        return getDynamicFieldAsString(DISPLAY_PATH);
    }
    
    /**
     * Stored as the dynamic string field Display_Path, so it travels with externalize and copyTo;
     * a null value turns the field into a null field rather than removing it.
     */
    public void setDisplayPath(final String displayPath) {
        setDynamicFieldAsString(DISPLAY_PATH, displayPath);
    }

    /**
     * The display path in each locale, as the provider gives it; kept with the record in this
     * process only (not externalized).
     */
    public ILocalizedString getLocalizedDisplayPath() {
        return localizedDisplayPath;
    }

    public void setLocalizedDisplayPath(final ILocalizedString displayPath) {
        this.localizedDisplayPath = displayPath;
    }

    // -----externalize, deexternalize---------------------------------
    public void externalize(final DataOutput output) throws IOException {
        super.externalize(output);
        ExternalizeUtil.externalizeString(output, getCatalogName());
        ExternalizeUtil.externalizeString(output, getSchemaName());
        ExternalizeUtil.externalizeString(output, getCubeName());
        ExternalizeUtil.externalizeString(output, getExpression());
    }

    public void deexternalize(final DataInput input) throws IOException {
        super.deexternalize(input);
        // These setters reject null, so a null name read from the stream throws
        // ValueConversionException.
        setCatalogName(ExternalizeUtil.deexternalizeString(input));
        setSchemaName(ExternalizeUtil.deexternalizeString(input));
        setCubeName(ExternalizeUtil.deexternalizeString(input));
        setExpression(ExternalizeUtil.deexternalizeString(input));
    }

    /**
     * This overloads rather than overrides the base copyTo, so it runs only when the target's
     * static type is NamedSetRecord; it copies the base and dynamic fields first, then the four
     * strings.
     */
    public void copyTo(final NamedSetRecord theCopy) {
        super.copyTo(theCopy);

        theCopy.setCatalogName(getCatalogName());
        theCopy.setSchemaName(getSchemaName());
        theCopy.setCubeName(getCubeName());
        theCopy.setExpression(getExpression());
    }
    
    public Object copy() {
        // Starts from an empty record and fills it through copyTo; each dynamic field is copied on
        // its own, so the clone's display path is independent of this one.
        final NamedSetRecord clonedRecord = new NamedSetRecord();
        copyTo(clonedRecord);
        
        return clonedRecord;
    }
}
