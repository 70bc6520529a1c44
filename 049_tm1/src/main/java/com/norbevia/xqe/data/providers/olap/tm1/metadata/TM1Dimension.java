package com.norbevia.xqe.data.providers.olap.tm1.metadata;

import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1Field;
import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1RowsetView;
import com.ibm.norbevia.tm1.TM1Exception;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Instances of this class are used to represent dimensions from TM1 metadata.
 *
 */
public final class TM1Dimension extends TM1Metadata {

	// data fields
	
	private long mCardinality;
	private int mOrdinal;
	private String mDefaultHierarchyName;
	private int mNumLevels;
	private boolean mMeasureDimension;
	private boolean mTimeDimension;
	private Boolean hasMemberCaptionAttribute;

	// hierarchies on this dimension indexed by hierarchy unique name
	private final Map<String,TM1Hierarchy> mHierarchiesByHUN = new LinkedHashMap<String,TM1Hierarchy>();
	
	// attributes for this dimension
	private final Map<String, TM1Attribute> mAttributesByName = new LinkedHashMap<String, TM1Attribute>();

	// public fields

	/**
	 * Enumeration of field names in the row returned by:
	 * 	- a query of the MDSCHEMA_DIMENSIONS schema rowset
	 * 	
	 * 
	 */
	public enum TM1DimensionFields implements ITM1Field {
		CUBE_NAME,
		DIMENSION_NAME,
		DIMENSION_UNIQUE_NAME,
		DIMENSION_CAPTION,
		DIMENSION_CARDINALITY,
		DIMENSION_ORDINAL,
		DEFAULT_HIERARCHY,
		NUM_LEVELS;

		private final String mFieldName;

		private TM1DimensionFields() {
			mFieldName = name();
		}

		private TM1DimensionFields(String fieldName) {
			mFieldName = fieldName;
		}

		@Override
		public String getFieldName() {
			return mFieldName;
		}
	}

	/**
	 * Constructor.
	 * @param cube is a reference to a TM1Cube object.
	 */
	public TM1Dimension(TM1Cube cube)  {
		super(cube);
	}

	// accessor methods

	/**
	 * Returns a reference to the cube owning this dimension.
	 * @return a reference to a TM1Cube object.
	 */
	public TM1Cube getCube() {
		return (TM1Cube)getParent();
	}

	/**
	 * Gets the metadata type for this object.
	 * @return {@link TM1MetadataType#DIMENSION DIMENSION}
	 */
	@Override
	public TM1MetadataType getType() {
		return TM1MetadataType.DIMENSION;
	}

	/**
	 * The unique name defaults to the provider unique name on first use and is cached from then
	 * on.
	 */
	@Override
	public String getUniqueName() {
		if (null==mUniqueName) {
			mUniqueName = mProviderUniqueName;
		}
		return mUniqueName;
	}

	/**
	 * Returns the cardinality of this dimension.
	 * @return the cardinality of the dimension.
	 */
	public long getCardinality() {
		return mCardinality;
	}

	/**
	 * Returns the ordinal of the dimension.
	 * @return the ordinal of the dimension.
	 */
	public int getOrdinal() {
		return mOrdinal;
	}

	/**
	 * Gets the name of the default hierarchy for this dimension.
	 * @return the name of the default hierarchy.
	 */
	public String getDefaultHierarchyName() {
		return mDefaultHierarchyName;
	}

	/**
	 * Gets the number of levels in this dimension.
	 * @return the number of levels in this dimension.
	 */
	public int getNumLevels() {
		return mNumLevels;
	}
	
	/**
	 * Determines if this is the measures dimension
	 * @return true if this is the measures dimension; false otherwise.
	 */
	public boolean isMeasureDimension() {
		return mMeasureDimension;
	}

	/**
	 * Determines if this is the time dimension.
	 * @return true if this is the time dimension; false otherwise.
	 */
	public boolean isTimeDimension() {
		return mTimeDimension;
	}

	/**
	 * The result is computed once and cached, so attributes added after the first call are not
	 * reflected.
	 */
	public boolean hasMemberCaptionAttribute() {
		if (hasMemberCaptionAttribute==null) {
			hasMemberCaptionAttribute = false;
			for(String name: mAttributesByName.keySet())
			{
				// The match ignores case, so an attribute named "member_caption" also counts.
				if(name.equalsIgnoreCase(TM1Member.TM1MemberFields.MEMBER_CAPTION.name()))
				{
					hasMemberCaptionAttribute = true;
					break;
				}
			}
		}
		return hasMemberCaptionAttribute;
	}

	/**
	 * The collection of hierarchies on this dimension.
	 * @return an unmodifiable view of the list of hierarchies on this dimension.
	 */
	public Collection<TM1Hierarchy> getHierarchies() {
		return Collections.unmodifiableCollection(mHierarchiesByHUN.values());
	}

	/**
	 * The default hierarchy on this dimension.
	 * @return a reference to the default TM1 hierarchy on this dimension.
	 */
	public TM1Hierarchy getDefaultHierarchy() {
		// Names are compared exactly and case-sensitively; the result is null when no hierarchy
		// has the default name, for example before any hierarchy is added.
		for (TM1Hierarchy hierarchy : getHierarchies()) {
			if (hierarchy.getName().equals(mDefaultHierarchyName)) {
				return hierarchy;
			}
		}
		return null;
	}


	/**
	 * Finds a hierarchy with a given unique name on this dimension.
	 * @param hun is the hierarchy unique name.
	 * @return the hierarchy with the requested unique name; null if not found.
	 */
	public TM1Hierarchy findHierarchy(String hun) {
		return mHierarchiesByHUN.get(hun);
	}

	/**
	 * The collection of attributes on this dimension.
	 * @return an unmodifiable view of the list of attributes on this dimension.
	 */
	public Collection<TM1Attribute> getAttributes() {
		return Collections.unmodifiableCollection(mAttributesByName.values());
	}
	
	
	/**
	 * Finds an attribute on this dimension given an attribute name.
	 * @param name is the dimension attribute name.
	 * @return the TM1Attribute with the requested attribute name; null if not found.
	 */
	public TM1Attribute findAttribute(String name) {
		return mAttributesByName.get(name);
	}

	// population methods

	public void populate(ITM1RowsetView<TM1DimensionFields> view) throws TM1Exception {
		mName = view.getStringField(TM1DimensionFields.DIMENSION_NAME);
		mProviderUniqueName = view.getStringField(TM1DimensionFields.DIMENSION_UNIQUE_NAME);
		// The caption is taken from DIMENSION_NAME, not DIMENSION_CAPTION.
		mProviderCaption = view.getStringField(TM1DimensionFields.DIMENSION_NAME);
		mCardinality = view.getIntegerField(TM1DimensionFields.DIMENSION_CARDINALITY);
		// The cast to int truncates ordinals and level counts beyond the int range.
		mOrdinal = (int)view.getIntegerField(TM1DimensionFields.DIMENSION_ORDINAL);
		mDefaultHierarchyName = view.getStringField(TM1DimensionFields.DEFAULT_HIERARCHY);
		mNumLevels = (int)view.getIntegerField(TM1DimensionFields.NUM_LEVELS);
		// The cube's measure and time unique names must already be set before populate runs, or
		// both flags come out false.
		mMeasureDimension = mProviderUniqueName.equals(getCube().getMeasureDUN());
		mTimeDimension = mProviderUniqueName.equals(getCube().getTimeDUN());
	}

	// dump methods

	@Override
	public void dump(PrintWriter writer, int indent) {
		printHeader(writer, indent, "TM1Dimension"); //$NON-NLS-1$
		printField(writer, indent, "name", getName()); //$NON-NLS-1$
		printField(writer, indent, "uniqueName", getProviderUniqueName()); //$NON-NLS-1$
		printField(writer, indent, "caption", getCaption()); //$NON-NLS-1$
		printField(writer, indent, "ordinal", Integer.toString(getOrdinal())); //$NON-NLS-1$
		printField(writer, indent, "cardinality", Long.toString(getCardinality())); //$NON-NLS-1$
		printField(writer, indent, "numLevels", Integer.toString(getNumLevels())); //$NON-NLS-1$
		printField(writer, indent, "defaultHierarchyName", getDefaultHierarchyName()); //$NON-NLS-1$
		for (TM1Attribute attribute : getAttributes()) {
			attribute.dump(writer, indent+2);
		}
		for (TM1Hierarchy hierarchy : getHierarchies()) {
			hierarchy.dump(writer, indent+2);
		}
	}

	// workflow methods

	/**
	 * Adds a hierarchy to the dimension.
	 * @param hierarchy is the hierarchy to add.
	 */
	void addHierarchy(TM1Hierarchy hierarchy) {
		// A second hierarchy with the same provider unique name replaces the first, keeping its
		// original insertion position.
		mHierarchiesByHUN.put(hierarchy.getProviderUniqueName(),hierarchy);
		// The first hierarchy added becomes the default only when the rowset gave no default name.
		if (null==mDefaultHierarchyName || mDefaultHierarchyName.length()==0) {
			mDefaultHierarchyName = hierarchy.getName();
		}
	}
	
	
	/**
	 * Adds an attribute to the dimension.
	 * @param attr is the dimension attribute to add.
	 */
	void addAttribute(TM1Attribute attr) {
		mAttributesByName.put(attr.getName(), attr);
	}



}

// EOF
