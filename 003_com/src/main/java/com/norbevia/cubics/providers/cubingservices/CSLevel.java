package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.sql.ColumnInfo;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaAttribute;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaLevel;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.OrderedMap;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class represents a level in a metadata model.
 */
@SuppressWarnings("all")
public class CSLevel extends Level implements IServerLevel {
	/**
	 *  The created CMM metalevel that corresponds to this level.
	 */
	CSMetaLevel csLevel;

	/**
	 *  Cached value for getType; -1 until computed.
	 */
	int levelType = -1;
	
	/**
	 *  Map from level keys to member cache keys.
	 */
	Map<CSMember.LevelKeys, ICacheKey> levelKeysToMemberKeyMap = new HashMap<CSMember.LevelKeys, ICacheKey>();

	/**
	 *  Cache key of this level.
	 */
	ICacheKey cacheKey = null;

	/**
	 * Creates a new instance of a metadata level
	 * @param name name of level
	 * @param hierarchy hierarchy used to create this level
	 * @param csLevel the CMM metalevel definition for this level
	 */
	public CSLevel(String name, Hierarchy hierarchy, CSMetaLevel csLevel) {
		super(name, hierarchy);
		this.csLevel = csLevel;

		// initialiseLevels() reads csLevel, so the assignment above must come first, and csLevel
		// must be non-null in this constructor.
		initialiseLevels();

		// Construct the cache key ...
		cacheKey = ((CSBaseCube)getDimension().getCube()).createLevelCacheKey(this);
	}

	/**
	 * Creates a new instance of a metadata level
	 * @param name name of level
	 * @param hierarchy hierarchy used to create this level
	 */
	public CSLevel(String name, Hierarchy hierarchy) {
		super(name, hierarchy);
		// Without a metalevel, no member properties are added, and getType() falls back to 0, or
		// to 3 on a time dimension.
		this.csLevel = null;
		// No cache key for the Values level ...
		if ( ! name.equalsIgnoreCase("Values") ) {
			// Construct the cache key ...
			cacheKey = ((CSBaseCube)getDimension().getCube()).createLevelCacheKey(this);
		}
	}

	/**
	 * Returns the cache key of this level.
	 */
	public ICacheKey getCacheKey() {
		// Null for a level built by the two-argument constructor with the name "Values" in any
		// letter case.
		return cacheKey;
	}

	/**
	 * Get the CMM metalevel represented by this level
	 * @return CMM metalevel
	 */
	public CSMetaLevel getMetaLevel() {
		return csLevel;
	}

	/**
	 * Determine the type of this level (Regular, Time, Time undefined, Unknown)
	 * The value is computed once and cached.
	 * @return level type
	 */
	public int getType() {
		// -1 marks the type as not yet computed; once set, the type is never computed again for
		// this instance.
		if ( levelType == -1 ) {
			String sLevelType = (csLevel == null)
				? null
				: csLevel.getType();
			if ( sLevelType == null ) {
				levelType = 0;
			} else if ( sLevelType.equals("unknown") ) { // "unknown"
				levelType = 0;
			} else if ( sLevelType.equals("regular") ) { // "regular"
				levelType = 1;
			} else if ( sLevelType.equals("time") ) { // "time"
				levelType = 2;
			} else if ( sLevelType.equals("time_years") ) { // "time_years"
				levelType = 4;
			} else if ( sLevelType.equals("time_half_years") ) { // "time_half_years"
				levelType = 5;
			} else if ( sLevelType.equals("time_quarters") ) { // "time_quarters"
				levelType = 6;
			} else if ( sLevelType.equals("time_months") ) { // "time_months"
				levelType = 7;
			} else if ( sLevelType.equals("time_weeks") ) { // "time_weeks"
				levelType = 8;
			} else if ( sLevelType.equals("time_days") ) { // "time_days"
				levelType = 9;
			} else if ( sLevelType.equals("time_hours") ) { // "time_hours"
				levelType = 10;
			} else if ( sLevelType.equals("time_minutes") ) { // "time_minutes"
				levelType = 11;
			} else if ( sLevelType.equals("time_seconds") ) { // "time_seconds"
				levelType = 12;
			} else if ( sLevelType.equals("time_undefined") ) { // "time_undefined"
				levelType = 3;
			} else {
				levelType = 0;
			}

			// If the level has no known type but it's dimension is Time, then return level_time_undefined
			if ( levelType == 0 && ((CSDimension)getDimension()).isTimeDimension() ) {
				// Only types that resolved to 0 (a null metalevel, a null type, "unknown" or an
				// unrecognised string) are promoted; an explicit "regular" on a time dimension
				// stays 1.
				levelType = 3;
			}
		}
		return levelType;
	}

	/**
	 * Are the members of this level unique?
	 * We don't know. For now return false.
	 * @return boolean indicating if member uniqueness is known
	 */
	public boolean isUnique() {
		// Stub the API. We don't know.
		return false;
	}

	/**
	 * Test if this hierarchy is recursive ...
	 */
	public boolean hasRecursiveHierarchy() {
		return ((CSHierarchy)getHierarchy()).isRecursive();
	}

	/**
	 * Initialize the level member properties. We copy all the related
	 * attributes from the metalevel into CSPropertyNames.
	 */
	private void initialiseLevels(){
		ArrayList relatedAttributes = csLevel.getRelatedAttributes();

		// A null or empty related-attribute list leaves the level with no member properties.
		if ( relatedAttributes != null && relatedAttributes.size() > 0 ) {
			// Add all the related attributes as member properties.
			for (int ix=0; ix<relatedAttributes.size(); ix++) {
				// Failures are handled per attribute: a bad one is printed and skipped, and the
				// rest are still added.
				try {
					CSMetaAttribute relatedAttrib = (CSMetaAttribute) relatedAttributes.get(ix);
					String name = relatedAttrib.getName();
					// When business names are enabled for this cube, the property takes the
					// attribute's business name instead of its name.
					if (ServerInfo.useBusinessName(getDimension().getCube().getName()))
						name = relatedAttrib.getBusinessName();
					CSPropertyName prop = new CSPropertyName(name, relatedAttrib, this);
					addMemberProperty(prop);
				} catch (Exception e) {
					Debug.printStackTrace(e);
				}
			}
		}
	}

	/**
	 * Construct a LevelKeys object for the specified row and column indexing information
	 * @param row member values to create the member key dependant on
	 * @param levelKeyCols array stored key column indexes inside of the row array 
	 * @return CSMember.LevelKeys
	 */
	public static CSMember.LevelKeys getMemberKeys(Object row[], int[] levelKeyCols) {
		// Construct this member key ...
		int numMemberKeys = levelKeyCols.length;
		// Key values follow the order of levelKeyCols; for example, row {"A","B","C"} with
		// levelKeyCols {2,0} gives keys {"C","A"}. Every index must lie inside row.
		Object[] keyValues = new Object[numMemberKeys];
		for (int j=0; j<numMemberKeys; j++) {
			keyValues[j] = row[levelKeyCols[j]];
		}
		return new CSMember.LevelKeys(keyValues);
	}

	/**
	 * Fetch the members on this level
	 * @return a list of members
	 */
	public OrderedMap fetchMembers() throws com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException, com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException {
		CSDimension dim = (CSDimension) getDimension();
		OrderedMap result = new OrderedMap();

		if ( dim.isMeasuresDimension() ) {
			result = dim.fetchMeasures();
		} else if ( isAllLevel() && this instanceof CSAllLevel ) {
			// An 'All' level holds only the real 'all' member.
			IMember allMember = ((CSAllLevel) this).getAllMember();
			result.put(allMember);
		} else {

			CSBaseCube c = (CSBaseCube)dim.getCube();
			// Fetch the members from the cache.
			try {
				List<ICacheKey> levelMembers = c.getLevelMembersFromCache(this);
				// A null list from the cache gives an empty result, and the level is still marked
				// below as having all its members.
				if ( levelMembers != null ) {
					for ( int i=0; i<levelMembers.size(); i++ ) {
						// For each member ...
						MetadataCacheKey cachedMemberKey = (MetadataCacheKey)levelMembers.get(i);

						// Get required member info ...
						String memberName = c.getMemberNameFromCache(cachedMemberKey);
						IMember parent = null;

						// Get parent info ...
						MetadataCacheKey cachedParentMemberKey = (MetadataCacheKey)c.getMemberParentFromCache(cachedMemberKey);
						if ( cachedParentMemberKey != null ) {
							// Can assume we're never at the all level (Root) because
							// all levels are handled just above this if block.
							Level parentLevel = (Level)getPreviousLevel();
							// The parent is looked up on the previous level by its cached name and
							// metadata child id.
							parent = parentLevel.getMember(c.getMemberNameFromCache(cachedParentMemberKey), cachedParentMemberKey.getMetadataChildId());
						}

						// Create the member
						IMember memberShell = null;

						Object isDataMember = c.getMemberPropValueFromCache(cachedMemberKey, "IS_DATA_MEMBER");
						// Any non-null IS_DATA_MEMBER value marks a data member. It is also
						// attached to its parent, which must then be a non-null CSMemberProxy.
						if ( isDataMember == null ) {
							memberShell = new CSMemberProxy(cachedMemberKey, memberName, this, parent);
						} else {
							boolean isHidden = ((CSHierarchy)getHierarchy()).isDataMemberHidden();
							memberShell = new CSDataMember(cachedMemberKey, memberName, this, parent, isHidden);
							((CSMemberProxy)parent).setDataMember((CSDataMember)memberShell);
						}

						// Assign the member to the output map ...
						result.put(memberShell);
					}
				}
			} catch (CacheException e) {
				CSCubeCache.throwCacheGetException(e, c.getName(), dim.getName());
			}
		}

		// Set the members on this level. Effectively caching them, so that
		// we don't need to repeat this hierarchy fetch.
		setMembers(result);
		// Note that all members have been fetched.
		setGotAllMembers();

		return result;
	}

	/**
	 * Gets the cardinality of this level, estimating the count when security is enabled.
	 * @return integer
	 */
	public int getCSCardinality() {
		return getCSCardinality(true);
	}

	/**
	 * Returns the cardinality for this level, including calculated members.  When
	 * onlyEstimateCountWhenSecurityIsEnabled is true and security applies to the session user,
	 * then the member count is estimated as pow(8, n+1) for a level with index n below 5,
	 * and as 1000 otherwise.  When the param is set to false, then the secured member count
	 * is computed.
	 * 
	 * @param onlyEstimateCountWhenSecurityIsEnabled
	 * @return integer
	 */
	public int getCSCardinality(boolean onlyEstimateCountWhenSecurityIsEnabled) {
		int cardinality = 0;
		ArrayList calcMembers = getCSCalculatedMembers(true);

		// Determine the session user for security
		String userIdentifier = null;
		CSDimension dimension = (CSDimension) getCSDimension();
		CSBaseCube cube = (CSBaseCube)dimension.getCSCube();
		Common common = CSBaseCube.getCommon();
		Session session = common.getLocal();
		if (session != null && !session.isSystem()) {
			userIdentifier = session.getUserName();
		}
		SecurityManagerInterface securityManager = cube.getSecurityManager(common.getCubics());
		// session is non-null here because userIdentifier is only set when it is, so the
		// isExecLoad check must stay after the userIdentifier test.
		if (userIdentifier != null && securityManager != null && !session.isExecLoad()) {
			// We have an SQR situation.
			IMember[] calculatedMembers = (IMember[])calcMembers.toArray(new IMember[calcMembers.size()]);
			// Calculated members are always filtered for the user, even when the regular members
			// are only estimated.
			calculatedMembers = securityManager.applySecurity(calculatedMembers, userIdentifier);

			int memberCount;
			if (onlyEstimateCountWhenSecurityIsEnabled) {
				memberCount = 1000;
				// The estimate grows as 8^(index+1): index 0 gives 8, 1 gives 64, 2 gives 512, 3
				// gives 4096, 4 gives 32768; index 5 and deeper use the flat 1000.
				if (getIndex() < 5) {
					memberCount = (int)Math.pow(8, this.getIndex()+1);
				}
			} else {
				// Exact count: this level's regular members are filtered for the user and then
				// counted.
				List memberList = getMembers();
				IMember[] members = (IMember[])memberList.toArray(new IMember[memberList.size()]);
				members = securityManager.applySecurity(members, userIdentifier);
				memberCount = members.length;
			}
			cardinality =  calculatedMembers.length + memberCount;
		} else {
			// The number of members on this level is the metadata cardinality
			// plus the calculated members ...
			cardinality = this.getCardinality() + calcMembers.size();
		}
		return cardinality;
	}

	/**
	 * Gets the dimension of this level
	 * @return IServerDimension
	 */
	public IServerDimension getCSDimension() {
		return (IServerDimension) getDimension();
	}

	/**
	 * Gets the generation number for this level
	 * @return integer
	 */
	public int getCSGeneration() {
		return getIndex();
	}

	/**
	 * Get the hierarchy used to construct this level
	 * @return IServerHierarchy
	 */
	public IServerHierarchy getCSHierarchy() {
		return (IServerHierarchy) getHierarchy();
	}

	/**
	 * Get the level number for this level
	 * @return integer
	 */
	public int getCSLevelNumber() {
		return (getIndex());
	}

	/**
	 * Gets the members of this level, with an option of adding
	 * the calculated members of this level as well.
	 * @param includeCalcMembers boolean flag to indicate wether to include calculated members on this call
	 */
	public IServerMember[] getCSMembers(boolean includeCalcMembers) {
		IMember[] members = null;

		if (includeCalcMembers) {
			//
			// This is a special case where CSLevel members returns a unique
			// list of IServerMembers complete with calculated members
			//

			ArrayList<IMember> allMembers = new ArrayList<IMember>();

			List<IMember> nonCalcMembers = this.getMembers();
			List<IMember> calcMembers = getCSCalculatedMembers(true);

			// At index 0 there is no parent level, so the regular and calculated members are
			// simply joined in that order.
			if( getIndex() == 0 )
			{
				allMembers.addAll(nonCalcMembers);
				allMembers.addAll(calcMembers);

				members = allMembers.toArray(new IMember[0]);
			} else
			{
				//get the relevant parent member
				List<IMember> parents = null;

				ILevel parentLevel = this.getDimension().getLevel(this.getIndex()-1);

				if ( (this.getHierarchy().isRagged() || this.getHierarchy().isUnbalanced()) && (parentLevel instanceof CSLevel) )
				{
					parents = ((CSLevel)parentLevel).getMembers(true);
				}
				else
				{
					parents = parentLevel.getMembers();
				}


				//now construct a map of the parents
				//and their corresponding children members
				Map<IMember,ArrayList<IMember>> mapping = new HashMap<IMember, ArrayList<IMember>>();

				Iterator<IMember> it = nonCalcMembers.iterator();
				IMember mem = null;
				IMember parent = null;
				IMember oldParent = null;
				ArrayList<IMember> childList = new ArrayList<IMember>();
				if( it.hasNext() )
				{
					mem = it.next();
					parent = mem.getParent();

					// Group consecutive members sharing the same parent.
					oldParent = parent;
					childList.add(mem);
					while( it.hasNext() )
					{
						mem = it.next();
						parent = mem.getParent();

						// Groups by reference identity and relies on getMembers() listing the
						// children of one parent next to each other; each run of equal parents
						// becomes one list in mapping.
						if( parent != oldParent )
						{
							mapping.put(oldParent, childList);
							childList = new ArrayList<IMember>();
						}

						childList.add(mem);
						oldParent = parent;
					}

					mapping.put(oldParent, childList);


				}

				// Calculated members are appended after the regular children of the same parent; a
				// parent with no regular children gets a new list.
				it = calcMembers.iterator();
				while( it.hasNext() )
				{
					IMember calcMem = it.next();
					parent = calcMem.getParent();
					childList = mapping.get(parent);

					if( childList == null )
						childList = new ArrayList<IMember>();

					childList.add(calcMem);
					mapping.put(parent, childList);
				}

				//now we know that the parents is a unique list of
				//parents of our children.
				//and the mapping has the corresponding children
				//of those parents (if any)
				it = parents.iterator();
				// The output follows the order of the parent level: each parent's regular
				// children, then its calculated children. Members whose parent is not in parents
				// are left out.
				while( it.hasNext() )
				{
					parent = it.next();

					// In a ragged or unbalanced hierarchy a filler parent is walked up to its
					// first non-filler ancestor, and that ancestor's entry in mapping is used; a
					// chain of fillers that ends at null looks up the null key.
					if ((this.getHierarchy().isRagged() || this.getHierarchy().isUnbalanced())  &&  (parent instanceof CSMemberProxy) ) //If Ragged/Unbalanced
					{
						// Skip filler members up to the first real ancestor
						while(parent != null  &&  ((CSMemberProxy)parent).isFillerMember() )
						{

							parent = parent.getParent();
						}

					}

					childList = mapping.get(parent);

					if( childList != null )
						allMembers.addAll(childList);

				}

				//now convert to array
				members = allMembers.toArray(new IMember[0]);
			}



		} else
			members = this.getMembers().toArray(new IMember[0]);

		// Apply member security for the session user.
		String userIdentifier = null;
		CSDimension dimension = (CSDimension) getCSDimension();
		CSBaseCube cube = (CSBaseCube)dimension.getCSCube();
		Common common = CSBaseCube.getCommon();
		Session session = common.getLocal();
		// Security applies only to a non-system, non-exec-load session with a non-null user name,
		// and only when the cube has a security manager; otherwise the members pass through
		// unfiltered.
		if (session != null && !session.isSystem() && !session.isExecLoad()) {
			userIdentifier = session.getUserName();
		}
		SecurityManagerInterface securityManager = cube.getSecurityManager(common.getCubics());
		if (userIdentifier != null && securityManager != null) {
			members = securityManager.applySecurity(members, userIdentifier);
		}

		IServerMember[] serverMembers = new IServerMember[members.length];
		for (int i = 0; i < members.length; i++) {
			// Every member must implement IServerMember, or this cast throws ClassCastException.
			serverMembers[i] = (IServerMember) members[i];
		}

		return serverMembers;
	}


	/**
	 * Get the member properties.
	 */
	public IServerPropertyName[] getPropertyNames() {
		List props = getMemberProperties();
		if ( props == null ) {
			return new IServerPropertyName[0];
		} else {
			IServerPropertyName[] output = (IServerPropertyName[]) props.toArray(new IServerPropertyName[0]);
			return output;
		}
	}

	/**
	 * Get the member properties types.
	 * @return types, if none than an empty array will be returned instead of a null object
	 */
	public int[] getPropertyTypes() {
		List props = getMemberProperties();
		if ( props == null ) {
			return new int[0];
		} else {
			int[] output = new int[props.size()];
			for ( int i=0; i<props.size(); i++ ) {
				// Every member property must be a CSPropertyName; the reported type is that of its
				// column.
				CSPropertyName prop = (CSPropertyName) props.get(i);
				output[i] = prop.getCSColumnInfo().getColumnType();
			}
			return output;
		}
	}

	/**
	 * Returns the name of the member key property.
	 * @return always null
	 */
	public String getMemberKeyPropertyName() {
		return null;
	}

	/**
	 * Stores the ColumnInfo of the MemberName column for this level.
	 */
	private ColumnInfo memberNameColumnInfo = ColumnInfo.VARCHAR;

	/**
	 * Sets the ColumnInfo for the MemberName column for this level.
	 * @param columnInfo the ColumnInfo of the member name column
	 */
	public void setMemberNameColumnInfo(ColumnInfo columnInfo) {
		memberNameColumnInfo = columnInfo;
	}

	/**
	 * Gets the ColumnInfo for the MemberName column for this level.
	 * @return memberNameColumnInfo returns the ColumnInfo object for the member name
	 */
	public ColumnInfo getMemberNameColumnInfo() {
		// VARCHAR until setMemberNameColumnInfo is called.
		return memberNameColumnInfo;
	}

	/**
	* Retrieve the list of calculated members on this level.
	*
	* @param includeSessionScoped Flag to indicate if session scoped calculated members should be included
	*/
	public ArrayList getCSCalculatedMembers(boolean includeSessionScoped) {
		return CSMemberOperations.getCSCalculatedMembers(this, includeSessionScoped);
	}
}
