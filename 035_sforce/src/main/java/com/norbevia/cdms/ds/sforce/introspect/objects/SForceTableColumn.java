/*
 * An immutable holder filled only through the constructor. The getters return the stored values
 * unchanged, including the referenceTo array itself, so a caller that changes that array changes
 * what this column reports.
 */
package com.norbevia.cdms.ds.sforce.introspect.objects;

/**
 * A field of an object as describeSObject reports it; the data type is the name of the partner
 * API field type.
 */
public class SForceTableColumn {
    private final String name;
    private final String dataType;
    private final boolean nillable;
    private final boolean idLookup;
    private final String[] referenceTo;
    private final String relationshipName;
    /**
     * Stored as passed, with no check against dataType. Which of length, scale, precision and
     * digits carries meaning depends on that type.
     */
    private final int length;
    private final int scale;
    private final int precision;
    private final int digits;

    /**
     * Arguments are positional. The four ints come last, in the order length, scale, precision,
     * digits, so swapping two of them still compiles and goes unnoticed.
     */
    public SForceTableColumn(String name, String dataType, boolean nillable, boolean idLookup,
            String[] referenceTo, String relationshipName, int length, int scale, int precision, int digits) {
        this.name = name;
        this.dataType = dataType;
        this.nillable = nillable;
        this.idLookup = idLookup;
        this.referenceTo = referenceTo;
        this.relationshipName = relationshipName;
        this.length = length;
        this.scale = scale;
        this.precision = precision;
        this.digits = digits;
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public boolean isNillable() {
        return nillable;
    }

    public boolean isIdLookup() {
        return idLookup;
    }

    public String[] getReferenceTo() {
        return referenceTo;
    }

    public String getRelationshipName() {
        return relationshipName;
    }

    public int getLength() {
        return length;
    }

    public int getScale() {
        return scale;
    }

    public int getPrecision() {
        return precision;
    }

    public int getDigits() {
        return digits;
    }
}
