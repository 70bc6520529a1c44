package com.norbevia.cdms.ds.sforce.introspect.objects;

/**
 * The description of one object: its fields and its child relationships (null when the describe
 * result had none).
 */
public class SForceTableInfo {
    private final String name;
    private final SForceTableColumn[] fields;
    private final SForceChildRelationShipInfo[] childRelationships;

    /**
     * The arrays are kept by reference, not copied. childRelationships may be null.
     */
    public SForceTableInfo(String name, SForceTableColumn[] fields, SForceChildRelationShipInfo[] childRelationships) {
        this.name = name;
        this.fields = fields;
        this.childRelationships = childRelationships;
    }

    public String getName() {
        return name;
    }

    public SForceTableColumn[] getFields() {
        return fields;
    }

    public SForceChildRelationShipInfo[] getChildRelationships() {
        return childRelationships;
    }
}
