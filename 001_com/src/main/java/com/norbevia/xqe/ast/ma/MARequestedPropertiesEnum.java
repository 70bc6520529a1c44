/*
 * Maps each requested member property to its property name. The first nine entries also carry an
 * upper-case unique name. valueOf(int) finds an entry by its position, so the declaration order is
 * part of the contract.
 */
package com.norbevia.xqe.ast.ma;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * 'requestedProperties' enum definition
 * 
 */
public enum MARequestedPropertiesEnum {

    //**********************************************
    //
    // !!!DO NOT REORDER ANYTHING IN THIS CLASS!!!
    //
    //**********************************************

    // Entries are looked up by ordinal in valueOf(int).
    
    DIMENSION_UNIQUE_NAME("dimensionUniqueName", "DIMENSION_UNIQUE_NAME"), //0
    HIERARCHY_UNIQUE_NAME("hierarchyUniqueName", "HIERARCHY_UNIQUE_NAME"), //1
    LEVEL_UNIQUE_NAME("levelUniqueName","LEVEL_UNIQUE_NAME"),
    MEMBER_UNIQUE_NAME("memberUniqueName","MEMBER_UNIQUE_NAME"),
    MEMBER_NAME("memberName", "MEMBER_NAME"),
    CAPTION("memberCaption", "MEMBER_CAPTION"),
    LEVEL_NUMBER("levelNumber", "LEVEL_NUMBER"),
    PARENT_UNIQUE_NAME("parentUniqueName", "PARENT_UNIQUE_NAME"),
    PARENT_LEVEL("parentLevel", "PARENT_LEVEL"),
    /**
     * From here on each entry passes a single name, so its unique name stays null.
     */
    NUMBER_OF_PARENTS("numberOfParents"),
    HAS_CHILDREN("hasChildren"),
    TYPE("type"),
    DESCRIPTION("description"),
    PPDS_CODE("PPDS_CODE"),
    ROLLUPTYPE("rollupType"),
    MEMBER("member"),
    IS_SUPPRESSED("Is_Suppressed"),
    IS_SAVED_HIERARCHY("IsSavedHierarchy"),
    BUSINESS_KEY("businessKey"),
    SUPPRESSED_PARENT_CODE("Suppressed_Parent_Code");
    
    
    private String propertyName;

    /**
     * Stays null for entries built with one argument; for example, TYPE returns null from
     * getPropertyUniqueName.
     */
    private String propertyUniqueName = null;

    MARequestedPropertiesEnum() {
        this("");
    }

    MARequestedPropertiesEnum(String pName, String pUniqueName) {
        this.propertyName = pName;
        this.propertyUniqueName = pUniqueName;
    }

    MARequestedPropertiesEnum(String pName) {
        this.propertyName = pName;
    }

    /**
     * Scans values() for a matching ordinal; for example, 1 returns HIERARCHY_UNIQUE_NAME and 5
     * returns CAPTION. With 20 entries, any number outside 0 to 19, including negatives, throws an
     * IllegalArgumentException. That exception wraps an XQERuntimeException carrying the
     * MA_InvalidOrdinal key and the number as text.
     */
    public static MARequestedPropertiesEnum valueOf(int ordinal) throws IllegalArgumentException {
        for (MARequestedPropertiesEnum e : values()) {
            if (e.ordinal() == ordinal) {
                return e;
            }
        }

        XQERuntimeException e = new XQERuntimeException(XQEMessageKeys.MA_InvalidOrdinal, Integer.toString(ordinal));
        throw new IllegalArgumentException(e);
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyUniqueName() {
        return propertyUniqueName;
    }
}
