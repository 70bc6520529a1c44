/*
 * Models one member of a TM1 level, built from a single row of a member rowset. The parent passed
 * to the constructor is the level, and the hierarchy and dimension are reached through it, so
 * populate relies on that chain for caption handling and alias names. populate copies the fixed
 * columns and falls back to the member name when the caption or description is empty. It also
 * stores alias values for the hierarchy's alias names and turns the requested dimension properties
 * into typed values. getUniqueName converts the provider unique name using the hierarchy's common
 * prefix and caches the result.
 */
package com.norbevia.xqe.data.providers.olap.tm1.metadata;

import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1Field;
import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1RowsetView;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.norbevia.tm1.FieldType;
import com.ibm.norbevia.tm1.TM1Exception;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * TM1 member
 *
 */
@SuppressWarnings("nls")
public final class TM1Member extends TM1Metadata {
    private long mOrdinal;
    private int mLevelNumber;
    private long mChildrenCardinality;
    private String mParentMUN;
    /**
     * Set in populate to the level number minus one rather than read from the rowset.
     */
    private int mParentLevelNumber;
    private String mDescription;

    /**
     * TreeMap keeps the aliases sorted by name, which fixes their order in the dump output.
     */
    private final Map<String, String> mAliasValues = new TreeMap<String, String>();
    /**
     * Maps a property name to a Boolean, integer, String or double value, or to a NullValue in
     * ERROR state; populate fills it for each requested property that the view contains.
     */
    private Map<String, Object> mDynamicFields = new HashMap<>();

    public TM1Member(TM1Level level) {
        super(level);
    }

    @Override
    public TM1MetadataType getType() {
        return TM1MetadataType.MEMBER;
    }

    @Override
    public String getUniqueName() {
        // Computed on the first call from the common MUN prefix of the level's hierarchy, then
        // cached.
        if (null == mUniqueName) {
            mUniqueName = TM1Utils.convertProviderMUNToMDDSMUN(getLevel().getHierarchy().getCommonMUNPrefix(),
                    getProviderUniqueName());
        }
        return mUniqueName;
    }

    public TM1Level getLevel() {
        return (TM1Level) getParent();
    }

    public TM1Dimension getDimension() {
        return getLevel().getHierarchy().getDimension();
    }

    public long getChildrenCardinality() {
        return mChildrenCardinality;
    }

    public int getLevelNumber() {
        return mLevelNumber;
    }

    public long getOrdinal() {
        return mOrdinal;
    }

    public String getParentMUN() {
        return mParentMUN;
    }

    public int getParentLevelNumber() {
        return mParentLevelNumber;
    }

    public String getDescription() {
        return mDescription;
    }

    public Map<String, String> getAliasValues() {
        return Collections.unmodifiableMap(mAliasValues);
    }

    public void populate(ITM1RowsetView<TM1MemberFields> view, String[] dimProperties) throws TM1Exception {
        mName = view.getStringField(TM1MemberFields.MEMBER_NAME);
        mProviderUniqueName = view.getStringField(TM1MemberFields.MEMBER_UNIQUE_NAME);
        mOrdinal = view.getIntegerField(TM1MemberFields.MEMBER_ORDINAL);
        // Only dimensions with a member caption attribute supply a caption column; when there is
        // none, or the caption read is empty, the member name is used.
        if (getDimension().hasMemberCaptionAttribute()) {
            mProviderCaption = view.getStringField(TM1MemberFields.MEMBER_CAPTION);
            if (mProviderCaption.length() == 0) {
                mProviderCaption = mName;
            }
        } else {
            mProviderCaption = mName;
        }
        // The description column is optional and is looked up by its field name, description; a
        // missing or empty value falls back to the member name.
        if (view.containsField(TM1MemberFields.DESCRIPTION.getFieldName())) {
            mDescription = view.getStringField(TM1MemberFields.DESCRIPTION.getFieldName());
        }
        if (mDescription == null || mDescription.isEmpty()) {
            mDescription = mName;
        }
        this.mLevelNumber = (int) view.getIntegerField(TM1MemberFields.LEVEL_NUMBER);
        this.mChildrenCardinality = view.getIntegerField(TM1MemberFields.CHILDREN_CARDINALITY);
        this.mParentMUN = view.getStringField(TM1MemberFields.PARENT_UNIQUE_NAME);
        // The parent level is taken as one below this member's level number, so level 2 gives
        // parent level 1 and level 0 gives -1.
        this.mParentLevelNumber = mLevelNumber - 1;

        // Only aliases known to the hierarchy that also appear as columns in this view are stored;
        // the others are skipped.
        for (String aliasName : getLevel().getHierarchy().getAliasNames()) {
            if (view.containsField(aliasName)) {
                String value = view.getStringField(aliasName);
                this.mAliasValues.put(aliasName, value);
            }
        }

        // A null property list skips dynamic fields entirely, and properties missing from the view
        // are ignored.
        if (dimProperties != null) {
            for (String property : dimProperties) {
                if(view.containsField(property)) {
                    FieldType type = view.getFieldType(property);
                    Object value;
                    switch (type) {
                        case Boolean:
                            value = view.getBooleanField(property);
                            break;
                        case Integer:
                            value = view.getIntegerField(property);
                            break;
                        case String:
                            value = view.getStringField(property);
                            break;
                        case Double:
                            value = view.getDoubleField(property);
                            break;
                        // Error and unknown column types become a null value marked with ERROR
                        // state, so one bad column does not stop population.
                        case Error:
                        case Unknown:
                            value = DataValueFactory.createNullValue();
                            ((NullValue) value).setState(ValueState.ERROR);
                            break;
                        // Any other field type is rejected with an exception.
                        default:
                            throw new XQERuntimeException();
                    }
                    mDynamicFields.put(property, value);
                }
            }
        }
    }

    @Override
    public void dump(PrintWriter writer, int indent) {
        printHeader(writer, indent, "TM1Member");
        printField(writer, indent, "name", getName());
        printField(writer, indent, "uniqueName", getProviderUniqueName());
        printField(writer, indent, "caption", getCaption());
        // The alias map prints in sorted order of alias name.
        printField(writer, indent, "aliasValues", getAliasValues().toString());
        printField(writer, indent, "ordinal", Long.toString(getOrdinal()));
        printField(writer, indent, "parentMUN", getParentMUN());
        printField(writer, indent, "levelNumber", Integer.toString(getLevelNumber()));
        printField(writer, indent, "parentLevelNumber", Integer.toString(getParentLevelNumber()));
        printField(writer, indent, "childrenCardinality", Long.toString(getChildrenCardinality()));
    }

    /**
     * Member rowset columns; constants without an argument use their own name as the field name,
     * while PARENT_LEVEL, PARENT_KEY, LABEL and DESCRIPTION use the given lower camel case names.
     */
    public static enum TM1MemberFields implements ITM1Field {
        MEMBER_NAME,
        MEMBER_UNIQUE_NAME,
        MEMBER_CAPTION,
        MEMBER_ORDINAL,
        LEVEL_NUMBER,
        CHILDREN_CARDINALITY,
        PARENT_UNIQUE_NAME,
        PARENT_LEVEL("parentLevelNumber"),
        PARENT_KEY("parentKey"),
        LABEL("label"),
        DESCRIPTION("description");

        private final String mFieldName;

        private TM1MemberFields() {
            mFieldName = name();
        }

        private TM1MemberFields(String fieldName) {
            this.mFieldName = fieldName;
        }

        @Override
        public String getFieldName() {
            return mFieldName;
        }
    }

    /**
     * Returns the map that populate fills, keyed by dimension property name.
     */
    public Map<String, Object> getDynamicFields() {
        return mDynamicFields;
    }
}
