package com.norbevia.xqe.data.providers.olap.tm1.metadata;

import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1Field;
import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1RowsetView;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.ibm.norbevia.tm1.TM1Exception;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances of this class are used to represent TM1 hierarchies.
 *
 */
public final class TM1Hierarchy extends TM1Metadata {

	// public fields

	/**
	 * Enumeration of field names in the row returned by:
	 * 	- a query of the MDSCHEMA_HIERARCHIES schema rowset
	 * 
	 */
	public enum TM1HierarchyFields implements ITM1Field {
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

	// data fields
	private String mAllMemberUN;
	private String mDefaultMemberUN;
	private int mStructure = 0;
	private boolean mRagged = false;
	private boolean mRaggedStateKnown = false;
	private boolean mBalanced = false;
	private boolean mBalancedStateKnown = false;
	private boolean mParentChild = false;
	private boolean mParentChildStateKnown = false;
	private long mCardinality;

	private final Map<String,TM1Level> mLevelsByLUN = new HashMap<String,TM1Level>();
	private final List<TM1Level> mLevelsByNumber = new ArrayList<TM1Level>();
	private List<TM1Member> mAccessibleRoots = Collections.emptyList();
	private final Map<String, TM1Attribute> mAttributesByName = new LinkedHashMap<String, TM1Attribute>();
	private final List<String> mAliasNames = new ArrayList<String>();
	private	String mCommonMUNPrefix;

	/**
	 * Constructor.
	 * @param dimension is a reference to a TM1Dimension object.
	 */
	public TM1Hierarchy(TM1Dimension dimension)
	{
		super(dimension);
	}

	// accessor methods

	/**
	 * Gets the metadata type for this object.
	 * @return {@link TM1MetadataType#HIERARCHY HIERARCHY}
	 */
	@Override
	public TM1MetadataType getType() {
		return TM1MetadataType.HIERARCHY;
	}

	@Override
	public String getUniqueName() {
		if (null==mUniqueName) {
			mUniqueName = TM1Utils.joinUniqueNames(getDimension().getUniqueName(),getProviderUniqueName());
		}
		return mUniqueName;
	}

	/**
	 * Returns a reference to the dimension for this hierarchy.
	 * @return a reference to a TM1Dimension object.
	 */
	public TM1Dimension getDimension() {
		return (TM1Dimension)getParent();
	}

	/**
	 * Returns the unique name of the <b>all member</b> of this hierarchy.
	 * @return the unique name of the <b>all member</b>.
	 */
	public String getAllMemberUN() {
		return mAllMemberUN;
	}

	/**
	 * Returns the unique name of the <b>default member</b> of this hierarchy.
	 * @return the unique name of the <b>default member</b>.
	 */
	public String getDefaultMemberUN() {
		return mDefaultMemberUN;
	}

	/**
	 * Returns the structure of this hierarchy.
	 * @return the structure code; 0 and 1 denote a balanced hierarchy.
	 */
	public int getStructure() {
		return mStructure;
	}

	/**
	 * Determines if this hierarchy is ragged.
	 * @return true if the hierarchy is ragged; false otherwise.
	 */
	public boolean isRagged() {
		// Ragged means some accessible root is not at level 0; with no roots it is false. The
		// result is cached, so setAccessibleRoots should come before the first call.
		if (!mRaggedStateKnown) {
			mRagged = false;
			for(TM1Member m : mAccessibleRoots) {
				if (m.getLevelNumber()!=0) {
					mRagged = true;
					break;
				}
			}
			mRaggedStateKnown = true;
		}
		return mRagged;
	}

	/**
	 * Determines if this hierarchy is balanced.
	 * @return true if the hierarchy is balanced; false otherwise.
	 */
	public boolean isBalanced() {
		// Balanced means every accessible root is at the same level number; with zero or one root
		// it is true.
		if (!mBalancedStateKnown) {
			mBalanced = true;
			Iterator<TM1Member> rootIter = mAccessibleRoots.iterator();
			if (rootIter.hasNext()) {
				int levelNumber = rootIter.next().getLevelNumber();
				while (rootIter.hasNext()) {
					if (rootIter.next().getLevelNumber()!=levelNumber) {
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
	 * Determines if this hierarchy is parent/child.
	 * @return true if the hierarchy is parent/child; false otherwise.
	 */
	public boolean isParentChild() {
		// Parent/child is assumed when every level caption follows the "levelNNN" pattern, e.g.
		// level 7 is captioned "level007"; a hierarchy with no levels counts as parent/child.
		if (!mParentChildStateKnown) {
			mParentChild = true;
			// A gap left by addLevel is null and would throw here, so every level number up to the
			// highest must be filled.
			for (TM1Level l: mLevelsByNumber) {
				String expectedLabel = String.format("level%03d", l.getLevelNumber()); //$NON-NLS-1$
				if (!l.getProviderCaption().equals(expectedLabel)) {
					mParentChild = false;
					break;
				}
			}
			mParentChildStateKnown = true;
		}
		return mParentChild;
	}

	/**
	 * Returns the number of members in this TM1Hierarchy.
	 * @return the number of members in this TM1Hierarchy.
	 */
	public long getCardinality()
	{
		return mCardinality;
	}

	/**
	 * The collection of levels on this hierarchy.
	 * @return an unmodifiable view of the collection of levels on this hierarchy.
	 */
	public Collection<TM1Level> getLevels() {
		return Collections.unmodifiableCollection(mLevelsByNumber);
	}

	/**
	 * Finds a level on this hierarchy with a given level number.
	 * @param levelNumber is the ordinal position of the level in the hierarchy.
	 * @param mustResolve determines whether the level must exist.
	 * @return the level with the requested level number; null if not found and not required.
	 * @throws TM1ODPException when the requested level is not found and must be resolved.
	 */
	public TM1Level findLevel(int levelNumber, boolean mustResolve) throws TM1ODPException {
		// The list can hold null gaps, so a number within range can still return null.
		if (levelNumber>=0 && levelNumber<mLevelsByNumber.size()) {
			return mLevelsByNumber.get(levelNumber);
		}
		else if (mustResolve) {
			throw new TM1ODPException(TM1MessageKeys.MET_LEVEL_NUMBER_NOT_FOUND, 
					Integer.toString(levelNumber),
					getUniqueName());
		}
		else {
			return null;
		}
	}
	
	/**
	 * Finds the level with the numeric value passed in.
	 * @param levelNumber is the numeric value of the level to retrieve.
	 * @return null if not found.
	 */
	public TM1Level findLevel(int levelNumber){
		if (levelNumber>=0 && levelNumber<mLevelsByNumber.size()) {
			return mLevelsByNumber.get(levelNumber);
		} else{
			return null;
		}
	}
	

	/**
	 * Finds a level on this hierarchy with a given unique name.
	 * @param lun is the level unique name.
	 * @return the level with the requested unique name; null if not found.
	 */
	public TM1Level findLevel(String lun) {
		return mLevelsByLUN.get(lun);
	}

	/**
	 * Returns the list of accessible <b>roots</b> of this hierarchy.
	 * @return the unmodifiable view of the list of accessible <b>roots</b> of the hierarchy.
	 */
	public List<TM1Member> getAccessibleRoots() {
		return Collections.unmodifiableList(mAccessibleRoots);
	}

	/**
	 * The collection of attributes on this hierarchy.
	 * 
	 * @return an unmodifiable view of the list of attributes on this hierarchy.
	 */
	public Collection<TM1Attribute> getAttributes() {
		return Collections.unmodifiableCollection(mAttributesByName.values());
	}

	/**
	 * Finds an attribute on this hierarchy given an attribute name.
	 * @param name is the hierarchy attribute name.
	 * @return the TM1Attribute with the requested attribute name; null if not found.
	 */
	public TM1Attribute findAttribute(String name) {
		return mAttributesByName.get(name);
	}
	
	/**
	 * Returns the list of alias names defined for the hierarchy 
	 * as a List of Strings.
	 * @return The List of alias names.
	 */
	public List<String> getAliasNames(){
		return mAliasNames;
	}
	
	/**
	 * Returns the unique name prefix common to all members of the hierarchy. 
	 * @return The common unique name prefix of the members of the hierarchy.
	 */
	public String getCommonMUNPrefix() {
		return mCommonMUNPrefix;
	}

	// population methods

	/**
	 * Populates the hierarchy from the given TM1ODP metadata.
	 * @param view is a view of TM1ODP metadata.
	 * @throws TM1Exception if the metadata is not valid or complete.
	 */
	public void populate(ITM1RowsetView<TM1HierarchyFields> view) throws TM1Exception {
		mName = view.getStringField(TM1HierarchyFields.HIERARCHY_NAME);
		mProviderUniqueName = view.getStringField(TM1HierarchyFields.HIERARCHY_UNIQUE_NAME);
		mProviderCaption = view.getStringField(TM1HierarchyFields.HIERARCHY_CAPTION);
		mAllMemberUN = view.getStringField(TM1HierarchyFields.ALL_MEMBER);
		mDefaultMemberUN = view.getStringField(TM1HierarchyFields.DEFAULT_MEMBER);
		mCardinality = view.getIntegerField(TM1HierarchyFields.HIERARCHY_CARDINALITY);
		// A STRUCTURE field of 0 or 1 settles whether the hierarchy is balanced; without it, all
		// three flags are recomputed lazily from roots and level captions.
		if (view.containsField(TM1HierarchyFields.STRUCTURE)) {
			mStructure = (int)view.getIntegerField(TM1HierarchyFields.STRUCTURE);
			mBalanced = 0==mStructure || 1==mStructure;
			mBalancedStateKnown = true;
		}
		else {
			mStructure = 0;
			mRaggedStateKnown = false;
			mBalancedStateKnown = false;
			mParentChildStateKnown = false;
		}
		// The dimension must already have its provider unique name set, so the dimension is
		// populated before its hierarchies.
		mCommonMUNPrefix = TM1Utils.createCommonMUNPrefix(getProviderUniqueName(),getDimension().getProviderUniqueName());
	}

	// dump methods

	/**
	 * Writes the hierarchy together with its attributes and levels.
	 *
	 * @param writer is the writer where the hierarchy dump is sent.
	 * @param indent is the number of spaces to indent the hierarchy dump.
	 */
	@Override
	public void dump(PrintWriter writer, int indent) {
		printHeader(writer, indent, "TM1Hierarchy"); //$NON-NLS-1$
		printField(writer, indent, "name", getName()); //$NON-NLS-1$
		printField(writer, indent, "uniqueName", getProviderUniqueName()); //$NON-NLS-1$
		printField(writer, indent, "caption", getCaption()); //$NON-NLS-1$
		printField(writer, indent, "structure", Integer.toString(getStructure())); //$NON-NLS-1$
		printField(writer, indent, "cardinality", Long.toString(getCardinality())); //$NON-NLS-1$
		printField(writer, indent, "allMemberUN", getAllMemberUN()); //$NON-NLS-1$
		printField(writer, indent, "defaultMemberUN", getDefaultMemberUN()); //$NON-NLS-1$
		for (TM1Attribute attribute : getAttributes()) {
			attribute.dump(writer, indent+2);
		}
		for (TM1Level level : getLevels()) {
			level.dump(writer, indent+2);
		}

	}
		
	// workflow methods

	/**
	 * Adds a level to this hierarchy.
	 * @param level is the TM1Level object to add.
	 */
	void addLevel(TM1Level level) {
		mLevelsByLUN.put(level.getProviderUniqueName(),level);
		// The list is padded with nulls up to the level number, e.g. adding level 3 to an empty
		// list adds four slots, 0 through 3, before storing it.
		int levelsToAdd = level.getLevelNumber()-mLevelsByNumber.size()+1;
		if (levelsToAdd>0) {
			for (int i=0; i<levelsToAdd; ++i) {
				mLevelsByNumber.add(null);
			}
		}
		mLevelsByNumber.set(level.getLevelNumber(),level);
	}

	/**
	 * Adds a attribute to this hierarchy.
	 * @param attribute is the TM1Attribute object to add.
	 */
	void addAttribute(TM1Attribute attribute) {
		mAttributesByName.put(attribute.getName(), attribute);
		if (attribute.isAlias()){
			// Aliases are added to the list each time, so adding an alias attribute twice lists
			// its name twice while the map keeps one entry.
			mAliasNames.add(attribute.getName());
		}
	}

	/**
	 * Set the accessible roots of the hierarchy.
	 * @param accessibleRoots is the list of accessible roots of the hierarchy.
	 */
	void setAccessibleRoots(List<TM1Member> accessibleRoots){
		// The list is stored without a copy; cached ragged and balanced results are not cleared
		// here.
		mAccessibleRoots = accessibleRoots;
	}
	
}

// EOF
