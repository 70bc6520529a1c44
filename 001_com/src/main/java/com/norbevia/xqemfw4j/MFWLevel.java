package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.LevelType;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

class MFWLevel extends MFWMetadata implements ILevel {

	// Constants
	private static final String CLOSE_BRACKET = "']";
	private static final String EQUAL = "='";
	private static final String OPEN_BRACKET = "[";
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWLevel.class);
	private static final String QUERY_PPDSCODE = "/property[name='PPDS_CODE']"; //$NON-NLS-1$
	private static final String QUERY_CARDINALITY = "/property[name='levelCardinality']/__Value"; //$NON-NLS-1$
	private static final String LEVEL = " Level "; //$NON-NLS-1$
	public static final String BASE_ATTRIBUTE_HIERARCHY_REF = "baseAttributeHierarchyRef"; //$NON-NLS-1$
	/**
	 * Fixed serial version so serialized levels stay compatible while the field layout is
	 * unchanged.
	 */
	static final long serialVersionUID = 7647274105530911872L;

	// Instance fields
	protected String name = null;
	private String id = null;
	protected String uniqueID = null;
	protected String uniqueName = null;
	protected IHierarchy hierarchy = null;
	protected List<IMember> members = null;
	protected List<IProperty> memberProperties = null;
	protected Integer levelIndex = null;
	protected Integer cardinality = null;
	protected Boolean isUnique = null;

	/**
	 * -1 marks the magnitude as not yet read from the model.
	 */
	protected double orderOfMagnitude = -1;
	private List<MFWSortItem> sortItems = null;
	private String v5UniqueName = null;

	protected MFWLevel(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getMembers
	 */
	public List<IMember> getMembers() {
		// An empty list is created lazily. The same mutable instance is returned on every call.
		if (members == null) {
			members = new ArrayList<IMember>();
		}
		return members;
	}

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getHierarchy
	 */
	public IHierarchy getHierarchy() {
		if (hierarchy == null) {
			// The owning hierarchy is resolved from the parent object of hierarchy type and then
			// cached.
			IHierarchy levelHierarchy = (IHierarchy)this.buildParentMetadataObject(MFWModelRes.getInstance().RID_hierarchy);
			hierarchy = levelHierarchy;
		}
		return hierarchy;
	}

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getCardinality
	 */
	public int getCardinality() {
		// The cardinality is read from the model once and cached. A missing value counts as 0.
		if (cardinality == null) {
			String modelCardinality = this.queryValue(QUERY_CARDINALITY);
			if (modelCardinality == null)
				modelCardinality = "0"; //$NON-NLS-1$
			// Integer.valueOf throws NumberFormatException if the model holds non-numeric text.
			cardinality = Integer.valueOf(modelCardinality);
		}
		return cardinality.intValue();
	}

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getMembers(int, int)
	 */
	public List<IMember> getMembers(int startIndex, int count) {
		// The second argument is a count, so the slice ends count members after startIndex.
		List<IMember> items = getMembers();
		return items.subList(startIndex, startIndex + count);
	}

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getNextLevel
	 */
	public ILevel getNextLevel() {
		ILevel nextLevel = null;
		// The leaf level has no next level, so null is returned when index + 1 reaches the level
		// count.
		int index = getIndex() + 1;
		if (index < getHierarchy().getLevels().size()) {
			nextLevel = getHierarchy().getLevels().get(index);
		}
		return nextLevel;
	}

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getPreviousLevel
	 */
	public ILevel getPreviousLevel() {
		ILevel previousLevel = null;
		int index = getIndex() - 1;
		// The root level, at index 0, has no previous level and gets null.
		if (index >= 0) {
			previousLevel = getHierarchy().getLevels().get(index);
		}
		return previousLevel;
	}

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#isLeafLevel
	 */
	public boolean isLeafLevel() {
		int index = getIndex();
		int levelCount = getHierarchy().getLevelCount();
		// With three levels, only index 2 counts as the leaf.
		return index == levelCount - 1;
	}

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#isRootLevel
	 */
	public boolean isRootLevel() {
		int index = getIndex();
		return index == 0;
	}

	/**
	 * {@inheritDoc}
	 *
	 * 
	 * @see com.norbevia.xqe.metadata.ILevel#getMemberProperties
	 */
	public List<IProperty> getMemberProperties() {
		if (memberProperties == null) {
			List<IProperty> propertyList = new ArrayList<IProperty>();
			int i;

            short ridQueryItemFolder = MFWModelRes.getInstance().RID_queryItemFolder;
            short ridQueryItem = MFWModelRes.getInstance().RID_queryItem;
			// The level's handle path is copied with one extra trailing slot, which is overwritten
			// with each query item's handle so the item is resolved through the level's own path.
			MFWMultiRequestHandle[] handles = getHandles();
			List<MFWMultiRequestHandle>handleList = null;
            if (handles != null && handles.length > 0){
				handleList = new ArrayList<MFWMultiRequestHandle>(handles.length+1);
				for(i = 0; i<handles.length; i++){
					handleList.add(handles[i]);
				}
				// This null is only a placeholder for the trailing slot and is replaced before any
				// use.
				handleList.add(null);
			}			

			
			MFWMultiRequestHandle handle;
			// This is a depth-first walk over nested query item folders, using an explicit stack
			// rather than recursion.
			Stack<MFWMultiRequestHandle> stack = new Stack<MFWMultiRequestHandle>();
			stack.push(getHandle());			
			while(stack.size() > 0){
				handle = stack.pop();				
				// Null handles are skipped so that an empty slot never reaches the RID lookup.
				if(handle == null){
					continue;
				}
				// Only query items become properties; any other handle is treated as a container
				// whose children are expanded.
				if(handle.getInfo().getRID() == ridQueryItem){					
					handleList.set(handleList.size()-1, handle);					
					MFWQueryItemOfLevel queryItem = (MFWQueryItemOfLevel)getConnection().mfwObjectToMetadataObject(handleList.toArray(new MFWMultiRequestHandle[handleList.size()]));
					propertyList.add(queryItem);				
				}
				else{		
					// Children are pushed in reverse so they pop in model order. Folders are
					// pushed after items, so a node's folders are walked before its direct items.
					MFWMultiRequestHandle[] hQueryItems = queryHandles(handle,ridQueryItem,new short[]{});
					for(i = hQueryItems.length-1; i >= 0; i--){						
						stack.push(hQueryItems[i]);
					}
					MFWMultiRequestHandle[] hQueryItemFolders = queryHandles(handle,ridQueryItemFolder, new short[]{});
					for (i = hQueryItemFolders.length-1; i >= 0; i--){						
						stack.push(hQueryItemFolders[i]);
					}
				}
			}			
			// The result is cached read-only, so callers cannot change the shared property list.
			memberProperties = Collections.unmodifiableList(propertyList);
		}
		return memberProperties;
	}	

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getSortItems
	 */
	public ISortItem[] getSortItems() {
		if (sortItems == null) {
			ArrayList<MFWSortItem> localSortItems = new ArrayList<MFWSortItem>();
			// Each sort item handle is wrapped on its own; the wrappers are built once and then
			// cached.
			MFWMultiRequestHandle[] sortItemHandles = this.queryHandles(MFWModelRes.getInstance().RID_sortItem, new short[]{});
			for (MFWMultiRequestHandle sortItemHandle : sortItemHandles) {
				MFWSortItem sortItem = new MFWSortItem(this.getConnection(),new MFWMultiRequestHandle[] { sortItemHandle });
				localSortItems.add(sortItem);
			}
			sortItems = localSortItems;
		}
		// A new array is returned on each call, so callers cannot alter the cached list.
		return sortItems.toArray(new MFWSortItem[sortItems.size()]);
	}

	/**
	 * Retrieve a specific member property of the level.
	 * 
	 * @param propertyName IProperty property name
	 * @return IProperty
	 * @see IProperty
	 */
	public IProperty getMemberProperty(String propertyName) {
		// The first property whose unique name matches exactly is returned, or null if none
		// matches.
		List<IProperty> allProperties = getMemberProperties();
		Iterator<IProperty> propertiesIterator = allProperties.iterator();
		while (propertiesIterator.hasNext()) {
			IProperty prop = propertiesIterator.next();
			if (prop.getUniqueName().equals(propertyName))
			{
				return prop;
			}
		}
		return null;
	}

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getDataType
	 */
	public IDataType getDataType() {
		return LevelType.LEVELTYPE;
	}

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#isUnique
	 */
	public boolean isUnique() {
		if (isUnique == null) {
			String booleanString = this.queryValue(MFWModelRes.getInstance().RID_isUnique, new short[]{});
			// Only the exact lowercase string "true" gives true. A missing value or any other text
			// gives false.
			isUnique = "true".equals(booleanString)? true : false; //$NON-NLS-1$
		}
		return isUnique.booleanValue();
	}

	/**
	 * @see com.norbevia.xqe.metadata.ILevel#getOrderOfMagnitude
	 */
	public double getOrderOfMagnitude() {
		// A value of -1 means "not yet loaded". A stored magnitude of exactly -1 would therefore
		// be queried again on every call.
		if (orderOfMagnitude == -1D) {
			String orderOfMagnitudeString = this.queryValue("orderOfMagnitude"); //$NON-NLS-1$
			if (orderOfMagnitudeString == null)
				orderOfMagnitudeString = "0"; //$NON-NLS-1$
			try {
				// A decimal comma is accepted, so "2,5" parses as 2.5.
				String d = orderOfMagnitudeString.replaceAll(",","."); //$NON-NLS-1$ //$NON-NLS-2$
				orderOfMagnitude = Double.parseDouble(d);
			} catch (NumberFormatException e1) {
				// Text that cannot be parsed is cached as 0.0, so the query is not repeated.
				orderOfMagnitude = 0.0;
			}
		}
		return orderOfMagnitude;
	}
	
	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getIndex
	 */
	public int getIndex() {
		// The position is cached after the first lookup in the parent hierarchy.
		if(levelIndex == null){
			levelIndex = getHierarchy().getLevelIndex(this);
		}
        return levelIndex.intValue();
	}
	
	/**
	 * Retrieve the dimension to which this level belongs.
	 *
	 * @return IDimension dimension to which this level belongs
	 */

	public IDimension getDimension() {
		return getHierarchy().getDimension();
	}

	public MetadataType getObjectType() {
		return MetadataType.LEVEL;
	}

	/** 
	 * Return a unique name of the level that can be used by the query building APIs
	 * 
	 * @return the V5 unique name or <code>null</code>
	 */
	public String getV5UniqueName() {
		
		// The name is built once and cached. A null result is rebuilt on the next call.
		if (v5UniqueName == null) {
			String levelV5UniqueName = null;
			
			IMetadata parentObj = getParentObjectSkipFolders();
			
			// if it does not have a parent, then it must belong to a dimension
			if (parentObj == null) {
				
				// it should belong to the hierarchy
				levelV5UniqueName = UniqueNameGenerator.appendUniqueName(((MFWHierarchy)getHierarchy()).getV5UniqueName(), this.getName());

			} else {
				String parentName = ((MFWMetadata)parentObj).getV5UniqueName();
				
				if (parentObj instanceof MFWShortcut) {
					// if it's a shortcut, then we know it is a shortcut to the immediate parent hierarchy
					// if the parent hierarchy is from the namespace, we need to prepend the dimension name
					if (((MFWShortcut)parentObj).getTarget() instanceof INamespace) {
						levelV5UniqueName = UniqueNameGenerator.appendUniqueName(parentName, this.getDimension().getName(), 
								this.getHierarchy().getName(), this.getName());
					} else {
						// the target of the shortcut belongs to a dimension (either remote or within same package)
						levelV5UniqueName = UniqueNameGenerator.appendUniqueName(parentName, this.getHierarchy().getName(), this.getName());
					}

				} else {
					// Any other parent already includes the hierarchy path, so only the level name
					// is appended.
					levelV5UniqueName = UniqueNameGenerator.appendUniqueName(parentName, this.getName());
				}
			}
			
			v5UniqueName = levelV5UniqueName;
		}
		return v5UniqueName;
	}

	/**
	 * <p>Create a unique name of the level that can be used by the query building APIs</p>
	 * 
	 * @param aHierarchy the hierarchy to be create a level unique name for
	 * @param levelNumber the index of the level in the hierarchy.
	 * @return the V5 unique name of a level
	 */
	protected static String createLevelUniqueName(IHierarchy aHierarchy, int levelNumber) {
		
		// Shell hierarchies skip the connection lookup. The name built below does not depend on
		// it.
		if (!aHierarchy.isShell()) {
			MetadataConnection connection = aHierarchy.getConnection();
			if ( connection == null)
				connection = aHierarchy.getDimension().getConnection();
		}
		
		// For hierarchy "Time" and level 2, this builds "Time Level 2", which is then made unique
		// under the hierarchy name.
		StringBuilder strBuf = new StringBuilder(aHierarchy.getName());
		strBuf.append(LEVEL).append(levelNumber);

		return UniqueNameGenerator.createUniqueName(aHierarchy.getName(), strBuf.toString());
	}
	
	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#isAutoGenerated
	 */
	public boolean isAutoGenerated() {
		return false;
	}
	
	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getBeanPropertySupport
	 */
    public BeanPropertySupport getBeanPropertySupport() {return BEAN_PROPERTY_SUPPORT;};
    
	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getUniqueID
	 */
	public String getUniqueID(){
		if (uniqueID == null) {
			uniqueID = queryValue(QUERY_PPDSCODE);
		}
		return uniqueID;
	}

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getUniqueName
	 */
	public String getUniqueName(){
		if (uniqueName == null) {
			// An external name set in the model takes precedence; the default name is built only
			// when none is present.
			String memberUniqueName = this.queryValue(MFWModelRes.getInstance().RID_externalName, new short[]{});
			if (memberUniqueName == null) {
				memberUniqueName = buildDefaultUniqueName();
			}
			uniqueName = memberUniqueName;
		}
		return uniqueName;
	}

	/**
	 * 
	 * Note that since a level does not contain a root memeber set,
	 * this method always returns null.
	 * 
	 * @param memberUniqueName unique name of the member to look up
	 * @return always <code>null</code>
	 */
	public IMember getMember(String memberUniqueName) {
		return null;
	}

	/**
	 * Build a default unique name of this level. 
	 * 
	 * @return default unique name of this level
	 */
	protected String buildDefaultUniqueName()
	{
		// The default is dimension, hierarchy and level unique names joined by dots.
		StringBuilder sb = new StringBuilder();
		sb.append(UniqueNameGenerator.createUniqueName(getHierarchy().getDimension().getName()));
		sb.append(".");
		sb.append(UniqueNameGenerator.createUniqueName(getHierarchy().getName()));
		sb.append(".");
		sb.append(UniqueNameGenerator.createUniqueName(getName()));
		return sb.toString();
	}
	
	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getName
	 */
	public String getName() {
		if (name == null) {	
			name = queryName();
		}
		return name;
	}

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getDescription
	 */
	public String getDescription() {
		if(description == null){
			description = queryDescription();			
		}
		return description;
	}

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getScreenTip
	 */
	public String getScreenTip() {
		if(screenTip == null){
			screenTip = queryScreenTip();
		}
		return screenTip;
	}

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#getID
	 */
	public String getID() {
		if(id == null){
			id = buildID();
		}
		return id;
	}

	/** {@inheritDoc}
	 * @see com.norbevia.xqe.metadata.ILevel#isDMR
	 */
	public boolean isDMR() {
		return getDimension().isDMR();
	}

}
