/*
 * Merges one source hierarchy per source cube of a virtual cube into a single hierarchy with its
 * own levels, members, default member and relative time settings. Position srcIdx in the source
 * hierarchy array pairs with source cube srcIdx, and a null entry means that cube contributes no
 * hierarchy; the loops over the array skip those nulls. The full constructor runs a fixed
 * sequence: it derives the shape flags, builds the virtual levels depth by depth, adds calculated
 * members, resolves the default member, creates relative time members, loads measure folders and
 * warns about unreachable source cubes. fetchFirstLevelMembers groups level-0 source members from
 * every cube by output name and wraps each group as a virtual member or measure. The current
 * period member is resolved lazily and also picks the source hierarchy to which the relative time
 * display settings are delegated.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPAbstractHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaObject;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.transformation.rolap.ROLAPUtilities;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.LightweightOrderedMap;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.primitive.HashMapObjectBoolean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The name-only constructor leaves mSourceHierarchies and virtualMemberModelRefs null, so methods
 * that loop over the source hierarchies or use the member definition map work only on instances
 * built by the full constructor.
 */
public class ROLAPVirtualHierarchy extends ROLAPAbstractHierarchy {

    /**
     * When true, getUniqueName joins the dimension name and the hierarchy name; getName(String)
     * and getLocalizedName also consult the hierarchy model ref only in this case.
     */
    private final boolean twoPartUniqueName;
    private static final String NEWLN = System.getProperty( "line.separator" );

    /**
     * Indexed like the virtual cube's source cubes, with null for a cube that has no matching
     * hierarchy; getSourceHierarchies hands out this same array.
     */
    private final IROLAPHierarchy[] mSourceHierarchies;
    /**
     * Holds the lazily resolved current period member; it may stay null after resolution, which is
     * why a separate flag records that the lookup has run.
     */
    private IMember mCurrentPeriodMember = null;
    private boolean isCurrentPeriodMemberSet = false;
    /**
     * Keyed by member identifier, which is either an output name or a '?'-joined list of source
     * member names; filled through addMemberDef, where a later put with the same identifier
     * replaces the earlier definition.
     */
    private HashMap<String, ROLAPVirtualMemberModelRef> virtualMemberModelRefs;
    /**
     * Set by setCurrentPeriodMember to the source hierarchy that supplied the base current period
     * member; while it is null, the shouldShow methods and getCustomRelativeTimeMembers return
     * fixed defaults.
     */
    private ROLAPAbstractHierarchy mRelativeTimeDefinitionHierarchy = null;

    /**
     * The call order below matters: the shape flags and levels must exist before the default
     * member is looked up through findMember, and warnIfConfigCausesDeadCube reads level 0 through
     * getROLAPAllMember. A failure in any step, such as no visible level or no resolvable default
     * member name, throws and aborts construction.
     */
    public ROLAPVirtualHierarchy(IROLAPHierarchy[] hierarchies, String name, ROLAPVirtualDimension dimension, boolean useTwoPartUniqueName, List<ROLAPVirtualCalculatedMemberDef> defs) {
        super(name, dimension);

        // Created before the init calls so that addMemberDef has a map to fill.
        this.virtualMemberModelRefs = new HashMap<String, ROLAPVirtualMemberModelRef>();
        this.mSourceHierarchies = hierarchies;
        this.twoPartUniqueName = useTwoPartUniqueName;

        // Sets the ragged, unbalanced and parent-child flags that getROLAPHierarchyType later
        // reads.
        initHierTypeAttributes();
        initializeLevels();
        initializeCalculatedMembers(defs);
        initializeDefaultMember();
        createRelativeTimeMembers((IROLAPCube)dimension.getCube());
        // Does nothing unless this hierarchy belongs to the measures dimension.
        loadMeasureFolders();
        warnIfConfigCausesDeadCube();
    }

    /**
     * Builds no levels, members or default member, and fixes the unique name to the two-part form
     * of dimension and hierarchy name.
     */
    public ROLAPVirtualHierarchy(String name, Dimension dimension) {
        super(name, dimension);
        mSourceHierarchies = null;
        twoPartUniqueName = true;
    }

    /**
     * Logs a warning, without throwing, when the virtual hierarchy has no ALL member usable for
     * the current security context and the number of source hierarchies differs from the number of
     * source cubes. Example: with three source cubes and a two-entry hierarchy array whose
     * hierarchies belong to cubes A and B, the message lists cube C as missing.
     */
    private void warnIfConfigCausesDeadCube() {
        IROLAPCube[] sourceCubes = ((IROLAPVirtualCube)getDimension().getCube()).getSourceCubes();
        if (mSourceHierarchies.length != sourceCubes.length && getROLAPAllMember() == null) {
            // Starts from the full set of source cubes and removes each cube that owns a present
            // source hierarchy; the cubes left over are the ones listed in the message. Removal
            // relies on the cubes' equals and hashCode.
            HashSet<IROLAPCube> representedCubes = new HashSet<IROLAPCube>(Arrays.asList(sourceCubes));
            for (IROLAPHierarchy sourceHier : mSourceHierarchies) {
                if (sourceHier != null) {
                    representedCubes.remove(sourceHier.getDimension().getCube());
                }
            }
            String newln = System.getProperty("line.separator");
            StringBuilder message = new StringBuilder("The virtual hierarchy does not have an ALL member ");
            message.append("and does not merge hierarchies from all the source cubes. No queries will be routed to ");
            message.append("the cubes corresponding to the missing source hierarchies. This usually indicates a model error.");
            message.append(newln);
            message.append("Virtual hierarchy: ").append(getUniqueName());
            message.append(newln);
            message.append("Missing hierarchies for cubes:");
            for (IROLAPCube cube : representedCubes) {
                message.append(newln);
                message.append(((Cube)cube).getUniqueName());
            }
            // Logged under the "ROLAPCubes.Virtual" category; construction continues afterwards.
            ROLAPLog.logWarn("ROLAPCubes.Virtual",message.toString());
        }
    }

    /**
     * Builds a definition with solve order -1 and registers it as a virtual calculated member
     * carrying the relative time type, reference member and meta member; the cube and
     * existingCalcMembers arguments are not consulted here. The returned member is cast to
     * ROLAPCalculatedMember.
     */
    @Override
    protected IMember createCalculatedMember(IROLAPCube cube, String name, IMember parentMember, int relaTimeMemberType, IMember relaTimeRefMember, String expression, ROLAPMetaObject metaMember, Set<String> existingCalcMembers) {
        ROLAPVirtualCalculatedMemberDef def = createRelativeTimeCalculatedMemberDef(name, parentMember, relaTimeMemberType, relaTimeRefMember, expression, -1);
        ROLAPCalculatedMember member = (ROLAPCalculatedMember)addROLAPVirtualCalculatedMember(def, parentMember, null, relaTimeMemberType, relaTimeRefMember, metaMember);
        return member;
    }

    /**
     * With a non-null expression the definition uses it as its V5 expression; with a null
     * expression it uses the reference member's V5 unique name, so relaTimeRefMember must then be
     * non-null. A null parent leaves the parent unique name unset on the definition.
     */
    private ROLAPVirtualCalculatedMemberDef createRelativeTimeCalculatedMemberDef(String name, IMember parentMember, int relaTimeMemberType, IMember relaTimeRefMember, String expression, int solveOrder) {
        ROLAPVirtualCalculatedMemberDef def = new ROLAPVirtualCalculatedMemberDef();
        def.setName(name);
        if (parentMember != null) {
            def.setParentUniqueName(parentMember.getUniqueName());
        }
        if (expression != null) {
            def.setV5Expression(expression);
        } else {
            def.setV5Expression(relaTimeRefMember.getV5UniqueName());
        }
        def.setSolveOrder(solveOrder);
        return def;
    }

    /**
     * Asks the virtual cube for the security manager of its provider; callers in this class treat
     * a null result as no security.
     */
    private SecurityManagerInterface getSecurityManager() {
        ROLAPVirtualDimension dimension = (ROLAPVirtualDimension)getDimension();
        IROLAPVirtualCube cube = (IROLAPVirtualCube)(dimension.getCube());
        SecurityManagerInterface securityManager = cube.getSecurityManager(cube.getProvider());
        return securityManager;
    }

    /**
     * Returns null when level 0 is not an all level, or when security filters out the member at
     * index 0 of level 0; otherwise that member, cast to IROLAPMember.
     */
    @Override
    public IROLAPMember getROLAPAllMember() {
        Level l = (Level) getLevel(0);
        if (!l.isAllLevel()) {
            return null;
        }
        IMember allMember = l.getMember(0);
        SecurityManagerInterface securityManager = getSecurityManager();
        if (securityManager != null) {
            IMember[] members = new IMember[] { allMember };
            // Security returns the members that remain visible, so an empty array is read as the
            // ALL member being hidden.
            members = securityManager.applySecurity(members, l.getHierarchy());
            if (members.length == 0) {
                allMember = null;
            }
        }
        return (IROLAPMember) allMember;
    }

    /**
     * Adds up the cardinality of every virtual level. Example: levels with cardinalities 1, 4 and
     * 48 give 53. Each level must be a ROLAPVirtualLevel or the cast fails.
     */
    @Override
    public long getROLAPCardinality() {
        long cardinality = 0;
        
        int numLevels = getLevelCount();
        for (int levelx=0; levelx<numLevels; levelx++) {
            cardinality += ((ROLAPVirtualLevel)getLevel(levelx)).getROLAPCardinality();
        }
        
        return cardinality;
    }

    @Override
    public int getROLAPDeploymentType() {
        return 16;
    }

    @Override
    public IROLAPDimension getROLAPDimension() {
        return (IROLAPDimension)getDimension();
    }

    @Override
    public int getROLAPDimensionType() {
        return getROLAPDimension().getROLAPType();
    }

    /**
     * Security restrictions take precedence and return 4; otherwise unbalanced gives 4, ragged
     * gives 2 and anything else gives 1. Example: a ragged but balanced hierarchy returns 2
     * without restrictions and 4 with them. A non-null security manager must be a
     * ROLAPVirtualSecurityManager for the cast to succeed.
     */
    public int getROLAPHierarchyType() {
        SecurityManagerInterface securityManager = getSecurityManager();
        if (securityManager != null) {
            ROLAPVirtualSecurityManager secManager = (ROLAPVirtualSecurityManager) securityManager;
            if (secManager.hasRestrictions(this)) {
                return 4;
            }
        }
        if (isUnbalanced()) {
            return 4;
        } else if (isRagged()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public IROLAPLevel getROLAPLevel(int levelNo) {
        return (IROLAPLevel)getLevel(levelNo);
    }

    /**
     * Copies the level list into a new array typed as IROLAPLevel; each level must implement
     * IROLAPLevel.
     */
    @Override
    public IROLAPLevel[] getROLAPLevels() {
        Level[] levels = getLevels().toArray(new Level[0]);
        IROLAPLevel[] result = new IROLAPLevel[levels.length];
        
        for (int i=0; i<levels.length; i++) {
            result[i] = (IROLAPLevel) levels[i];
        }
        
        return result;
    }

    /**
     * Collects the topmost visible members: a level-0 member that is a filler or restricted is
     * replaced by its own visible descendants, found recursively. Calculated members of level 0
     * are appended after the regular ones; restricted calculated members are dropped and not
     * expanded. Example: level 0 holds filler A and member B, A has children A1 and restricted A2,
     * and A2 has child A21; the result is A1, A21, B, then the level's calculated members.
     */
    @Override
    public IROLAPMember[] getROLAPRootMembers(boolean applySecurity) throws Exception {
        SecurityManagerInterface securityManager = getSecurityManager();
        ILevel rootLevel = getLevel(0);
        ArrayList<IMember> runningList = new ArrayList<IMember>();
        List<IMember> rootLevelMembers = ((Level)rootLevel).getMembers(true, false);
        for (Iterator<IMember> it=rootLevelMembers.iterator(); it.hasNext();) {
            IMemberCubics parent = (IMemberCubics)it.next();
            if (parent.isFillerMember() || isRestricted(parent, applySecurity, securityManager)) {
                getROLAPRootMembersRecursive(parent, runningList, applySecurity, securityManager);
                continue;
            }
            runningList.add(parent);
        }
        List<ROLAPCalculatedMember> rootLevelCalcMembers = ((IROLAPLevel)rootLevel).getROLAPCalculatedMembers(true);
        for (ROLAPCalculatedMember mem : rootLevelCalcMembers) {
            if (isRestricted(mem, applySecurity, securityManager)) {
                continue;
            }
            runningList.add(mem);
        }
        IROLAPMember[] result = new IROLAPMember[runningList.size()];
        return runningList.toArray(result);
    }

    /**
     * Returns false whenever security is not requested or there is no manager; otherwise the
     * member counts as restricted when applySecurity returns an empty array. A null member passes
     * a null hierarchy to the manager.
     */
    private boolean isRestricted(IMemberCubics member, boolean applySecurity, SecurityManagerInterface securityManager) {
        if (!applySecurity || securityManager == null) {
            return false;
        }
        IMember[] members = new IMember[] { member };
        IHierarchy hier = null;
        if (member != null) {
            hier = member.getHierarchy();
        }
        members = securityManager.applySecurity(members, hier);
        return members.length == 0;
    }

    /**
     * Adds the visible non-filler children of parent, descending through filler or restricted
     * children, then appends the parent's visible calculated children. There is no depth limit;
     * recursion stops at members whose children are visible non-fillers or that have no children.
     */
    private void getROLAPRootMembersRecursive(IMemberCubics parent, List<IMember> runningList, boolean applySecurity, SecurityManagerInterface securityManager) throws Exception {
        List<IMember> children = parent.getChildren(true);
        for (Iterator<IMember> it2=children.iterator(); it2.hasNext();) {
            IMemberCubics child = (IMemberCubics)it2.next();
            if (child.isFillerMember() || isRestricted(child, applySecurity, securityManager)) {
                getROLAPRootMembersRecursive(child, runningList, applySecurity, securityManager);
                continue;
            }
            runningList.add(child);
        }
        List<ROLAPCalculatedMember> calcChildren = ((IROLAPMember)parent).getROLAPCalculatedMembers(true);
        for (ROLAPCalculatedMember child : calcChildren) {
            if (isRestricted(child, applySecurity, securityManager)) {
                continue;
            }
            runningList.add(child);
        }
    }

    public int getROLAPValueType() {
        return 0;
    }

    /**
     * Returns null rather than an empty list, so callers have to handle null.
     */
    @Override
    public List<ROLAPCalculatedMeasure> getROLAPCalculatedMeasures() {
        return null;
    }

    @Override
    public IROLAPMember getDefaultROLAPMember() throws Exception {
        return (IROLAPMember)getDefaultMember();
    }

    @Override
    public int getDimNumber() {
        return getDimension().getIndex();
    }
    
    @Override
    public boolean isMeasure() {
        return getDimension().isMeasuresDimension();
    }

    /**
     * Returns the inherited allMembers array itself, not a copy.
     */
    public IMember[] getAllMembers() {
        return allMembers;
    }

    /**
     * Delegates with a null cube name.
     */
    @Override
    public String getV5UniqueName() {
        return getV5UniqueName(null);
    }
    
    @Override
    public String getV5UniqueName(String cubeName) {
        return UniqueNameGenerator.createROLAPV5UniqueName(cubeName, ROLAPUtilities.getExpressionLocale(this), this);
    }

    /**
     * Consults the hierarchy model ref only when the cube has a definition and the unique name is
     * two-part; it falls back to the plain name when the ref is missing or has no name for the
     * locale. Unlike getCaption, no default-locale fallback is tried.
     */
    @Override
    public String getName(String locale) {
        String localizedName = null;

        IROLAPVirtualCube virtualCube = (IROLAPVirtualCube)getDimension().getCube();
        if (virtualCube.getROLAPVirtualCubeDef() != null) {
            if (isTwoPartUniqueName()) {
                ROLAPVirtualHierarchyModelRef hierarchyModelRef = virtualCube.getROLAPVirtualCubeDef().getVirtualHierarchyModel(getUniqueName());
                if (hierarchyModelRef != null) {
                    localizedName = hierarchyModelRef.getName(locale);
                }
            }
        }
        if (localizedName == null) {
            localizedName = getName(); 
        }
        return localizedName;
    }

    /**
     * Builds one virtual level per depth, up to the deepest source hierarchy. At depth i it takes
     * level i of each source hierarchy deep enough and not hidden for its cube, and names the
     * level by joining the distinct output names with spaces. Example: at depth 1, cube A maps its
     * level to "Quarter", cube B's level is named "quarter" with no mapping, and cube C's is
     * "Qtr"; the virtual level is named "Quarter Qtr". A depth whose source levels are all hidden
     * or absent yields no level, so later levels move up one position.
     */
    private void initializeLevels() {
        IROLAPVirtualCubeDef cubeDef = ((ROLAPVirtualDimension)getDimension()).getROLAPVirtualCubeDef();
        HashMap<String, String> fqNameToOutputLevelName = cubeDef.getFqToOutputLevelName();

        int levelCount = 0;
        int maxLevelNo = 0;
        // Rows follow source cube positions; a row stays null where the source hierarchy is null.
        ILevel[][] sourceLevelsForSourceHierarchies = new ILevel[mSourceHierarchies.length][];
        for (int srcIdx = 0; srcIdx < mSourceHierarchies.length; srcIdx++) {
            IHierarchy hierarchy = mSourceHierarchies[srcIdx];
            if (hierarchy != null) {
                ILevel[] levels = hierarchy.getLevels().toArray(new ILevel[0]);
                if (levels.length > maxLevelNo) {
                    maxLevelNo = levels.length;
                }
                sourceLevelsForSourceHierarchies[srcIdx] = levels;
            }
        }

        IROLAPCube[] sourceCubes = ((IROLAPVirtualCube)getDimension().getCube()).getSourceCubes();

        for (int i = 0; i < maxLevelNo; i++) {
            // Sized to the source cube count; entries stay null for cubes whose hierarchy is
            // absent, too shallow or hidden at this depth.
            ILevel[] sourceLevels = new ILevel[sourceCubes.length];
            ArrayList<String> outputLevelNames = new ArrayList<String>();
            for (int srcIdx = 0; srcIdx < sourceLevelsForSourceHierarchies.length; srcIdx++) {
                ILevel[] sourceHierarchyLevels = sourceLevelsForSourceHierarchies[srcIdx];
                if (sourceHierarchyLevels != null && i < sourceHierarchyLevels.length) {
                    ILevel sourceLevel = sourceHierarchyLevels[i];
                    if (!cubeDef.isSourceLevelHidden((ICube)sourceCubes[srcIdx], sourceLevel)) {
                        String fqName = ROLAPVirtualCube.getFullyQualifiedLevelName((ICube)sourceCubes[srcIdx], sourceLevel);
                        sourceLevels[srcIdx] = sourceLevel;
                        // The output name mapping is keyed by the fully qualified level name;
                        // without a mapping the source level's own name is used.
                        String outputName = fqNameToOutputLevelName.get(fqName);
                        if (outputName == null){
                            outputName = sourceLevel.getName();
                        }
                        boolean bFound = false;
                        // The case-insensitive check keeps the first spelling seen, so "Quarter"
                        // and "quarter" contribute one name.
                        for (String name : outputLevelNames) {
                            if (outputName.equalsIgnoreCase(name)) {
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound == false) {
                            outputLevelNames.add(outputName);
                        }
                    }
                }
            }

            if (!outputLevelNames.isEmpty()){
                String levelName = "";
                for (String name : outputLevelNames) {
                    if (levelName.length() != 0) {
                        levelName = levelName + " ";
                    }
                    levelName = levelName + name;
                }
                // levelCount is used only to detect that no level was built.
                new ROLAPVirtualLevel(sourceCubes, sourceLevels, levelName, this);
                levelCount++;
            }
        }

        if (levelCount == 0) {
            // Reached when every source level at every depth is hidden or no source hierarchy is
            // present; the message carries the cube and hierarchy unique names.
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidModelEmptyHierarchy, getDimension().getCube().getUniqueName(), getUniqueName());
        }
    }

    public void addMemberDef(String identifier, ROLAPVirtualMemberModelRef memberDef) {
        virtualMemberModelRefs.put(identifier, memberDef);
    }

    public ROLAPVirtualMemberModelRef getMemberDefinition(String identifier) {
        return virtualMemberModelRefs.get(identifier);
    }

    /**
     * Returns the internal array, not a copy, so changes made by a caller affect this hierarchy.
     */
    public IHierarchy[] getSourceHierarchies() {
        return mSourceHierarchies;
    }

    /**
     * Prefers a default member configured in the cube definition for this hierarchy's unique name.
     * Otherwise it takes the default member of the first non-null source hierarchy and rewrites
     * its unique name: the leading elements are replaced by this hierarchy's unique name elements,
     * and the last element by its output name if one is mapped. Example: source default
     * [Geo].[Region].[North], virtual hierarchy [Loc].[Area], mapping to "N" gives
     * [Loc].[Area].[N]. A hidden source default keeps its source unique name unchanged.
     */
    private void initializeDefaultMember() {
        IROLAPVirtualCubeDef cubeDef = ((ROLAPVirtualDimension)getDimension()).getROLAPVirtualCubeDef();
        HashMap<String, String> fqMemberNameToOutputName = cubeDef.getFqMemberNameToOutputName();
        HashSet<String> hiddenMembers = cubeDef.getHiddenMembers();
        String defaultMbr = cubeDef.getVHierarchyUniqueNameToDefaultMember().get(getUniqueName());

        if (defaultMbr == null) {
            for (int srcIdx = 0; srcIdx < mSourceHierarchies.length; srcIdx++) {
                IHierarchy hierarchy = mSourceHierarchies[srcIdx];
                if (hierarchy == null) {
                    continue;
                }
                ICube sourceCube = (ICube)((IROLAPVirtualCube)getDimension().getCube()).getSourceCubes()[srcIdx];
                String defaultMun = hierarchy.getDefaultMember().getUniqueName();
                try {
                    // The overwrite loop below requires the parsed member name to have at least as
                    // many elements as this hierarchy's unique name, or it runs past the array; a
                    // parse failure is rethrown as an XQERuntimeException.
                    String[] elements = UniqueNameParser.parse(defaultMun);
                    String fqMemberName = ROLAPVirtualCube.getFullyQualifiedUniqueName(sourceCube, hierarchy.getDefaultMember());
                    if (!hiddenMembers.contains(fqMemberName)) {
                        String[] vhElements = UniqueNameParser.parse(getUniqueName());
                        for (int i=0; i<vhElements.length; i++) {
                            elements[i] = vhElements[i];
                        }
                        String virtualMemberName = fqMemberNameToOutputName.get(fqMemberName);
                        if (virtualMemberName != null) {
                            elements[elements.length-1] = virtualMemberName;
                        }
                    }
                    defaultMbr = UniqueNameGenerator.createUniqueName(elements);
    
                } catch (UniqueNameParserException e) {
                    throw new XQERuntimeException(e);
                }

                // Stops at the first non-null source hierarchy that produced a name.
                if (defaultMbr != null) {
                    break;
                }
            }
        }

        if (defaultMbr == null) {
             // Reached when there is no configured default and no non-null source hierarchy
             // produced a name.
             throw new XQERuntimeException(XQEMessageKeys.ROL_DefaultMemberException, "\"\"");
        }

        if (defaultMbr != null && defaultMbr.length() > 0) {
            String fqDefaultMbr = defaultMbr;
            // Adds outer braces when missing and prefixes this hierarchy's unique name when the
            // name does not already start with it, so the calculated member lookup gets a fully
            // qualified name. findMember is then given the original defaultMbr string, not the
            // qualified one.
            if (!UniqueNameGenerator.hasOutterBraces(defaultMbr)){
                fqDefaultMbr = UniqueNameGenerator.createUniqueName(defaultMbr);
            }
            if (!defaultMbr.startsWith(getUniqueName())){
                fqDefaultMbr = UniqueNameGenerator.join(getUniqueName(), fqDefaultMbr);
            }
            IMember mbr = null;
            IROLAPVirtualCube cube = (IROLAPVirtualCube) getDimension().getCube();
            mbr = cube.getCalculatedMember(fqDefaultMbr);
            if (mbr == null) {
                mbr = findMember(defaultMbr);
            }
            
            setDefaultMember(mbr);
        }
    }
    
    /**
     * For each non-null source hierarchy, switches the ROLAPContext cube name to that source cube,
     * reads the level-0 members unless that level is hidden, skips hidden and calculated members,
     * and files each member under its output name in an array indexed by source cube. Output names
     * keep their first-seen order. Each group then becomes a virtual member, a proxy or, for
     * measures, a ROLAPVirtualMeasure. Example: cube 0 measure "Sales" and cube 1 measure
     * "Revenue" both mapped to "Sales" become one virtual measure with sources m0 and m1.
     */
    @Override
    public IOrderedMap<IMember> fetchFirstLevelMembers() throws MetadataException, ProviderException {
        
        // Any value of this system property, even an empty one, turns the flag on; measures then
        // take the identifier-joining branch further down.
        String useOldVCMeasureMUN = System.getProperty("useOldVCMeasureMUN");
        boolean bUseOldVCMeasureMUN = false;
        if (useOldVCMeasureMUN != null)
            bUseOldVCMeasureMUN = true;
        IROLAPVirtualCubeDef cubeDef = ((ROLAPVirtualDimension) getDimension()).getROLAPVirtualCubeDef();

        ROLAPVirtualLevel level0 = (ROLAPVirtualLevel) getLevel(0);
        
        LightweightOrderedMap<IMember> result = new LightweightOrderedMap<IMember>();
        HashMapObjectBoolean<String> outputNameToIsVisible = null;
        HashMap<String, String> outputNameToFormat = null;
        // The visibility and format maps are fetched only for a measures hierarchy and stay null
        // otherwise.
        if (isMeasure()) {
            outputNameToIsVisible = cubeDef.getOutputNameToIsVisible();
            outputNameToFormat = cubeDef.getOutputNameToFormat();
        }
        HashSet<String> hiddenMembers = cubeDef.getHiddenMembers();
        HashMap<String, String> fnNameToOutputName = cubeDef.getFqMemberNameToOutputName();
        IROLAPCube[] sourceCubes = cubeDef.getSourceCubes();
        HashMap<String, ROLAPVirtualMemberModelRef> membersDef = cubeDef.getVirtualMemberModel();
        ROLAPVirtualMemberModelRef memberDef = null;
        HashMap<String, IMember[]> memberMap = new HashMap<String, IMember[]>();
        ArrayList<String> orderedNameList = new ArrayList<String>();
        HashMap<String, String> captions = new HashMap<String, String>();
        HashMap<String, String> fqNames = new HashMap<String, String>();
        // For each output name, the '?'-joined source member names that become the member
        // identifier when the definition is not cubing services compatible. Example: output
        // "Sales" fed by "Sales" and then "Revenue" gives "Sales?Revenue"; a first repeat of
        // "Sales" is not appended.
        HashMap<String, StringBuilder> identifiers = new HashMap<String, StringBuilder>();
        boolean isCubingServicesCompatible = cubeDef.isCubingServicesCompatible();

        for (int srcIdx = 0; srcIdx < mSourceHierarchies.length; srcIdx++) {
            IHierarchy hierarchy = mSourceHierarchies[srcIdx];
            if (hierarchy == null) {
                continue;
            }
            ICube sourceCube = (ICube)sourceCubes[srcIdx];
            // Saves the current cube name and installs the source cube's name so that member
            // fetching runs in that cube's context; the finally block restores the saved name even
            // when fetching throws.
            String previousCurrentCubeName = ROLAPContext.getCurrentCubeName();
            ROLAPContext.removeCurrentCubeName(previousCurrentCubeName != null);
            ROLAPContext.setCurrentCubeName(sourceCube.getName());
            try {
                Level baseLevel = (Level) hierarchy.getLevel(0);
                if (!cubeDef.isSourceLevelHidden(sourceCube, baseLevel)) {
                    IMember[] haMembers = baseLevel.getMembers(false, isMeasure()).toArray(new IMember[0]);
    
                    for (IMember member : haMembers ) {
                        String fqName = ROLAPVirtualCube.getFullyQualifiedUniqueName(sourceCube, member);
                        if (hiddenMembers.contains(fqName) || isCalculatedMember(member)) {
                            continue;
                        }
                        String outputName = fnNameToOutputName.get(fqName);
                        String caption = outputName;
                        // Unmapped members keep their own name and caption. For measures, a stored
                        // visibility of false is not overwritten in this method, so one invisible
                        // source measure makes the output name invisible.
                        if (outputName == null) {
                            outputName = member.getName();
                            caption = member.getCaption();
                            if (member.isMeasure()) {     
                                boolean outputNameIsVisible = outputNameToIsVisible.get(outputName);
                                if (outputNameIsVisible) {
                                    boolean memberIsVisible = ((IROLAPMeasure)member).isVisible();
                                    outputNameToIsVisible.put(outputName, memberIsVisible);
                                }
                            }
                        } else {
                            // Mapped members register their model ref: in a measures dimension,
                            // unless the old MUN property is set, under the plain output name;
                            // otherwise under the '?'-joined identifier. Neither happens when the
                            // definition is cubing services compatible.
                            if (!isCubingServicesCompatible &&
                                (!bUseOldVCMeasureMUN && getDimension().isMeasuresDimension())) {
                              memberDef = membersDef.get(fqName);
                              if (memberDef != null)
                                addMemberDef(outputName, memberDef);
                            } else if (!isCubingServicesCompatible) {
                              String memberIdentifier = member.getName();
                              StringBuilder fullIdentifier = identifiers.get(outputName);
                              if (fullIdentifier == null) {
                                fullIdentifier = new StringBuilder(memberIdentifier);
                              } else {
                                if (!fullIdentifier.toString().equals(memberIdentifier)) {
                                  fullIdentifier.append("?").append(memberIdentifier);
                                }
                              }
                              identifiers.put(outputName, fullIdentifier);
                              memberDef = membersDef.get(fqName);
                              if (memberDef != null)
                                addMemberDef(fullIdentifier.toString(), memberDef);
                            }
                        }
                        // A later source cube overwrites the fully qualified name and caption
                        // stored for the same output name, so the last contributing cube's caption
                        // wins. For a mapped member the caption is the output name itself.
                        fqNames.put(outputName, fqName);
                        captions.put(outputName, caption);
                        IMember[] sourceMembers = memberMap.get(outputName);
                        if (sourceMembers == null) {
                            // The new array is sized to the source cube count, and slots for cubes
                            // without this member stay null; a second member with the same output
                            // name from the same cube replaces the first one.
                            sourceMembers = new IMember[sourceCubes.length];
                            memberMap.put(outputName, sourceMembers);
                            orderedNameList.add(outputName);
                        }
                        sourceMembers[srcIdx] = member;
                    }
                }
            }
            finally {
                ROLAPContext.removeCurrentCubeName(true);
                if (previousCurrentCubeName != null) {
                    ROLAPContext.setCurrentCubeName(previousCurrentCubeName);
                }
            }
        }

        ArrayList<IMember> mems = new ArrayList<IMember>();
        for (String outputName : orderedNameList) {
            IMember[] sourceMembers = memberMap.get(outputName);
            IMember virtualMember = null;
            MetadataCacheKey cacheKey = null;
            String identifier = outputName;
            // The identifier is the joined name when one was built, and the output name otherwise.
            if (!isCubingServicesCompatible) {
              StringBuilder sbIdentifier = identifiers.get(outputName);
              if (sbIdentifier != null)
                identifier = sbIdentifier.toString();
            }
    
            IROLAPVirtualCube cube = (IROLAPVirtualCube)getDimension().getCube();
            // The source member data are cached under the identifier first, and the returned key
            // is handed to the new member.
            cacheKey = cube.cacheVirtualMemberData(sourceMembers, identifier, level0, null, identifier);
            if (!isMeasure()) {
                // A static switch chooses the proxy form; the proxy is constructed without the
                // caption.
                if (ROLAPVirtualCube.useVirtualMemberProxy()) {
                    virtualMember = new ROLAPVirtualMemberProxy(cacheKey, identifier, level0, null, sourceMembers);
                } else {
                    virtualMember = new ROLAPVirtualMember(cacheKey, sourceMembers, identifier, level0, captions.get(outputName));
                }
            } else {
                // Visibility comes from the merged map and the format string is turned into a
                // FormatId; the aggregate type is merged across sources, and the rules come from
                // the first source measure.
                boolean memberIsVisible = outputNameToIsVisible.get(outputName);
                String formatString = outputNameToFormat.get(outputName);
                FormatId formatId = ROLAPMetaMeasure.generateFormatId(formatString);
                AggregateTypeEnum aggType = determineAggregateType(sourceMembers, cubeDef.getMergeOperator());
                ArrayList<IAggregateRule> rules = determineAggregateRules(sourceMembers, cubeDef);

                virtualMember = new ROLAPVirtualMeasure(cacheKey, sourceMembers, identifier, level0, captions.get(outputName), memberIsVisible, aggType, rules, formatId);
                if (ROLAPCubeManager.getInstance().getConfig().isVCFirstLastAggregateRulesEnabled()) {
                    if(ROLAPLog.isOn("ROLAPCubes.Virtual", LogLevel.TRACE)) {
                        ROLAPLog.logTrace("ROLAPCubes.Virtual", String.format("First/Last aggregation rules for the virtual member "+virtualMember.getUniqueName()+": "));
                        for (IAggregateRule rule : rules) {
                            ROLAPLog.logTrace("ROLAPCubes.Virtual", " ... "+rule.toString());
                        }
                    }
                }
            }
            
            mems.add(virtualMember);
        }
        
        result.retainAll(mems);
        return result;
    }

    /**
     * A single source slot returns that measure's regular aggregate, so it must be non-null. With
     * several slots, the first non-null measure sets the type, and any other non-null measure with
     * a different type switches to the merge operator. Example: SUM, SUM and null give SUM; SUM
     * and MAX with operator "MAX" give MAX. If every slot is null the result is null.
     */
    private static AggregateTypeEnum determineAggregateType(IMember[] sourceMembers, String mergeOperator) {
        AggregateTypeEnum aggType = null;
        if (sourceMembers.length == 1){
            aggType = ((IROLAPMeasure)sourceMembers[0]).getRegularAggregate();
        }else {
            boolean allTheSame = true;
            for (IMember member : sourceMembers){
                if (member!=null) {
                    if (aggType == null) {
                        aggType = ((IROLAPMeasure)member).getRegularAggregate();
                    } else if (((IROLAPMeasure)member).getRegularAggregate() != aggType) {
                        allTheSame = false;
                        break;
                    }
                }
            }
            if (!allTheSame) {
                aggType = determineAggregateTypeFromMergeOperator(mergeOperator);
            }
        }
        return aggType;
    }

    /**
     * Before any rule is read, every source cube is cast to ROLAPCube, and the warning names the
     * first virtual source cube found.
     */
    private static ArrayList<IAggregateRule> determineAggregateRules(IMember[] sourceMembers, IROLAPVirtualCubeDef cubeDef) {
        //First/Last rules should be used if the configurable option is enabled and the underlying cubes are non-virtual
        ArrayList<IAggregateRule> aggRules = new ArrayList<IAggregateRule>();
        if (!ROLAPCubeManager.getInstance().getConfig().isVCFirstLastAggregateRulesEnabled()) {
            return aggRules;
        }
        
        IROLAPCube[] sourceCubes = cubeDef.getSourceCubes();
        for (IROLAPCube sourceCube : sourceCubes) {
            if (((ROLAPCube)sourceCube).isVirtual()) {
                String newln = System.getProperty("line.separator");
                StringBuffer message = new StringBuffer("The external aggregation rules are not supported ");
                message.append("for the virtual cubes that were based on source virtual cube(s). ");
                message.append("No external aggregate rules will be applied.");
                message.append(newln);
                message.append("Virtual cube: ").append(cubeDef.getCubeName(cubeDef.getDefaultLocale()));
                message.append(newln);
                message.append("Source cube:");
                message.append(newln);               
                message.append(((Cube)sourceCube).getUniqueName());
                ROLAPLog.logWarn("ROLAPCubes.Virtual",message.toString());
                //a virtual cube built on a source virtual cube cannot use external aggregation rules
                return aggRules;
            }
        }

        // Null slots and members that are not ROLAPMeasure are skipped; the rules of the first
        // qualifying measure are copied, and later sources are not read.
        for (IMember member : sourceMembers) {
            if (member == null || !(member instanceof ROLAPMeasure)) {
                continue;
            }
            IAggregateRule[] rules = ((ROLAPMeasure)member).getAggregateRules();
            for (IAggregateRule rule : rules) {
                aggRules.add(rule);
            }
            break; //Take aggregate rules definition from the first measure member
        }
        return aggRules;
    }
    
    /**
     * Compares case-insensitively, with symbols and words as aliases: +, *, - and / and their word
     * forms return SUM, MAX and MIN return their own types, NOP returns UNKNOWN, and anything else
     * returns null. op must be non-null.
     */
    private static AggregateTypeEnum determineAggregateTypeFromMergeOperator(String op) {
        if (op.equalsIgnoreCase("+") || op.equalsIgnoreCase("SUM")) {
            return AggregateTypeEnum.SUM;
        } else if (op.equalsIgnoreCase("*") || op.equalsIgnoreCase("PRODUCT")) { 
            return AggregateTypeEnum.SUM;
        } else if (op.equalsIgnoreCase("-") || op.equalsIgnoreCase("MINUS")) {
            return AggregateTypeEnum.SUM;
        } else if (op.equalsIgnoreCase("/") || op.equalsIgnoreCase("DIVIDE")) { 
            return AggregateTypeEnum.SUM;
        } else if (op.equalsIgnoreCase("MAX")) { 
            return AggregateTypeEnum.MAX;
        } else if (op.equalsIgnoreCase("MIN")) { 
            return AggregateTypeEnum.MIN;
        } else if (op.equalsIgnoreCase("NOP")) { 
            return AggregateTypeEnum.UNKNOWN;
        }
        return null;
    }

    /**
     * True for instances of either calculated class; fetchFirstLevelMembers uses it to leave
     * calculated source members out of the merge.
     */
    public static boolean isCalculatedMember(IMember member) {
        return (member instanceof ROLAPCalculatedMember)
               || (member instanceof ROLAPCalculatedMeasure);
    }

    /**
     * ORs each flag across the non-null source hierarchies, so a single ragged source makes the
     * virtual hierarchy ragged. With no non-null source every flag stays false; the
     * first-hierarchy branch gives the same result as ORing from false.
     */
    private void initHierTypeAttributes() {
        boolean initialized = false;
        boolean ragged = false;
        boolean unbalanced = false;
        boolean parentChild = false;
        for (IHierarchy hier : mSourceHierarchies) {
            if (hier != null) {
                if (!initialized) {
                    initialized = true;
                    ragged = hier.isRagged();
                    unbalanced = hier.isUnbalanced();
                    parentChild = hier.isParentChild();
                } else {
                    ragged |= hier.isRagged();
                    unbalanced |= hier.isUnbalanced();
                    parentChild |= hier.isParentChild();
                }
            }
        }

        setRagged(ragged);
        setUnbalanced(unbalanced);
        setParentChild(parentChild);
    }

    /**
     * Computed on every call rather than cached, and used as the key for model ref and default
     * member lookups. Example: dimension "Geo" and hierarchy "Area" give a unique name built from
     * both names in two-part mode, and one built from "Area" alone otherwise.
     */
    @Override
    public String getUniqueName() {
        ROLAPVirtualDimension d = (ROLAPVirtualDimension)getDimension();
        if (isTwoPartUniqueName()) {
            return UniqueNameGenerator.createUniqueName(d.getName(), getName());
        } else {
            return UniqueNameGenerator.createUniqueName(getName());
        }
    }

    @Override
    public boolean isTwoPartUniqueName() {
        return twoPartUniqueName;
    }

    @Override
    public MetadataConnection getConnection() {
        return getDimension().getConnection();
    }

    /**
     * Taken from the first non-null source hierarchy; null when there is none.
     */
    @Override
    public ROLAPMetaHierarchy getMetaHierarchy() {
        IHierarchy[] baseHierarchies = getSourceHierarchies();
        for (IHierarchy baseHier : baseHierarchies ) {
            if ( baseHier != null ) {
                return ((IROLAPHierarchy) baseHier).getMetaHierarchy();
            }
        }
        return null;
    }

    /**
     * The description is the plain name, while getLocalizedDescription returns an empty localized
     * string.
     */
    @Override
    public String getDescription() {
        return getName(); 
    }

    /**
     * Uses the request's run locale and, unlike getName(String), does not require a two-part
     * unique name. A model ref lacking that locale falls back to the cube's default locale, and
     * the inherited name is used when no localized name is found.
     */
    @Override
    public String getCaption() {
        Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
        String locale = LocaleConverter.localeToStr(runLocale);
        String localizedName = null;
        IROLAPVirtualCube virtualCube = (IROLAPVirtualCube)getDimension().getCube();
        if (virtualCube.getROLAPVirtualCubeDef() != null) {
            ROLAPVirtualHierarchyModelRef hierarchyModelRef = virtualCube.getROLAPVirtualCubeDef().getVirtualHierarchyModel(getUniqueName());
            if (hierarchyModelRef != null) {
                localizedName = hierarchyModelRef.getName(locale);
                if (localizedName == null) {
                    // the hierarchy could potentially not have the locale but we should still provide a result
                    localizedName = hierarchyModelRef.getName(virtualCube.getDefaultLocale());
                }
            }
        }        
        if (localizedName == null){
            localizedName = super.getName();
        }
        return localizedName;
    }

    @Override
    public ILocalizedString getLocalizedCaption() {
        return getLocalizedName();
    }

    /**
     * Requires a cube definition and a two-part unique name before consulting the model ref;
     * otherwise it wraps the plain name as a single-locale string in the cube's default locale.
     * getLocalizedCaption returns this same value.
     */
    @Override
    public ILocalizedString getLocalizedName() {
        ILocalizedString lcName = null;
        IROLAPVirtualCube virtualCube = (IROLAPVirtualCube)getDimension().getCube();
        if (virtualCube.getROLAPVirtualCubeDef() != null) {
            if (isTwoPartUniqueName()) {
               ROLAPVirtualHierarchyModelRef hierModelRef = virtualCube.getROLAPVirtualCubeDef().getVirtualHierarchyModel(getUniqueName());
               if (hierModelRef != null) {
                   lcName = hierModelRef.getName();
               }
            }
        }
        if (lcName == null){
            lcName = AbstractSingleLocaleString.getSingleLocaleString(virtualCube.getDefaultLocale(), getName());
        }
        return lcName;
    }

    @Override
    public ILocalizedString getLocalizedDescription() {
        return LocalizedString.emptyString();
    }

    /**
     * Taken from the first non-null source hierarchy; null when there is none.
     */
    @Override
    public IROLAPHierarchy.FillerCaptionType getFillerCaptionType() {
        for (IROLAPHierarchy hier : mSourceHierarchies ) {
            if (hier != null) {
                return hier.getFillerCaptionType();
            }
        }
        return null;
    }

    /**
     * Scans the calculated members registered under this cube's name and returns the first whose
     * V5 unique name or V5 unique caption equals the argument. Each entry must be a
     * ROLAPVirtualCalculatedMeasure or the cast fails.
     */
    @Override
    public IMember getOriginalCalculatedMeasure(String originalV5Name) {
        List<ROLAPCalculatedMember> calcMeasures = getROLAPCalculatedMembers(getDimension().getCube().getName());
        for (Iterator<ROLAPCalculatedMember> it = calcMeasures.iterator(); it.hasNext();) {
            ROLAPVirtualCalculatedMeasure rolapMeasure = (ROLAPVirtualCalculatedMeasure)it.next();
            if (rolapMeasure.getV5UniqueName().equals(originalV5Name)
               || rolapMeasure.getV5UniqueCaption().equals(originalV5Name)) {         
                return rolapMeasure;
            }
        }
        return null;
    }

    /**
     * Returns the first calculated member, registered under the given cube's name, whose V5 unique
     * name for that cube equals the argument, or null.
     */
    @Override
    public CalculatedMember getOriginalCalculatedMember(IROLAPCube cube, String originalV5Name) {
        List<ROLAPCalculatedMember> hierCalculatedMmebers = getROLAPCalculatedMembers(cube.getName());
        for (Iterator<ROLAPCalculatedMember> it = hierCalculatedMmebers.iterator(); it.hasNext();) {
            ROLAPCalculatedMember rolapMember = it.next();
            if (rolapMember.getV5UniqueName(cube.getName()).equals(originalV5Name)){
                return rolapMember;
            }
        }
        return null;
    }

    /**
     * True only for a time dimension whose cube definition has a model ref for this hierarchy that
     * reports relative time members.
     */
    @Override
    protected boolean isRelativeTimeEnabled() {
        if (getDimension().isTimeDimension()) {
            IROLAPVirtualCube virtualCube = (IROLAPVirtualCube)getDimension().getCube();
            if (virtualCube.getROLAPVirtualCubeDef() != null) {
                ROLAPVirtualHierarchyModelRef hierarchyModelRef
                        = virtualCube.getROLAPVirtualCubeDef().getVirtualHierarchyModel(getUniqueName());
                if (hierarchyModelRef != null) {
                    return hierarchyModelRef.hasRelativeTimeMembers();
                }
            }
        }
        return false;
    }

    /**
     * The flag is set before the lookup runs, so a lookup that finds nothing, or that throws, is
     * not retried and later calls return the stored value.
     */
    @Override
    public IMember getCurrentPeriodMember() {
        if ( isCurrentPeriodMemberSet == false ) {
            isCurrentPeriodMemberSet = true;
            setCurrentPeriodMember();
        }
        return mCurrentPeriodMember;
    }

    /**
     * Takes the first current period member offered by a non-null source hierarchy, finds the
     * virtual level whose source levels include that member's level, then scans that level for a
     * virtual member whose source pairs hold the base member as their first element.
     * mRelativeTimeDefinitionHierarchy is set from the base member even when no virtual member
     * matches, in which case mCurrentPeriodMember stays null.
     */
    private void setCurrentPeriodMember() {
        IMember baseCurrentPeriodMember = null;
        for ( IROLAPHierarchy hierarchy : mSourceHierarchies ) {
            if ( hierarchy != null ) {
                baseCurrentPeriodMember = ((ROLAPAbstractHierarchy)hierarchy).getCurrentPeriodMember();
                if (baseCurrentPeriodMember != null) {
                    break;
                }
            }
        }
        if (baseCurrentPeriodMember == null) {
            return;
        }
        ILevel baseCurrentPeriodMemberLevel;
        baseCurrentPeriodMemberLevel = baseCurrentPeriodMember.getLevel();

        ROLAPVirtualLevel virtualCurrentPeriodMemberLevel = null;
        for (int i = 0; i < getLevelCount(); i++){
            ROLAPVirtualLevel virtualLevel = (ROLAPVirtualLevel) getLevel(i);

            ILevel[] sourceLevels = virtualLevel.getSourceLevels();
            for (ILevel sourceLevel : sourceLevels){
                if (sourceLevel != null){
                    if (sourceLevel.equals(baseCurrentPeriodMemberLevel)){
                        virtualCurrentPeriodMemberLevel = virtualLevel;
                        break;
                    }
                }
            }
            if (virtualCurrentPeriodMemberLevel != null){
                break;
            }
        }

        if (virtualCurrentPeriodMemberLevel == null) {
            return;
        }

        //Search the members of that level for the one built from the base current period member.
        ROLAPVirtualMember virtualCurrentPeriodMember = null;
        // Each member of the level is cast to ROLAPVirtualMember to read its source pairs.
        List<IMember> virtualMembers = virtualCurrentPeriodMemberLevel.getMembers();
        for (IMember virtualMember : virtualMembers){

            Pair[] sourceMemberPairs = ((ROLAPVirtualMember)virtualMember).getSourceMembers();
            for (Pair sourceMemberPair : sourceMemberPairs){
                if (sourceMemberPair.getFirst().equals(baseCurrentPeriodMember)){

                    virtualCurrentPeriodMember = (ROLAPVirtualMember)virtualMember;
                    break;
                }
            }
            if (virtualCurrentPeriodMember != null){
                break;
            }
        }

        mCurrentPeriodMember = (IMember) virtualCurrentPeriodMember;
        mRelativeTimeDefinitionHierarchy = ((ROLAPAbstractHierarchy)baseCurrentPeriodMember.getHierarchy());
    }

    /**
     * With no definition hierarchy, prior periods are shown; that hierarchy is set only after
     * getCurrentPeriodMember has run.
     */
    @Override
    public boolean shouldShowRelativeTimePriorPeriodMembers() {
        if ( mRelativeTimeDefinitionHierarchy != null ) {
            return mRelativeTimeDefinitionHierarchy.shouldShowRelativeTimePriorPeriodMembers();
        }
        return true;
    }

    @Override
    public boolean shouldShowRelativeTimeNextPeriodMembers() {
        // With no definition hierarchy, next periods are hidden.
        if ( mRelativeTimeDefinitionHierarchy != null ) {
            return mRelativeTimeDefinitionHierarchy.shouldShowRelativeTimeNextPeriodMembers();
        }
        return false;
    }


    @Override
    public boolean shouldShowRelativeTimeSubtreeMembers() {
        // With no definition hierarchy, subtree members are shown.
        if ( mRelativeTimeDefinitionHierarchy != null ) {
            return mRelativeTimeDefinitionHierarchy.shouldShowRelativeTimeSubtreeMembers();
        }
        return true;
    }
    
    /**
     * Loads measure folders if needed
     */
    private void loadMeasureFolders(){
        // Returns early for a DummyVirtualCube; for any other cube, which must be a
        // ROLAPVirtualCube, builds the root folder from the definition's measure items and
        // installs it on the cube.
        if ( getDimension().isMeasuresDimension() ) {
            ICube cube = getDimension().getCube();
            if(cube instanceof DummyVirtualCube){
                return;
            }
            ROLAPVirtualCube rolapCube = (ROLAPVirtualCube)cube;
            IROLAPVirtualCubeDef cubeDef = ((ROLAPVirtualDimension) getDimension()).getROLAPVirtualCubeDef();
            List<Object> measureItemsDef = cubeDef.getMeasureItems();

            // Create root measure folder
            ROLAPVirtualMeasureFolder rootMeasureFolder = new ROLAPVirtualMeasureFolder(rolapCube, measureItemsDef);
            rolapCube.setRootMeasureFolder(rootMeasureFolder);
        }
    }

    /**
     * @return custom relative time member list
     */
    @Override
    public ArrayList<ROLAPMetaObject> getCustomRelativeTimeMembers() {
        ArrayList<ROLAPMetaObject> retArrayList = null;
        // Delegates to the definition hierarchy when it is known, and otherwise returns a new
        // empty list.
        if ( mRelativeTimeDefinitionHierarchy != null ) {
            retArrayList = mRelativeTimeDefinitionHierarchy.getCustomRelativeTimeMembers();
        } else {
            retArrayList = new ArrayList<ROLAPMetaObject>();
        }
        return retArrayList;
    }

    @Override
    public boolean isRecursive() {
        boolean isRecursive = false;
        IHierarchy[] baseHierarchies = getSourceHierarchies();
        for ( IHierarchy baseHierarchy : baseHierarchies ) {
            if (baseHierarchy != null ) {
                if (((IROLAPHierarchy)baseHierarchy).isRecursive()) {
                    isRecursive = true;
                    break;
                }
            }
        }
        return isRecursive;
    }


    /**
     * get the base Cube hierarchy corresponding to the input cube
     *
     * @param cube ICube object
     * @return IHierarchy object
     */
    public IHierarchy getBaseCubeHierarchy(final ICube cube) {
        IHierarchy hier = null;
        IHierarchy[] baseHierarchies = getSourceHierarchies();
        for (IHierarchy baseHierarchy : baseHierarchies ) {
            if (baseHierarchy != null ) {
                // Matches with equals on the owning cube, so the first source hierarchy belonging
                // to that cube wins; null when no source hierarchy belongs to it.
                if (((IROLAPHierarchy)baseHierarchy).getDimension().getCube().equals(cube)) {
                    hier = baseHierarchy;
                    break;
                }
            }
        }
        return hier;
    }
}
