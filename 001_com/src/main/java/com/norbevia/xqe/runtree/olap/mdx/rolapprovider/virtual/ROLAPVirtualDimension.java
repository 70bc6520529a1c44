package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheEngine;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPModelValidationException;
import com.norbevia.xqe.transformation.rolap.ROLAPUtilities;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A ROLAP dimension made up of dimensions from the source cubes of a virtual cube.
 *
 */
public class ROLAPVirtualDimension extends Dimension implements IROLAPDimension
{
    /**
     * Caches only a negative result: getMembersRollup stores FALSE when hidden members are found,
     * but a true result or an early false from a source dimension is recomputed on every call.
     */
    Boolean canRollUp = null;//set lazily when getMembersRollUp is called.
    /**
     * Indexed in parallel with the virtual cube's source cubes, so entry i is paired with
     * getSourceCubes()[i]; a null entry means that source cube contributes nothing to this
     * dimension and is skipped everywhere.
     */
    private final IDimension[] mSourceDimensions;

    @Override
    public boolean isShareable()
    {
        return false;
    }

    @Override
    public ROLAPCacheEngine getMetadataStorage()
    {
        return (ROLAPCacheEngine) ((Cube) getROLAPCube()).getMetadataStorage();
    }

    @Override
    public ROLAPMetaDimension getMetaDimension()
    {
        return null;
    }

    @Override
    public MetadataConnection getConnection()
    {
        return getCube().getConnection();
    }

    /**
     * Overrides {@link Dimension#getName(String)} to provide proper localization.
     */
    @Override
    public String getName(String locale)
    {
        String localizedName = null;
        IROLAPVirtualCube virtualCube = (IROLAPVirtualCube) getCube();
        if (virtualCube.getROLAPVirtualCubeDef() != null)
        {
            ROLAPVirtualDimensionModelRef dimModelRef = virtualCube.getROLAPVirtualCubeDef().getVirtualDimensionModel(getUniqueName());
            if (dimModelRef != null)
            {
                localizedName = dimModelRef.getName(locale);
            }
        }
        if (localizedName == null)
        {
            localizedName = getName();
        }
        return localizedName;
    }

    /**
     * Constructs a virtual dimension object given an array of source dimensions, its name, and the cube
     * it is a part of.
     *
     * @param dimensions a non null array of source dimensions.
     * @param name a non null name of the virtual dimension.
     * @param cube a non null cube it is part of.
     */
    public ROLAPVirtualDimension(IDimension[] dimensions, String name, Cube cube)
    {
        super(name, cube);
        mSourceDimensions = dimensions;
        description = getName();
        // Each flag starts true and is cleared by any non-null source dimension lacking the
        // property, so a type is set only when every contributing dimension shares it; an array of
        // only nulls leaves all three true and yields INTERNAL.
        boolean isTimeDim = true;
        boolean isMeasureDim = true;
        boolean isInternalDim = true;
        for (IDimension dimension : mSourceDimensions)
        {
            if (dimension != null)
            {
                if (!dimension.isTimeDimension())
                {
                    isTimeDim = false;
                }
                if (!dimension.isMeasuresDimension())
                {
                    isMeasureDim = false;
                }
                if (dimension.getType() != DimensionTypeEnum.INTERNAL)
                {
                    isInternalDim = false;
                }
            }
        }
        // INTERNAL is tested before TIME and MEASURE, so it wins when several flags hold at once.
        if (isInternalDim)
        {
            setType(DimensionTypeEnum.INTERNAL);
        }
        else if (isTimeDim)
        {
            setType(DimensionTypeEnum.TIME);
        }
        else if (isMeasureDim)
        {
            setType(DimensionTypeEnum.MEASURE);
        }
        // Must run last, because hierarchy creation reads getName() and isMeasuresDimension(),
        // which depend on the name and type set above.
        initializeVirtualHierarchies();
    }

    /**
     * Determines the hierarchies in accordance with hidden hierarchies and hierarchy renaming.
     * Validates that there is at least one hierarchy selected out of hidden/renaming.
     */
    private void initializeVirtualHierarchies()
    {
        int hierarchyCount = 0;
        LinkedHashMap<String, IROLAPHierarchy[]> vHierNameToSourceHiers = getVirtualHierarchyArgs();
        // The default name is resolved against the output names after renaming and hiding, so a
        // configured default that is hidden or renamed away fails validation.
        String defHierarchyName = determineDefaultHierarchyName(vHierNameToSourceHiers.keySet());
        IROLAPVirtualCubeDef virtualCubeDef = getROLAPVirtualCubeDef();
        for (Map.Entry<String, IROLAPHierarchy[]> entry : vHierNameToSourceHiers.entrySet())
        {
            String vHierName = entry.getKey();
            boolean isDefaultHierarchy = vHierName.equals(defHierarchyName);
            boolean useTwoPartUniqueName = true;

            //With one part unique names the default hierarchy takes the dimension's name.
            if (isDefaultHierarchy && (virtualCubeDef.isCubingServicesCompatible() || (isMeasuresDimension())))
            {
                useTwoPartUniqueName = false;
                if (!vHierName.equals(getName()))
                {
                    if (vHierNameToSourceHiers.containsKey(getName()))
                    {
                        throw new XQERuntimeException(XQEMessageKeys.ROL_DuplicateHierarchyNameFromDimRename, getUniqueName(),
                                                                                                               getCube().getUniqueName());
                    }
                    vHierName = getName();
                }
            }
            ROLAPVirtualHierarchy hier =
            new ROLAPVirtualHierarchy(entry.getValue(), vHierName,
                                      this, useTwoPartUniqueName,
                                      virtualCubeDef.getHierarchyNameToVirtualCalcMemberDefs().get(vHierName));
            if (isDefaultHierarchy)
            {
                setDefaultHierarchy(hier);
            }
            ++hierarchyCount;
        }
        // Zero means every source hierarchy was hidden; an empty dimension is refused rather than
        // built.
        if (hierarchyCount == 0)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidModelEmptyDimension,
                                          getCube().getUniqueName(), getUniqueName());
        }
    }

    /**
     * Returns the cube level virtual def for the cube this dimension is a part of.
     *
     * @return the virtual cube def.
     */
    protected IROLAPVirtualCubeDef getROLAPVirtualCubeDef()
    {
        IROLAPVirtualCube cube = (IROLAPVirtualCube) getCube();
        return cube.getROLAPVirtualCubeDef();
    }

    /**
     * Retrieves a hierarchy name mapping to source dimension hierarchies.
     *
     * @return a dimension hierarchy name keyed source dimension hierarchy collection.
     */
    private LinkedHashMap<String, IROLAPHierarchy[]> getVirtualHierarchyArgs()
    {
        IROLAPVirtualCubeDef cubeDef = getROLAPVirtualCubeDef();
        HashMap<String, String> fqNameToOutputHierName = cubeDef.getFqToOutputHierarchyName();
        HashSet<String> hiddenHierarchies = cubeDef.getHiddenHierarchies();
        //Go through source hierarchies and build our virtual hierarchy unique name collection.
        LinkedHashMap<String, IROLAPHierarchy[]> vHierNameToSourceHiers = new LinkedHashMap<String, IROLAPHierarchy[]>();
        // Source hierarchies sharing an output name, either by original name or through renaming,
        // merge into one virtual hierarchy; the array slot for source i holds that cube's
        // hierarchy and stays null if that cube has none. For example, a hierarchy named "Region"
        // in source cubes 0 and 2 gives "Region" -> [h0, null, h2].
        for (int srcIdx = 0; srcIdx < mSourceDimensions.length; ++srcIdx)
        {
            IDimension sourceDimension = mSourceDimensions[srcIdx];
            if (sourceDimension != null)
            {
                ICube sourceCube = ((IROLAPVirtualCube) getCube()).getSourceCubes()[srcIdx];
                List<IHierarchy> sourceDimHierarchies = sourceDimension.getHierarchies();
                for (IHierarchy sourceDimHierarchy : sourceDimHierarchies)
                {
                    String fqName = ROLAPVirtualCube.getFullyQualifiedHierarchyName(sourceCube, sourceDimHierarchy);
                    if (!hiddenHierarchies.contains(fqName))
                    {
                        String outputName = fqNameToOutputHierName.get(fqName);
                        if (outputName == null)
                        {
                            outputName = sourceDimHierarchy.getName();
                        }
                        IROLAPHierarchy[] hierArray = vHierNameToSourceHiers.get(outputName);
                        if (hierArray == null)
                        {
                            hierArray = new IROLAPHierarchy[mSourceDimensions.length];
                            vHierNameToSourceHiers.put(outputName, hierArray);
                        }
                        hierArray[srcIdx] = (IROLAPHierarchy) sourceDimHierarchy;
                    }
                }
            }
        }
        return vHierNameToSourceHiers;
    }

    /**
     * Determines the default hierarchy name amongst the specified virtual hierarchies.
     *
     * @param vHierNames a non null collection of virtual hierarchy names.
     * @return the default hierarchy name.
     */
    private String determineDefaultHierarchyName(Set<String> vHierNames)
    {
        IROLAPVirtualCubeDef def = getROLAPVirtualCubeDef();
        HashMap<String, String> fqNameToOutputHierName = def.getFqToOutputHierarchyName();
        HashSet<String> hiddenHierarchies = def.getHiddenHierarchies();
        String defHierarchyName = def.getVDimensionNameToDefaultHierarchy().get(getName());
        if (defHierarchyName != null)
        {
            if (!vHierNames.contains(defHierarchyName))
            {
                throw new ROLAPModelValidationException(XQEMessageKeys.ROL_DefaultHierarchyNotInCube,
                                                        getUniqueName(),
                                                        getCube().getUniqueName(),
                                                        defHierarchyName);
            }
        }
        else
        {
            //Pick the default of the first un-hidden hierarchy.
            for (int srcIdx = 0; srcIdx < mSourceDimensions.length; ++srcIdx)
            {
                IDimension sourceDimension = mSourceDimensions[srcIdx];
                if (sourceDimension != null)
                {
                    ICube sourceCube = ((IROLAPVirtualCube) getCube()).getSourceCubes()[srcIdx];
                    String fqHierarchyName =
                        ROLAPVirtualCube.getFullyQualifiedHierarchyName(sourceCube,
                                                                        sourceDimension.getDefaultHierarchy());
                    if (!hiddenHierarchies.contains(fqHierarchyName))
                    {
                        defHierarchyName = sourceDimension.getDefaultHierarchy().getName();
                        if (fqNameToOutputHierName.containsKey(fqHierarchyName))
                        {
                            defHierarchyName = fqNameToOutputHierName.get(fqHierarchyName);
                        }
                    }//If this is a hidden hierarchy, look for the next default to pick.
                    if (defHierarchyName != null)
                    {
                        break;
                    }
                }
            }
        }
        // Reached when no default is configured and every source's default hierarchy is hidden.
        if (defHierarchyName == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_NoDefaultHierarchyInCube,
                                          getUniqueName(), getCube().getUniqueName());
        }
        return defHierarchyName;
    }

    @Override
    public boolean isShell()
    {
        return false;
    }

    /**
     * Sums the cardinalities of all virtual hierarchies of this dimension.
     */
    @Override
    public long getROLAPCardinality()
    {
        long card = 0;

        int numHiers = getHierarchyCount();
        for (int hierx = 0; hierx < numHiers; hierx++)
        {
            // The sum treats hierarchies as independent counts; a member that appears in several
            // hierarchies is counted once for each of them.
            card += ((ROLAPVirtualHierarchy)getHierarchy(hierx)).getROLAPCardinality();
        }
        return card;
    }

    /**
     * @see IROLAPDimension
     */
    @Override
    public IROLAPCube getROLAPCube()
    {
        return (IROLAPCube) getCube();
    }

    /**
     * @see IROLAPDimension
     */
    @Override
    public IROLAPHierarchy[] getROLAPHierarchies()
    {
        return getHierarchies().toArray(new IROLAPHierarchy[]{});
    }

    /**
     * @see IROLAPDimension
     */
    @Override
    public IROLAPLevel[] getROLAPLevels()
    {
        // Only the default hierarchy's levels are reported, not those of other hierarchies.
        return getDefaultHierarchy().getLevels().toArray(new IROLAPLevel[]{});
    }

    /**
     * @see IROLAPDimension
     */
    @Override
    public IROLAPMember[] getROLAPMembers() throws Exception
    {
        IMember[] members = getMembers();
        IROLAPMember[] membersOut = new IROLAPMember[members.length];
        for (int i = 0; i < members.length; i++)
        {
            membersOut[i] = (IROLAPMember)members[i];
        }
        return membersOut;
    }

    /**
     * @see IROLAPDimension
     */
    @Override
    public int getROLAPType()
    {
        // Numeric codes: 1 time, 2 measures, 0 any other; time takes precedence when both apply.
        if (isTimeDimension())
        {
            return 1;
        }
        else if (isMeasuresDimension())
        {
            return 2;
        }
        else
        {
            return 0;
        }
    }

    /**
     * @see IROLAPDimension
     */
    @Override
    public IROLAPHierarchy getDefaultROLAPHierarchy()
    {
        return (IROLAPHierarchy) getDefaultHierarchy();
    }

    /**
     * @see IROLAPDimension
     */
    @Override
    public IROLAPMember getDefaultROLAPMember() throws Exception
    {
        return (IROLAPMember) getDefaultMember();
    }

    /**
     * @see IROLAPDimension
     */
    @Override
    public List<ROLAPCalculatedMember> getROLAPCalculatedMembers(boolean includeSessionScoped)
    {
        // The includeSessionScoped flag is ignored; the cube's calculations for this dimension are
        // returned as they are.
        return CollectionCast.uncheckedCast((((IROLAPVirtualCube) getCube()).getCalculations(this)));
    }

    /**
     * @see IROLAPDimension
     */
    @Override
    public boolean isDMR()
    {
        return false;
    }

    /**
     * @see IROLAPDimension
     */
    @Override
    public String getV5UniqueName()
    {
        return getV5UniqueName(null);
    }

    /**
     * @see IROLAPDimension
     */
    @Override
    public String getV5UniqueName(String cubeName)
    {
        // The cubeName argument is ignored; the name always derives from this dimension's own cube
        // and expression locale.
        return UniqueNameGenerator.createROLAPV5UniqueName(getCube(),
                                                           ROLAPUtilities.getExpressionLocale(this),
                                                           this);
    }

    /**
     * Returns the source dimensions that this virtual dimension is made up of.
     *
     * @return an array of source dimensions.
     */
    public IDimension[] getSourceDimensions()
    {
        return mSourceDimensions;
    }



    /**
     * Overrides {@link Dimension#getCaption()} to provide proper localization.
     */
    @Override
    public String getCaption()
    {
        Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
        String locale = LocaleConverter.localeToStr(runLocale);
        String localizedName = null;

        IROLAPVirtualCube virtualCube = (IROLAPVirtualCube) getCube();
        if (virtualCube.getROLAPVirtualCubeDef() != null)
        {
            ROLAPVirtualDimensionModelRef dimensionModelRef = virtualCube.getROLAPVirtualCubeDef().getVirtualDimensionModel(getUniqueName());
            if (dimensionModelRef != null)
            {
                // Falls back from the run locale to the cube default locale, then to the base
                // dimension name.
                localizedName = dimensionModelRef.getName(locale);
                if (localizedName == null)
                {
                    localizedName = dimensionModelRef.getName(virtualCube.getDefaultLocale());
                }
            }
        }
        if (localizedName == null)
        {
            localizedName = super.getName();
        }
        return localizedName;
    }

    /**
     * Overrides {@link Dimension#getLocalizedCaption()} to provide proper localization
     */
    @Override
    public ILocalizedString getLocalizedCaption()
    {
        return getLocalizedName();
    }

    /**
     * Overrides {@link Dimension#getLocalizedName()} to provide proper localization
     */
    @Override
    public ILocalizedString getLocalizedName()
    {
        ILocalizedString lcName = null;
        IROLAPVirtualCube virtualCube = (IROLAPVirtualCube) getCube();

        if (virtualCube.getROLAPVirtualCubeDef() != null)
        {
            ROLAPVirtualDimensionModelRef dimModelRef = virtualCube.getROLAPVirtualCubeDef().getVirtualDimensionModel(getUniqueName());
            if (dimModelRef != null)
            {
                lcName = dimModelRef.getName();
            }
        }
        if (lcName == null)
        {
            // Without a model entry, the plain name is wrapped as a single-locale string in the
            // cube default locale.
            lcName = AbstractSingleLocaleString.getSingleLocaleString(virtualCube.getDefaultLocale(), getName());
        }
        return lcName;
    }

    /**
     * Overrides {@link Dimension#getLocalizedDescription()} to provide proper localization
     */
    @Override
    public ILocalizedString getLocalizedDescription()
    {
        return LocalizedString.emptyString();
    }

    private OrderedMap<ROLAPVirtualCalculatedMeasure> calculatedMeasuresMap = null;

    /**
     * Builds and caches the calculated measures of this dimension, keyed by their default, caption
     * and localized names.
     *
     * @param rolapVirtualLevel the level the generated measures belong to.
     * @return the calculated measures, or null if this is not the measures dimension.
     */
    public OrderedMap<ROLAPVirtualCalculatedMeasure> fetchCalculatedMembers(ROLAPVirtualLevel rolapVirtualLevel)
    {
        // Built once and reused; later calls return the cached map even when called with a
        // different level.
        if (isMeasuresDimension())
        {
            if (calculatedMeasuresMap != null)
            {
                return calculatedMeasuresMap;
            }
            calculatedMeasuresMap = new OrderedMap<ROLAPVirtualCalculatedMeasure>();
            ROLAPVirtualHierarchy virtualMeasureHier = (ROLAPVirtualHierarchy) getDefaultHierarchy();
            List<ROLAPCalculatedMember> calcMeasureList = virtualMeasureHier.getROLAPCalculatedMembers(getCube().getName());
            for (ROLAPCalculatedMember measure : calcMeasureList)
            {
                ROLAPVirtualCalculatedMeasure meas = (ROLAPVirtualCalculatedMeasure) measure;

                // enter measure with default language name
                if (calculatedMeasuresMap.get(measure.getName()) == null)
                {
                    calculatedMeasuresMap.put(meas);
                }

                // enter measure with the caption
                String defaultCaption = meas.getDefaultCaption();
                if ((defaultCaption != null) && (calculatedMeasuresMap.get(defaultCaption) == null))
                {
                    // The copy shares the definition, parent and format of the original so that it
                    // behaves the same under another name.
                    ROLAPVirtualCalculatedMeasure calcMember = new ROLAPVirtualCalculatedMeasure(defaultCaption, rolapVirtualLevel, null, null, meas.getROLAPVirtualCalculatedMemberDef());
                    calcMember.setParentMember(meas.getParent());
                    calcMember.setFormatId(meas.getFormatId());
                    calculatedMeasuresMap.put(calcMember);
                }
                // enter measures with a localized names
                ILocalizedString measureHierName = virtualMeasureHier.getLocalizedName();
                generateLocalizedCalculatedMeasures(rolapVirtualLevel, meas, measureHierName, meas.getLocalizedCaption());
                generateLocalizedCalculatedMeasures(rolapVirtualLevel, meas, measureHierName, meas.getLocalizedName());
            }
            return calculatedMeasuresMap;
        }
        return null;
    }

    /**
     * Adds a copy of the measure for each locale of the given localized name, unless a measure with
     * that name is already present.
     *
     * @param rolapVirtualLevel the level the generated measures belong to.
     * @param measure the measure to copy.
     * @param measureParentName the localized name of the measures hierarchy, may be null.
     * @param localizedMemNameString the localized names of the measure, may be null.
     */
    private void generateLocalizedCalculatedMeasures(ROLAPVirtualLevel rolapVirtualLevel, ROLAPVirtualCalculatedMeasure measure, ILocalizedString measureParentName, ILocalizedString localizedMemNameString)
    {
        if (localizedMemNameString != null)
        {
            String[] supportedLocales = localizedMemNameString.getSupportedLocales();
            for (String locale : supportedLocales)
            {
                String localizedMemName = localizedMemNameString.toString(locale);
                ROLAPVirtualCalculatedMeasure meas = new ROLAPVirtualCalculatedMeasure(localizedMemName, rolapVirtualLevel, null, null, measure.getROLAPVirtualCalculatedMemberDef());
                meas.setParentMember(measure.getParent());
                meas.setFormatId(measure.getFormatId());
                if (measureParentName != null)
                {
                    String localizedParentName = measureParentName.toString(locale);
                    if (localizedParentName != null)
                    {
                        // The unique name is only re-qualified when the hierarchy has a name in
                        // the same locale; otherwise the copy keeps whatever unique name the
                        // constructor gave it.
                        String uniqueName = UniqueNameGenerator.createUniqueName(localizedParentName, localizedMemName);
                        meas.setUniqueName(uniqueName);
                    }
                }
                if (calculatedMeasuresMap.get(meas.getName()) == null)
                {
                    calculatedMeasuresMap.put(meas);
                }
            }
        }
    }


    /**
     * @see IDimension#getMembersRollup()
     */
    @Override
    public boolean getMembersRollup()
    {
        return getMembersRollup(false);
    }

    /**
     * @see IDimension#getMembersRollup(ICube)
     */
    @Override
    public boolean getMembersRollup(ICube cube)
    {
        return getMembersRollup(false);
    }

    /**
     * @see IDimension#getMembersRollup(ICube, boolean)
     */
    @Override
    public boolean getMembersRollup(ICube cube, boolean allowSecurityOverride)
    {
        return getMembersRollup(allowSecurityOverride);
    }

    private boolean getMembersRollup(boolean allowSecurityOverride)
    {
        // Only a cached FALSE can be present, so a positive answer always falls through to the
        // full check.
        if (canRollUp != null)
        {
            return canRollUp.booleanValue();
        }
        // All non-null sources must roll up; the first refusal returns false at once without
        // caching.
        for (int srcIdx = 0; srcIdx < mSourceDimensions.length; ++srcIdx)
        {
            IROLAPDimension sourceDimension = (IROLAPDimension) mSourceDimensions[srcIdx];
            ICube sourceCube = ((IROLAPVirtualCube) getCube()).getSourceCubes()[srcIdx];
            if (sourceDimension != null)
            {
                // The current cube name is swapped for the source cube's while that source is
                // asked, and restored in finally even if the call throws, so callers keep their
                // context.
                String previousCurrentCubeName = ROLAPContext.getCurrentCubeName();
                ROLAPContext.removeCurrentCubeName(previousCurrentCubeName != null);
                try
                {
                    ROLAPContext.setCurrentCubeName(sourceCube.getName());
                    if (!sourceDimension.getMembersRollup(sourceCube, allowSecurityOverride))
                    {
                        return false;
                    }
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
        }
        // Evaluated only after every source allows roll-up; the result here is cached for later
        // calls.
        if (hasHiddenMembers())
        {
            //A dimension with hidden members cannot be rolled up.
            canRollUp = Boolean.FALSE;
            return canRollUp;
        }
        return true;
    }

    /**
     * Determines if any of the source dimensions have some hidden members.
     *
     * @return true if there source dimensions have some hidden members, false otherwise.
     */
    private boolean hasHiddenMembers()
    {
        //Collect the cube qualified names of the source dimensions, then match the hidden
        //members against them by prefix.
        ArrayList <String> cubeAndDimNames = new ArrayList<String>();
        for (int srcIdx = 0; srcIdx < mSourceDimensions.length; ++srcIdx)
        {
            IDimension sourceDimension = mSourceDimensions[srcIdx];
            if (sourceDimension != null)
            {
                ICube sourceCube = ((IROLAPVirtualCube) getCube()).getSourceCubes()[srcIdx];
                // Names are qualified by the source cube so that a hidden member of another cube's
                // dimension with the same name does not match.
                cubeAndDimNames.add(UniqueNameGenerator.createUniqueName(sourceCube.getName(),sourceDimension.getName()));
            }
        }

        HashSet<String> hiddenMembers = getROLAPVirtualCubeDef().getHiddenMembers();
        for (String hiddenMember : hiddenMembers)
        {
            if (matchesDimension(cubeAndDimNames, hiddenMember))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if a particular hidden member matches a source dimension.  Always false for
     * the measures dimension.
     *
     * @param cubeAndDimNames the cube qualified names of the source dimensions.
     * @param hiddenMember the hidden member's name.
     *
     * @return true if the hidden member belongs to this dimension. false otherwise.
     */
    private boolean matchesDimension(ArrayList <String> cubeAndDimNames, String hiddenMember)
    {
        // Measures never count as hidden members for roll-up, so the measures dimension always
        // passes this check.
        if (!isMeasuresDimension())
        {
            for (String cubeAndDimName : cubeAndDimNames)
            {
                // A plain prefix test: a cube-qualified dimension name that is a prefix of another
                // dimension's name also matches that dimension's hidden members.
                if (hiddenMember.startsWith(cubeAndDimName))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
