/*
 * Represents a TM1 property attached to a dimension, hierarchy or level, with a role fixed at
 * construction. populate fills the name, caption, description and data type from one row of an
 * attribute rowset. The parent passed to the constructor decides which of getDimension,
 * getHierarchy and getLevel return non-null. Custom properties get an MDDS unique name built from
 * the owning dimension and the name; other roles reuse the provider unique name, which populate
 * sets equal to the name.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata;
import com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata.TM1Metadata;

import com.ibm.cognos.aurora.api.query.provider.dim.EPropertyRole;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.ITM1Field;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.ITM1RowsetView;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TraceObject;
import com.ibm.norbevia.tm1.FieldType;
import com.ibm.norbevia.tm1.TM1Exception;

public final class TM1Attribute
        extends
            TM1Metadata
{
    /**
     * Columns read from the attribute rowset. Every constant uses the no-argument constructor, so
     * its field name is the constant's own name, such as DATA_TYPE.
     */
    public static enum TM1AttributeFields implements ITM1Field
    {
        CUBE_NAME,
        DIMENSION_UNIQUE_NAME,
        PROPERTY_TYPE,
        PROPERTY_NAME,
        PROPERTY_CAPTION,
        DATA_TYPE,
        DESCRIPTION;
        
        private final String mFieldName;
        
        private TM1AttributeFields()
        {
            mFieldName = name();
        }
        
        private TM1AttributeFields(String fieldName)
        {
            mFieldName = fieldName;
        }
        
        @Override
        public String getFieldName()
        {
            return mFieldName;
        }
    }
    
    
    /**
     * Fixed per instance; it decides how getUniqueName builds the name.
     */
    private final EPropertyRole mRole;
    
    private FieldType mDataType;
    private String mDescription;
    
    public TM1Attribute(TM1Dimension dimension, EPropertyRole role)
    {
        super(dimension);
        mRole = role;
    }

    public TM1Attribute(TM1Hierarchy hierarchy, EPropertyRole role)
    {
        super(hierarchy);
        mRole = role;
    }

    public TM1Attribute(TM1Level level, EPropertyRole role)
    {
        super(level);
        mRole = role;
    }

    @Override
    public TM1MetadataType getType()
    {
        return TM1MetadataType.ATTRIBUTE;
    }

    @Override
    public String getUniqueName()
    {
        // The unique name is computed once and cached. A null result is not remembered, so a call
        // made before populate is recomputed on a later call.
        if (null == mUniqueName)
        {
            // For a custom property the name is scoped by the owning dimension even when the
            // parent is a hierarchy or level, because getDimension walks up to it.
            if (EPropertyRole.CUSTOM_PROPERTY == mRole)
            {
                // TODO : Hierarchy, level ??
                mUniqueName = TM1Utils.createMDDSPUN(getDimension(), getName());
            }
            else
            {
                mUniqueName = mProviderUniqueName;
            }
        }

        return mUniqueName;
    }
    
    public boolean isDimensionAttribute()
    {
        return (TM1MetadataType.DIMENSION == getParent().getType());
    }

    public boolean isHierarchyAttribute()
    {
        return (TM1MetadataType.HIERARCHY == getParent().getType());
    }

    public boolean isLevelAttribute()
    {
        return (TM1MetadataType.LEVEL == getParent().getType());
    }

    /**
     * An attribute counts as an alias only when its description is exactly the lowercase word
     * alias; a null description gives false.
     */
    public boolean isAlias()
    {
        return "alias".equals(mDescription);
    }
    
    /**
     * Walks up from the parent: a level goes through its hierarchy, and a hierarchy goes to its
     * dimension; any other parent type gives null.
     */
    public TM1Dimension getDimension()
    {
        switch (getParent().getType())
        {
            case DIMENSION:
                {
                    return (TM1Dimension)getParent();
                }
                
            case HIERARCHY:
                {
                    return ((TM1Hierarchy)getParent()).getDimension();
                }
                
            case LEVEL:
                {
                    return ((TM1Level)getParent()).getHierarchy().getDimension();
                }
                
            default:
                return null;
        }
    }

    /**
     * Dimension-level attributes have no hierarchy, so this returns null for them.
     */
    public TM1Hierarchy getHierarchy()
    {
        switch (getParent().getType())
        {
            case HIERARCHY:
                {
                    return (TM1Hierarchy)getParent();
                }
                
            case LEVEL:
                {
                    return ((TM1Level)getParent()).getHierarchy();
                }
                
            default:
                return null;
        }
    }

    public TM1Level getLevel()
    {
        switch (getParent().getType())
        {
            case LEVEL:
                {
                    return (TM1Level)getParent();
                }
            
            default:
                return null;
        }
    }

    public FieldType getDataType()
    {
        return mDataType;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public EPropertyRole getRoleType()
    {
        return mRole;
    }

    public void populate(ITM1RowsetView<TM1Attribute.TM1AttributeFields> view)
            throws TM1Exception
    {
        // The name is read first so it can be quoted in the error raised below for an unsupported
        // data type.
        mName = view.getStringField(TM1AttributeFields.PROPERTY_NAME);
        mProviderUniqueName = mName;
        mProviderCaption = view.getStringField(TM1AttributeFields.PROPERTY_CAPTION);
        mDescription = view.getStringField(TM1AttributeFields.DESCRIPTION);
        
        int dataTypeNum = (int)view.getIntegerField(TM1AttributeFields.DATA_TYPE);
        // Only the two codes labelled String and Double are accepted. Any other code aborts
        // populate with an unchecked QLSRuntimeException carrying the code and the property name,
        // after the name, caption and description have already been set.
        switch (dataTypeNum)
        {
            case 129: // String
                {
                    mDataType = FieldType.String;
                    break;
                }
                
            case 5: // Double
                {
                    mDataType = FieldType.Double;
                    break;
                }
                
            default:
                {
                    throw new QLSRuntimeException(
                            TM1MessageKeys.MET_UnexpectedAttributeType,
                            dataTypeNum,
                            mName);                    
                }
        }
    }
    
    @Override
    public TraceObject toTraceObject()
    {
        TraceObject trace = new TraceObject("TM1Attribute");
        trace.setAttribute("name", getName());
        trace.setAttribute("caption", getCaption());
        trace.setAttribute("dataType", getDataType());
        trace.setAttribute("description", getDescription());
        trace.setAttribute("role", getRoleType().name());

        return trace;
    }
}
