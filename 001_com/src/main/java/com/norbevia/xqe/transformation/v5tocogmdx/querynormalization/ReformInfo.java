/*
 * Decides whether a multi-edge MDX query must be restructured before translation, and performs the
 * edge-level restructuring steps by delegating per-edge work to one ReformEdgeInfo per V5 edge.
 * needReform runs a fixed sequence of tests and leaves the outcome in mState. The other public
 * methods then merge edges that share a hierarchy or depend on member-set references, sort edge
 * groups, and finally build the RSAPI source edges. Every step shares the parallel arrays mEdges
 * and mEdgeInfos. Merging works by setting the mEmptyEdge and mEdgeNeedReform flags on absorbed
 * edges, and later steps read those flags to skip or rebuild edges. Capability checks on the query
 * decide whether an unsupported layout raises an XQERuntimeException or is reformed silently.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.querynormalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

final public class ReformInfo {

    /**
     * Capability keys: when throwing is enabled and the data source does not support the key, the
     * matching layout aborts planning with an error message.
     */
    private static final String SAME_HIERARCHY_ON_MULTIPLE_EDGES    =  "v5.reportermode.sameHierarchyOnMultipleEdges";
    private static final String MEASURE_ON_MULTIPLE_EDGES           =  "v5.reportermode.measureOnMultipleEdges";

    public static final String OPEN_PAREHTHESIS = "(";
    public static final String CLOSE_PAREHTHESIS = ")";
    public static final String DELIMITER = ", ";

    /**
     * States are ordered so that combining per-edge results keeps the largest value: NOTREQUIRED
     * -2 < NOTSUPPORT -1 < UNKOWN 0 < NEEDED 1 < OPTIMIZED 2 < REQUIRED 3. NOTSUPPORT is handled
     * explicitly rather than by taking the maximum.
     */
    public static final int    REFORM_UNKOWN      = 0;
    public static final int    REFORM_NEEDED      = 1;
    public static final int    REFORM_OPTIMIZED   = 2;
    public static final int    REFORM_REQUIRED    = 3;
    public static final int    REFORM_NOTSUPPORT  = -1;
    public static final int    REFORM_NOTREQUIRED = -2;
    
    protected MDXQuery mQuery = null;
    /**
     * Parallel arrays: mEdgeInfos[i] describes mEdges[i], and several methods assume these
     * positions line up, including with the RSAPI edge array passed to createSourceEdges.
     */
    protected IXQEQueryNode mEdges[];
    protected ReformEdgeInfo mEdgeInfos[];
    /**
     * Position in mEdges of the report measure edge chosen by hasAdjacentHierarchyNesting, or -1
     * when none is chosen; mReportMeasureEdgeID holds that edge's own edge ID, which is what gets
     * compared with getEdgeID().
     */
    protected int mReportMeasureEdge = -1;
    protected Integer mReportMeasureEdgeID = new Integer(-1);
    /**
     * Name of the data item referenced by the single value set on the report measure edge.
     */
    protected String mReportMeasureDataItem;
    /**
     * Set only when putSameHierarchyInSameEdge folds the report measure edge into another edge;
     * until then getReportMeasureEdge returns -1.
     */
    protected boolean mMeasureOnMultiEgdes = false;
    protected int mState = REFORM_UNKOWN;
    /**
     * Cleared inside a combined master-detail window, so unsupported layouts are reformed there
     * instead of raising errors.
     */
    protected boolean mThrowIfUnsupportedReporterModeQuery = true;
    /**
     * Cache for hasUnreferencedHierarchyForCalculation: -1 means not computed, 0 false, 1 true.
     */
    protected int mHasUnreferencedHierarchyForCalculation = -1;

    protected HashMap<ReformDetailPath, ReformEdgeGroupInfo> mMpDetailPathToGrp = new HashMap<ReformDetailPath, ReformEdgeGroupInfo>();

    /**
     * Each element of edges is cast to V5Edge, so every element must be one; the array itself is
     * kept, not copied.
     */
    public ReformInfo(MDXQuery query, IXQEQueryNode edges[]) {

        mQuery = query;
        // 601026: master-detail window node
        V5MasterDetailWindow window = (V5MasterDetailWindow) mQuery.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW);

        // Error suppression applies only when the enclosing window's id equals its combined window
        // id.
        if ((window != null) && (window.getMasterDetailWindowNodeIDCombined() == window.getId().intValue())) {
            mThrowIfUnsupportedReporterModeQuery = false;
        }

        mEdges = edges;
        mEdgeInfos = new ReformEdgeInfo[edges.length];

        for (int i = 0; i < mEdges.length; i++) {
            mEdgeInfos[i] = new ReformEdgeInfo();
            mEdgeInfos[i].mEdge = (V5Edge) mEdges[i];
        }
    }

    public int getState() {
        return mState;
    }

    public String getReportMeasureDataItem() {
        return mReportMeasureDataItem;
    }

    /**
     * The array parameters are single-element out-parameters: bNeedCreate[0] receives the result
     * of useOnlyOneMeasureMember, which also fills the measure arrays.
     */
    public int getReportMeasureEdge(RSAPIEdge rsapiEdges[], boolean[] bNeedCreate, IMember[] measureMUN, String[] v5MUN, String[] v5Caption) {
        if (mMeasureOnMultiEgdes) {
            // The report measure edge is matched to an RSAPI edge through its name property, so
            // the returned value is an index into rsapiEdges, not into mEdges.
            String name = (String) mEdgeInfos[mReportMeasureEdge].mEdge.getPropertyValue("name");

            for (int i = 0; i < rsapiEdges.length; i++) {
                if (name.equals(rsapiEdges[i].getName())) {
                    ReformEdgeInfo edgeInfo = mEdgeInfos[mReportMeasureEdge];
                    bNeedCreate[0] = edgeInfo.useOnlyOneMeasureMember(edgeInfo.mEdgeGroupPaths, measureMUN, v5MUN, v5Caption);
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Runs only once, because any state other than UNKOWN means an earlier call already decided.
     * The first test that fails sets REFORM_REQUIRED and stops, so later tests, and their side
     * effects on the edge infos, run only when every earlier one passes.
     */
    public void needReform(PlanningEnvironment environment, MDXQuery mdxQuery) {
        if (mState != REFORM_UNKOWN) {
            return;
        }

        // Also marks edges that have no edge groups as empty and picks the report measure edge. A
        // NEEDED, OPTIMIZED, REQUIRED or NOTSUPPORT result ends the decision here.
        hasAdjacentHierarchyNesting(environment);

        if (mState != REFORM_UNKOWN) {
            return;
        }

        if (getEdgeHasMemeberSetReference() != null) {
            mState = REFORM_REQUIRED;
            return;
        }

        // With skipRelationalCrosstabMeasures true, measures repeated on a relational crosstab
        // whose report measure edge is last are not counted. Any other repeated hierarchy forces
        // reform, or makes the call throw.
        ArrayList<IHierarchy> multipleHierOnEdges = getHierarchiesOnMultipleEdges(mdxQuery, true);

        if (!multipleHierOnEdges.isEmpty()) {
            mState = REFORM_REQUIRED;
            return;
        }

        // May raise mState from the per-edge makeAdjacentNesting results. That raised value is
        // kept, and the final NOTREQUIRED assignment below applies only if nothing raised it.
        getPatternHierarchies();
        if (!hasCompatibleNesting()) {
            mState = REFORM_REQUIRED;
            return;
        }

        if (hasEdgeWithPureCalculationsNoUnreferencedHierarchy()) {
            mState = REFORM_REQUIRED;
            return;
        }

        if (hasContextIndependentUpAndDownNestingNoSetAlias(environment)) {
            mState = REFORM_REQUIRED;
            return;
        }

        if (mState == ReformInfo.REFORM_UNKOWN) {
            mState = ReformInfo.REFORM_NOTREQUIRED;
        }
    }

    /**
     * Because needReform runs only once, calling it here reuses an earlier decision. The measures
     * hierarchy repeated across edges matters only when no reform is needed; with
     * normalizeMeasures false, any two non-empty edges that both hold it give true.
     */
    public boolean needRelationalCrosstabNormalization(PlanningEnvironment environment, MDXQuery mdxQuery) {
        needReform(environment, mdxQuery);

        if (mState == ReformInfo.REFORM_NOTREQUIRED) {
            return isHierarchyProjectedOnMultipleEdges(mdxQuery.getMeasuresHierarchy(), mdxQuery, false);
        }
        return false;
    }

    /**
     * Walks the edges in order, marking edges without edge groups as empty and folding each edge's
     * nesting state into mState.
     */
    public void hasAdjacentHierarchyNesting(PlanningEnvironment environment) {
        for (int i = 0; i < mEdges.length; i++) {
            V5Edge edge = (V5Edge) mEdges[i];

            // 101050: edge group nodes
            List<IXQEQueryNode> v5Grps = edge.getDescendantsOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP, false);
            if (v5Grps.size() == 0) {
                mEdgeInfos[i].mEmptyEdge = true;
            }
            else {

                // A candidate report measure edge has exactly one edge group, that group holds
                // exactly one value set, the group's hierarchy is in the measures dimension, and
                // its data item has no member-set reference.
                if (v5Grps.size() == 1) {
                    V5EdgeGroup v5Grp = (V5EdgeGroup) v5Grps.get(0);
                    // 101057: value set nodes
                    IXQEQueryNode[] v5Valuesets = v5Grp.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);

                    if (v5Valuesets.length == 1) {
                        IHierarchy hier = v5Grp.getPropertyHierarchy();
                        String itemName = (((V5ValueSet) v5Valuesets[0]).getRefDataItemProperty());

                        if ((hier != null) && hier.getDimension().isMeasuresDimension() && (!hasMemberSetReference(itemName))) {
                            int edgeID = edge.getEdgeID();
                            // The highest edge ID wins: with qualifying edges of IDs 0 and 2, edge
                            // 2 is chosen whatever its position. Because mReportMeasureEdgeID
                            // starts at -1, the first qualifying edge with an ID of 0 or more is
                            // always taken.
                            if (edgeID > mReportMeasureEdgeID.intValue()) {
                                mReportMeasureEdgeID = edgeID;
                                mReportMeasureEdge = i;
                                mReportMeasureDataItem = itemName;
                            }
                        }
                    }
                }

                int state = mEdgeInfos[i].hasAdjacentHierarchyNesting(v5Grps);
                IDataSourceCapabilities capabilities = mQuery.getCapabilities();

                // If the state is NEEDED, throwing is enabled and non-adjacent nesting of the same
                // hierarchy is unsupported, the problem is reported through the edge's internal
                // error. An UNKOWN state instead runs the inverse-nesting check on that edge.
                if (mThrowIfUnsupportedReporterModeQuery && (state == REFORM_NEEDED) && (!capabilities.isSupported("v5.reportermode.nonadjacentNestingSameHierarchy"))) {
                    edge.throwInternalError("REFORM_NEEDED");
                }else if ( state == REFORM_UNKOWN ) {
                    mEdgeInfos[i].hasInverseNestingSameHierarchy(environment);
                }

                // NOTSUPPORT ends the scan at once and leaves later edges unvisited. Other states
                // raise mState to the largest value seen; for example, edge states 0, 3, 1 leave
                // mState at 3.
                if (state == REFORM_NOTSUPPORT) {
                    mState = REFORM_NOTSUPPORT;
                    return;
                }

                if (state > mState) {
                    mState = state;
                }
            }
        }
    }

    /**
     * Resolves the item name through the query set: first the query named by the ref query
     * property, then its selection, then the data item. Returns true when that item contains any
     * bound member-set reference. Needs a QUERYSET ancestor and a name that resolves.
     */
    protected boolean hasMemberSetReference(final String itemName) {
        String refQueryName = mQuery.getRefQueryProperty();
        // 101002: query set node
        V5QuerySet v5QuerySet = (V5QuerySet) mQuery.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Selection v5Selection = v5QuerySet.getV5Query(refQueryName).getV5Selection();
        V5DataItem v5DataItem = v5Selection.getDataItemByRefName(itemName);
        // 201138: member set nodes
        IXQEQueryNode[] membersets = v5DataItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE, false);

        return (membersets.length > 0);
    }

    /**
     * Only non-empty edges flagged for reform are resolved. The true argument separates this pass
     * from the one in sortEdgeGroupsNoUpAndDownNesting, which passes false.
     */
    public void resolveWithinDetail(IXQENodeFactory nodeFactory) {
        for (int i = 0; i < mEdgeInfos.length; i++) {
            if (!mEdgeInfos[i].mEmptyEdge && mEdgeInfos[i].mEdgeNeedReform) {
                mEdgeInfos[i].resolveWithinDetail(nodeFactory, true, this);
            }

        }
    }

    /**
     * Compares every pair of non-empty edges (i < j) by their hierarchy lists and returns each
     * shared hierarchy once, in the order found. The edge groups that project a shared hierarchy
     * are collected as message context.
     */
    public ArrayList<IHierarchy> getHierarchiesOnMultipleEdges(MDXQuery mdxQuery, boolean skipRelationalCrosstabMeasures) {
        IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();
        ArrayList<IHierarchy> hierarchiesOnMultipleEdges = new ArrayList<IHierarchy>();

        if (mEdgeInfos.length < 2) {
            return hierarchiesOnMultipleEdges;
        }

        // 401005: RSAPI dataset node
        RSAPIDataset rsapiDataset = (RSAPIDataset) mdxQuery.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        // Measures may stay split across edges only for a relational crosstab whose report measure
        // edge is the last edge; this flag is then narrowed as shared hierarchies are met.
        boolean checkForMeasureNormalization = skipRelationalCrosstabMeasures && rsapiDataset.forXtabRelational() && measuresEdgeIsLast();
        List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
        for (int i = 0; i < mEdgeInfos.length; ++i) {
            if (!mEdgeInfos[i].mEmptyEdge) {

                ArrayList<IHierarchy> currHierList = mEdgeInfos[i].mHierObjs;

                for (int j = i + 1; j < mEdgeInfos.length; ++j) {
                    if (!mEdgeInfos[j].mEmptyEdge) {

                        ArrayList<IHierarchy> nextHierList = mEdgeInfos[j].mHierObjs;

                        for (IHierarchy currHier : currHierList) {
                            if (nextHierList.contains(currHier)) {
                                // The flag only ever turns from true to false. Once a shared
                                // non-measures hierarchy, or an edge group that projects more than
                                // one plain measure, is seen, this and every later shared
                                // hierarchy is recorded, measures included.
                                checkForMeasureNormalization = checkForMeasureNormalization && currHier.getDimension().isMeasuresDimension();
                                
                                // Collect the edge groups projecting the hierarchy for the message context
                                IXQEQueryNode[] v5EdgeGroups = mEdgeInfos[i].getEdge().getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
                                for (IXQEQueryNode v5EdgeGroup : v5EdgeGroups) {
                                    MDXHierInfo hierInfo = ((V5EdgeGroup) v5EdgeGroup).getHierarchyInfo();
                                    // An edge group counts when its first projected hierarchy is
                                    // the shared one; a group is added to the context only once,
                                    // even when several pairs involve it.
                                    if (hierInfo != null && hierInfo.getNumProjectedHierarchies()>0 &&hierInfo.getProjectedHierarchy(0).equals(currHier)) {
                                        if (checkForMeasureNormalization) {
                                            checkForMeasureNormalization = projectsSingleMeasure((V5EdgeGroup)v5EdgeGroup);
                                        }
                                        if (!messageContext.contains(v5EdgeGroup)) {                                            
                                            messageContext.add(v5EdgeGroup);
                                        }
                                    }
                                }
                                
                                v5EdgeGroups = mEdgeInfos[j].getEdge().getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
                                for (IXQEQueryNode v5EdgeGroup : v5EdgeGroups) {
                                    MDXHierInfo hierInfo = ((V5EdgeGroup) v5EdgeGroup).getHierarchyInfo();
                                    if (hierInfo != null && hierInfo.getNumProjectedHierarchies()>0 && hierInfo.getProjectedHierarchy(0).equals(currHier)) {
                                        if (checkForMeasureNormalization) {
                                            checkForMeasureNormalization = projectsSingleMeasure((V5EdgeGroup)v5EdgeGroup);
                                        }
                                        if (!messageContext.contains(v5EdgeGroup)) {                                            
                                            messageContext.add(v5EdgeGroup);
                                        }
                                    } 
                                }

                                // A skipped measures hierarchy is left out of the result, so a
                                // relational crosstab that splits only single measures across
                                // edges yields an empty list.
                                if (checkForMeasureNormalization || hierarchiesOnMultipleEdges.contains(currHier)) {
                                    continue;
                                }
                                hierarchiesOnMultipleEdges.add(currHier);
                            }
                        }
                    }
                }
            }
        }

        if (!hierarchiesOnMultipleEdges.isEmpty()) {
            // A lone shared measures hierarchy never throws here. Shared [Measures] returns
            // quietly, while [A] or [A, Measures] throws when throwing is enabled and
            // SAME_HIERARCHY_ON_MULTIPLE_EDGES is unsupported.
            if ((hierarchiesOnMultipleEdges.size() > 1) || (!hierarchiesOnMultipleEdges.get(0).getDimension().isMeasuresDimension())) {
                String hierListParam = generateHierListParam(hierarchiesOnMultipleEdges);
                if (mThrowIfUnsupportedReporterModeQuery && (!capabilities.isSupported(SAME_HIERARCHY_ON_MULTIPLE_EDGES))) {
                    XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedSameHierarchyMultiEdges, hierListParam, messageContext);
                    throw new XQERuntimeException(message);
                }
            }
        }

        return hierarchiesOnMultipleEdges;
    }

    /**
     * Returns the first non-empty edge, in array order, that has edge groups with member-set
     * references; the null filter considers all value sets. The map is only reused scratch space.
     */
    public ReformEdgeInfo getEdgeHasMemeberSetReference() {
        HashMap<ReformEdgeGroupInfo, HashSet<V5DataItem>> mp = new HashMap<ReformEdgeGroupInfo, HashSet<V5DataItem>>();
        for (int i = 0; i < mEdgeInfos.length; i++) {
            if (!mEdgeInfos[i].mEmptyEdge) {
                mp.clear();
                mEdgeInfos[i].getEdgeGroupsWithMemeberSetReferenceForValueSets(null, mp);
                if (!mp.isEmpty()) {
                    return mEdgeInfos[i];
                }
            }

        }

        return null;
    }

    /**
     * For each other non-empty edge, collects its value set names and checks whether the
     * member-set edge has member-set references for those value sets. The first such edge becomes
     * the merge target; null is returned when there is none.
     */
    public ReformEdgeInfo getTargetEdgeForMemberSetReference(ReformEdgeInfo egdeWithMemberSet) {
        HashMap<ReformEdgeGroupInfo, HashSet<V5DataItem>> mp = new HashMap<ReformEdgeGroupInfo, HashSet<V5DataItem>>();
        for (int i = 0; i < mEdgeInfos.length; i++) {
            if ((mEdgeInfos[i].mEmptyEdge) || (mEdgeInfos[i] == egdeWithMemberSet)) {
                continue;
            }

            HashSet<String> allValueSets = new HashSet<String>();

            mEdgeInfos[i].getAllValueSetNames(allValueSets);

            mp.clear();
            egdeWithMemberSet.getEdgeGroupsWithMemeberSetReferenceForValueSets(allValueSets, mp);

            if (!mp.isEmpty()) {
                return mEdgeInfos[i];
            }
        }

        return null;
    }

    /**
     * Asks each non-empty edge to make its nesting adjacent and keeps the highest returned state
     * in mState.
     */
    public void getPatternHierarchies() {
        for (int i = 0; i < mEdgeInfos.length; i++) {
            if (!mEdgeInfos[i].mEmptyEdge) {
                int state = mEdgeInfos[i].makeAdjacentNesting(this);

                if (mState < state) {
                    mState = state;
                }
            }
        }
    }

    /**
     * Evaluates every non-empty edge even after a failure, so each edge's own check runs. The
     * result is true only when all of them pass.
     */
    protected boolean hasCompatibleNesting() {
        boolean b = true;

        for (int i = 0; i < mEdgeInfos.length; i++) {
            if (!mEdgeInfos[i].mEmptyEdge) {
                if (!mEdgeInfos[i].hasCompatibleNesting()) {
                    b = false;
                }
            }
        }
        return b;
    }

    /**
     * Lists the non-empty edges that carry a measures-dimension hierarchy. The report measure edge
     * is left out when one was chosen together with a data item.
     */
    public List<V5Edge> getMeasuresEdges() {
        List<V5Edge> measuresEdges = new ArrayList<V5Edge>();
        for (ReformEdgeInfo edge : mEdgeInfos) {
            if (edge.mEmptyEdge) {
                continue;
            }
            if (edge.getEdgeId() == mReportMeasureEdgeID.intValue() && mReportMeasureDataItem != null) {
                continue;
            }
            for (IHierarchy hier : edge.mHierObjs) {
                if (hier.getDimension().isMeasuresDimension()) {
                    measuresEdges.add(edge.getEdge());
                    break;
                }
            }
        }
        return measuresEdges;
    }

    /**
     * Uses the same exclusions and returns true as soon as a second edge with measures is found.
     * Edges holding [Measures], [A], [Measures] give true at the third edge, and fewer than two
     * edges never qualify.
     */
    public boolean measureOnEdges() {
        if (mEdgeInfos.length < 2) {
            return false;
        }

        boolean bMeasureHier = false;
        for (ReformEdgeInfo edge : mEdgeInfos) {
            if (edge.mEmptyEdge) {
                continue;
            }
            if (edge.getEdgeId() == mReportMeasureEdgeID.intValue() && mReportMeasureDataItem != null) {
                continue;
            }

            boolean b = false;
            for (IHierarchy hier : edge.mHierObjs) {
                if (hier != null && hier.getDimension().isMeasuresDimension()) {
                    b = true;
                    break;
                }
            }

            if (b) {
                if (!bMeasureHier) {
                    bMeasureHier = true;
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Merges edges that share a hierarchy so that each hierarchy ends up on one edge. It may first
     * throw, when measures sit on more than one edge and MEASURE_ON_MULTIPLE_EDGES is unsupported.
     */
    public void putSameHierarchyInSameEdge(IXQENodeFactory nodeFactory, PlanningEnvironment environment) {
        IDataSourceCapabilities capabilities = mQuery.getCapabilities();
        if (mThrowIfUnsupportedReporterModeQuery &&
                !capabilities.isSupported(MEASURE_ON_MULTIPLE_EDGES) && measureOnEdges()) {
            XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedMeasureMultiEdges, mQuery);
            throw new XQERuntimeException(message);
        }
        mState = REFORM_REQUIRED;
        
        // Edges are visited in edge-ID order (the TreeMap keys), and the report measure edge is
        // appended last. Example: positions 0, 1, 2 with IDs 2, 0, 1 and the report measure edge
        // at position 1 give edgePosArray [2, 0, 1].
        TreeMap<Integer, Integer> edgeMap = new TreeMap<Integer, Integer>();
        int i = 0;
        for (i = 0; i < mEdges.length; i++) {
            int edgeID = ((V5Edge) mEdges[i]).getEdgeID();
            if (mReportMeasureEdge == -1 || i != mReportMeasureEdge) {
                edgeMap.put(edgeID, new Integer(i));
            }
        }

        Collection<Integer> vs = edgeMap.values();
        Object[] edgeIdx = vs.toArray();

        int[] edgePosArray = null;
        if (mReportMeasureEdge != -1) {
            edgePosArray = new int[edgeIdx.length + 1];
        }
        else {
            edgePosArray = new int[edgeIdx.length];
        }

        for (i = 0; i < edgeIdx.length; i++) {
            edgePosArray[i] = ((Integer) edgeIdx[i]).intValue();
        }

        if (mReportMeasureEdge != -1) {
            edgePosArray[edgeIdx.length] = mReportMeasureEdge;
        }

        int measureEdgeID = -1;

        // In this order, the earlier edge absorbs each later edge that shares a hierarchy with it.
        // The absorbed edge is marked empty, so it is skipped both as a later partner and as a
        // future absorber.
        for (i = 0; i < edgePosArray.length; i++) {

            int edgePos = edgePosArray[i];
            ReformEdgeInfo edgeInfo = mEdgeInfos[edgePos];

            if (edgeInfo.mEmptyEdge) {
                continue;
            }

            for (int j = i + 1; j < edgePosArray.length; j++) {
                int edgePos1 = edgePosArray[j];
                ReformEdgeInfo edgeInfo1 = mEdgeInfos[edgePos1];

                if (edgeInfo1.mEmptyEdge) {
                    continue;
                }

                if (edgeInfo.containSameHierarchy(edgeInfo1)) {
                    // The report measure edge is not merged right away: the absorbing edge's
                    // position is kept in measureEdgeID and the append happens after the loop.
                    // Because the report edge is then marked empty, only the first edge in order
                    // that shares a hierarchy with it is recorded.
                    if ((mReportMeasureEdge != -1) && (edgePos1 == mReportMeasureEdge)) {
                        measureEdgeID = edgePos;
                    } else {
                        // Before a merge, an unsupported same-hierarchy layout raises an error.
                        // The error names the common hierarchies and carries as context the edge
                        // groups of both edges whose property hierarchy is among them.
                        if (mThrowIfUnsupportedReporterModeQuery &&
                                !capabilities.isSupported(SAME_HIERARCHY_ON_MULTIPLE_EDGES)) {
                            // Build message parameter with common hierarchies
                            List<IHierarchy> hierList = new ArrayList<IHierarchy>();
                            for (IHierarchy currHier : edgeInfo.mHierObjs) {
                                if (edgeInfo1.mHierObjs.contains(currHier)) {
                                    hierList.add(currHier);
                                }
                            }
                            String hierListParam = generateHierListParam(hierList);
                            
                            // Build message context with V5EdgeGroups of the conflicting hierarchies
                            List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
                            IXQEQueryNode[] edgeGroups = edgeInfo.mEdge.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
                            for (int cnt=0; cnt < edgeGroups.length; cnt++) {
                                if (hierList!= null && hierList.contains(((V5EdgeGroup)edgeGroups[cnt]).getPropertyHierarchy())) {
                                    messageContext.add(edgeGroups[cnt]);
                                }
                            }
                            edgeGroups = edgeInfo1.mEdge.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
                            for (int cnt=0; cnt < edgeGroups.length; cnt++) {
                                if (hierList!= null && hierList.contains(((V5EdgeGroup)edgeGroups[cnt]).getPropertyHierarchy())) {
                                    messageContext.add(edgeGroups[cnt]);
                                }
                            }
                            XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedSameHierarchyMultiEdges, hierListParam, messageContext);
                            throw new XQERuntimeException(message);
                        }

                        edgeInfo.mergeEdge(nodeFactory, edgeInfo1, environment, this);
                        edgeInfo.mEdgeNeedReform = true;
                    }

                    edgeInfo1.mEmptyEdge = true;
                    edgeInfo1.mEdgeNeedReform = true;
                }
            }
        }

        // measureEdgeID is a position in mEdgeInfos, not an edge ID. Setting mMeasureOnMultiEgdes
        // lets getReportMeasureEdge locate the edge later. The absorbing edge is flagged for
        // reform only when appendEdge reports a change.
        if (measureEdgeID != -1) {
            mMeasureOnMultiEgdes = true;

            ReformEdgeInfo edgeInfo = mEdgeInfos[measureEdgeID];
            ReformEdgeInfo edgeInfo1 = mEdgeInfos[mReportMeasureEdge];

            if (edgeInfo.appendEdge(nodeFactory, edgeInfo1)) {
                edgeInfo.mEdgeNeedReform = true;
            }

            edgeInfo1.mEmptyEdge = true;
            edgeInfo1.mEdgeNeedReform = true;

        }
    }

    /**
     * Joins hierarchy names with DELIMITER and cuts off the trailing one. For [A, B] the builder
     * holds "A, B, ", the last delimiter is at offset 4 and is removed, giving "A, B"; an empty
     * list produces no names.
     */
    private static String generateHierListParam(List<IHierarchy> hierList) {
        StringBuilder hierListParam = new StringBuilder();
        for (IHierarchy hierarchy : hierList) {
            hierListParam.append(hierarchy.getName());
            hierListParam.append(DELIMITER);
        }
        int offSet = hierListParam.lastIndexOf(DELIMITER);

        if (offSet >= 0) {
            hierListParam.replace(offSet, hierListParam.length(), "");
        }
        return hierListParam.toString();
    }

    /**
     * Repeatedly moves the first edge that has member-set references into its target edge. The
     * source is marked empty so the next search skips it, and the counter limits the loop to
     * mEdgeInfos.length + 1 rounds.
     */
    public void putEdgesWithMemeberSetInTargetEdge(IXQENodeFactory nodeFactory, PlanningEnvironment environment) {
        int nMax = mEdgeInfos.length;
        int i = 0;
        ReformEdgeInfo edgeWithMemberSet = getEdgeHasMemeberSetReference();

        while ((edgeWithMemberSet != null) && (i <= nMax)) {
            ReformEdgeInfo targetEdge = getTargetEdgeForMemberSetReference(edgeWithMemberSet);

            targetEdge.mergeEdgeForMemeberSetReference(nodeFactory, edgeWithMemberSet, environment, this);
            targetEdge.mEdgeNeedReform = true;

            edgeWithMemberSet.mEmptyEdge = true;
            edgeWithMemberSet.mEdgeNeedReform = true;
            edgeWithMemberSet = getEdgeHasMemeberSetReference();
            i++;
        }
    }

    /**
     * Runs the per-edge compatibility check first and ignores its result. Then it sorts each
     * non-empty edge flagged with mEdgeNeedReformForPatternHierarchies, and any such edge sets
     * REFORM_REQUIRED.
     */
    public void sortEdgeGroupsToPatternHierarchies()
    {
        hasCompatibleNesting();
        for (int i = 0; i < mEdgeInfos.length; i++) {
            if (!mEdgeInfos[i].mEmptyEdge && mEdgeInfos[i].mEdgeNeedReformForPatternHierarchies) {
                mState = REFORM_REQUIRED;
                mEdgeInfos[i].sortEdgeGroupsToPatternHierarchies();
            }
        }
    }

    /**
     * Collects, by name, the RSAPI edges of every edge flagged for reform, including absorbed
     * edges that are now marked empty. A name with no match adds nothing.
     */
    public void setReformEdges(ArrayList<RSAPIEdge> targetEdges, RSAPIEdge[] rsapiEdges) {
        for (ReformEdgeInfo edgeInfo : mEdgeInfos) {
            if (edgeInfo.mEdgeNeedReform) {
                String name = ((String) edgeInfo.mEdge.getPropertyValue("name"));

                for (RSAPIEdge rsapiEdge : rsapiEdges) {
                    if (name.equals(rsapiEdge.getName())) {
                        targetEdges.add(rsapiEdge);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The capability defaults to 0, and any value of 0 or less turns the check off. Otherwise only
     * non-empty edges flagged for reform are checked.
     */
    public void checkEdgeGroupsExceedLimit() {
        IDataSourceCapabilities capabilities = mQuery.getCapabilities();

        int limit = capabilities.getIntegerValue("v5.reportermode.maxEdgegroupsPerEdge", 0);

        if (limit <= 0) {
            return;
        }

        for (ReformEdgeInfo edge : mEdgeInfos) {
            if (edge.mEmptyEdge || !edge.mEdgeNeedReform)
                continue;

            edge.checkEdgeGroupsExceedLimit(limit);
        }
    }

    /**
     * Builds the source dataset. Unchanged edges reuse their RSAPI edge, found by name; reformed
     * edges get a new RSAPI edge; emptied edges are detached from the tree. Returns true when
     * fewer than two edges remain, after adding an unnamed placeholder edge.
     */
    public boolean createSourceEdges(IXQENodeFactory nodeFactory, RSAPIDataset srcDataset, ArrayList<RSAPIEdge> srcEdges,
            RSAPIEdge[] rsapiEdges) {
        ArrayList<IXQEQueryNode> detachEdges = new ArrayList<IXQEQueryNode>();
        int i = 0;
        int j = 0;
        int nEdges = 0;

        for (i = 0; i < mEdgeInfos.length; i++) {
            if (mEdgeInfos[i].mEmptyEdge) {
                // Empty edges are only collected here and are detached after the loop.
                if (mEdges[i] != null) {
                    detachEdges.add(mEdges[i]);
                }

                continue;
            }

            nEdges++;

            if (!mEdgeInfos[i].mEdgeNeedReform) {
                String name = (String) mEdgeInfos[i].mEdge.getPropertyValue("name");

                for (j = 0; j < rsapiEdges.length; j++) {
                    if (name.equals(rsapiEdges[j].getName())) {
                        srcDataset.addEdge(rsapiEdges[j]);
                        break;
                    }
                }

                continue;
            }

            // The new edge continues from the original edge's last rowset id and takes its name
            // and ordinal from rsapiEdges[i], so that array must line up by position with mEdges.
            // The V5 edge's RSAPIEdge property is then pointed at the new edge before the edge
            // info builds its content.
            RSAPIEdge origRSAPIEdge = (RSAPIEdge) mEdges[i].getPropertyValue("RSAPIEdge");
            int lastRowSetId = origRSAPIEdge.getLastRowsetId();
            RSAPIEdge srcRsapiEdge = new RSAPIEdge(lastRowSetId);

            srcEdges.add(srcRsapiEdge);
            srcDataset.addEdge(srcRsapiEdge);
            srcRsapiEdge.setDataset(srcDataset);
            srcRsapiEdge.setName(rsapiEdges[i].getName());
            srcRsapiEdge.setOrdinal(rsapiEdges[i].getOrdinal());
            mEdges[i].setPropertyValue("RSAPIEdge", srcRsapiEdge);

            mEdgeInfos[i].createSourceEdge(nodeFactory, (V5Edge) mEdges[i]);
        }

        for (i = 0; i < detachEdges.size(); i++) {
            detachEdges.get(i).detach();
        }

        // Example: two edges merged into one leave nEdges at 1, so an extra empty RSAPI edge is
        // added and true is returned.
        if (nEdges < 2) {
            RSAPIEdge srcRsapiEdge = new RSAPIEdge();
            srcDataset.addEdge(srcRsapiEdge);
            srcRsapiEdge.setDataset(srcDataset);
            return true;
        }

        return false;
    }

    /**
     * Resolves report summaries only on non-empty edges flagged for reform.
     */
    public void resolveReportSummary() {
        {
            int i = 0;

            for (i = 0; i < mEdgeInfos.length; i++) {
                if (!mEdgeInfos[i].mEmptyEdge && mEdgeInfos[i].mEdgeNeedReform) {
                    mEdgeInfos[i].resolveReportSummary();
                }
            }
        }
    }

    /**
     * True when some edge has no hierarchies (it holds only calculations) and no unreferenced
     * hierarchy is available to host them. The cached helper keeps repeated checks cheap.
     */
    public boolean hasEdgeWithPureCalculationsNoUnreferencedHierarchy() {
        for (int i = 0; i < mEdgeInfos.length; i++) {
            if (mEdgeInfos[i].mHierObjs.isEmpty()) {
                if (!hasUnreferencedHierarchyForCalculation()) {
                    return true;
                }

            }
        }
        return false;
    }

    protected boolean hasUnreferencedHierarchyForCalculation() {
        if (mHasUnreferencedHierarchyForCalculation != -1) {
            return mHasUnreferencedHierarchyForCalculation == 1;
        }

        // The cache is set to 0 before any work, so an unsupported capability is also remembered
        // as false.
        mHasUnreferencedHierarchyForCalculation = 0;

        // Relies on the first edge's parent being the MDX query, so at least one edge must exist.
        MDXQuery mdxQuery = (MDXQuery) mEdges[0].getParent();
        IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();

        if (!capabilities.isSupported("unreferencedHierarchy.calculations")) {
            return false;
        }

        // Referenced hierarchies come from the first child expression of each detail filter and
        // each slicer, plus the hierarchies of every edge.
        Set<IHierarchy> referencedHierarchies = new HashSet<IHierarchy>();
        // 1010: filter nodes, 1009: slicer nodes
        IXQEQueryNode[] filters = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
        IXQEQueryNode[] slicers = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.COGMDX_SLICER);
        int i = 0;
        if (filters != null) {
            for (i = 0; i < filters.length; i++) {
                V5SimpleNode expr = (V5SimpleNode) filters[i].getChild(0);

                MDXHierInfo hierInfo = expr.getHierarchyInfo();
                referencedHierarchies.addAll(hierInfo.getProjectedHierarchies());
            }
        }
        if (slicers != null) {
            for (i = 0; i < slicers.length; i++) {
                V5SimpleNode expr = (V5SimpleNode) slicers[i].getChild(0);

                MDXHierInfo hierInfo = expr.getHierarchyInfo();
                referencedHierarchies.addAll(hierInfo.getProjectedHierarchies());
            }
        }
        for (i = 0; i < mEdgeInfos.length; i++) {
            referencedHierarchies.addAll(mEdgeInfos[i].mHierObjs);
        }

        // Shell hierarchies don't count toward referenced dimensions, so a dimension reached only
        // through a shell hierarchy still counts as unreferenced.
        Set<IDimension> referencedDimensions = new HashSet<IDimension>();
        Iterator<IHierarchy> hIt = referencedHierarchies.iterator();
        while (hIt.hasNext()) {
            IHierarchy hierarchy = hIt.next();
            if (!hierarchy.isShell()) {
                referencedDimensions.add(hierarchy.getDimension());
            }
        }

        // Any cube dimension outside the referenced set is enough, so the search stops at the
        // first one found.
        IDimension unreferencedDimension = null;
        List<IDimension> cubeDimensions = mdxQuery.getReferencedCube().getDimensions();
        Iterator<IDimension> iterDim = cubeDimensions.iterator();
        while (iterDim.hasNext()) {
            IDimension dimension = iterDim.next();
            if (!referencedDimensions.contains(dimension)) {
                unreferencedDimension = dimension;
                break;
            }
        }
        if (unreferencedDimension != null) {
            mHasUnreferencedHierarchyForCalculation = 1;
            return true;
        }
        // When every dimension is referenced, a query for which isYukonProvider() is false still
        // returns true if some referenced dimension has a hierarchy that is not referenced.
        if (!mdxQuery.isYukonProvider()) {
            hIt = referencedHierarchies.iterator();
            while (hIt.hasNext()) {
                IDimension dimension = hIt.next().getDimension();
                Iterator<IHierarchy> hierIt = dimension.getHierarchies().iterator();
                while (hierIt.hasNext()) {
                    IHierarchy hierarchy = hierIt.next();
                    if (!referencedHierarchies.contains(hierarchy)) {
                        mHasUnreferencedHierarchyForCalculation = 1;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Passes every edge with an empty hierarchy list to its edge info, which assigns that edge's
     * pure calculations to the measures.
     */
    public void assignEdgeWithPureCalculationsToMeasure(MDXQuery theMdxQuery, IXQENodeFactory nodeFactory) {
        for (int i = 0; i < mEdgeInfos.length; i++) {
            if (mEdgeInfos[i].mHierObjs.isEmpty()) {
                mEdgeInfos[i].assignPureCalculationsToMeasure(theMdxQuery, nodeFactory);
            }
        }
    }

    /**
     * Returns false whenever the query supports set aliases. Otherwise it checks every edge
     * without stopping early, so each edge's check runs.
     */
    public boolean hasContextIndependentUpAndDownNestingNoSetAlias(PlanningEnvironment environment) {
        // 1002: MDX query node
        MDXQuery mdQuerySpec = (MDXQuery) mEdges[0].getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdQuerySpec.setAliasSupported()) {
            return false;
        }

        boolean b = false;
        for (int i = 0; i < mEdgeInfos.length; i++) {
            if (mEdgeInfos[i].hasContextIndependentUpAndDownNesting(environment)) {
                b = true;
            }
        }

        return b;
    }

    /**
     * Edges whose sort reports true are resolved with false as the flag, unlike the true used by
     * resolveWithinDetail. The state becomes REFORM_REQUIRED whether or not any edge changed.
     */
    public void sortEdgeGroupsNoUpAndDownNesting(final IXQENodeFactory nodeFactory, final PlanningEnvironment environment) {
        for (int i = 0; i < mEdgeInfos.length; i++) {
            if (!mEdgeInfos[i].mEmptyEdge && mEdgeInfos[i].sortEdgeGroupsNoUpAndDownNesting(environment)) {
                mEdgeInfos[i].resolveWithinDetail(nodeFactory, false, this);
            }
        }

        mState = REFORM_REQUIRED;
    }

    /**
     * True when the edge group has exactly one value set whose expression is a set function with
     * one child, and that child is either a bound model identifier or a member function with fewer
     * than four children. The value set is read as the group's first child.
     */
    private boolean projectsSingleMeasure(final V5EdgeGroup v5EdgeGroup) {
        final IXQEQueryNode[] valuesets = v5EdgeGroup.getChildrenOfType(V5NodeTypeEnum.VALUESET);
        if (valuesets.length == 1) {
            final V5ValueSet valueset = (V5ValueSet) v5EdgeGroup.getChild(0);
            final IXQEQueryNode expression = valueset.getChild(0);
            // 201101: member set control function; 201116 / 201085: its single set child
            if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN && expression.getNumberChildren() == 1){
                IXQEQueryNode setChild = expression.getChild(0);
                if (setChild.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
                    return true;
                } else if (setChild.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN && setChild.getNumberChildren() < 4) {
                    return true;
                }
            }
        }
 
        return false;
    }
    
    /**
     * Returns true at the first pair of non-empty edges (i < j) that both list currHier. When
     * normalizing measures, a pair is skipped instead if every edge group projecting currHier on
     * both edges sits directly under its edge.
     */
    private boolean isHierarchyProjectedOnMultipleEdges(final IHierarchy currHier, final MDXQuery mdxQuery, boolean normalizeMeasures) {
        if (mEdgeInfos.length < 2) {
            return false;
        }
        
        if (normalizeMeasures && !mdxQuery.isDMR() && mdxQuery.getUseLocalQueryProcessing()) {
            // No measure normalization for non-DMR queries using local query processing
            return false;    
        }

        List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
        for (int i = 0; i < mEdgeInfos.length; ++i) {
            if (!mEdgeInfos[i].mEmptyEdge) {

                ArrayList<IHierarchy> currHierList = mEdgeInfos[i].mHierObjs;

                if (currHierList.contains(currHier)) {
                    for (int j = i + 1; j < mEdgeInfos.length; ++j) {
                        if (!mEdgeInfos[j].mEmptyEdge) {
                            ArrayList<IHierarchy> nextHierList = mEdgeInfos[j].mHierObjs;

                            if (nextHierList.contains(currHier)) {
                                // For each pair the flag starts again from normalizeMeasures, so
                                // the nesting found for one pair does not affect the next.
                                boolean checkForMeasureNormalization = normalizeMeasures;      
                                                                 
                                // Collect the edge groups projecting the hierarchy; 101049: edge node
                                IXQEQueryNode[] v5EdgeGroups = mEdgeInfos[i].getEdge().getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
                                for (IXQEQueryNode v5EdgeGroup : v5EdgeGroups) {
                                    MDXHierInfo hierInfo = ((V5EdgeGroup) v5EdgeGroup).getHierarchyInfo();
                                    if (hierInfo != null && hierInfo.getNumProjectedHierarchies()>0 &&hierInfo.getProjectedHierarchy(0).equals(currHier)) {
                                        checkForMeasureNormalization = checkForMeasureNormalization && v5EdgeGroup.getParent().getType() == V5NodeTypeEnum.EDGE; 
                                        if (!messageContext.contains(v5EdgeGroup)) {                                            
                                            messageContext.add(v5EdgeGroup);
                                        }
                                    }
                                }
                                
                                v5EdgeGroups = mEdgeInfos[j].getEdge().getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
                                for (IXQEQueryNode v5EdgeGroup : v5EdgeGroups) {
                                    MDXHierInfo hierInfo = ((V5EdgeGroup) v5EdgeGroup).getHierarchyInfo();
                                    if (hierInfo != null && hierInfo.getNumProjectedHierarchies()>0 && hierInfo.getProjectedHierarchy(0).equals(currHier)) {
                                        checkForMeasureNormalization = checkForMeasureNormalization && v5EdgeGroup.getParent().getType() == V5NodeTypeEnum.EDGE;
                                        if (!messageContext.contains(v5EdgeGroup)) {                                            
                                            messageContext.add(v5EdgeGroup);
                                        }
                                    } 
                                }

                                if (checkForMeasureNormalization) {
                                    continue;
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Compares the report measure edge's ID with the last edge's ID. With no report measure edge
     * the stored -1 is compared, so the result is true only if the last edge's ID is -1.
     */
    private boolean measuresEdgeIsLast() {
        V5Edge lastEdge = (V5Edge) mEdges[mEdges.length -1];
        return mReportMeasureEdgeID.intValue() == lastEdge.getEdgeID();
    }
}
