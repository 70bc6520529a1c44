package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.metadata.PPDSCodeTypeEnum;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestReference;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.MapCast;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.norbevia.xqe.util.xml.serializer.XMLElement;
import com.norbevia.xqe.util.xml.serializer.XMLElementCollection;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Base class for metadata records. Equality, hashing and ordering all come only from uniqueKey(),
 * so two records with equal keys count as equal even when their names, captions or dynamic fields
 * differ.
 */
public abstract class MetadataRecord implements IExternalizable,
                                                Cloneable,
                                        Comparable<Object> {
    // ----------------data members and initialization
    protected static final String EMPTY_STRING = "";
    protected static final int DYNAMIC_FIELD_INITIAL_CAPACITY = 5;

    /**
     * Holds the pool for internalizeString, reached through MultiRequestReference. It is created
     * lazily the first time a string is pooled.
     */
    private static final MultiRequestReference<Map<String,String>> STRING_POOL_REF = new MultiRequestReference<Map<String,String>>();

    // common properties
    @XMLElement private String name = EMPTY_STRING;
    @XMLElement private String uniqueName = EMPTY_STRING;
    @XMLElement private String uniqueId = EMPTY_STRING;
    @XMLElement private LocalizedString caption = new LocalizedString(EMPTY_STRING);

    @XMLElement private String description = null;
    /**
     * Stays -1 until setRank is called or a stream is read by deexternalize.
     */
    protected int rank = -1;
    /**
     * Stays null until the first dynamic field is added, so records with no fields carry no list.
     * Every reader checks for null before using it.
     */
    @XMLElementCollection(itemName = "field")
        private List<IDynamicField> dynamicFields =
            null;

    /**
     * Subclasses fill this in lazily inside uniqueKey(). No setter here resets it, so set the key
     * components before uniqueKey() is first called, or the cached key keeps the old values.
     */
    protected MetadataKey cachedUniqueKey = null;
    
    // -----------abstract-------------------------------

    public abstract RecordType getRecordType();
    public abstract MetadataKey uniqueKey(); 
    
    // -----------accessors------------------------------

    public String getName() {
        return name;
    }
    
    public String getUniqueName() {
        return uniqueName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public LocalizedString getCaption() {
        return caption;
    }
    
    public String getDescription() {
        return description;
    }

    public final int getRank() {
        return rank;
    }
    
    /**
     * Names come back in insertion order. When no fields exist the result is an empty array, never
     * null.
     */
    public final String[] getDynamicFieldNames() {
        if ( null == dynamicFields ) {
            return new String[0];
        }

        final String fieldNames[] = new String[dynamicFields.size()];
        int i = 0;
        for ( Iterator<IDynamicField> fieldIter = dynamicFields.iterator(); fieldIter.hasNext(); ) {
            final IDynamicField field = fieldIter.next();
            fieldNames[i++] = field.getName();
        }

        return fieldNames;
    }
    
    /**
     * Returns null both when the field is absent and when it holds null. Use isDynamicFieldNull to
     * tell the two apart.
     */
    public final Object getDynamicField(final String fieldName) {
        if ( null == dynamicFields ) {
            return null;
        }

        final IDynamicField field = findDynamicField(fieldName);
        if ( null == field ) {
            return null;
        }

        return field.objectValue();
    }

    public final Boolean getDynamicFieldAsBoolean(final String fieldName) {
        if ( null == dynamicFields ) {
            return null;
        }

        final IDynamicField field = findDynamicField(fieldName);
        if ( null == field ) {
            return null;
        }

        return field.booleanValue();
    }

    public final Byte getDynamicFieldAsByte(final String fieldName) {
        if ( null == dynamicFields ) {
            return null;
        }

        final IDynamicField field = findDynamicField(fieldName);
        if ( null == field ) {
            return null;
        }

        return field.byteValue();
    }

    public final Short getDynamicFieldAsShort(final String fieldName) {
        if ( null == dynamicFields ) {
            return null;
        }

        final IDynamicField field = findDynamicField(fieldName);
        if ( null == field ) {
            return null;
        }

        return field.shortValue();
    }

    public final Integer getDynamicFieldAsInteger(final String fieldName) {
        if ( null == dynamicFields ) {
            return null;
        }

        final IDynamicField field = findDynamicField(fieldName);
        if ( null == field ) {
            return null;
        }

        return field.intValue();
    }

    public final Long getDynamicFieldAsLong(final String fieldName) {
        if ( null == dynamicFields ) {
            return null;
        }

        final IDynamicField field = findDynamicField(fieldName);
        if ( null == field ) {
            return null;
        }

        return field.longValue();
    }
    
    public final Float getDynamicFieldAsFloat(final String fieldName) {
        if ( null == dynamicFields ) {
            return null;
        }

        final IDynamicField field = findDynamicField(fieldName);
        if ( null == field ) {
            return null;
        }

        return field.floatValue();
    }

    public final Double getDynamicFieldAsDouble(final String fieldName) {
        if ( null == dynamicFields ) {
            return null;
        }

        final IDynamicField field = findDynamicField(fieldName);
        if ( null == field ) {
            return null;
        }

        return field.doubleValue();
    }

    public final String getDynamicFieldAsString(final String fieldName) {
        if ( null == dynamicFields ) {
            return null;
        }

        final IDynamicField field = findDynamicField(fieldName);
        if ( null == field ) {
            return null;
        }

        return field.stringValue();
    }
    
    public final Value getDynamicFieldAsValue(final String fieldName) {
        if ( null == dynamicFields ) {
            return null;
        }

        final IDynamicField field = findDynamicField(fieldName);
        if ( null == field ) {
            return null;
        }

        return field.value();
    }
    
    /**
     * The stored value's data type must equal expectedType exactly. No conversion is tried, and a
     * mismatch throws ValueConversionException.
     */
    public final Value getDynamicFieldAsValue(final String fieldName, final IDataType expectedType) throws ValueConversionException {
        if ( null == dynamicFields ) {
            return null;
        }

        final IDynamicField field = findDynamicField(fieldName);
        if ( null == field ) {
            return null;
        }

        final Value theValue = field.value();
        assertValueDataType(theValue, expectedType);

        return theValue;
    }

    /**
     * An absent field reports false here, so true means the name is present and holds null.
     */
    public final boolean isDynamicFieldNull(final String fieldName) {
        if ( null == dynamicFields ) {
            return false;
        }

        final IDynamicField field = findDynamicField(fieldName);
        if ( null == field ) {
            // the field isn't in the table, so it's
            // certainly not null
            return false;
        }

        return field.isNull();
    }
    
    
    // -----------mutator----------------------------------
    
    public void setName(final String theName) {
        assertNotNull(theName);
        
        // Pooled so that equal names share one String instance across records. The unique id is
        // stored without pooling.
        this.name = internalizeString(theName);
    }
    
    public void setUniqueName(final String theUniqueName) {
        assertNotNull(theUniqueName);
        
        this.uniqueName = internalizeString(theUniqueName);
    }

    /**
     * As setName and setUniqueName, for a value that has already been internalized: it is stored
     * as given.
     */
    public void setInternalizedName(final String theName) {
        this.name = theName;
    }

    public void setInternalizedUniqueName(final String theUniqueName) {
        this.uniqueName = theUniqueName;
    }
    
    public void setUniqueId(final String theUniqueId) {
        assertNotNull(theUniqueId);
        
        this.uniqueId = theUniqueId;
    }

    public void setUniqueId(final RecordType type, final String uName) {
        assertNotNull(uName);
        // The prefix for the record type is prepended to uName. uName is checked first because
        // concatenation would otherwise turn null into text.
        setUniqueId(PPDSCodeTypeEnum.getPPDSCodePrefixFromType(type) + uName);
    }
    
    public void setCaption(final String theCaption) {
        assertNotNull(theCaption);
        
        this.caption = new LocalizedString(theCaption);
    }
    
    public void setCaption(final LocalizedString theCaption) {
        assertNotNull(theCaption);
        
        this.caption = new LocalizedString(theCaption);
    }

    public void setCaption(final ILocalizedString theCaption) {
        assertNotNull(theCaption);

        this.caption = new LocalizedString(theCaption);
    }

    public void setDescription(final String theDescription) {
        this.description = theDescription;
    }

    public void setRank(final int theRank) {
        this.rank = theRank;
    }
    
    /**
     * Dispatches on the exact runtime class, not on instanceof. A subclass of Value, or a Short,
     * is not matched and gets IllegalArgumentException; call the typed setter directly for those.
     */
    public final void setDynamicField(final String fieldName, final Object value) {
        if ( null == value ) {
            setDynamicFieldAsNull(fieldName);
            return;
        }

        final Class<?> valueClazz = value.getClass();
        
        if ( valueClazz.equals(Boolean.class) ) {
            setDynamicFieldAsBoolean(fieldName, (Boolean)value);
        } else if ( valueClazz.equals(Byte.class) ) {
            setDynamicFieldAsByte(fieldName, (Byte)value);
        } else if ( valueClazz.equals(Double.class) ) {
            setDynamicFieldAsDouble(fieldName, (Double)value);
        } else if ( valueClazz.equals(Float.class) ) {
            setDynamicFieldAsFloat(fieldName, (Float)value);
        } else if ( valueClazz.equals(Integer.class) ) {
            setDynamicFieldAsInteger(fieldName, (Integer)value);
        } else if ( valueClazz.equals(Long.class) ) {
            setDynamicFieldAsLong(fieldName, (Long)value);
        } else if ( valueClazz.equals(String.class) ) {
            setDynamicFieldAsString(fieldName, (String)value);
        } else if ( valueClazz.equals(Value.class) ) {
            setDynamicFieldAsValue(fieldName, (Value)value);
        } else {
            throw new IllegalArgumentException("Unsupported data type");
        }
    }

    public final void setDynamicFieldAsBoolean(final String fieldName, final Boolean value) {
        if ( null == value ) {
            setDynamicFieldAsNull(fieldName);
            return;
        }

        // Type codes checked by the typed setters: 0 boolean, 1 byte, 2 short, 3 int, 4 long, 5
        // float, 6 double, 7 string, 8 Value. On a mismatch the field is replaced in place, so it
        // keeps its position in the list.
        IDynamicField field = findDynamicField(fieldName);
        
        if ( null == field ) {
            // the field does not exist in the list yet,
            // so add it to the list
            field = new BooleanField(fieldName, value.booleanValue());
            addDynamicField(field);
        } else if ( field.getTypeCode() != 0 ) {
            // there is a field in the list with this name, but with
            // the wrong type.  We allow this, but the field needs to
            // be replaced.
            
            field = new BooleanField(fieldName, value.booleanValue());
            replaceDynamicField(field);
        } else {
            // the field is already present and is of the right type
            field.setBooleanValue(value);
        }
    }

    public final void setDynamicFieldAsByte(final String fieldName, final Byte value) {
        if ( null == value ) {
            setDynamicFieldAsNull(fieldName);
            return;
        }
        
        IDynamicField field = findDynamicField(fieldName);
        
        if ( null == field ) {
            // the field does not exist in the list yet,
            // so add it to the list
            field = new ByteField(fieldName, value.byteValue());
            addDynamicField(field);
        } else if ( field.getTypeCode() != 1 ) {
            // there is a field in the list with this name, but with
            // the wrong type.  We allow this, but the field needs to
            // be replaced.
            
            field = new ByteField(fieldName, value.byteValue());
            replaceDynamicField(field);
        } else {
            // the field is already present and is of the right type
            field.setByteValue(value);
        }
    }
    
    public final void setDynamicFieldAsShort(final String fieldName, final Short value) {
        if ( null == value ) {
            setDynamicFieldAsNull(fieldName);
            return;
        }
        
        IDynamicField field = findDynamicField(fieldName);
        
        if ( null == field ) {
            // the field does not exist in the list yet,
            // so add it to the list
            field = new ShortField(fieldName, value.shortValue());
            addDynamicField(field);
        } else if ( field.getTypeCode() != 2 ) {
            // there is a field in the list with this name, but with
            // the wrong type.  We allow this, but the field needs to
            // be replaced.
            
            field = new ShortField(fieldName, value.shortValue());
            replaceDynamicField(field);
        } else {
            // the field is already present and is of the right type
            field.setShortValue(value);
        }
    }
    
    public final void setDynamicFieldAsInteger(final String fieldName, final Integer value) {
        if ( null == value ) {
            setDynamicFieldAsNull(fieldName);
            return;
        }
        
        IDynamicField field = findDynamicField(fieldName);
        
        if ( null == field ) {
            // the field does not exist in the list yet,
            // so add it to the list
            field = new IntegerField(fieldName, value.intValue());
            addDynamicField(field);
        } else if ( field.getTypeCode() != 3 ) {
            // there is a field in the list with this name, but with
            // the wrong type.  We allow this, but the field needs to
            // be replaced.
            
            field = new IntegerField(fieldName, value.intValue());
            replaceDynamicField(field);
        } else {
            // the field is already present and is of the right type
            field.setIntValue(value);
        }
    }
    
    public final void setDynamicFieldAsLong(final String fieldName, final Long value) {
        if ( null == value ) {
            setDynamicFieldAsNull(fieldName);
            return;
        }
        
        IDynamicField field = findDynamicField(fieldName);
        
        if ( null == field ) {
            // the field does not exist in the list yet,
            // so add it to the list
            field = new LongField(fieldName, value.longValue());
            addDynamicField(field);
        } else if ( field.getTypeCode() != 4 ) {
            // there is a field in the list with this name, but with
            // the wrong type.  We allow this, but the field needs to
            // be replaced.
            
            field = new LongField(fieldName, value.longValue());
            replaceDynamicField(field);
        } else {
            // the field is already present and is of the right type
            field.setLongValue(value);
        }
    }
    
    public final void setDynamicFieldAsFloat(final String fieldName, final Float value) {
        if ( null == value ) {
            setDynamicFieldAsNull(fieldName);
            return;
        }
        
        IDynamicField field = findDynamicField(fieldName);
        
        if ( null == field ) {
            // the field does not exist in the list yet,
            // so add it to the list
            field = new FloatField(fieldName, value.floatValue());
            addDynamicField(field);
        } else if ( field.getTypeCode() != 5 ) {
            // there is a field in the list with this name, but with
            // the wrong type.  We allow this, but the field needs to
            // be replaced.
            
            field = new FloatField(fieldName, value.floatValue());
            replaceDynamicField(field);
        } else {
            // the field is already present and is of the right type
            field.setFloatValue(value);
        }
    }

    public final void setDynamicFieldAsDouble(final String fieldName, final Double value) {
        if ( null == value ) {
            setDynamicFieldAsNull(fieldName);
            return;
        }
        
        IDynamicField field = findDynamicField(fieldName);
        
        if ( null == field ) {
            // the field does not exist in the list yet,
            // so add it to the list
            field = new DoubleField(fieldName, value.doubleValue());
            addDynamicField(field);
        } else if ( field.getTypeCode() != 6 ) {
            // there is a field in the list with this name, but with
            // the wrong type.  We allow this, but the field needs to
            // be replaced.
            
            field = new DoubleField(fieldName, value.doubleValue());
            replaceDynamicField(field);
        } else {
            // the field is already present and is of the right type
            field.setDoubleValue(value);
        }
    }
    
    public final void setDynamicFieldAsString(final String fieldName, final String value) {
        if ( null == value ) {
            setDynamicFieldAsNull(fieldName);
            return;
        }
        
        IDynamicField field = findDynamicField(fieldName);
        
        if ( null == field ) {
            // the field does not exist in the list yet,
            // so add it to the list
            field = new StringField(fieldName, value);
            addDynamicField(field);
        } else if ( field.getTypeCode() != 7 ) {
            // there is a field in the list with this name, but with
            // the wrong type.  We allow this, but the field needs to
            // be replaced.
            
            field = new StringField(fieldName, value);
            replaceDynamicField(field);
        } else {
            // the field is already present and is of the right type
            field.setStringValue(value);
        }
    }

    public final void setDynamicFieldAsValue(final String fieldName, final Value value) {
        if ( null == value ) {
            setDynamicFieldAsNull(fieldName);
            return;
        }

        IDynamicField field = findDynamicField(fieldName);
        
        if ( null == field ) {
            // the field does not exist in the list yet,
            // so add it to the list
            field = new ValueField(fieldName, value);
            addDynamicField(field);
        } else if ( field.getTypeCode() != 8 ) {
            // there is a field in the list with this name, but with
            // the wrong type.  We allow this, but the field needs to
            // be replaced.
            
            field = new ValueField(fieldName, value);
            replaceDynamicField(field);
        } else {
            // the field is already present and is of the right type
            field.setValue(value);
        }
    }

    /**
     * An explicit null entry is stored rather than removing the name, so the name still shows in
     * getDynamicFieldNames. Use clearDynamicField to remove a field entirely.
     */
    public final void setDynamicFieldAsNull(final String fieldName) {
        IDynamicField field = findDynamicField(fieldName);
        
        if ( null == field ) {
            // the field does not exist in the list yet,
            // so add it to the list
            field = new NullField(fieldName);
            addDynamicField(field);
        } else if ( field.isNull() == false ) {
            // there is a field in the list with this name, but not
            // the null field.  We allow this, but the field needs to
            // be replaced.
            
            field = new NullField(fieldName);
            replaceDynamicField(field);
        } else {
            // this field is already null
        }
    }
    
    /**
     * Read-only view that stays live: it reflects later changes to this record's fields. It is
     * empty, not null, when there are none.
     */
    public final List<IDynamicField> getDynamicFields() {
        List<IDynamicField> theDynamicsFields = this.dynamicFields;

        if ( null == theDynamicsFields ) {
            theDynamicsFields = Collections.emptyList();
        } else {
            theDynamicsFields = Collections.unmodifiableList(theDynamicsFields);
        }

        return theDynamicsFields;
    }

    public final ListIterator<IDynamicField> getDynamicFieldIterator() {
        List<IDynamicField> theDynamicsFields = this.dynamicFields;

        if ( null == theDynamicsFields ) {
            theDynamicsFields = Collections.emptyList();
        } else {
            theDynamicsFields = Collections.unmodifiableList(theDynamicsFields);
        }

        return theDynamicsFields.listIterator();
    }
    
    /**
     * Unlike the public iterator, this one allows set and remove. replaceDynamicField and
     * clearDynamicField rely on that.
     */
    private ListIterator<IDynamicField> getMutableDynamicFieldIterator() {
        List<IDynamicField> theDynamicsFields = this.dynamicFields;
        
        if ( null == theDynamicsFields ) {
            theDynamicsFields = Collections.emptyList();
        }
        
        return theDynamicsFields.listIterator();
    }

    // -----externalize, deexternalize---------------------------------
    
    public void externalize(final DataOutput output) throws IOException {
        ExternalizeUtil.externalizeString(output, getName());
        ExternalizeUtil.externalizeString(output, getUniqueName());
        ExternalizeUtil.externalizeString(output, getUniqueId());
        ExternalizeUtil.externalizeLocalizedString(output, getCaption());
        ExternalizeUtil.externalizeString(output, getDescription());
        // Write order must match deexternalize exactly: the five strings, then the dynamic fields,
        // then rank last.
        ExternalizeUtil.externalizeDynamicFields(output, this.dynamicFields);
        output.writeInt(getRank());
    }
    
    public void deexternalize(final DataInput input) throws IOException {
        setName(ExternalizeUtil.deexternalizeString(input));
        setUniqueName(ExternalizeUtil.deexternalizeString(input));
        setUniqueId(ExternalizeUtil.deexternalizeString(input));
        setCaption(ExternalizeUtil.deexternalizeLocalizedString(input));
        setDescription(ExternalizeUtil.deexternalizeString(input));
        // Replaces the whole list with what was read from the stream, discarding any fields that
        // were present before.
        this.dynamicFields = ExternalizeUtil.deexternalizeDynamicFields(input);
        setRank(input.readInt());
    }
    
    // ---------equality, comparison---------------------------------

    public final boolean equals(final Object other) {
        if ( null == other ) {
            return false;
        }
            
        if ( this == other ) {
            return true;
        }
        
        if ( !(other instanceof MetadataRecord) ) {
            return false;
        }
        
        final MetadataRecord otherRec = (MetadataRecord)other;
        final MetadataKey thisKey = uniqueKey();
        final MetadataKey otherKey = otherRec.uniqueKey();

        // Identity shortcut for a shared or cached key before the full comparison.
        if ( thisKey == otherKey ) {
            return true;
        }

        return thisKey.equals(otherKey);
    }

    public final int hashCode() {
        return uniqueKey().hashCode();
    }

    /**
     * Null and non-record objects are ordered after records, while records compare by key.
     */
    public final int compareTo(final Object other) {
        if ( null == other ) {
            return -1;  // this one precedes the null one
        }
            
        if ( this == other ) {
            return 0;
        }
        
        if ( !(other instanceof MetadataRecord) ) {
            return -1;
        }
        
        final MetadataRecord otherRec = (MetadataRecord)other;
        final MetadataKey thisKey = uniqueKey();
        final MetadataKey otherKey = otherRec.uniqueKey();
        
        return thisKey.compareTo(otherKey);
    }

    // ---------cloning---------------------------------
    public void copyTo(final MetadataRecord theCopy) {
        final LocalizedString localizedStr = getCaption();
        if ( localizedStr != null ) {
            theCopy.setCaption(localizedStr);
        }
        theCopy.setDescription(getDescription());
        theCopy.setName(getName());
        theCopy.setUniqueId(getUniqueId());
        theCopy.setUniqueName(getUniqueName());

        // Fields already on the target are discarded, so the target ends with exactly this
        // record's fields. Each field is copied through copy() rather than shared between the two
        // records.
        theCopy.clearDynamicFields();
        
        for ( Iterator<IDynamicField> fieldIter = getDynamicFieldIterator(); fieldIter.hasNext(); ) {
            // Every stored field must be a DynamicFieldBase for this cast to succeed.
            final DynamicFieldBase field = (DynamicFieldBase)fieldIter.next();
            try {
                theCopy.addDynamicField((IDynamicField)field.copy());
            } catch ( CloneNotSupportedException e ) {
                throw new XQERuntimeException(e);
            }
        }

        theCopy.setRank(getRank());
    }
    
    /**
     * Subclasses that support copying override this. The base version always throws.
     */
    public Object copy() {
        throw new XQERuntimeException(
                XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                        "Object MetadataRecord#clone()"); 
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
    
    public void toXML(XMLWriter xmlWriter){};

    // -----------private methods ---------------------------

    private void initializeDynamicFields() {
        if ( null == dynamicFields ) {
            dynamicFields =
                new ArrayList<IDynamicField>();
        }
    }
    
    private IDynamicField findDynamicField(final String fieldName) {
        if ( null == dynamicFields ) {
            return null;
        }
        
        for ( Iterator<IDynamicField> fieldIter = getDynamicFieldIterator(); fieldIter.hasNext(); ) {
            final IDynamicField field = fieldIter.next();
            // The reference check is a fast path for pooled names, and equals covers distinct
            // instances with the same text.
            if ( (field.getName() == fieldName) || field.getName().equals(fieldName) ) {
                // the fieldNames match, so the field has indeed been found
                return field;
            }
        }

        // if we get here, we did not find a field with that name
        return null;
    }

    /**
     * Appends without checking for an existing name. The typed setters avoid duplicates by looking
     * the name up first.
     */
    public void addDynamicField(final IDynamicField field) {
        initializeDynamicFields();
        dynamicFields.add(field);
    }
    
    private void replaceDynamicField(final IDynamicField replacementField) {
        if ( null == dynamicFields ) {
            return;
        }
        
        for ( ListIterator<IDynamicField> fieldIter = getMutableDynamicFieldIterator(); fieldIter.hasNext(); ) {
            final IDynamicField fieldToReplace = fieldIter.next();
            if ( (fieldToReplace.getName() == replacementField.getName()) ||  fieldToReplace.getName().equals(replacementField.getName()) ) {
                // the fieldNames match, so the field has indeed been found
                fieldIter.set(replacementField);
                // Only the first entry with a matching name is replaced.
                break;
            }
        }
    }

    public void clearDynamicField(final String fieldName) {
        if ( null == dynamicFields ) {
            return;
        }
        
        for ( ListIterator<IDynamicField> fieldIter = getMutableDynamicFieldIterator(); fieldIter.hasNext(); ) {
            final IDynamicField field = fieldIter.next();
            if ( (field.getName() == fieldName) || field.getName().equals(fieldName) ) {
                // the fieldNames match, so the field has indeed been found
                fieldIter.remove();
                // Only the first entry with a matching name is removed.
                break;
            }
        }
    }

    private void clearDynamicFields() {
        if ( null == dynamicFields ) {
            return;
        }
        
        dynamicFields.clear();
    }

    // -----------internal methods ---------------------------

    public static String internalizeString(final String theString) {
        // The pool is set up before the null check, so even a null argument creates it. A null
        // argument itself comes back as null.
        Map<String,String> stringPool = STRING_POOL_REF.get();

        if ( null == stringPool ) {
            // soft keys and values, so pooled strings can be reclaimed under memory pressure
            stringPool = MapCast.uncheckedCast(new ReferenceMap(ReferenceMap.SOFT, ReferenceMap.SOFT));
            STRING_POOL_REF.set(stringPool);
        }
        
        if ( null == theString) {
            return null;
        }
        
        // Returns the first instance seen for this text, so later equal strings resolve to that
        // same object.
        final String interned = stringPool.get(theString);
        if ( null == interned ) {
            stringPool.put(theString, theString);
            return theString;
        } 
        
        return interned;
    }

    /**
     * As internalizeString(String), with the pool of the given execution environment, for callers
     * that internalize many strings under one environment.
     */
    public static String internalizeString(final String theString, final IExecutionEnvironment execEnv) {
        Map<String,String> stringPool = STRING_POOL_REF.get(execEnv);

        if ( null == stringPool ) {
            stringPool = MapCast.uncheckedCast(new ReferenceMap(ReferenceMap.SOFT, ReferenceMap.SOFT));
            STRING_POOL_REF.set(execEnv, stringPool);
        }

        if ( null == theString) {
            return null;
        }

        final String interned = stringPool.get(theString);
        if ( null == interned ) {
            stringPool.put(theString, theString);
            return theString;
        }

        return interned;
    }

    // -----------within class assertion methods ---------------------------
    
    protected static void assertNotNull(final Object value) throws ValueConversionException {
        if ( null == value ) {
            throw new ValueConversionException(XQEMessageKeys.DAT_NullValueNotAllowed);
        }
    }

    protected static void assertValueDataType(final Value theValue, final IDataType expectedType) throws ValueConversionException {
        final IDataType theValueType = theValue.getDataType();
        if ( !theValueType.equals(expectedType) ) {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, theValueType.toString(), theValue.toString(), expectedType.toString());
        }
    }
}
