package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.HierarchyType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.Metadata;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Metadata for one hierarchy of a dimension; member caches (all members, default, null and
 * provider-default members) are built lazily under membersLock and cleared by flushHierarchy.
 */
public class Hierarchy extends Metadata implements IHierarchy
{
	
	
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(Hierarchy.class);
    private static final String LEFT_BRACE = "[";
    private static final String DOT_LEFT_BRACE = ".[";
    
	private long flushTime;
    private IDimension dimension;         // parent
    private int hierarchyIndex;           // this hierarchy's index within the dimension
    private int hierarchyOrdinal;         // this hierarchy's ordinal position within the cube
    
    private OrderedMap<ILevel> levels;
    protected IMember defaultMember;
    protected IMember[] allMembers;
    
    private boolean isUnbalanced;
    private boolean isRagged;
	private boolean isParentChild;
	protected Boolean isMultiRoot;
	
	private IMember nullMember = null;
	private IMember providerDefaultMember = null;
	private IMember highestLevelRollup = null;
	
	protected ReadWriteLock membersLock = new ReentrantReadWriteLock();
	
	/**
	 * Constant for a logger instance
	 */
	protected static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE,
		"XQE","Exception", LogLevel.ERROR);//$NON-NLS-1$ //$NON-NLS-2$


    public Hierarchy(String name, Dimension d, boolean setHierarchyWithDefaultHierarchy)
    {
        super(name);
		initializeHierarchy(d, setHierarchyWithDefaultHierarchy);
    }
    
    public Hierarchy(String name, Dimension d)
    {
        super(name);
		initializeHierarchy(d, true);
    }

	/**
	 * Registration with the dimension must come before reading the index, since getHierarchyIndex
	 * looks this hierarchy up; computeOrdinal in turn needs that index.
	 */
	protected void initializeHierarchy(Dimension theDimension, boolean setHierarchyWithDefaultHierarchy)
	{
		dimension = theDimension;
		levels = new OrderedMap<ILevel>();
		allMembers = null;
		theDimension.setHierarchy(this, setHierarchyWithDefaultHierarchy);
		hierarchyIndex = dimension.getHierarchyIndex(this);
		computeOrdinal();
	}

    /**
     * Computes the ordinal of the hierarchy in the cube.
     * Measures is *always* numbered zero.  Each hierarchy after
     * that increments the counter by one.
     * @param pCube
     * @return the position of this hierarchy in the cube
     */
    
    protected int computeOrdinal(ICube pCube)
    {
    	int ordinal;
    	if (dimension.isMeasuresDimension()) 
    	{
    		ordinal = 0;
    	} 
    	else 
    	{
    		ordinal = 1;
    		List<IDimension> dimList = pCube.getDimensions();
    		// The cast to Dimension[] fails with ArrayStoreException if the cube holds any other
    		// IDimension implementation.
    		Dimension[] dims = dimList.toArray(new Dimension[0]);
    		// Only dimensions before this one's index in the cube contribute to the ordinal; the
    		// loop stops at the first one at or past it.
    		int maxIndex = dimension.getIndex(pCube.getName());
    		
    		// get the ordinal position of all parent dimensions
        	for (int i = 0 ; i < dims.length ; i++)
        	{
        		Dimension dim = dims[i];
        		// if the dimension is less than the maximum allowed then continue
        		if (i < maxIndex)
        		{
        			// only include the hierarchy ordinal when the dimension is not the measures dimension
        			if (!dim.isMeasuresDimension())
        			{
        				// Each earlier non-measures dimension adds its hierarchy count, e.g.
        				// measures, then dimensions with 2 and 3 hierarchies, then this
        				// dimension's second hierarchy (index 1): 1 + 2 + 3 + 1 = 7.
        				ordinal += dim.getHierarchyOrdinalCounter();
        			}
        		}
        		else 
        		{
        			break;
        		}
        	}
        	
        	// update the ordinal for the hierarchy
        	ordinal += hierarchyIndex;
        }
        
        return ordinal;
    }
    
    public void computeOrdinal()
    {
    	hierarchyOrdinal = computeOrdinal(getDimension().getCube());
    }
    
    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    ////
    //// IMetadata Implementation
    ////
    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    
	/* @see com.norbevia.xqe.metadata.IMetadata#getDataType()
	 */
	@Override
	public IDataType getDataType() 
	{
		return HierarchyType.HIERARCHYTYPE;
	}
	
	
	/* @see com.norbevia.xqe.metadata.IMetadata#setName(String)
	 */
	@Override
	public void setName(String name)
	{
		//Do nothing
	}
    
	@Override
	public int getCardinality()
	{
		return 1;
	}

    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    ////
    //// IMetadataCubics Implementation
    ////
    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    
    @Override
	public boolean isRagged()
    {
    	return isRagged;
    }

	protected void setRagged(boolean ragged) 
	{
    	isRagged = ragged;        	
    }
    
    @Override
	public boolean isUnbalanced()
    {
    	return isUnbalanced;
    }
    protected void setUnbalanced(boolean unbalanced)
    {
    	isUnbalanced = unbalanced;
    }

    @Override
	public boolean isParentChild()
    {
        return isParentChild;
    }
    
    protected void setParentChild(boolean parentChild)
    {
    	isParentChild = parentChild;
    }
    
    @Override
    public String createCalculatedMemberUniqueName(String suffix)
    {
        // return string of format  "<hierarchy unique name>.[<suffix>]"
        return UniqueNameGenerator.appendUniqueName(getUniqueName(), suffix);
    }
    
    /**
     * Gets the dimension to which this hierarchy belongs.
     * @return Dimension - the parent dimension
     */
    @Override
	public IDimension getDimension()
    {
        return dimension;
    }
    
    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    ////
    //// IPropertiesCubics Implementation
    ////
    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    
    protected void setDefaultProperties() 
    {
        // Set the defaults for this hierarchy.
        setProperty("all level", "No");
        setProperty("all caption", "");
        setProperty("default member", "");
    }

    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    ////
    //// Hierarchy Specific Implementation
    ////
    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    
    /**
     * Flush all cached members of this hierarchy and of its levels.
     */
	public void flushHierarchy()
    {
    	// Clears only allMembers and defaultMember; the null, provider-default and
    	// highest-level-rollup members survive a flush.
    	XQEDebugLog.out.println("Flushing Hierarchy :" + this.getName());
		
    	membersLock.writeLock().lock();
    	try
    	{
    		allMembers = null;
    		defaultMember = null;
    	}
    	finally
    	{
    		membersLock.writeLock().unlock();
    	}
		
	    // Flush all members in levels.
	    for (int i = 0; i < levels.size(); i++)
	    {
	    	// Levels are flushed outside the members lock, so a reader can refill allMembers from
	    	// levels that are not yet flushed.
	    	Level l = (Level)levels.get(i);
	    	l.flushLevel();
	    }
	    
	    // Recorded after all levels are flushed, so a caller comparing times sees the flush as
	    // complete.
	    flushTime = System.currentTimeMillis();
    }
    
    
	public long getFlushTime() 
	{
		return flushTime;
	}

    /** 
     * Adds the given level to this hierarchy.
     * @param l
     */
    public void setLevel(ILevel l)
    {
        levels.put(l);
    }   
    
    /**
     * Gets the index of this hierarchy within its dimension.
     * @return int - index
     */
	public int getIndex()
    {
        return hierarchyIndex;
    }
    
    /**
     * Measures is always zero.  Each hierarchy after that increments the 
     * counter by one. Each hierarchy therefore can be identified by 
     * ordinal position.
     * @return the hierarchy's ordinal position in the cube.
     * 
     */
	public int getOrdinal()
    {
        return hierarchyOrdinal;
    }
    
    /**
     * The cube name is ignored; the ordinal computed for this hierarchy is returned.
     * @param cubeName
     * @return the hierarchy's ordinal position in the cube.
     */
	public int getOrdinal(String cubeName)
    {
    	return getOrdinal();
    }
    
    
    /**
     * Gets the number of levels in this hierarchy.
     * @return int - number of levels
     */
    @Override
	public int getLevelCount()
	{
		return levels.size();
	}

    /**
     * Get the list of levels for this hierarchy.
     * @return List - collection of levels
     */
    @Override
	public List<ILevel> getLevels()
    {
        return levels.toArrayList();
    }

    /**
     * Gets a specific level in this hierarchy, given it's name (eg. "Months").
     * @param levName - name of level to get
     * @return Level - might be null if not found
     */
    @Override
	public ILevel getLevel(String levName)
    {
    	// A qualified name such as "[Dim].[Hier].[Level]" is reduced to its last identifier before
    	// lookup.
    	if (levName.indexOf(DOT_LEFT_BRACE)!=-1) {
    		levName = UniqueNameParser.parseLastIdentifier(levName);
    	}
    	// Levels are keyed by plain name, so escaped square brackets are unescaped first.
    	levName = com.norbevia.xqe.util.UniqueNameParser.undoEscapedSquareBracket(levName);
        return levels.get(levName);
    }

    /**
     * Gets the zero-based index of the specified level in the hierarchy.
     * Returns -1 if not found.
     * 
     * @param l
     * @return int
     */
    @Override
	public int getLevelIndex(ILevel l)
    {
        return levels.indexOf(l);
    }
    
    /**
     * Gets a specific level in this hierarchy, given its number.
     * @param index - level number (0-based)
     * @return Level
     */
    @Override
	public ILevel getLevel(int index)
    {
    	ILevel level = null;
    	if (levels != null)
    	{
    		if ( (index >= 0) && (index < levels.size()) )
    		{
    			level = levels.get(index);
    		}
    	} // else null
    	
    	return level;
    }

    /**
     *  Get the members of this hierarchy.
     */
    @Override
	public IMember[] getMembers()
    {    	
		// Fast path under the read lock; the cache is built under the write lock, and the null
		// check is repeated there because another thread may have built it between the two locks.
		membersLock.readLock().lock();
		try
		{
			if (allMembers != null)
			{
				return allMembers;
			}
		}
		finally
		{
			membersLock.readLock().unlock();
		}

		membersLock.writeLock().lock();

		try
		{
			if (allMembers == null)
			{
				List<IMember> al = new ArrayList<IMember>();
				java.util.List<IMember> mems = getVisibleRoots();

				for (int i = 0 ; i < mems.size() ; i++)
				{
					// get all children but don't get dummies
					//NOTE: 1 is for getting only non dummy members whereas 5 is for getting all the members
					//(see the getDescendants method with memberFlag parameter)
					if (((IMemberCubics)mems.get(i)).isFillerMember()){
						// Flag 1 skips dummy members below a filler root; flag 5 returns all
						// members.
						al.addAll(((IMemberCubics)mems.get(i)).getDescendants( getLevelCount()-1,DescendantsRangeFlagEnum.BEFORE));
					}else{
						al.addAll(((IMemberCubics)mems.get(i)).getDescendants( getLevelCount()-1,DescendantsRangeFlagEnum.SELF_AND_BEFORE));
					}
				}

				// The result is cached and the same array is returned to every caller until a
				// flush.
				allMembers = al.toArray(new IMember[0]);
			}
		}
		finally
		{
			membersLock.writeLock().unlock();
		}

		return allMembers;
    }
    
    protected List<IMember> getVisibleRoots()
    {
    	Level l = (Level)getLevel(0);
    	return l.getMembers(true, false);
    }

    /**
     *  Get the members of this hierarchy considering security.
     */
    @Override
	public IMember[] getMembers(InterpreterContext interpreterContext)
    {    	
		// Not cached, since the result depends on the security of the given context.
		IMember[] members = null;
		
		List<IMember> al = new ArrayList<IMember>();
		
		Level l = (Level)getLevel(0);
		java.util.List<IMember> mems = l.getMembersWithSecurity(interpreterContext, 
			null, null, l);

		for (int i = 0 ; i < mems.size() ; i++)
		{
			//NOTE: 1 is for getting only non dummy members whereas 5 is for getting all the members
			//(see the getDescendants method with memberFlag parameter)
			if (((IMemberCubics)mems.get(i)).isFillerMember()){
				ArrayList<IMember> results = new ArrayList<IMember>();
				// Here depth is the full level count, whereas the cached variant passes level
				// count minus one.
				MemberOperations.getDescendantsOp((IMemberCubics)mems.get(i), getLevelCount(), DescendantsRangeFlagEnum.BEFORE, false, results, interpreterContext);
				al.addAll(results);
			}else{
				ArrayList<IMember> results = new ArrayList<IMember>();
				MemberOperations.getDescendantsOp((IMemberCubics)mems.get(i), getLevelCount(), DescendantsRangeFlagEnum.SELF_AND_BEFORE, false, results, interpreterContext);
				al.addAll(results);
			}
		}
		
		members = al.toArray(new IMember[0]);
		return members;
    }
    
    @Override
	public String getUniqueName()
    {
    	String dimensionName = dimension.getName();
    	// a dimension with a single hierarchy uses the hierarchy name alone
    	if ( dimension.getHierarchyCount() == 1) {
    		return UniqueNameGenerator.createUniqueName(getName());
    	} else {
        return UniqueNameGenerator.createEscapedUniqueName(dimensionName, getName());
    }
    }
    
    public IOrderedMap<IMember> fetchFirstLevelMembers() throws MetadataException, ProviderException
    {
    	return ((Dimension) dimension).fetchFirstLevelMembers();
    }
    
    @Override
	public IMember getDefaultMember() throws MetadataException
    {

		membersLock.readLock().lock();
		try
		{
			if (defaultMember != null)
			{
				return defaultMember;
			}
		}
		finally
		{
			membersLock.readLock().unlock();
		}

		// Double-checked like getMembers; initDefaultMember runs at most once per flush.
		membersLock.writeLock().lock();
		
		try
		{
			if (defaultMember == null)
			{
				initDefaultMember();
			}
		}
		finally
		{
			membersLock.writeLock().unlock();
		}
		
		return defaultMember;
    }

    /**
     * initialize the default member
     * @throws MetadataException
     */
	protected void initDefaultMember() throws MetadataException
	{
		
    	// *** CAUTION!!! ***
    	// We do not currently handle the default member property being specified.
    	//
    	defaultMember = ((Level)(getLevel(0))).getMember(0);  // first level, first member
	}

    public void setDefaultMember(IMember mem)
    {
		membersLock.writeLock().lock();
		try
		{
	    	defaultMember = mem;
		}
		finally
		{
	    	membersLock.writeLock().unlock();
		}
    }

    /**
     * Get the default member of this hierarchy considering security.
     * Without a security manager, the default member won't consider security.
     * @return Member
     * @throws MetadataException
     */
    public IMember getDefaultMemberWithSecurity() throws MetadataException
    {
		return getDefaultMemberWithSecurity(dimension.getCube());
    }
    
	public IMember getDefaultMemberWithSecurity(ICube cube) throws MetadataException
    {
        // Casting to Cube fails for other ICube implementations; with no security manager the
        // unsecured default member is used.
        SecurityManagerInterface sec = ((Cube)cube).getSecurityManager();
        if (null != sec)
        {
        	return sec.getDefaultMember(this);
		}

		return getDefaultMember();
    }

	/** The older form, which names the user; the provider's cube is this hierarchy's own. */
	public IMember getDefaultMemberWithSecurity(Provider provider, String userIdentifier) throws MetadataException
    {
        SecurityManagerInterface sec = ((Cube)dimension.getCube()).getSecurityManager();
        return (null != sec) ? sec.getDefaultMember(this, userIdentifier) : getDefaultMember();
    }
    
	/**
	 * Compares a name in the incoming member name part to the members of the passed level
	 * parent. if the name is found on a member, that member will be returned. Otherwise
	 * compare its own children. the base of the peel is the passed level. This method
	 * does recursive calls from {@link Hierarchy#findMember(String)}
	 * @param parent
	 * @param memberNamePart
	 * @param level
	 * @return the matching member, or null otherwise.
	 */
	public IMember findDescendant(IMember parent, String memberNamePart, Level level, boolean caseSensitive)
	{
		IMember result = null;
		try
		{
			// Children are fetched including hidden ones so names on skipped levels can still be
			// reached.
			List<IMember> childList = MemberOperations.getChildrenOp((IMemberCubics) parent,
					false, true, null, false, null, null);
			IMember[] members = childList.toArray(new IMember[childList.size()]);
			
			for(int i = 0;result == null && i < members.length; i++)
			{
				IMember member = members[i];
				if(member.getLevel().getIndex() == level.getIndex())
				{
					String memberName = member.getName();
					if(caseSensitive)
					{
						if(memberName.equals(memberNamePart))
						{
							result = member;
						}
					}
					else
					{
						if(memberName.equalsIgnoreCase(memberNamePart))
						{
							result = member;
						}						
					}
				}
				else
				{
					// Members above the target level are descended into; members below it are
					// skipped.
					if(((Level) member.getLevel()).getIndex() < level.getIndex())
					{
						result = findDescendant(member, memberNamePart, level, caseSensitive);
					}
				}
			}
		}
		catch(MetadataException e)
		{
			mErrorLogger.log(e);
		}
		// When nothing matched and the parent's children are incomplete, they are populated and
		// the search repeats; this relies on populateChildren clearing isPopulateChildrenRequired,
		// or the recursion never ends.
		if(result == null && ((IMemberCubics)parent).isPopulateChildrenRequired())
		{
			((IMemberCubics)parent).populateChildren();
			return findDescendant(parent, memberNamePart, level, caseSensitive);
		}
		else	
			return result;
	}
	
	/**
	 * Finds a descendant member of this parent with the given name, searching the levels
	 * below the parent's level from the top down.
	 * @param parent the member whose descendants are searched
	 * @param memberNamePart the name to compare
	 * @return a find or null otherwise.
	 */
	public IMember findDescendant(IMember parent, String memberNamePart, boolean caseSensitive)
	{
		IMember result = null;
		Level l = (Level) parent.getLevel().getNextLevel();

		// Levels are tried from the top down, so the match on the shallowest level wins.
		for(;result == null && l != null;l = (Level) l.getNextLevel())
		{
			result = findDescendant(parent, memberNamePart, l, caseSensitive);
		}
		return result;
	}
	
	/**
	 * Finds a member within this hierarchy where the name is considered case sensitive.
	 * This assumes that the passed part is a unique name. for example:
	 * [pollution].[Show].[Woodstock]<br>
	 * would return member woodstock.
	 * @param memberNamePart
	 * @return  a find or null otherwise.
	 * @throws MetadataException
	 */
	public IMember findMember(String memberNamePart) throws MetadataException
	{
		return findMember(memberNamePart, true);
	}
	
	/**
	 * Finds a member within this hierarchy where the name consideration is by case
	 * sensative or not. This assumes that the passed part is a unique name. for example:
	 * [pollution].[Show].[Woodstock]<br>
	 * would return member woodstock.
	 * @param memberNamePart
	 * @return  a find or null otherwise.
	 * @throws MetadataException
	 */
	public IMember findMember(String memberNamePart, boolean caseSensitive) throws MetadataException
	{	
		IMember result = null;
		//this input string must be at least one characters long
		if(memberNamePart == null || memberNamePart.isEmpty())
		{
			return result;
		}

		String trimmedName = memberNamePart.trim();
		if(trimmedName.startsWith(LEFT_BRACE))
		{
			//Assume that the passed string is a unique name. let's check to see....
			UniqueNameParser parser = new UniqueNameParser();
			try
			{
				String[] parts = parser.parse(trimmedName);
				if(parts.length > 0)
				{
					//search depth can be offset if one passes in a hierarchy unique name
					int idx = 0;
					String uniqueName = this.getUniqueName();
					String[] hierarchyUniqueNameParts = parser.parse(uniqueName);
					// For "[Dim].[Hier]" the hierarchy name sits at position 1, so matching starts
					// there, clamped to the last part of the input.
					if(hierarchyUniqueNameParts.length > 1)
					{
						idx += hierarchyUniqueNameParts.length - 1 ;
						if(idx > parts.length - 1)
						{
							idx = parts.length - 1;
						}
					}
					
					// Takes the text between the last "[" and the closing bracket, e.g.
					// "[Dim].[Hier]" gives "Hier".
					String name = uniqueName.substring(uniqueName.lastIndexOf("[") + 1, uniqueName.length() - 1);
					if(caseSensitive)
					{
						if(parts[idx].equals(name))
						{
							idx++;
							if(idx == parts.length)
							{
								// A name that is only the hierarchy's unique name resolves to the
								// default member.
								result = getDefaultMember();
							}
						}
					}
					else
					{
						if(parts[idx].equalsIgnoreCase(name))
						{
							idx++;
							if(idx == parts.length)
							{
								result = getDefaultMember();
							}
						}
					}
					
					if(result == null && idx < parts.length)
					{
						// Later parts are resolved by name each below the previous match; this
						// step follows caseSensitive.
						result = findMember(parts[idx], caseSensitive);
						idx++;
						for(;result != null && idx < parts.length; idx++)
						{
							result = findDescendant(result, parts[idx], caseSensitive);
						}
					}
				}
			}
			catch(Exception e)
			{
				result = null;
				mErrorLogger.log(e);
			}
		}
		
		// not found as a unique name: search by member name from the first level down
		if(result == null)
		{
			// Plain search: first-level members by name, then every deeper level under each root.
			List<ILevel> levelsList = getLevels();
			Level[] levelsArr = levelsList.toArray(new Level[0]);
			// Throws ArrayIndexOutOfBoundsException when the hierarchy has no levels.
			Level base = levelsArr[0];
			List<IMember> membersList = base.getMembers();
			IMember[] members = membersList.toArray(new IMember[0]);
			for(int i = 0;result == null && i < members.length; i++)
			{
				IMember member = members[i];
				member.getUniqueName();
				String memberName = member.getName();
				if(caseSensitive)
				{
					if(memberName.equals(memberNamePart))
					{
						result = member;
					}
				}
				else
				{
					if(memberName.equalsIgnoreCase(memberNamePart))
					{
						result = member;
					}
				}
			}
			
			for(int i = 0;result == null && i < members.length; i++)
			{
				IMember member = members[i];
				for(int j = 1; result == null && j < levelsArr.length; j++)
				{
					Level onLevel = levelsArr[j];
					result = findDescendant(member, memberNamePart, onLevel, caseSensitive);
				}
			}
		}
		return result;
	}

    @Override
	public IMember getMember(String memberName) throws MetadataException
    {
    	//to be simple, we'll just assume we're searching the first level for the member
    	Level l = (Level)getLevel(0);
    	IMember result = l.getMember(memberName);
      return result;
    }
    

    
    /**
     * Complete initialization of this hierarchy.  Must be called 
     * after all initialization on the underlying levels has
     * been completed.
     */
    public synchronized void initialise()
    {
    	setDefaultProperties();
    }
    
    @Override
    public int compareTo(Object pObject)
    {
        int ret = -1;
 
        if (pObject instanceof Hierarchy)
        {
            // two Hierarchy objects are only equal when they are the same instance
            if (this == pObject)
            {
                ret = 0;
            }
        }
        else if (pObject instanceof IHierarchy)
        {
            ret = super.compareTo(pObject);
        }
        
        return ret;
    }
    
    @Override
	public boolean isMultiRoot()
    {
    	if (isMultiRoot == null)
    	{
    		// A missing property parses to false; the result is cached unsynchronized and never
    		// reset by a flush.
    		isMultiRoot = Boolean.valueOf((String) getProperty("multiRoot"));
    	}
    	
    	return isMultiRoot;
    }
    
    @Override
	public synchronized List<String> getRelatedHierarchyNames(ILevel lowestLevel)
    {
    	return null;
    }	
    
    public boolean isAttributeHierarchy()
    {
    	return false;
    }
    @Override
	public IMember getRootMember()
    {
    	return null;
    }
    public String getRootCaption() {
    	return null;
    }
    @Override
	public boolean isShell()
    {
    	return false;
    }
    @Override
    public String getV5UniqueName() 
    {
    		// Without a connection the dimension's name stands in for the hierarchy.
    		if (null == getConnection())
    		{
    			// without a connection, use the dimension's v5 unique name
    			return dimension.getV5UniqueName();
    		}
			
    		return UniqueNameGenerator.createUniqueName(dimension.getCube().getName(), dimension.getName(), getName());
    }
    @Override
	public IMember getHighestLevelRollup() {
    	return highestLevelRollup;
    }
    
    public void setHighestLevelRollup(IMember theHighestLevelRollup)
    {
    	highestLevelRollup = theHighestLevelRollup;
    }
    
    @Override
	public MetadataType getObjectType() {
    	return MetadataType.HIERARCHY;
    }
    
    @Override
	public boolean isAutoGenerated() {
    	return false;
    }
    
    @Override
	public BeanPropertySupport getBeanPropertySupport() {
    	return BEAN_PROPERTY_SUPPORT;
    }

	public IMember getNullMember()
	{
		membersLock.readLock().lock();
		try
		{
			if (nullMember!=null)
			{
				return nullMember;			
			}
		}
		finally
		{
			membersLock.readLock().unlock();
		}
		
		membersLock.writeLock().lock();
		try
		{
			// Double-checked under the write lock so only one null member is made per hierarchy;
			// it is kept across flushes.
			if (nullMember==null)
			{
				ILevel rootLevel = getLevel(0);
				nullMember = new NullMember(rootLevel);
			}
		}
		finally
		{
			membersLock.writeLock().unlock();
		}
		
		return nullMember;		
	}

	public IMember getProviderDefaultMember()	{
		membersLock.readLock().lock();
		try
		{
			if (providerDefaultMember!=null)
			{
				return providerDefaultMember;			
			}
		}
		finally
		{
			membersLock.readLock().unlock();
		}
		
		membersLock.writeLock().lock();
		try
		{
			if (providerDefaultMember== null)
			{
				ILevel rootLevel = getLevel(0);
				providerDefaultMember = new ProviderDefaultMember(rootLevel);
			}
		}
		finally
		{
			membersLock.writeLock().unlock();
		}
		
		return providerDefaultMember;		
	}
	
	public void initializeLevelMembers() 
	{
		// With no levels the index is -1, getLevel returns null and nothing is loaded.
		int leafLevelIndex = this.getLevelCount() - 1;
		Level leafLevel = (Level) this.getLevel(leafLevelIndex);	
	    if ( (null != leafLevel ) &&( !leafLevel.hasGotAllMembers()) )		
	    {
		  // loads the members of the leaf level
		  leafLevel.getMembers();
	    }

	}

	public IMember[] getHierarchyNamedSetMembers(String[] identifiers) {
		return null;
	}

	@Override
	public List<IMember> getCalculatedMembers() {
		return null;
	}

	@Override
	public String getValidFrom() {
		return null;
	}

	@Override
	public String getValidTo() {
		return null;
	}

	@Override
	public IMember getDefaultMemberFromProvider() {
		return null;
	}

}
