package com.norbevia.xqe.metadata;

import com.norbevia.xqe.data.values.DateValue;

import java.util.List;

/**
 * Interface representing a dimension object in the metadata
 */
public interface IDimension extends IMetadata {
    /** TRUE string for compatibility keyword check */
    public static final String TRUE = "true";

    /** {@inheritDoc} */
	@Override
    String getUniqueName();

	/**
	 * Gets the cube that this dimension is defined within.
	 * @return
	 */	
    ICube getCube();
    
    /**
     * Gets the hierarchies defined for this dimension
     * @return
     */
    List<IHierarchy> getHierarchies();
    
    /**
     * Gets the default hierarchy for this dimension
     * @return
     */
    IHierarchy getDefaultHierarchy();
    
    /** Gets the total cardinality of all members in the dimension
     * @return
     */
    int getCardinality();

    /** Returns the number of hierarchies in this dimension
     * @return The number of hierarchies in this dimensions
     **/
    int getHierarchyCount();
	
    /**
     * Returns true if this dimension does not have a corresponding MSAS dimension
     * and is simply a flat list of KF members.
     * @return
     */
    boolean isDBMeasureDimension();

    /**
     * Returns true if this dimension is a Measure Dimension
     * @return True if this dimension is a Measure Dimension
     */
    boolean isMeasuresDimension();

    /**
     * Returns true if this dimension represents other type of dimension which is
     * not a measure dimension and not a time dimension
     * @return True if this dimension represents other types of dimensions   
     */
    boolean isRegularDimension();

    /**
     * Returns true if this dimension represents time dimension
     * @return True if this dimension represents time dimension
     */
    boolean isTimeDimension();

    /**
     * Returns the specified child hierarchy for this dimension given its unique name.
     * @param hierarchyUniqueName - the unique name of the hierarchy that you want to locate
     * @return The found hierarchy or null if not found
     */
    IHierarchy getHierarchy(String hierarchyUniqueName);
 
    /** 
     * Returns the specified child hierarchy for this dimension given its unique
     * name.  This can return a found hierarchy (with a valid period of Null - Null)
     * or a hierarchy that is valid from the startPeriod to the endPeriod dates
     * @param hierarchyUniqueName - the unique name of the hierarchy that you want to locate
     * @param startPeriodDate - the starting period for which the hierarchy is valid.  If
     * null, an xmun is used to return an objectReference
     * @param endPeriodDate - the ending period for which the hierarchy is valid.  If null, 
     * an xmun is used to return an objectAccess handle.
     * @return The found hierarchy or null if not found
     **/
    IHierarchy getHierarchy(String hierarchyUniqueName, String parentDimensionUniqueName,
    		DateValue startPeriodDate, DateValue endPeriodDate);

    /**
     * Returns this dimension's order within its cube based on the xml
     * document order.
     */
    int getIndex();
    
    /**
     * Returns the index of the named child hierarchy within this dimension.
     * 
     * @param hierarchyName the name of the child hierarchy that we want to
     * 						get the index for
     * @return int - the index of the named child hierarchy within this dimension
     */
    public int getIndex(String hierarchyName);

    /**
     * Returns the index of this level within dimension.
     * 
     * @param level
     * @return
     */
    public int getLevelIndex(ILevel level);
	
    /**
     * Gets a level in this dimension at the specified index.
     * 
     * @param index the index that you want to retrieve the level from
     * @return ILevel - the level at the specified location of this dimension
     */
	public ILevel getLevel(int index);
	
    /**
     * Returns the total number of levels in this dimension across all hierarchies.
     */    
    public int getLevelCount();
	
    /**
     * Returns the index of this hierarchy within this dimension.
     * @param hierarchy
     * @return the index of this hierarchy
     */
    int getHierarchyIndex(IHierarchy hierarchy);
	
    /**
     * Fetches the hierarchy defined at the specified index of this dimension.
     * @param hierarchyIndex
     * @return the hierarchy at the specified index
     */
    IHierarchy getHierarchy(int hierarchyIndex);

    /**
     * Returns the default members of this dimension.  There will be one member
     * for every hierarchy of this dimension.
     * @return
     */
    IMember[] getMembers ();

    /**
     * Returnsxmun of matching level or null if not found
     * @param levelUniqueName - name to match against.
     * @return levelxmun
     **/
    ILevel getLevel(String levelUniqueName);

    /**
     * Returns xmun of matching member or null if not found
     * @param memberUniqueName - name to match against.
     * @return memberxmun 	
     **/	
	IMember getMember(String memberUniqueName);

    /**
     * Returns true if the dimension is supposed to roll up
     * @return true if the dimension is supposed to roll up
     */
    public boolean getMembersRollup();

    /**
     * Indicates if this dimension only has a shell defined in the metadata, not
     * yet populated with real data.
     * @return true if this dimension only has a shell defined in the metadata
     */
    public boolean isShell();

    /**
     * Returns an enumerated set of values that indicates the type of dimension we have
     * @return
     */
    DimensionTypeEnum getType();

    /**
     * Returns <code>true</code> if this dimension is defined in a DMR data source (may
     * be in a DMR cube OR relational)
     * @return	<code>true</code> if defined in a DMR data source
     */
    public boolean isDMR();
    
    /**
     * Indicates if this dimension is shareable or not.  Computed at bootstrap time
     * based on AtomicCube configuration property shareDimensions.
     * @return true if shareable
     */
    public boolean isShareable();

    /** 
     * Returns the order of magnitude of the number of members of this dimension
     **/
    public double getOrderOfMagnitude();

    /**
     * Indicates if this dimension is under a name-space shortcut.
     * 
     * @return true if dimension is under name-space shortcut
     */
    public boolean isUnderNamespaceShortcut();

    /**
     * Fetches the parent name-space that this dimension is under in the metadata tree.
     * 
     * @return name-space object
     */
    public INamespace getParentNamespace();

    /**
     * Fetches the IDs or names for the name space hierarchy this dimension is under,
     * from the target name-space up to the outermost name-space.
     * @return String array of names or IDs depending what was set up by the caller via
     * the xqe.MUNOptions property in the qcm.
     */
    public String[] getParentNamespaces();

    /**
     * Indicates if the default hierarchy of this dimension exists in the model
     * @return true if the default hierarchy exists in the model
     */
    public boolean isDefaultHierarchyExistInModel();

    /**
     * Returns the dimension re-directed under the target name-space if this
     * dimension is under a shortcut and accessed from outside the shortcut context
     * @return re-directed dimension
     */
	public IDimension getDimUnderTargetNamespace();

	/**
	 * Builds and returns the 'relatedHierarchies' list of cube hierarchy uniqueNames
	 * that are related to this dimension
	 * @return new IScopeRelationship object containing precedence or descendant relationship
	 */
	public IScopeRelationship getScopeRelationship(IMetadata measure);

	/**
	 * Get list of filters applicable for this dimension according
	 * to context.
	 * @return
	 */
	public List<IEmbeddedFilter> getFilters();

	/**
	 * Filters applied when previewing, kept apart from getFilters.
	 */
	public List<IEmbeddedFilter> getPreviewFilters();

	/**
	 * Security filters, kept apart from the context filters returned by getFilters.
	 */
	public List<IEmbeddedFilter> getSecurityFilters();
	
	/**
	 * Indicates if two hierarchies specified are from the same dimension.
	 * @param h1 hierarchy 1 to compare
	 * @param h2 hierarchy 2 to compare
	 * @return true if these two hierarchies belong to the same dimension
	 */
	public boolean compareTDHierarchies(IHierarchy h1, IHierarchy h2);

	/**
	 * Returns true if this is a key figure dimension of an SAP BW cube.
	 */
	public boolean isKeyFigureStructure();

	/**
	 * Returns <code>true</code> if the dimension is of 'Attribute' dimension type
	 * 
	 * @return true if 'Attribute' dimension type 
	 */
	public boolean isAttributeDimension();

	/**
	 * Returns <code>true</code> if dimension's 'sortMembersData' property is set
	 * 
	 * @return true if dimension's 'sortMembersData' property is set 
	 */
	public boolean getSortMembersData();

	/**
	 * Paired with getSortMembersData, adding whether MRF is enabled alongside member sorting.
	 */
	public boolean getSortMembersAndEnableMrf();

    /**
     * Gets the original 'shortcut' for the current dimension
     * 
     * @param expr
     * @return
     */
	public IDimension getShortcutTarget(IDimension expr);

	/**
	 * @return true if we entered this dimension through a dimension-view
	 */
	public boolean isAccessedViaShortcut();

	/**
	 * @return shortcut object if we entered this dimension within a  name-space
	 * shortcut, but not through a 'dimension-view'
	 */
	public IShortcut getShortcut();

	/**
	 * True when this dimension was built from a database query subject rather than read directly
	 * from cube metadata.
	 */
	boolean convertedFromDBQuerySubject();

}
