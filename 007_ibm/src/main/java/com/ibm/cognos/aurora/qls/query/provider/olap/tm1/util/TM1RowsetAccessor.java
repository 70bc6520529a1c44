/*
 * Wraps a TM1 Rowset so callers can read columns either through constants of an enum that
 * implements ITM1Field or through a field name. The constructor reads the rowset's field list once
 * and builds two lookup tables: name to column position, and enum constant to position. Every
 * getter resolves a position through these tables and then calls the matching Rowset getter.
 * createQualifiedView builds an inner view whose names drop a leading qualifier part. The views
 * and the accessor share one Rowset, so next or reset on any of them moves the same cursor for
 * all.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util;

import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.ibm.norbevia.tm1.Field;
import com.ibm.norbevia.tm1.FieldType;
import com.ibm.norbevia.tm1.Rowset;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * This class enumerates a set of Rowset fields.
 */
public final class TM1RowsetAccessor<T extends Enum<T>> implements ITM1RowsetView<T>
{
    private static final String ERRMSG_FIELD_NOT_FOUND = "Field not found: ";
    /**
     * Keeps the enum class so that qualified views can build their own EnumMap and enumerate every
     * constant.
     */
    private final Class<T> mFieldType;
    private final Rowset mRowset;
    /**
     * Field metadata is read once at construction, and its array positions are the indices passed
     * to the Rowset getters.
     */
    private final Field [] mFields;
    /**
     * Holds only the constants whose field name is present in the rowset; constants that are
     * absent have no entry.
     */
    private final EnumMap<T, Long> mEnumToFieldIndex;
    /**
     * Keyed by each field's Name exactly as the rowset reports it.
     */
    private final Map<String, Long> mQualifiedNameToFieldIndex;

    protected TM1RowsetAccessor(Rowset rowset, Class<T> fieldType)
    throws TM1Exception
    {
        // Checked up front because each enum constant is later cast to ITM1Field. An enum lacking
        // that interface fails here with IllegalArgumentException rather than a ClassCastException
        // inside the loop.
        if (!ITM1Field.class.isAssignableFrom(fieldType))
            throw new IllegalArgumentException("Field type is not compatible: "
                    + fieldType.getName());

        mFieldType = fieldType;
        mRowset = rowset;
        mFields = rowset.getFields();
        mEnumToFieldIndex = new EnumMap<T, Long>(fieldType);
        mQualifiedNameToFieldIndex = new HashMap<String, Long>();
        // If two fields share a Name, the later position overwrites the earlier one; duplicates at
        // positions 0 and 3 resolve to 3.
        for (int pos=0; pos<mFields.length; pos++)
            mQualifiedNameToFieldIndex.put(mFields[pos].Name, (long) pos);
        
        // Constants whose name is not among the rowset fields are skipped. For those constants,
        // containsField returns false and getFieldIndex throws.
        for (T accessor : EnumSet.allOf(fieldType))
        {
            ITM1Field field = (ITM1Field)accessor;
            Long index = mQualifiedNameToFieldIndex.get(field.getFieldName());
            if (null != index)
                mEnumToFieldIndex.put(accessor, index);
        }
    }

    /**
     * Each call rescans every field name to build fresh tables. The returned view reads the same
     * Rowset cursor as this accessor.
     */
    public final ITM1RowsetView<T> createQualifiedView(String qualifier)
    {
        return new DimensionQualifiedView(qualifier);
    }
    
    @Override
    public long getRowCount()
    throws TM1Exception
    {
        return mRowset.getCount();
    }

    @Override
    public boolean next()
    throws TM1Exception
    {
        return mRowset.getNext();
    }

    @Override
    public void reset()
    throws TM1Exception
    {
        mRowset.reset();
    }

    @Override
    public boolean containsField(T field)
    {
        return mEnumToFieldIndex.containsKey(field);
    }
    
    @Override
    public boolean containsField(String tm1NativeName)
    throws TM1Exception
    {
        return mQualifiedNameToFieldIndex.containsKey(tm1NativeName);
    }

    @Override
    public long getFieldIndex(T field)
    {
        // A constant with no mapping throws IllegalArgumentException naming the field, rather than
        // returning a sentinel index.
        Long offset = mEnumToFieldIndex.get(field);
        if (null == offset)
            throw new IllegalArgumentException(
                    ERRMSG_FIELD_NOT_FOUND + ((ITM1Field) field).getFieldName());
        return offset.longValue();
    }
    
    @Override
    public long getFieldIndex(String tm1NativeName)
    {
        Long index = mQualifiedNameToFieldIndex.get(tm1NativeName);
        if (null != index) return index.longValue();
        
        throw new IllegalArgumentException(ERRMSG_FIELD_NOT_FOUND + tm1NativeName);
    }

    @Override
    public FieldType getFieldType(T field)
    throws TM1Exception
    {
        long index = getFieldIndex(field);
        FieldType type = mFields[(int) index].Type;
        // Field metadata may leave the type Unknown; only in that case is the rowset asked for the
        // column's type at that index.
        if (FieldType.Unknown == type) type = mRowset.getFieldType(index);
        return type;
    }
    
    @Override
    public FieldType getFieldType(String tm1NativeName)
    throws TM1Exception
    {
        long index = getFieldIndex(tm1NativeName);
        FieldType type = mFields[(int) index].Type;
        if (FieldType.Unknown == type) type = mRowset.getFieldType(index);
        return type;
    }
    
    @Override
    public String getQualifiedFieldName(T field)
    {
        return mFields[(int) getFieldIndex(field)].Name;
    }
    
    @Override
    public String getQualifiedFieldName(String tm1NativeName)
    {
        // Returns a string equal to its argument, because the keys are the rowset names
        // themselves. An unknown name throws instead.
        return mFields[(int) getFieldIndex(tm1NativeName)].Name;
    }
    
    @Override
    public String getStringField(T field)
    throws TM1Exception
    {
        // The long index goes straight to the Rowset getter; no type conversion or range check
        // happens here.
        return mRowset.getStringField(getFieldIndex(field));
    }
    
    @Override
    public String getStringField(String tm1NativeName)
    throws TM1Exception
    {
        return mRowset.getStringField(getFieldIndex(tm1NativeName));
    }
    
    @Override
    public boolean getBooleanField(T field)
    throws TM1Exception
    {
        return mRowset.getBooleanField(getFieldIndex(field));
    }
    
    @Override
    public boolean getBooleanField(String tm1NativeName)
    throws TM1Exception
    {
        return mRowset.getBooleanField(getFieldIndex(tm1NativeName));
    }
    
    @Override
    public double getDoubleField(T field)
    throws TM1Exception
    {
        return mRowset.getDoubleField(getFieldIndex(field));
    }
    
    @Override
    public double getDoubleField(String tm1NativeName)
    throws TM1Exception
    {
        return mRowset.getDoubleField(getFieldIndex(tm1NativeName));
    }
    
    @Override
    public long getIntegerField(T field)    
    throws TM1Exception
    {
        return mRowset.getIntegerField(getFieldIndex(field));
    }
    
    @Override
    public long getIntegerField(String tm1NativeName)
    throws TM1Exception
    {
        return mRowset.getIntegerField(getFieldIndex(tm1NativeName));
    }

    /**
     * Public entry point, since the class is final and its constructor is protected. F is taken
     * from the class object passed in.
     */
    public final static  <F extends Enum<F>> TM1RowsetAccessor<F> create(Rowset rowset, Class<F> fieldType)
    throws TM1Exception
    {
        return new TM1RowsetAccessor<F>(rowset, fieldType);
    }
    
    /**
     * Presents the fields whose names parse with the given qualifier as their first part, keyed by
     * their second part. It reuses the outer accessor's Rowset, field array and enum class.
     */
    private final class DimensionQualifiedView implements ITM1RowsetView<T>
    {
        private final String mDimensionName;
        /**
         * Shadows the outer map of the same name; inside this class it holds the view's own
         * qualifier-relative mapping.
         */
        private final EnumMap<T, Long> mEnumToFieldIndex;
        /**
         * Keyed by the second parsed part of a name, not by the full rowset name.
         */
        private final Map<String, Long> mNameToFieldIndex;

        DimensionQualifiedView(String dimensionName)
        {
            mDimensionName = dimensionName;
            mEnumToFieldIndex = new EnumMap<T, Long>(mFieldType);            
            mNameToFieldIndex = new HashMap<String, Long>();
            
            // Create mapping table to map non-qualified names into indices
            for (Map.Entry<String, Long> e : mQualifiedNameToFieldIndex.entrySet())
            {
                // A name that fails to parse is skipped and cannot be reached through this view.
                // If two fields under this qualifier share a second part, which one survives
                // depends on HashMap iteration order.
                try
	            {
	                // Find field names that belongs to the qualifier
	                String[] nameParts = UniqueNameParser.parse(e.getKey());
	                // Suppose a field's name parses to {"Sales","Name"} and the qualifier is
	                // "Sales": then "Name" maps to that field's position. One-part names and other
	                // qualifiers are skipped, parts beyond the second are ignored, and the
	                // qualifier comparison is case-sensitive.
	                if ((nameParts.length > 1) && nameParts[0].equals(mDimensionName))
	                    mNameToFieldIndex.put(nameParts[1], e.getValue());
	            }
                catch (UniqueNameParserException ex)
	            {
	                // Ignore malformed unique names
	            }
            }

            // Create mapping table to map enum item indices 
            for (T accessor : EnumSet.allOf(mFieldType))
            {
                ITM1Field field = (ITM1Field)accessor;
                // Here getFieldName is compared with the part after the qualifier, not with the
                // full rowset name.
                Long index = mNameToFieldIndex.get(field.getFieldName());
                if (null != index)
                    mEnumToFieldIndex.put(accessor, index);
            }
        }
        
        @Override
        public long getRowCount()
                throws TM1Exception
        {
            return mRowset.getCount();
        }

        @Override
        public boolean next()
                throws TM1Exception
        {
            // Advances the shared Rowset, so the parent accessor and every other view see the same
            // current row.
            return mRowset.getNext();
        }

        @Override
        public void reset()
                throws TM1Exception
        {
            mRowset.reset();
        }

        @Override
        public boolean containsField(T accessor)
        {
            return mEnumToFieldIndex.containsKey(accessor);
        }
        
        @Override
        public boolean containsField(String resultSetName)
                throws TM1Exception
        {
            return mNameToFieldIndex.containsKey(resultSetName);
        }

        @Override
        public long getFieldIndex(T accessor)
        {
            Long offset = mEnumToFieldIndex.get(accessor);
            if (null == offset)
                throw new IllegalArgumentException(
                        ERRMSG_FIELD_NOT_FOUND + ((ITM1Field) accessor).getFieldName());
            return offset.longValue();
        }
        
        @Override
        public long getFieldIndex(String qualifiedName)
        {
            // The key is the part after the qualifier. A full rowset name throws
            // IllegalArgumentException unless it happens to equal such a part.
            Long index = mNameToFieldIndex.get(qualifiedName);
            if (null != index) return index.longValue();
            
            throw new IllegalArgumentException(ERRMSG_FIELD_NOT_FOUND + qualifiedName);
        }
        
        @Override
        public FieldType getFieldType(T accessor)
        throws TM1Exception
        {
            long index = getFieldIndex(accessor);
            // Indices from this view point into the outer field array, so the Unknown-type
            // fallback works the same way as in the accessor.
            FieldType type = mFields[(int) index].Type;
            if (FieldType.Unknown == type) type = mRowset.getFieldType(index);
            return type;
        }
        
        @Override
        public FieldType getFieldType(String resultSetName)
        throws TM1Exception
        {
            long index = getFieldIndex(resultSetName);
            FieldType type = mFields[(int) index].Type;
            if (FieldType.Unknown == type) type = mRowset.getFieldType(index);
            return type;
        }
        
        @Override
        public String getQualifiedFieldName(T accessor)
        {
            return mFields[(int) getFieldIndex(accessor)].Name;
        }
        
        @Override
        public String getQualifiedFieldName(String resultSetName)
        {
            // Turns a short name back into the full rowset field name it was parsed from.
            return mFields[(int) getFieldIndex(resultSetName)].Name;
        }
        
        @Override
        public String getStringField(T accessor)
        throws TM1Exception
        {
            return mRowset.getStringField(getFieldIndex(accessor));
        }
        
        @Override
        public String getStringField(String resultSetName)
        throws TM1Exception
        {
            return mRowset.getStringField(getFieldIndex(resultSetName));
        }
        
        @Override
        public boolean getBooleanField(T accessor)
        throws TM1Exception
        {
            return mRowset.getBooleanField(getFieldIndex(accessor));
        }
        
        @Override
        public boolean getBooleanField(String resultSetName)
        throws TM1Exception
        {
            return mRowset.getBooleanField(getFieldIndex(resultSetName));
        }
        
        @Override
        public double getDoubleField(T accessor)
        throws TM1Exception
        {
            return mRowset.getDoubleField(getFieldIndex(accessor));
        }
        
        @Override
        public double getDoubleField(String resultSetName)
        throws TM1Exception
        {
            return mRowset.getDoubleField(getFieldIndex(resultSetName));
        }
        
        @Override
        public long getIntegerField(T accessor)    
        throws TM1Exception
        {
            return mRowset.getIntegerField(getFieldIndex(accessor));
        }
        
        @Override
        public long getIntegerField(String resultSetName)
        throws TM1Exception
        {
            return mRowset.getIntegerField(getFieldIndex(resultSetName));
        }
    }
}
