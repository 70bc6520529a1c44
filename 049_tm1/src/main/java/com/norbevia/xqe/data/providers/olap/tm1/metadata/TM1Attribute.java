/*
 * Models one attribute attached to a dimension, hierarchy or level of a TM1 cube, with a role, a
 * data type and a description. Regular attributes are filled from a metadata rowset by populate.
 * The two static factories instead build a synthetic string MEMBER_KEY business key for a
 * hierarchy or a level. The parent's metadata type drives the getDimension, getHierarchy and
 * getLevel navigation, and the unique name is derived lazily on the first request.
 */
package com.norbevia.xqe.data.providers.olap.tm1.metadata;

import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1Field;
import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1RowsetView;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.ibm.norbevia.tm1.FieldType;
import com.ibm.norbevia.tm1.TM1Exception;

import java.io.PrintWriter;

/**
 * TM1Attribute.
 * An attribute belonging to a dimension, hierarchy or level.
 */
public final class TM1Attribute extends TM1Metadata {
    /**
     * Fixed at construction; it decides how getUniqueName derives the unique name.
     */
    private final RoleTypeEnum mRole;
    /**
     * Stays null until populate or a factory sets it.
     */
    private FieldType mDataType;
    private String mDescription;

    /**
     * Creates virtual "MEMBER_KEY" attribute for the hierarchy.
     * 
     * @param hierarchy the metadata object to which this attribute will belong.
     * @param dashNamePostfix postfix appended to the caption.
     * @return the new object.
     */
    public static TM1Attribute createHierarchyBusinessKey(TM1Hierarchy hierarchy, String dashNamePostfix) {
        // The caption joins the hierarchy name and the postfix with a space, so Region with "Key"
        // gives "Region Key". The name and the provider unique name are both the same fixed text.
        TM1Attribute attribute = new TM1Attribute(hierarchy, RoleTypeEnum.BUSINESS_KEY);
        attribute.mProviderCaption = hierarchy.getName() + " " + dashNamePostfix; //$NON-NLS-1$
        attribute.mName = "MEMBER_KEY"; //$NON-NLS-1$
        attribute.mProviderUniqueName = "MEMBER_KEY"; //$NON-NLS-1$
        attribute.mDescription = "";//$NON-NLS-1$
        attribute.mDataType = FieldType.String;
        return attribute;
    }
    
    /**
     * Creates virtual "MEMBER_KEY" business key for the level.
     * 
     * @param level the metadata object to which this attribute will belong.
     * @param dashNamePostfix postfix appended to the caption.
     * @return the new object.
     */    
    public static TM1Attribute createLevelBusinessKey(TM1Level level, String dashNamePostfix) {
        // Identical to the hierarchy factory, except that the level's name starts the caption.
        TM1Attribute attribute = new TM1Attribute(level, RoleTypeEnum.BUSINESS_KEY);
        attribute.mProviderCaption = level.getName() + " "  + dashNamePostfix; //$NON-NLS-1$
        attribute.mName = "MEMBER_KEY"; //$NON-NLS-1$
        attribute.mProviderUniqueName = "MEMBER_KEY"; //$NON-NLS-1$
        attribute.mDescription = ""; //$NON-NLS-1$
        attribute.mDataType = FieldType.String;
        return attribute;
    }
    
    public TM1Attribute(TM1Dimension dimension, RoleTypeEnum role) {
        super(dimension);
        mRole = role;
    }    
    
    public TM1Attribute(TM1Hierarchy hierarchy, RoleTypeEnum role) {
        super(hierarchy);
        mRole = role;
    }
    
    public TM1Attribute(TM1Level level, RoleTypeEnum role) {
        super(level);
        mRole = role;
    }

    @Override public TM1MetadataType getType() {
        return TM1MetadataType.ATTRIBUTE;
    }
    
    /**
     * Computed once and then cached. Custom-property attributes get a name built from their
     * dimension and their name, while every other role reuses the provider unique name. Call this
     * only after populate or a factory has set the names, because later changes are not picked up.
     */
    @Override public String getUniqueName() {
        if (null == mUniqueName) {
            if (RoleTypeEnum.MEMBER_CUSTOM_PROPERTY == mRole) {
                mUniqueName = TM1Utils.createMDDSPUN(getDimension(), getName());
            } else {
                mUniqueName = mProviderUniqueName;
            }
        }
        return mUniqueName;
    }
    
    public boolean isDimensionAttribute() {
        return TM1MetadataType.DIMENSION == getParent().getType();
    }
    
    public boolean isHierarchyAttribute() {
        return TM1MetadataType.HIERARCHY == getParent().getType();
    }
    
    public boolean isLevelAttribute() {
        return TM1MetadataType.LEVEL == getParent().getType();
    }
    
    /** 
     * @return true if this attribute is an alias attribute based on its description
     */
    public boolean isAlias() {
        // An exact, case-sensitive match. A null description yields false because equals is called
        // on the literal.
        return "alias".equals(mDescription); //$NON-NLS-1$
    }
    
    public TM1Dimension getDimension() {
        // Walks up from the parent, and a level reaches its dimension through its hierarchy. Any
        // other parent type gives null.
        switch (getParent().getType()) {
        case DIMENSION: return (TM1Dimension)getParent();
        case HIERARCHY: return ((TM1Hierarchy)getParent()).getDimension();
        case LEVEL: return ((TM1Level)getParent()).getHierarchy().getDimension();
        default: return null;
        }
    }
    
    /**
     * A dimension attribute has no hierarchy, so null is returned for it.
     */
    public TM1Hierarchy getHierarchy() {
        switch (getParent().getType()) {
        case HIERARCHY: return (TM1Hierarchy)getParent();
        case LEVEL: return ((TM1Level)getParent()).getHierarchy();
        default: return null;
        }
    }
    
    public TM1Level getLevel() {
        switch (getParent().getType()) {
        case LEVEL: return (TM1Level)getParent();
        default: return null;
        }
    }
    
    public FieldType getDataType() {
        return mDataType;
    }
    
    public String getDescription() {
        return mDescription;
    }

    public RoleTypeEnum getRoleType() {
        return mRole;
    }

    /**
     * The property name also serves as the provider unique name. Only data type codes 5 and 129
     * are accepted, mapped to Double and String. Any other code throws, after the name, caption
     * and description have already been set.
     */
    public void populate(ITM1RowsetView<TM1AttributeFields> view) throws TM1Exception {
        mName = view.getStringField(TM1AttributeFields.PROPERTY_NAME);
        mProviderUniqueName = mName;
        mProviderCaption = view.getStringField(TM1AttributeFields.PROPERTY_CAPTION);
        mDescription = view.getStringField(TM1AttributeFields.DESCRIPTION);
        int dataTypeNum = (int)view.getIntegerField(TM1AttributeFields.DATA_TYPE);
        switch (dataTypeNum) {
        case 5:
            mDataType = FieldType.Double;
            break;
        case 129:
            mDataType = FieldType.String;
            break;
        default:
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                "Unexpected attribute data type: " + dataTypeNum); // $NON-NLS-1$
        }
    }
    
    @Override
    public void dump(PrintWriter writer, int indent) {
        printHeader(writer, indent, "TM1Attribute"); //$NON-NLS-1$
        printField(writer, indent, "name",        getName()); //$NON-NLS-1$
        printField(writer, indent, "caption",   getCaption()); //$NON-NLS-1$
        printField(writer, indent, "dataType",    getDataType().toString()); //$NON-NLS-1$
        printField(writer, indent, "description", getDescription()); //$NON-NLS-1$
        printField(writer, indent, "role",        getRoleType().toRoleValue()); //$NON-NLS-1$
    }
    
    /**
     * Column names read from the attribute metadata rowset. Every constant uses the no-argument
     * constructor, so each column name equals the constant's name; for example, DATA_TYPE reads
     * the "DATA_TYPE" column.
     */
    public enum TM1AttributeFields implements ITM1Field {
        CUBE_NAME, 
        DIMENSION_UNIQUE_NAME, 
        PROPERTY_TYPE, 
        PROPERTY_NAME, 
        PROPERTY_CAPTION, 
        DATA_TYPE,
        DESCRIPTION;
        
        private final String mFieldName;
        
        TM1AttributeFields() {
            mFieldName = name();
        }
        
        TM1AttributeFields(String fieldName) {
            mFieldName = fieldName;
        }
        
        @Override
        public String getFieldName() {
            return mFieldName;
        }
    }
}
