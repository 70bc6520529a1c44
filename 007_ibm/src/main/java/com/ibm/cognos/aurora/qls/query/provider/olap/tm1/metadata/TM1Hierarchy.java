package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata;
import com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata.TM1Member;
import com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata.TM1Metadata;

import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.ITM1Field;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.ITM1RowsetView;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TraceObject;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata information for a TM1 hierarchy.
 */
public final class TM1Hierarchy extends TM1Metadata {

    private String mAllMemberUN;
    private String mDefaultMemberUN;
    private int mStructure;
    private boolean mRagged;
    private boolean mRaggedStateKnown;
    private boolean mBalanced;
    private boolean mBalancedStateKnown;
    private boolean mParentChild;
    private boolean mParentChildStateKnown;
    private long mCardinality;

    private final Map<String, TM1Level> mLevelsByLUN = new HashMap<String, TM1Level>();
    private final List<TM1Level> mLevelsByNumber = new ArrayList<TM1Level>();

    private List<TM1Member> mAccessibleRoots = Collections.emptyList();
    private final Map<String, TM1Attribute> mAttributesByName = new LinkedHashMap<String, TM1Attribute>();

    private String mCommonMUNPrefix;

    public TM1Hierarchy(TM1Dimension dimension) {
        super(dimension);

        mStructure = 0;
        // All three structural flags start unknown so the first query computes them from roots or
        // levels.
        mRagged = mRaggedStateKnown = mBalanced = mBalancedStateKnown = mParentChild = mParentChildStateKnown = false;
    }

    @Override
    public TM1MetadataType getType() {
        return TM1MetadataType.HIERARCHY;
    }

    @Override
    public String getUniqueName() {
        if (null == mUniqueName) {
            mUniqueName = TM1Utils.joinUniqueNames(getDimension().getUniqueName(), getProviderUniqueName());
        }
        return mUniqueName;
    }

    public TM1Dimension getDimension() {
        return (TM1Dimension) getParent();
    }

    public String getAllMemberUN() {
        return mAllMemberUN;
    }

    public String getDefaultMemberUN() {
        return mDefaultMemberUN;
    }

    public int getStructure() {
        return mStructure;
    }

    /**
     * Determine if the hierarchy has ragged branches, i.e. an accessible root that is not on level 0.
     * The result is computed on first use and cached.
     * 
     * @return {@code true} if the hierarchy has ragged branches, {@code false} otherwise.
     * @see #isBalanced()
     * @see #isParentChild()
     */
    public boolean isRagged() {
        if (!mRaggedStateKnown) {
            // The cached result reflects the roots present at first call; roots set later by
            // setAccessibleRoots do not reset it.
            mRagged = false;
            for (TM1Member m : mAccessibleRoots) {
                if (m.getLevelNumber() != 0) {
                    mRagged = true;
                    break;
                }
            }
            mRaggedStateKnown = true;
        }
        return mRagged;
    }

    /**
     * Determine if the hierarchy is balanced, i.e. all accessible roots are on the same level.
     * The result is computed on first use and cached, unless already known from the hierarchy rowset.
     * 
     * @return {@code true} if the hierarchy is balanced, {@code false} otherwise.
     * @see #isRagged()
     * @see #isParentChild()
     */
    public boolean isBalanced() {
        if (!mBalancedStateKnown) {
            // With zero or one accessible root the hierarchy counts as balanced.
            mBalanced = true;
            Iterator<TM1Member> rootIter = mAccessibleRoots.iterator();
            if (rootIter.hasNext()) {
                int levelNumber = rootIter.next().getLevelNumber();
                while (rootIter.hasNext()) {
                    if (rootIter.next().getLevelNumber() != levelNumber) {
                        mBalanced = false;
                        break;
                    }
                }
            }
            mBalancedStateKnown = true;
        }
        return mBalanced;
    }

    /**
     * Determine if a hierarchy is arranged as parent-child.
     * The result is computed on first use and cached.
     * 
     * @return {@code true} if the hierarchy is arranged as parent-child, {@code false} otherwise.
     * @see #isRagged()
     * @see #isBalanced()
     */
    public boolean isParentChild() {
        if (!mParentChildStateKnown) {
            // With no levels the hierarchy counts as parent-child. A null slot from a gap in
            // addLevel would throw here.
            mParentChild = true;
            for (TM1Level l : mLevelsByNumber) {
                // Parent-child levels carry generated provider captions of the form levelNNN.
                String expectedLabel = String.format("level%03d", Integer.valueOf(l.getLevelNumber()));
                if (!l.getProviderCaption().equals(expectedLabel)) {
                    mParentChild = false;
                    break;
                }
            }
            mParentChildStateKnown = true;
        }
        return mParentChild;
    }

    public long getCardinality() {
        return mCardinality;
    }

    public Collection<TM1Level> getLevels() {
        return Collections.unmodifiableCollection(mLevelsByNumber);
    }

    public TM1Level findLevel(String lun) {
        return mLevelsByLUN.get(lun);
    }

    /**
     * Returns a hierarchy level given a level number.
     */
    public TM1Level findLevel(int levelNumber) {
        // Out-of-range numbers return null rather than throwing; a gap slot also yields null.
        if (levelNumber >= 0 && levelNumber < mLevelsByNumber.size()) {
            return mLevelsByNumber.get(levelNumber);
        }
        return null;
    }

    /**
     * @return an unmodifiable view of the list of roots on this hierarchy that are accessible to the current session.
     */
    public List<TM1Member> getAccessibleRoots() {
        return Collections.unmodifiableList(mAccessibleRoots);
    }

    /**
     * @return the attributes contained in this hierarchy, in the order in which they were added by {@link #addAttribute}.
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
     * @return the common member unique name prefix of this hierarchy
     */
    public String getCommonMUNPrefix() {
        return mCommonMUNPrefix;
    }

    /**
     * Populates this instance based on the specified hierarchy rowset row.
     */
    public void populate(ITM1RowsetView<TM1HierarchyFields> view) throws TM1Exception
    {
        mName          = view.getStringField(TM1HierarchyFields.HIERARCHY_NAME);
        mProviderUniqueName  = view.getStringField(TM1HierarchyFields.HIERARCHY_UNIQUE_NAME);
        mProviderCaption    = view.getStringField(TM1HierarchyFields.HIERARCHY_CAPTION);
        mAllMemberUN   = view.getStringField(TM1HierarchyFields.ALL_MEMBER);
        mDefaultMemberUN = view.getStringField(TM1HierarchyFields.DEFAULT_MEMBER);
        mCardinality     = view.getIntegerField(TM1HierarchyFields.HIERARCHY_CARDINALITY);
        if (view.containsField(TM1HierarchyFields.STRUCTURE)) {
            mStructure       = (int) view.getIntegerField(TM1HierarchyFields.STRUCTURE);
            // Structure values 0 and 1 mark the hierarchy balanced; any other value marks it
            // unbalanced. Only the balanced state is taken from the rowset; ragged and
            // parent-child are still computed lazily.
            mBalanced  = 0 == mStructure || 1 == mStructure;
            mBalancedStateKnown = true;
        } else {
            mStructure       = 0;
            // Without a structure field, all three flags are recomputed on next use from roots and
            // levels.
            mRaggedStateKnown = mBalancedStateKnown = mParentChildStateKnown = false;
        }

        // Needs the dimension's provider unique name, so the parent dimension must be populated
        // first.
        mCommonMUNPrefix = TM1Utils.createCommonMUNPrefix(getProviderUniqueName(), getDimension().getProviderUniqueName());
    }
    
    /**
     * Create a {@code TraceObject} from this TM1 metadata object.
     *
     * @return The corresponding metadata trace object.
     */
    @Override
    public TraceObject toTraceObject() {
        TraceObject trace = new TraceObject("TM1Hierarchy");
        trace.setAttribute("name", this.getName());
        trace.setAttribute("uniqueName", this.getUniqueName());
        trace.setAttribute("caption", this.getCaption());
        trace.setAttribute("structure", this.getStructure());
        trace.setAttribute("cardinality", this.getCardinality());
        trace.setAttribute("allMemberUN", this.getAllMemberUN());
        trace.setAttribute("defaultMemberUN", this.getDefaultMemberUN());

        for (TM1Attribute attribute : this.getAttributes()) {
            trace.addChild(attribute.toTraceObject());
        }

        for (TM1Level level : this.getLevels()) {
            trace.addChild(level.toTraceObject());
        }

        return trace;
    }

    void addLevel(TM1Level level) {
        mLevelsByLUN.put(level.getProviderUniqueName(), level);
        // Pads the list with nulls up to the level number so it can be set by index; adding level
        // 3 to an empty list adds four slots, 0 through 3, leaving 0 to 2 null until filled.
        int levelsToAdd = level.getLevelNumber() - mLevelsByNumber.size() + 1;
        if (levelsToAdd > 0) {
            for (int i = 0; i < levelsToAdd; i++) {
                mLevelsByNumber.add(null);
            }
        }
        mLevelsByNumber.set(level.getLevelNumber(), level);
    }

    void addAttribute(TM1Attribute attribute)
    {
        mAttributesByName.put(attribute.getName(), attribute);
    }

    void setAccessibleRoots(List<TM1Member> roots) {
        // The list is stored as given, not copied.
        mAccessibleRoots = roots;
    }

    /**
     * The fields retrieved for a hierarchy in a hierarchy rowset.
     */
    public static enum TM1HierarchyFields implements ITM1Field {
        CUBE_NAME, 
        DIMENSION_UNIQUE_NAME, 
        HIERARCHY_NAME, 
        HIERARCHY_UNIQUE_NAME, 
        HIERARCHY_CAPTION, 
        DIMENSION_TYPE, 
        HIERARCHY_CARDINALITY, 
        DEFAULT_MEMBER, 
        ALL_MEMBER, 
        STRUCTURE;

        private final String mFieldName;
        
        private TM1HierarchyFields() {
            mFieldName = name();
        }
        
        private TM1HierarchyFields(String fieldName) {
            mFieldName = fieldName;
        }
        
        @Override
        public String getFieldName() {
            return mFieldName;
        }
    }

}
