/*
 * Turns the hierarchy decoration of a CogMDXGroup into a nested-level decoration when that group
 * is the innermost one for its hierarchy and sits under an ancestor group on the same hierarchy.
 * passesNodeCondition accepts a group only if it is projected on an edge, has an initialized
 * OLAPHierarchyDecoration, shares its first set hierarchy with its nearest ancestor group, and has
 * no next-depth group on that hierarchy. apply copies the old decoration's state into a new node,
 * exchanges the two, repoints the group at the new node, and registers the decorations of
 * same-hierarchy ancestor groups as its context. It then flags the enclosing MDXQuery to use
 * nested-level decoration rules.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPNestedLevelDecoration;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.decoration.ContextBuilder;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;
import java.util.Set;

/**
 * Transformation that is responsible for creating a OLAPNestedLevelDecoration
 */
public class CreateNestedLevelsDecoration extends Transformation
{
    /**
     * Property key under which the explicit member unique names copied from the hierarchy
     * decoration are stored on the new decoration.
     */
    private static final String  PROPERTY_EXPLICIT_MEMBER_UNIQUE_NAMES = "explicitMUNs"; //$NON-NLS-1$
    /**
     * Intitializes the transformation.
     */
    public CreateNestedLevelsDecoration()
    {
        this.mName = "Create a OLAPNestedLevelDecoration node.";
        // Runs in pass 20 and is triggered only by COGMDX_GROUP nodes.
        this.mPassNumbers = new int[] { 20 };
        this.mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP };
    }

    /**
     * Create a OLAPNestedLevelDecoration node.
     * 
     * @param node
     *            the node that triggers the transformation (MDXGroup).
     * @param queryPlan
     *            the QTE worker / query planner
     */
    public void apply(final IXQEQueryNode node, final PlanningEnvironment queryPlan)
    {
        OLAPHierarchyDecoration hierarchyDeco;
        OLAPNestedLevelDecoration nestedLevelDeco;

        CogMDXGroup targetGroup =(CogMDXGroup) node;

        //the descendant MDXGroup of a unbalanced/ragged group needs to duplicate the unbalanced/ragged group
        CogMDXGroup originalGroup=targetGroup.getUnbalancedRaggedOriginalGroup();
        // Such a group shares the original group's decoration object and gets no nested-level
        // decoration of its own. Returning here also skips the query-level flags set at the end of
        // apply.
        if (originalGroup!=null){
            targetGroup.setOLAPHierarchyDecorationProperty(originalGroup.getOLAPHierarchyDecorationProperty());
        	return;
        }
        
        hierarchyDeco = targetGroup.getOLAPHierarchyDecorationProperty();
        // The node the factory creates for OLAP_DECORATION_EMPTY_ROW is used as the nested-level
        // decoration. All of its state is copied from the existing hierarchy decoration before
        // that decoration is exchanged below.
        nestedLevelDeco = (OLAPNestedLevelDecoration) queryPlan.getNodeFactory().createNode(
                LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_ROW);
        nestedLevelDeco.setEdgeOrdinal(hierarchyDeco.getEdgeOrdinalProperty());
        nestedLevelDeco.setTupleOrdinal(hierarchyDeco.getTupleOrdinalProperty());
        nestedLevelDeco.setNonEmptyProperty(hierarchyDeco.getNonEmptyProperty());
        nestedLevelDeco.setIsGroupedDecoration(hierarchyDeco.getIsGroupedDecoration());
        Set<ILevel> levels=hierarchyDeco.getLevelsProperty();
        nestedLevelDeco.addLevelsProperty(levels);

        nestedLevelDeco.setRSAPIRowsetProperty(hierarchyDeco.getRSAPIRowsetProperty());
        nestedLevelDeco.setDataItemProperty(hierarchyDeco.getDataItemProperty());

        // Only a non-null, non-empty list is copied; otherwise the property stays unset on the new
        // decoration.
        List<String> muns = hierarchyDeco.getExplicitMUNs();
        if (muns != null && !muns.isEmpty())
        {
            nestedLevelDeco.setPropertyValue(PROPERTY_EXPLICIT_MEMBER_UNIQUE_NAMES, muns);
        }
        nestedLevelDeco.addAssociatedDataItemIndices(hierarchyDeco.getAssociatedDataItemIndices());

        //put nestedLevelDeco ahead of all other decorations
        hierarchyDeco.exchange(nestedLevelDeco, true);

        nestedLevelDeco.setIsInnermost(true);
        // The group is repointed so later lookups through it find the nested-level decoration
        // instead of the exchanged one.
        targetGroup.setOLAPHierarchyDecorationProperty(nestedLevelDeco);
        IHierarchy targetHierarchy=targetGroup.getFirstSetHierarchy();

        // passesNodeCondition has already required a non-null ancestor group on the same
        // hierarchy, so the loop below runs at least once.
        CogMDXGroup ancestorGroup = (CogMDXGroup)targetGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        // An ancestor that generates the projected current member aborts planning with an internal
        // error.
        if (ancestorGroup.getGenerateProjCurrentMember()) {
        	targetGroup.throwInternalError("ancestorGroup.getGenerateProjCurrentMember()");
        }
        
        IHierarchy ancestorHierarchy=ancestorGroup.getFirstSetHierarchy();
        // Walks up through consecutive ancestor groups on the target's hierarchy, adding each
        // one's decoration as context and flagging it. Example: groups A(H) > B(H) > C(H), where C
        // is the target: B's decoration is added first, then A's. The walk stops at a group on
        // another hierarchy, at the root, or at a group that generates the projected current
        // member.
        while(ancestorHierarchy.equals(targetHierarchy)){
            hierarchyDeco = ancestorGroup.getOLAPHierarchyDecorationProperty();
            nestedLevelDeco.addConstextDeco(hierarchyDeco);
            hierarchyDeco.setIsContextForNestedLevelDeco(true);

            ancestorGroup = (CogMDXGroup)ancestorGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
            if (ancestorGroup == null || ancestorGroup.getGenerateProjCurrentMember())
        		break;
        	else
        		ancestorHierarchy=ancestorGroup.getFirstSetHierarchy();
        }

        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Set only after a nested-level decoration has actually been created for a group in this
        // query.
        mdxQuery.setUseNLDecorationRules(true);
        
        // force local query processing for LOLAP ancestor query providers
        String interfaceId = mdxQuery.getMDXFrom().getCube().getModelDataSource().getInterface();
        // The interface id comes from the data source of the query's cube. The local-processing
        // flag is set only when that provider is recognised by ContextBuilder.
        if(ContextBuilder.isLolapAncestorQueryProviders(interfaceId)){
        	mdxQuery.setforceLocalQueryProcessing(Boolean.TRUE);
        }
    }

    /**
     * Test to see if the transformation passes its node condition.
     * 
     * @param node
     *            the node to test
     * @param qte
     *            the QTE environment
     * @return true if a OLAPNestedLevelDecoration node can be created
     */
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment qte)
    {
        XQETrace trace = qte.getTrace();
        CogMDXGroup targetMDXGroup = (CogMDXGroup)node;

        // Groups that generate the projected current member are rejected. apply likewise stops its
        // ancestor walk at such groups.
        if (targetMDXGroup.getGenerateProjCurrentMember())
        {
            traceNodeCondition(false, "Property 'generateProjCurrentMember' value is 'true'.", trace);
            return false;
        }
        if (!targetMDXGroup.isNestedLevels()) {
            traceNodeCondition(false, "The target CogMDXGroup node is part of a nested level structure.", trace);
        	return false;
        }
        CogMDXGroup ancestorMDXGroup = (CogMDXGroup)targetMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        if (ancestorMDXGroup == null){
            traceNodeCondition(false, "The target CogMDXGroup has no ancestor CogMDXGroup.", trace);

        	return false;
        }
        // The nested-level case needs the target and its nearest ancestor group to share the first
        // set hierarchy.
        IHierarchy ancestorHierarchy=ancestorMDXGroup.getFirstSetHierarchy();
        IHierarchy targetHierarchy=targetMDXGroup.getFirstSetHierarchy();
        if (!ancestorHierarchy.equals(targetHierarchy)) {
            traceNodeCondition(false, "The ancestor CogMDXGroup belongs to a different hierarchy.", trace);
           	return false;
        }
        MDXEdge ancestorMDXEdge = (MDXEdge)targetMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        if (ancestorMDXEdge == null || !ancestorMDXEdge.isProjectedDescendant(targetMDXGroup))
        {
            traceNodeCondition(false, "The target CogMDXGroup node is not projected on an edge.", trace);
            return false;
        }
        OLAPHierarchyDecoration deco = targetMDXGroup.getOLAPHierarchyDecorationProperty();
        if (deco == null)
        {
            traceNodeCondition(false, "The target CogMDXGroup node does not have a hierarchy decoration defined.", trace);
            return false;
        }
        if (deco.getType() != LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY)
        {
            traceNodeCondition(false, "the target decoration node is not a OLAPHierarchyDecoration.", trace);
            return false;
        }
        // check if the context initialization has been completed for this hierarchy decoration
        if (deco.getEdgeOrdinalProperty() == -1 || deco.getTupleOrdinalProperty() == -1)
        {
            traceNodeCondition(false, "The target CogMDXGroup node context is not initialized.", trace);
            return false;
        }
        
        // Only the deepest group of a run of same-hierarchy groups gets the decoration, which is
        // why apply marks it innermost.
        if(this.isInnermostForHierarchy(targetMDXGroup) ){
            traceNodeCondition(true, "The target CogMDXGroup node requires a OLAPNestedLevelDecoration.", trace);
            return true;
        }
        traceNodeCondition(false, "The target CogMDXGroup node is not the innermost for its hierarchy.", trace);
        return false;
    }

    /*
     * Check to see if there is another member on next level following the current level and on the same hierarchy.
     * 
     * @param (CogMDXGroup)node
     *            
     * @return bool
     */
    public static boolean isInnermostForHierarchy(final CogMDXGroup targetGroup)
    {
        // Only the first group at the next depth is examined. Example: if the target is on
        // hierarchy H and the next-depth list starts with a group on H, the result is false. If
        // the list is empty, or the first group's hierarchy is null or different, the result is
        // true.
        List<CogMDXGroup> nextLevelNestedGroups = targetGroup.getGroupsPrjAtNextDepthOrdered();
        IHierarchy targetHierarchy=targetGroup.getFirstSetHierarchy();
       
        if (! nextLevelNestedGroups.isEmpty()){
        	IHierarchy nextLevelHierarchy=nextLevelNestedGroups.get(0).getFirstSetHierarchy(); 
        	if (nextLevelHierarchy != null && nextLevelHierarchy.equals(targetHierarchy))
        		return false;
        }
        return true;
    }

}
