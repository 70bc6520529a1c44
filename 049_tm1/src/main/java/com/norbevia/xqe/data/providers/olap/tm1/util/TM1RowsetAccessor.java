/*
 * Wraps a TM1 Rowset so callers read the current row's fields by enum constant or by name instead
 * of by column index. The constructor reads the field list once and builds two lookups, name to
 * index and enum constant to index, which every getter uses before passing the index to the
 * Rowset. createQualifiedView builds a view that resolves short names within one dimension to
 * those same indexes, sharing the Rowset, its cursor and the field array. Callers move the cursor
 * with next or reset, then read fields from the accessor or from any view.
 */
package com.norbevia.xqe.data.providers.olap.tm1.util;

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
 * Wrapper class to work with TM1 Rowsets.
 *
 * @param <T> Enum type that implements the <code>ITM1Field</code> interface
 */
public final class TM1RowsetAccessor<T extends java.lang.Enum<T>> implements ITM1RowsetView<T> {

    private static final String ERRMSG_FIELD_NOT_FOUND = "Field not found: ";
    
    /**
     * Kept so DimensionQualifiedView can build its own EnumMap and walk every constant of the same
     * enum.
     */
    private final Class<T> mFieldType;

    private final Rowset mRowset;

    /**
     * Field descriptors read once at construction; each index held in the maps is a position in
     * this array and also the column index passed to the Rowset getters.
     */
    private final Field[] mFields;

    private final EnumMap<T, Long> mEnumToFieldIndex;
    /**
     * Keyed by the full field name as the Rowset reports it; the String overloads look up here,
     * and each DimensionQualifiedView derives its short-name map from this one.
     */
    private final Map<String, Long> mQualifiedNameToFieldIndex;

    protected TM1RowsetAccessor(Rowset rowset, Class<T> fieldType) throws TM1Exception {
        // The bound on T only requires an enum, so this runtime check is what lets the later casts
        // of constants to ITM1Field succeed; without it those casts would throw ClassCastException
        // instead of this clearer error.
        if (!ITM1Field.class.isAssignableFrom(fieldType)) {
            throw new IllegalArgumentException("Field type is not compatible: " + fieldType.getName());
        }

        mFieldType = fieldType;

        mRowset = rowset;
        mFields = rowset.getFields();
        mEnumToFieldIndex = new EnumMap<T, Long>(fieldType);

        // field name -> offset
        mQualifiedNameToFieldIndex = new HashMap<String, Long>();
        // If two fields share a name, the later index overwrites the earlier one: for fields named
        // A, B, A the map holds A to 2 and B to 1.
        for (int i = 0; i < mFields.length; ++i)
        {
            mQualifiedNameToFieldIndex.put(mFields[i].Name, (long) i);
        }

        // Constants whose field name the rowset lacks get no entry, so containsField(T) returns
        // false for them and every T-taking getter throws IllegalArgumentException.
        for (T t : EnumSet.allOf(fieldType))
        {
            ITM1Field field = (ITM1Field) t;

            Long index = mQualifiedNameToFieldIndex.get(field.getFieldName());
            if (null != index) {
                mEnumToFieldIndex.put(t, index);
            }
        }
    }

    /**
     * Get a view on the fields qualified by the given dimension, e.g. for qualified names ([dim1].[column1], [dim1].[column2])
     */
    public ITM1RowsetView<T> createQualifiedView(String qualifier)
    {
        // Each call parses every field name again and builds new maps; the view reads through the
        // same Rowset as this accessor.
        return new DimensionQualifiedView(qualifier);
    }

    @Override
    public long getRowCount() throws TM1Exception {
        return mRowset.getCount();
    }

    /**
     * Advances the cursor shared with every view made by createQualifiedView, so calling next on
     * one of them moves all of them.
     */
    @Override
    public boolean next() throws TM1Exception {
        return mRowset.getNext();
    }

    @Override
    public void reset() throws TM1Exception {
        mRowset.reset();
    }

    @Override
    public boolean containsField(T field) {
        return mEnumToFieldIndex.containsKey(field);
    }

    @Override
    public boolean containsField(String fieldName) throws TM1Exception {
        return mQualifiedNameToFieldIndex.containsKey(fieldName);
    }

    /**
     * An unmapped constant throws IllegalArgumentException naming its field rather than returning
     * a sentinel index; the Long is later cast to int for array access.
     */
    @Override
    public long getFieldIndex(T field) {
        Long offset = mEnumToFieldIndex.get(field);

        if (null == offset) {
            throw new IllegalArgumentException(ERRMSG_FIELD_NOT_FOUND + ((ITM1Field) field).getFieldName());
        }

        return offset;
    }

    @Override
    public long getFieldIndex(String fieldName) {
        Long index = mQualifiedNameToFieldIndex.get(fieldName);

        if (null != index) {
            return index;
        }

        throw new IllegalArgumentException(ERRMSG_FIELD_NOT_FOUND + fieldName);
    }

    /**
     * The descriptor's cached type is preferred; only when it is FieldType.Unknown is the Rowset
     * asked for the type by index.
     */
    @Override
    public FieldType getFieldType(T field) throws TM1Exception {
        long index = getFieldIndex(field);
        FieldType type = mFields[(int) index].Type;
        if (FieldType.Unknown == type) {
            return mRowset.getFieldType(index);
        }

        return type;
    }

    @Override
    public FieldType getFieldType(String fieldName) throws TM1Exception {
        long index = getFieldIndex(fieldName);
        FieldType type = mFields[(int) index].Type;
        if (FieldType.Unknown == type) {
            return mRowset.getFieldType(index);
        }

        return type;
    }

    /**
     * Returns the name stored in the field array at the resolved index.
     */
    @Override
    public String getQualifiedFieldName(T field) {
        return mFields[(int)getFieldIndex(field)].Name;
    }

    @Override
    public String getQualifiedFieldName(String fieldName) {
        return mFields[(int)getFieldIndex(fieldName)].Name;
    }

    @Override
    public String getStringField(T field) throws TM1Exception {
        return mRowset.getStringField(getFieldIndex(field));
    }

    @Override
    public String getStringField(String fieldName) throws TM1Exception {
        return mRowset.getStringField(getFieldIndex(fieldName));
    }

    @Override
    public boolean getBooleanField(T field) throws TM1Exception {
        return mRowset.getBooleanField(getFieldIndex(field));
    }

    @Override
    public boolean getBooleanField(String fieldName) throws TM1Exception {
        return mRowset.getBooleanField(getFieldIndex(fieldName));
    }

    @Override
    public double getDoubleField(T field) throws TM1Exception {
        return mRowset.getDoubleField(getFieldIndex(field));
    }

    @Override
    public double getDoubleField(String fieldName) throws TM1Exception {
        return mRowset.getDoubleField(getFieldIndex(fieldName));
    }

    @Override
    public long getIntegerField(T field) throws TM1Exception {
        return mRowset.getIntegerField(getFieldIndex(field));
    }

    @Override
    public long getIntegerField(String fieldName) throws TM1Exception {
        return mRowset.getIntegerField(getFieldIndex(fieldName));
    }

    /**
     * Factory that infers F from the class argument; it runs the same ITM1Field check as the
     * constructor.
     */
    public static <F extends Enum<F>> TM1RowsetAccessor<F> create(Rowset rowset, Class<F> fieldType) throws TM1Exception {
        return new TM1RowsetAccessor<F>(rowset, fieldType);
    }

    /**
     * A specialized rowset view whose fields correspond to a particular dimension.
     */
    private final class DimensionQualifiedView implements ITM1RowsetView<T>
    {
        private final String mDimensionName;
        /**
         * Shadows the outer map of the same name, so inside this class mEnumToFieldIndex means
         * this view-local map.
         */
        private final EnumMap<T, Long> mEnumToFieldIndex;
        /**
         * Keyed by the second parsed part of each qualified name, with values that are positions
         * in the outer mFields.
         */
        private final Map<String, Long> mNameToFieldIndex;

        DimensionQualifiedView(String qualifierName)
        {
            mDimensionName = qualifierName;

            mEnumToFieldIndex = new EnumMap<T, Long>(mFieldType);
            mNameToFieldIndex = new HashMap<String, Long>();

            // Malformed unique names are skipped, since not all entries are complete unique names.
            for (Map.Entry<String, Long> e : mQualifiedNameToFieldIndex.entrySet())
            {
                try
                {
                    String[] nameParts = UniqueNameParser.parse(e.getKey());
                    // Only the first two parsed parts are used. With qualifier dim1 and a field at
                    // index 3 parsing to dim1 and column1, column1 maps to 3. Single-part names
                    // are skipped, and if two fields share a second part, whichever HashMap
                    // iteration reaches last wins.
                    if ((nameParts.length > 1) && nameParts[0].equals(mDimensionName))
                    {
                        mNameToFieldIndex.put(nameParts[1], e.getValue());
                    }
                }
                catch (UniqueNameParserException ex)
                {
                }
            }

            // Same matching as the outer constructor, but against short names, so a constant
            // resolves only if its field name equals the part after the qualifier.
            for (T t : EnumSet.allOf(mFieldType))
            {
                ITM1Field field = (ITM1Field) t;
                Long index = mNameToFieldIndex.get(field.getFieldName());
                if (null != index) {
                    mEnumToFieldIndex.put(t, index);
                }
            }
        }

        /**
         * Row count and cursor calls go straight to the shared Rowset; the view keeps no cursor of
         * its own.
         */
        @Override
        public long getRowCount() throws TM1Exception
        {
            return mRowset.getCount();
        }

        @Override
        public boolean next() throws TM1Exception
        {
            return mRowset.getNext();
        }

        @Override
        public void reset() throws TM1Exception
        {
            mRowset.reset();
        }

        @Override
        public boolean containsField(T field)
        {
            return mEnumToFieldIndex.containsKey(field);
        }

        @Override
        public boolean containsField(String fieldName) throws TM1Exception
        {
            return mNameToFieldIndex.containsKey(fieldName);
        }

        /**
         * Looks up only this view's maps, so a field present in the rowset but under another
         * dimension throws IllegalArgumentException.
         */
        @Override
        public long getFieldIndex(T field)
        {
            Long id = mEnumToFieldIndex.get(field);
            if (null == id)
            {
                throw new IllegalArgumentException(ERRMSG_FIELD_NOT_FOUND + ((ITM1Field) field).getFieldName());
            }
            return id;
        }

        @Override
        public long getFieldIndex(String fieldName)
        {
            Long id = mNameToFieldIndex.get(fieldName);
            if (null == id)
            {
                throw new IllegalArgumentException(ERRMSG_FIELD_NOT_FOUND + fieldName);
            }
            return id;
        }

        @Override
        public FieldType getFieldType(T field) throws TM1Exception
        {
            long fieldIndex = this.getFieldIndex(field);

            FieldType type = mFields[(int) fieldIndex].Type;
            if (FieldType.Unknown == type) {
                return mRowset.getFieldType(fieldIndex);
            }

            return type;
        }

        @Override
        public FieldType getFieldType(String fieldName) throws TM1Exception
        {
            long fieldIndex = this.getFieldIndex(fieldName);

            FieldType type = mFields[(int) fieldIndex].Type;
            if (FieldType.Unknown == type) {
                return mRowset.getFieldType(fieldIndex);
            }

            return type;
        }

        /**
         * Given a short name, returns the full name from the outer field array, e.g. column1 in
         * the dim1 view yields the complete name stored at its index.
         */
        @Override
        public String getQualifiedFieldName(T field)
        {
            return mFields[(int) this.getFieldIndex(field)].Name;
        }

        @Override
        public String getQualifiedFieldName(String fieldName)
        {
            return mFields[(int) this.getFieldIndex(fieldName)].Name;
        }

        @Override
        public String getStringField(T field) throws TM1Exception
        {
            return mRowset.getStringField(this.getFieldIndex(field));
        }

        @Override
        public String getStringField(String fieldName) throws TM1Exception
        {
            return mRowset.getStringField(this.getFieldIndex(fieldName));
        }

        @Override
        public boolean getBooleanField(T field) throws TM1Exception
        {
            return mRowset.getBooleanField(this.getFieldIndex(field));
        }

        @Override
        public boolean getBooleanField(String fieldName) throws TM1Exception
        {
            return mRowset.getBooleanField(this.getFieldIndex(fieldName));
        }

        @Override
        public double getDoubleField(T field) throws TM1Exception
        {
            return mRowset.getDoubleField(this.getFieldIndex(field));
        }

        @Override
        public double getDoubleField(String fieldName) throws TM1Exception
        {
            return mRowset.getDoubleField(this.getFieldIndex(fieldName));
        }

        @Override
        public long getIntegerField(T field) throws TM1Exception
        {
            return mRowset.getIntegerField(this.getFieldIndex(field));
        }

        @Override
        public long getIntegerField(String fieldName) throws TM1Exception
        {
            return mRowset.getIntegerField(this.getFieldIndex(fieldName));
        }
    }
}
