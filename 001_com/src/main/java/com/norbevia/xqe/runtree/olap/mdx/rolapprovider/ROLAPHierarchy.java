/*
 * Builds and serves one ROLAP hierarchy of a cube. At construction it records the name format and
 * computes the bracketed unique name, then creates its levels from the meta hierarchy: an optional
 * all level first, then one level per meta level, or only the parent/member meta level pair for a
 * recursive hierarchy. For non-recursive hierarchies it flags which level keys each level adds to
 * its ancestors. After that it resolves root, all and default members through the cube's security
 * manager, and creates plain and relative-time calculated members. It also finds the relative-time
 * current period member lazily and only once. Shareable dimensions read per-cube meta hierarchies,
 * so metaHierarchy and getMetaHierarchy() can differ for them.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCubeFacts;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCustomPTDRelativeTimeMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCustomRollingTotalRelativeTimeMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCustomSimpleRelativeTimeMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaObject;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaView;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.SecViewDefinitionsFactory;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.V5ExpressionUtils;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParserException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.transformation.rolap.ROLAPUtilities;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ROLAPHierarchy extends ROLAPAbstractHierarchy implements NameCacheNameProvider {

	/**
	 * Fallback all-level name, used when the meta hierarchy has no all-level name for its default
	 * locale; it may still be prefixed with UNDERSCORE to avoid a clash.
	 */
	public static final String ALL = "(All)";
	
	private static final String LEFT_BRACKET  = "[";
	private static final String RIGHT_BRACKET = "]";

	/**
	 * Prefix added to an all-level or level name when it would clash with the all member name or
	 * with another level.
	 */
	private static final String UNDERSCORE = "_";

	/**
	 * Set only by the constructor, and null when no meta hierarchy is given; for shareable
	 * dimensions getMetaHierarchy() looks up a per-cube meta hierarchy instead of returning this
	 * field.
	 */
	protected ROLAPMetaHierarchy metaHierarchy;
	
    /**
     * Filled by addROLAPCalculatedMeasures and handed out as the same live list by
     * getROLAPCalculatedMeasures, so callers see later additions.
     */
    private List<ROLAPCalculatedMeasure> hierarchyCalculatedMeasures = new ArrayList<ROLAPCalculatedMeasure>();

	/**
	 * When true the unique name is [dimension].[hierarchy], otherwise [hierarchy]; it also decides
	 * whether captions come from the meta hierarchy.
	 */
	private boolean twoPartUniqueName = true;

	/**
	 * Set only for a recursive hierarchy with exactly two meta levels: meta level 1 is the member
	 * level and meta level 0 is the parent level.
	 */
	ROLAPMetaLevel recursiveMemberMetaLevel  = null;
	ROLAPMetaLevel recursiveParentMetaLevel  = null;

	/**
	 * Holds the last duplicate-level-name error from initialiseHierarchies; the error is stored
	 * rather than thrown so the remaining levels still get created, and callers fetch it through
	 * getInitLevelError.
	 */
	private XQERuntimeException ex = null;

	/**
	 * Computed once in the constructor after twoPartUniqueName is set; getUniqueName recalculates
	 * only if it is still null.
	 */
	private String rolapUniqueName = null;
	
	/**
	 * One-way flag: setExtraneousMembersRemoved sets it and nothing here clears it.
	 */
	private boolean bExtraneousMembersRemoved = false;
	private IMember mCurrentPeriodMember = null;
	/**
	 * Guards the lazy lookup in getCurrentPeriodMember so setCurrentPeriodMember runs at most
	 * once, even when it finds nothing.
	 */
	private boolean isCurrentPeriodMemberSet = false;

	/**
	 * Chosen once from the dimension's shareability and keyed by cube name and expression locale
	 * in getV5UniqueName.
	 */
	private final INameCache v5UniqueNameCache;

	//Level key values of members in this hierarchy, by member cache key.
	private Map<ICacheKey, ROLAPMember.LevelKeys> cacheKeyToLevelKeyMap = null;
	
	/**
	 * Loading state of the hierarchy's members; this class only stores it through setLoadStatus,
	 * starting at notYetStarted.
	 */
	public enum LoadStatusEnum{
		notYetStarted,
		started,
		finished_success,
		finished_failure
	}
	
	private LoadStatusEnum loadStatus = LoadStatusEnum.notYetStarted;
	
	/**
	 * The order matters: twoPartUniqueName must be assigned before calculateUniqueName reads it,
	 * and the name cache is created before any level exists. Without a meta hierarchy, an internal
	 * dimension gets a single virtual all level whose one member is logged as loaded, and any
	 * other dimension gets one base level named "Values".
	 */
	public ROLAPHierarchy(String cubeName, String name, Dimension d, ROLAPMetaHierarchy hierarchy, boolean useTwoPartUniqueName) {
		super(name,d);
		twoPartUniqueName = useTwoPartUniqueName;
		// Relies on super(name, d) having set the name and dimension used by calculateUniqueName.
		rolapUniqueName = calculateUniqueName();
		
		this.v5UniqueNameCache = createNameCache();
		
		if (hierarchy != null) {
					
			metaHierarchy = hierarchy;
			initialiseHierarchies(cubeName);
			// The description field takes the meta hierarchy's name, but getDescription below
			// returns getName() instead.
			description = hierarchy.getName();
			
		} else {
			
			if (d.getType()==DimensionTypeEnum.INTERNAL) {
				// no meta hierarchy so create a virtual level
				String allLevelName = "VL";
				String allMemberName = "VirtualMember";
				ILocalizedString allMemberCaptions = AbstractSingleLocaleString.getSingleLocaleString(
															getROLAPDimension().getROLAPCube().getDefaultLocale(), allMemberName);
				// The last argument true marks this as the final level, matching how
				// initialiseHierarchies passes levelCount==0 for an all level with no levels under
				// it.
				new ROLAPAllLevel(cubeName, allLevelName, this, allMemberName, allMemberCaptions, true);
				ROLAPHierarchyMemberLoader.logNumberOfMembersLoadedMsg(this, 1, true);
								
			} else {
				// no meta hierarchy so create a base level
				new ROLAPLevel("Values",this, true);
			}
		}
	}
 	
	/**
	 * Shareable dimensions get SharedDimNameCache and all others NameCache; both receive this
	 * hierarchy as their name provider.
	 */
	private INameCache createNameCache() {
		if (this.getDimension().isShareable())
			return new SharedDimNameCache(this);
		else
			return new NameCache(this); 
	}

	@Override
	public MetadataConnection getConnection(){
		return getDimension().getConnection();
	}
	
	public boolean isExtraneousMembersRemoved() {
		return bExtraneousMembersRemoved;
	}
	
	public void setExtraneousMembersRemoved() {
		bExtraneousMembersRemoved = true;
	}
	
	/**
	 * The all level is created first so it takes index 0, which getROLAPAllMember,
	 * getROLAPRootMembers and setupMUNs all assume. The last-level flag is true only for the final
	 * meta level, or for the all level when there are no meta levels. Example: an all level plus
	 * three meta levels gives flags false, false, false, true.
	 */
	protected void initialiseHierarchies(String cubeName) {
		
		if (metaHierarchy != null) {
 			
            //Create the levels based on the metaHierarchy
            ROLAPMetaLevel[] levels = metaHierarchy.getLevels();

            // Reads from levels, the array taken from metaHierarchy, so this code runs only when
            // the meta hierarchy is set.
            int levelCount = levels.length;
            
			//check for a hidden "(ALL)" level
			if (metaHierarchy.hasAllLevel()) {
				
				// May come back as "_"-prefixed when the default name clashes; see
				// getAllLevelName.
				String allLevelName = getAllLevelName(metaHierarchy);
				
				String allMemberName = metaHierarchy.getAllMemberName();
				ILocalizedString allMemberCaptions = metaHierarchy.getAllMemberCaptions();
				
				// register the Level
				new ROLAPAllLevel(cubeName, allLevelName, this, allMemberName, allMemberCaptions, levelCount==0);
			}
			
			if (this.isRecursive()) {
				//a recursive hierarchy has a parent level and a member level
				if (levelCount == 2) {
					// A recursive hierarchy creates no ROLAPLevel per meta level here; it only
					// keeps the two meta levels. Any count other than 2 throws
					// ROL_ParentChildHierarchyIncorrectLevels.
					recursiveMemberMetaLevel = levels[1];
					recursiveParentMetaLevel = levels[0];
				} else {
					throw new XQERuntimeException(XQEMessageKeys.ROL_ParentChildHierarchyIncorrectLevels, getName(), getDimension().getName(), cubeName);
				}
			} else {
				//now let's create this Hierarchy's levels
				for (int i =0; i < levels.length; i++)
				{
					ROLAPMetaLevel level = levels[i];
					String name = getLevelName(level, metaHierarchy);
		
					// A name already present, whether from an earlier meta level or the all level,
					// is not created again; the error is kept in ex and the loop goes on.
					if (getLevel(name) == null) {
						// register the Level
						new ROLAPLevel(name, this, level, cubeName, (i==levels.length-1));
					} else {
						ex = new XQERuntimeException(XQEMessageKeys.ROL_DuplicateLevelNameException,name);
					}
				}
			}
			
			// MUN key flags apply only to the per-level ROLAPLevels that non-recursive hierarchies
			// create above.
			if (!this.isRecursive()) {
				setupMUNs();
			}
		}
	}
	
	public boolean isParentChild() 
	{
		return isRecursive();
	}
	
	/**
	 * Walks the meta levels in order beside the ROLAP levels, skipping index 0 when there is an
	 * all level, and marks each level-key attribute true only if no ancestor level already used
	 * it. Example: Year keys {year} and Month keys {year, month} give Year [true] and Month
	 * [false, true]. A level whose keys were all used above it is an inverted level and throws.
	 * This needs metaHierarchy to be set and the levels created in meta-level order.
	 */
	public void setupMUNs() {
		
		ROLAPMetaLevel[] metaLevels = metaHierarchy.getLevels();
		
		List<ILevel> rolapLevels = getLevels();
				
		HashSet<Object> ancestorLevelKeys = new HashSet<Object>();
		
		int levelIdx = 0;

		if (metaHierarchy.hasAllLevel())
			levelIdx++;
		
		for (ROLAPMetaLevel metaLevel : metaLevels) {
			
			List<ROLAPMetaAttribute> attributes = metaLevel.getLevelKeys();
			
			// One flag per key attribute of this meta level, in the same order as getLevelKeys().
			boolean[] bKeys = new boolean[attributes.size()];		
			boolean hasUsableKey = false;
			for (int i = 0; i < attributes.size(); i++) {
				bKeys[i] = !ancestorLevelKeys.contains(attributes.get(i));
				hasUsableKey |= bKeys[i];
			}
			
			if (!hasUsableKey) {
				throw new XQERuntimeException(XQEMessageKeys.ROL_HierarchyContainsInvertedLevel,metaHierarchy.getName(),metaLevel.getName());
			}

			((ROLAPLevel)rolapLevels.get(levelIdx)).setMUNKeys(bKeys);
			
			// Added only after this level's flags are computed, so a level's own keys never count
			// against it.
			ancestorLevelKeys.addAll(attributes);
			levelIdx++;
		}
	}

	/**
	 * Null unless initialiseHierarchies met a duplicate level name; a later duplicate replaces an
	 * earlier one.
	 */
	public XQERuntimeException getInitLevelError() {
		return ex;
	}
	
	// returns the members of the first level of the hierarchy
	public IOrderedMap<IMember> fetchFirstLevelMembers() throws MetadataException, ProviderException {
		
		// Level 0 is the all level when the hierarchy has one, so the result may be just the all
		// member.
		return ((ROLAPLevel) getLevel(0)).fetchROLAPLevelMembers();
	}
	

	/**
	 * A null cube name is passed on to the name cache, the same as calling the overload with null.
	 */
	public String getV5UniqueName() {
		return this.getV5UniqueName(null);
	}
	
	@Override
	public String getV5UniqueName(String cubeName) {
			
		// The cache is built with this hierarchy as its provider; createV5UniqueName below, from
		// the name provider interface, builds the name itself.
		return this.v5UniqueNameCache.getV5UniqueName(cubeName, ROLAPUtilities.getExpressionLocale(this));
	}
	
	/**
	 * Falls back to the plain name both when there is no meta hierarchy and when it has no name
	 * for the given locale.
	 */
	public String getName(String locale){
		String localizedName = null;

		ROLAPMetaHierarchy theMetaHierarchy = getMetaHierarchy();
		if (theMetaHierarchy != null) { 
			localizedName = theMetaHierarchy.getName(locale);
		}
		
		if (localizedName == null) {
			localizedName = getName();
		}
		
		return localizedName;
	}

	/**
	 * The constructor already sets rolapUniqueName, so the recalculation branch is reached only if
	 * that field is null.
	 */
	public String getUniqueName() {
		if (rolapUniqueName == null) {
			return calculateUniqueName();
		} 	
		return rolapUniqueName;
	}

	/**
	 * Example: dimension "Time" and hierarchy "Fiscal" give "[Time].[Fiscal]" in two-part mode and
	 * "[Fiscal]" otherwise. Names are appended without escaping.
	 */
	private String calculateUniqueName() {

		StringBuilder sb = new StringBuilder(LEFT_BRACKET);

		if (twoPartUniqueName) {
			ROLAPDimension d = (ROLAPDimension) getDimension();
			sb.append(d.getName()).append("].[").append(getName()).append(RIGHT_BRACKET);

			return sb.toString();
		}

		sb.append(getName()).append(RIGHT_BRACKET);
		return sb.toString();
	}
	
	/**
	 * Example: with no default-locale all-level name the result is "(All)", and if the all member
	 * is also named "(All)" or a meta level has that name, it becomes "_(All)". The prefix is
	 * applied once and the prefixed name is not checked again. Returns null when there is no all
	 * level.
	 */
	private String getAllLevelName(ROLAPMetaHierarchy hierarchy) {
		String allLevelName = null;
		if (hierarchy.hasAllLevel()) {

			//first try the defaultLocale for the level name
			String defaultLocale = hierarchy.getDefaultLocale();
			allLevelName = hierarchy.getAllLevelName(defaultLocale);

			if (allLevelName == null) {				
				allLevelName = ALL;
			}
			
			//avoid a clash with the all member name or another level name
			String allMemberName = hierarchy.getAllMemberName();
			if (allLevelName.equals(allMemberName) || hierarchy.getLevel(allLevelName) != null) {
				allLevelName = UNDERSCORE + allLevelName;
			}
		}
		
		return allLevelName;
	}
		
	/**
	 * Example: all member "All Years" and a meta level also named "All Years" give "_All Years".
	 * Clashes between two meta levels are left to the duplicate check in initialiseHierarchies.
	 */
	private String getLevelName(ROLAPMetaLevel level, ROLAPMetaHierarchy hierarchy) {
		
		String name = null;
				 
		//Use the metalevel name, prefixed when it clashes with the all member name.
		name = level.getName();
		
		if (hierarchy.hasAllLevel()) {
			String allMemberName = hierarchy.getAllMemberName();
			if (name.equals(allMemberName)) {
				name = UNDERSCORE + name;
			}
		}
	
		return name;
	}
	
	/**
	 * Always false in this class.
	 */
	public boolean isRagged() {
		
		return false;
	}
	
	/**
	 * True exactly when isRecursive is true.
	 */
	public boolean isUnbalanced() {
		return isRecursive(); //Currently these are the same. 
	}
	
	/**
	 * False when no meta hierarchy was given, as for virtual and "Values" hierarchies.
	 */
	public boolean isRecursive() {
		if (metaHierarchy == null) {
			return false;
		} else {
			return metaHierarchy.isRecursive();
		}
	}
	
	/**
	 * Reads the metaHierarchy field directly rather than getMetaHierarchy(), so shareable
	 * dimensions get the construction-time meta hierarchy here.
	 */
	public boolean isDataMemberHidden() {
		return metaHierarchy.isDataMemberHidden();
	}
	
	public boolean isRemoveExtraneousPaddingMembers() {
		return metaHierarchy.isRemoveExtraneousPaddingMembers();
	}
	
	public boolean isMeasure() {
		return this.getDimension().isMeasuresDimension();
	}
	
	/**
	 * Shareable dimensions look up the per-cube meta hierarchy and take its level at index 1; the
	 * cached field is used otherwise. Index 0 and index 1 follow the same layout that
	 * initialiseHierarchies checks.
	 */
	public ROLAPMetaLevel getRecursiveMemberMetaLevel() {
		if (this.getDimension().isShareable()) {
			String cubeName = this.getDimension().getCube().getName();
			return ((ShareableROLAPDimension)this.getDimension()).getMetaHierarchy(cubeName, this.getName()).getLevels()[1];
		}
		
		return recursiveMemberMetaLevel;
	}
	
	public ROLAPMetaLevel getRecursiveParentMetaLevel() {
		if (this.getDimension().isShareable()) {
			String cubeName = this.getDimension().getCube().getName();
			return ((ShareableROLAPDimension)this.getDimension()).getMetaHierarchy(cubeName, this.getName()).getLevels()[0];
		}
		
		return recursiveParentMetaLevel;
	}

	/**
	 * Returns null when level 0 is not an all level, or when the cube's security manager filters
	 * out the all member; without a security manager, member 0 of the all level is returned
	 * unfiltered.
	 */
	public IROLAPMember getROLAPAllMember() {
		
		Level l = (Level)getLevel(0);
		if (!l.isAllLevel()) {
			return null;
		}

		IMember allMember = l.getMember(0);
		
		//handle hidden ALL member
		ROLAPDimension dimension = (ROLAPDimension) getDimension();
		ROLAPCube rolapCube = (ROLAPCube)dimension.getCube();
		SecurityManagerInterface securityManager = rolapCube.getSecurityManager(rolapCube.getProvider());
		
		//if we have security - apply to the all member
		if (securityManager != null) {

			// Security works on arrays, so the single member is wrapped; an empty result means it
			// was rejected.
			IMember[] members = new IMember[1];
			members[0] = allMember;
			
			//invokes security of allmember
			members = securityManager.applySecurity(members, l.getHierarchy());
			
			// if security has rejected the all member - then return null
			if (members.length == 0) {
				allMember = null;
			}
		}
		
		return (IROLAPMember) allMember;
	}


	public void addROLAPCalculatedMeasures(ROLAPCalculatedMeasure calculatedMeasure) {
		hierarchyCalculatedMeasures.add(calculatedMeasure);
	}

	public List<ROLAPCalculatedMeasure> getROLAPCalculatedMeasures() {
		return hierarchyCalculatedMeasures;
	}
	
	// sum of the level cardinalities for the hierarchy.
	public long getROLAPCardinality() {
		
		// Sums every level including the all level; example: cardinalities 1, 4 and 48 give 53. A
		// long is used so large level counts do not overflow an int.
		long cardinality = 0;
		
		int numLevels = getLevelCount();
		for (int levelx =0 ; levelx< numLevels; levelx++) {
			cardinality += (((ROLAPLevel)getLevel(levelx)).getROLAPCardinality());
		}
		
		return cardinality;
	}

	public IROLAPMember getDefaultROLAPMember() {
		
		// The default member comes already filtered by security and is cast to IROLAPMember.
		IMember defaultMember = getDefaultMemberWithSecurity();
		return (IROLAPMember) defaultMember;
	}
	
	public int getROLAPDeploymentType()  {
		
		// recursive hierarchies have their own deployment type, all others are balanced.
		if (isRecursive()) {
			return 32;
		}
		else {
			return 16;
		}
	}
	
	public int getDimNumber() {
		return getDimension().getIndex();
	}
	
	public IROLAPDimension	getROLAPDimension()  {
		
		return (IROLAPDimension) getDimension();
	}
	
	public int getROLAPDimensionType() {
		
		return getROLAPDimension().getROLAPType();
	}

	public IROLAPLevel getROLAPLevel(int levelNo) {
		return (IROLAPLevel) getLevel(levelNo);
	}
	
	/**
	 * Linear scan comparing cache keys with equals; levels that are not ROLAPLevel are skipped,
	 * and null is returned when none match.
	 */
	public ROLAPLevel getROLAPLevel(ICacheKey levelCacheKey) {
		Level[] levs = getLevels().toArray(new Level[0]);
		for(int j = 0; j < levs.length; j++){
			Level lev = levs[j];
			if(lev instanceof ROLAPLevel){
				if(((ROLAPLevel)lev).getCacheKey().equals(levelCacheKey)){
					return (ROLAPLevel)lev;
				}
			}
		}
		return null;
	}
	
	public IROLAPLevel[] getROLAPLevels() {
		
		// Each level is cast to IROLAPLevel, so a level that does not implement it throws
		// ClassCastException.
		Level[] levels = getLevels().toArray(new Level[0]);
		
		IROLAPLevel[] result = new IROLAPLevel[levels.length];
		
		for (int i=0; i< levels.length; i++) {
			result[i] = (IROLAPLevel) levels[i];
		}
			
		return result;
	}

	// collects the nearest visible descendants of a filler or restricted member
	private void getROLAPRootMembersRecursive(IMemberCubics parent,
			List<IMember> runningList, 
			boolean applySecurity, 
			SecurityManagerInterface securityManager) throws Exception{
		
		// Replaces a filler or security-rejected child with its nearest visible descendants,
		// recursing until each branch ends at a visible member or has no children. Example:
		// children A (visible) and B (rejected, with child B1) add A then B1. After the regular
		// children, the parent's calculated children are added if allowed; rejected calculated
		// children are dropped, not searched.
		List<IMember> children = parent.getChildren(true);
		Iterator<IMember> it = children.iterator();
		while (it.hasNext()){
			IMemberCubics child = (IMemberCubics) it.next();
			if (child.isFillerMember() || 
					isRestricted(child, applySecurity, securityManager) ){
				getROLAPRootMembersRecursive(child, runningList, applySecurity, securityManager);
			} else {
				runningList.add(child);
			}
		}
		
		List<ROLAPCalculatedMember> childrenCalcs = ((IROLAPMember)parent).getROLAPCalculatedMembers(true);
		for (ROLAPCalculatedMember child : childrenCalcs){
			if (!isRestricted(child, applySecurity, securityManager)){
				runningList.add(child);
			}
		}
	}
	
	// true if security is applied and rejects the member
	private boolean isRestricted(IMemberCubics member, 
								  boolean applySecurity,
								  SecurityManagerInterface securityManager) {
		
		// With security off or no manager nothing is restricted. A null member is passed on with a
		// null hierarchy.
		if (!applySecurity || securityManager == null) {
			return false;
		}
		
		IMember members[] = new IMember[1];
		members[0] = member;
		
		IHierarchy hier = null;
		if (member != null) {
			hier = member.getHierarchy();
		}
		members = securityManager.applySecurity(members, hier);
		
		return members.length == 0;
	}

	/**
	 * True as soon as any security view in the loaded cube model has lookup rules for this
	 * hierarchy's name; false when the model has no security views.
	 */
	public boolean hasSecurityLookupViews() {
		
		ROLAPCube cube = (ROLAPCube) getDimension().getCube();
		Map<String, ROLAPMetaView> securityViews = SecViewDefinitionsFactory.getFromLoadedCubeModel(cube);
		if (securityViews != null) {
			for (ROLAPMetaView secView : securityViews.values()) {
				if (secView.containsSecurityLookupRules(this.getName())) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Regular root-level members come first, with filler or rejected ones replaced through
     * getROLAPRootMembersRecursive, and then the root level's allowed calculated members follow.
     * The root level is level 0, which is the all level when there is one.
     */
    public IROLAPMember[] getROLAPRootMembers(boolean applySecurity) throws Exception {
        //Collect the visible members of the root level, descending through
        //filler and restricted members, and return them
        
		ROLAPDimension dimension = (ROLAPDimension) getDimension();
		ROLAPCube rolapCube = (ROLAPCube)dimension.getCube();
		SecurityManagerInterface securityManager = rolapCube.getSecurityManager(rolapCube.getProvider());
		
 		ILevel rootLevel = getLevel(0);

		ArrayList<IMember> runningList = new ArrayList<IMember>();
		List<IMember> rootLevelMembers = ((Level)rootLevel).getMembers(true, false);
		Iterator<IMember> it = rootLevelMembers.iterator();
		while (it.hasNext()) {
			IMemberCubics parent = (IMemberCubics) it.next();

			if (parent.isFillerMember() || 
					isRestricted(parent, applySecurity, securityManager)) {
				getROLAPRootMembersRecursive(parent, runningList, applySecurity, securityManager);
			} else {
				runningList.add(parent);
			}
		}
		
		// Calculated members at the root level are filtered but never descended into, unlike
		// regular members.
		List<ROLAPCalculatedMember> rootLevelCalcMembers = ((ROLAPLevel)rootLevel).getROLAPCalculatedMembers(true);
		for (ROLAPCalculatedMember mem : rootLevelCalcMembers){
			
			if (!isRestricted(mem, applySecurity, securityManager)) {
				runningList.add(mem);
			}
		}

		// Every collected member must be an IROLAPMember, or toArray throws ArrayStoreException.
		return runningList.toArray(new IROLAPMember[runningList.size()]); 
    }
	
	/**
	 * Uses the per-cube lookup only for shareable dimensions whose cube has a name; otherwise it
	 * returns the construction-time field, which may be null.
	 */
	public ROLAPMetaHierarchy getMetaHierarchy(){
		if (this.getDimension().isShareable()) {
			String cubeName = this.getDimension().getCube().getName();
			if (cubeName != null) {
				return ((ShareableROLAPDimension)this.getDimension()).getMetaHierarchy(cubeName, this.getName());
			}
		}
		return metaHierarchy;
	}
	

	/**
	 * Returns the name, not the description field set from the meta hierarchy in the constructor.
	 */
	public String getDescription() {
		
		return getName();
	}

	public boolean isTwoPartUniqueName() {
		return twoPartUniqueName;
	}

	public boolean isRollup() {
		return getDimension().getMembersRollup();
	}

	/**
	 * Meta captions are used only for two-part unique names; if captions are missing, meta names
	 * are used, and finally a single-locale caption in the cube's default locale built from
	 * getCaption().
	 */
	public ILocalizedString getLocalizedCaption(){

		ILocalizedString captions = null;

		ROLAPMetaHierarchy theMetaHierarchy = getMetaHierarchy();
		if (theMetaHierarchy != null && isTwoPartUniqueName()) {			
			captions = theMetaHierarchy.getCaptions();
			
			if (captions == null) {
				captions = theMetaHierarchy.getNames();
			}
		}
			
		if (captions == null) {
			captions = AbstractSingleLocaleString.getSingleLocaleString(
						getROLAPDimension().getROLAPCube().getDefaultLocale(), getCaption());
		}
				
		return captions;
	}
	
	/**
	 * Falls back to a single-locale string in the cube's default locale holding the plain name.
	 */
	public ILocalizedString getLocalizedName() {
		
		ILocalizedString names = null;
		
		ROLAPMetaHierarchy theMetaHierarchy = getMetaHierarchy();
		if (theMetaHierarchy != null) {
			names = theMetaHierarchy.getNames();
		}
			
		if (names == null) {
			names = AbstractSingleLocaleString.getSingleLocaleString(
						getROLAPDimension().getROLAPCube().getDefaultLocale(), getName());
		}
		
		return names;
	}
	
	/**
	 * The fallback goes through getDescription(), which returns the name, so a hierarchy without
	 * meta descriptions gets its name as description.
	 */
	public ILocalizedString getLocalizedDescription() {
		
		ILocalizedString descriptions = null;
		
		ROLAPMetaHierarchy theMetaHierarchy = getMetaHierarchy();
		if (theMetaHierarchy != null) {
			descriptions = theMetaHierarchy.getDescriptions();
		}
			
		if (descriptions == null){
			descriptions = AbstractSingleLocaleString.getSingleLocaleString(
					getROLAPDimension().getROLAPCube().getDefaultLocale(), getDescription());
		}
		
		return descriptions;
	}
	
	/**
	 * Tries the request's run locale, then the meta hierarchy's default locale, then the plain
	 * name. Example: a French run locale with no French caption falls back to the default-locale
	 * caption. Meta captions are consulted only in two-part mode.
	 */
	public String getCaption() {
		
		String runLocaleCaption = null;
		
		ROLAPMetaHierarchy theMetaHierarchy = getMetaHierarchy();
		if (theMetaHierarchy != null && isTwoPartUniqueName()) {
			Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
			String locale = LocaleConverter.localeToStr(runLocale);
			
			runLocaleCaption = theMetaHierarchy.getCaption(locale);
			
			if (runLocaleCaption == null) {
				runLocaleCaption = theMetaHierarchy.getCaption(theMetaHierarchy.getDefaultLocale());		
			}
		}
			
		if (runLocaleCaption == null) {
			runLocaleCaption = getName();
		}
		return runLocaleCaption;
	}
	
	public IMember getOriginalCalculatedMeasure(String originalV5Name) {

		List<ROLAPCalculatedMeasure> calcMeasures = getROLAPCalculatedMeasures();

		for (Iterator<ROLAPCalculatedMeasure> it = calcMeasures.iterator(); it.hasNext(); ) {
			ROLAPCalculatedMeasure rolapMeasure = it.next();

			// Compares V5 unique names exactly; the first match wins and null is returned when
			// none match.
			if (rolapMeasure.getV5UniqueName().equals(originalV5Name)) {
				return rolapMeasure;
			}
		}

		return null;
	}

	// returns original calculated member as ROLAPCalculatedMember.
	public CalculatedMember getOriginalCalculatedMember(IROLAPCube cube, String originalV5Name) {
		
        // The same cube name selects the per-cube calculated member list and forms the V5 name it
        // is compared with.
        List<ROLAPCalculatedMember> hierCalculatedMembers = getROLAPCalculatedMembers(cube.getName());
		
		for (ROLAPCalculatedMember rolapMember : hierCalculatedMembers){

			if (rolapMember.getV5UniqueName(cube.getName()).equals(originalV5Name)) {
				return rolapMember;
			}
		}

		return null;
	}

	/**
	 * Both branches read the construction-time field: for non-shareable dimensions
	 * getMetaHierarchy() returns that field, and shareable ones read it directly rather than the
	 * per-cube lookup.
	 */
	public IROLAPHierarchy.FillerCaptionType getFillerCaptionType() {
		
		if (this.getDimension().isShareable()) {
			return metaHierarchy.getCaptionType();
		}
		return getMetaHierarchy().getCaptionType();
	}

	protected boolean isRelativeTimeEnabled() {
		// Needs both a time dimension and relative-time members in the meta hierarchy.
		if (this.getDimension().isTimeDimension() && metaHierarchy.hasRelativeTimeMembers()) {
			return true;
		}
		return false;
	}

	public boolean shouldShowRelativeTimePriorPeriodMembers() {
		if (metaHierarchy.shouldShowRelativeTimePriorPeriodMembers()) {
			return true;
		}
		return false;
	}
	
    public boolean shouldShowRelativeTimeNextPeriodMembers() {
		if (metaHierarchy.shouldShowRelativeTimeNextPeriodMembers()) {
			return true;
		}
		return false;
	}

	public boolean shouldShowRelativeTimeSubtreeMembers() {
		if (metaHierarchy.shouldShowRelativeTimeSubtreeMembers()) {
			return true;
		}
		return false;
	}

	/**
	 * The flag is set before the lookup, so a lookup that finds nothing or throws is not retried,
	 * and null stays the cached answer.
	 */
	public IMember getCurrentPeriodMember() {
		if (!isCurrentPeriodMemberSet) {
			isCurrentPeriodMemberSet = true;
			if (metaHierarchy.hasRelativeTimeMembers()) {
				setCurrentPeriodMember();
			}
		}
		return mCurrentPeriodMember;
	}

	/**
	 * Builds a member query with one data item per non-all level that has a current-period
	 * expression, then walks each result row down those levels to find the member. With no such
	 * expressions, it takes the last member of the first non-all level instead. Failures are
	 * logged, not thrown, and leave the result as the last member assigned.
	 */
	private void setCurrentPeriodMember () {
		
		ROLAPCube roBaseCube = (ROLAPCube)getDimension().getCube();
		
		IROLAPQuery query = new ROLAPMemberQuery(roBaseCube.getSchema(), roBaseCube);

		if(query instanceof ROLAPMemberQuery){
			((ROLAPMemberQuery) query).setHierarchy(this);
		}
		
		// setups data items for each level with a current period expression
		ArrayList<ILevel> exprLevels = new ArrayList<ILevel>();
		ArrayList<String []> dataItems = new ArrayList<String []>();

		List<ILevel> levels = getLevels();

		// All levels are skipped because they carry no current-period expression or business key.
		for (ILevel level : levels) {
			if (level instanceof ROLAPAllLevel) continue;
	
			String expr = ((ROLAPLevel)level).getCurrentPeriodExpression();
			if (expr != null && !expr.equals("")) {
				ROLAPMetaAttribute attrib = ((ROLAPLevel)level).getMetaLevel().getBusinessKey();
				// Each item is the level's qualified business-key name, its expression and
				// ascending order; result columns come back in this order, matching exprLevels by
				// index.
				dataItems.add(new String [] {attrib.getParentQualifiedQueryName(), expr, "ascending"});
	
				exprLevels.add(level);

				String msg = "Relative time current period expression for level [" + level.getName() +"]: "+expr+".";
				ROLAPLog.log("ROLAPCubes.Loader", msg);
			}
		}
		
		// Example: levels All, Year, Quarter without expressions give Year, and with Year members
		// Y1, Y2, Y3 the result is Y3. An empty level leaves the member null.
		if (dataItems.isEmpty()) {
			//Current period expression is not defined
			//The current member defaults to the last member of the first non-all level.
			
			ILevel level = getLevel(0);
			if (level != null && ((Level)level).isAllLevel()) {
				level = level.getNextLevel();
			} 
			if (level != null) {
				List<IMember> members = level.getMembers();
				int memberCount = members.size();
				if (memberCount > 0) {
					mCurrentPeriodMember = members.get(memberCount -1);
				}
			}
			return;
		}

		((ROLAPMemberQuery)query).setDataItemInfo(dataItems);
		
		IMember member = null;
		try{
			IROLAPQueryResultIterator resultIterator = query.execute();
	
			IMember parent = null;
			while (resultIterator.hasNext()) {		
				IValue[] values = resultIterator.next().getColumns();
				// Each row starts from the top level again, so descendants are searched only
				// within that row.
				parent = null;
	
				if (values.length > 0) {
					for(int j=0; j < values.length; j++ ) {
				
						IValue v = values[j];
						if(!v.isNull()){
							String m = v.toString();
							ILevel level = exprLevels.get(j);
							
							// Example: a row with "Y1" and "M3" looks up Y1 on the first
							// expression level, then finds M3 as a descendant of Y1 on the next.
							if (parent == null) {
								member = ((ROLAPLevel)level).getMember(m);
							} else {
								member = findDescendant(parent, m, (Level)level, true);
							}
							
							// A value that matches no member ends this row's walk and leaves
							// member null until a later row assigns it again.
							if (member == null) {
								String errorMessage = XQEMessages.getMessage(XQEMessageKeys.ROL_RelativeTimeCurrentPeriodMemberNotFound, XQEMessages.getCurrProductLocale(), m);
								ROLAPLog.logError("ROLAPCubes.Loader", "Current period expression failed: "+errorMessage);
								break;
							}
							
							parent = member;
							String msg = "Relative time current period member "+member.getUniqueName()+" found.";
							ROLAPLog.log("ROLAPCubes.Loader", msg);
						}
					}
				} 
			}
			
			resultIterator.close();
		}
		catch(RuntimeException e) {
			ROLAPLog.logError("ROLAPCubes.Loader", "Current period expression failed to execute. ", e);
		}

		// Holds whatever was assigned last: the member from the final column processed, or null if
		// that lookup failed or the query threw.
		mCurrentPeriodMember = member;
	}

	/**
	 * Relative-time members (type not TYPE_NOT_RELATIVE_TIME) take their parent and expression
	 * from the arguments, with the expression defaulting to the reference member's V5 name; plain
	 * members take both from the meta calculated member. Invalid definitions are logged and return
	 * null. An exhausted member-ID pool or a MetadataException during creation throws
	 * RuntimeException. When existingCalcMembers is given, it rejects a second member with the
	 * same unique name.
	 */
	protected IMember createCalculatedMember(IROLAPCube cube, String name, IMember parentMember, int relaTimeMemberType, IMember relaTimeRefMember, String expression, ROLAPMetaObject metaMember, Set<String> existingCalcMembers) {
		ROLAPMetaCalculatedMember metaCalcMemb = null;
		String fullParentName = null;
			
		// a member type of 0 is a plain calculated member, anything else is relative time
		if (relaTimeMemberType != ROLAPRelativeTimeMember.TYPE_NOT_RELATIVE_TIME) {
			if (parentMember != null) {
				fullParentName = parentMember.getUniqueName();
			}
			if (expression == null) expression = ((IROLAPMember)relaTimeRefMember).getV5UniqueName(cube.getName());
		} else {
			metaCalcMemb = (ROLAPMetaCalculatedMember)metaMember;
			fullParentName = metaCalcMemb.getParentUniqueName();
			expression = metaCalcMemb.getV5Expression();
		}
		
        // Only plain calculated members get a syntax check; a failure records the name on the cube
        // as invalid before returning null.
        if (relaTimeMemberType == ROLAPRelativeTimeMember.TYPE_NOT_RELATIVE_TIME) {
                try {
                        V5ExpressionUtils.checkV5ExpressionSyntax(expression);
                } catch (Exception e) {
                        String errorMessage = XQEMessages.getMessage(XQEMessageKeys.ROL_InvalidCalculatedMemberDefinition,
                                        XQEMessages.getCurrProductLocale(), name, this.getUniqueName());
                        ROLAPLog.logError("ROLAPCubes.Loader", errorMessage, e);
                        cube.addInvalidCalculatedMember(this, name);
                        return null;
                }
        }

		ROLAPCalculatedMember calcMem = null;
		
		ROLAPCube rolapCube = null;
		// A cube that is not a ROLAPCube turns the ClassCastException into an XQERuntimeException.
		try {
			rolapCube = (ROLAPCube)cube;
		} catch (Exception e) {
			throw new XQERuntimeException(XQEMessageKeys.ROL_UnexpectedException, e, e.toString());
		}
		
		String[] identifiers = null;

		ILevel calcLevel = null;
		
		IMember calcParent = null;
		
		String parentName = fullParentName;
		
		// Security applies here, so an all member rejected by security counts as absent.
		IMember allMember = getROLAPAllMember();
		// if rootmembers are undefined it's valid to have 
		// no calculated member parent.
		if (fullParentName == null && allMember == null) {
			// Without a parent or an all member, the member goes on the first level and calcParent
			// stays null.
			calcLevel = getLevel(0);
		} else {
			
			// but if rootmembers are defined then calculated member should
			// have a parent.
			if (fullParentName == null && allMember != null) {
				// Once the hierarchy has an all member, a member without a parent is reported as
				// an invalid root calculated member.
				ROLAPHierarchyMemberLoader.logInvalidCalculatedMemberError(rolapCube, this, name, fullParentName, XQEMessageKeys.ROL_InvalidRootCalculatedMember);
				return null;
			}
		
			//the parent name may start with the cube name; strip it if it does.
			int cubeLastIdx = fullParentName.indexOf(".[");
			
			// A parent name with no ".[" at all, such as a one-part "[Y1]", is rejected as having
			// an invalid cube part.
			if (cubeLastIdx == -1) {
				ROLAPHierarchyMemberLoader.logInvalidCalculatedMemberError(rolapCube, this, name, fullParentName, XQEMessageKeys.ROL_CalculatedMemberParentInvalidCubeNamePart);
				return null;
			}
	
			// Example: "[Sales].[Time].[Y1]" has ".[" at 7, so substring(1, 6) is "Sales"; if that
			// is the cube name, parentName becomes "[Time].[Y1]". Otherwise the full name is kept.
			if (fullParentName.substring(1, cubeLastIdx-1).equals(rolapCube.getName())) {
				parentName = fullParentName.substring(cubeLastIdx+1);
			}
			
			UniqueNameParser unp = new UniqueNameParser();
			try {
				identifiers = unp.parse(parentName);
			} catch (UniqueNameParserException e) {
				String errorMessage = XQEMessages.getMessage(XQEMessageKeys.ROL_InvalidCalculatedMemberDefinition, XQEMessages.getCurrProductLocale(), name, this.getUniqueName());
				ROLAPLog.logError("ROLAPCubes.Loader", errorMessage, new XQERuntimeException(XQEMessageKeys.ROL_CalculatedMemberParentInvalidIdentifier, e, fullParentName));
				cube.addInvalidCalculatedMember(this, name);
				return null;
			}
	
			// The parent must parse into at least two identifiers.
			if ( identifiers.length < 2) {
				ROLAPHierarchyMemberLoader.logInvalidCalculatedMemberError(rolapCube, this, name, fullParentName, XQEMessageKeys.ROL_CalculatedMemberParentInvalidIdentifier);
				return null;
			}
			
			try {
				// find parent and set level of calc member
				if (relaTimeMemberType == ROLAPRelativeTimeMember.TYPE_NOT_RELATIVE_TIME) {
					// Plain members look the parent up by name; relative-time members use the
					// passed parent. A missing parent or a data-member parent is rejected.
					try {
						//ensures that the member can be read
						calcParent = findMember(parentName);
					} catch (Exception e){
						throw new XQERuntimeException(XQEMessageKeys.ROL_UnexpectedException, e, e.toString());
					}

					if (calcParent == null) {
						ROLAPHierarchyMemberLoader.logInvalidCalculatedMemberError(rolapCube, this, name, fullParentName, XQEMessageKeys.ROL_CalculatedMemberParentNotExist);
						return null;
					// a data member cannot be the parent either
					} else if (calcParent instanceof ROLAPDataMember) {					
						ROLAPHierarchyMemberLoader.logInvalidCalculatedMemberError(rolapCube, this, name, fullParentName, XQEMessageKeys.ROL_DataMemberCannotBeCalculatedMemberParent);
						return null;					
					}
				} else {
					calcParent = parentMember;
				}

				// The calculated member sits one level below its parent, so a parent on the last
				// level is rejected.
				calcLevel = calcParent.getLevel().getNextLevel();				
				
				if (calcLevel == null) {
					ROLAPHierarchyMemberLoader.logInvalidCalculatedMemberError(rolapCube, this, name, calcParent.getUniqueName(), XQEMessageKeys.ROL_CalculatedMemberParentInvalidLevel);
					return null;
				}				
			} catch (MetadataException e) {
				// if we fail to find the parent we record the member as invalid
				String errorMessage = XQEMessages.getMessage(XQEMessageKeys.ROL_InvalidCalculatedMemberDefinition, XQEMessages.getCurrProductLocale(), name, this.getUniqueName());
				ROLAPLog.logError("ROLAPCubes.Loader", errorMessage, e);
				cube.addInvalidCalculatedMember(this, name);
				return null;
			}
		}
		
		try {
			if (relaTimeMemberType != ROLAPRelativeTimeMember.TYPE_NOT_RELATIVE_TIME) {
				calcMem = new ROLAPRelativeTimeMember(name, calcLevel, expression, identifiers, relaTimeMemberType, relaTimeRefMember, metaMember);
			} else {
				calcMem = new ROLAPCalculatedMember(name, calcLevel, expression,identifiers, metaCalcMemb);
			}

			// The unique name is built from the parent's resolved unique name, while
			// DefinitionUniqueName keeps the parent name as given, with any cube part stripped.
			// Without a parent, the name is the hierarchy unique name plus the member, e.g.
			// "[Time].[Fiscal].[Growth]".
			if (calcParent != null) {
				calcMem.setParentMember(calcParent);
				calcMem.setParentLevelNumber(calcParent.getLevel().getIndex());
				StringBuilder givenName = new StringBuilder(parentName);
				givenName.append(".[").append(name).append("]");
				calcMem.setProperty("DefinitionUniqueName", givenName.toString());
				calcMem.setUniqueName(calcParent.getUniqueName() + ".[" + name + "]");
			} else {
				calcMem.setUniqueName(getUniqueName()  + ".[" + name + "]");
			}
			
			// the solve order stays unset (-1) unless the cube is Cubing Services compatible
			int solveOrder = -1;
			if (metaCalcMemb != null) {
				ROLAPMetaCube metaCube = null;
				ROLAPMetaCube[] metaCubes = metaCalcMemb.getMdSchema().getCubes();
				String cubeName = rolapCube.getName();
				// With several meta cubes, the one whose name equals this cube's name is used; the
				// loop keeps the last match.
				if(metaCubes.length == 1){
					metaCube = metaCubes[0];
				} else {					
					for (ROLAPMetaCube c : metaCubes) {
						if (cubeName.equals(c.getName())) {
							metaCube = c;
						}
					}
				}
				if (metaCube.isCubingServicesCompatible()) {
					solveOrder = metaCalcMemb.getSolveOrder();
				}
			}
			calcMem.setSolveOrder(solveOrder);
			
			// if we get this far then mark the member as global (session)
			calcMem.setType(MemberTypeEnum.GLOBAL_CALCULATION);
 			
			// The V5 name is derived from the cube name, the member's level and the unique name
			// assigned just above.
			String v5Name = UniqueNameGenerator.createMemberV5UniqueName(cube.getName(),calcLevel, calcMem.getUniqueName());
			
			calcMem.setV5UniqueName(v5Name);
			
			// Set.add returns false for a unique name already seen, which is reported as a
			// duplicate and returns null before any member ID is used. A null set skips this
			// check.
			if (existingCalcMembers == null || existingCalcMembers.add(calcMem.getUniqueName())) {
				try {
					// IDs come from the cube's session counter; running out throws, since
					// relative-time members count toward the same limit.
					calcMem.setMemberId(rolapCube.getNextSessionCalculatedMemberID());
				}catch (MetadataException me) {
					String errorMessage = "Unable to create calculated member " + name + " defined in hierarchy " + this.getName() + " because the maximum number of calculated members for cube " + rolapCube.getName() + " has been reached. Check if relative time has been enabled for one or more hierarchies in this cube since relative time members are considered calculated members.";
					ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, errorMessage);
					throw new RuntimeException(errorMessage, me);
				}
				
				//add calculated member to the cube
				rolapCube.getMemberCacheInContext().addCalculatedMember(calcMem);
				
				// The member is registered in the cube's member cache first and then in this
				// hierarchy's per-cube calculated member list.
				addROLAPCalculatedMembers(rolapCube, calcMem);
		
			} else {//duplicate CalcMember
				String errorMessage = XQEMessages.getMessage(XQEMessageKeys.ROL_DuplicateCalculatedMemberName, XQEMessages.getCurrProductLocale(), calcMem.getUniqueName());
				ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, errorMessage);
				return null;
			}
		} catch (MetadataException e) {
			throw new RuntimeException("Error creating " + name + " Calculated Member.", e);
		}
		return calcMem;
	}
	
	@Override
	public String createV5UniqueName(String cubeName,String locale){
		// Implements the name provider method, building the V5 name from the cube name, locale and
		// this hierarchy.
		return UniqueNameGenerator.createROLAPV5UniqueName(cubeName, locale, this);
	}
	
	/**
	 * Only for the measures dimension: builds the root measure folder from the measure items of
	 * the model cube's first facts child and stores it on the cube.
	 */
	public void loadMeasureFolders() {
		if(this.getDimension().isMeasuresDimension()){
			ROLAPCube rolapCube = (ROLAPCube) this.getDimension().getCube();
			ROLAPMetaCube modelCube = rolapCube.getModelCube();
			ROLAPMetaCubeFacts facts = (ROLAPMetaCubeFacts)modelCube.getFirstChildByType(ROLAPMetaCubeFacts.class);
			List<ROLAPMetaObject> metaMeasureItems = facts.getMeasureItems();
			
			ROLAPMeasureFolder rootMeasureFolder = new ROLAPMeasureFolder(rolapCube, metaMeasureItems );
			rolapCube.setRootMeasureFolder(rootMeasureFolder);
		}
	}
	
	@Override
	public ArrayList<ROLAPMetaObject> getCustomRelativeTimeMembers(){
		// Returns a new list of the meta hierarchy's direct children that are one of the three
		// custom relative-time kinds, in child order.
		ArrayList<ROLAPMetaObject> retArrayList = new ArrayList<ROLAPMetaObject>();
		int ct = metaHierarchy.getChildCount();
		for(int i=0;i<ct;i++){
			ROLAPMetaObject obj = metaHierarchy.getChild(i);
			if(obj instanceof ROLAPMetaCustomSimpleRelativeTimeMember 
			|| obj instanceof ROLAPMetaCustomPTDRelativeTimeMember
			|| obj instanceof ROLAPMetaCustomRollingTotalRelativeTimeMember )
				retArrayList.add(obj);
		}
		return retArrayList;
	}

	public void setCacheKeyToLevelKeyMap(Map<ICacheKey, ROLAPMember.LevelKeys> map){
		// The map is stored as given, not copied; until it is set, getLevelKeys returns null.
		cacheKeyToLevelKeyMap = map;
	}

	public ROLAPMember.LevelKeys getLevelKeys(ICacheKey cacheKey){
		if(cacheKeyToLevelKeyMap != null){
			// Returns null for a cache key the map does not hold.
			return cacheKeyToLevelKeyMap.get(cacheKey);
		}
		return null;
	}

	public void setLoadStatus(LoadStatusEnum status){
		// Only stores the status; nothing in this class checks it.
		loadStatus = status;
	}

	public LoadStatusEnum getLoadStatus(){
		return loadStatus;
	}

}
