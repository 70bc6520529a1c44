/*
 * Rewrites a cross-tab MDX query whose edges nest levels of one hierarchy in an incompatible
 * order, and wraps that query in a cell mapping decoration that later local processing uses to map
 * result cells. passesQueryCondition and passesNodeCondition gate the pass: it runs once per
 * query, and only when findFirstIncompatibleNestedHierarchy finds a nesting whose level ranges
 * conflict. That search goes through the recursive compatibleNesting checks and
 * getHierarchyDecorationMinMaxLevel. apply groups edge decorations per edge ordinal in
 * EdegCompatibleInfo. For each incompatible edge it either records a single tuple position or
 * calls addExtraSetForCellMapping to rebuild the edge set. replaceFillerWithDefaultMember swaps
 * filler tags for default members on tuples that moved.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPCellMappingDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPComputeCellOrdinalDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyCalculationDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPNestedHierarchyDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPSiblingHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXExcept;
import com.norbevia.xqe.ast.olap.MDXNull;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class adds the cell mapping decoration node.
 */
public class AddCellMappingDecoration extends Transformation {

    /**
     * Per-edge summary built by apply: the tuple positions and hierarchies seen on one edge
     * ordinal, and whether any nested decoration there was found incompatible.
     */
    private final class EdegCompatibleInfo {
        int mEdgeOrdinal = -1;
        /**
         * Holds the largest tuple position seen on the edge, because setLowsetTuplePosition keeps
         * the greater value; apply compares it with mHighestIncompatibleTuple.
         */
        int mLowestTuple = 0;
        /**
         * Smallest tuple position reported incompatible, or -1 while none has been reported;
         * setHighestIncompatibleTuple keeps the smaller value.
         */
        int mHighestIncompatibleTuple = -1;
        /**
         * Keyed by tuple position, so getHierarchyArray returns hierarchies in ascending position
         * order; the first hierarchy recorded for a position is the one kept.
         */
        TreeMap<Integer,IHierarchy> mHierList = new TreeMap<Integer, IHierarchy>();
        boolean mbCompatibleNesting = true;
        /**
         * Lazily filled cache of the mHierList values; once built, later additions to mHierList
         * are not reflected in it.
         */
        IHierarchy [] mHierArray = null;
        /**
         * Hierarchies whose hierarchy calculation decoration now sits at a tuple position
         * different from its original one; replaceFillerWithDefaultMember uses this set.
         */
        HashSet<IHierarchy> mRemovedTuples = new HashSet<IHierarchy>();

        private void setRemovedTuplePosition(IHierarchy hier) {
            mRemovedTuples.add(hier);
        }
            
        /**
         * Keeps the maximum: calls with 0, 2 and then 1 leave the field at 2.
         */
        private void setLowsetTuplePosition(int tuplePos) {
            if (mLowestTuple < tuplePos) mLowestTuple = tuplePos;
        }
            
        private void setHierarchyForTuplePosition(int tuplePos, IHierarchy aHier) {
            // Only the first hierarchy registered for a position is kept, so the decoration order
            // in apply decides ties.
            if (!mHierList.containsKey(new Integer(tuplePos))) {
                mHierList.put(new Integer(tuplePos), aHier);
            }
        }
            
        /**
         * Any call marks the edge incompatible. Calls for positions 2 and then 1 leave the field
         * at 1.
         */
        private void setHighestIncompatibleTuple(int tuplePos) {
            mbCompatibleNesting = false;
            if (mHighestIncompatibleTuple == -1 || 
                mHighestIncompatibleTuple > tuplePos) {
                mHighestIncompatibleTuple = tuplePos;
            }
        }
            
        /**
         * Builds the array once, ordered by ascending tuple position, so index 0 is the hierarchy
         * that addExtraSetForCellMapping uses for the end tag.
         */
        private IHierarchy[] getHierarchyArray() {
            if (mHierArray == null) {
                mHierArray = new IHierarchy[mHierList.size()];
                Collection<IHierarchy> vs = mHierList.values();
                Object [] hierArray = vs.toArray();
                for (int i = 0; i < hierArray.length; i++) {
                    mHierArray[i] = (IHierarchy)hierArray[i];
                }
            }
            return mHierArray;
        }
    }
        
    /**
     * Class constructor
     */
    public AddCellMappingDecoration()
    {
        // The pass runs in planning pass 43 on V5_RESULT_CELL_UPDATE nodes, which apply casts to
        // compute cell ordinal decorations.
        mName = "This transformation creates a cell mapping decoration.";
        mPassNumbers = new int[] { 43 };
        mTypes = new int []{ LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE };
    }

    /**
     * Builds per-edge compatibility info from the edge decorations. It then rewrites each
     * incompatible edge and records that edge's mapping in the newly inserted cell mapping
     * decoration.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // multiple MDXQueries are not expected 
        OLAPComputeCellOrdinalDecoration decoNode = (OLAPComputeCellOrdinalDecoration) node;
        // Only the first MDX query descendant is used, and the array is indexed without a length
        // check, so at least one query must exist.
        IXQEQueryNode[] mdxQueries = decoNode.getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false);
        
        MDXQuery mdxQuery = (MDXQuery) mdxQueries[0];
        IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();
        // Without data source support for incompatible nesting of the same hierarchy, the query is
        // rejected with the name of an offending hierarchy found by the same search that
        // passesNodeCondition uses.
        if (!capabilities.isSupported("v5.reportermode.incompatibleNestingSameHierarchy")){
        	IHierarchy hierarchy = findFirstIncompatibleNestedHierarchy(decoNode);
        	throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedIncompatipleNestingSameHierarchy,hierarchy.getName());
        }
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // The V5_SHOW_ALL node created here is what passesQueryCondition looks for, so inserting
        // it above the query keeps the pass from running a second time.
        OLAPCellMappingDecoration cellMapping = (OLAPCellMappingDecoration)
            nodeFactory.createNode(LocalProcessingNodeTypeEnum.V5_SHOW_ALL);
        // Decorate the generated query with cellmapping
        mdxQuery.insertParent(cellMapping);
        
        // Edges are later looked up by indexing this ordered array with an edge ordinal, which
        // relies on array position matching the ordinal.
        IXQEQueryNode[] mdxEdges = mdxQuery.getChildrenOfTypeOrdered(OLAPNodeTypeEnum.MDX_EDGE);
        IXQEQueryNode[] mdxCMs = mdxQuery.getChildrenOfTypeOrdered(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
        int i = 0;
        // Maps each hierarchy to its tag and filler-tag definitions in query order.
        // addExtraSetForCellMapping reuses the first of them and excludes all of them;
        // replaceFillerWithDefaultMember picks out the filler ones.
        HashMap<IHierarchy, ArrayList<MDXCalculatedMemberDefinition>> hierToCMMap = new HashMap<IHierarchy, ArrayList<MDXCalculatedMemberDefinition>>();
        // Maps an edge ordinal to the unique names of the calculated members adjusted for
        // incompatible nesting context; these names follow the end tag in that edge's cell mapping
        // list.
        HashMap<Integer, ArrayList<String>> calcNeedAdjustContext = new HashMap<Integer, ArrayList<String>>();
        for (i = 0; i < mdxCMs.length; i++) {
            MDXCalculatedMemberDefinition cmDef = (MDXCalculatedMemberDefinition)mdxCMs[i];
            // Only tag and filler-tag definitions are grouped per hierarchy; other calculated
            // members are not recorded in the map.
            if (cmDef.isFillerTag() || cmDef.isTag()) {
                if (hierToCMMap.containsKey(cmDef.getHierarchy())) {
                    ArrayList<MDXCalculatedMemberDefinition> list = hierToCMMap.get(cmDef.getHierarchy());
                    list.add(cmDef);
                } else {
                    ArrayList<MDXCalculatedMemberDefinition> list = new ArrayList<MDXCalculatedMemberDefinition>();
                    list.add(cmDef);
                    hierToCMMap.put(cmDef.getHierarchy(), list);
                }
            }
            // Collect cm being adjusted during incompatible nesting handling
            // Their mun needs to be added to cell ordinal mapping
            if (cmDef.isAdjustedForIncompatibleNestingContext()) {
                // Names are grouped by the edge ordinal stored on the definition itself.
                Integer edgeOrd = new Integer(cmDef.getEdgeOrdinal());
                ArrayList<String> munList = null;
                if (!calcNeedAdjustContext.containsKey(edgeOrd)) {
                    munList = new ArrayList<String>();
                    calcNeedAdjustContext.put(edgeOrd, munList);
                } else {
                    munList = calcNeedAdjustContext.get(edgeOrd);
                }
                munList.add(cmDef.getUniqueName());
            }
        }
        TreeMap<Integer,EdegCompatibleInfo> edgeInfos = new TreeMap<Integer,EdegCompatibleInfo>();

        // Edge decorations are visited in order; the two skipped types take no part in tuple
        // position or nesting bookkeeping.
        List<IXQEQueryNode> allDecos = decoNode.getDescendantsOfCategoryOrdered(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE, false); 
        for (i = 0; i < allDecos.size(); i++){
            OLAPEdgeDecoration aDeco = (OLAPEdgeDecoration) allDecos.get(i);
            if (aDeco.getType() == LocalProcessingNodeTypeEnum.V5_SUPPRESS_ROW_USING_EDGE_CONTEXT ||
                aDeco.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_VALUESET) continue;
            int edgeOrd = aDeco.getEdgeOrdinalProperty();
            Integer edgeOrdinal = new Integer(edgeOrd);
            EdegCompatibleInfo anEdgeInfo = null;
            if (!edgeInfos.containsKey(edgeOrdinal)) {
                anEdgeInfo = new EdegCompatibleInfo();
                anEdgeInfo.mEdgeOrdinal = edgeOrd;
                edgeInfos.put(edgeOrdinal,anEdgeInfo);
            } else {
                anEdgeInfo = edgeInfos.get(edgeOrdinal);
            }
            IHierarchy aHier = aDeco.getHierarchy();
            int tuplePos = aDeco.getTupleOrdinalProperty();
            // -1 means that no original tuple position applies to this decoration.
            int orgTuplePos = -1;
            // The tuple position of hierarchy calculation decoration changes after incompatible 
            // nesting handling. The change needs to be reflected in cell mapping decoration. 
            // Tuples removed here will be added back later. 
            if (aDeco.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL && 
                calcNeedAdjustContext.isEmpty()) 
            {
                orgTuplePos = ((OLAPHierarchyCalculationDecoration)aDeco).getOriginalTupleOrdinalProperty();
            }
            // A moved decoration counts at its original position for position tracking and marks
            // its hierarchy as removed, but it is still registered in mHierList under its current
            // position.
            if (orgTuplePos != -1 && orgTuplePos != tuplePos) {
                anEdgeInfo.setLowsetTuplePosition(orgTuplePos);
                anEdgeInfo.setRemovedTuplePosition(aHier);
            } else {
                anEdgeInfo.setLowsetTuplePosition(tuplePos);
            }
            anEdgeInfo.setHierarchyForTuplePosition(tuplePos, aHier);
            // Only nested hierarchy decorations are checked for compatibility; the minMax array
            // here is scratch and is discarded.
            if (aDeco.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE) {
                int [] minMax = new int[]{-1,-1};
                if (!compatibleNesting((OLAPNestedHierarchyDecoration)aDeco, minMax)) {
                    if (orgTuplePos != -1 && orgTuplePos != tuplePos) {
                        anEdgeInfo.setHighestIncompatibleTuple(orgTuplePos);
                    } else {
                        anEdgeInfo.setHighestIncompatibleTuple(tuplePos);
                    }
                }
            }
        }

        // Edges are handled in ascending ordinal order because edgeInfos is a TreeMap.
        Collection<EdegCompatibleInfo> vs = edgeInfos.values();
        Object [] edgeInfoArray = vs.toArray();
        for (i = 0; i < edgeInfoArray.length; i++) {
            EdegCompatibleInfo anEdgeInfo = (EdegCompatibleInfo)edgeInfoArray[i];
            if (anEdgeInfo.mbCompatibleNesting) continue;
            // Equality means every incompatible position equals the highest position on the edge,
            // so mapping by that single position suffices. With decorations at 0, 1 and 2 and the
            // incompatible one at 2, the check is 2 == 2. An incompatible one at 1 gives 1 != 2
            // and takes the else branch.
            if (anEdgeInfo.mHighestIncompatibleTuple == anEdgeInfo.mLowestTuple) {
                cellMapping.addEdgeForCellMapping(anEdgeInfo.mEdgeOrdinal, anEdgeInfo.mLowestTuple);    
                // Tuples whose calculation decoration moved still hold filler tags, so these are
                // replaced by default members.
                if (!anEdgeInfo.mRemovedTuples.isEmpty()) {
                    replaceFillerWithDefaultMember(nodeFactory, mdxQuery, (MDXEdge)mdxEdges[anEdgeInfo.mEdgeOrdinal], 
                        hierToCMMap, anEdgeInfo.mRemovedTuples);
                }
            } else {
                // There are hierarchies that are tied to new filler hierarchy because of
                // incompatible nesting relationships. For those hierarchies, return their
                // array for the filler
                MDXCalculatedMemberDefinition endTag = addExtraSetForCellMapping(nodeFactory, mdxQuery, 
                    (MDXEdge)mdxEdges[anEdgeInfo.mEdgeOrdinal], anEdgeInfo.getHierarchyArray(), hierToCMMap);
                // The cell mapping list for a rebuilt edge starts with the end tag definition,
                // followed by the unique names collected for that edge in calcNeedAdjustContext.
                ArrayList<Object> newList = new ArrayList<Object>();
                newList.add(endTag);
                ArrayList<String> list = calcNeedAdjustContext.get(new Integer(anEdgeInfo.mEdgeOrdinal));
                if (list != null) {
                    for (int j = 0; j < list.size(); j++) {
                        newList.add(list.get(j));
                    }
                }
                cellMapping.addEdgeForCellMapping(anEdgeInfo.mEdgeOrdinal, newList);
            }
        }
    }

    /**
     * Rebuilds the edge's single set as the alias of the original set, then a tag tuple, then the
     * crossjoin of per-hierarchy extracts minus the original set. hierList must be non-empty and
     * ordered by tuple position. Its first hierarchy gets a new tag member, and that member's
     * definition is returned.
     */
    protected MDXCalculatedMemberDefinition addExtraSetForCellMapping(
        IXQENodeFactory nodeFactory, MDXQuery mdxQuery, MDXEdge mdxEdge, 
        IHierarchy [] hierList,
        HashMap<IHierarchy, ArrayList<MDXCalculatedMemberDefinition>> hierToCMMap) 
    {
        MDXCalculatedMemberReference endTag = 
            MDXBuilder.buildTagMember(nodeFactory, hierList[0], mdxQuery);
        MDXCalculatedMemberDefinition endTagDef = endTag.getDefinition();
        // The edge must hold exactly one child and that child must be an MDX set expression;
        // otherwise an internal error is raised on the edge.
        if (mdxEdge.getNumberChildren() != 1) {
            mdxEdge.throwInternalError("");
        }
        IXQEQueryNode originalSet = mdxEdge.getChild(0);
        if (!(originalSet instanceof AbstractMDXSet)) {
            mdxEdge.throwInternalError("");
        }
        // The original set is detached before wrapping so that it comes back into the edge through
        // the alias definition below.
        mdxEdge.detachChild(originalSet);
        MDXSet mdxSet = (MDXSet) nodeFactory.createNode(
            OLAPNodeTypeEnum.MDX_SET);
        
        // now the begin tuple is the set alias
        MDXSetAliasReference aliasRef = null;
        // The alias definition gets a freshly generated unique name and becomes the first member
        // of the new set, so the original tuples come first on the edge.
        aliasRef = MDXBuilder.buildMDXSetAlias(nodeFactory, mdxQuery, (AbstractMDXSet)originalSet);
        MDXSetAliasDefinition aliasDef = aliasRef.getDefinition();
        aliasDef.setUniqueName(mdxQuery.createSetAliasUniqueName(""));
        mdxSet.addChild(aliasRef.getDefinition());
        
        // begin tuple
        MDXTuple mdxTuple = (MDXTuple) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
        mdxTuple.addChild(endTag);
        
        // Create filler members from hierarchies corresponding to the tuple positions
        // with reported incompatible nesting
        int i = 0;
        // for tuple position 0, it is endTag already   
        for (i = 1; i < hierList.length; i++) {
            // A hierarchy that already has tags reuses the first one in query order instead of
            // getting a new member.
            if (hierToCMMap.containsKey(hierList[i])) {
                ArrayList<MDXCalculatedMemberDefinition> list = hierToCMMap.get(hierList[i]);
                MDXCalculatedMemberReference aTag = (MDXCalculatedMemberReference) nodeFactory.createNode(
                    OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
                aTag.bind(list.get(0));
                mdxTuple.addChild(aTag);
            } else {
                // A new member with suffix _T, a null value and the maximum solve order is created
                // and flagged as a tag, so later steps treat it like the other tags.
                MDXCalculatedMemberReference aTag = 
                    MDXBuilder.buildMDXCalculatedMemberReference(
                        nodeFactory, mdxQuery, hierList[i], "_T", (MDXNull)nodeFactory.createNode(
                            OLAPNodeTypeEnum.MDX_NULL), SolveOrderUtil.getMaxMDXSolveOrder());
                aTag.getDefinition().setIsTag();
                mdxTuple.addChild(aTag);
            }
        }
        mdxSet.addChild(mdxTuple);
        
        // end tuple
        IXQEQueryNode [] extracts = new IXQEQueryNode[hierList.length];
        for (i = 0; i < hierList.length; i++) {
            extracts[i] = 
                nodeFactory.createNode(OLAPNodeTypeEnum.MDX_EXTRACT);
            // Each extract gets its own copy of the alias reference; without an alias, the
            // original set is deep-copied without calculated member definitions.
            if (aliasRef != null) {
                extracts[i].addChild(nodeFactory.copyNode(aliasRef));
            } else {
                IXQEQueryNode newSetExpr =
                    MDXBuilder.deepCopyExcludingCMDefs(nodeFactory, (AbstractMDXSet)originalSet, false);
                extracts[i].addChild(newSetExpr);
            }
            extracts[i].addChild(
                MDXBuilder.buildMDXBaseHierarchyExpr(nodeFactory, hierList[i]));
            // Existing tags of the hierarchy are excluded from its extract, so they do not appear
            // in the generated combinations.
            if (hierToCMMap.containsKey(hierList[i])) {
                ArrayList<MDXCalculatedMemberDefinition> list = hierToCMMap.get(hierList[i]);
                MDXSet aSet = (MDXSet) nodeFactory.createNode(
                    OLAPNodeTypeEnum.MDX_SET);
                for (int j = 0; j < list.size(); j++) {
                    MDXCalculatedMemberReference aTag = (MDXCalculatedMemberReference) nodeFactory.createNode(
                        OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
                    aTag.bind(list.get(j));
                    aSet.addChild(aTag);
                }
                extracts[i] = 
                    MDXBuilder.buildMDXExceptExpr(nodeFactory, (AbstractMDXSet)extracts[i], aSet, false); 
            }
        }
        MDXCrossjoin crossjoin = 
            MDXBuilder.buildMDXCrossjoinExpr(nodeFactory, extracts);
        MDXExcept mdxExcept = null;
        // The original tuples are subtracted so the edge does not repeat combinations already
        // listed under the alias.
        if (aliasRef != null) {
            mdxExcept = MDXBuilder.buildMDXExceptExpr(nodeFactory, 
                crossjoin, 
                (AbstractMDXSet)nodeFactory.copyNode(aliasRef),
                false);
        } else {
            mdxExcept = MDXBuilder.buildMDXExceptExpr(nodeFactory, crossjoin, 
                (AbstractMDXSet)nodeFactory.deepCopyNode(originalSet),
                false);
        }
        mdxSet.addChild(mdxExcept);
        mdxEdge.addChild(mdxSet);
        return endTagDef;
    }
    
    /**
     * For hierarchies whose tuple moved, replaces each reference on this edge to one of their
     * filler tags with that hierarchy's default member, then removes those filler definitions from
     * the query. Tags that are not fillers are left alone.
     */
    protected void replaceFillerWithDefaultMember(
        IXQENodeFactory nodeFactory, MDXQuery mdxQuery, MDXEdge mdxEdge, 
        HashMap<IHierarchy, ArrayList<MDXCalculatedMemberDefinition>> hierToCMMap,
        HashSet<IHierarchy> removedTuples) 
    {
        int i = 0;
        // fillerForHiers holds all filler members associated with hierarchies that have tuple
        // ordinal removed in hierarchy calculation decoration
        HashMap<MDXCalculatedMemberDefinition,IHierarchy> fillerForHiers =
        	new HashMap<MDXCalculatedMemberDefinition,IHierarchy>();
        
        // Builds a map from definition to hierarchy; a removed hierarchy with no entry in
        // hierToCMMap contributes nothing.
        Object[] hiers = removedTuples.toArray();
        for (i = 0; i < hiers.length; i++) {
            IHierarchy aHier = (IHierarchy)hiers[i];
            ArrayList<MDXCalculatedMemberDefinition> ls = hierToCMMap.get(aHier);
            if (ls != null) {
                for (int j = 0; j < ls.size(); j++) {
                    MDXCalculatedMemberDefinition calc = ls.get(j);
                    if (calc.isFillerTag()) {
                    	fillerForHiers.put(calc,aHier);
                    }
                }
            }
        }
            
        // References are collected before any replacement, so exchanging nodes inside the loop
        // does not change which references are visited.
        IXQEQueryNode [] calcRefs = mdxEdge.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE,false);
        for (i = 0; i < calcRefs.length; i++) {
            MDXCalculatedMemberReference aFiller = (MDXCalculatedMemberReference)calcRefs[i];
            MDXCalculatedMemberDefinition def = aFiller.getDefinition();
            if (fillerForHiers.containsKey(def)) {
            	IHierarchy hier = fillerForHiers.get(def);
            	// replace filler with default member expression
                MDXDefaultMember defaultMember = MDXBuilder.buildMDXDefaultMemberExpr(
                    nodeFactory, hier);
                // For data source type PC, a default member on a hierarchy other than its
                // dimension's default hierarchy is flagged as no member; in every other case the
                // flag is cleared.
                if (mdxQuery.getDataSourceType().equals("PC")
                		&& !hier.equals(hier.getDimension().getDefaultHierarchy())
                ) {
                	defaultMember.setPropertyIsNoMember(true);
                } else {
                    defaultMember.setPropertyIsNoMember(false);
                }
                aFiller.getParent().exchangeChildNode(aFiller, defaultMember);
            }
        }
        // remove filler tags from query
        Set<MDXCalculatedMemberDefinition> defs = fillerForHiers.keySet();
        // Definitions are detached only after every matching reference on the edge has been
        // replaced.
        Object [] fillers = defs.toArray();
        for (i = 0; i < fillers.length; i++) {
            mdxQuery.detachChild( (MDXCalculatedMemberDefinition)fillers[i]);
        }
    }
    
    /**
     * Returns false once a V5_SHOW_ALL node exists below the node, which happens after apply has
     * inserted one; otherwise it returns true.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node
        , PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        //To make sure everything works, the transformation can be applied only once.
        IXQEQueryNode[] cellmapDeco = 
            node.getDescendantsOfType(LocalProcessingNodeTypeEnum.V5_SHOW_ALL, false); 
        if (cellmapDeco != null && cellmapDeco.length > 0) {  
            traceQueryCondition(false, "Transformation was done.", trace);  
            return false;
        }
        traceQueryCondition(true, "There is one MDXQuery for xtab.", trace); 
        return true;
    }

    /**
     * validateChildren runs first on the compute cell ordinal decoration. The pass is then
     * selected only when an incompatible nested hierarchy exists, so a compatible query is left
     * unchanged.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node
        , PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // check validity of children under the compute cell ordinal decoration
        OLAPComputeCellOrdinalDecoration decoNode = (OLAPComputeCellOrdinalDecoration) node;
        decoNode.validateChildren();

        IHierarchy hierarchy = findFirstIncompatibleNestedHierarchy(decoNode);

        if (hierarchy!=null){
        	traceQueryCondition(true, "The same hierarchy nesting is incompatible.", trace);
        	return true;
        }
        traceQueryCondition(false, "The same hierarchy nesting is compatible.", trace);  
    	return false;
    }
    
    /**
     * Finds an incompatible nested hierarchy in OLAPComputeCellOrdinalDecoration.
     * @return IHierarchy or null if none
     */
    private IHierarchy findFirstIncompatibleNestedHierarchy(OLAPComputeCellOrdinalDecoration decoNode) {
        // Checks every nested hierarchy decoration below decoNode in order. The loop does not stop
        // at a match, so the result is the hierarchy of the last incompatible decoration, or null
        // if all are compatible.
        IHierarchy hierarchy = null;
		List<IXQEQueryNode> allHierNesting = decoNode.getDescendantsOfTypeOrdered(
    		LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE, false);
    	for (IXQEQueryNode hierNesting : allHierNesting){
    		OLAPNestedHierarchyDecoration nestedHierarchyDecoration = (OLAPNestedHierarchyDecoration) hierNesting;
    		int[] minMax = new int[] { -1, -1 };
    		if (!compatibleNesting(nestedHierarchyDecoration, minMax)){
    			hierarchy = nestedHierarchyDecoration.getHierarchy();
    		}
    	}
		return hierarchy;
	}

    /**
     * Checks whether the children of a nested decoration on its own edge and tuple position step
     * down through levels without going back up. The covered range is left in minMax as smallest
     * and largest level index, with -1 meaning unset. Children are merged in order: a range
     * starting above the current maximum fails, and one starting below it extends the range.
     */
    protected boolean compatibleNesting(OLAPNestedHierarchyDecoration nestDeco, int [] minMax) {
    	// measure hierarchy is always compatible with others
        if (nestDeco.getHierarchy().getDimension().isMeasuresDimension()) {
            return true;
        }

        IXQEQueryNode [] currentNodeChildren = nestDeco.getChildren();
        for (int i = 0; i < currentNodeChildren.length; i++) {
            // only nested, sibling or hierarchy decorations on the same edge and
            // tuple position are checked
            int nodeType = currentNodeChildren[i].getType();
            // Children on another edge or tuple position, or of any other type, are ignored.
            if ((nodeType == LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE || 
                nodeType == LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE || 
                nodeType == LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY) &&
                ((OLAPEdgeDecoration)currentNodeChildren[i]).getEdgeOrdinalProperty() == 
                nestDeco.getEdgeOrdinalProperty() &&
                ((OLAPEdgeDecoration)currentNodeChildren[i]).getTupleOrdinalProperty() == 
                nestDeco.getTupleOrdinalProperty()) 
            {
                int[] childMinMax = new int[]{-1,-1};
                // Each child's range is computed in a fresh array. Hierarchy decorations use their
                // referenced levels, nested ones recurse, and SQL value decorations go through the
                // sibling check after a cast.
                if (nodeType == LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY) {
                    getHierarchyDecorationMinMaxLevel(
                        (OLAPHierarchyDecoration)currentNodeChildren[i], childMinMax);
                } else if (nodeType == LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE) {
                    if (!compatibleNesting(
                            (OLAPNestedHierarchyDecoration)currentNodeChildren[i], childMinMax)) {
                        return false;
                    }
                } else {
                    if (!compatibleNesting((OLAPSiblingHierarchyDecoration)currentNodeChildren[i],
                        childMinMax)) {
                        return false;
                    }
                }
                // A child that reported no level, such as a measures nesting or a hierarchy
                // decoration without levels, does not affect the range.
                if (childMinMax[0] != -1) {
                    // Children at levels 1..2 and then 3..4 give [1,4]. A third child at 2..3
                    // fails because 4 > 2. A child starting exactly at the maximum, such as 4..5
                    // after [1,4], leaves minMax unchanged.
                    if (minMax[1] != -1 && minMax[1] > childMinMax[0]) {
                        return false;
                    } else if (minMax[1] == -1 || minMax[1] < childMinMax[0]) {
                        minMax[1] = childMinMax[1];
                        if (minMax[0] == -1 || minMax[0] > childMinMax[0]) {
                            minMax[0] = childMinMax[0];
                        }
                    }
                }
                
            }
        }
        return true;
    }
    
    /**
     * Widens minMax with the smallest and largest level indexes in
     * referencedLevelsSkippingCalculation; a missing or empty list changes nothing. When
     * descendantsOfCurrentmember is Boolean.TRUE, the largest index is used for both bounds. For
     * example, levels with indexes 1 and 3 give [1,3], or [3,3] with descendants set.
     */
    protected void getHierarchyDecorationMinMaxLevel(OLAPHierarchyDecoration hierDeco, int[] minMax) {
        boolean bUseLowestLevel = false;
        Object prop = hierDeco.getPropertyValue("descendantsOfCurrentmember");
        if (prop != null && prop.equals(Boolean.TRUE)) {
            bUseLowestLevel = true;
        }
        
        // Unchecked cast: the property value is taken to be a list of levels.
        List<ILevel> levels = (List)
            hierDeco.getPropertyValue("referencedLevelsSkippingCalculation");
        if (levels != null) {
            int highest = -1;
            int lowest = -1;
            for (int i = 0; i < levels.size(); i++) {
                ILevel aLevel = levels.get(i);
                int levelIdx = aLevel.getIndex();
                if (highest == -1 || highest > levelIdx) {
                    highest = levelIdx;
                }
                if (lowest == -1 || lowest < levelIdx) {
                    lowest = levelIdx;
                }
            }
            if (highest != -1 && lowest != -1) {
                if (!bUseLowestLevel) {
                    if (minMax[0] == -1 ||
                        minMax[0] > highest)
                    {
                        minMax[0] = highest;
                    }
                    if (minMax[1] == -1 ||
                        minMax[1] < lowest)
                    {
                        minMax[1] = lowest;
                    }
                } else {
                    if (minMax[0] == -1 ||
                        minMax[0] > lowest)
                    {
                        minMax[0] = lowest;
                    }
                    if (minMax[1] == -1 ||
                        minMax[1] < lowest)
                    {
                        minMax[1] = lowest;
                    }
                }
            }
        }
    }
    
    /**
     * Sibling children on the same edge and tuple position are unioned into minMax with no
     * ordering test, so a sibling decoration fails only when one of its nested children fails. For
     * example, children at 1..2 and 0..1 give [0,2].
     */
    protected boolean compatibleNesting(OLAPSiblingHierarchyDecoration siblingDeco, int [] minMax) {
        
        IXQEQueryNode [] currentNodeChildren = siblingDeco.getChildren();
        for (int i = 0; i < currentNodeChildren.length; i++) {
            // only nested or hierarchy decorations on the same edge and tuple position are checked
            int nodeType = currentNodeChildren[i].getType();
            // Unlike the nested check, SQL value decorations are not considered here; only nested
            // and hierarchy decorations are.
            if ((nodeType == LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE || 
                nodeType == LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY) &&
                ((OLAPEdgeDecoration)currentNodeChildren[i]).getEdgeOrdinalProperty() == 
                siblingDeco.getEdgeOrdinalProperty() &&
                ((OLAPEdgeDecoration)currentNodeChildren[i]).getTupleOrdinalProperty() == 
                siblingDeco.getTupleOrdinalProperty())
            {
                int[] childMinMax = new int[]{-1, -1};
                if (nodeType == LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY) {
                    getHierarchyDecorationMinMaxLevel(
                        (OLAPHierarchyDecoration)currentNodeChildren[i], childMinMax);
                } else {    
                    if (!compatibleNesting(
                        (OLAPNestedHierarchyDecoration)currentNodeChildren[i], childMinMax)) {
                        return false;
                    }
                }
                // A child with no level range is skipped; otherwise the bounds only widen.
                if (childMinMax[0] != -1) {
                    if (minMax[0] == -1 || minMax[0] > childMinMax[0]) {
                        minMax[0] = childMinMax[0];
                    }
                    if (minMax[1] == -1 || minMax[1] < childMinMax[1]) {
                        minMax[1] = childMinMax[1];
                    }
                }
            }
        }
        return true;
    }
    
}
