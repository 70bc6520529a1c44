/*
 * Holds the metadata of one level of a TM1 hierarchy; populate fills it from one row of a level
 * rowset, and addAttribute attaches attributes afterwards. Its name, caption and unique name
 * depend on whether the parent hierarchy is parent-child. In that case the level gets a generated
 * name built from its level number, and that name is spliced into its provider unique name before
 * conversion to the unique name. The unique name is computed on first request and cached.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata;
import com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata.TM1Metadata;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.ITM1Field;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.ITM1RowsetView;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Constants;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TraceObject;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Metadata information for a TM1 level.
 */
public final class TM1Level extends TM1Metadata {

    /**
     * Position within the hierarchy; TM1Hierarchy.addLevel uses it as a list index, so it is
     * expected to be zero or more, and it also drives the generated parent-child names.
     */
    private int mLevelNumber;
    private long mCardinality;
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
        // Computed once; a later change in the hierarchy's parent-child state does not alter a
        // value already cached.
        if (null == mUniqueName) {
            if (getHierarchy().isParentChild()) {
                /*
                 * The provider unique name of a parent-child level uses the generated
                 * level name; replace the first default level name part with this
                 * level's name before converting it.
                 */
                Matcher defaultLUNMatcher = TM1Constants.DEFAULT_LEVEL_NAME_PATTERN.matcher(this.getProviderUniqueName());

                // A parent-child provider unique name without a default level name part is an
                // internal error rather than being converted unchanged.
                if (! defaultLUNMatcher.find()) {
                    throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam, "Unexpected level unique name format: " + this.getProviderUniqueName());
                }
                
                // Because getName is overridden, the replacement is the generated name, e.g. for
                // level 2 the first match becomes [ParentChildHierarchyLevel_2].
                String providerLUN = defaultLUNMatcher.replaceFirst('[' + this.getName() + ']');
                // The hierarchy's unique name, itself joined from the dimension and hierarchy
                // names, gives the context for converting the provider form.
                mUniqueName = TM1Utils.convertProviderLUNToMDDSLUN(providerLUN, getHierarchy().getUniqueName());
            } else {
                mUniqueName = TM1Utils.convertProviderLUNToMDDSLUN(this.getProviderUniqueName(), getHierarchy().getUniqueName());
            }
        }
        return mUniqueName;
    }

    /**
     * Overridden method name for parent-child hierarchies. See {@link TM1Hierarchy#isParentChild()}.
     */
    @Override
    public String getName() {
        // Parent-child levels carry only generated provider captions such as level002, so a
        // readable name is built from the level number instead, e.g. level 3 gives
        // ParentChildHierarchyLevel_3.
        if (this.getHierarchy().isParentChild()) {
            return String.format("ParentChildHierarchyLevel_%d", this.getLevelNumber());
        }
        return super.getName();
    }

    @Override
    public String getCaption() {
        if (this.getHierarchy().isParentChild()) {
            return String.format("ParentChildHierarchyLevel_%d", this.getLevelNumber());
        }
        // Returns the provider caption directly rather than the inherited caption.
        return this.getProviderCaption();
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

    /**
     * @return the attributes contained in this level, in the order in which they were added by {@link #addAttribute}.
     */
    public Collection<TM1Attribute> getAttributes() {
        return Collections.unmodifiableCollection(mAttributesByName.values());
    }

    /**
     * @return the attribute with name {@code name}, if defined; {@code null} if not found.
     */
    public TM1Attribute findAttribute(String name) {
        return mAttributesByName.get(name);
    }

    /**
     * Takes name, unique name and caption from the row as given; the level number is narrowed to
     * int.
     */
    public void populate(ITM1RowsetView<TM1LevelFields> view) throws TM1Exception
    {
        mName            = view.getStringField(TM1LevelFields.LEVEL_NAME);
        mProviderUniqueName       = view.getStringField(TM1LevelFields.LEVEL_UNIQUE_NAME);
        mProviderCaption    = view.getStringField(TM1LevelFields.LEVEL_CAPTION);
        mLevelNumber     = (int) view.getIntegerField(TM1LevelFields.LEVEL_NUMBER);
        mCardinality     = view.getIntegerField(TM1LevelFields.LEVEL_CARDINALITY);
    }

    /**
     * Create a {@code TraceObject} from this TM1 metadata object.
     *
     * @return The corresponding metadata trace object.
     */
    @Override
    public TraceObject toTraceObject() {
        // Uses the overridden name and caption, and may trigger the unique name computation, which
        // throws for an unexpected parent-child format.
        TraceObject trace = new TraceObject("TM1Level");
        trace.setAttribute("name", this.getName());
        trace.setAttribute("uniqueName", this.getUniqueName());
        trace.setAttribute("caption", this.getCaption());
        trace.setAttribute("levelNumber", this.getLevelNumber());
        trace.setAttribute("cardinality", this.getCardinality());

        for (TM1Attribute attribute : this.getAttributes()) {
            trace.addChild(attribute.toTraceObject());
        }

        return trace;
    }
    
    /**
     * Keyed by name; a later attribute with the same name replaces the earlier one but keeps its
     * first position in iteration.
     */
    void addAttribute(TM1Attribute attribute)
    {
        mAttributesByName.put(attribute.getName(), attribute);
    }

    /**
     * The fields retrieved for a level in a level rowset.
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
        
        /**
         * Column name used to read this field from a rowset; constants declared without an
         * argument use their own constant name, e.g. LEVEL_NUMBER.
         */
        private final String mFieldName;
        
        private TM1LevelFields() {
            mFieldName = name();
        }
        
        private TM1LevelFields(String fieldName) {
            mFieldName = fieldName;
        }
        
        @Override
        public String getFieldName() {
            return mFieldName;
        }
    }

}
