/*
 * One hierarchy member loaded from a JSON member object. populate fills the name, caption,
 * description, parent link, child count, element type and a map of requested dimension properties.
 * Properties named by TM1MemberProperty are computed from the member's own parent data, and other
 * properties are read from its Attributes object according to the dimension attribute's data type,
 * with null-state values standing in for missing data. The level number is taken from the owning
 * level at construction, and children are linked afterwards through addChild.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata;

import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.ITM1Property;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.LongValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.util.LocalizedString;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TM1Member extends TM1RESTMetadata
{
    public TM1Member(TM1Level level)
    {
        super(level);
        
        // Read once here; populate derives the parent level number from it.
        mLevelNumber = level.getLevelNumber();
    }

    public TM1Dimension getDimension()
    {
        return  getLevel().getHierarchy().getDimension();
    }

    @Override
    public TM1RESTMetadataType getType()
    {
        return TM1RESTMetadataType.MEMBER;
    }
    
    public enum TM1MemberProperty implements ITM1Property {
        /**
         * Each constant uses its own enum name as the property name, and that name is what
         * dimension property lists must contain to select it.
         */
        PARENT_UNIQUE_NAME(DataTypeFactory.getStringType()),
        PARENT_LEVEL(DataTypeFactory.getNumericType());
        ;

        TM1MemberProperty ()
        {
            mPropertyName = name();
            // A constant declared without arguments would take the any type.
            mDataType = DataTypeFactory.getAnyType();
        }
        
        TM1MemberProperty (String propertyName, IDataType dataType)
        {
            mPropertyName = propertyName;
            mDataType = dataType;
        }

        TM1MemberProperty (IDataType dataType)
        {
            mPropertyName = name();
            mDataType = dataType;
        }

        @Override
        public String getPropertyName()
        {
            return mPropertyName;
        }
        
        @Override
        public IDataType getDataType()
        {
            return mDataType;
        }
        
        // Instance data
        private final String    mPropertyName;
        private final IDataType mDataType;
    }

    public final String getDataType()
    {
        return  mDataType;
    }

    @Override
    public String getUniqueName()
    {
        // Null until populate sets it from the provider unique name.
        return mUniqueName;
    }
    
    public long getChildrenCardinality()
    {
        return mChildrenCardinality;
    }
    
    public long getLevelNumber()
    {
        return mLevelNumber;
    }
    
    public long getOrdinal()
    {
        return mOrdinal;
    }

    public String getDescription()
    {
        return mDescription;
    }
    
    public String getParentMUN()
    {
        return mParentMUN;
    }
    
    public long getParentLevelNumber()
    {
        return mParentLevelNumber;
    }

    public TM1Level getLevel()
    {
        return (TM1Level)getParent();
    }
    
    public String getMemberType()
    {
        return mType;
    }
    
    public void populate(IJsonObject memberObj, String[] dimProperties, Locale defaultLocale)
    {
        mName = memberObj.getStringValue("Name");
        IJsonObject jsonAttributes = memberObj.getJsonObject("Attributes");
        // The caption falls back to the name when Attributes is absent or its Caption is null or
        // empty; the description falls back the same way.
        if (null == jsonAttributes)
        {
            mCaption = mName;
        }
        else
        {
            mCaption = jsonAttributes.getStringValue("Caption");
            if (mCaption == null || mCaption.isEmpty()) {
                mCaption = mName;
            }
            mDescription = jsonAttributes.getStringValue("DESCRIPTION");
        }
        if (mDescription == null || mDescription.isEmpty()) {
            mDescription = mName;
        }
 
        mProviderCaption = mCaption;
        mProviderUniqueName = memberObj.getStringValue("UniqueName");
        mUniqueName = mProviderUniqueName;
        mType = memberObj.getStringValue("Type");
        mOrdinal = memberObj.getLongValue("Ordinal");
        // Always one less than the member's level, even for a root; a member at level 0 reports
        // -1.
        mParentLevelNumber = mLevelNumber - 1;
        
        IJsonObject jsonParent = memberObj.getJsonObject("Parent");
        // mParentMUN stays null for a member without a Parent object, and PARENT_UNIQUE_NAME then
        // yields a null-state value.
        if (jsonParent != null) {
            mParentMUN = jsonParent.getStringValue("UniqueName");
        }
        
        // A missing child count becomes 0, which keeps putMemberWithChildren from registering the
        // member.
        Long childrenCardinality = memberObj.getLongValue("Children@odata.count");
        if (childrenCardinality != null)
        {
        	mChildrenCardinality = childrenCardinality;
        }
        else
        {
        	mChildrenCardinality = 0;
        }
        setLocalizedCaption(memberObj, defaultLocale);
        if (null == mLocalizedCaption)
            mLocalizedCaption = new LocalizedString(defaultLocale, mCaption);

        // Default properties always get an entry. Any other property gets one only if the
        // dimension defines that attribute and the member has an Attributes object, so its key may
        // be absent from the map.
        if (null != dimProperties)
        {
            for (String dimProperty : dimProperties)
            {
                if (TM1RESTMetadataLoader.isDefaultProperty(dimProperty))
                {
                    mDynamicFields.put(dimProperty,  getDefaultPropertyValue(dimProperty));
                }
                else
                {
                    TM1Attribute attribute = getDimension().findAttribute(dimProperty);
                    if (attribute != null &&  jsonAttributes != null)
                    {
                        mDynamicFields.put(dimProperty, getAttributeValue(attribute, jsonAttributes));
                    }
                }
            }
        }
        
        IJsonObject jsonElement = memberObj.getJsonObject("Element");
        if (null != jsonElement)
        {
            // The data type stays null when the member has no Element object.
            mDataType = jsonElement.getStringValue("Type");
        }
    }
    
    private Value getDefaultPropertyValue(String dimProperty)
    {
        Value result;
        // valueOf throws IllegalArgumentException for a name that is not one of the enum's
        // constants. For example, PARENT_LEVEL on a level 2 member yields a LongValue of 1.
        TM1MemberProperty property = TM1MemberProperty.valueOf(dimProperty);
        switch (property)
        {
            case PARENT_UNIQUE_NAME:
                StringValue svalue = DataValueFactory.createStringValue();
                svalue.set(mParentMUN);
                if (null == mParentMUN)
                {
                    // The string value carries the null parent name and is also flagged NULL, so
                    // consumers can tell a root apart from an empty name.
                    svalue.setState(ValueState.NULL);
                }
                result = svalue;
                break;
            case PARENT_LEVEL:
                LongValue lvalue = DataValueFactory.createLongValue();
                // PARENT_LEVEL reports mParentLevelNumber.
                lvalue.set(mParentLevelNumber);
                result = lvalue;
                break;
            default:
                NullValue nvalue = DataValueFactory.createNullValue(); 
                nvalue.setState(ValueState.NULL);
                result = nvalue;
                break;
        }
        return result;
    }
    
    private Object getAttributeValue(TM1Attribute attribute, IJsonObject jsonAttributes)
    {
        Object value = null;
        // Types are compared by reference, so the attribute must hold the same type instance that
        // DataTypeFactory returns. String attributes come back as a raw String, not a Value
        // wrapper.
        if (attribute.getDataType() == DataTypeFactory.getStringType())
        {
            value = jsonAttributes.getStringValue(attribute.getName());
        }
        else if (attribute.getDataType() == DataTypeFactory.getNumericType())
        {
            // Numeric JSON values are wrapped as LongValue or DoubleValue according to their boxed
            // class; any other object type is returned as is.
            Object ovalue = jsonAttributes.getObject(attribute.getName());
            if (ovalue != null) {
                if (ovalue instanceof Long) {
                    LongValue longValue = DataValueFactory.createLongValue();
                    longValue.set(ovalue);
                    value = longValue;
                }
                else if (ovalue instanceof Double) {
                    DoubleValue doubleValue = DataValueFactory.createDoubleValue();
                    doubleValue.set(ovalue);
                    value = doubleValue;
                }
                else {
                    value = ovalue;
                }
            }
        }
 
        if (null == value)
        {
            // A missing numeric value becomes a LongValue of 0 flagged NULL, so it keeps a numeric
            // type. A missing string, or an attribute of any other type, becomes a NullValue.
            if (attribute.getDataType() == DataTypeFactory.getNumericType())
            {
                LongValue lvalue = DataValueFactory.createLongValue();
                lvalue.set(0);
                lvalue.setState(ValueState.NULL);
                value = lvalue;
            }
            else
            {
                NullValue nvalue = DataValueFactory.createNullValue(); 
                nvalue.setState(ValueState.NULL);
                value = nvalue;
            }
        }
        return  value;
    }
    
    public Map<String, Object> getDynamicFields()
    {
        // Returns the live map, keyed by property name, with values that are either raw objects or
        // Value instances.
        return mDynamicFields;
    }

    public void addChild(TM1Member member) {
        mChildren.add(member);
    }

    public List<TM1Member> getChildren() {
        // Returns the live list in the order addChild was called.
        return mChildren;
    }    
    @Override
    public void dump(PrintWriter writer, int indent)
    {
        printHeader(writer, indent, "TM1Member");
        printField(writer, indent, "name", getName());
        printField(writer, indent, "uniqueName", getProviderUniqueName());
        printField(writer, indent, "caption", getCaption());
        printField(writer, indent, "description", getDescription());
        printField(writer, indent, "ordinal", Long.toString(getOrdinal()));
        printField(writer, indent, "parentMUN", getParentMUN());
        printField(writer, indent, "levelNumber", Long.toString(getLevelNumber()));
        printField(writer, indent, "parentLevelNumber", Long.toString(getParentLevelNumber()));
        printField(writer, indent, "childrenCardinality", Long.toString(getChildrenCardinality()));
    }
    
    // Instance data

    private long    mOrdinal;
    private long  mLevelNumber;
    private long    mChildrenCardinality;
    private String  mParentMUN;
    private long  mParentLevelNumber;
    private String  mDescription;
    private String  mType;
    private String  mDataType;

    /**
     * Filled only by populate; an entry is missing for a non-default property that had no
     * attribute or no Attributes object.
     */
    private Map<String, Object> mDynamicFields = new HashMap<String, Object>();
    private List<TM1Member> mChildren = new ArrayList<TM1Member>();
}
