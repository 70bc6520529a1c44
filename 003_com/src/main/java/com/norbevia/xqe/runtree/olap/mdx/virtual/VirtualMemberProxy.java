package com.norbevia.xqe.runtree.olap.mdx.virtual;

import com.norbevia.cubics.providers.cubingservices.AbstractCubeCache;
import com.norbevia.cubics.providers.cubingservices.CSCube;
import com.norbevia.cubics.providers.cubingservices.CSMemberOperations;
import com.norbevia.cubics.providers.cubingservices.CSMemberProxy;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.util.ICacheableNameValueBasedContent;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.OrderedMap;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Member of a virtual dimension that merges up to two source members, A and B, from the combined
 * cubes. Member data lives in the metadata cache entry under this proxy's key, and the source
 * members are rebuilt from it on each request.
 */
public class VirtualMemberProxy extends MemberProxy implements IServerMember  {
	
	/**
	 * Lazily filled from the cache entry on the first lookup and reused afterwards, so later
	 * changes to that entry are not seen by this instance.
	 */
	private Map<String, Object> cachedMemberProps = null;
	
	/**
	 * Index 0 reads source level 0 and the "MEMBER_A_KEY" property; index 1 reads level 1 and
	 * "MEMBER_B_KEY".
	 */
	protected static final int MEMBER_A_INDEX = 0;
	protected static final int MEMBER_B_INDEX = 1;

    //member's children count when security is not applied
    private int unrestrictedChildrenCount = -1;

	/**
	 * Constructor
	 * 
	 * @param cacheKey - a key to a cache entry that contains info about the Virtual Member -
	 * 						a pair of member cache keys to combine.
	 * @param memName - member's name
	 * @param level - virtual level that the member belongs to.
	 * @param parent - parent of Virtual Member  
	 */
	public VirtualMemberProxy(ICacheKey cacheKey, String memName, ILevel level, IMember parent)
	{
		super(cacheKey, memName, level);
		super.setParentMember(parent);
		
		//for opitmization purpose we need 'MEMBER_UNIQUE_NAME' prop value in pinned cache 
		//only for upper levels members
		//a member built without its parent keeps a unique name that is already cached
		if ( !((Level)level).isBottomLevel() && (parent != null || retrievePropValueFromCache("MEMBER_UNIQUE_NAME") == null) )
		{
			// The parent must be set before this call, because the unique name is built from the
			// parent's unique name.
			this.setPropValueInCache("MEMBER_UNIQUE_NAME", prepareUniqueName());
			cachedMemberProps = null;
		}
	}
	
	
	/**
	 * Saves cacheable props in cache's pinned section
	 */
	public void setPropValueInCache(String propName, Object propValue) {
		
		setPropValueInCache(((Cube)this.getLevel().getDimension().getCube()).getMetadataStorage(), (VirtualDimension)this.getLevel().getDimension(), this.getCacheKey(), propName, propValue);
		
	}
	
	/**
	 * A null value is ignored and nothing is written. If the member has no cache entry yet, one is
	 * created so the property can be stored.
	 */
	public static void setPropValueInCache(ICacheEngine metadataCache, VirtualDimension dim, ICacheKey memberCacheKey, String propName, Object propValue) {
			
		try {	
			if (propValue != null)
			{
				//load or create member content in cache
				ICacheableNameValueBasedContent cachedMemberContent = 
					(ICacheableNameValueBasedContent) metadataCache.get(memberCacheKey);
			    if (cachedMemberContent == null )
			    {
			    	cachedMemberContent= ((CSVirtualCube) dim.getCube()).createCacheableObject((MetadataCacheKey) memberCacheKey, null); 
			    }
	
			    //save our prop Value in member content and put it to pinned cache
			    cachedMemberContent.put(propName, propValue);
			    metadataCache.cacheObject(cachedMemberContent);
			    							
			 }
			 
			} catch (CacheException e) {
				// Cache failures are passed to the cube cache's exception helper together with the
				// cube and dimension names.
				VirtualCubeCache.throwCacheGetException(e, dim.getCube().getName(), dim.getName());
			}	
	}
	
	
	/**
	 * Constructs a unique name from All the members and the dimension in the pth leading up to it.
	 * @return unique name string.
	 */
	private String prepareUniqueName()
	{
		// A parentless member takes the dimension's unique name as its prefix. A filler member
		// adds no segment of its own, so it shares its parent's unique name.
		String result = "";
		
		IMember parent = this.getParent();
		if (parent == null) {
			result = this.getDimension().getUniqueName();
		}
		else {
			result = parent.getUniqueName();
		}
		
		if (!this.isFillerMember()) {
			// For example, a parent "[Time].[2020]" and the name "Q1" give "[Time].[2020].[Q1]".
			result = result + '.' + '[' + this.getName() + ']';
		}
		
		return result;
	 }
	

	/**
	 * Returns a unique name of the member formed differently depending on the member type:
	 * 1. leaf level member - from the parent's (or dimension's) unique name and the member name.
	 * 2. upper levels member - from values retrieved from cache pinned section.
	 * 
	 */
	public String getUniqueName() {
		
		//we need to check cache for member's unique name only for upper levels members
		if (((Level)this.getLevel()).isBottomLevel()) {
			return prepareUniqueName();
		}
		else {
			// Returns null if the cache holds no entry for this member.
			return (String) retrievePropValueFromCache("MEMBER_UNIQUE_NAME");
		}
	}

	 
	/**
	 * Retrieves member's property from cache pinned section
	 * 
	 * @param propName - property's name 
	 */
	public synchronized Object retrievePropValueFromCache(String propName) 
	{
		Object result = null;
        
		// Only a found entry is remembered. A miss leaves the field null, so the next call queries
		// the cache again.
		if (cachedMemberProps == null)
		{
			ICacheEngine metadataCache = ((Cube) (this.getLevel().getDimension().getCube())).getMetadataStorage();
			ICacheableNameValueBasedContent cachedMemberContent;
			QueryContext info = Common.getCubics().getInfoData();
			try {
				/*Info mem_cache_stats from the infodata object for applying timing
				to the calls to the cache. */
				if (info != null && info.getMemberCacheStats() != null) {
					// Passing the member cache stats lets the query context time this lookup.
					cachedMemberContent = (ICacheableNameValueBasedContent) metadataCache.get(this.getCacheKey(), info.getMemberCacheStats());
				}
				else {
					cachedMemberContent = (ICacheableNameValueBasedContent) metadataCache.get(this.getCacheKey());
				}
			} catch (CacheException e) {
				VirtualCubeCache.throwCacheGetException(e, this.getDimension().getCube().getName(), this.getDimension().getName());
				// Reached only if the exception helper returns instead of throwing.
				return null;
			}	
			if ( cachedMemberContent != null )
				cachedMemberProps = cachedMemberContent.getContent();
		}
		
		if (cachedMemberProps != null) {
			result = cachedMemberProps.get(propName);
		}
		
		return result;
	}


	/**
	 * Has one element when there is no B member. Element 0 can still be null.
	 */
	public IMember[] getSourceMembers()
	{
		IMember mA = getSourceMember(MEMBER_A_INDEX);
		IMember mB = getSourceMember(MEMBER_B_INDEX);
		
		IMember [] result = null;
		if ( mB != null )
		{
			result = new IMember[2];
			result[0] = mA;
			result[1] = mB;
		}
		else
		{
			result = new IMember[1];
			result[0] = mA;
		}
		return result;
	}

	/**
	 * From the combiVirtual's cache key and the level extract the member name and attributes, and generate an
	 * olap member.
	 * @param memberIndex 0 for first and 1 for second member
	 * @return A member from either the first or second data cube.
	 */
	protected IMember getSourceMember(int memberIndex) {
		int levelIndex=0;
		String cachedMemberKeyProp = "MEMBER_A_KEY";
		if (memberIndex==MEMBER_B_INDEX) {
			levelIndex=1;
			cachedMemberKeyProp = "MEMBER_B_KEY";
		}
		
		IMember member=null;
		CSVirtualCube virtualCube = (CSVirtualCube) this.getDimension().getCube();
		//Retrieve the memberCacheKey for this member:
		MetadataCacheKey memberCacheKey = null;
		try {
			memberCacheKey = (MetadataCacheKey) virtualCube.getMemberPropValueFromCache(this.getCacheKey(), cachedMemberKeyProp);
		} catch (CacheException ce) {
			AbstractCubeCache.throwCacheGetException(ce, virtualCube.getName(), this.getDimension().getName());
		}
		
		ILevel[] levels = ((VirtualLevel)this.getLevel()).getSourceLevels();
		//The member will not be in both cubes, so check to see if this level is contained in both.
		if (!(memberCacheKey==null)&&!(levels[levelIndex]==null)) {
			CSCube cube = (CSCube) levels[levelIndex].getDimension().getCube();
			String memberName = null;
			try {
				memberName = cube.getMemberNameFromCache(memberCacheKey);
			} catch (CacheException e) {
				AbstractCubeCache.throwCacheGetException(e, cube.getName(), levels[levelIndex].getDimension().getName());
			}
			Level level = (Level) levels[levelIndex];
			// A level that already holds all of its members is asked for the existing instance.
			// Otherwise a lightweight proxy is built, of the virtual kind if the source level is
			// itself virtual.
			if (level.hasGotAllMembers())
				member = level.getMember(memberName, memberCacheKey.getMetadataChildId());				
			else {
				if (level instanceof VirtualLevel) //If we have virtual members in our source cube....
				  member = new VirtualMemberProxy(memberCacheKey, memberName, level, null);
				else
				  member = new CSMemberProxy(memberCacheKey, memberName, level, null);
			}
		}
		return member;
	}


	 
	/**
	 * Returns the properties of the members of both sourcecubes.
	 */
	@Override
	public Object getProperty(String propName) {
		Object result = null;
		
	    // Parent, count and cardinality properties are computed from the virtual hierarchy, not
	    // read from the source members.
	    if("PARENT_UNIQUE_NAME".equalsIgnoreCase(propName)) {
	    	IServerMember parent = getCSParent();
	        if(parent != null)
	            return parent.getUniqueName();
            return null;
        }

	    if("PARENT_LEVEL".equalsIgnoreCase(propName)) {
	    	IServerMember parent = getCSParent();
	        if(parent != null) {
	            return parent.getCSLevel().getCSLevelNumber();
	        }
	        return null;
	    }
		
	    if("PARENT_COUNT".equalsIgnoreCase(propName)) {
	        return (getCSParentCount());
	    }
	    if("CHILDREN_CARDINALITY".equalsIgnoreCase(propName))
	    {
	        return getCSChildrenCount();
	    } else
	    {
	    	IMember mA = getSourceMember(MEMBER_A_INDEX);
	    	IMember mB = getSourceMember(MEMBER_B_INDEX);
			
	        // The result is true if either source reports true. A's value is kept only when it is
	        // true; otherwise B's value wins, even when B's is null.
	        if("AGGREGATION_FUNCTION_NULL".equalsIgnoreCase(propName))
	        {
	            Boolean b = null;
	            if(mA != null)
	            {
	                b = (Boolean)mA.getProperty(propName);
	                if(b != null && b.booleanValue())
	                {
		                return b;
	                }
	            }
	            if (mB != null) {
	            	 b = (Boolean)mB.getProperty(propName);
	            }
	            return b;
	        } else
	        {
	        	if(mA != null) {
	                result = mA.getProperty(propName);
	            }
	            
	        	// A's value takes precedence, and B is consulted only when A yields null.
	        	if(result == null && mB != null) {
	                result = mB.getProperty(propName);
	            }	
	        }
	    }
		return result;
	}
	
	
	/**
	 * Builds the children by matching A's and B's child members on their output name. An explicit
	 * rename wins over a translation, which wins over the raw name. A must not be null.
	 */
	public OrderedMap fetchChildren() {
		
		CSVirtualCube virtualCube = (CSVirtualCube) this.getDimension().getCube();
		IMember mA = getSourceMember(MEMBER_A_INDEX);
		IMember mB = getSourceMember(MEMBER_B_INDEX);
		
		//Get the fully qualified name of the dimension from each cube.
		String dAUname = "[" + mA.getDimension().getCube().getName() + "]." + mA.getDimension().getUniqueName();
		String dBUname = null; 
		if (mB != null)
			dBUname = "[" + mB.getDimension().getCube().getName() + "]." + mB.getDimension().getUniqueName();
		
		//Get the translations for both cubes members names and labels:
		HashMap translationA = (HashMap) virtualCube.fqDimensionNameToTranslation.get(dAUname);
		// With no B member, the key is null and the lookup simply finds nothing.
		HashMap translationB = (HashMap) virtualCube.fqDimensionNameToTranslation.get(dBUname);
		
		//Get the combined cube's next level, children are based on this
		ILevel nextLevel = this.getLevel().getNextLevel();
		IMember[] children = null;
		
		
		//Set up the arrays and maps needed to perform the operation:
		OrderedMap result = new OrderedMap();
	
		//Get the HashSet of fully qualified names of members who are hidden, and the output
		//names of fully qualified names of members that are renamed.
		HashSet hiddenMembers = virtualCube.getHiddenMembers();
		HashMap fnNameToOutputName = virtualCube.getFqMemberNameToOutputName();
		// Holds the output names of B children already merged with an A child, so the final pass
		// skips them.
		HashSet addedToOutput = new HashSet(); //To keep track of members from cube B
		
	
		//We put the members from cube B in temp hash maps to recover them later:
		HashMap d2Members = new HashMap();
		//Loop through the members of cube B. For member, get the full name then test to see
		//if it is hidden. If it is not then put the member or member output name in a temporary hashmap.
		if (mB != null)
		{
			children = mB.getChildMembers();
			for (int i = 0; i < children.length; i++) {
				IMember member = children[i];
				String fqName = "[" + member.getDimension().getCube().getName() + "]." + member.getUniqueName();
				if (!hiddenMembers.contains(fqName)) {
					String outputName = (String) fnNameToOutputName.get(fqName);
					if (outputName == null) {
						outputName = member.getName();
						if ((translationB != null) && translationB.containsKey(outputName)) {
							outputName = ((String)translationB.get(outputName));
						}
					}
					// If two B children share an output name, the later one replaces the earlier
					// one here.
					d2Members.put(outputName, member);
				}
			}
		}
	
		//Get the children of the member from cube A
		children = mA.getChildMembers();
	
		
		//Loop through the members of cube A:
		for (int i = 0; i < children.length; i++) {
			IMember memberA = children[i];
			String fqName = "[" + memberA.getDimension().getCube().getName() + "]." + memberA.getUniqueName();
			//If the current member isn't hidden
			if (!hiddenMembers.contains(fqName)) {
				//For each member, we need to find its corresponding member in cube B.
				//First we see if there is a output name mapping for the fully qualified member name.
				String outputName = (String) fnNameToOutputName.get(fqName);
				//If we couldn't find a name mapping, get the name of the member and see if there
				//is a name in the translation map to translate it to.
				if (outputName == null) {
					outputName = memberA.getName();
					if ((translationA != null) && translationA.containsKey(outputName)) {
						//Now that we have member a's name, we translate into member b's name
						outputName = (String) translationA.get(outputName);
					}
				}
				//At this point we have the name we would expect member b to have so we test for it:
				if (d2Members.containsKey(outputName)) {
					IMember memberB = (IMember)d2Members.get(outputName);
					//Create a cache key with most of the values we need for virtual member retrieval
					
					MetadataCacheKey cacheKey = virtualCube.cacheVirtualMemberData(memberA, memberB, outputName, nextLevel, this.getCacheKey());
					VirtualMemberProxy virtualMember = new VirtualMemberProxy(cacheKey, outputName, nextLevel, this);
					result.put(virtualMember);
					addedToOutput.add(outputName);
				}
				else {
					MetadataCacheKey cacheKey = virtualCube.cacheVirtualMemberData(memberA, null, outputName, nextLevel, this.getCacheKey());
					VirtualMemberProxy virtualMember = new VirtualMemberProxy(cacheKey, outputName, nextLevel, this);
					result.put(virtualMember);
				}
			}
		}
			
		if (mB != null)
		{	
			//Loop through the members of cube B that were not matched with cube A members and are not hidden.
			children = mB.getChildMembers();
			for (int i = 0; i < children.length; i++) {
				IMember memberB = children[i];
				String fqName = "[" + memberB.getDimension().getCube().getName() + "]." + memberB.getUniqueName();
				if (!hiddenMembers.contains(fqName)) {
					String outputName = (String) fnNameToOutputName.get(fqName);
					if (outputName == null) {
						outputName = memberB.getName();
						if ((translationB != null) && translationB.containsKey(outputName)) {
							outputName = (String) translationB.get(outputName);
						}
					}
					if (!addedToOutput.contains(outputName)) {
						MetadataCacheKey cacheKey = virtualCube.cacheVirtualMemberData(memberB, null, outputName, nextLevel, this.getCacheKey());
						VirtualMemberProxy virtualMember = new VirtualMemberProxy(cacheKey, outputName, nextLevel, this);
						result.put(virtualMember);
					}
				}
			}
		}
		
		return result;
	}
	 
	
	public ArrayList getCSCalculatedMembers(boolean includeSessionScoped)
	{
		return CSMemberOperations.getCSCalculatedMembers(this, includeSessionScoped);
	}
	
	public int getCSChildrenCount()
	{
		return getCSChildrenCount(true);
	}

	/**
	 * Without a user session or a security manager, the exact unrestricted count is used. With
	 * security and estimation on, the result is only 0 or 1. Otherwise the secured children are
	 * enumerated, and a failure there counts as 0.
	 */
	public int getCSChildrenCount(boolean onlyEstimateCountWhenSecurityIsEnabled)
    {
    	int childrenCount = 0;
    	String userIdentifier = null;
    	Session csSession = Common.getLocal();
    	if (csSession != null && !(csSession.isSystem())) {
    		userIdentifier = csSession.getUserName();
    	}
    	Cube cube = (Cube)this.getDimension().getCube();
    	SecurityManagerInterface securityManager = cube.getSecurityManager(Common.getCubics());
    	//call expensive method to get member's descendants count only if security is enabled
    	if (userIdentifier == null || securityManager == null) { 
    		// Calculated members, including session-scoped ones, are added to the real children.
    		childrenCount = getUnrestrictedChildrenCount(false) + getCSCalculatedMembers(true).size();
    	} else {
    		if (onlyEstimateCountWhenSecurityIsEnabled) {
    			//children and calc. member should return count at max of 1.
    			if (getUnrestrictedChildrenCount(true) + getCSCalculatedMembers(true).size() == 0)
    				childrenCount = 0;
    			else
    				childrenCount = 1; 
    		}	    		
    		else
    		{
    			ArrayList relationList = new ArrayList();
    			try {
    				getRelationsOf(1, true, relationList);
    			} catch (Exception ex) {
    				relationList.clear();
    			}   			
    			childrenCount = relationList.size();
    		}
    	}
        return childrenCount;
    }
	
	/**
	 * -1 means not computed yet. The value is set once and then never recomputed, whatever flag
	 * later callers pass.
	 */
	private synchronized void initUnrestrictedChildrenCount(boolean securityEnabled) {
		if(unrestrictedChildrenCount == -1) {
			if(securityEnabled) {
				IMember mA = getSourceMember(MEMBER_A_INDEX);
				IMember mB = getSourceMember(MEMBER_B_INDEX);
				// With security on, the count is the larger of the source members' counts, so
				// B-only children are also seen.
				unrestrictedChildrenCount = ((IServerMember) mA).getCSChildrenCount();
				if (mB instanceof IServerMember) {
					unrestrictedChildrenCount = Math.max(unrestrictedChildrenCount, ((IServerMember) mB).getCSChildrenCount());
				}
			} else {
				ArrayList relationList = new ArrayList();
				try {
					getRelationsOf(1, false, relationList);
				} catch (Exception ex) {
					// If enumerating children fails, the count becomes 0 and is cached as 0.
					relationList.clear();
				}   			
				unrestrictedChildrenCount = relationList.size();
			}
		}
	}
	
	private int getUnrestrictedChildrenCount(boolean securityEnabled) {
		// The unsynchronized check only skips the lock once a value is set; initialization
		// rechecks under the lock.
		if( unrestrictedChildrenCount == -1) initUnrestrictedChildrenCount(securityEnabled);
		return unrestrictedChildrenCount;
	}
	
	  
	public ICSCube getCSCube() throws Exception
	{
		return (ICSCube) this.getLevel().getDimension().getCube();
	}

	public IServerDimension getCSDimension()
	{
		return (IServerDimension) this.getLevel().getDimension();
	}

	public IServerHierarchy getCSHierarchy()
	{
		return (IServerHierarchy) this.getHierarchy();
	}

	public IServerLevel getCSLevel()
	{
		return (IServerLevel) this.getLevel();
	}

	public int getCSOrdinal()
	{
		return this.getIndex();
	}

	public IServerMember getCSParent()
	{
		 return CSMemberOperations.getCSParent(this);
	}

	public int getCSParentCount()
	{
		if (this.getCSParent() != null)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

	
	public int getCSType()
	{
		// Type 1 is the fallback when A is not a server member or when A and B disagree.
		int result = 1;
		IMember mA = getSourceMember(MEMBER_A_INDEX);
		IMember mB = getSourceMember(MEMBER_B_INDEX);
		
		if(mA instanceof IServerMember)
        {
            result = ((IServerMember)mA).getCSType();
            if(mB != null && mB instanceof IServerMember)
            {
                int mValue = ((IServerMember)mB).getCSType();
                if(mValue != result)
                {
                    result = 1;
                }
            }
        }
		return result;
	}

	public Object[] getProperties() {
		ArrayList<String> names = new ArrayList<String>();
		IMember mA = getSourceMember(MEMBER_A_INDEX);
    	IMember mB = getSourceMember(MEMBER_B_INDEX);
		
    	// Names are gathered from A first, then B's extra names, without duplicates. Each value is
    	// then resolved through getProperty.
    	fetchMemberPropertyNames(names, mA);
    	fetchMemberPropertyNames(names, mB);

        Object[] props = new Object[names.size()];
        for(int index = 0; index < names.size(); index++) {
           props[index] = getProperty(names.get(index));
        }
        
        return props;

	}
	
	
	private void fetchMemberPropertyNames(ArrayList<String> names, IMember member) {
		if(member != null)
        {
            if(member instanceof IServerMember)
            {
            	IServerPropertyName propertiesNames[] = ((IServerMember)member).getCSLevel().getPropertyNames();
                for(int index = 0; index < propertiesNames.length; index++)
                {
                	String propName = propertiesNames[index].getName();
                    if(!names.contains(propName))
                    {
                        names.add(propName);
                    }
                }

            } else
            {
            	Set<String> propertiesNames = member.getLevel().getAvailableProperties();
                Iterator<String> itr = propertiesNames.iterator();
                while(itr.hasNext()){
                	String propName = itr.next();
                	if(!names.contains(propName))
                    {
                        names.add(propName);
                    }
                }
            }
        }
		
	}
	
    public boolean isNonNullLeaf() throws Exception
    {
        return isNonNullLeaf(true);
    }

    public boolean isNonNullLeaf(boolean onlyEstimateCountWhenSecurityIsEnabled) throws Exception
    {
        int childrenCount = getCSChildrenCount(onlyEstimateCountWhenSecurityIsEnabled);
        // Under security estimation, the count can only be 0 or 1, which is enough for this test.
        return childrenCount == 0;
    }   


    public void getRelationsOf(int treeOp, boolean includeCalcMembers, ArrayList relationList) throws Exception
    {
        CSMemberOperations.getRelationsOf(this, treeOp, includeCalcMembers, relationList);
    }
			
}
