/*
 * Models one attribute of a TM1 dimension, hierarchy or level as a metadata node, whose parent
 * fixes its place in the tree. Attributes read from the server go through populate, which takes
 * the name and type from the JSON and picks a numeric or string data type. The two static
 * factories instead build a synthetic MEMBER_KEY business key, with captions taken from the
 * parent's captions. getUniqueName computes its result on first use and caches it, so the name
 * fields must be set before it is called; getDimension, getHierarchy and getLevel climb from the
 * parent according to its metadata type.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

public class TM1Attribute extends TM1RESTMetadata {
	private final static String SPACE = " ";
	private final static String NAME = " - Name";
	/**
	 * Only this exact, case-sensitive Type value makes populate choose the numeric data type; any
	 * other value, including null, gives a string type.
	 */
	private final static String NUMERIC_ATTRIBUTE_TYPE = "Numeric";
	public final static String ALIAS = "Alias";
	
    /**
     * Fixed at construction; getUniqueName uses it to decide whether the name must be qualified by
     * the dimension's unique name.
     */
    private final RoleTypeEnum mRole;

    private String  mDescription;
    private String  mType;
    private IDataType mDataType;
    
    public TM1Attribute(TM1Dimension parent, RoleTypeEnum role) {
        super(parent);
        mRole = role;
        // String is the default type until populate or a factory sets one.
        mDataType = DataTypeFactory.getStringType();
    }

    public TM1Attribute(TM1Hierarchy parent, RoleTypeEnum role) {
        super(parent);
        mRole = role;
        mDataType = DataTypeFactory.getStringType();
    }
    
    public TM1Attribute(TM1Level parent, RoleTypeEnum role) {
        super(parent);
        mRole = role;
        mDataType = DataTypeFactory.getStringType();
    }
    
    /**
     * Builds the default caption and one localized caption per extra locale tag: the parent's
     * localized caption, a space, then the localized dash-name message. When the localized caption
     * is null or empty, the parent's plain caption is used instead. For a parent captioned Region
     * the caption is Region, a space, then that message text. A tag equal to the default locale's
     * toString form is skipped, because its entry was already created with the LocalizedString.
     */
    private void setCaptions(Locale defaultLocale, List<String> localeTags) {
    	String parentCaption = getParent().getLocalizedCaption().toString(defaultLocale);
		if (null == parentCaption || parentCaption.isEmpty())
		{
			parentCaption = getParent().getCaption();
		}    	
		mCaption = parentCaption + SPACE + XQEMessages.getMessage(TM1RESTMessageKeys.STR_DASH_NAME, defaultLocale);
		mLocalizedCaption = new LocalizedString(defaultLocale, mCaption);
		
		for (String localeName : localeTags) {
			if (localeName.equals(defaultLocale.toString()))
			{
				continue;
			}
			// The tag is passed to the Locale constructor as a language, and both the parent
			// caption lookup and the message lookup use that locale.
			Locale currentLocale = new Locale(localeName);
			parentCaption = getParent().getLocalizedCaption().toString(currentLocale);
			if (null == parentCaption || parentCaption.isEmpty())
			{
				parentCaption = getParent().getCaption();
			}
			String localizedCaption = parentCaption + SPACE + XQEMessages.getMessage(TM1RESTMessageKeys.STR_DASH_NAME, currentLocale);
			mLocalizedCaption.put(localeName, localizedCaption);
		}
    }
    
    public static TM1Attribute createHierarchyBusinessKey(TM1Hierarchy hierarchy, Locale defaultLocale, List<String> localeTags) {
        TM1Attribute attribute = new TM1Attribute(hierarchy, RoleTypeEnum.BUSINESS_KEY);
        // The provider caption is the hierarchy name plus the suffix, so hierarchy Region gives
        // Region - Name.
        attribute.mProviderCaption = hierarchy.getName() + NAME;
        // This fixed name also makes getUniqueName keep the provider unique name, whatever the
        // role.
        attribute.mName = "MEMBER_KEY";
        attribute.mProviderUniqueName = attribute.mName;
        attribute.mDescription = "";
        attribute.mDataType = DataTypeFactory.getStringType();
        attribute.setCaptions(defaultLocale, localeTags);
        return attribute;
    }

    /**
     * Same as the hierarchy factory but parented by a level, so isLevelAttribute is true and
     * getHierarchy and getDimension go through the level.
     */
    public static TM1Attribute createLevelBusinessKey(TM1Level level, Locale defaultLocale, List<String> localeTags) {
        TM1Attribute attribute = new TM1Attribute(level, RoleTypeEnum.BUSINESS_KEY);
        attribute.mProviderCaption = level.getName() + NAME;
        attribute.mName = "MEMBER_KEY";
        attribute.mProviderUniqueName = attribute.mName;
        attribute.mDescription = "";
        attribute.mDataType = DataTypeFactory.getStringType();
        attribute.setCaptions(defaultLocale, localeTags);
        return attribute;
    }
    
    @Override
    public TM1RESTMetadataType getType() {
        return TM1RESTMetadataType.ATTRIBUTE;
    }
    
    @Override
    public String getUniqueName() {
        // Computed once and cached; changes to mProviderUniqueName after the first call are not
        // picked up.
        if (null == mUniqueName) {
            // Every role except member custom property keeps the provider unique name, and so does
            // the MEMBER_KEY attribute whatever its role.
            if (RoleTypeEnum.MEMBER_CUSTOM_PROPERTY != mRole
                    || "MEMBER_KEY".equals(mProviderUniqueName)) {
                mUniqueName = mProviderUniqueName;
            } else {
                // member properties are qualified by the dimension unique name
                StringBuilder buf = new StringBuilder(getDimension().getUniqueName());
                // For dimension unique name [Region] and attribute Size, the result is [Region], a
                // dot, then the name part that UniqueNameGenerator builds from Size.
                buf.append('.').append(UniqueNameGenerator.createSingleNamePart(getName()));
                mUniqueName = buf.toString();
            }
        }
        return mUniqueName;
    }
    
    @Override
    public void dump(PrintWriter writer, int indent) {
        printHeader(writer, indent, "TM1Attribute");
        printField(writer, indent, "name", getName());
        printField(writer, indent, "caption", getCaption());
        printField(writer, indent, "dataType", getDataType().toString());
        printField(writer, indent, "description", getDescription());
        printField(writer, indent, "role", getRoleType().toRoleValue());
    }

    public boolean isDimensionAttribute() {
        return TM1RESTMetadataType.DIMENSION == getParent().getType();
    }
    
    public boolean isHierarchyAttribute() {
        return TM1RESTMetadataType.HIERARCHY == getParent().getType();
    }

    public boolean isLevelAttribute() {
    	return TM1RESTMetadataType.LEVEL == getParent().getType();
    }
    
    public boolean isAlias()
    {
    	// mType is set only by populate, so business keys built by the factories are never
    	// aliases.
    	return ALIAS.equals(mType);
    }
    
    public TM1Dimension getDimension() {
        // Resolves the owning dimension by climbing from the parent: directly, through the
        // hierarchy, or through the level's hierarchy; any other parent type gives null.
        switch (getParent().getType()) {
            case DIMENSION:
                return (TM1Dimension)getParent();
            case HIERARCHY:
                return ((TM1Hierarchy)getParent()).getDimension();
            case LEVEL:
            	return ((TM1Level)getParent()).getHierarchy().getDimension();
            default:
                return null;
        }
    }
    
    public TM1Hierarchy getHierarchy() {
        switch (getParent().getType()) {
            case HIERARCHY:
                return (TM1Hierarchy)getParent();
            case LEVEL:
            	return ((TM1Level)getParent()).getHierarchy();
            default:
                return null;
        }
    }
    
    public TM1Level getLevel() {
    	if (TM1RESTMetadataType.LEVEL == getParent().getType()) {
    		return (TM1Level)getParent();
    	}
    	
        return null;
    }
    
    public RoleTypeEnum getRoleType() {
        return mRole;
    }

    public String getDescription() {
        return mDescription;
    }
    
    public String getAttributeType() {
        return mType;
    }
    
    public IDataType getDataType() {
        return mDataType;
    }

    /**
     * Reads Name and Type from the server's attribute object, and the name also serves as provider
     * unique name and provider caption. Type Numeric gives a numeric data type. Type Alias makes
     * isAlias true and sets the description to alias. Any other type leaves a string type and an
     * empty description.
     */
    public void populate(IJsonObject attrObj) {
        mName = attrObj.getStringValue("Name");
        mProviderUniqueName = mName;
        mProviderCaption = mName;
        mType = attrObj.getStringValue("Type");
        if (NUMERIC_ATTRIBUTE_TYPE.equals(mType)) {
        	mDataType = DataTypeFactory.getNumericType();
        } else {
        	mDataType = DataTypeFactory.getStringType();
        }
        if (isAlias()) {
            mDescription = "alias";
        } else {
            mDescription = "";
        }
    }
}
