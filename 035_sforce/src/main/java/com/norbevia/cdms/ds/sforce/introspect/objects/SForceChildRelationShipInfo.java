package com.norbevia.cdms.ds.sforce.introspect.objects;

/**
 * A child relationship of an object: the child object, its field that refers back to the parent
 * and the relationship name.
 */
public class SForceChildRelationShipInfo {
    private final String childSobject;
    private final boolean deprecatedAndHidden;
    private final String field;
    private final String relationShipName;

    /**
     * Immutable holder. Values are stored as given and nothing is checked.
     */
    public SForceChildRelationShipInfo(String childSobject, boolean deprecatedAndHidden, String field,
            String relationShipName) {
        this.childSobject = childSobject;
        this.deprecatedAndHidden = deprecatedAndHidden;
        this.field = field;
        this.relationShipName = relationShipName;
    }

    public String getChildSobject() {
        return childSobject;
    }

    public boolean isDeprecatedAndHidden() {
        return deprecatedAndHidden;
    }

    public String getField() {
        return field;
    }

    public String getRelationShipName() {
        return relationShipName;
    }
}
