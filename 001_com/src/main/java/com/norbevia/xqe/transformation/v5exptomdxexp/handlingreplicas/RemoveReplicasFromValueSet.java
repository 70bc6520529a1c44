/*
 * Removes a value set from an edge when its MDX expression repeats the expression of an enclosing
 * value set, and registers its rowset position as a replica of that ancestor's rowset.
 * passesQueryCondition checks where the node sits: no nested group header, body or footer, at most
 * one value-set sibling, and no spacer lists on the edge or on any edge group below it.
 * passesNodeCondition walks the enclosing value sets, nearest first, and looks for one whose
 * projected hierarchy and expression match. apply repeats that walk and hands the first match to
 * addReplicaOfThis. It then points summary filters scoped on the target's data item at the
 * ancestor's data item and cuts the value set out of the tree. The walk in apply has no
 * context-dependence test, and it passes no context expression to the property check.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.handlingreplicas;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeElementPosition;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.ValueSetReplicas;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 *
 * Move a replica to the nearest ancestoring duplicate under the same edge.
 * <p>
 * (Conditions)
 * The target Node
 *     - is a valueset inside an edge without crosstab spaces and does not nest a header, body or footer.
 *     - the valueset's first child is an AbstractMDXNode, its mdx expression projects the same hierarchy as another V5ValueSet ancestor
 *       and is a replica of that ancestor's expression.
 * (SideEffects)
 *    - The target V5ValueSet is removed, its rowset is registered as a replica of the ancestor's rowset and the
 *      CogMDXSummaryFilters scoped on the target's data item are updated with the ancestor's refDataItemProperty.
 *
 */
public class RemoveReplicasFromValueSet extends AbstractV5ToCogMDXTransformation {
    /**
     * Trace texts that both condition methods and apply's helpers append when a check succeeds or
     * fails.
     */
    private final static String THE_TRANSFORMATION_IS_APPLICABLE = "The transformation is applicable.";
    private final static String THE_TRANSFORMATION_IS_NOT_APPLICABLE = "The transformation is not applicable.";
    
    /**
     * mPassNumbers and mTypes limit this transformation to planning pass 3 and to VALUESET nodes.
     */
    public RemoveReplicasFromValueSet() {

        mName = "Remove replica from valueSet's referenced data item.";
        mPassNumbers = new int[] {3};
        mTypes = new int[] {V5NodeTypeEnum.VALUESET};
    }
    
    @Override
    public void apply(
        IXQEQueryNode  nodeToTransform, 
        PlanningEnvironment environment) {

        // The factory is used only when addReplicaOfThis must give the source expression a
        // projected-property parent.
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
        //record the edge's id for future use during reinsert time.
                    
        RSAPIDataset ds    = (RSAPIDataset) nodeToTransform.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        V5Edge edge = (V5Edge) nodeToTransform.getAncestorOfType(V5NodeTypeEnum.EDGE);
        // The edge ID is boxed through the integer pool and stored on the dataset before the
        // ancestor walk, so the edge is recorded whatever the walk finds.
        ds.addXV5ReinsertEdgePathElementsTarget(XQEIntegerPool.getInteger(edge.getEdgeID()));
        
        V5ValueSet targetVSChild = (V5ValueSet) nodeToTransform;
        // nodeCondition checks that child 0 is of the AbstractMDXNode category; the cast fails on
        // any other child.
        AbstractMDXNode targetMDXExpr = (AbstractMDXNode) targetVSChild.getChild(0);
        
        AbstractMDXNode targetPropertySet = null;
        // A projected-property wrapper is unwrapped: its first child becomes the expression
        // compared with ancestors, and a non-null targetPropertySet marks that the target carries
        // properties. Without a wrapper, targetPropertySet stays null, and the member-replica test
        // is used later instead of the property-replica test.
        if(targetMDXExpr.getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY){
            targetPropertySet  = (AbstractMDXNode) targetMDXExpr.getChild(0);
            targetMDXExpr = targetPropertySet;
        }
        
        RSAPIEdgeRowset targetVirtualRowset = targetVSChild.getRSAPIEdgeRowset();
        // Read before the tree changes; the rowset and data item name go to addReplicaOfThis, and
        // the name is also used to rewrite the summary filters.
        String targetRefDataItemNamePropStr = targetVSChild.getRefDataItemProperty();
        
        // find the nearest V5ValueSet ancestor that this value set replicates.
        V5ValueSet distinctVSAncestor  = (V5ValueSet)targetVSChild.getAncestorOfType(V5NodeTypeEnum.VALUESET);
        // Walks up through the enclosing value sets, nearest first, and stops at the first one the
        // target replicates.
        while (distinctVSAncestor != null) {
            AbstractMDXNode distinctMDXExprWithinDistinctVSAncestor = (AbstractMDXNode)distinctVSAncestor.getChild(0);
            // When the ancestor's expression is wrapped in a projected property, its inner
            // expression is compared instead. The target is then treated as a property set even if
            // it had no wrapper, and that assignment persists for higher ancestors.
            if(distinctMDXExprWithinDistinctVSAncestor.isOfCategory(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)){
                distinctMDXExprWithinDistinctVSAncestor  = (AbstractMDXNode) distinctMDXExprWithinDistinctVSAncestor.getChild(0);
                targetPropertySet = targetMDXExpr;
            } 
            
            AbstractMDXNode distinctPropertySetWithinDistinctVSAncestor = distinctMDXExprWithinDistinctVSAncestor;
            if(distinctPropertySetWithinDistinctVSAncestor == targetPropertySet)
                distinctPropertySetWithinDistinctVSAncestor = targetMDXExpr;
            
            // The ancestor's rowset is the one that will record the target as a replica.
            RSAPIEdgeRowset distinctVirtualRowset = distinctVSAncestor.getRSAPIEdgeRowset();
            
            // Only the first projected hierarchy of each side takes part in the comparison.
            IHierarchy targetMDXExprProj = targetMDXExpr.getHierarchyInfo().getProjectedHierarchy(0);
            
            // The target's hierarchy must not be a shell, and the two first projected hierarchies
            // must be equal. The count check keeps getProjectedHierarchy(0) from being called on
            // an ancestor that projects none.
            boolean applyTransf = !(targetMDXExprProj.isShell()) && distinctMDXExprWithinDistinctVSAncestor.getHierarchyInfo().getNumProjectedHierarchies() > 0 && 
                                   distinctMDXExprWithinDistinctVSAncestor.getHierarchyInfo().getProjectedHierarchy(0).equals(targetMDXExprProj);
           
            // The exact expression match is tried first. If it fails, targets with properties try
            // the property-replica test and targets without them try the member-replica test, so
            // at most one fallback runs.
            if(applyTransf){
                applyTransf =
                    distinctMDXExprWithinDistinctVSAncestor.isSameExpression(targetMDXExpr, false);
                
                // apply always passes null as the third argument, while nodeCondition passes the
                // ancestor's expression when the outer value set provides context.
                if(!applyTransf && targetPropertySet != null && distinctPropertySetWithinDistinctVSAncestor != null){
                    applyTransf = 
                        RemoveReplicasWithinDetailValueSet.isPropertyReplica(
                            targetPropertySet, 
                            distinctPropertySetWithinDistinctVSAncestor, 
                            null);
                } 
                
                if(!applyTransf && targetPropertySet == null){
                    // Because && binds tighter than ||, this is true in two cases. One is when
                    // both rowsets exist and the target rowset is neither the ancestor's rowset
                    // nor grouped by it. The other is when the two referenced data item names
                    // differ. Example: target rowset 7 with grouping rowset 4, against ancestor
                    // rowset 4, fails the rowset part, so the result hangs on the names alone.
                    boolean outerProvideContext = 
                        targetVirtualRowset != null && distinctVirtualRowset!= null && 
                        (targetVirtualRowset.getRowsetId() != distinctVirtualRowset.getRowsetId() && 
                            (targetVirtualRowset.getGroupingRowset() == null || 
                             targetVirtualRowset.getGroupingRowset().getRowsetId() != distinctVirtualRowset.getRowsetId())) ||
                               !targetVSChild.getRefDataItemProperty().equals(
                                  distinctVSAncestor.getRefDataItemProperty());
                    
                    applyTransf = 
                        RemoveReplicasWithinDetailValueSet.isMemberReplica(
                            targetMDXExpr, 
                            distinctMDXExprWithinDistinctVSAncestor, 
                            outerProvideContext);
 
                }
            }  
            
            // On the first match the replica is registered and the loop exits, leaving
            // distinctVSAncestor on the matched ancestor; the summary-filter step below reads its
            // data item name.
            if (applyTransf) {
                RemoveReplicasFromValueSet.addReplicaOfThis(
                                            targetVirtualRowset,
                                            targetRefDataItemNamePropStr,
                                            targetMDXExpr,
                                            distinctMDXExprWithinDistinctVSAncestor,
                                            distinctVirtualRowset,
                                            nodeFactory);
                break;
            
            }
            distinctVSAncestor = (V5ValueSet) distinctVSAncestor.getAncestorOfType(V5NodeTypeEnum.VALUESET);
            
        }
        //update all the mdx summary fileter over the rowset
        MDXQuery mdxQuery = (MDXQuery) edge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Each COGMDX_SUMMARYFILTER child of the MDX query whose scoped names include the target's
        // data item name gets that name replaced by the matched ancestor's data item name.
        IXQEQueryNode cogMDXSummaryFilters[] = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER);
        if (cogMDXSummaryFilters.length > 0) {
            for (IXQEQueryNode cogMDXSummaryFilter : cogMDXSummaryFilters) {
                CogMDXSummaryFilter currSumFilter = (CogMDXSummaryFilter) cogMDXSummaryFilter;
                 if (currSumFilter.getScopedDataItemNames().contains(targetRefDataItemNamePropStr)){
                     currSumFilter.replaceScopedDateItemName(
                         targetRefDataItemNamePropStr, distinctVSAncestor.getRefDataItemProperty());
                 }
            }
        }

        
        //remove the target node from the AST.
        IXQEQueryNode targetVSChildParent= nodeToTransform.getParent();
        // How the node is removed depends on shape. If the value set is its parent's only child,
        // both are extracted. Otherwise a childless value set is detached, and one that still has
        // children has its first child extracted before the value set itself.
        if(targetVSChildParent.getNumberChildren() == 1){
            nodeToTransform.extract();
            targetVSChildParent.extract();
        }else if(nodeToTransform.getNumberChildren() == 0){
            nodeToTransform.detach();
        }else{
            nodeToTransform.getChild(0).extract();
            nodeToTransform.extract();            
        }
    }

    /**
     * Label the target node as replica of another ValueSet and add the target specification reproducer.
     *
     * @param replicaVSRowset replicaVSRowset.
     * @param replicaVSRefDataItemNamePropStr replicaVSRefDataItemNamePropStr.  
     * @param replicaMDXExpression replicaMDXExpression.
     * @param sourceMDXExpression sourceMDXExpression.
     * @param sourceVirtualRowset sourceVirtualRowset.
     * @param nodeFactory nodeFactory.
     */
    public static void addReplicaOfThis (
        RSAPIEdgeRowset replicaVSRowset,
        String replicaVSRefDataItemNamePropStr,
        AbstractMDXNode replicaMDXExpression,
        AbstractMDXNode sourceMDXExpression,
        RSAPIEdgeRowset sourceVirtualRowset,
        IXQENodeFactory nodeFactory){
        
        // The ordinal is found by name in the replica's own rowset; together with that rowset, it
        // forms the element position the source rowset will reproduce.
        int refDataItemOrdinal = replicaVSRowset.getDataItemOrdinalByName(replicaVSRefDataItemNamePropStr);

        //preserve desencdent value set property.
        if(replicaMDXExpression != null && sourceMDXExpression != null  && replicaMDXExpression.getParent().getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY){
            // This branch runs only when the replica expression sits under a projected property.
            // The source gets a projected-property parent from the factory if it lacks one, so the
            // replica's properties have a node to move to.
            if(sourceMDXExpression.getParent().getType() != OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY){
                sourceMDXExpression.insertParent(nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY));
            }
            // Moves each child after index 0 of the replica's property node to the source's
            // property node, one detachChild(1) at a time, until only the expression is left.
            // Example: children [expr, p1, p2] move p1, then p2, appended in that order. This must
            // come before the detach below, or those properties would leave the tree with the
            // wrapper.
            while(replicaMDXExpression.getParent().getNumberChildren() > 1){
                sourceMDXExpression.getParent().addChild(replicaMDXExpression.getParent().detachChild(1));
            }
        }
        
        RSAPIEdgeElementPosition replicaEEP = new RSAPIEdgeElementPosition (replicaVSRowset, refDataItemOrdinal);
        // The replica position is registered on the source rowset before the replica rowset's own
        // replicas are copied below.
        sourceVirtualRowset.addReplicaOfThis(replicaEEP, -1);
        
        //remove this value set's MDX Expression and its ancestor MDX Expression.
        if(replicaMDXExpression != null){
            // When a wrapper exists, the wrapper is detached instead of the bare expression; by
            // now it holds only the expression.
            if(replicaMDXExpression.getParent().getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY){
                replicaMDXExpression.getParent().detach(); 
            }else{
                replicaMDXExpression.detach();
            }
        }
        
        
        //preserve the cross tab replicas from the value set to be deleted.
        if(replicaVSRowset.getReplicasOfThis() != null){
            // Replicas already registered on the replica rowset are added to the source rowset
            // too, so the source rowset carries them once this value set is removed.
            for(ValueSetReplicas nextEe: replicaVSRowset.getReplicasOfThis()){
                   sourceVirtualRowset.addReplicaOfThis(-1, nextEe);
            }
        }

    }
    
    @Override
    public boolean passesQueryCondition(
        IXQEQueryNode node,
        PlanningEnvironment environment) {

        // Trace text is built only when the low bit of the trace level is set. For example, level
        // 3 (3 & 1 = 1) collects messages, while level 2 does not.
        StringBuilder traceMsg = null;
        XQETrace xqeTrace = environment.getTrace();

        // A failing superclass check returns at once with the not-applicable message, and
        // queryCondition is not run.
        if (!super.passesQueryCondition(node, environment)) {
            traceQueryCondition(false, THE_TRANSFORMATION_IS_NOT_APPLICABLE, xqeTrace);
            return false;
        }

        if (xqeTrace != null && (xqeTrace.getTraceLevel() & 1) != 0) {
            traceMsg = new StringBuilder();
        }

        // queryCondition appends only when traceMsg is non-null, so passing null while tracing is
        // off is expected.
        boolean status = queryCondition(node, environment, traceMsg);

        // The same test as above ensures traceMsg was allocated before toString is called.
        if (xqeTrace != null && (xqeTrace.getTraceLevel() & 1) != 0) {
            traceQueryCondition(status, traceMsg.toString(), xqeTrace);
        }

        return status;

    } // passesQueryCondition(IXQEQueryNode, PlanningEnvironment)
    
    /**
     * Runs the checks in order and returns false at the first failure, appending its reason when
     * traceMsg is non-null. The applicable message is added only when every check passes.
     */
    public static boolean queryCondition(IXQEQueryNode node, PlanningEnvironment environment,
                                         StringBuilder traceMsg){
        // Node types the value set must not have among its children.
        int[] allSibling = {V5NodeTypeEnum.GROUPBODY, 
                            V5NodeTypeEnum.GROUPHEADER, 
                            V5NodeTypeEnum.GROUPFOOTER};
       
        //nest a header, footer or body.
        if(node.getChildrenOfTypes(allSibling).length > 0)   {
            if (traceMsg != null) {
                traceMsg.append("The node is nesting at least one header, body or footer.");
            }
            return false;
        }
        
        /*
         * node's parent has multiple V5ValueSet children.
          -- TODO-- should consider single V5ValueSet with nested value set as one node.
         * */
        if (node.getParent().getChildrenOfType(V5NodeTypeEnum.VALUESET).length > 1) {
            if (traceMsg != null) {
                traceMsg.append("Node's parent has multiple V5ValueSet children.");
            }
            return false;
        }
        
        //check if it is in a V5Edge.
        V5Edge edge = (V5Edge) node.getAncestorOfType(V5NodeTypeEnum.EDGE);
        // The edge was fetched before this test; it is only dereferenced after the test has
        // passed.
        if (node.getAncestorOfType(V5NodeTypeEnum.EDGE) == null) {
            if (traceMsg != null) {
                traceMsg.append("The node is not within a V5Edge.");
            }
            return false;
        }
        
        //check if the edge has crosstab space.
        String errorMsg;
        // Any non-null spacer list counts as crosstab space, even an empty one.
        if (edge.getSpacerList() != null){
            errorMsg = "Edge has a crosstab spaces.";
            if (traceMsg != null) {
                traceMsg.append(errorMsg);
            }
            return false;
        }
        
        /*Check if any descendant edge group has crosstab space. */
        IXQEQueryNode[] descEdgeGroups = edge.getDescendantsOfType (V5NodeTypeEnum.EDGEGROUP, false);
        // The same spacer test is applied to every edge group found below the edge.
        for (IXQEQueryNode currDescEdgeGroup : descEdgeGroups) {
            V5EdgeGroup v5EdgeGroupChild = (V5EdgeGroup)currDescEdgeGroup;
            if (v5EdgeGroupChild.getSpacerList() != null){
                if (traceMsg != null) {
                    traceMsg.append("Edge has a crosstab spaces.");
                }
                return false; 
            }
         }

      if (traceMsg != null) {
            traceMsg.append(THE_TRANSFORMATION_IS_APPLICABLE);
      }
      return true;
    }

    /**
     * Decides whether the value set replicates an enclosing value set, using the same matching as
     * apply plus a context-dependence test; it returns true at the first matching ancestor.
     */
    public static boolean nodeCondition(IXQEQueryNode node, StringBuilder traceMsg){
        V5ValueSet targetVSChild = (V5ValueSet) node;
        // Unlike the sibling check in queryCondition, this count also includes COGMDX_GROUP
        // siblings.
        int[] anySibling = {V5NodeTypeEnum.VALUESET, OLAPNodeTypeEnum.COGMDX_GROUP};
        
        //node's parent has multiple V5ValueSet children.
        if(targetVSChild.getParent().getChildrenOfTypes(anySibling).length > 1){
            if (traceMsg != null) {
                traceMsg.append("ValueSet's parent has multiple V5ValueSet children.");
            }
            return false; 
        }
        
        //It should have one child as a MDXExp
        if(targetVSChild.getNumberChildren() == 0){
            if (traceMsg != null) {
                traceMsg.append("This node has no child.");
            }
            return false; 
        }
        
        //Innermost valueSet should be excluded: it has no referenced data item.
        if(targetVSChild.getRefDataItemProperty() == null){
            if (traceMsg != null) {
                traceMsg.append("Target node is list's innermost valueSet.");
            }
            return false; 
        }
        
        //Child should be of type AbstractMDXNode
        if(targetVSChild.getChild(0) == null || !targetVSChild.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)){
            if (traceMsg != null) {
                traceMsg.append("Target node's child is not an AbstractMDXNode.");
            }
            return false;
        }
        //Declare child nodes' variables
        AbstractMDXNode targetMDXExpr = (AbstractMDXNode) targetVSChild.getChild(0);
        // Same unwrapping as in apply, tested here with isOfCategory; a non-null targetPropertySet
        // marks a target that carries properties.
        AbstractMDXNode targetPropertySet = null;
        if(targetMDXExpr.isOfCategory(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)){
            targetPropertySet  = (AbstractMDXNode) targetMDXExpr.getChild(0);
            targetMDXExpr = targetPropertySet;
        }
        
        //Check if any V5ValueSet ancestor does not exist.
        V5ValueSet distinctVSAncestor  = (V5ValueSet)targetVSChild.getAncestorOfType(V5NodeTypeEnum.VALUESET);
        
        // A value set with no value-set ancestor has nothing to replicate.
        if(distinctVSAncestor == null){
            if (traceMsg != null) {
                traceMsg.append("This node's parent is not nested under another V5ValueSet.");
            }
            return false;
        }
        
        // look for an ancestor value set that this value set replicates.
        while (distinctVSAncestor != null) {
        
            // An ancestor whose first child is not an MDX node ends the whole check with false
            // instead of moving on to the next ancestor.
            if(!distinctVSAncestor.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)){
                if (traceMsg != null) {
                    traceMsg.append("Ancestor value set set is not an AbstractMDXNode.");
                }
                return false;
            }
            
            AbstractMDXNode distinctMDXExprWithinDistinctVSAncestor = (AbstractMDXNode)distinctVSAncestor.getChild(0);
            if(distinctMDXExprWithinDistinctVSAncestor.isOfCategory(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)){
                distinctMDXExprWithinDistinctVSAncestor  = (AbstractMDXNode) distinctMDXExprWithinDistinctVSAncestor.getChild(0);
                // As in apply, the target expression becomes the property set, so the identity test
                // on the next lines gives the same result here and there.
                targetPropertySet = targetMDXExpr;
            } 
            
            AbstractMDXNode distinctPropertySetWithinDistinctVSAncestor = distinctMDXExprWithinDistinctVSAncestor;
            if(distinctPropertySetWithinDistinctVSAncestor == targetPropertySet)
                distinctPropertySetWithinDistinctVSAncestor = targetMDXExpr;
            
            IHierarchy targetMDXExprProj = targetMDXExpr.getHierarchyInfo().getProjectedHierarchy(0);
            // Same hierarchy gate as in apply: no shell on the target, at least one projected
            // hierarchy on the ancestor, and equal first hierarchies.
            boolean applyTransf = !(targetMDXExprProj.isShell()) && distinctMDXExprWithinDistinctVSAncestor.getHierarchyInfo().getNumProjectedHierarchies() > 0 && 
                                   distinctMDXExprWithinDistinctVSAncestor.getHierarchyInfo().getProjectedHierarchy(0).equals(targetMDXExprProj);
           
            RSAPIEdgeRowset targetVirtualRowset = null;
            RSAPIEdgeRowset distinctVirtualRowset = null;
            //null V5ValueSets should not exist at this stage.
            if(applyTransf){
                // The rowsets are fetched only once the hierarchies match; they feed
                // outerProvideContext below.
                targetVirtualRowset = targetVSChild.getRSAPIEdgeRowset();
                distinctVirtualRowset = distinctVSAncestor.getRSAPIEdgeRowset();
                applyTransf =
                        distinctMDXExprWithinDistinctVSAncestor.isSameExpression (targetMDXExpr, false);
                // An exact match is dropped when the target expression depends on context for its
                // projected hierarchy; the fallback tests below may still accept it.
                if(applyTransf && targetMDXExpr.isContextDependent(targetMDXExprProj)){
                    applyTransf = false;
                }
                
                // Same rule as in apply. It is true when both rowsets exist and the target rowset
                // is neither the ancestor's nor grouped by it, or when the referenced data item
                // names differ.
                boolean outerProvideContext = (targetVirtualRowset != null && distinctVirtualRowset!= null && 
                                            (targetVirtualRowset.getRowsetId() != distinctVirtualRowset.getRowsetId() && 
                                             (targetVirtualRowset.getGroupingRowset() == null || 
                                              targetVirtualRowset.getGroupingRowset().getRowsetId() != distinctVirtualRowset.getRowsetId()))) ||
                                              !targetVSChild.getRefDataItemProperty().equals(
                                                distinctVSAncestor.getRefDataItemProperty());
                
                // When the outer value set provides context, the ancestor's expression goes to
                // isPropertyReplica as the third argument; otherwise null is passed.
                if(!applyTransf && targetPropertySet != null && distinctPropertySetWithinDistinctVSAncestor!= null){
                    applyTransf = RemoveReplicasWithinDetailValueSet.isPropertyReplica(
                                                                targetPropertySet, 
                                                                distinctPropertySetWithinDistinctVSAncestor, 
                                                                outerProvideContext? distinctMDXExprWithinDistinctVSAncestor : null);
                }
                
                // The member-replica test is used only for targets without properties, and gets
                // outerProvideContext as its flag.
                if(!applyTransf && targetPropertySet == null){
                    applyTransf = 
                        RemoveReplicasWithinDetailValueSet.isMemberReplica(
                            targetMDXExpr, 
                            distinctMDXExprWithinDistinctVSAncestor, 
                            outerProvideContext);
 
                }
            }  
            // The first matching ancestor ends the walk with true.
            if (applyTransf) {
                if (traceMsg != null) {
                    traceMsg.append(THE_TRANSFORMATION_IS_APPLICABLE);
                }
                return true;
            }
        
            // Moves one level up; running out of ancestors without a match gives false.
            distinctVSAncestor = (V5ValueSet) distinctVSAncestor.getAncestorOfType(V5NodeTypeEnum.VALUESET);
        }
        if (traceMsg != null) {
            traceMsg.append(THE_TRANSFORMATION_IS_NOT_APPLICABLE);
        }
        return false;
    }

    /**
     * Same tracing pattern as passesQueryCondition, but no superclass check comes before
     * nodeCondition.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
        PlanningEnvironment environment) {
        StringBuilder traceMsg = null;

        XQETrace xqeTrace = environment.getTrace();
        if (xqeTrace != null && (xqeTrace.getTraceLevel() & 1) != 0) {
            traceMsg = new StringBuilder();
        }

        // The environment is not passed on; nodeCondition works from the node and its tree alone.
        boolean status = nodeCondition(node, traceMsg);

        if (xqeTrace != null && (xqeTrace.getTraceLevel() & 1) != 0) {
            traceNodeCondition(status, traceMsg.toString(), xqeTrace);
        }

        return status;
    } // passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
    
} /* End of RemoveReplicasFromValueSet */
