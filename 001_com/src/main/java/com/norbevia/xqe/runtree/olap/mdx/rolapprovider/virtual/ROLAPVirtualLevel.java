/*
 * Represents one level of a virtual hierarchy that merges a level from each of several source
 * cubes, which are kept in an array parallel to the source cube names. The constructor copies each
 * source level's member properties into virtual properties, and properties with the same name are
 * merged into one. Names and captions come from the virtual cube definition's level model when
 * there is one, and otherwise from the plain level name. Member lists combine regular members with
 * the cube's calculated members, order children under their parents, and pass through the cube's
 * security manager when one exists. On the measures dimension the level also validates calculated
 * measures, drops invalid or duplicate ones, and resolves their format ids, while meta levels are
 * gathered recursively from source levels under a temporarily switched ROLAPContext cube name.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPProperty;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ShareableROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.V5ExpressionUtils;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.transformation.rolap.ROLAPUtilities;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.LightweightOrderedMap;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * Builds on Level for member storage, property maps and the read lock, and answers the IROLAPLevel
 * queries by combining or delegating to its source levels.
 */
public class ROLAPVirtualLevel extends Level implements IROLAPLevel
{
    /**
     * Constants for the cardinality estimate: levels with index below FIVE get EIGHT raised to
     * (index + 1) members, and any deeper level gets a flat ONE_THOUSAND.
     */
    private final static int ONE_THOUSAND = 1000;

    private final static int EIGHT = 8;

    private final static int FIVE = 5;

    /**
     * Holds one slot per source cube, in source cube order; a slot is null when that cube
     * contributes no level to this virtual level.
     */
    private final ILevel[] mSourceLevels;

    /**
     * Set only for slots whose source level is non-null, so a name slot stays null wherever the
     * level slot is null; getSourceMetaLevels reads both arrays with the same index.
     */
    private final String[] mSourceCubeNames; // The names of the source cubes corresponding to the source levels

    /**
     * Precondition: for every non-null entry in levels, sourceCubes must have a non-null cube at
     * the same index, because both the property copy and the name lookup index into it.
     */
    public ROLAPVirtualLevel(IROLAPCube[] sourceCubes, ILevel[] levels, String name, ROLAPVirtualHierarchy hierarchy)
    {
        super(name, hierarchy);
        mSourceLevels = levels; // Note: mSourceLevels must be in the same order as sourceCubes, and entries can be null
        int size = 0;
        if (sourceCubes != null)
        {
            size = sourceCubes.length;
        }
        // The name array is sized from sourceCubes, not from levels, and is empty when sourceCubes
        // is null.
        mSourceCubeNames = new String[size];

        for (int idx = 0; idx < mSourceLevels.length; idx++)
        {
            ILevel level = mSourceLevels[idx];
            if (level != null)
            {
                // Properties from later source levels merge into same-named properties added
                // earlier; see addMemberProperty.
                addMemberProperties(this, level, sourceCubes[idx]);
                mSourceCubeNames[idx] = sourceCubes[idx].getName();
            }
        }
    }

    /**
     * Resolves the caption in three steps: the level model name for the request's run locale, then
     * the level model name for the virtual cube's default locale, then the base level name. For
     * example, if the run locale has no translation but the default locale does, the
     * default-locale text is returned.
     */
    @Override
    public String getCaption()
    {
        // get the run locale first.
        final Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment()
                .getRunLocale();

        // The level model is keyed by the string form of the locale, so the Locale object is
        // converted before the lookup.
        String locale = LocaleConverter.localeToStr(runLocale);
        String localizedName = null;
        // The cast requires that this level's dimension belongs to an IROLAPVirtualCube; any other
        // cube type throws ClassCastException here.
        IROLAPVirtualCube virtualCube = ((IROLAPVirtualCube) getDimension().getCube());
        if (virtualCube.getROLAPVirtualCubeDef() != null)
        {
            ROLAPVirtualLevelModelRef levelModelRef = virtualCube.getROLAPVirtualCubeDef().getVirtualLevelModel(
                    getUniqueName());
            if (levelModelRef != null)
            {
                localizedName = levelModelRef.getName(locale);
                if (localizedName == null)
                {
                    // Reached only when a level model exists but has no name for the run locale.
                    localizedName = levelModelRef.getName(virtualCube.getDefaultLocale());
                }
            }
        }

        if (localizedName == null)
        {
            // Also covers the case where the cube has no virtual cube definition or no model entry
            // for this level's unique name.
            localizedName = super.getName();
        }
        return localizedName;
    }

    /**
     * Unlike getCaption, there is no fallback to the cube's default locale: a locale with no entry
     * in the level model goes straight to the unlocalized name.
     */
    @Override
    public String getName(String locale)
    {
        String localizedName = null;
        IROLAPVirtualCube virtualCube = ((IROLAPVirtualCube) getDimension().getCube());
        if (virtualCube.getROLAPVirtualCubeDef() != null)
        {
            ROLAPVirtualLevelModelRef levelModelRef = virtualCube.getROLAPVirtualCubeDef().getVirtualLevelModel(
                    getUniqueName());
            if (levelModelRef != null)
            {
                localizedName = levelModelRef.getName(locale);
            }
        }
        if (localizedName == null)
        {
            localizedName = getName();
        }
        return localizedName;
    }

    /**
     * Gets the cardinality of the members for this level.
     * 
     * @return The cardinality as an integer value
     */
    @Override
    public int getROLAPCardinality()
    {
        // Callers without a preference get the cheap estimate rather than the exact count.
        return getROLAPCardinality(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel#getROLAPCardinality(boolean)
     */
    @Override
    public int getROLAPCardinality(boolean onlyEstimateCount)
    {
        // In estimate mode no members are loaded, and the count depends only on the level index
        // plus the calculated member count. For example, index 0 gives 8, index 2 gives 8^3 = 512,
        // index 4 gives 8^5 = 32768, and index 5 or deeper gives 1000. Exact mode loads the
        // level's members and counts them after security filtering.
        int cardinality = 0;
        // Calculated members are counted in both modes; in the exact mode they are filtered by
        // security separately from the regular members.
        List<ROLAPCalculatedMember> calcMembers = getROLAPCalculatedMembers(true); // get calculated members including ones with no session id
        if (onlyEstimateCount)
        {
            // Estimate the member count from the level index
            int memberCount = ONE_THOUSAND;

            if (getIndex() < FIVE)
            {
                // The cast to int is exact, because the largest value used here is 8^5 = 32768.
                memberCount = (int) Math.pow(EIGHT, getIndex() + 1);
            }

            cardinality = calcMembers.size() + memberCount;

        }
        else
        {
            /*
             * Get the members and calculated members for this level, and apply security on this level.
             */
            List<IMember> memberList = getMembers();
            // A null security manager means no filtering is applied, so the raw sizes are added.
            SecurityManagerInterface securityManager = getSecurityManager();
            if (securityManager == null)
            {
                cardinality = memberList.size() + calcMembers.size();
            }
            else
            {
                // Security filtering needs the hierarchy as a ROLAPHierarchy, so this cast must
                // succeed whenever a security manager is configured.
                ROLAPHierarchy hier = (ROLAPHierarchy) getHierarchy();
                IMember[] calculatedMembers = calcMembers.toArray(new IMember[calcMembers.size()]);
                calculatedMembers = securityManager.applySecurity(calculatedMembers, hier);
                IMember[] members = memberList.toArray(new IMember[memberList.size()]);
                members = securityManager.applySecurity(members, hier);
                int memberCount = members.length;
                cardinality = calculatedMembers.length + memberCount;
            }
        }

        return cardinality;
    }

    /*
     * Gets the security manager for the cube that this level belongs to.
     */
    private SecurityManagerInterface getSecurityManager()
    {
        // Looks up the security manager from the owning virtual cube using that cube's own
        // provider; callers treat a null result as no security.
        IROLAPVirtualCube cube = (IROLAPVirtualCube) getDimension().getCube();
        return cube.getSecurityManager(cube.getProvider());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel#getROLAPDimension
     * ()
     */
    @Override
    public IROLAPDimension getROLAPDimension()
    {
        return (IROLAPDimension) getDimension();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel#getROLAPGeneration
     * ()
     */
    @Override
    public int getROLAPGeneration()
    {
        // The generation and the level number are both the level index, so the two getters always
        // agree for a virtual level.
        return getIndex();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel#getROLAPHierarchy
     * ()
     */
    @Override
    public IROLAPHierarchy getROLAPHierarchy()
    {
        return (IROLAPHierarchy) getHierarchy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel#getROLAPLevelNumber
     * ()
     */
    @Override
    public int getROLAPLevelNumber()
    {
        return getIndex();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel#getROLAPMembers
     * (boolean)
     */
    @Override
    public IROLAPMember[] getROLAPMembers(boolean includeCalcMembers)
    {
        // Builds the member array in one of three ways. With no calculated members requested, it
        // returns the regular members only. On the top level, it returns the regular members
        // followed by the calculated ones. On deeper levels, it places each parent's regular
        // children and then its calculated children, in the order of the parent level's members.
        // Security is applied once, at the end, to the combined array.
        IMember[] members = null;

        if (includeCalcMembers)
        {
            ArrayList<IMember> allMembers = new ArrayList<IMember>();
            List<IMember> nonCalcMembers = getMembers();

            List<ROLAPCalculatedMember> calcMembers = getROLAPCalculatedMembers(true);

            // The top level has no parent level to order by, so the regular and calculated members
            // are simply appended one after the other.
            if (getIndex() == 0)
            {
                allMembers.addAll(nonCalcMembers);
                allMembers.addAll(calcMembers);
                members = allMembers.toArray(new IMember[allMembers.size()]);
            }
            else
            {
                List<IMember> parents = null;
                // Deeper levels order their members by the parent level's members, which are
                // fetched first.
                ILevel parentLevel = getHierarchy().getLevel(getIndex() - 1);
                if (getHierarchy().isRagged() || getHierarchy().isUnbalanced())
                {
                    if (parentLevel instanceof Level)
                    {
                        // For ragged or unbalanced hierarchies, filler parents are requested and
                        // hidden ones are left out, so that children hanging under fillers can be
                        // resolved below.
                        parents = ((Level) parentLevel).getMembers(true, false);
                    }
                    else
                    {
                        parents = new ArrayList<IMember>(Arrays.asList(((ROLAPVirtualLevel) parentLevel)
                                .getROLAPMembers(true)));
                    }
                }
                else
                {
                    // On balanced hierarchies the parent level is cast to ROLAPVirtualLevel, and
                    // its full member list, including calculated members and with security
                    // applied, serves as the ordering.
                    parents = new ArrayList<IMember>(Arrays.asList(((ROLAPVirtualLevel) parentLevel)
                            .getROLAPMembers(true)));
                }

                // The map is keyed by parent member. Each run of consecutive members with the same
                // parent becomes one entry, and parents are compared by reference, so children of
                // one parent are expected to be adjacent in getMembers().
                Map<IMember, ArrayList<IMember>> mapping = new HashMap<IMember, ArrayList<IMember>>();
                // Group the non-calculated members by their parent
                Iterator<IMember> it = nonCalcMembers.iterator();
                IMember parent = null;
                IMember oldParent = null;
                ArrayList<IMember> childList = new ArrayList<IMember>();
                if (it.hasNext())
                {
                    IMember mem = it.next();
                    parent = mem.getParent();
                    oldParent = parent;
                    childList.add(mem);

                    while (it.hasNext())
                    {
                        mem = it.next();
                        parent = mem.getParent();
                        if (parent != oldParent)
                        {
                            mapping.put(oldParent, childList);
                            childList = new ArrayList<IMember>();
                        }
                        childList.add(mem);
                        oldParent = parent;
                    }
                    // Stores the final run, which the loop above never stores because no parent
                    // change follows it.
                    mapping.put(oldParent, childList);
                }

                // add the calculated members to the parents
                Iterator<ROLAPCalculatedMember> calcIt = calcMembers.iterator();
                // Each calculated member is appended after the regular children of its parent; a
                // parent with no regular children gets a new list holding only its calculated
                // members.
                while (calcIt.hasNext())
                {
                    IMember calcMem = calcIt.next();
                    parent = calcMem.getParent();

                    childList = mapping.get(parent);
                    if (childList == null)
                    {
                        childList = new ArrayList<IMember>();
                    }
                    childList.add(calcMem);
                    mapping.put(parent, childList);
                }

                // Emits children in parent order. For example, with parents [A, B], regular
                // children a1 and a2 under A and b1 under B, and a calculated member c under A,
                // the result is [a1, a2, c, b1]. Children whose parent does not appear among the
                // parents are left out.
                it = parents.iterator();
                while (it.hasNext())
                {
                    parent = it.next();
                    if ((getHierarchy().isRagged() || getHierarchy().isUnbalanced()) && parent instanceof Member)
                    {
                        // Filler parents are replaced by their nearest non-filler ancestor,
                        // because the children were grouped under the parent that getParent
                        // reports, not under the filler.
                        while (parent != null && (((Member) parent).isFillerMember()))
                        {
                            parent = parent.getParent();
                        }
                    }

                    childList = mapping.get(parent);
                    if (childList != null)
                    {
                        allMembers.addAll(childList);
                    }
                }

                members = allMembers.toArray(new IMember[allMembers.size()]);
            }
        }
        else
        { // only non calculated members
            members = getMembers().toArray(new IMember[0]);
        }

        // Filtering happens after the ordering, so the relative order of the remaining members is
        // kept.
        SecurityManagerInterface securityManager = getSecurityManager();
        if (securityManager != null)
        {
            members = securityManager.applySecurity(members, getHierarchy());
        }

        // Every returned member must implement IROLAPMember, otherwise the cast throws
        // ClassCastException.
        IROLAPMember[] serverMembers = new IROLAPMember[members.length];
        for (int i = 0; i < members.length; i++)
        {
            serverMembers[i] = (IROLAPMember) members[i];
        }
        return serverMembers;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel#getMemberKeyPropertyName
     * ()
     */
    @Override
    public String getMemberKeyPropertyName()
    {
        // A virtual level names no single key property, so this always returns null.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel#getProperties
     * ()
     */
    @Override
    public IROLAPProperty[] getProperties()
    {
        /*
         * convert the types in List<Property> to our ROLAPProperty array.
         */
        List<IProperty> props = getMemberProperties();
        // The array follows the order of getMemberProperties, and each stored property must
        // implement IROLAPProperty for the cast to succeed.
        IROLAPProperty[] output = new IROLAPProperty[props.size()];

        for (int i = 0; i < props.size(); i++)
        {
            output[i] = (IROLAPProperty) props.get(i);
        }

        return output;
    }

    /**
     * Returns one type code per member property, at the same index as getProperties, using the
     * data type's CCL code where a data type is set.
     */
    public int[] getPropertyTypes()
    {
        /*
         * convert the data types of the member properties to CCL type codes.
         */
        List<IProperty> props = getMemberProperties();
        int[] output = new int[props.size()];

        for (int i = 0; i < props.size(); i++)
        {
            // Each property is cast to Property, so a member property of any other class would
            // throw ClassCastException here.
            IProperty prop = (Property) props.get(i);
            if (prop.getDataType() != null)
            {
                output[i] = prop.getDataType().getCCLTypeCode();
            }
            else
            {
                // default type code for properties without a data type
                output[i] = 12;
            }
        }

        return output;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel#getType()
     */
    @Override
    public int getType()
    {
        // loop thru the source levels, getting the type for each level.
        // if all the source levels are the same type, return that type.
        boolean initialized = false;
        int type = 0;
        boolean isTimeLevel = false;

        for (ILevel level : mSourceLevels)
        {
            if (level != null)
            {
                if (level instanceof IROLAPLevel)
                {

                    if (!initialized)
                    {
                        initialized = true;
                        type = ((IROLAPLevel) level).getType();
                        // Only the first source level decides isTimeLevel; later levels are
                        // checked against it one at a time.
                        isTimeLevel = level.getDimension().isTimeDimension();

                    }
                    else if (type != ((IROLAPLevel) level).getType())
                    {
                        if (!isTimeLevel || !level.getDimension().isTimeDimension())
                        {
                            return 0;
                        }
                        else
                        {
                            // differing types across time dimensions
                            type = 13;
                        }

                    }
                }
                else
                {
                    return 0;
                }
            }
        }

        return type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel#getROLAPCalculatedMembers
     * (boolean)
     */
    @Override
    public List<ROLAPCalculatedMember> getROLAPCalculatedMembers(boolean includeSessionScoped)
    {
        /*
         * Get the cube calculated members.
         */
        IROLAPVirtualCube cube = (IROLAPVirtualCube) getHierarchy().getDimension().getCube();

        // The list is whatever the owning virtual cube returns for this level, cast element type
        // without per-element checks; the same list serves both the session-scoped and unscoped
        // requests.
        List<ROLAPCalculatedMember> calculations = CollectionCast.<ROLAPCalculatedMember>uncheckedCast(cube
                .getCalculations(this));
        return calculations;
    }

    /**
     * Returns true when every non-null source level is an all level, and also when every slot is
     * null. Each non-null source must be a Level for the cast to succeed.
     */
    private boolean isSourceLevelsAllLevel()
    {
        boolean isAllLevel = true;
        for (ILevel level : mSourceLevels)
        {
            if (level != null)
            {
                isAllLevel &= ((Level) level).isAllLevel();
            }
        }
        return isAllLevel;
    }

    /*
     * A virtual level is an all level only if all its source levels are.
     */
    @Override
    public boolean isAllLevel()
    {
        return isSourceLevelsAllLevel();
    }

    /**
     * Returns boolean value indicating whether the given property name is valid
     * for this level
     * 
     * @param name
     *            The new property name to check
     * @return boolean value indicating whether the given property name is valid
     *         for this level
     */
    @Override
    public boolean isValidPropertyName(String name)
    {
        // Besides the names the base level accepts, CAPTION, DESCRIPTION and MEMBER_KEY are
        // accepted in any letter case. The name must not be null when the base check fails,
        // because equalsIgnoreCase is then called on it.
        if (super.isValidPropertyName(name))
        {
            return true;
        }
        else if ((name.equalsIgnoreCase("CAPTION")) || (name.equalsIgnoreCase("DESCRIPTION"))
                || (name.equalsIgnoreCase("MEMBER_KEY")))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * @return source levels
     */
    public ILevel[] getSourceLevels()
    {
        // Returns the field itself, so changes made to the array by a caller change this level's
        // source slots.
        return mSourceLevels;
    }

    /**
     * Finds a source level that belongs to the specified source cube.
     * 
     * @param sourceCube
     *            The cube that a source level belongs to. Cannot be <code>null</code>
     * @return One of the source levels if it belongs to the specified cube,
     *         <code>null</code> otherwise.
     */
    public ILevel getSourceLevel(ICube sourceCube)
    {
        // Returns the first non-null source level whose dimension's cube equals the given cube,
        // scanning in source cube order.
        ILevel[] sourceLevels = getSourceLevels();
        for (ILevel level : sourceLevels)
        {
            if (level != null && level.getDimension().getCube().equals(sourceCube))
            {
                return level;
            }
        }
        return null;
    }

    /**
     * Since virtual level may be constructed out of several physical levels,
     * this method returns <code>null</code> instead of a single meta level.
     * Use {@link #getSourceMetaLevels()} to get the meta levels of the source levels.
     */
    @Override
    public ROLAPMetaLevel getMetaLevel()
    {
        return null;
    }

    /**
     * @return A list of all the meta levels, including not only levels directly
     *         on the same cube as this level belongs to, but also levels from
     *         source cubes, in case that the levels from source cubes are from
     *         shareable dimensions.
     */
    public List<ROLAPMetaLevel> getSourceMetaLevels()
    {
        // Walks the source levels in order. A nested virtual level contributes its own source meta
        // levels recursively. A level in a non-shareable dimension contributes its single meta
        // level when it has one. A level in a shareable dimension is expanded through the source
        // cube name stored in the same slot.
        final List<ROLAPMetaLevel> metaLevels = new ArrayList<ROLAPMetaLevel>();
        int index = 0;
        for (ILevel sourceLevel : mSourceLevels)
        {
            if (sourceLevel != null)
            {
                if (sourceLevel instanceof ROLAPVirtualLevel)
                {
                    metaLevels.addAll(((ROLAPVirtualLevel) sourceLevel).getSourceMetaLevels());
                }
                else
                {
                    ROLAPLevel sourceROLAPLevel = (ROLAPLevel) sourceLevel;
                    if (!sourceROLAPLevel.getDimension().isShareable())
                    {
                        ROLAPMetaLevel metaLevel = sourceROLAPLevel.getMetaLevel();
                        if (metaLevel != null)
                        {
                            metaLevels.add(metaLevel);
                        }
                    }
                    else
                    {
                        addSourceMetaLevelsFromSharedDim(metaLevels, sourceROLAPLevel, mSourceCubeNames[index]);
                    }
                }
            }
            // The index advances for null slots as well, so it stays aligned with
            // mSourceCubeNames.
            index++;
        }
        return metaLevels;
    }

    /*
     * Adds source metalevels into a metaLevels list. The metalevels are from
     * all the source cubes in a shared dimension, in the case this level is
     * from shareable dimension.
     */
    private void addSourceMetaLevelsFromSharedDim(List<ROLAPMetaLevel> metaLevels,
        ROLAPLevel sourceROLAPLevel,
        String sourceCubeName)
    {
        // Looks up the named cube in the shared dimension. If that cube is virtual, the method
        // recurses into each source cube index the dimension records for it; otherwise it reads
        // the level's meta level while that cube is the current context.
        final ShareableROLAPDimension sharedDim = (ShareableROLAPDimension) sourceROLAPLevel.getDimension();
        final ROLAPCube sourceCube = sharedDim.getCube(sourceCubeName);
        if (sourceCube instanceof IROLAPVirtualCube)
        {
            final IROLAPCube[] sourceCubes = ((IROLAPVirtualCube) sourceCube).getSourceCubes();
            // The indexes come from the shared dimension and select entries of the virtual cube's
            // source cube array, which may reach virtual cubes again through the recursion.
            int[] sourceCubesIndices = sharedDim.getVirtualCubeSourceCubeIndexes(sourceCube.getName());
            for (int index = 0; index < sourceCubesIndices.length; index++)
            {
                final IROLAPCube cube = sourceCubes[sourceCubesIndices[index]];
                addSourceMetaLevelsFromSharedDim(metaLevels, sourceROLAPLevel, cube.getName());
            }
        }
        else
        {
            final ROLAPMetaLevel metaLevel = getMetaLevel(sourceROLAPLevel, sourceCubeName);
            if (metaLevel != null)
            {
                metaLevels.add(metaLevel);
            }
        }
    }

    /*
     * sets the current cube context for the duration of this call for
     * anything that refers to current cube context
     */
    private ROLAPMetaLevel getMetaLevel(ROLAPLevel sourceROLAPLevel, String sourceCubeName)
    {
        // Saves the current cube name, switches ROLAPContext to the source cube, reads the meta
        // level, and then restores the previous name in a finally block. The previous name is
        // therefore restored even when getMetaLevel throws, and when no name was set before, none
        // is left set afterwards.
        final String previousCurrentCubeName = ROLAPContext.getCurrentCubeName();
        ROLAPContext.removeCurrentCubeName(previousCurrentCubeName != null);
        ROLAPContext.setCurrentCubeName(sourceCubeName);
        try
        {
            return sourceROLAPLevel.getMetaLevel();
        }
        finally
        {
            ROLAPContext.removeCurrentCubeName(true);
            if (previousCurrentCubeName != null)
            {
                ROLAPContext.setCurrentCubeName(previousCurrentCubeName);
            }
        }
    }

    /**
     * @return A String representation of this level in server format.
     */
    @Override
    public String getV5UniqueName()
    {
        return getV5UniqueName(null);
    }

    /**
     * If cubeName is null, treat it as this level belongs to the current cube.
     * 
     * @return A String representation of this level in server format.
     */
    @Override
    public String getV5UniqueName(String cubeName)
    {
        // A null cubeName is passed through unchanged, and the generator treats this level as
        // belonging to the current cube; the locale comes from ROLAPUtilities for this level.
        return UniqueNameGenerator.createROLAPV5UniqueName(cubeName, ROLAPUtilities.getExpressionLocale(this), this);
    }

    /*
     * For ROLAPVirtualLevel all the properties are derived from the source
     * levels' properties
     */
    private static void addMemberProperties(ROLAPVirtualLevel outputLevel, ILevel level, IROLAPCube sourceCube)
    {
        // With a source cube, the level's properties are read for that cube by name, which
        // requires the level to be an IROLAPLevel; without a cube, its plain property list is
        // used.
        List<IProperty> properties;
        if (sourceCube != null)
        {
            properties = ((IROLAPLevel) level).getMemberProperties(sourceCube.getName());
        }
        else
        {
            properties = level.getMemberProperties();
        }

        for (IProperty prop : properties)
        {
            // Each source property becomes a virtual property with the same name, caption text and
            // data type, and it records the source property together with its cube.
            ROLAPVirtualProperty virtualProp = new ROLAPVirtualProperty(prop.getName(), outputLevel);
            virtualProp.setCaption(prop.getName());
            virtualProp.setDataType(prop.getDataType());
            virtualProp.setInitialised();
            virtualProp.addSourceProperty(prop, sourceCube);
            // When a property with this name already exists, only the source property of this new
            // object is merged into it, and the new object itself is not stored.
            outputLevel.addMemberProperty(virtualProp, sourceCube);
        }
    }

    @Override
    public MetadataConnection getConnection()
    {
        return getHierarchy().getConnection();
    }

    /**
     * Parses virtual calculated measures and removes invalid ones (currently detected
     * by parsing V5 expression for the supported syntax)
     * 
     * @param rolapCube
     *            The virtual cube the calculated measures belong to
     */
    public void validateCalculatedMeasures(IROLAPVirtualCube rolapCube)
    {
        // Only the measures dimension is handled. Each calculated measure is syntax-checked and
        // then validated against the hierarchy and the cube. Valid measures without an explicit
        // format id inherit one from the measures they reference, and invalid ones are collected
        // and removed afterwards from the hierarchy's per-cube calculated list, the cube's root
        // measure folder and the cube's member cache.
        if (!this.getDimension().isMeasuresDimension())
        {
            // Only measures dimension is supported
            return;
        }

        // Fillers are excluded and hidden members included, so hidden calculated measures are
        // validated too.
        List<IMember> measures = getMembers(false, true);
        List<ROLAPCalculatedMember> calcMeasuresToRemove = new ArrayList<ROLAPCalculatedMember>(measures.size());
        ListIterator<IMember> iterator = measures.listIterator();
        while (iterator.hasNext())
        {
            IMember measure = iterator.next();

            if (!measure.isCalculatedMember())
            {
                continue;
            }

            // Measure is a calculated member - process it
            ROLAPVirtualCalculatedMeasure calcMeasure = (ROLAPVirtualCalculatedMeasure) measure;
            // Every calculated member on this level must be a ROLAPVirtualCalculatedMeasure,
            // otherwise the cast above throws ClassCastException.
            String v5Expression = calcMeasure.getROLAPVirtualCalculatedMemberDef().getV5Expression();

            boolean isV5ExpressionSyntaxValid = false;
            IXQEQueryNode queryNode = null;
            try
            {
                queryNode = V5ExpressionUtils.checkV5ExpressionSyntax(v5Expression);
                // A null query node counts as invalid syntax. Unlike a thrown exception, it is
                // neither logged nor reported to the cube, but the measure is still removed.
                isV5ExpressionSyntaxValid = queryNode != null;
            }
            catch (XQERuntimeException e)
            {
                // There is no V5 expression or it has unsupported syntax 
                String errorMessage = XQEMessages.getMessage(XQEMessageKeys.ROL_InvalidCalculatedMemberDefinition,
                        XQEMessages.getCurrProductLocale(),
                        measure.getName(),
                        getHierarchy().getUniqueName());
                ROLAPLog.logError("ROLAPCubes.Loader", errorMessage, e);
                // The cube records the invalid member's name against this hierarchy; validity
                // stays false, so the measure also falls through to removal below.
                rolapCube.addInvalidCalculatedMember(getHierarchy(), measure.getName());
            }

            if (isV5ExpressionSyntaxValid
                    && V5ExpressionUtils.validateCalculatedMemberDefinition(getHierarchy(),
                            rolapCube,
                            calcMeasure,
                            calcMeasure.getName()))
            {
                // Measure is valid

                if (calcMeasure.getFormatId() == null)
                {
                    // Calculated member has no directly specified format id so it should inherit the format from the referenced  measures
                    List<String> expressionIndentifers = V5ExpressionUtils.getExpressionIdentifiers(queryNode);
                    // Inheritance works from the regular and calculated members of the hierarchy's
                    // top level, including hidden ones, and from the identifiers referenced in the
                    // parsed expression.
                    calcMeasure.setInheritedFormatId(((ROLAPVirtualLevel) measure.getHierarchy().getLevel(0))
                            .getMembers(false, true), expressionIndentifers);
                }

                continue;
            }
            // Reached both when the syntax check fails and when the definition validation returns
            // false.
            calcMeasuresToRemove.add(calcMeasure);
        }

        // Remove invalid calc members
        if (calcMeasuresToRemove.size() > 0)
        {
            // Removal takes place after the loop, so the members list being iterated above is not
            // changed while it is read.
            for (ROLAPCalculatedMember m : calcMeasuresToRemove)
            {
                ((ROLAPVirtualHierarchy) getHierarchy()).getROLAPCalculatedMembers(rolapCube.getName()).remove(m);
                ((ROLAPCube) rolapCube).getRootMeasureFolder().removeChild(m.getUniqueName());
            }
            ((ROLAPVirtualCube) this.getDimension().getCube()).getMemberCacheInContext().removeCalculatedMembers(
                    calcMeasuresToRemove);
        }
    }


    /**
     * Collects the unique names of the non-calculated measures only; getMembersWithCalcs uses it
     * to spot calculated measures that clash with regular ones.
     */
    private HashSet<String> getRegularMeasuresSet(List<IMember> measures)
    {
        HashSet<String> regularMeasuresSet = new HashSet<String>();
        ListIterator<IMember> iterator = measures.listIterator();

        while (iterator.hasNext())
        {
            IMember measure = iterator.next();
            if (!measure.isCalculatedMember())
            {
                regularMeasuresSet.add(measure.getUniqueName());
            }
        }
        return regularMeasuresSet;
    }

    @Override
    public List<IMember> getMembers(boolean includeFillerMembers, boolean includeHiddenMembers)
        throws MetadataException
    {
        // Only the top level of the measures dimension merges in calculated measures; every other
        // case uses the base lookup.
        if (this.getDimension().isMeasuresDimension() && this.getIndex() == 0)
        {
            return getMembersWithCalcs(getDimension().getCube().getName(), includeFillerMembers, includeHiddenMembers);

        }
        else
        {
            return super.getMembers(includeFillerMembers, includeHiddenMembers);
        }
    }

    /**
     * Appends the hierarchy's calculated measures for the cube to the ordered regular members. A
     * calculated measure whose unique name equals a regular measure's is left out and permanently
     * removed from the hierarchy's list. For example, regular [Sales] and [Cost] with calculated
     * [Sales] and [Margin] give [Sales, Cost, Margin], and the calculated [Sales] is dropped for
     * later calls too.
     */
    private List<IMember> getMembersWithCalcs(String cubeName, boolean includeFillerMembers, boolean includeHiddenMembers)
    {
        List<ROLAPCalculatedMember> calculatedMeasuresList = ((ROLAPVirtualHierarchy) (getHierarchy()))
                .getROLAPCalculatedMembers(cubeName);

        List<IMember> measuresList = new ArrayList<IMember>();

        if (calculatedMeasuresList != null && calculatedMeasuresList.size() > 0)
        {
            // There are calculated measures, return ordered list including them
            IOrderedMap<IMember> measures = getMembersOrderedMap();
            // A snapshot of the ordered map is copied into a new list, so appending calculated
            // measures does not touch the stored members.
            IMember measArray[] = (IMember[]) measures.toArray(new IMember[0]);
            for (IMember m : measArray)
            {
                measuresList.add(m);
            }
            HashSet<String> regularMeasuresSet = getRegularMeasuresSet(measuresList);

            List<IMember> calcMeasuresToRemove = new ArrayList<IMember>(measures.size());

            for (ROLAPCalculatedMember calc : calculatedMeasuresList)
            {
                ROLAPVirtualCalculatedMeasure calcMeasure = (ROLAPVirtualCalculatedMeasure) calc;
                if (regularMeasuresSet.contains(calcMeasure.getUniqueName()))
                {
                    calcMeasuresToRemove.add(calcMeasure);
                }
                else
                    measuresList.add(calcMeasure);
            }
            if (calcMeasuresToRemove.size() > 0)
            {
                for (IMember m : calcMeasuresToRemove)
                {
                    ((ROLAPVirtualHierarchy) (getHierarchy())).getROLAPCalculatedMembers(cubeName).remove(m);
                }
            }

            // Filler and hidden filtering is applied to the combined list, in the same way as the
            // base class filters regular members.
            return getMembersFromList(measuresList, includeFillerMembers, includeHiddenMembers);
        }
        else
        {
            // There are no calculated measures, return base class implementation
            return super.getMembers(includeFillerMembers, includeHiddenMembers);
        }

    }

    /**
     * Filters under the level's read lock, which is released in a finally block. Fillers are
     * removed only when the hierarchy is ragged or unbalanced and fillers were not requested, and
     * hidden members are removed unless requested. Every element must implement IMemberCubics.
     */
    private List<IMember> getMembersFromList(List<IMember> measuresList, boolean includeFillerMembers, boolean includeHiddenMembers)
    {
        boolean mayContainFillers = (getHierarchy().isRagged() || getHierarchy().isUnbalanced());

        readLock().lock();

        try
        {
            if (!mayContainFillers || includeFillerMembers)
            {
                ArrayList<IMember> result = new ArrayList<IMember>();

                for (Iterator<IMember> it = measuresList.iterator(); it.hasNext();)
                {
                    IMemberCubics m = (IMemberCubics) it.next();
                    if (includeHiddenMembers || !m.isHidden())
                    {
                        result.add(m);
                    }
                }
                return result;
            }
            else
            {
                ArrayList<IMember> result = new ArrayList<IMember>();

                for (Iterator<IMember> it = measuresList.iterator(); it.hasNext();)
                {
                    IMemberCubics m = (IMemberCubics) it.next();
                    if (!m.isFillerMember())
                    {
                        if (includeHiddenMembers || !m.isHidden())
                        {
                            result.add(m);
                        }
                    }
                }
                return result;
            }
        }
        finally
        {
            readLock().unlock();
        }

    }

    @Override
    public ILocalizedString getLocalizedCaption()
    {
        // The caption is the localized name, so both come from the same level model lookup.
        return getLocalizedName();
    }

    @Override
    public ILocalizedString getLocalizedName()
    {
        // Uses the level model's localized name when the virtual cube definition has one for this
        // unique name; otherwise it wraps the plain name as a single-locale string in the cube's
        // default locale.
        ILocalizedString lcName = null;
        IROLAPVirtualCube virtualCube = ((IROLAPVirtualCube) getDimension().getCube());
        if (virtualCube.getROLAPVirtualCubeDef() != null)
        {
            ROLAPVirtualLevelModelRef levelModelRef = virtualCube.getROLAPVirtualCubeDef().getVirtualLevelModel(
                    getUniqueName());
            if (levelModelRef != null)
            {
                lcName = levelModelRef.getName();
            }
        }

        if (lcName == null)
        {
            lcName = AbstractSingleLocaleString.getSingleLocaleString(virtualCube.getDefaultLocale(), getName());
        }
        return lcName;
    }

    @Override
    public ILocalizedString getLocalizedDescription()
    {
        // A virtual level carries no description, so an empty localized string is always returned.
        return LocalizedString.emptyString();
    }

    @Override
    public FormatId getCalculatedMeasureFormatId(String calcName)
    {
        // Looks up the calculated measures defined for this level through the virtual dimension,
        // which requires the dimension to be a ROLAPVirtualDimension.
        ROLAPVirtualDimension rolapVirtualDimension = (ROLAPVirtualDimension) this.getDimension();
        return getVirtualCalculatedMemberFormatIds(calcName, rolapVirtualDimension.fetchCalculatedMembers(this));
    }

    private FormatId getVirtualCalculatedMemberFormatIds(String calcName,
        IOrderedMap<ROLAPVirtualCalculatedMeasure> calculatedMeasures)
    {
        // Returns null when there are no calculated measures, when calcName cannot be parsed, or
        // when nothing matches. Otherwise each measure is tried in order against three candidates
        // built from calcName's first identifier: joined to its default caption, to its runtime
        // caption, and to its unique name. The first exact match decides the result.
        if (calculatedMeasures != null)
        {
            String[] identifiers = UniqueNameParser.parseNoThrow(calcName);
            if ((identifiers == null) || (identifiers.length <= 0))
            {
                return null;
            }

            for (int index = 0; index < calculatedMeasures.size(); index++)
            {
                ROLAPVirtualCalculatedMeasure measure = calculatedMeasures.get(index);

                // [a]-->[b]-->[c]
                String v5UniqueDefaultCaption = UniqueNameGenerator.join(UniqueNameGenerator
                        .createUniqueName(identifiers[0]), measure.getUniqueDefaultCaption());
                if (v5UniqueDefaultCaption.equals(calcName))
                {
                    return measure.getFormatId();
                }

                String v5UniqueRuntimeCaption = UniqueNameGenerator.join(UniqueNameGenerator
                        .createUniqueName(identifiers[0]), measure.getUniqueRuntimeCaption());
                if (v5UniqueRuntimeCaption.equals(calcName))
                {
                    return measure.getFormatId();
                }

                String v5UniqueName = UniqueNameGenerator.join(UniqueNameGenerator.createUniqueName(identifiers[0]),
                        measure.getUniqueName());
                if (v5UniqueName.equals(calcName))
                {
                    return measure.getFormatId();
                }
            }
        }
        return null;
    }

    /*
     * If the member found by the base class does not have exactly the requested
     * unique name, prefer a member of this level whose unique name matches.
     */
    @Override
    public synchronized IMember getMember(String memberName)
        throws MetadataException
    {
        // Synchronized so the base lookup and the fallback scan run as one step per level
        // instance. A null result from the base lookup is returned unchanged.
        IMember member = super.getMember(memberName);

        if (member == null)
        {
            return member;
        }

        // get the identifiers from the unique name
        String[] parts = UniqueNameParser.parseNoThrow(memberName);
        // The base result is kept when the name cannot be parsed or when the result already
        // matches the requested unique name exactly.
        if (parts == null || parts.length <= 0 || (member.getUniqueName().equals(memberName)))
        {
            return member;
        }

        // Otherwise getMembers() is scanned linearly for an exact unique-name match, and the base
        // result is kept if no member matches.
        List<IMember> members = getMembers();
        for (Iterator<IMember> itr = members.iterator(); itr.hasNext();)
        {
            IMember mem = itr.next();
            if (mem.getUniqueName().equals(memberName))
            {
                return mem;
            }
        }

        return member;

    }

    /**
     * Stores the first property for a given name. A later property with the same name only adds
     * its initial source property and source cube to the stored one, so a property named Color in
     * two source cubes becomes one virtual property with two sources.
     */
    public void addMemberProperty(ROLAPVirtualProperty prop, IROLAPCube sourceCube)
    {
        if (!this.memberProperties.contains(prop.getName()))
        {
            this.memberProperties.put(prop);
        }
        else
        {
            ROLAPVirtualProperty virtProp = (ROLAPVirtualProperty) getMemberProperty(prop.getName());
            virtProp.addSourceProperty(prop.getInitialSourceProperty(), sourceCube);
        }
    }

    @Override
    public List<IProperty> getMemberProperties(String cubeName)
    {
        // For a shareable dimension, the cube is looked up by cubeName in that dimension;
        // otherwise the dimension's own cube is used and cubeName plays no part.
        IDimension dimension = this.getDimension();
        Cube cb;
        if (dimension.isShareable())
        {
            cb = ((ShareableROLAPDimension) dimension).getCube(cubeName);
        }
        else
        {
            cb = (Cube) dimension.getCube();
        }

        SecurityManagerInterface securityManager = cb.getSecurityManager();

        if (securityManager != null)
        {
            // With a security manager, the property list is filtered by it; without one, every
            // stored property is returned as a list in stored order.
            return getMemberPropertiesWithSecurity(securityManager);
        }
        return memberProperties.toArrayList();
    }

    @Override
    protected IOrderedMap<IMember> createOrderedMap()
    {
        // Supplies the IOrderedMap implementation that the base class creates through this hook,
        // here a LightweightOrderedMap.
        return new LightweightOrderedMap<IMember>();
    }
}
