/*
 * Models one level of a TM1 hierarchy, whose parent is the hierarchy passed to the constructor.
 * populate fills the name, provider unique name, caption, level number and cardinality from the
 * current row of a level rowset view. Attributes are attached afterwards through addAttribute and
 * looked up by name. For parent-child hierarchies the name and caption are built from the level
 * number, and getUniqueName puts that built name into the provider unique name before converting
 * it. getUniqueName caches its result on the first call, so populate should run before it.
 */
package com.norbevia.xqe.data.providers.olap.tm1.metadata;

import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1Field;
import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1RowsetView;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Constants;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.norbevia.tm1.TM1Exception;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * TM1 level
 *
 */

public final class TM1Level extends TM1Metadata implements Comparable<TM1Level> {
    /**
     * Set only by populate; it is also the sort key for compareTo and the number placed in
     * parent-child level names.
     */
    private int mLevelNumber;
    private long mCardinality;

    /**
     * Keyed by attribute name; LinkedHashMap keeps insertion order for getAttributes and dump, and
     * adding a name again replaces its value without moving its position.
     */
    private final Map<String, TM1Attribute> mAttributesByName = new LinkedHashMap<String, TM1Attribute>();

    public TM1Level(TM1Hierarchy hierarchy) {
        super(hierarchy);
    }

    @Override
    public TM1MetadataType getType() {
        return TM1MetadataType.LEVEL;
    }

    @Override
    public String getUniqueName() {
        // Computed once and cached in mUniqueName, so later changes to the level's fields do not
        // change the returned value.
        if (null == mUniqueName) {
            if (getHierarchy().isParentChild()) {
                Matcher defaultLUNMatcher = TM1Constants.DEFAULT_LEVEL_NAME_PATTERN.matcher(getProviderUniqueName());
                // A parent-child provider unique name without a match for the default level
                // pattern cannot be rewritten, so it is reported as an internal error.
                if (!defaultLUNMatcher.find()) {
                    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            "Unexpected provider LUN format: " + getProviderUniqueName());
                }

                // Only the first match is replaced, with the bracketed name from getName; for
                // level number 2 the inserted text is [ParentChildHierarchyLevel_2].
                String providerLUN = defaultLUNMatcher.replaceFirst('[' + getName() + ']');
                this.mUniqueName = TM1Utils.convertProviderLUNToMDDSLUN(providerLUN, getHierarchy().getUniqueName());
            } else {
                this.mUniqueName = TM1Utils.convertProviderLUNToMDDSLUN(getProviderUniqueName(), getHierarchy().getUniqueName());
            }
        }
        return mUniqueName;
    }

    @Override
    public String getName() {
        // Parent-child levels ignore the name read by populate and use one built from the level
        // number, so level 3 gives ParentChildHierarchyLevel_3.
        if (getHierarchy().isParentChild()) {
            return String.format("ParentChildHierarchyLevel_%d", getLevelNumber());
        }
        return super.getName();
    }

    @Override
    public String getCaption() {
        // Uses the same built text as getName for parent-child levels, and otherwise the caption
        // read from the rowset.
        if (getHierarchy().isParentChild()) {
            return String.format("ParentChildHierarchyLevel_%d", getLevelNumber());
        }
        return getProviderCaption();
    }

    public TM1Hierarchy getHierarchy() {
        return (TM1Hierarchy) getParent();
    }

    public int getLevelNumber() {
        return mLevelNumber;
    }

    public long getCardinality() {
        return mCardinality;
    }

    public Collection<TM1Attribute> getAttributes() {
        return Collections.unmodifiableCollection(mAttributesByName.values());
    }

    /**
     * Orders levels by ascending level number.
     */
    @Override
    public int compareTo(TM1Level level) {
        return this.mLevelNumber - level.mLevelNumber;
    }

    public TM1Attribute findAttribute(String name) {
        return mAttributesByName.get(name);
    }

    /**
     * Reads the view's current row. LEVEL_NUMBER is narrowed to int, while the cardinality keeps
     * the full long value.
     */
    public void populate(ITM1RowsetView<TM1LevelFields> view) throws TM1Exception {
        mName = view.getStringField(TM1LevelFields.LEVEL_NAME);
        mProviderUniqueName = view.getStringField(TM1LevelFields.LEVEL_UNIQUE_NAME);
        mProviderCaption = view.getStringField(TM1LevelFields.LEVEL_CAPTION);
        mLevelNumber = (int) view.getIntegerField(TM1LevelFields.LEVEL_NUMBER);
        mCardinality = view.getIntegerField(TM1LevelFields.LEVEL_CARDINALITY);
    }

    @Override
    public void dump(PrintWriter writer, int indent) {
        printHeader(writer, indent, "TM1Level");
        printField(writer, indent, "name", getName());
        printField(writer, indent, "caption", getCaption());
        // Prints the provider's unique name, not the converted one from getUniqueName.
        printField(writer, indent, "uniqueName", getProviderUniqueName());
        printField(writer, indent, "levelNumber", Integer.toString(getLevelNumber()));
        printField(writer, indent, "cardinality", Long.toString(getCardinality()));

        // Each attribute is printed two columns deeper than the level's own fields.
        for (TM1Attribute attribute : getAttributes()) {
            attribute.dump(writer, indent + 2);
        }
    }

    /**
     * Package-private, so only code in this package can link attributes to a level.
     */
    void addAttribute(TM1Attribute attribute) {
        mAttributesByName.put(attribute.getName(), attribute);
    }

    /**
     * Columns of the level rowset; the no-argument constructor makes each field name equal to the
     * constant's own name, such as LEVEL_NAME.
     */
    public static enum TM1LevelFields implements ITM1Field {
        CUBE_NAME,
        DIMENSION_UNIQUE_NAME,
        HIERARCHY_UNIQUE_NAME,
        LEVEL_NAME,
        LEVEL_UNIQUE_NAME,
        LEVEL_CAPTION,
        DIMENSION_TYPE,
        LEVEL_NUMBER,
        LEVEL_CARDINALITY,
        LEVEL_TYPE;

        private final String mFieldName;

        private TM1LevelFields() {
            mFieldName = name();
        }

        private TM1LevelFields(String fieldName) {
            this.mFieldName = fieldName;
        }

        @Override
        public String getFieldName() {
            return mFieldName;
        }
    }
}
