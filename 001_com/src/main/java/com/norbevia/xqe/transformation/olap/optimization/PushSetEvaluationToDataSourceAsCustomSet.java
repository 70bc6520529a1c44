/*
 * Translates the set expression under a pushdown-as-custom-set marker node into a V5 query set for
 * the data source, and puts a custom set that references that query in the set's place in the MDX
 * tree. apply builds an empty query set and may turn a HEAD with a constant count into a top-N row
 * limit. It records context hierarchies from the set's tuple argument and projects context levels,
 * then result levels with their ancestors, into the query. The returned data item names are
 * qualified with the inner query's name before the generator translates the expression itself.
 * After the swap, calculated members used only once and named sets no longer referenced are
 * detached. Any exception instead flags the set for local processing.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCustomSet;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXPushdownQueryDefinition;
import com.norbevia.xqe.ast.olap.MDXPushdownQueryReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.DMRMemberLoadQuery;
import com.norbevia.xqe.transformation.dmr.DMRPushdownQueryGenerator;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

/*
 * Replaces a set expression with a custom set that is evaluated by a pushdown query
 * sent to the underlying data source.
 */
public class PushSetEvaluationToDataSourceAsCustomSet extends Transformation {
    /**
     * Registers for planning pass 48 on marker nodes of type TNODE_PUSHDOWN_AS_CUSTOMSET;
     * passesNodeCondition accepts every such node.
     */
    public PushSetEvaluationToDataSourceAsCustomSet() {
        super();
        this.mName = "Push the evaluation of a set expression to underlying data source."; //$NON-NLS-1$
        this.mPassNumbers = new int[] { 48 };
        this.mTypes = new int[] { OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMSET };
    }


    /**
     * Builds the pushdown query definition under the enclosing MDX query. It then replaces the
     * marker's first child with a custom set whose children are the query reference, the context
     * string and one level expression per output level. The marker node is extracted on success
     * and on failure alike.
     */
    @SuppressWarnings("null")
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        
        // Any exception while building or rewriting is caught below, where the set is flagged for
        // local processing instead of being pushed down.
        try
        {

            XQENodeFactory nodeFactory = environment.getNodeFactory();
            // The enclosing MDX query supplies the cube, the pushdown query id and the named set
            // definitions, and receives the new definition node.
            MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

            // outputLevels gets the lowest result level of each projected hierarchy and becomes
            // the custom set's level arguments; the two item lists keep context-level and
            // result-level data items apart for the generator.
            List<ILevel> outputLevels = new ArrayList<ILevel>();
            List<DMRPushdownQueryGenerator.ContextDataItem> contextDataItemNames = new ArrayList<DMRPushdownQueryGenerator.ContextDataItem>();
            List<DMRPushdownQueryGenerator.ContextDataItem> ancestorDataItemNames = new ArrayList<DMRPushdownQueryGenerator.ContextDataItem>();

            DMRPushdownQueryGenerator g = new DMRPushdownQueryGenerator(environment,false);

            // The marker's first child is the set being pushed down; its level info decides which
            // levels the query returns.
            AbstractMDXNode pushdownTarget = (AbstractMDXNode)node.getChild(0);
            MDXLevelInfo projectedLevelInfo = pushdownTarget.getLevelInfo();

            // The locale comes from the first usable projected level and may be null when none is
            // found.
            V5QuerySet querySet = g.buildEmptyQuerySet("PushdownQuery", //$NON-NLS-1$
                                                       getModelLocale(environment, projectedLevelInfo));

            /*
             * If the set can be limited by a top-N row count on the query, the set
             * expression itself is not converted into the query.
             */
            boolean bUseTopNRows = setUseTopNRows( nodeFactory, querySet, pushdownTarget);

            // Hierarchies named in the set's context tuple go into explicitHier, which both
            // projectLevels calls then skip.
            HashSet<IHierarchy> explicitHier = new HashSet<IHierarchy>();
            String contextInfo = collectContextInfo(pushdownTarget, explicitHier);
            MDXLevelInfo contextLevelInfo = pushdownTarget.getContextLevelInfo();
            // A hierarchy the set itself projects is cleared from the context level info, so it
            // enters the query once, as a result level rather than a context level.
            for(IHierarchy hierarchy : projectedLevelInfo.getHierarchyInfo().getProjectedHierarchies())
            {
                if (contextLevelInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
                {
                    contextLevelInfo.clearProjectedLevels(hierarchy);
                }
            }
            // Context levels pass null for outputLevels, so they add data items but never become
            // custom set level arguments.
            this.projectLevels(environment, querySet, contextLevelInfo, contextDataItemNames, null, explicitHier);
            // Result levels are projected after the context levels and also fill outputLevels.
            this.projectLevels(environment, querySet, projectedLevelInfo, ancestorDataItemNames, outputLevels, explicitHier);

            List<V5Query> queryList = DMRPushdownQueryGenerator.getOrderedQueryList(querySet);

            // The first query in the ordered list is treated as the inner query whose local item
            // names the generator must reference.
            V5Query innerQuery = queryList.get(0);
            // fix up ContextDataItems
            for(DMRPushdownQueryGenerator.ContextDataItem contextDi : contextDataItemNames)
            {
                // Each item name returned by addLevelToV5QuerySet is mapped to its local name in
                // the inner query and then prefixed with the inner query's name.
                String innerQueryDiName = DMRPushdownQueryGenerator.getLocalDataItemName(contextDi.getContextItem(), innerQuery, querySet);
                innerQueryDiName = UniqueNameGenerator.appendUniqueName(UniqueNameGenerator.createSingleNamePart(innerQuery.getV5QueryName()), innerQueryDiName);
                contextDi.setContextItem(innerQueryDiName);
            }

            // fix up AncestorDataItems
            for(DMRPushdownQueryGenerator.ContextDataItem contextDi : ancestorDataItemNames)
            {
                // Same renaming as above for the result-level items.
                String innerQueryDiName = DMRPushdownQueryGenerator.getLocalDataItemName(contextDi.getContextItem(), innerQuery, querySet);
                innerQueryDiName = UniqueNameGenerator.appendUniqueName(UniqueNameGenerator.createSingleNamePart(innerQuery.getV5QueryName()), innerQueryDiName);
                contextDi.setContextItem(innerQueryDiName);
            }

            // With a top-N row limit the HEAD is already expressed on the query, so the set
            // expression is not translated.
            if (!bUseTopNRows)
            {
                StringBuilder buffer = new StringBuilder();
                g.visit(pushdownTarget, querySet, contextDataItemNames, ancestorDataItemNames, buffer);
            }

            // useMeasure is read after visit, so on the top-N path it reflects only what the
            // generator saw while projecting levels.
            if (g.useMeasure() == false)
            {
                // no measure is used: if the cube has detail filters,
                // the query set is marked with version 0
                CubeWrapper cube = (CubeWrapper) mdxQuery.getReferencedCube();
                if (!cube.getDetailFilters().isEmpty())
                    querySet.setPropertyValue("v5Version", 0); //$NON-NLS-1$
            }

            // add PushdownQueryDefinition object to MDX tree
            MDXPushdownQueryDefinition pushdownQuery = (MDXPushdownQueryDefinition) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_PUSHDOWN_QUERY_DEFINITION);
            mdxQuery.addChild(pushdownQuery);
            pushdownQuery.setPushdownQuery(querySet);
            // The name prefix plus the query's next pushdown id gives each pushdown definition in
            // one MDX query its own name.
            pushdownQuery.setUniqueName("XQE_PUSHDOWNQUERY" + mdxQuery.getNextPushdownQueryId()); //$NON-NLS-1$

            // add PushdownQueryReference to the MDX tree
            MDXPushdownQueryReference pushdownQueryRef =
                (MDXPushdownQueryReference) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_PUSHDOWN_QUERY_REFERENCE);
            pushdownQueryRef.bind(pushdownQuery);
            
            // The string constant holds the XML-like context description from collectContextInfo,
            // e.g. "<c v='true'></c>" when no context hierarchy was found.
            MDXStringConstant contextIndependentFlag = (MDXStringConstant)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_STRING_CONSTANT);
            contextIndependentFlag.setConstantValue(contextInfo);

            MDXCustomSet customSet = (MDXCustomSet) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CUSTOM_SET);
            customSet.addChild(pushdownQueryRef);
            customSet.addChild(contextIndependentFlag);            

            for (ILevel level : outputLevels) {
                customSet.addChild(MDXBuilder.buildMDXBaseLevelExpr(nodeFactory, level));
            }
            
            // Before replacing the set expression with the CustomSet, remove the calculated
            // member definitions that are referenced only once.
            IXQEQueryNode[] calcRefs = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE,
                                                                 false);
            // Now clean up local calculated members that the sub expression may be referencing
            for (IXQEQueryNode calcRef : calcRefs) {
                // The definitions are inspected before the subtree leaves the tree, while the
                // references inside it can still be found.
                MDXCalculatedMemberDefinition calcDef = ((MDXCalculatedMemberReference) calcRef).getDefinition();
                // A count of one means the reference found in this subtree is the definition's
                // only user, so the definition has no user once the subtree is pushed down.
                if (calcDef.getCalcMemberRefs().size() == 1) {
                    calcDef.detach();
                }
            }
            
            // now swap out the original set sub-tree with the customSet we just built.
            pushdownQuery.setPushdownMDXExpression((AbstractMDXSet) node.getChild(0).exchange(customSet));
            // The marker node is extracted now that its child is the custom set.
            node.extract();

            // Named set definitions that are no longer referenced are removed.
            IXQEQueryNode[] namedSet = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION);
            // Named set references are checked after the swap, so references inside the removed
            // subtree no longer count.
            for (int i = 0; i < namedSet.length; i++) {
                if (!mdxQuery.isSetSpecificationReferenced((MDXNamedSetDefinition)namedSet[i])) {
                    namedSet[i].detach();
                }
            }


        }
        catch (Exception e)
        {
            // If exception occurs, mark the set so that it is processed
            // locally.
            node.getChild(0).setPropertyValue("local_process_only", Boolean.TRUE); 
            // The marker is extracted here too, leaving the flagged set in the tree to be
            // evaluated locally.
            node.extract();
        }
    }
    
    /**
     * Find the locale to use for member query generated for the source levels.
     * 
     * @param environment Planning environment
     * @param projectedLevelInfo Levels in the set being pushed down to the data source.
     * 
     * @return Locale of the projected levels' default locale or <code>null</code> if locale cannot be determined
     */
    public static Locale getModelLocale(PlanningEnvironment environment, MDXLevelInfo projectedLevelInfo)
    {
        // Measures and dummy dimensions are skipped. The first hierarchy with projected levels
        // whose lowest non-calculated level wraps a non-null level decides the locale. Other
        // hierarchies are passed over, and null is returned if none qualifies.
        for(IHierarchy hierarchy : projectedLevelInfo.getHierarchyInfo().getProjectedHierarchies())
        {
            if(hierarchy.getDimension().isMeasuresDimension() || isDummyDimension(hierarchy.getDimension()))
            {
                continue;
            }
            
            List<ILevel> projectedLevels = projectedLevelInfo.getProjectedLevels(hierarchy);
            if(!projectedLevels.isEmpty())
            {
                ILevel level = projectedLevelInfo.getLowestProjectedLevelsSkipCalculation(hierarchy);
                level = ((MDXLevelInfo.LevelInfo)level).getLevel();
                if(level instanceof LevelWrapper)
                {
                    level = ((LevelWrapper)level).getWrappedLevel();
                    if (level != null)
                    {
                        return environment.getMetadataConnection().getDefaultLocale(level);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns true only for HEAD(set, numeric constant) when the DMR provider supports
     * CustomSetUseTopN and the inner set is the members of a base level or the children of a base
     * member. In that case the constant's text is stored as topNRows on the first query result
     * definition, so HEAD(level.Members, 10) gives topNRows "10".
     */
    private boolean setUseTopNRows( 
            XQENodeFactory nodeFactory,
            V5QuerySet querySet, 
            AbstractMDXNode pushdownTarget) 
    {
        if ( pushdownTarget.getType() != OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION )
        {
            return false;
        }

        MDXHeadTailFunction headFunc = (MDXHeadTailFunction) pushdownTarget;
        if ( headFunc.getOperatorType() != MDXHeadTailFunction.HEAD )
        {
            return false;
        }

        if( headFunc.getNumberChildren() == 2 && 
                headFunc.getChild(1).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT )
        {
            // Provider capabilities are looked up, and added if absent, under the key "DMR".
            IDataSourceCapabilities providerCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities("DMR");
            if(!providerCapabilities.isSupported("CustomSetUseTopN")){
                return false;
            }

            // get the set under the first child
            IXQEQueryNode setChild = IdentifyPushdownCandidate.getSetChild(headFunc.getChild(0), null);
            boolean support = false;
            // The members-of-a-level case needs no extra filter; the !support test below keeps it
            // from also taking the children branch.
            if (setChild.getNodeType() == OLAPNodeTypeEnum.MDX_MEMBERS
                    && setChild.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL )
            {
                support = true;
            }
            
          if( !support &&
               setChild.getNodeType() == OLAPNodeTypeEnum.MDX_CHILDREN
               &&  setChild.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER )
          { 
              // For the children case, the first query gets a detail filter, applied before auto
              // aggregation, built from the member's level, external name and logical property.
              support = true;
              //restrict the query to the member with an IN detail filter
              BaseMember baseMUN =(BaseMember) setChild.getChild(0); 
              V5Query query = (V5Query) querySet.getFirstDescendantOfTypeOrdered( 
                      V5NodeTypeEnum.QUERY, false);
              ILevel level = baseMUN.getLevel();
              String mun = baseMUN.getExternalName();
              String logical = (String) baseMUN.getPropertyValue("logical"); //$NON-NLS-1$
              IXQEQueryNode in = DMRMemberLoadQuery.createInExpression(nodeFactory, level, mun, logical);
              V5DetailFilter detailFilter = (V5DetailFilter) nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
              detailFilter.setPostAutoAggregation(false);
              detailFilter.addChild(in);
              query.addChild(detailFilter);          
          }
          // Any other inner set shape returns false before the query result definition is touched.
          if( !support )
          {
              return false;
          }
          
          MDXNumericConstant constNum = (MDXNumericConstant) headFunc.getChild(1);
          IXQEQueryNode qrd = querySet.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.QUERYRESULTDEFINITION, false);          
          qrd.setPropertyValue("topNRows", constNum.getConstantValue().toString());
            return true;
        }

        return false;
    }

    /**
     * Builds "<c v='true'>" followed by one hierarchy element per qualifying tuple member and
     * closing "</c>", and adds each such hierarchy to hs. A tuple member qualifies when it is a
     * non-measure default member or a root-level base member of a non-measure hierarchy.
     */
    private String collectContextInfo(AbstractMDXNode pushdownTarget, HashSet<IHierarchy> hs)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<c v='true'>"); //$NON-NLS-1$

        // The tuple argument is child 1 of most functions but child 2 of TopBottom functions.
        int tuplePos = 1;
        if( pushdownTarget.getType() == OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION)
        {
            tuplePos = 2;
        }

        IXQEQueryNode v = pushdownTarget.getChild( tuplePos );

        // For Filter, child 1 is the condition: its single child is used, or of two children the
        // one whose partner is a CONSTS type. Comparing a value to 100, for example, picks the
        // value. Any other shape leaves v null and gives an empty context.
        if ( pushdownTarget.getType() == OLAPNodeTypeEnum.MDX_FILTER)        
        {
            // take the only child, or the non-constant one of two children
            IXQEQueryNode[] children = v.getChildren();
            v = null;
            if (children.length == 1) {
                v = children[0];
            }
            else
            if (children.length == 2) {
                if (children[1].isOfTypes(CONSTS)) {
                    v = children[0];  
                }
                else
                if (children[0].isOfTypes(CONSTS)) {
                    v = children[1];
                }
            }
        }
        
        if ( v != null && v.getType() == OLAPNodeTypeEnum.MDX_VALUE
                && v.getNumberChildren() == 1 )
        {
            // get the member sets
            IXQEQueryNode tp = v.getChild(0);
            if ( tp.getType() == OLAPNodeTypeEnum.MDX_TUPLE )
            {
                IXQEQueryNode[] members = tp.getChildren();
                for (IXQEQueryNode mb : members ) {
                    IHierarchy h = null;
                    int type = mb.getType();
                    if ( type == OLAPNodeTypeEnum.MDX_BASE_MEMBER )
                    {
                        BaseMember aMb = (BaseMember)mb;
                        IHierarchy tmp = aMb.getHierarchy();
                        if ( !tmp.getDimension().isMeasuresDimension()  &&
                             aMb.getLevel().isRootLevel() )
                        {
                            h = tmp;
                        }
                    }
                    else if (type == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER )
                    {
                        MDXDefaultMember aDefaultMb = (MDXDefaultMember)mb;
                        IHierarchy tmp = aDefaultMb.getHierarchy();
                        if ( !tmp.getDimension().isMeasuresDimension() ) {
                           h = tmp;
                        }
                    }

                    if ( h != null )
                    {
                        hs.add(h);
                        sb.append("<hierarchy name='"); //$NON-NLS-1$
                        // Hierarchy unique names are XML-escaped, since they go inside a
                        // single-quoted attribute.
                        sb.append(StringEscapeUtils.escapeXml(h.getUniqueName()));
                        sb.append("' />"); //$NON-NLS-1$
                    }
                }
            }
        }
        sb.append("</c>"); //$NON-NLS-1$
        return sb.toString();
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        return true;
    }

    /**
     * Matches three fixed names exactly and case-sensitively; such dimensions are left out of both
     * locale lookup and level projection.
     */
    private static boolean isDummyDimension(IDimension dim)
    {
        String dimName = dim.getName();
        if (dimName.equals("dummy") || dimName.equals("secondDummy")
                || dimName.equals("tagDimension"))
            return true;

        return false;

    }
    /**
     * Node types treated as constants when picking the non-constant side of a Filter condition.
     */
    private static final int [] CONSTS = { OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT,
                                    OLAPNodeTypeEnum.MDX_NULL,
                                    OLAPNodeTypeEnum.MDX_STRING_CONSTANT,
                                    OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT
                            };

    /**
     * For each projected hierarchy that is not a measure, dummy or explicit context hierarchy,
     * takes the lowest non-calculated level and adds it with all ancestors below the root to the
     * query set, top-down. For Year > Quarter > Month under a root level, a lowest level of Month
     * adds Year, Quarter, Month in that order.
     */
    private void projectLevels(PlanningEnvironment environment,
                             V5QuerySet querySet,
                             MDXLevelInfo projectedLevelInfo,
                             List<DMRPushdownQueryGenerator.ContextDataItem> resultDataItemList,
                             List<ILevel> outputLevels,
                             HashSet<IHierarchy> explicitHier)
    {

        // A separate generator instance is used here only to add levels to the query set.
        DMRPushdownQueryGenerator g = new DMRPushdownQueryGenerator(environment,false);

        for(IHierarchy hierarchy : projectedLevelInfo.getHierarchyInfo().getProjectedHierarchies())
        {
            if(hierarchy.getDimension().isMeasuresDimension() || isDummyDimension(hierarchy.getDimension()))
            {
                continue;
            }

            List<ILevel> projectedLevels = projectedLevelInfo.getProjectedLevels(hierarchy);
            if(!projectedLevels.isEmpty())
            {
                // hierarchies collected from the context tuple are skipped
                if (explicitHier.contains(hierarchy))
                    continue;

                ILevel level = projectedLevelInfo.getLowestProjectedLevelsSkipCalculation(hierarchy);
                level = ((MDXLevelInfo.LevelInfo)level).getLevel();
                // Only LevelWrapper levels become output levels, and only when a list is supplied.
                if (outputLevels != null && level instanceof LevelWrapper)
                    outputLevels.add(level);

                List<ILevel> ancestorLevels = new ArrayList<ILevel>();

                // Inserting at index 0 while walking up reverses the order to top-down; the root
                // level itself is never added.
                while ( ! level.isRootLevel() )
                {
                    ancestorLevels.add( 0, level);
                    level = level.getPreviousLevel();
                }

                for (ILevel aLevel : ancestorLevels)
                {
                    resultDataItemList.add(g.addLevelToV5QuerySet((LevelWrapper)aLevel, true, querySet));
                }
            }
        }

    }

}
