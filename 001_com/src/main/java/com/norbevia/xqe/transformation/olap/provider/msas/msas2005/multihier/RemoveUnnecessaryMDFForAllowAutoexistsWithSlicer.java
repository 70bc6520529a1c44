package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeYukonImplicitMembers;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;
import com.norbevia.xqe.transformation.olap.util.CalcMemberReferencePrefixes;

import java.util.ArrayList;
import java.util.List;

/**
 * Remove all MDF for the hierarchy in the EDGE which is not in the slicer
 * only when
 * 1) AllowAutoexistsWithSlicer is enable
 * 2) when there is a dimension line.
 */
public final class RemoveUnnecessaryMDFForAllowAutoexistsWithSlicer extends YukonTransformation
{
    /** Property key set on the tNode once the transformation has been applied. */
    public static final String TRANSFORMATION_APPLIED = "RemoveUnnecessaryMDFForAllowAutoexistsWithSlicerApplied";

    /**
     * Constructor for RemoveUnnecessaryMDFForAllowAutoexistsWithSlicer.
     */
    public RemoveUnnecessaryMDFForAllowAutoexistsWithSlicer()
    {
        // Runs in pass 44 on nodes of type 1142, the same pass and type as
        // RemoveImplicitMembersAfterApplied.
        mName = "Remove unnecessary MDF for AllowAutoexistsWithSlicer.";
        int[] passIds = { 44};
        mPassNumbers = passIds;
        int[] types = { OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS};
        mTypes = types;
    }


    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment env)
    {
        XQETrace myTrace = env.getTrace();

        // apply only once
        if( node.getPropertyValue( TRANSFORMATION_APPLIED) == Boolean.TRUE)
        {
            traceNodeCondition( false, "The transformation was already applied.", myTrace);
            return false;
        }

        // the following codes check the flag of AllowAutoexistsWithSlicer. If it is false, return false
        boolean allowAutoExistsInSlicer = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE).
                getBooleanProperty("queryPlanning.AllowAutoexistsWithSlicer[@enabled]", false);
        // The setting defaults to false when it is absent from the configuration.
        if( !allowAutoExistsInSlicer)
        {
            traceNodeCondition( false, "AllowAutoexistsWithSlicer is not enable.", myTrace);
            return false;
        }

        // only when there is a dimension line it will go ahead.
        TNodeYukonImplicitMembers tNode = (TNodeYukonImplicitMembers) node;
        MDXQuery mdxQueryNode = (MDXQuery) tNode.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY);
        // Every later step reads the dimension line's hierarchies, so without one nothing can be
        // decided.
        if( mdxQueryNode.getDimensionLine() == null)
        {
            traceNodeCondition( false, "There is no dimension line.", myTrace);
            return false;
        }



        // Traced
        traceNodeCondition( true,    // gets the pass here
                            "The transformation is applicable.",
                            myTrace);
        return true;
    }


    @Override
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment env)
    {
        TNodeYukonImplicitMembers tNode = (TNodeYukonImplicitMembers) node;
        MDXQuery mdxQueryNode = (MDXQuery) tNode.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY);

        // list of the master list will be needed
        List<List<MDXCalculatedMemberReference>> listOfUsefulMDFCalcLists = new ArrayList();  // master list of main-lined top calc in slicer
        // Top-level tNode MDFs, in the order in which they were collected; index i matches entry i
        // of the master list.
        List<MDXCalculatedMemberReference> listOfTopMDFInTNode = new ArrayList();  // list of top member inside tnode


        // loop through each and check whether they are top level
        for( int i = 0; i < tNode.getNumberChildren(); i++)
        {
            AbstractMDXMember member = (AbstractMDXMember) tNode.getChild( i);
            if( CalcMemberReferencePrefixes.isMDF( member))
            {
                MDXCalculatedMemberReference mdfCalc = (MDXCalculatedMemberReference) member;
                // An MDF whose hierarchies are all projected by the dimension line is removed with
                // its definition.
                if( isDimLineProjectsSameHierarchies( mdfCalc, mdxQueryNode))
                {
                    // is top level && the projected hierarchy is in the dimension line
                    removeMDFCalc( mdfCalc, mdxQueryNode);
                    i--;

                }else{
                    // create a new list for this top level member and collect the useful MDFs into it
                    List<MDXCalculatedMemberReference> mdfCalcList = new ArrayList();
                    // The list is appended before collecting, because collecting adds to the last
                    // list of the master list.
                    listOfUsefulMDFCalcLists.add( mdfCalcList);
                    collectMDFWichDimensionAndHierarchyAreInSlicer( mdfCalc, mdxQueryNode, tNode, listOfTopMDFInTNode, listOfUsefulMDFCalcLists);
                }
            }
        }

        // number of calculatedMember reference
        IXQEQueryNode[] tNodeMembers = tNode.getChildren();
        int usefulMDFPos = 0;  // the pos of the nested in MDF list
        int numOfCalc = 0;
        // Starts at -1 because it is incremented before each use, so the first top-level MDF reads
        // entry 0.
        int tNodeMemberIdx = -1;  // increament so use -1
        for( IXQEQueryNode tNodeMember : tNodeMembers)
        {
            if( CalcMemberReferencePrefixes.isMDF( (AbstractMDXMember) tNodeMember))
            {
                numOfCalc++;
            }
            // found in the top member to do the fix.
            if( listOfTopMDFInTNode.contains( tNodeMember))
            {
                tNodeMemberIdx++;
                // Indexing relies on the order of the earlier loop: the nth top MDF found there
                // owns the nth list.
                List<MDXCalculatedMemberReference> currMDFCalcList = listOfUsefulMDFCalcLists.get( tNodeMemberIdx);
                // nothing useful in the list, so the member is removed
                if( currMDFCalcList.isEmpty())
                {
                    // Every MDF in this chain conflicts with the dimension line, so the top member
                    // is dropped.
                    tNodeMember.detach();
                    continue;
                }

                usefulMDFPos = 0;  // start with 0
                fixMDF( (MDXCalculatedMemberReference) tNodeMember, currMDFCalcList, usefulMDFPos, mdxQueryNode);
            }
        }

        // The count is taken from the children snapshot taken before detaching, so members removed
        // in this loop are still counted.
        if( numOfCalc == 0
            && tNode.getContainsSlicerCalcMember())
        {
            // set flag to false if there is no MDF calculated member in the tNode
            tNode.setContainsSlicerCalcMember( false);
        }

        // remove the tNode if there is no child at all
        if( tNode.getNumberChildren() == 0)
        {
            // An empty tNode is removed from the tree; the applied flag is still set on the
            // detached node.
            tNode.detach();
        }

        // mark the transformation as applied.
        tNode.setPropertyValue( TRANSFORMATION_APPLIED, Boolean.TRUE);

    }




    //////////////////////////////////////////////////////
    /// Helper method starts here...
    //////////////////////////////////////////////////////

    /**
     * Fixing the nested MDF. The whole list will get fixed here.
     *
     * @param targetMDF                 target MDX calculatedMember reference that has to be replaced amd fixed.
     * @param usefulMDFCalcList         the list of MDX Calculated Member Ref needed to be fix.
     * @param usefulMDFPos              the position of the current MDX Calc member ref.
     * @param mdxQueryNode              Query node contains the dimension line.
     */
    public static void fixMDF( MDXCalculatedMemberReference targetMDF, List<MDXCalculatedMemberReference> usefulMDFCalcList, int usefulMDFPos, MDXQuery mdxQueryNode)
    {
        // Walks the list from usefulMDFPos: the entry there is the replacement for targetMDF and
        // the next entry, if any, is the inner one.
        MDXCalculatedMemberReference outerMDF = usefulMDFCalcList.get( usefulMDFPos);
        MDXCalculatedMemberDefinition outerMDFDef = outerMDF.getDefinition();
        MDXCalculatedMemberReference innerMDF = null;
        int numOfMDFs = usefulMDFCalcList.size();
        if( numOfMDFs > usefulMDFPos + 1)
        {
            innerMDF = usefulMDFCalcList.get( usefulMDFPos + 1);
        }

        boolean needReplacement = foundSameDimensionDifferentHierarchyInDimLine( targetMDF, mdxQueryNode);

        // Type 1059 marks a definition wrapping a tuple, and 1060 one whose set may carry a
        // second, nested part.
        if( outerMDFDef.getChild( 0).getType() == OLAPNodeTypeEnum.MDX_VALUE)
        {
            if( needReplacement)
            {
                // replace targetMDF with outerMDF in the same position.
                targetMDF.getParent().exchangeChildNode( targetMDF, outerMDF);
            }else{
                // targetMDF stays, only its definition gets outerMDF added,
                // but only if the target has only one member in the set.
                if( targetMDF.getDefinition().getChild( 0).getType() == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION
                    && targetMDF.getDefinition().getChild( 0).getNumberChildren() == 1)
                {
                    targetMDF.getDefinition().getChild( 0).addChild( outerMDF);
                }
            }
            MDXCalculatedMemberReference nestedMember = (MDXCalculatedMemberReference)
                          outerMDFDef.getChild(0).getChild( 0).getFirstChildByType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
            // Recursion goes on only while the list has a further entry, so each level consumes
            // one list position.
            if( nestedMember != null
                && CalcMemberReferencePrefixes.isMDF( nestedMember)
                && numOfMDFs > usefulMDFPos + 1)
            {
                // fix the nested MDF with the next entry of the list
                fixMDF( nestedMember, usefulMDFCalcList, usefulMDFPos + 1, mdxQueryNode);
            }else if( nestedMember != null
                      && CalcMemberReferencePrefixes.isMDF( nestedMember)
                      && numOfMDFs == usefulMDFPos + 1){
                // this is the last item in the list.
                // if there is no like that in the dimension line then it stays, otherwise, lose it.
                if( foundSameDimensionDifferentHierarchyInDimLine( nestedMember, mdxQueryNode))
                {
                    nestedMember.detach();
                }
            }

        }else if( outerMDFDef.getChild( 0).getType() == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION){

            // Only the two-child form carries a nested tuple in its second child.
            if( outerMDFDef.getChild( 0).getNumberChildren() == 2)
            {
                IXQEQueryNode summSecondChild = outerMDFDef.getChild( 0).getChild( 1);
                if( summSecondChild.getType() == OLAPNodeTypeEnum.MDX_VALUE
                    && summSecondChild.getChild( 0).getType() == OLAPNodeTypeEnum.MDX_TUPLE)
                {
                    // remove or replace the nested MDX Calc
                    MDXCalculatedMemberReference nestedCalc = (MDXCalculatedMemberReference) summSecondChild.getChild( 0).getFirstChildByType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
                    if( nestedCalc != null)
                    {
                        boolean nestedNeedReplacement = false;
                        if(CalcMemberReferencePrefixes.isMDF(nestedCalc))
                        {
                            // an MDF that is not in the list needs the fix
                            nestedNeedReplacement = !usefulMDFCalcList.contains( nestedCalc);
                        }else{
                            nestedNeedReplacement =  foundSameDimensionDifferentHierarchyInDimLine( nestedCalc, mdxQueryNode);
                        }

                        if( nestedNeedReplacement)
                        {
                            // replace the nested calc with innerMDF
                            if( innerMDF != null)
                            {
                                nestedCalc.getParent().getParent().exchangeChildNode( nestedCalc, innerMDF);
                            }else{
                                // Without an inner MDF to substitute, the grandparent that holds
                                // the nested tuple is removed.
                                nestedCalc.getParent().getParent().detach();
                            }
                        }

                        // nest the next MDX calcs
                        if( nestedCalc.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE
                            && CalcMemberReferencePrefixes.isMDF(nestedCalc)
                            && numOfMDFs > usefulMDFPos + 2)
                        {
                            fixMDF( nestedCalc, usefulMDFCalcList, usefulMDFPos + 1, mdxQueryNode);
                        }

                    }else{

                        // no calculated member reference, check the first member of the tuple instead
                        AbstractMDXMember tupleMember = (AbstractMDXMember) summSecondChild.getChild( 0).getChild( 0);
                        boolean nestedNeedReplacement = foundSameDimensionDifferentHierarchyInDimLine( tupleMember, mdxQueryNode);

                        if( nestedNeedReplacement)
                        {
                            if( innerMDF != null)
                            {
                                tupleMember.getParent().exchangeChildNode( tupleMember, innerMDF);
                            }else{
                                tupleMember.getParent().getParent().detach();
                            }
                        }
                    }
                }
            }
            // Runs after the nested fix so that outerMDF's definition is already adjusted when it
            // replaces the target.
            if( needReplacement)
            {
                // replace targetMDF with outerMDF
                targetMDF.getParent().exchangeChildNode( targetMDF, outerMDF);
            }else{
                if( innerMDF != null
                    && outerMDFDef.getChild( 0).getNumberChildren() == 1)
                {
                    // adds the nested MDF to the set of the outer definition
                    outerMDFDef.getChild( 0).addChild( innerMDF);
                }
            }
        }
    }


    /**
     * Test whether the dimension line projects the hierarchies projected by the mdx calc Member.
     *
     * @param mdfCalc                   MDX calculated Member reference to check the hierarchy and dimension to see it needs to be removed.
     * @return boolean                  true if has same hierarchy as dim line otherwise false
     * @param mdxQueryNode              Query node contains the dimension line.
     */
    public boolean isDimLineProjectsSameHierarchies( MDXCalculatedMemberReference mdfCalc, MDXQuery mdxQueryNode)
    {
        // get the dimension line
        MDXHierInfo dimensionLineHierInfo = mdxQueryNode.getDimensionLine().getHierarchyInfo();

        // get the calculatedMemberReference
        MDXHierInfo calcHierInfo = mdfCalc.getHierarchyInfo();

        // True only when every hierarchy of the calculated member is projected by the dimension
        // line.
        return dimensionLineHierInfo.projectsHierarchies(calcHierInfo);
    }



    /**
     * Removing the calculated member reference and its definition from the mdx query. Nested definitions only
     * referenced once are removed as well; the definition itself is removed only when it is no longer referenced.
     *
     * @param mdfCalc               the calculated Member Reference that is going to be removed.
     * @param mdxQueryNode          The mdx query node used to check whether the definition is still referenced.
     */
    public void removeMDFCalc( MDXCalculatedMemberReference mdfCalc, MDXQuery mdxQueryNode)
    {
        MDXCalculatedMemberDefinition mdfCalDefinition = mdfCalc.getDefinition();
        // remove calculatedMember
        mdfCalc.detach();
        // remove the nested definitions.
        List<AbstractMDXNode> descenRefs = mdfCalDefinition.getDescendantsOfCategory( OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, true, true, true, true, true);
        for( int i = 0; i < descenRefs.size(); i++)
        {
            MDXCalculatedMemberReference mdRef = (MDXCalculatedMemberReference) descenRefs.get( i);
            MDXCalculatedMemberDefinition childDef = mdRef.getDefinition();
            if( childDef != null && childDef.getCalcMemberRefs().size() == 1)
            {
                // only this reference uses the definition, so it can be removed
                // without removing some other's definition.
                childDef.detach();
            }
        }

        // it really depends on the reference then it can be detached.
        if( !mdxQueryNode.isDefinitionReferenced( mdfCalDefinition))
        {
            mdfCalDefinition.detach();
        }
    }


    /**
     * Collect the MDX calculated Members, starting from a member in the tNode and following the nested MDFs of
     * its definition. Two master list has been updated: listOfUsefulMDFCalcLists and listOfTopMDFInTNode.
     * An MDF is added to the last list of listOfUsefulMDFCalcLists unless it projects the same dimension as the
     * dimension line with a different hierarchy.
     *
     * @param mdfCalc                       The target calculatedMember reference.
     * @param mdxQueryNode                  the mdx query node use to get the dimension line and the hierInfo.
     * @param tNode                         the tNode holding the top-most MDFs.
     * @param listOfTopMDFInTNode           the list to tell which MDF is the top-most
     * @param listOfUsefulMDFCalcLists      The list that collect the MDX Calculated Member that has been planted from the top-most.
     */
    public static void collectMDFWichDimensionAndHierarchyAreInSlicer( MDXCalculatedMemberReference mdfCalc,
                                                                        MDXQuery mdxQueryNode,
                                                                        TNodeYukonImplicitMembers tNode,
                                                                        List<MDXCalculatedMemberReference> listOfTopMDFInTNode,
                                                                        List<List<MDXCalculatedMemberReference>> listOfUsefulMDFCalcLists)
    {
        IXQEQueryNode[] tNodeCalcs = tNode.getChildrenOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);

        // check whether the member is a direct child of the tNode.
        for( IXQEQueryNode tNodeCalc : tNodeCalcs)
        {
            // Identity comparison is used: only the member object itself counts as top-level, not
            // an equal copy.
            if( tNodeCalc == mdfCalc)
            {
                // add to the top-most.
                listOfTopMDFInTNode.add( mdfCalc);
                break;
            }
        }

        // A conflicting MDF is left out of the list but is still followed, so nested MDFs are
        // collected too.
        boolean removeMDFFromTNode = foundSameDimensionDifferentHierarchyInDimLine( mdfCalc, mdxQueryNode);

        if( !removeMDFFromTNode)
        {
            // Relies on the caller having added a fresh list first; an empty master list would
            // fail here.
            listOfUsefulMDFCalcLists.get( listOfUsefulMDFCalcLists.size() - 1).add( mdfCalc);  // it has created when looking at the top level member in the TNode loop.
        }

        MDXCalculatedMemberDefinition mdfDefinition = mdfCalc.getDefinition();

        // Follows the same two definition shapes that fixMDF handles, so the collected order
        // matches the order in which fixMDF uses the list.
        if( mdfDefinition.getChild( 0).getType() == OLAPNodeTypeEnum.MDX_VALUE
            && mdfDefinition.getChild( 0).getChild( 0).getType() == OLAPNodeTypeEnum.MDX_TUPLE)
        {
            MDXCalculatedMemberReference nestedMDFCalc = (MDXCalculatedMemberReference) mdfDefinition.getChild( 0).getChild( 0).getFirstChildByType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
            if( nestedMDFCalc != null
                && CalcMemberReferencePrefixes.isMDF(nestedMDFCalc))
            {
                // collect the nested MDFs as well.
                collectMDFWichDimensionAndHierarchyAreInSlicer( nestedMDFCalc, mdxQueryNode, tNode, listOfTopMDFInTNode, listOfUsefulMDFCalcLists);
            }

        }else if( mdfDefinition.getChild( 0).getType() == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION
                  && mdfDefinition.getChild( 0).getNumberChildren() == 2){
            IXQEQueryNode summSecondChild = mdfDefinition.getChild( 0).getChild( 1);
            if( summSecondChild.getType() == OLAPNodeTypeEnum.MDX_VALUE
                && summSecondChild.getChild( 0).getType() == OLAPNodeTypeEnum.MDX_TUPLE)
            {
                MDXCalculatedMemberReference nestedMDFCalc = (MDXCalculatedMemberReference) summSecondChild.getChild( 0).getFirstChildByType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
                if( nestedMDFCalc != null
                    && CalcMemberReferencePrefixes.isMDF( nestedMDFCalc))
                {
                    collectMDFWichDimensionAndHierarchyAreInSlicer( nestedMDFCalc, mdxQueryNode, tNode, listOfTopMDFInTNode, listOfUsefulMDFCalcLists);
                }
            }
        }
    }


    /**
     * Checks whether the member's hierarchy belongs to the same dimension as a hierarchy of the dimension line
     * but is a different hierarchy. When the hierarchy is the same and the member lies inside an _MDF definition,
     * the hierarchies of the edges are checked the same way.
     *
     * @param member            The target member to do check whether it is the same dimension but different hierarchy
     * @param mdxQueryNode      The mdx query node use to get the dimension line and the hierInfo.
     * @return boolean          true if a hierarchy of the same dimension but different from the member's hierarchy was found.
     */
    public static boolean foundSameDimensionDifferentHierarchyInDimLine( AbstractMDXMember member
                                                           , MDXQuery mdxQueryNode)
    {
        boolean result = false;
        // get the dimensionLine hierarchy
        List<IHierarchy> dimensionLineHiers = mdxQueryNode.getDimensionLine().getHierarchyInfo().getProjectedHierarchies();
        // loop through all of them
        for( IHierarchy dimensionLineHier : dimensionLineHiers)
        {
            // The check stops at the first dimension-line hierarchy that matches; the result of
            // the last pass is returned.
            IHierarchy memberHier = member.getHierarchy();

            // different hierarchy, same dimension with dimension line
            result =  !memberHier.equals( dimensionLineHier)
                            && memberHier.getDimension().equals( dimensionLineHier.getDimension());

            if( result)
            {
                // found it
                break;
            }

            // same hierarchy: check the edges when the member is inside an _MDF definition
            if( memberHier.equals( dimensionLineHier))
            {
                MDXCalculatedMemberDefinition ancestorDef = (MDXCalculatedMemberDefinition) member.getAncestorOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
                // Only members inside an _MDF definition fall back to the edge check; for others
                // the same hierarchy counts as no conflict.
                if( ancestorDef != null
                    && ancestorDef.getPrefix().equals( "_MDF"))
                {
                    MDXEdge[] edges = mdxQueryNode.getEdges();
                    for( MDXEdge edge : edges)
                    {
                        MDXHierInfo edgeHierInfo = edge.getHierarchyInfo();
                        List<IHierarchy> edgeHiers = edgeHierInfo.getProjectedHierarchies();
                        // loop through all of them
                        for( IHierarchy edgeHier : edgeHiers)
                        {
                            // different hierarchy, same dimension with the edge
                            result =  !memberHier.equals( edgeHier)
                                            && memberHier.getDimension().equals( edgeHier.getDimension());

                            if( result)
                            {
                                // The first edge hierarchy of the same dimension but a different
                                // hierarchy decides at once, skipping the remaining dimension-line
                                // hierarchies.
                                return result;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

}
