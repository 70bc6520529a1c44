/*
 * Decides whether a temporary or reusable DMR cube can be pre-loaded with a single fact-driven
 * tabular query, and which cell-fetching mode follows the pre-load. The public entry
 * useSingleTabularQueryForTemporaryDMRCube first rejects cases based on the MDX node tree, the
 * cube wrapper and the "DMR" provider capability settings. It then runs a chain of private checks
 * over measures, levels, summary functions, measure scope, source tables and value-expression
 * context. In "auto" mode without a bridge, some failed checks are accepted if
 * DMRCubeForPreciseLoading can collect precise load information. Other rejections are logged
 * through LoadDMRCubeSingleV5Query and return through verifyAndReturnFalse, which throws when big
 * levels without restriction were recorded. Results reach the caller through the return value, the
 * preciseLoadInfo list and the one-element rtLoadType array.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.DimensionWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.metadata.wrapper.QueryItemWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRQueryStrategyPreCellLoading;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.ReusableDMRDimension;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Measure;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsProjectedDescendant;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.PrePlanUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.SetOfTables;
import com.norbevia.xqe.util.Governors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Util class for checking whether or not pre-loading a cube is valid.
 */
public class PreLoadDMRCubeUtil {

    /** v5 tabular functions which require full/complete set at projected levels. */
    public static final int[] RELATIVE_FUNCS = {OLAPNodeTypeEnum.MDX_RELATIVEMEMBER, OLAPNodeTypeEnum.MDX_TIMETODATE, OLAPNodeTypeEnum.MDX_COUSIN, OLAPNodeTypeEnum.MDX_SIBLINGS, OLAPNodeTypeEnum.MDX_LASTPERIODS, OLAPNodeTypeEnum.MDX_PARALLELPERIOD, OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD, OLAPNodeTypeEnum.MDX_PERIODSTODATE, OLAPNodeTypeEnum.MDX_FIRSTLASTCHILD};

    /**
     * Prefix passed to LoadDMRCubeSingleV5Query.logSingleLoading together with the query reference
     * and a reason text, so every rejection is logged in the same form.
     */
    private static final String NO_SINGLE_LOADING = " can't use fact driven Loading: ";
    private static final String MSG_VALUE_EXP_CONTEXT = "member restriction changes value expression context.";
    private static final String MSG_SUMMARY_FUNC = "requires all children exist.";  
    private static final String MSG_NO_PRECISE_INFO = "failed to collect precise loading information.";
    private static final String MSG_MEASURE = "measure ";
    /**
     * Default for the "dmrMaximumNumberOfAggregationsInCubeLoadingQuery" capability; it is
     * compared with the product of projected level counts across summary aggregation hierarchies.
     */
    private static final int NUMBER_OF_ROLLUPS_THRESHOLD = 10;
    
    /**
     * Enum of level status according to member unique name restriction. 
     */
    public enum LevelStatus {
        /**
         * No MUN restriction for the level.
         */
        NO_MUN_RESTRICT,
        /**
         * There is a MUN restriction for the level. But it is not projected in the query. 
         */
        MUN_RESTRICT_NOTPROJECTED,
        /**
         * There is a MUN restriction for the level. And it is projected in the query.
         */
        MUN_RESTRICT,
    }

    /**
     * check if there are any projected temporary levels or involved temporary measures
     * 
     * @param modelCube
     *            cube from model
     */
    static public boolean cubeHasTemporaryObjects(ICube modelCube, XMdxLocal mdxLocal) {
        // Returns true as soon as a non-measure hierarchy's lowest non-calculated projected level
        // is a V5DataItemToLevelWrapper, or any involved measure is a V5DataItemToMeasureWrapper;
        // the hierarchies are checked before the measures.
        MDXLevelInfo levelInfo = mdxLocal.getLevelInfoProperty();
        for (IHierarchy infoHierarchy : levelInfo.getHierarchyInfo().getProjectedHierarchies()) {
            IDimension dimension = infoHierarchy.getDimension();
            if (infoHierarchy.getDimension().isMeasuresDimension()) {
                continue;
            }
            // Hierarchies whose dimension wraps a ReusableDMRDimension are never counted as
            // temporary, whatever their lowest level is.
            if (dimension instanceof DimensionWrapper
                    && ((DimensionWrapper) dimension).getWrappedDimension() instanceof ReusableDMRDimension) {
                continue;
            }
            // The lookup may return null or an object that is not an MDXLevelInfo.LevelInfo; both
            // are skipped, and only a LevelInfo is unwrapped to its underlying model level.
            ILevel lowestLevel = levelInfo.getLowestProjectedLevelsSkipCalculation(infoHierarchy);
            if (lowestLevel == null) {
                continue;
            } else if (lowestLevel instanceof MDXLevelInfo.LevelInfo) {
                lowestLevel = ((MDXLevelInfo.LevelInfo) lowestLevel).getLevel();
            } else {
                continue;
            }
            // A projected root level does not make the hierarchy temporary, so it is passed over.
            if (lowestLevel.isRootLevel()) {
                continue;
            }
            if (lowestLevel instanceof V5DataItemToLevelWrapper) {
                return true;
            }
        }
        // Measures are checked only after no hierarchy has matched; one temporary measure is
        // enough to return true.
        List<IMeasure> cubeMeasures = mdxLocal.getMDXQuery().getInvolvedMeasures();
        for (IMeasure m : cubeMeasures) {
            if (m instanceof V5DataItemToMeasureWrapper) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Callers pass whether the cube has custom-value measures. Once such a temporary measure
     * exists, a rejection of fact-driven loading becomes a GEN_NotYetSupported_INTERNAL error
     * rather than a plain false result.
     */
    static private void throwIfFactDrivenCustomValueUnsupported(boolean bThrow){
        if (bThrow){
            throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL,
                    "temporary measure for fact driven customValue is generated, but, fact drievn cube loading can't be done.");
        }
    }

    /**
     * Checks whether the cube can be pre-loaded with a single fact driven tabular query.
     * 
     * @param preciseLoadInfo
     *            receives the precise loading information when it is collected
     * @param rtLoadType
     *            receives the cell fetching type after pre-loading
     */
    @SuppressWarnings("unchecked")
    static public boolean useSingleTabularQueryForTemporaryDMRCube(ICube fmCube, XMdxLocal mdxLocal, boolean usesBridge, List<PreciseCubeLoadInfo> preciseLoadInfo, DMRQueryStrategyPreCellLoading.LoadType[] rtLoadType) {
        
        // A relational crosstab parent rules out pre-loading before any other check runs.
        if (mdxLocal.getParent().getType() == XNodeTypeEnum.XRELATIONALCROSSTAB) {
            return false;
        }
        // Only a CubeWrapper can be examined, and a wrapper that already has a tab-stream wrapper
        // is also rejected.
        if (fmCube instanceof CubeWrapper == false) {
            return false;
        }
        CubeWrapper modelCube = (CubeWrapper) fmCube;
        if (modelCube.getTabStreamWrapper() != null){
            return false;
        }
        
        MDXQuery q = mdxLocal.getMDXQuery();
        
        // Without an MDX query nothing can be analysed, so the answer is false.
        if (q == null) {
            return false;
        }
        // do not use pre-load cube if detail filter is there and null suppression is not in query.
        if (!q.getSuppressNullsProviderDefault()){
            CubeWrapper cubeWrapper = modelCube;
            if (cubeWrapper.getDetailFilters().size()>0){
                return false;
            }
        }
        // don't use cube loading with single query if the dataset projects measures and an edge keeps empty cells.
        IXQEQueryNode dataSetNode = mdxLocal.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        // This test runs only when a DATASET ancestor exists. A dataset that projects measures
        // needs every edge to carry the non-empty property, and a single edge that keeps empty
        // cells rejects the load.
        if (dataSetNode != null) {
            RSAPIDataset dataset = (RSAPIDataset) dataSetNode;
            if (dataset.projectsMeasures()) {
                MDXEdge[] edges = q.getEdges();
                for (MDXEdge edge: edges){
                    if (edge.getMDXNonEmptyProperty() == false){
                        return false;
                    }
                }
            }
        }
        
        // Queries whose V5 name ends in "MultiDimensionalSubquery" are rejected.
        String nm = q.getV5NameProperty();
        if (nm != null && nm.endsWith("MultiDimensionalSubquery")){  //$NON-NLS-1$
            return false;
        }
        // The next three cases return true before any capability is read: a dummy data source, a
        // V5 query set source that is not a multidimensional subquery, or a single involved
        // measure named "TBDummyMeasureName". On these paths rtLoadType[0] keeps whatever value
        // the caller put in it.
        if (modelCube.getModelDataSource().isDummy()){
            return true;
        }
        
        V5QuerySet srcQuerySet = modelCube.getV5QuerySetForV5Source();
        if (srcQuerySet != null && srcQuerySet.isMultidimensionalSubquery() == false){
            return true;
        }
        
        List<IMeasure> cubeMeasures = mdxLocal.getMDXQuery().getInvolvedMeasures();
        if (cubeMeasures.size() == 1 && cubeMeasures.get(0).getName().equals("TBDummyMeasureName")){  //$NON-NLS-1$
            return true;
        }
        
        // Capability settings are read from the "DMR" provider entry, which
        // getOrAddProviderCapabilities creates if it is absent.
        IDataSourceCapabilities providerCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities(
            "DMR"); //$NON-NLS-1$
        
        // if null suppression is not on, do not use fact driven cube loading
        
        if (!providerCapabilities.isSupported("v5.suppress.queryhint.ignore")) {  //$NON-NLS-1$
            // The Suppress.NONE governor check applies only when the provider does not support the
            // "v5.suppress.queryhint.ignore" capability.
            Governors gv = modelCube.getGovernors();
            if (gv.getSuppress() == Governors.Suppress.NONE) {
                LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, "Null Suppression is off."); //$NON-NLS-1$
                return false;
            }
        }
        
        // The setting defaults to "true". "false" disables single loading, "auto" turns on precise
        // loading further down, and any other value acts like "true".
        String singleLoadingSetting = providerCapabilities.getStringValue("enablePreLoadCubeWithSingleSubQuery", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        String preloadType = providerCapabilities.getStringValue("CellFetchingAfterPreloading", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // The load type is written before the "false" check, so rtLoadType[0] is set even when the
        // call returns false. Any value other than "overload" or "noload", including the empty
        // default, gives PRECISELOAD.
        if ( preloadType.equalsIgnoreCase("overload") ) {
            rtLoadType[0] = DMRQueryStrategyPreCellLoading.LoadType.OVERLOAD;
        } else if ( preloadType.equalsIgnoreCase("noload") ){
            rtLoadType[0] = DMRQueryStrategyPreCellLoading.LoadType.NOLOAD;
        } else {
            rtLoadType[0] = DMRQueryStrategyPreCellLoading.LoadType.PRECISELOAD;
        }
        if ("false".equalsIgnoreCase(singleLoadingSetting)){  //$NON-NLS-1$
            LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, "explicitly turned off."); //$NON-NLS-1$
            return false;
        }
        
        // don't use fact driven cube loading if the query contains some of the stuffs:
        if (providerCapabilities.isSupported("pushdownFilterToRelational")) {  //$NON-NLS-1$
             return false;
        }
        if (providerCapabilities.isSupported("pushdownHeadTailToRelational")) {  //$NON-NLS-1$
            return false;
        }
        if (providerCapabilities.isSupported("pushdownTopBottomCountToRelational")) {  //$NON-NLS-1$
            return false;
        }
        if (providerCapabilities.isSupported("pushdownTopPercentSumToRelational")) {  //$NON-NLS-1$
            return false;
        }
        // When this list is not empty, every rejection from here on throws through
        // throwIfFactDrivenCustomValueUnsupported instead of returning false.
        List<IMeasure> measuresCustomValue = modelCube.getMeasuresForCustomValues();
        // don't use fact driven cube loading if query contains...
        if (!mdxLocal.getMDXQuery().getDescendantsOfCategories(RELATIVE_FUNCS, true, true, true, true, true).isEmpty()){
               LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, "relative set/member function."); //$NON-NLS-1$            
               throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
               return false;
           }
        // A custom set or custom value node rejects the load unless the provider supports
        // "enablePreLoadCubeDuringPushdown".
        if (!providerCapabilities.isSupported("enablePreLoadCubeDuringPushdown") &&  //$NON-NLS-1$
                !mdxLocal.getMDXQuery().getDescendantsOfCategories(new int[] { OLAPNodeTypeEnum.MDX_CUSTOM_SET, OLAPNodeTypeEnum.MDX_CUSTOM_VALUE }, true, true, true,
                        true, true).isEmpty()) {
            LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, "The query contains CustomSet pushdown and enablePreLoadCubeDuringPushdown is not supported."); //$NON-NLS-1$
            throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
            return false;
        }
        // CustomSet pushdown is not supported when the enablePushdownLevelOOM governor is set.
        Governors gv = modelCube.getGovernors();
        // A positive enablePushdownLevelOOM governor makes any custom set node reject the load,
        // even where the previous capability allowed it.
        if (gv != null && gv.getEnablePushdownLevelOOM() > 0.0) {
            if (!mdxLocal.getMDXQuery().getDescendantsOfCategories(new int[] { OLAPNodeTypeEnum.MDX_CUSTOM_SET }, true, true, true, true,
                    true).isEmpty()) {
                LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, "The query contains CustomSet pushdown."); //$NON-NLS-1$
                throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                return false;
            }
        }
        // This is computed once. It lets a cube with temporary objects avoid the cube-reuse
        // rejection and the three structural checks further down.
        boolean cubehasTempObjects = cubeHasTemporaryObjects(modelCube, mdxLocal);

        // determine whether or not DMR DAP cube reuse is enabled
        if (!cubehasTempObjects && mdxLocal.isDMR() && mdxLocal.isDMRCubeReuseEnabled() && usesBridge == false) {
            // With no temporary objects, no bridge, and DMR cube reuse enabled, the existing cube
            // is reused rather than loaded by a fact-driven query.
            LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, "cube is reused."); //$NON-NLS-1$
            throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
            return false;
        }
        
        // factDrivenpreciseLoading becomes true only in "auto" mode without a bridge. bigLevels is
        // filled only in that mode and only when oomLimit is positive.
        boolean factDrivenpreciseLoading = false;
        boolean bHasUnprojectedMUN = false;
        HashMap<ILevel, LevelStatus> bigLevels = new HashMap<ILevel, LevelStatus>();
        double oomLimit = 0;
        // When the cube has a topN, oomLimit stays 0, which turns off both the recording of big
        // levels and the exception in verifyAndReturnFalse.
        String topN = modelCube.getTopN();
      
        //only try the expensive MUN test for OOM when we don't have a topN.
        if (topN == null) {
            oomLimit = providerCapabilities.getDoubleValue(
                "ThrowNoFactDrivenLoadingForLevelOOMLargerThan", 0.0); //$NON-NLS-1$
        }
        
        // In "auto" mode with no bridge, the MUN and big-level scan records levels whose order of
        // magnitude reaches oomLimit, and reports whether some level has an unprojected member
        // restriction.
        if ("auto".equalsIgnoreCase(singleLoadingSetting)
                && usesBridge == false) {
            // from this point on, we will try to pre-compute approximate precise load info on temp/reuse dmr cube if applicable
            factDrivenpreciseLoading = true;
            // specialized MUN restrctiction check:
            // if there is MUN restriction on level but the level is not projected,
            // it is not safe to load it with fact driven cube loading.
            bHasUnprojectedMUN = checkUnProjectedMUNandGetBigLevels(modelCube, mdxLocal, oomLimit,
                bigLevels);
        }
        
        // When this capability is set and precise loading is on, the aggregate-rule check is
        // relaxed and the projected-level failure can be forgiven.
        boolean bContextDependentAggrRule =  providerCapabilities.getBooleanValue("contextDependentIgnoreNullsAggregateRule", false); //$NON-NLS-1$

        // don't use fact driven query for top/bottom functions over real DMR hierarchies:
        IXQEQueryNode[] funcs = mdxLocal.getMDXQuery().getDescendantsOfType(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION, false);

        // A top/bottom function counts against the load only when useRealDMRHierarchyInSet finds
        // no temporary lowest level in its set; from here on, rejections may throw
        // EXE_DMRBigLevelNoRestriction through verifyAndReturnFalse.
        for (IXQEQueryNode aTopBottomFunction : funcs) {
            if (useRealDMRHierarchyInSet((AbstractMDXNode) aTopBottomFunction)) {
                LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, "top/bottom functions."); //$NON-NLS-1$
                throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                return verifyAndReturnFalse(oomLimit, bigLevels);
            }
        }
       
        // These three structural checks apply only to cubes without temporary projected levels or
        // measures.
        if (!cubehasTempObjects) {
            // don't support the case that there are multiple detail filters on measure dimension but measures are from
            // different dimension:
            if (!checkMeasureDimensionEmbeddedFilter(q, modelCube)){
                LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, "measures from different measure dimensions with embedded filter."); //$NON-NLS-1$
                throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                return verifyAndReturnFalse(oomLimit, bigLevels);
            }
            // if there are multiple tuples in constant set expression, it is not safe to load with fact driven cube.
            if (!checkConstantTuple(q, modelCube)){
                LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, "constant tuple."); //$NON-NLS-1$
                throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                return verifyAndReturnFalse(oomLimit, bigLevels);
            }
            if (!checkProjectedMeasure(q)){
                LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, "no projected measure."); //$NON-NLS-1$
                throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                return verifyAndReturnFalse(oomLimit, bigLevels);
            }
        }

        // checkProjectedLevel sorts lowest projected levels into real and temporary lists for the
        // scope checks below. extraFalg starts true and becomes false when the failure comes from
        // a complete-tuple tag level or a level of an unrecognised wrapper type.
        ArrayList<ILevel> tempLevels = new ArrayList<ILevel> ();
        ArrayList<ILevel> realLevels = new ArrayList<ILevel> ();
        boolean[] extraFalg = {true};
        if (!checkProjectedLevel(tempLevels, mdxLocal, realLevels, extraFalg)){
            // A failed level check is forgiven only when extraFalg is still true (no projected
            // non-root level), precise loading and the context-dependent capability are both on,
            // and a real measure has aggregate rules.
            if (!contextDependentMeasureAggrRule(extraFalg[0], factDrivenpreciseLoading, bContextDependentAggrRule, cubeMeasures)){
                LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, "no projected level or complete tuple."); //$NON-NLS-1$
                throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                return verifyAndReturnFalse(oomLimit, bigLevels);
            }
        }
        // A load with neither involved measures nor custom-value measures has nothing to fetch, so
        // it is rejected.
        if (cubeMeasures.isEmpty() && measuresCustomValue.isEmpty()){
            LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, "no measure."); //$NON-NLS-1$
            throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
            return verifyAndReturnFalse(oomLimit, bigLevels);
        }
        StringBuilder rtMsg = new StringBuilder();

        // The aggregate-rule part of this check is skipped when precise loading and the
        // context-dependent capability are both on; the temporary-level and reusability tests
        // still apply.
        if (!checkMeasureAggrRule(modelCube, tempLevels, cubeMeasures, realLevels, rtMsg,
                factDrivenpreciseLoading && bContextDependentAggrRule)){
            LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, rtMsg.toString());
            throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
            return verifyAndReturnFalse(oomLimit, bigLevels);
        }

        // A summary-style function over a real DMR hierarchy that needs all children to exist
        // rejects the load; the list of such functions is built inside checkSummaryFunction.
        if (!checkSummaryFunction(mdxLocal, usesBridge)){
            LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, MSG_SUMMARY_FUNC);
            throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
            return verifyAndReturnFalse(oomLimit, bigLevels);
        }

        // if there is context dependent measure(cop of department), 
        // it is safe to run cube loading query at projected level only.
        if ((factDrivenpreciseLoading && bContextDependentAggrRule) 
                || checkEmbeddedFilterInRegularDimension(modelCube)){
            // specialized MUN restrctiction check: 
            //     if there is MUN restriction on level but the level is not projected,
            //         it is not safe to load it with fact driven cube loading.
            if (bHasUnprojectedMUN){
                // With an unprojected MUN restriction, the scope, table, context and roll-up
                // checks are skipped; the load is accepted only if precise load information can be
                // collected.
                DMRCubeForPreciseLoading.collectInformationForPreciseCubeLoading(mdxLocal, preciseLoadInfo);
                if (preciseLoadInfo.isEmpty()){
                    LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, MSG_NO_PRECISE_INFO);
                    throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                    return verifyAndReturnFalse(oomLimit, bigLevels);
                }
                return true;
            }

            // Each of the following checks uses the same fallback. In precise mode, a failure is
            // accepted when DMRCubeForPreciseLoading fills preciseLoadInfo, and an empty list
            // rejects the load; otherwise the failure is logged with rtMsg and rejected.
            rtMsg = new StringBuilder();
            // Scope is compared only for real, non-custom-value measures against the real
            // projected levels collected by checkProjectedLevel.
            if (!checkMeasureScope(modelCube, tempLevels, cubeMeasures, realLevels, rtMsg)){
                if (factDrivenpreciseLoading){
                    DMRCubeForPreciseLoading.collectInformationForPreciseCubeLoading(mdxLocal, preciseLoadInfo);
                    if (preciseLoadInfo.isEmpty()){
                        LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, MSG_NO_PRECISE_INFO);
                        throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                        return verifyAndReturnFalse(oomLimit, bigLevels);
                    }
                    return true;
                }
                LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, rtMsg.toString());
                throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                return verifyAndReturnFalse(oomLimit, bigLevels);
            }
            rtMsg = new StringBuilder();
            // All real measures must resolve to one set of tables, and any temporary measures must
            // use that same set.
            if (!checkMeasureDiffTable(modelCube, cubeMeasures, rtMsg)){
                if (factDrivenpreciseLoading){
                    DMRCubeForPreciseLoading.collectInformationForPreciseCubeLoading(mdxLocal, preciseLoadInfo);
                    if (preciseLoadInfo.isEmpty()){
                        LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, MSG_NO_PRECISE_INFO);
                        throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                        return verifyAndReturnFalse(oomLimit, bigLevels);
                    }
                    return true;    
                }
                LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, rtMsg.toString());
                throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                return verifyAndReturnFalse(oomLimit, bigLevels);
            }

            // at this moment, it is possible to catch such case: restriction on measure and tuple of t.X,Y is complete.
            if (!checkValueExpressionNotChangeContext(mdxLocal)){
                // A member restriction that changes a measure's value-expression context is
                // tolerated only in precise mode.
                if (factDrivenpreciseLoading){
                    DMRCubeForPreciseLoading.collectInformationForPreciseCubeLoading(mdxLocal, preciseLoadInfo);
                    if (preciseLoadInfo.isEmpty()){
                        LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, MSG_NO_PRECISE_INFO);
                        throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                        return verifyAndReturnFalse(oomLimit, bigLevels);
                    }
                    return true;
                }
                LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, MSG_VALUE_EXP_CONTEXT);
                throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                return verifyAndReturnFalse(oomLimit, bigLevels);
            }

            // limit the number of combinations of aggregation functions:
            Map<IXQEQueryNode, MDXLevelInfo> aggregationLevelInfo = mdxLocal.getMDXQuery()
                    .getReportSummaryAggregationLevelInfo();
            // Taking a union of the different levels to determine the totalNumberOfAggregations
            MDXLevelInfo aggregationLevels = new MDXLevelInfo();
            // Level info from all report summary aggregations is merged, so each hierarchy appears
            // once with the union of its projected levels.
            for (MDXLevelInfo levels : aggregationLevelInfo.values()) {
                aggregationLevels.unionProjectedHierarchies(levels);
            }

            // Roll-up combinations are the product of projected level counts per hierarchy. For
            // example, hierarchies with 3 and 4 projected levels give 12, which exceeds the
            // default limit of 10 when no bridge is used.
            int totalNumberOfAggregations = 1;
            for (IHierarchy hier : aggregationLevels.getHierarchyInfo().getProjectedHierarchies()) {
                totalNumberOfAggregations *= aggregationLevels.getNumProjectedLevels(hier);
            }
            int maxNumberOfAggregations = providerCapabilities.getIntegerValue(
                "dmrMaximumNumberOfAggregationsInCubeLoadingQuery", //$NON-NLS-1$
                NUMBER_OF_ROLLUPS_THRESHOLD);
            if (totalNumberOfAggregations > maxNumberOfAggregations && usesBridge == false) {
                if (factDrivenpreciseLoading == true){
                    DMRCubeForPreciseLoading.collectInformationForPreciseCubeLoading(mdxLocal, preciseLoadInfo);
                    if (preciseLoadInfo.isEmpty()){
                        LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, MSG_NO_PRECISE_INFO);
                        throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                        return verifyAndReturnFalse(oomLimit, bigLevels);
                    }
                    return true;
                }
                LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, "too many window aggregate functions for roll-ups."); //$NON-NLS-1$
                throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                return verifyAndReturnFalse(oomLimit, bigLevels);
            }
        }
        else{
            // This branch runs when precise loading with context-dependent rules is off and
            // checkEmbeddedFilterInRegularDimension found a detail filter on a regular dimension.
            LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, MSG_SUMMARY_FUNC);
            throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
            return verifyAndReturnFalse(oomLimit, bigLevels);
        }

        // Even after every check passes, precise mode still requires non-empty precise load
        // information before returning true.
        if (factDrivenpreciseLoading){
            DMRCubeForPreciseLoading.collectInformationForPreciseCubeLoading(mdxLocal, preciseLoadInfo);
            if (preciseLoadInfo.isEmpty()){
                LoadDMRCubeSingleV5Query.logSingleLoading(q.getRefQueryProperty(), NO_SINGLE_LOADING, MSG_NO_PRECISE_INFO);
                throwIfFactDrivenCustomValueUnsupported(!measuresCustomValue.isEmpty());
                return verifyAndReturnFalse(oomLimit, bigLevels);
            }
        }

        return true;
    }
    
    /**
     * Returns true only when all three flags are set and at least one MeasureWrapper has one or
     * more aggregate rules; the caller uses it to forgive a failed projected-level check.
     */
    static private boolean contextDependentMeasureAggrRule(boolean status, boolean factDriven,
            boolean arrgRuleSetting, List<IMeasure> cubeMeasures) {
        if (status && factDriven && arrgRuleSetting) {
            for (IMeasure m : cubeMeasures) {
                if (m instanceof MeasureWrapper) {
                    //context dependent measure must be real measure
                    if (m.getAggregateRules().length > 0){
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
      * returns false if there is any embedded filter in regular dimension -- filter based on attribute of a regular dimension.
      */
    public static boolean checkEmbeddedFilterInRegularDimension(CubeWrapper modelCube) {
        // Returns false at the first detail filter that sits on a non-measure model dimension and
        // is either unowned or owned by that same dimension. Filters owned by some other object,
        // or on the measures dimension, do not count.
        for (CogMDXDetailFilter filter : modelCube.getDetailFilters()) {
            IDimension dimension = filter.getDimensionFromModel();
            if (dimension != null && dimension.isMeasuresDimension() == false) {
                IMetadata filterOwner = filter.getFilterOwner();
                if (filterOwner == null || dimension == filterOwner) {
                    // possible for regular dimension
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * if there is filter on dimension.
     */
    public static boolean dimensionHasEmbeddedFilter(CubeWrapper modelCube, IDimension dim) {
        //measure dimension is not wanted.
        if (dim.isMeasuresDimension()) {
            return false;
        }
        // Uses the same filter test as checkEmbeddedFilterInRegularDimension, then matches the
        // filter's dimension to dim.
        for (CogMDXDetailFilter filter : modelCube.getDetailFilters()) {
            IDimension dimension = filter.getDimensionFromModel();
            if (dimension != null && dimension.isMeasuresDimension() == false) {
                IMetadata filterOwner = filter.getFilterOwner();
                if (filterOwner == null || dimension == filterOwner) {
                    // Dimensions are matched by V5 unique name rather than by identity, so
                    // distinct wrapper objects for one dimension still match.
                    if ( dimension.getV5UniqueName().equals(dim.getV5UniqueName())){
                        return true;
                    }
                }
            }
        }
        return false; 
    }
    
    private static boolean checkValueExpressionNotChangeContext(XMdxLocal mdxLocal) {
        // Hierarchies that carry a projected restriction member; a measure's value context must
        // keep each of them as it is.
        Set<IHierarchy> hierWithRestriction = new HashSet<IHierarchy>();
        for ( BaseMember aRestrictionMember : mdxLocal.getMDXQuery().getOptimizationInfo().getProjectedMembers()) {
            hierWithRestriction.add(aRestrictionMember.getHierarchy());
        }

        // Base members are collected with getDescendantsOfType(…, false), and each one is tested
        // by the two rules below.
        IXQEQueryNode[] members = mdxLocal.getMDXQuery().getDescendantsOfType(OLAPNodeTypeEnum.MDX_BASE_MEMBER, false);
        for (IXQEQueryNode mem: members){
            BaseMember member = (BaseMember)mem;

            // For a measure with a non-empty value context, every restricted hierarchy must be
            // projected in that context and must not be taken to a non-calculated root level;
            // either case means the restriction no longer applies to the measure's value.
            if( member.isMeasure() ) {
                MDXLevelInfo measureContext = member.getValueContextLevelInfo();
                if( !measureContext.isEmpty()) {
                    Iterator<IHierarchy> iter = hierWithRestriction.iterator();
                    while( iter.hasNext()) {
                        IHierarchy hier = iter.next();
                        if( measureContext.getHierarchyInfo().projectsHierarchy(hier)){
                            List<ILevel> contextLevels = measureContext.getProjectedLevels(hier);
                            for (ILevel aContextLevel : contextLevels) {
                                if (aContextLevel.isRootLevel() && aContextLevel instanceof MDXLevelInfo.LevelInfo
                                    && ((MDXLevelInfo.LevelInfo) aContextLevel).isFromCalculation() == false) {
                                    return false;
                                }
                            }
                        } else {
                            // A restricted hierarchy missing from the measure's context also
                            // changes the context.
                            return false;
                        }
                    }
                }
            }

            // test of case such as round(AVERAGE([reg_sales].[fiscal year].[Total Years], [Measures].[reg_sales Base Price]),2) < -10000
            if (!member.isMeasure() && member.getLevel().isRootLevel() && member.getParent().getType() == OLAPNodeTypeEnum.MDX_TUPLE
                    && member.getParent().getNumberChildren() == 1 && ((AbstractMDXNode)member.getParent()).isValueExpressionOperand()){
                
                // A lone root member in a tuple used as a value-expression operand widens its
                // hierarchy to all members, which conflicts with any restriction member on the
                // same hierarchy.
                for ( BaseMember aRestrictionMember : mdxLocal.getMDXQuery().getOptimizationInfo().getProjectedMembers()) {
                    if (aRestrictionMember.getHierarchy().equals(member.getHierarchy())){
                        return false;
                    }
                }
            }
        }
        return true;
    }


    // if there is summary functions, see whether they are parts of
    // - IIF
    // - Function to get string, Boolean... etc
    // - all summary function, then, it is maybe fine
    // - Filter with Head/Tail...
    // - others.
    private static boolean checkSummaryFunction(XMdxLocal mdxLocal, boolean usesBridge) {
        // Counts with head suppression, head/tail functions with head suppression, and functions
        // whose set has a temporary lowest level are all skipped before any deeper check.
        int[] countTypes = new int[] { OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, OLAPNodeTypeEnum.MDX_COUNT, OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION };
        IXQEQueryNode[] countFunctions = mdxLocal.getMDXQuery().getDescendantsOfTypes(countTypes, false);
        for (IXQEQueryNode aCountFunction : countFunctions) {
            if (aCountFunction.getType() == OLAPNodeTypeEnum.MDX_COUNT && ((MDXCount) aCountFunction).getHeadSuppression()) {
                continue;
            }
            if (aCountFunction.getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION && ((MDXHeadTailFunction) aCountFunction).getHeadSuppression()) {
                continue;
            }
            
            if (!useRealDMRHierarchyInSet((AbstractMDXNode) aCountFunction)) {
                continue;
            }
            int funcType = aCountFunction.getType();
            boolean bMoreCheck = false;
            // A deeper check is needed when a bridge is used, for a head/tail function without
            // suppression, for a count that includes empty members, or for a summary or count
            // whose second child is a numeric, string or datetime constant.
            if ( usesBridge == true ) {
            	bMoreCheck = true;
            }
            else if (funcType == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION || funcType == OLAPNodeTypeEnum.MDX_COUNT) {
                if (funcType == OLAPNodeTypeEnum.MDX_COUNT) {
                    MDXCount cnt = (MDXCount) aCountFunction;
                    
                    bMoreCheck = cnt.includeEmpty();
                }
                if (bMoreCheck == false && aCountFunction.getNumberChildren() > 1) {
                    IXQEQueryNode second = aCountFunction.getChild(1);
                    
                    int tp = second.getType();
                    if (tp == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT || tp == OLAPNodeTypeEnum.MDX_STRING_CONSTANT || tp == OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT)
                    {
                        bMoreCheck = true;
                    }
                }
            }
            else {
                bMoreCheck = true;
            }

            if (bMoreCheck == true) {
                List<IXQEQueryNode> projectedMembersFuncs = new ArrayList<IXQEQueryNode>();
                // The set argument is child 0. The search finds projected MEMBERS, CHILDREN or
                // DESCENDANTS calls in it, because those need complete member lists that a
                // fact-driven load may not provide.
                AbstractMDXNode set = (AbstractMDXNode) aCountFunction.getChild(0);
                IsProjectedDescendant isProjMembersFunc = new IsProjectedDescendant(set);
                isProjMembersFunc.setNodeTypes(new int[] { OLAPNodeTypeEnum.MDX_MEMBERS, OLAPNodeTypeEnum.MDX_CHILDREN, OLAPNodeTypeEnum.MDX_DESCENDANTS });
                set.getDescendantsForCondition(projectedMembersFuncs, isProjMembersFunc, true);
                if (projectedMembersFuncs.size() > 0) {
                    // With a bridge, any such projected member function rejects the load at once.
                    if ( usesBridge == true ){
                    	return false;
                    }
                    int[] memberTypes = new int[] { OLAPNodeTypeEnum.MDX_BASE_MEMBER, OLAPNodeTypeEnum.MDX_DEFAULTMEMBER };
                    for (IXQEQueryNode membersFunc : projectedMembersFuncs) {
                        boolean bFilterredByMeasure = false;
                        // Each member function is accepted only if its nearest FILTER or summary
                        // ancestor has a second child that references a measure member; a missing
                        // ancestor, a missing second child or no measure reference returns false.
                        IXQEQueryNode filterExpr = membersFunc.getAncestorOfTypes(new int[] { OLAPNodeTypeEnum.MDX_FILTER, OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION });
                        if (filterExpr != null && filterExpr.getNumberChildren() > 1) {
                            List<AbstractMDXNode> mbrs = ((AbstractMDXNode) filterExpr.getChild(1)).getDescendantsOfTypes(
                                memberTypes, true, true, true, false, true);
                            for (AbstractMDXNode aMember : mbrs) {
                                // Only the first projected hierarchy of each referenced member
                                // decides whether it belongs to the measures dimension.
                                if (aMember.getHierarchyInfo().getProjectedHierarchy(0).getDimension()
                                        .isMeasuresDimension()) {
                                    bFilterredByMeasure = true;
                                    break;
                                }
                            }
                            if (bFilterredByMeasure) {
                                continue;
                            }
                            return false;
                        }
                        else {
                            return false;
                        }
                    }
                }
            }

        }
        return true;
    }

    // with an embedded filter on the measure dimension, all involved measures must come from the same measure dimension.
    private static boolean checkMeasureDimensionEmbeddedFilter(MDXQuery q, CubeWrapper modelCube) {
        // With zero or one involved measure there is nothing to compare, so the check passes.
        List<IMeasure> involvedMeasures = q.getInvolvedMeasures();
        if (involvedMeasures.size() <= 1){
            return true;
        }
        boolean hasMultipleMeasuresWithModelFilter = false; 
        // Only model filters on the measures dimension make the same-dimension rule apply.
        for (CogMDXDetailFilter astDetailFilter : modelCube.getDetailFilters()) {
            // hierarchy based filter(setf4) is not modelfilter.
            if (!astDetailFilter.isModelFilter()){
                continue;
            }
            IDimension dimension = astDetailFilter.getDimensionFromModel();
            if (dimension != null && dimension.isMeasuresDimension()) {
                hasMultipleMeasuresWithModelFilter = true;
                break;
            }
        }
        if (hasMultipleMeasuresWithModelFilter == false){
            return true;
        }

        IDimension measureDimension = null;
        for (IMeasure measure : involvedMeasures) {
            if (!(measure instanceof MeasureWrapper)) {
                continue;
            }
            // A measure's dimension is replaced by its target dimension when that target is of
            // type DIMENSION, so measures reached through the same target compare as equal.
            IDimension aMeasureDimension = ((MeasureWrapper) measure).getWrapped().getDimension();
            IDimension targetDim = MetadataUtil.getTargetDim(aMeasureDimension);
            if (targetDim != aMeasureDimension) {
                if (targetDim.getObjectType() == MetadataType.DIMENSION) {
                    aMeasureDimension = targetDim;
                }
            }
            // The first MeasureWrapper sets the reference dimension, and any later one with a
            // different dimension fails; other measure types are ignored.
            if (measureDimension == null) {
                measureDimension = aMeasureDimension;
            }
            else {
                if (!aMeasureDimension.equals(measureDimension)) {
                    return false;
                }
            }
        }
        return true;
    }

    // if there are more than one tuple in constant expression, then, no.
    static private boolean checkConstantTuple(MDXQuery q, CubeWrapper modelCube) {
        // Collects every hierarchy of the cube's non-measure dimensions, except those whose
        // "isManual" property parses as true, as the set a constant tuple would have to cover.
        MDXHierInfo cubeHierInfo = new MDXHierInfo();
        for (IDimension dimension: modelCube.getDimensions()){
            if (dimension.isMeasuresDimension() ){
                continue;
            }
            String isManualProp = (String)dimension.getProperty("isManual"); //$NON-NLS-1$
            if (isManualProp != null && Boolean.parseBoolean(isManualProp)){
                //manually played/propagate is totally ignored in metadata, so skip them.
                continue;
            }
            for (IHierarchy hierarchy: dimension.getHierarchies()){
                cubeHierInfo.appendProjectedHierarchy(hierarchy);
            }
        }

        // - constant tuple(not valid?)
        IXQEQueryNode[] exprs = q.getDescendantsOfTypes(new int[] { OLAPNodeTypeEnum.MDX_TUPLE, OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION },
                false);
        // A single constant tuple or calculated member definition anywhere in the query rejects
        // the load.
        for (IXQEQueryNode expr : exprs) {
            if (isConstantValue(expr, cubeHierInfo)){
                return false;
            }
        }
        
        return true;
    }

    // make sure there is at least one projected measure.
    static private boolean checkProjectedMeasure(MDXQuery q) {
        // Projected base members, default members and calculated member references are gathered
        // from all edges and from the dimension line into one list.
        boolean hasProjectedMeasure = false;
        List<IXQEQueryNode> projectedMeasures = new ArrayList<IXQEQueryNode>();
        int[] nodeTypes = { OLAPNodeTypeEnum.MDX_BASE_MEMBER, OLAPNodeTypeEnum.MDX_DEFAULTMEMBER, OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
        for (MDXEdge edge : q.getEdges()) {
            IsProjectedDescendant isProjMeasure = new IsProjectedDescendant(edge);
            isProjMeasure.setNodeTypes(nodeTypes);
            edge.getDescendantsForCondition(projectedMeasures, isProjMeasure, true);
        }
        AbstractMDXNode dimensionLine = q.getDimensionLine();
        if (dimensionLine != null) {
            IsProjectedDescendant isProjMeasure = new IsProjectedDescendant(dimensionLine);
            isProjMeasure.setNodeTypes(nodeTypes);
            dimensionLine.getDescendantsForCondition(projectedMeasures, isProjMeasure, true);
        }
        for (IXQEQueryNode aMeasure : projectedMeasures) {
            // Calculated member references that are filler tags are ignored. A measures-dimension
            // reference counts if it is a fact-driven custom value, or if its definition
            // references a member of the measures dimension.
            if (aMeasure.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
                MDXCalculatedMemberReference calc = (MDXCalculatedMemberReference) aMeasure;
                if (calc.isFillerTag()) {
                    continue;
                }
                if (calc.getHierarchy().getDimension().isMeasuresDimension()) {
                    MDXCalculatedMemberDefinition calcDef = calc.getDefinition();
                    if (!isFactDrivenMDXCustomValue(calcDef.getChild(0))){
                        List<AbstractMDXNode> memberRefs = calcDef.getDescendantsOfCategories(new int[] {
                                OLAPNodeTypeEnum.MDX_BASE_MEMBER, OLAPNodeTypeEnum.MDX_DEFAULTMEMBER }, true, true, true, true, false);
                        for (AbstractMDXNode aMemberRef : memberRefs) {
                            if (((AbstractMDXMember) aMemberRef).getHierarchy().getDimension().isMeasuresDimension()) {
                                hasProjectedMeasure = true;
                                break;
                            }
                        }
                    }
                    else{
                        //now, fact driven custom value is always in measure dimension.
                        hasProjectedMeasure = true;
                    }
                }
            } else if (((AbstractMDXMember) aMeasure).getHierarchy().getDimension().isMeasuresDimension()) {
                // A plain or default member counts when its hierarchy belongs to the measures
                // dimension.
                hasProjectedMeasure = true;
            }
            // The search stops at the first projected measure found.
            if (hasProjectedMeasure) {
                break;
            }
        }
        
        return hasProjectedMeasure;
    }
    
    
    // either, there is temp level.
    // or, at some hierarchy, there is complete set.
    static private boolean checkProjectedLevel(ArrayList<ILevel> tempLevels, XMdxLocal mdxLocal, ArrayList<ILevel> realLevels, boolean[] extraFalg) {
        // Succeeds when at least one non-measure hierarchy has a non-root lowest projected level
        // of a known wrapper type; it fills realLevels and tempLevels along the way.
        MDXLevelInfo levelInfo = mdxLocal.getLevelInfoProperty();
        boolean bHasProjectedLevel = false;
        for (IHierarchy infoHierarchy : levelInfo.getHierarchyInfo().getProjectedHierarchies()) {
            if ( infoHierarchy.getDimension().isMeasuresDimension()){
                continue;
            }
            ILevel lowestLevel = levelInfo.getLowestProjectedLevelsSkipCalculation(infoHierarchy);
            if (lowestLevel == null){
                continue;
            }
            else if  (lowestLevel instanceof MDXLevelInfo.LevelInfo){
                lowestLevel = ((MDXLevelInfo.LevelInfo) lowestLevel).getLevel();
            }
            else{
                continue;
            }
            
            // A complete-tuple tag level ends the whole check at once with extraFalg false, even
            // if other hierarchies have usable levels.
            if ( lowestLevel.getName() == "tagLevelForCompleteTuple"){
                extraFalg[0] = false;
                return false;
            }
            
            if (lowestLevel.isRootLevel()){
                continue;
            }
            bHasProjectedLevel = true;
            // need to cache those levels, later, for scope and visibility checking.
            if (lowestLevel instanceof LevelWrapper){
                realLevels.add(lowestLevel);                
            }
            else if (lowestLevel instanceof V5DataItemToLevelWrapper){
                tempLevels.add(lowestLevel);
            }
            else{
                extraFalg[0] = false;
                return false;
            }
        }
        // When every hierarchy was skipped or at its root, the result is false and extraFalg is
        // still true, which lets the caller try the context-dependent exception.
        if (bHasProjectedLevel == false){
            return false;
        }
        
        return true;
    }

    /**
     * Only MeasureWrapper measures are tested, and the first failure appends its reason to rtMsg
     * for the caller's log. Any temporary level fails the first real measure, since real measures
     * have no scope to temporary levels.
     */
    static private boolean checkMeasureAggrRule(CubeWrapper modelCube, ArrayList<ILevel> tempLevels, List<IMeasure> cubeMeasures, ArrayList<ILevel> realLevels, StringBuilder rtMsg, boolean bIgnoreAggrRule) {
        for (IMeasure m : cubeMeasures) {
            if (m instanceof MeasureWrapper) {
                if ( tempLevels.isEmpty() == false){
                    rtMsg.append("temporary level is created. real DMR measure ").append(getMeasureNameForLogging(m)).append(" has no scope to temporary level.");
                    return false;
                }
                // Won't use this cube loading approach if there is non-reusable measure,
                // especially, RH calculated member on measure.
                if (((MeasureWrapper) m).isReUseable() == false && isMeasureForCustomValue(m.getName()) == false) {
                    rtMsg.append(MSG_MEASURE).append(getMeasureNameForLogging(m)).append(" is modified by propagateV5Aggregate.");
                    return false;
                }
                else if (bIgnoreAggrRule == false && m.getAggregateRules().length>0){
                    rtMsg.append(MSG_MEASURE).append(getMeasureNameForLogging(m)).append(" has aggregate rule.");
                    return false;
                }
                
            }
        }
        return true;
    }

    /**
     * The scope's lowest level must not be above the projected level. For example, a scope level
     * with index 2 against a projected level with index 3 gives 2 < 3 and fails; a missing scope
     * relationship also fails.
     */
    static private boolean checkMeasureScope(CubeWrapper modelCube, ArrayList<ILevel> tempLevels, List<IMeasure> cubeMeasures, ArrayList<ILevel> realLevels, StringBuilder rtMsg) {
        for (IMeasure m: cubeMeasures){
            if ((m instanceof MeasureWrapper) && isMeasureForCustomValue(m.getName()) == false) {
                for (ILevel l : realLevels) {
                    ILevel scopeLevel = getLowestLevelFromScope(m, l);
                    if (scopeLevel != null) {
                        if (scopeLevel.getIndex() < l.getIndex()) {
                            rtMsg.append(MSG_MEASURE).append(getMeasureNameForLogging(m)).append(" has higher scope than level ").append(l.getName());
                            return false;
                        }
                    }
                    else {
                        rtMsg.append(MSG_MEASURE).append(getMeasureNameForLogging(m)).append(" has higher scope than level ").append(l.getName());
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    static private boolean checkMeasureDiffTable(CubeWrapper modelCube, List<IMeasure> cubeMeasures, StringBuilder rtMsg) {
        //make sure, real measures are from the same table.
        //make sure, there is not mixed of temp and real measures.

        SetOfTables involvedTableReal = null;
        IMeasure firstRealMeasure = null;
        
        //set of tables for temp measures
        HashSet<SetOfTables> involvedTableTemp = new HashSet<SetOfTables>();
        
        // The first real measure's tables become the reference set; temporary measures collect
        // their table sets in involvedTableTemp.
        for (IMeasure m: cubeMeasures){
            SetOfTables tabs = getInvolvedTables(modelCube, m);
            // A measure whose tables cannot be resolved (no pre-plan or an unsupported measure
            // type) fails the check without adding a message.
            if ( tabs == null){
                return false;
            }
            
            if ((m instanceof MeasureWrapper) ){
                if ( involvedTableReal == null){
                    involvedTableReal = tabs;
                    firstRealMeasure  = m;
                    // Temporary tables collected so far are compared when the first real measure is
                    // met; temporary measures listed after it are compared as they are met.
                    if ( involvedTableTemp.size() > 1){
                        rtMsg.append("there are temporary and real measures.");
                        return false; 
                    }
                    else if ( involvedTableTemp.size() == 1){
                        // One temporary table set is allowed only if it is the same as the first
                        // real measure's set.
                        if (involvedTableTemp.contains(involvedTableReal) == false){
                            rtMsg.append("real measure ").append( getMeasureNameForLogging(firstRealMeasure)).append(" uses different table from that used by temporary measure.");
                            return false;
                        }
                    }
                }
                else{
                    if ( involvedTableReal.equals(tabs) == false){
                        rtMsg.append("measures ").append(getMeasureNameForLogging(firstRealMeasure)).append(" and ").append(getMeasureNameForLogging(m)).append(" use different table.");
                        return false;
                    }
                }
            }
            else{
                // A temporary measure seen after the first real measure must use the same table
                // set as that real measure.
                involvedTableTemp.add(tabs);
                if (involvedTableReal != null && involvedTableReal.equals(tabs) == false){
                    rtMsg.append("real measure ").append( getMeasureNameForLogging(firstRealMeasure)).append(" uses different table from that used by temporary measure.");
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Prefers the V5 unique name, then the plain name, and never returns null, so log messages can
     * append it directly.
     */
    static private String getMeasureNameForLogging(IMeasure m){
        String nm = "";
        if ( m != null){
            nm = m.getV5UniqueName();
            if ( nm == null ){
                nm = m.getName();
            }
            if ( nm == null){
                nm = "";
            }                
        }
        return nm;
    }

    /**
     * Throws EXE_DMRBigLevelNoRestriction only when oomLimit is positive and big levels were
     * recorded; the message lists their V5 unique names, comma-separated in HashMap iteration
     * order. Otherwise it returns false, which callers return as their own result.
     */
    static private boolean verifyAndReturnFalse(double oomLimit, HashMap<ILevel, LevelStatus> bigLevels) {
        if (oomLimit > 0 && !bigLevels.isEmpty()) {
            StringBuilder levelName = new StringBuilder();
            Iterator<Map.Entry<ILevel, LevelStatus>> iter = bigLevels.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<ILevel, LevelStatus> entry = iter.next();
                if (levelName.length() > 0) {
                    levelName.append(", "); //$NON-NLS-1$
                }
                levelName.append(entry.getKey().getV5UniqueName());
            }
            throw new XQERuntimeException(
                XQEMessageKeys.EXE_DMRBigLevelNoRestriction,
                levelName.toString());
        }

        return false;
    }

    // returns false if the lowest level of any non-measure hierarchy of the set is a temporary level.
    protected static boolean useRealDMRHierarchyInSet(AbstractMDXNode mdxNode) {
        // Only the last level of each non-measure hierarchy, at index getLevelCount() - 1, is
        // examined; one temporary level there makes the set count as non-real.
        Set<MDXHierInfo> hierInfos = mdxNode.getHierarchyInfoFromFirstChild(null);
        for (MDXHierInfo hierInfo : hierInfos) {
            List<IHierarchy> hiers = hierInfo.getProjectedHierarchies();
            for (IHierarchy hier : hiers) {
                if (!hier.getDimension().isMeasuresDimension()) {
                    ILevel lvl = hier.getLevel(hier.getLevelCount() - 1);
                    if (lvl instanceof V5DataItemToLevelWrapper) {
                        return false;
                    }
                }
            }
        }
        
        return true;
    }
    
    /**
     * A custom-value measure name becomes a table set holding only that name, so each such measure
     * is its own table for checkMeasureDiffTable; other names give null.
     */
    public static SetOfTables getInvolvedTablesForMeasureForCustomValue(String name){
        if (isMeasureForCustomValue(name)){
            SetOfTables t = new SetOfTables();
            t.add(name);
            return t;
        }
        return null;
    }
    
    /**
     * Get tables involved with measure.
     */
    
    protected static SetOfTables getInvolvedTables(CubeWrapper cubeWrapper, IMeasure measure) {
        SetOfTables t = getInvolvedTablesForMeasureForCustomValue(measure.getName());
        if ( t != null){
            return t;
        }
        // From the pre-plan, get the tables that contribute to the measure.
        RQPPrePlan prePlan = cubeWrapper.getRQPPrePlanQuery();
        // Without a pre-plan no tables can be resolved, and the null result makes
        // checkMeasureDiffTable fail.
        if (prePlan == null) {
            return null;
        }

        IMetadata qItem = null;
        // QueryItemWrapper is tested first and unwrapped to its query item; V5 temporary measures
        // and MeasureWrapper measures that are not query item wrappers are passed as they are; any
        // other type gives null.
        if (measure instanceof QueryItemWrapper) {
            qItem = ((QueryItemWrapper) measure).getQueryItem();
        }
        else if (measure instanceof V5DataItemToMeasureWrapper) {
            qItem = measure;
        }
        else if (measure instanceof MeasureWrapper) {
            qItem = measure;
        }
        else {
            return null;
        }

        List<IMetadata> queryItems = new ArrayList<IMetadata>();
        queryItems.add(qItem);
        return PrePlanUtilities.getInvolvedTables(prePlan, queryItems, false);
    }
    
    /**
     * This method gets the lowest level from the scope for the provided level and its dimension.
     * 
     * @param measure
     *            the measure for which to get the scope
     * @param levelOfDimension
     *            one of the levels of the scope's dimension that the scope will by applied to
     * @return returns the lowest level of the scope, or null if not available
     */

    public static ILevel getLowestLevelFromScope(IMeasure measure, ILevel levelOfDimension) {
        // Scope is looked up for the dimension of the given level; a measure with no scope
        // relationship there yields null, which checkMeasureScope treats as a failure.
        IDimension dimension = levelOfDimension.getDimension();
        IScopeRelationship scopeRelationship = measure.getScopeRelationship(dimension);
        if( scopeRelationship == null ) {
            return null;
        }
        return scopeRelationship.getLowestLevel(measure, levelOfDimension);
    }
    
    private static boolean isFactDrivenMDXCustomValue(IXQEQueryNode node){
        // A node is a fact-driven custom value only if it is an MDX_CUSTOM_VALUE whose second
        // child, read as a string constant, has the custom-value suffix.
        if (node.getType() != OLAPNodeTypeEnum.MDX_CUSTOM_VALUE) {
            return false;
        }
        // see if the second parameter is the constant string for fact driven
        // MDX custom value
        MDXStringConstant flag = (MDXStringConstant) node.getChild(1);
        String sf = flag.getConstantValue();
        return sf != null && isMeasureForCustomValue(sf); 
    }
    
    public static boolean isMeasureForCustomValue(String name){
        // Pure suffix test; name must be non-null, since endsWith is called on it directly.
        return name.endsWith("_FactDrivenMDXCustomValue"); //$NON-NLS-1$
    }

    // it could be a level member reference member expression or tuple:
    private static boolean isConstantValue(IXQEQueryNode expr, MDXHierInfo cubeHierInfo) {
        // constant custom value is in calculated member definition?
        if (expr.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION) {
            // A calculated member definition is not constant when it is a fact-driven custom
            // value, NULL, a filler tag or a tag. Otherwise it is constant when its expression
            // references no member, level or hierarchy.
            if (isFactDrivenMDXCustomValue(expr.getChild(0))){
                return false;
            }
            // t.X1 is not constant set scenario.
            if (expr.getChild(0).getType() == OLAPNodeTypeEnum.MDX_NULL
                    || (((MDXCalculatedMemberDefinition) expr).isFillerTag())// tagLevelForCompleteTuple
                    || (((MDXCalculatedMemberDefinition) expr).isTag())){
                return false;
            }
            
            int[] categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL, OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY};
            if (((AbstractMDXNode)expr.getChild(0)).getDescendantsOfCategories(categories, true, true, true, false, false).isEmpty()){
                return true;
            }
        }
        
        //not constant set of cube.
        if (cubeHierInfo.getNumProjectedHierarchies() == 0) {
            // When the cube has no qualifying hierarchies, no tuple can cover them all, so nothing
            // is treated as constant.
            return false;
        }

        if (expr.getType() == OLAPNodeTypeEnum.MDX_TUPLE) {
            // Hierarchy info from every child except root base members is merged, and the tuple is
            // constant when it covers every cube hierarchy. For example, with cube hierarchies H1
            // and H2, a tuple of non-root members from H1 and H2 is constant, while replacing the
            // H2 member with its root member is not.
            MDXHierInfo hierInfo = ((AbstractMDXNode) expr).getHierarchyInfo();
            for (int i = 0; i < expr.getNumberChildren(); i++) {
                AbstractMDXNode child = (AbstractMDXNode) expr.getChild(i);
                // skip the case that [All.*], it maps to all members
                // in this case, it is as good as on calculated member.
                if (child.getType() != OLAPNodeTypeEnum.MDX_BASE_MEMBER || ((BaseMember) child).isRootMember() == false) {
                    hierInfo.extractHierInfo(child.getHierarchyInfo());
                }
            }
            return hierInfo.projectsHierarchies(cubeHierInfo);
        } else {
            return false;
        }
    }

    /**
     * Looks at each non-measure hierarchy's lowest real, non-root projected level. It returns
     * whether any of them has a restriction only on unprojected levels, and records in bigLevels
     * those whose possibly adjusted order of magnitude reaches oom.
     */
    protected static boolean checkUnProjectedMUNandGetBigLevels(ICube modelCube, XMdxLocal mdxLocal, double oom, HashMap<ILevel,
            LevelStatus> bigLevels) {
        boolean bUnProjectedMUN = false;

        MDXLevelInfo levelInfo = mdxLocal.getLevelInfoProperty();
        for (IHierarchy infoHierarchy : levelInfo.getHierarchyInfo().getProjectedHierarchies()) {
            if (infoHierarchy.getDimension().isMeasuresDimension()) {
                continue;
            }
            ILevel lowestLevel = levelInfo.getLowestProjectedLevelsSkipCalculation(infoHierarchy);
            if (lowestLevel == null) {
                continue;
            }
            else if (lowestLevel instanceof MDXLevelInfo.LevelInfo) {
                lowestLevel = ((MDXLevelInfo.LevelInfo) lowestLevel).getLevel();
            }
            else {
                continue;
            }
            // Temporary levels, root levels and the complete-tuple tag level are never classified
            // or recorded.
            if ((lowestLevel instanceof V5DataItemToLevelWrapper) || lowestLevel.isRootLevel()
                    || lowestLevel.getName() == "tagLevelForCompleteTuple") {
                continue;
            }

            // A MUN_RESTRICT_NOTPROJECTED status is enough to make the method return true, even
            // for levels below the OOM limit.
            LevelStatus levelSt = getLevelStatus(lowestLevel, modelCube, mdxLocal);
            if (levelSt == LevelStatus.MUN_RESTRICT_NOTPROJECTED) {
                bUnProjectedMUN = true;
            }
            // big level warnings starts here
            if (oom > 0){
                // For example, with oom 6, a level of OOM 7 that has a restriction recomputed to 5
                // is not recorded; without a restriction, OOM 7 is recorded as is.
                double computedOOM = lowestLevel.getOrderOfMagnitude();
                if ( computedOOM >= oom ) {
                    // currently there is a MUN restriction either...Check to see if adjusting for that
                    // lowers the OOM
                    if(levelSt != LevelStatus.NO_MUN_RESTRICT) {
                        // A detail filter restriction makes the recomputation return 0.0, so such
                        // a level is never recorded as big.
                        computedOOM = recomputeOOMWithRestriction(lowestLevel,modelCube,mdxLocal);      
                        StringBuilder sb = new StringBuilder();
                        sb.append("Its OOM is adjusted from  ");
                        sb.append(lowestLevel.getOrderOfMagnitude());
                        sb.append(" to ");
                        sb.append(computedOOM);
                        LoadDMRCubeSingleV5Query.logSingleLoading(lowestLevel.getName(), " has MUN restriction. ", sb.toString());
                    }
                    if ( computedOOM >= oom) {
                        bigLevels.put(lowestLevel, levelSt);
                    }
                } 
             }
        }
        return bUnProjectedMUN;
    }

    protected static LevelStatus getLevelStatus(ILevel level, ICube modelCube, XMdxLocal mdxLocal) {
        
        // A non-model detail filter on the hierarchy's attributes, or a projected restriction
        // member in the same hierarchy, gives MUN_RESTRICT; these are checked before the level
        // restrictions.
        if (hasDetailFilterRestriction(level, modelCube)) {
            return LevelStatus.MUN_RESTRICT;
        }
        IHierarchy hier =  level.getHierarchy();
        
        List<BaseMember> restrictionMembers = mdxLocal.getMDXQuery().getOptimizationInfo().getProjectedMembers();
        
        for ( BaseMember aRestrictionMember : restrictionMembers ) {
            if(hier.equals(aRestrictionMember.getHierarchy()) ) {
                return LevelStatus.MUN_RESTRICT;
            }
        }
        // A non-empty level restriction on any level of the hierarchy, with no projected member,
        // means the restriction is on levels that are not projected.
        Map<ILevel, List<BaseMember>> restrictions =mdxLocal.getMDXQuery().getOptimizationInfo().getLevelRestrictions();
        Iterator<Map.Entry<ILevel, List<BaseMember>>> iter = restrictions.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<ILevel, List<BaseMember>> entry = iter.next();
            if( entry.getKey().getHierarchy().equals( hier) && entry.getValue().isEmpty() == false){
                return LevelStatus.MUN_RESTRICT_NOTPROJECTED;
            }
        }
        return LevelStatus.NO_MUN_RESTRICT;
    }

    protected static boolean hasDetailFilterRestriction( ILevel level, ICube modelCube ) {
        // The cast assumes modelCube is a CubeWrapper; callers in this class only reach here after
        // that has been checked.
        List<CogMDXDetailFilter> detailFilters = ((CubeWrapper)modelCube).getDetailFilters();
        IHierarchy hier =  level.getHierarchy();
        List<ILevel> lvls = hier.getLevels();
        ArrayList<IMetadata> projectedColumns=new ArrayList<IMetadata>(); 
        // Index 0 is taken to be the root level, so the projected columns are all levels below it.
        projectedColumns.addAll(lvls.subList(1, lvls.size()));  // don't include root level
        ArrayList<Measure> projectedMeasures = new ArrayList<Measure>();
        for (CogMDXDetailFilter filter : detailFilters) {
            // Only non-model filters are passed to V5QueryOverTabularStream.filterIsRequired
            // against this hierarchy's levels; one match is enough.
            if (filter.isModelFilter()) {
            	// model filters are always applied at the query, so they don't limit the
            	// MUN for this level.
                continue;
            }
            IMetadata filterOwner = filter.getFilterOwner();
            if( V5QueryOverTabularStream.filterIsRequired(filter, filterOwner, false, projectedMeasures, projectedColumns, null, false )){
            	// at least one filter references one of the projected attributes in this hierarchy
            	// this would limit the MUN for this hierarchy at the table stream
            	return true;
            }
        }
        return false;
    }

    // MUN restrictions limit the number of members that will be returned by
    // lower levels, so the level's OOM may overstate the size. Determine the "adjusted" oom from the
    // restriction members.
    protected static double recomputeOOMWithRestriction(ILevel level, ICube modelCube, XMdxLocal mdxLocal) {

        if (hasDetailFilterRestriction(level, modelCube)) { 
            // detail filters means can't restrict any further...
            return 0.0;
        }
        
        ArrayList<BaseMember> members = new ArrayList<BaseMember>();

        IHierarchy hier =  level.getHierarchy();

        // Restriction members from every level of the same hierarchy are gathered into one list
        // before grouping.
        Map<ILevel, List<BaseMember>> restrictions = mdxLocal.getMDXQuery().getOptimizationInfo().getLevelRestrictions();
        Iterator<Map.Entry<ILevel, List<BaseMember>>> iter = restrictions.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<ILevel, List<BaseMember>> entry = iter.next();
          if( entry.getKey().getHierarchy().equals( hier) && entry.getValue().isEmpty()==false) {
              members.addAll(entry.getValue());
          }
        }
        
        // Both maps are keyed by level index in ascending order, so higher levels (smaller
        // indexes) are processed first.
        TreeMap<Integer, HashSet<String>> munGroupedByLevel = new TreeMap<Integer, HashSet<String>>();
        TreeMap<Integer, ILevel> levels = new TreeMap<Integer, ILevel>();
        
        // now sort the members by level
        for (BaseMember baseMun: members) {
            ILevel munLevel = baseMun.getLevel();
            int levelId = munLevel.getIndex();
            // An index entry is created even when the member's external name is null, so a group
            // may stay empty; such groups add nothing below.
            HashSet<String> lst = munGroupedByLevel.get(levelId);
            if (lst == null) {
                lst = new HashSet<String>();
                munGroupedByLevel.put(levelId, lst);
            }

            String extName = baseMun.getExternalName();
            // external name null means non-selectable levels (root / measures dimension for example)
            if (extName != null ) {
                lst.add(extName);
                levels.put(levelId, munLevel);
            }
        }
        // With no restriction members for the hierarchy, the level's own OOM is returned
        // unchanged.
        if (munGroupedByLevel.isEmpty()) {
            return level.getOrderOfMagnitude();
        }
        
        // Remove members of lower levels which are covered by a member of a higher level
        // (their external name starts with the higher member's external name).
        HashSet<String> toRemove = new HashSet<String>();
        // For each member of a higher level, members of deeper levels whose external name starts
        // with its external name are dropped. For example, "[A]" at index 1 removes "[A].[x]" at
        // index 2, so that subtree is counted once.
        ArrayList<Integer> lst=new ArrayList<Integer>(munGroupedByLevel.keySet());
        int sz= lst.size();
        if (sz>1) {
            for(int i=0; i<sz-1; i++) {
                HashSet<String> st = munGroupedByLevel.get(lst.get(i));
                for(String extMUN: st) {
                    for (int j=i+1; j<sz; j++) {
                        toRemove.clear();
                        HashSet<String> st1 = munGroupedByLevel.get(lst.get(j));
                        for(String extMUN1: st1) {
                            if (extMUN1.startsWith(extMUN)) {
                                toRemove.add(extMUN1);
                            }
                        }
                        st1.removeAll(toRemove);
                    }
                }
            }
        }
        // now compute the new oom from the remaining member counts
        double rtOOM = 0.0;
        // Each level above the requested one adds count × 10^(requested OOM − its OOM). For
        // example, 3 members at an OOM-2 level with a requested OOM of 5 add 3000, 100 members at
        // the requested level add 100, and log10(3100) is about 3.49.
        int lowestLevelId = level.getIndex();
        double lowestOOM =level.getOrderOfMagnitude();
  
    
        for (Integer id: lst) {
          // Restriction members on levels below the requested level are not counted.
          if (id < lowestLevelId) {
              HashSet<String> st = munGroupedByLevel.get(id);
              sz = st.size();
              if (sz>0) {
                  // count of members, scaled by the oom change between this level
                  // and requested level
                  rtOOM+=  sz * Math.pow(10, lowestOOM - levels.get(id).getOrderOfMagnitude());
              }
          }
        }

        // and add back the count of members at the requested level
        HashSet<String> st = munGroupedByLevel.get(lowestLevelId);
        if (st!=null && !st.isEmpty()) {
            // Members restricted directly at the requested level add their count, e.g.
            // 100 members add 100.
            rtOOM += st.size();
        }

        // Member counts from several levels are summed, and the total is turned back into an
        // order of magnitude.
        return rtOOM > 0 ? Math.log10(rtOOM) : 0.0;
    }

}
