package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheEngine;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.IROLAPSecurityManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.rolap.ROLAPUtilities;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.LightweightOrderedMap;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A <code>ROLAPDimension</code> is a special <code>Dimension</code>
 * belonging to a <code>ROLAPCUbe</code>
 * It has a <code>ROLAPMetadata</code> attribute that points to the data model
 * that describes how this dimension is built.
 */
public class ROLAPDimension extends Dimension implements IROLAPDimension, NameCacheNameProvider
{
    ROLAPMetaDimension metaDimension;
    ROLAPMetaHierarchy rolapDefaultHierarchy;
    private XQERuntimeException ex = null;
    private IOrderedMap<ROLAPCalculatedMeasure> calculatedMeasuresMap = null;

    private static final String LEFT_BRACKET = "["; //$NON-NLS-1$
    private static final String RIGHT_BRACKET = "]"; //$NON-NLS-1$

    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception",
            LogLevel.ERROR);

    protected final INameCache v5UniqueNameCache;

    private ConcurrentHashMap<String, String> stringCache = new ConcurrentHashMap<>();

    /**
     * Creates a dimension of the given cube.
     */
    public ROLAPDimension(String name, ROLAPCube cube, ROLAPMetaDimension dim, ROLAPMetaHierarchy metaDefaultHierarchy,
            DimensionTypeEnum dimensionType)
    {
        super(name, cube);
        metaDimension = dim;
        v5UniqueNameCache = createNameCache();
        setType(dimensionType);
        if (dim != null && metaDefaultHierarchy != null)
        {
            rolapDefaultHierarchy = metaDefaultHierarchy;
        }

        // The max member id is only fetched when there is no default hierarchy or it has no All
        // level.
        if (rolapDefaultHierarchy == null || !rolapDefaultHierarchy.hasAllLevel())
        {
            getmaxMemberId();
        }
        // the hierarchy and level objects for Measures
        if (isMeasuresDimension() || dimensionType == DimensionTypeEnum.INTERNAL)
        {
            initialiseHierarchy(cube, metaDefaultHierarchy);
        }
        // The unique name is the plain name in brackets, for example "Products" becomes
        // "[Products]".
        setUniqueName(LEFT_BRACKET + getName() + RIGHT_BRACKET);
        description = getName();
    }

    protected INameCache createNameCache()
    {
        return new NameCache(this);
    }

    @Override
    public boolean isShareable()
    {
        return false;
    }

    /**
     * Return data model object for this dimension (ROLAPMetaDimension)
     */
    public ROLAPMetaDimension getMetaDimension()
    {
        return metaDimension;
    }

    @Override
    public MetadataConnection getConnection()
    {
        return this.getCube().getConnection();
    }

    @Override
    public String getV5UniqueName()
    {
        return getV5UniqueName(this.getCube().getName());
    }

    @Override
    public String getV5UniqueName(String cubeName)
    {
        // The cached name depends on both the cube name and the expression locale, so the same
        // dimension can yield different V5 names.
        return v5UniqueNameCache.getV5UniqueName(cubeName, ROLAPUtilities.getExpressionLocale(this));
    }

    @Override
    public String getName(String locale)
    {
        String localizedName = null;
        // The measures dimension takes its localized name from the cube's fact object, not from
        // metaDimension, which may be null for it.
        if (getType() == DimensionTypeEnum.MEASURE)
        {
            ROLAPCube cube = (ROLAPCube)getCube();
            ROLAPMetaCube modelCube = cube.getModelCube();
            localizedName = ROLAPCube.getModelCubeFacts(modelCube).getName(locale);
        }
        else if (getMetaDimension() != null)
        {
            localizedName = getMetaDimension().getName(locale);
        }
        if (localizedName == null)
            localizedName = getName();

        return localizedName;

    }

    /**
     * add ROLAP hierachies to this dimension.
     * 
     * @param metaHierarchy
     */
    public ROLAPHierarchy addHierarchy(ROLAPMetaHierarchy metaHierarchy)
    {
        return initialiseHierarchy((ROLAPCube)getCube(), metaHierarchy);
    }

    /**
     * override parents setDefaultHierarchy to restrict to ROLAPHierarchy
     * 
     * @param h
     */
    public void setDefaultHierarchy(ROLAPHierarchy h)
    {
        super.setDefaultHierarchy(h);
    }

    /**
     * @return default meta hierarchy for this dimension
     */
    public ROLAPMetaHierarchy getMetaDefaultHierarchy()
    {
        return rolapDefaultHierarchy;
    }

    /* Initialize the hierarchy based on the cube source schema */
    public ROLAPHierarchy initialiseHierarchy(ROLAPCube cube, ROLAPMetaHierarchy metaHierarchy)
    {
        String hierarchyName = null;
        boolean hierarchyUsesTwoPartHUN = true;
        // Measures, and the default hierarchy of a cubing-services-compatible cube, take the
        // dimension's own name and a one-part unique name instead of a two-part one.
        if (isMeasuresDimension())
        {
            hierarchyName = getName();
            hierarchyUsesTwoPartHUN = false;
        }
        else if (metaHierarchy == rolapDefaultHierarchy && cube.isCubingServicesCompatible())
        {
            hierarchyName = getName();
            hierarchyUsesTwoPartHUN = false;
        }
        else if (getType() == DimensionTypeEnum.INTERNAL)
        {
            hierarchyName = this.getName();
        }
        else
        {
            hierarchyName = metaHierarchy.getName();
        }

        // Two hierarchies with the same name would clash, so a duplicate is rejected; the rename
        // message is used when the clash comes from naming the hierarchy after the dimension.
        IHierarchy existingHierarchy = getHierarchy(hierarchyName);
        if (existingHierarchy != null)
        {
            if (cube.isCubingServicesCompatible() && hierarchyName.equals(this.getName()))
            {
                throw new XQERuntimeException(XQEMessageKeys.ROL_DuplicateHierarchyNameFromDimRename, hierarchyName,
                        cube.getName()); //$NON-NLS-1$
            }
            throw new XQERuntimeException(XQEMessageKeys.ROL_DuplicateHierarchyName, hierarchyName, cube.getName()); //$NON-NLS-1$
        }

        return new ROLAPHierarchy(cube.getName(), hierarchyName, this, metaHierarchy, hierarchyUsesTwoPartHUN);
    }

    /**
     * returns whether this Dimension is a MeasuresDimension or not
     * 
     * @return boolean flag if this dimension is a measure dimension
     */
    public boolean isMeasuresDimension()
    {
        return super.isMeasuresDimension();
    }

    public boolean isTimeDimension()
    {
        return super.isTimeDimension();
    }

    /**
     * @param rolapLevel
     */
    public IOrderedMap<ROLAPCalculatedMeasure> fetchCalculatedMeasures(ROLAPLevel rolapLevel)
    {
        if (isMeasuresDimension())
        {
            // The result is built once and cached for the dimension; the rolapLevel passed to
            // later calls is ignored.
            if (calculatedMeasuresMap != null)
            {
                return calculatedMeasuresMap;
            }

            IOrderedMap<ROLAPCalculatedMeasure> calcMeasuresMap = new OrderedMap<ROLAPCalculatedMeasure>();
            ROLAPCube rolapCube = (ROLAPCube)this.getCube();
            ROLAPMetaCube modelCube = rolapCube.getModelCube();
            ROLAPMetaMeasure[] measures = modelCube.getMeasures();
            for (int i = 0; i < measures.length; i++)
            {
                ROLAPMetaMeasure measure = measures[i];
                if (measure.isCalculated())
                {
                    String name = measure.getName();
                    ROLAPCalculatedMeasure meas = new ROLAPCalculatedMeasure(name, rolapLevel, measure);
                    // A measure is reachable by its name, its default-locale caption and every
                    // localized name and caption; the first entry for a given name wins.
                    if (calcMeasuresMap.get(meas.getName()) == null)
                        calcMeasuresMap.put(meas);

                    String defaultCaption = measure.getCaption(modelCube.getDefaultLocale());
                    if (defaultCaption != null)
                    {
                        meas = new ROLAPCalculatedMeasure(defaultCaption, rolapLevel, measure);
                        if (calcMeasuresMap.get(defaultCaption) == null)
                            calcMeasuresMap.put(meas);
                    }

                    // Just measure.getCaptions() may generate some SMF like
                    // {"en": "Revenue", "fr": "Revenue2", "jp":"1.1.1.1.1.1.2"}
                    // so the hierarchy is embedded in the unique name.
                    //
                    // Also it will create duplicated
                    // 'ROLAPCalculatedMeasure' with
                    // same name, ignore it for the moment.
                    generateLocalizedCalculatedMeasures(rolapLevel, measure, modelCube.getMeasureParent().getNames(),
                            measure.getCaptions(), calcMeasuresMap);
                    generateLocalizedCalculatedMeasures(rolapLevel, measure, modelCube.getMeasureParent().getNames(),
                            measure.getNames(), calcMeasuresMap);

                }
            }
            // Copies into a lightweight map only after building, so the cache holds the compact
            // form.
            LightweightOrderedMap<ROLAPCalculatedMeasure> lightweightMap = new LightweightOrderedMap<ROLAPCalculatedMeasure>();
            lightweightMap.putAll(calcMeasuresMap.getList());
            calculatedMeasuresMap = lightweightMap;
            return calculatedMeasuresMap;
        }
        // Returns null, not an empty map, for any dimension that is not the measures dimension.
        return null;
    }

    private void generateLocalizedCalculatedMeasures(ROLAPLevel rolapLevel, ROLAPMetaMeasure measure,
            ILocalizedString measureParentName, ILocalizedString localizedMemNameString,
            IOrderedMap<ROLAPCalculatedMeasure> calcMeasuresMap)
    {
        if (localizedMemNameString != null)
        {
            String[] supportedLocales = localizedMemNameString.getSupportedLocales();
            for (String locale : supportedLocales)
            {
                String localizedMemName = localizedMemNameString.toString(locale);

                ROLAPCalculatedMeasure meas = new ROLAPCalculatedMeasure(localizedMemName, rolapLevel, measure);
                if (measureParentName != null)
                {
                    String localizedParentName = measureParentName.toString(locale);
                    if (localizedParentName != null)
                    {
                        // When the parent name exists in the same locale, the unique name pairs
                        // the parent and measure names for that locale.
                        String uniqueName = UniqueNameGenerator.createUniqueName(localizedParentName, localizedMemName);
                        meas.setUniqueName(uniqueName);
                    }
                }

                if (calcMeasuresMap.get(meas.getName()) == null)
                    calcMeasuresMap.put(meas);
            }
        }
    }

    /**
     * @throws ProviderException
     * @throws MetadataException
     */
    protected IOrderedMap<IMember> fetchMeasures() throws MetadataException, ProviderException
    {
        IOrderedMap<IMember> result = new LightweightOrderedMap<IMember>();
        HashSet<String> measNames = new HashSet<String>();
        boolean flAggregateEnable = false;
        if (isMeasuresDimension())
        {
            // find out whether first and last aggregation is supported by the data source.
            IDataSourceCapabilities providerCapabilities = ProviderCapabilites.getInstance()
                    .getOrAddProviderCapabilities("RO");
            // First and last aggregation support is looked up from the provider capabilities under
            // the "RO" key.
            flAggregateEnable = providerCapabilities
                    .isSupported("enableFirstLastAggregateRulesMeasures");
            ROLAPLevel level = (ROLAPLevel)getLevel(0);
            ROLAPCube cube = (ROLAPCube)getCube();

            ROLAPMetaCube modelCube = cube.getModelCube();
            ROLAPMetaMeasure[] measures = modelCube.getMeasures();
            ArrayList<IMember> measList = new ArrayList<IMember>();
            // check if the cube is a NRT cube
            boolean isNRTCube = modelCube.isNearRealTimeCube();
            // DataItems and level Items on measures dimension
            // are both instances of ROLAPMeasures
            // need to add a qualifier for calculated as ROLAPMComputed
            // is also a ROLAPMeasure
            for (int i = 0; i < measures.length; i++)
            {
                ROLAPMetaMeasure measure = measures[i];
                String name = measure.getName();
                IMember meas;
                if (measure.isCalculated())
                {
                    // this needs to be a ROLAPCalculatedMeasure
                    // The getLevel returns a ROLAPLevel object for the measures dimension
                    meas = new ROLAPCalculatedMeasure(name, level, measure);
                }
                else
                {
                    // this needs to be a ROLAPMeasure
                    meas = new ROLAPMeasure(name, level, measure);
                }
                // A duplicate name does not stop the loop; the error is stored in ex for
                // getInitMeasureError, and only the first measure with that name is kept.
                if (measNames.contains(meas.getName()))
                {
                    ex = new XQERuntimeException(XQEMessageKeys.ROL_DuplicateMeasureNameException, meas.toString());
                }
                else
                {
                    // unless first and last aggregation is enabled, measures with first and last
                    // should be skipped.
                    if (flAggregateEnable || !((ROLAPMeasure)meas).containsFirstLastAggregateRule())
                    {
                        // Unknown aggregation type is not supported by NRT
                        if (isNRTCube && AggregateTypeEnum.UNKNOWN.equals(meas.getRegularAggregate()))
                        {
                            ROLAPLog.logError("ROLAPCubes.IncrementalUpdates", "Measure " + meas.getName()
                                    + " is skipped because the aggregation type " + meas.getRegularAggregate()
                                    + " is not suppored when the factTransactionIDQueryItem is specified (a near realtime cube).");
                            continue;
                        }
                        measList.add(meas);
                        measNames.add(meas.getName());
                    }
                }
            }
            if (measList.size() > 0)
            {
                result.putAll(measList);
            }
            // Cardinality counts every model measure, including ones that were skipped or were
            // duplicates.
            level.setCardinality(measures.length);
        }
        return result;
    }

    /**
     * @return possible ROLAPException on initialisation
     */
    public XQERuntimeException getInitMeasureError()
    {
        return ex;
    }

    /**
     * returns the sum of the ROLAP cardinalities of all hierarchies of this dimension.
     */
    public long getROLAPCardinality()
    {
        long card = 0;
        int numHiers = getHierarchyCount();
        for (int hierx = 0; hierx < numHiers; hierx++)
        {
            ROLAPHierarchy hier = (ROLAPHierarchy)getHierarchy(hierx);
            card += hier.getROLAPCardinality();
        }
        return card;
    }

    public IROLAPCube getROLAPCube()
    {
        return (IROLAPCube)getCube();
    }

    /**
     * Implement IROLAPDimension
     */
    public IROLAPHierarchy getDefaultROLAPHierarchy()
    {
        return (IROLAPHierarchy)this.getDefaultHierarchy();
    }

    /**
     * Return the default member for this dimension by returning the default member of the default hierarchy
     * 
     * @return IROLAPMember The default member for this dimension.
     */
    public IROLAPMember getDefaultROLAPMember() throws Exception
    {
        IROLAPHierarchy h = (IROLAPHierarchy)getDefaultHierarchy();
        return h.getDefaultROLAPMember();
    }

    /**
     * Implement IROLAPDimension
     */
    public IROLAPHierarchy[] getROLAPHierarchies()
    {
        int ct = getHierarchyCount();
        IROLAPHierarchy[] hiers = new IROLAPHierarchy[ct];
        for (int i = 0; i < ct; i++)
        {
            Hierarchy h = (Hierarchy)getHierarchy(i);
            hiers[i] = (IROLAPHierarchy)h;
        }
        return hiers;
    }

    /**
     * Implement IROLAPDimension with the levels of the default hierarchy.
     */
    public IROLAPLevel[] getROLAPLevels()
    {
        Hierarchy h = (Hierarchy)getDefaultHierarchy();
        Level[] levs = h.getLevels().toArray(new Level[0]);
        IROLAPLevel[] levelsOut = new IROLAPLevel[levs.length];
        for (int i = 0; i < levs.length; i++)
        {
            Level level = levs[i];
            levelsOut[i] = (IROLAPLevel)level;
        }
        return levelsOut;
    }

    /**
     * Implement IROLAPDimension by converting getMember() result.
     */
    public IROLAPMember[] getROLAPMembers()
    {
        IMember[] members = this.getMembers();
        IROLAPMember[] membersOut = new IROLAPMember[members.length];
        for (int i = 0; i < members.length; i++)
        {
            membersOut[i] = (IROLAPMember)members[i];
        }
        return membersOut;
    }

    /**
     * Returns the ROLAP type code: 1 for time, 2 for measures, 0 otherwise.
     */
    public int getROLAPType()
    {
        // Time is checked before measures, so a dimension that is both reports 1.
        if (isTimeDimension())
            return 1;
        if (isMeasuresDimension())
            return 2;
        return 0;
    }

    /**
     * Not supported for ROLAP dimensions.
     */
    public ROLAPMetaAttribute[] getFactKeysforDimension()
    {
        throw new java.lang.UnsupportedOperationException();
    }

    /**
     * Implement IROLAPDimension
     */
    @Override
    public boolean isDMR()
    {
        return false;
    }

    private static final String BYROW = "byRow";

    public boolean isLocalizationMethodByRow()
    {
        ROLAPMetaDimension metaDim = getMetaDimension();
        boolean byRow = false;
        if (metaDim != null)
        {
            //get the localizationMethod from metaDim
            String localizationMethod = metaDim.getLocalizationMethod();
            if ((localizationMethod != null) && BYROW.equalsIgnoreCase(localizationMethod))
            {
                byRow = true;
            }
        }
        return byRow;
    }

    @Override
    public List<ROLAPCalculatedMember> getROLAPCalculatedMembers(boolean includeSessionScoped)
    {
        return null;
    }

    /**
     * Takes in account both default and dimension collapse capabilities.
     * 
     * @return true if this dimension can be allowed to roll up or aggregate its members to parent members.
     */
    @Override
    public boolean getMembersRollup()
    {
        return getMembersRollup(getCube());
    }

    /**
     * Takes in account , cube capabilities and the dimension's collapse capabilities.
     * 
     * @param cube
     * @return true if this dimension can be allowed to roll up or aggregate its members to parent members.
     */
    @Override
    public boolean getMembersRollup(ICube cube)
    {
        return getMembersRollup(cube, false);
    }

    public boolean getMembersRollup(ICube cube, boolean allowSecurityOverride)
    {
        // The cube passed in must be a Cube; a null security manager lets every hierarchy roll up.
        IROLAPSecurityManager sec = (IROLAPSecurityManager)((Cube)cube).getSecurityManager();
        List<IHierarchy> hierarchies = this.getHierarchies();
        for (IHierarchy hierarchy : hierarchies)
        {
            // true if datamembers are to be hidden from the client.
            if (hierarchy.isParentChild() && hierarchy instanceof ROLAPHierarchy
                    && ((ROLAPHierarchy)hierarchy).isDataMemberHidden())
            {
                return false;
            }
            // true if members with $none members should be suppressed from the client.
            if (!hierarchy.isParentChild() && ((ROLAPHierarchy)hierarchy).isExtraneousMembersRemoved())
            {
                return false;
            }
            // With the override flag and the config setting on, the security check is skipped
            // for a hierarchy that passes both checks above, and later hierarchies are still
            // examined.
            if (allowSecurityOverride
                    && ROLAPCubeManager.getInstance().getConfig().isSecuredHierarchyMemberRollupAllowed())
            {
                continue;
            }
            if ((sec == null) || sec.getMembersRollup(hierarchy))
            {
                continue;
            }
            return false;
        }
        return true; // dimension canRollup.
    }

    public ArrayList<Map<IHierarchy, ILevel>> findConvergenceHierarchyGroups(IHierarchy[] hiers)
    {
        if (hiers.length < 2)
        {
            return null;
        }

        // assumption, meta hiers are grouped together in hierarchy list

        int[] levelCounts = new int[hiers.length]; // number of levels in each hier
        ROLAPLevel[] levels = new ROLAPLevel[hiers.length]; // current level in each hier
        ROLAPMetaLevel[] metaLevels = new ROLAPMetaLevel[hiers.length]; // metaLevel in each hier
        int maxLevelCount = 0;
        for (int i = 0; i < hiers.length; i++)
        {
            levelCounts[i] = hiers[i].getLevelCount();
            levels[i] = (ROLAPLevel)hiers[i].getLevel(levelCounts[i] - 1); // last level
            metaLevels[i] = levels[i].getMetaLevel();
            if (levelCounts[i] > maxLevelCount)
            {
                maxLevelCount = levelCounts[i];
            }
        }
        ArrayList<Map<IHierarchy, ILevel>> retGroup = null;
        boolean[] skips = new boolean[hiers.length];

        // Pairs each hierarchy's bottom meta level with every later one; a hierarchy already
        // placed in a group is skipped, so each hierarchy lands in at most one group.
        for (int i = 0; i < hiers.length - 1; i++)
        {
            if (skips[i]) continue; // already in a earlier group
            ROLAPMetaLevel convergenceLevel = null;
            ArrayList<IHierarchy> groupHiers = null;
            for (int j = i + 1; j < hiers.length; j++)
            {
                if (skips[j]) continue;
                // Meta levels are compared by identity, not equals, so only hierarchies built on
                // the very same meta level object converge.
                if (metaLevels[i] == metaLevels[j])
                {
                    if (convergenceLevel == null)
                    {
                        convergenceLevel = metaLevels[i];
                        groupHiers = new ArrayList<IHierarchy>();
                        skips[i] = true;
                        groupHiers.add(hiers[i]);
                        skips[j] = true;
                        groupHiers.add(hiers[j]);
                    }
                    else
                    {
                        skips[j] = true;
                        groupHiers.add(hiers[j]);
                    }
                }
            }

            if (convergenceLevel != null)
            {
                // create retGroup appropriately

                if (retGroup == null)
                {
                    retGroup = new ArrayList<Map<IHierarchy, ILevel>>();
                }
                IHierarchy[] subHiers = groupHiers.toArray(new IHierarchy[0]);
                ArrayList<Map<IHierarchy, ILevel>> subGroup = findConvergenceHierarchiesAndLevels(subHiers);
                // Adds the subgroups in reverse of the order findConvergenceHierarchiesAndLevels
                // produced them.
                for (int k = subGroup.size(); k > 0; k--)
                {
                    retGroup.add(subGroup.get(k - 1));
                }
            }
        }
        return retGroup;
    }

    /**
     * Using client hierarchiers, attempt to find valid convergence level to report
     * 
     * @param hiers hierarchies in same dimension
     */
    public ArrayList<Map<IHierarchy, ILevel>> findConvergenceHierarchiesAndLevels(IHierarchy[] hiers)
    {

        // Fewer than two hierarchies cannot converge, so null is returned, the same as when no
        // shared meta level exists.
        if (hiers.length < 2)
        {
            return null;
        }

        // create data structures now, only do work if appropriate

        int[] levelCounts = new int[hiers.length]; // number of levels in each hier
        ROLAPLevel[] levels = new ROLAPLevel[hiers.length]; // current level in each hier
        ROLAPMetaLevel[] metaLevels = new ROLAPMetaLevel[hiers.length]; // metaLevel in each hier
        int maxLevelCount = 0;
        for (int i = 0; i < hiers.length; i++)
        {
            levelCounts[i] = hiers[i].getLevelCount();
            // Starts at the bottom level of each hierarchy; a hierarchy with zero levels would ask
            // for index -1 here.
            levels[i] = (ROLAPLevel)hiers[i].getLevel(levelCounts[i] - 1); // last level
            metaLevels[i] = levels[i].getMetaLevel();
            if (levelCounts[i] > maxLevelCount)
            {
                maxLevelCount = levelCounts[i];
            }
        }

        // sanity...
        ROLAPMetaLevel convergenceLevel = findCommonMetaLevel(metaLevels);
        if (convergenceLevel == null)
        {
            return null;
        }

        // Now we know we have something...

        ArrayList<Map<IHierarchy, ILevel>> retArrayList = new ArrayList<Map<IHierarchy, ILevel>>();

        ROLAPLevel[] tempLevels = new ROLAPLevel[hiers.length];
        ROLAPMetaLevel[] tempMetaLevels = new ROLAPMetaLevel[hiers.length];

        // scan backwards from the top to find highest convergence of metahierarchies

        for (int iLevel = 1; iLevel < maxLevelCount; iLevel++)
        {
            boolean useThisLevel = true;
            ROLAPMetaLevel saveMetaLevel = null;
            // check next highest level
            for (int i = 0; i < hiers.length; i++)
            {
                if (metaLevels[i] == convergenceLevel)
                {
                    // A hierarchy too short to reach this height ends the run, so the current
                    // level cannot be kept for the whole group.
                    if (levelCounts[i] > iLevel) // check above tail end
                    {
                        tempLevels[i] = (ROLAPLevel)hiers[i].getLevel(levelCounts[i] - 1 - iLevel);
                        tempMetaLevels[i] = tempLevels[i].getMetaLevel();
                        if (saveMetaLevel == null)
                        {
                            saveMetaLevel = tempMetaLevels[i];
                        }
                        else if (saveMetaLevel != tempMetaLevels[i])
                        {
                            // The group only stays together while every member hierarchy has the
                            // same meta level at this height.
                            useThisLevel = false;
                        }
                    }
                    else
                    {
                        tempLevels[i] = null; // stop memorizing convergence on this side
                        tempMetaLevels[i] = null;
                        useThisLevel = false;
                    }
                }
            }
            if (useThisLevel)
            {
                // All hierarchies still agree, so the convergence point moves up one level and the
                // walk continues.
                for (int i = 0; i < hiers.length; i++)
                    levels[i] = tempLevels[i];
            }
            else
            {
                // make a map of supported hiers and usefule convergence metalevels and remove them from group
                Map<IHierarchy, ILevel> oneHierToConvLevelMap = new HashMap<IHierarchy, ILevel>();
                for (int i = 0; i < hiers.length; i++)
                {
                    if (metaLevels[i] == convergenceLevel)
                    {
                        oneHierToConvLevelMap.put(hiers[i], levels[i]);
                    }
                }
                retArrayList.add(oneHierToConvLevelMap);

                // ok, when we don't use level we want levels set appropriately
                // this can be null and can be backup up fine
                for (int i = 0; i < hiers.length; i++)
                {
                    // Continues from the levels just read; entries can be null for hierarchies
                    // that ran out, and findCommonMetaLevel skips nulls.
                    levels[i] = tempLevels[i];
                    metaLevels[i] = tempMetaLevels[i];
                }
                // Looks again for any pair that still shares a meta level, so smaller groups can
                // go on converging higher up.
                convergenceLevel = findCommonMetaLevel(metaLevels); // loop to add any subgroups (just like
                // before but for sparse groups
                if (convergenceLevel == null)
                {
                    return retArrayList;
                }
            }
        }
        // return to convergence caller if any group existed
        return retArrayList;
    }

    private ROLAPMetaLevel findCommonMetaLevel(ROLAPMetaLevel[] metaLevels)
    {
        // Returns the first pair found by identity, ignoring null slots; with fewer than two
        // entries the loop never runs and null comes back.
        for (int i = 0; i < metaLevels.length - 1; i++)
        {
            if (metaLevels[i] != null)
            {
                for (int j = i + 1; j < metaLevels.length; j++)
                {
                    if (metaLevels[j] != null)
                    {
                        if (metaLevels[i] == metaLevels[j])
                        {
                            return metaLevels[i];
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public ILocalizedString getLocalizedCaption()
    {
        ILocalizedString captions = null;
        if (getMetaDimension() != null)
        {
            captions = getMetaDimension().getCaptions();
            if (captions == null)
                captions = getMetaDimension().getNames();
        }
        if (getType() == DimensionTypeEnum.MEASURE)
        {
            ROLAPCube cube = (ROLAPCube)getCube();
            ROLAPMetaCube modelCube = cube.getModelCube();
            captions = ROLAPCube.getModelCubeFacts(modelCube).getNames();
        }
        if (captions == null)
        {
            captions = AbstractSingleLocaleString.getSingleLocaleString(getROLAPCube().getDefaultLocale(), getCaption());
        }
        return captions;
    }

    @Override
    public ILocalizedString getLocalizedName()
    {
        ILocalizedString names = null;
        if (getMetaDimension() != null)
        {
            names = getMetaDimension().getNames();
        }
        if (names == null)
        {
            names = AbstractSingleLocaleString.getSingleLocaleString(getROLAPCube().getDefaultLocale(), getName());
        }
        return names;
    }

    @Override
    public ILocalizedString getLocalizedDescription()
    {
        ILocalizedString descriptions = null;
        if (getMetaDimension() != null)
        {
            descriptions = getMetaDimension().getDescriptions();
        }
        if (descriptions == null)
        {
            descriptions = AbstractSingleLocaleString.getSingleLocaleString(getROLAPCube().getDefaultLocale(),
                    getDescription());
        }
        return descriptions;
    }

    public String getCaption()
    {
        String runLocaleCaption = null;
        if (getMetaDimension() != null)
        {
            Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment()
                    .getRunLocale();
            String locale = LocaleConverter.localeToStr(runLocale);

            runLocaleCaption = getMetaDimension().getCaption(locale);
            if (runLocaleCaption == null)
                runLocaleCaption = getMetaDimension().getCaption(getMetaDimension().getDefaultLocale());
        }

        if (runLocaleCaption == null)
            runLocaleCaption = getName();

        return runLocaleCaption;
    }
    
    /**
     * Find the Descendant of the parent member that corresponds to member name part and level argument.
     * @param parent The parent of the member that we're looking for.
     * @param memberNamePart The member name we're looking for.
     * @param level The level the member is at.
     * @param caseSensitive whether the look up is case sensitive, default is false
     * @return the matching member, or null if none is found
     */
    public IMember findDescendant(IMember parent, String memberNamePart, ILevel level, boolean caseSensitive)
    {
    	IMember result = null;
    	
    	try
    	{
    		String hierName = level.getHierarchy().getName();
    		IHierarchy hierarchy = getHierarchy(hierName);
    		
    		// Get the right level
    		ILevel rightLevel = hierarchy.getLevel(level.getIndex());
    		
    		for(IMember member : rightLevel.getMembers())
    		{
    			String memberName = member.getName();
    			
    			// Handle the plain member
    			if (memberName == null || memberName.length() == 0)
    			{
                    String memberUniqueName = member.getUniqueName();
                    memberName = memberUniqueName.substring(memberUniqueName.lastIndexOf(LEFT_BRACKET) + 1, memberUniqueName.length() - 1);
    			}
    			
    			if(caseSensitive)
    			{
        			// Note: we need both comparison here, using just memberName is required
        			// for IMember members, while using just parentname is required for BiBus members
        			// (since the are unable to specify level properly, they provide an arbitrary 
        			// level to search by)
        			if(memberName.equals(memberNamePart) &&
        					member.getParent() != null && parent != null)
        			{
                        String memberParentName = member.getParent().getName();
                        String parentName = parent.getName();
                        // An empty parent name on either side matches on the member name alone.
                        if(memberParentName.isEmpty() || parentName.isEmpty())
                                return member;
                        // Otherwise the parents must have the same unique name for the member to
                        // match.
                        if (member.getParent().getUniqueName().equals(parent.getUniqueName()))
        					return member;
        			}    				
    			}
    			else
    			{
        			// Note: we need both comparison here, using just memberName is required
        			// for IMember members, while using just parentname is required for BiBus members
        			// (since the are unable to specify level properly, they provide an arbitrary 
        			// level to search by)
        			if(memberName.equalsIgnoreCase(memberNamePart) &&
        					member.getParent() != null && parent != null)
        			{
                        String memberParentName = member.getParent().getName();
                        String parentName = parent.getName();
                        
        				if(memberParentName.isEmpty() || parentName.isEmpty())
        						return member;
        				if (member.getParent().getUniqueName().equals(parent.getUniqueName()))
        					return member;    					
        			}
    			}
    		}
    	}
    	catch(MetadataException mex)
    	{
    		mErrorLogger.log(mex);
    	}
    	
        return result;
    }

	@Override
	public String createV5UniqueName(String cubeName, String locale) 
	{
		return UniqueNameGenerator.createROLAPV5UniqueName(this.getCube(), locale, this);
	}

	@Override
	public ROLAPCacheEngine getMetadataStorage() 
	{
		return (ROLAPCacheEngine)((Cube)this.getROLAPCube()).getMetadataStorage();
	}

    /*
     * Cache the string info.
     */
    public String cacheString(String str)
    {
        // putIfAbsent returns the instance already stored for an equal string, so equal strings
        // share one instance across threads.
        String existingInstance = stringCache.putIfAbsent(str, str);
        if (existingInstance == null)
            return str;
        else
            return existingInstance;
    }
    /*
     * clear the cached string
     */
    public void clearStringCache()
    {
        stringCache.clear();
    }
}
