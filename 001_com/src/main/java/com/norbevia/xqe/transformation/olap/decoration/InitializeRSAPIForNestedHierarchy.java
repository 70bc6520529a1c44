package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyCalculationDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPNestedHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process the decoration for hierarchy and nested hierarchy by making the child nested hierarchy,
 * target of the upper hierarchy, a child of that upper hierarchy.
 */
public class InitializeRSAPIForNestedHierarchy extends Transformation
{
    /**
     * Runs in pass 30 on node types 1026 and 1027; those are also the ancestor types searched when
     * finding the enclosing set of a nested node.
     */
    public InitializeRSAPIForNestedHierarchy()
    {
        mName       = "Initialize RSAPI Properties for nested hierarchy on an edge.";

        mPassNumbers = new int[] {30};

        mTypes      = new int[]{ OLAPNodeTypeEnum.COGMDX_NEST, OLAPNodeTypeEnum.COGMDX_GROUP };

    }

    @Override
    public boolean passesQueryCondition(
            IXQEQueryNode    node,
            PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        // Only nodes under an ancestor of type 1006 are considered; without one the node is
        // rejected before any cast.
        IXQEQueryNode     edge = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

        // process only projected children for MDX expressions and set functions
        if((edge == null) ||
           (((AbstractMDXSet)edge.getChild(0)).isProjectedDescendant((AbstractMDXSet)node) == false)){
            traceQueryCondition(false, "The node is not projected on an edge.", trace);
            return false;
        }

        // If the expression has a 'OLAPHierarchyDecoration'
        // and the edge ordinal is initialized (!= -1).
        OLAPEdgeDecoration decoNode = ((AbstractMDXNode)node).getOLAPHierarchyDecorationProperty();
        // An edge ordinal of -1 means the hierarchy decoration is not initialized yet, so this
        // transformation waits for a later attempt.
        if(decoNode != null && decoNode.getEdgeOrdinalProperty() != -1)
        {
            // Verify if the parent node still exist.
            // Some transformation may have extracted the targeted node 'decoNode'.
            // The node is not in the tree anymore and there is no
            // instruction to execute.
            if( decoNode.getParent() == null){
                traceQueryCondition(  false, "Node is not in the tree.", trace);
                return false;
            }

            // The decoration is accepted only while its parent is not a nested hierarchy
            // decoration (601011); once it sits under one, the node counts as already processed.
            if(decoNode != null && decoNode.getParent().getType() != LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE)
            {
                // It is a projected measure over a list report...
                // This particular case needs the nested hierarchy element to
                // collect the measure and the rows/columns.
                traceQueryCondition(  true, "It is a projected measure over a list report.", trace);
                return true;
            }

            // The node already processed.
            // There is nothing to do.
            traceQueryCondition(  false, "The node already processed.", trace);
            return false;
        }else{
            // The hierarchy decoration still not initialized.
            // It has to wait for it.
            traceQueryCondition(  false, "Need to wait the hierarchy decoration initialization to be completed prior to this one.", trace);
            return false;
        }
    }

    @Override
    public boolean passesNodeCondition(
            IXQEQueryNode    node,
            PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        AbstractMDXSet  targetNode = (AbstractMDXSet) node;

        OLAPHierarchyDecoration decoNode = targetNode.getOLAPHierarchyDecorationProperty();
        // The hierarchy and the tuple ordinal together decide whether the decoration is ready; -1
        // marks an unset ordinal.
        IHierarchy hierarchy = decoNode.getHierarchy();
        int tupleOrdinal = decoNode.getTupleOrdinalProperty();

        // Prefer the original tuple ordinal of a calculation decoration.
        if(decoNode.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL)
        {
            OLAPHierarchyCalculationDecoration _calcDecoNode = (OLAPHierarchyCalculationDecoration)(decoNode);
            // A calculation decoration (601010) keeps its original ordinal apart; when that is set
            // it wins, so that nested expressions of the same hierarchy compare equal.
            if (_calcDecoNode.getOriginalTupleOrdinalProperty() != -1)
                tupleOrdinal = _calcDecoNode.getOriginalTupleOrdinalProperty();
        }

        if(hierarchy == null || tupleOrdinal == -1){
            // The hierarchy decoration still not initialized.
            traceNodeCondition(  false, "Decoration still not initialized with hierarchy and levels informaitons.", trace);
            return false;
        }

        // Projected measures on a list report are not handled.
        if(hierarchy.getDimension().isMeasuresDimension()){
            //If the parent node is 'List Report'.
            MDXQuery mdxQuery = (MDXQuery)targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            // Assumes a node of type 1002 is always above a measure here; a null ancestor would
            // throw.
            if(mdxQuery.isListReport() == true){
                traceNodeCondition(  false, "Do not handle projected measures on list report.", trace);
                return false;
            }
        }

        // Child 1 holds the nested expressions, so exactly two children are required before
        // getChild(1) is read.
        if(targetNode.getNumberChildren() != 2){
            // Not a nested expression... the transformation is not applicable.
            traceNodeCondition(  false, "There is not nested expression, i.e. the transformation is not applicable.", trace);
            return false;
        }

        // Verify if there is decoration having targets expressions,
        // which are children of 'targetNode'.
        int[] nestedtypes ={OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST, OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};

        // Nested candidates are the set types plus 1013, returned in tree order.
        List<IXQEQueryNode> nestedExprs = targetNode.getChild(1).getDescendantsOfTypesOrdered(nestedtypes,true);
        int nbrNestedExprSameHierar = 0;

        OLAPEdgeDecoration decoNestedNode;
        Set<OLAPEdgeDecoration> collectDecos = new HashSet<OLAPEdgeDecoration>();

        for(IXQEQueryNode nestedExpr : nestedExprs){
            //It is 'MDXSetExpr'.. to be able to query 'Decoration'.
            AbstractMDXNode nestedNode = (AbstractMDXNode)nestedExpr;

            // Process only projected children for MDX expressions.
            if(targetNode.isProjectedDescendant(nestedNode) == false){
                continue;
            }

            // The 'decoration' of the 'nestedNode' node.
            decoNestedNode = nestedNode.getOLAPHierarchyDecorationProperty();

            // Skip nodes without decoration and the case when the hierarchy decoration
            // is filled with the calculation decoration.
            if(decoNestedNode == null || calcDecorationAlsoFoundInCogMDX(nestedNode, targetNode) == true){
                continue;
            }

            // Compare the original tuple ordinal to properly identify the hierarchy.
            int nestedTupleOrdinal = decoNestedNode.getTupleOrdinalProperty();
            if(decoNestedNode.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL)
            {
                OLAPHierarchyCalculationDecoration _calcDecoNode = (OLAPHierarchyCalculationDecoration)(decoNestedNode);
                if (_calcDecoNode.getOriginalTupleOrdinalProperty() != -1)
                    nestedTupleOrdinal = _calcDecoNode.getOriginalTupleOrdinalProperty();
            }
            // Any projected nested decoration that is still unset blocks the whole node, so inner
            // decorations are always initialized first.
            if(nestedTupleOrdinal != -1){
                // The decoration is fill with something
                if(nestedTupleOrdinal == tupleOrdinal){
                    // The hierarchy is the same.
                    nbrNestedExprSameHierar++;

                    // If grouped, need to get the top grouped decoration
                    if(decoNestedNode.getIsGroupedDecoration() == true){
                        // For a grouped decoration, walk up through sibling (601013) and nested
                        // (601011) parents until the first ungrouped one, which is the top of the
                        // group.
                        decoNestedNode = (OLAPEdgeDecoration)decoNestedNode.getParent();
                        while(decoNestedNode != null
                                && ((decoNestedNode.getType() == LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE)
                                     || (decoNestedNode.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE)))
                        {
                            if(decoNestedNode.getIsGroupedDecoration() == true){
                                decoNestedNode = (OLAPEdgeDecoration)(decoNestedNode.getParent());
                            }else{
                                if(collectDecos.contains(decoNestedNode) == false)
                                    collectDecos.add(decoNestedNode);
                                break;
                            }
                        }
                    }else{
                        collectDecos.add(decoNestedNode);
                    }
                }
            }
            else{
                // The hierarchy decoration still not initialized.
                traceNodeCondition(  false, "Inner decoration still not initialized with hierarchy and levels informaitons.", trace);
                return false;
            }

            // More than one distinct top decoration of the same hierarchy means an inner nest
            // exists that must be handled before this one; the Set keeps duplicates from counting
            // twice.
            if(collectDecos.size() > 1){
                // The inner nested hierarchies need to be processed first.
                traceNodeCondition(  false, "There is a inner nested hierarchy to handle prior to this one.", trace);
                return false;
            }
        }

        // At least one nested expression must share this node's tuple ordinal, otherwise there is
        // nothing to nest.
        if(nbrNestedExprSameHierar < 1){
            traceNodeCondition(  false, "There is no inner nested hierarchy to handle.", trace);
            return false;
        }

        traceNodeCondition(  true, "There is a inner nested hierarchy to handle.", trace);
        return true;
    }

    @Override
    public void apply(
            IXQEQueryNode    node,
            PlanningEnvironment env)
    {
        AbstractMDXSet  targetNode = (AbstractMDXSet)node;

        // Has to process the lowest level of the hierarchy decoration that
        // contains the nested decoration that need to be process.
        OLAPHierarchyDecoration decoCurrentNode = targetNode.getOLAPHierarchyDecorationProperty();
        OLAPEdgeDecoration decoNestedNode =null;

        // Verify if there is decoration having targets expressions,
        // which are children of 'targetNode'.
        int[] nestedtypes ={OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST, OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};

        List<IXQEQueryNode> nestedExprs = targetNode.getChild(1).getDescendantsOfTypesOrdered(nestedtypes,true);
        // Picks the first projected nested node that has a decoration and is not skipped by the
        // calculation check; passesNodeCondition has already guaranteed such a node exists.
        for(IXQEQueryNode nestedExpr : nestedExprs) {
            //It is 'AbstractMDXNode'.. to be able to query 'Decoration'.
            AbstractMDXNode nestedNode = (AbstractMDXNode)nestedExpr;

            // Process only projected children for MDX expressions.
            if(targetNode.isProjectedDescendant(nestedNode) == false){
                continue;
            }

            // The 'decoration' of the 'nestedNode' node.
            OLAPEdgeDecoration nestedDeco = nestedNode.getOLAPHierarchyDecorationProperty();
            if(nestedDeco != null)
            {
                decoNestedNode = nestedNode.getOLAPHierarchyDecorationProperty();

                // Skip the case when the hierarchy decoration is filled with
                // the calculation decoration.
                if(calcDecorationAlsoFoundInCogMDX(nestedNode, targetNode) == true){
                    continue;
                }
                break;
            }
        }

        IXQENodeFactory nodeFactory = env.getNodeFactory();

        // Create the new node 'nested hierarchy' decoration.
        // The new nested node decoration will be placed in the element,
        // which decorated with the target (parent) hierarchy decoration.
        OLAPNestedHierarchyDecoration nestedHierToUse =
            (OLAPNestedHierarchyDecoration) nodeFactory.createNode(LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE);

        // A grouped decoration gets the new nested hierarchy decoration as its parent,
        // otherwise the new decoration is placed on top of the query.
        if(decoCurrentNode.getIsGroupedDecoration() == true){

            decoCurrentNode.insertParent(nestedHierToUse);
            nestedHierToUse.setIsGroupedDecoration(true);
        }else{
            // Place the new decoration at the top level...
            IXQEQueryNode mdxQuery = targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            mdxQuery.insertParent(nestedHierToUse);
        }

        // Initialized the 'nestedHierToUse' with the informations.
        nestedHierToUse.setEdgeOrdinal(decoNestedNode.getEdgeOrdinalProperty());

        int tupleOrdinal = decoNestedNode.getTupleOrdinalProperty();
        // Prefer the original tuple ordinal of a calculation decoration.
        if(decoNestedNode.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL)
        {
            OLAPHierarchyCalculationDecoration _calcDecoNode = (OLAPHierarchyCalculationDecoration)(decoNestedNode);
            if (_calcDecoNode.getOriginalTupleOrdinalProperty() != -1)
                tupleOrdinal = _calcDecoNode.getOriginalTupleOrdinalProperty();
        }

        nestedHierToUse.setNonEmptyProperty(decoNestedNode.getNonEmptyProperty());
        nestedHierToUse.setTupleOrdinal(tupleOrdinal);
        nestedHierToUse.setAncestorQueryRequiredForRaggedMembers(decoCurrentNode.getAncestorQueryRequiredForRaggedMembers());

        List<IXQEQueryNode> children = new ArrayList<IXQEQueryNode>();

        // If the node is a child of a sibling decoration, the other siblings
        // are transferred to the new nested node, so that they are not
        // collected in the current hierarchy.
        int decoNestedNodeParentType = (decoNestedNode.getParent()).getType();
        // Had to verify if is a valid sibling node... To be able to decide if we
        // have to remove the intermediate node if it is not use or had to keep it,
        // since it is the decoration for the siblings collector.
        boolean isValidSiblingNode = false;
        // A leaf decoration under a sibling or nested decoration is replaced by that parent, and
        // the parent's children after index 0 are kept to be reattached after extraction.
        if(decoNestedNode.getNumberChildren() == 0
                && (decoNestedNodeParentType == LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE
                    || decoNestedNodeParentType == LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE)){

            decoNestedNode = (OLAPEdgeDecoration)(decoNestedNode.getParent());

            // skip 'OLAPGrouping' node.
            if(decoNestedNode.getParent() != null){
                decoNestedNodeParentType = (decoNestedNode.getParent()).getType();
                // A grouped parent that itself sits in a sibling decoration is only a grouping
                // level, so the walk goes one level further up.
                if (decoNestedNode.getIsGroupedDecoration() == true
                        && decoNestedNodeParentType == LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE) {
                    decoNestedNode = (OLAPEdgeDecoration)(decoNestedNode.getParent());
                }
            }

            // Recorded before the move so that a sibling decoration that was valid, and becomes
            // invalid once detached, can be removed.
            isValidSiblingNode = (decoNestedNode.getType() == LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE && decoNestedNode.hasValidChildren() == true);

            // Iterates backwards and inserts at index 0, so the original order of children 1..n is
            // kept.
            for(int childIdx = (decoNestedNode.getNumberChildren()-1) ; childIdx >= 1; childIdx--){
                children.add(0, decoNestedNode.detachChild(childIdx));
            }
        }

        // detach the hierarchy decoration.
        decoNestedNode.extract();

        for(int childIdx = 0 ; childIdx < children.size(); childIdx++){
            decoNestedNode.addChild(children.get(childIdx));
        }
        // Always transfer the decorationNestedNode to the grouped mode.
        decoNestedNode.setIsGroupedDecoration(true);

        // Transfer the 'nested Hierarchy' decoration.
        nestedHierToUse.addChild(decoNestedNode, 1);

        // A sibling decoration left without enough valid children is removed.
        if (isValidSiblingNode && !decoNestedNode.hasValidChildren()
                && decoNestedNode.getNumberChildren() <= decoNestedNode.getMinimumNumberChildren()) {
            decoNestedNode.extract();
        }

        if (decoCurrentNode.getIsGroupedDecoration() == false){

            // Detach and place it to the ground.
            decoCurrentNode.extract();
            decoCurrentNode.setIsGroupedDecoration(true);
            nestedHierToUse.addChild(decoCurrentNode, 1);
        }else{
            // Work with grouped decoration.
            List<OLAPEdgeDecoration> decorations = new ArrayList<OLAPEdgeDecoration>();
            // For a grouped current decoration, the right branch (children 1..n) is detached, the
            // new decoration is moved to sit directly above the current decoration, and the branch
            // is reattached in the same order.
            int nbrChild = nestedHierToUse.getNumberChildren();

            // Detach the decoration (right branch of the new decoration).
            for(int childIdx = 1; childIdx < nbrChild; childIdx++){
                // Always detaches index 1, because each detach shifts the following children left.
                decorations.add((OLAPEdgeDecoration)(nestedHierToUse.detachChild(1)));
            }
            // Detach the 'nestedHierToUse',
            nestedHierToUse.extract();

            // Add the 'nestedHierToUse' as the parent of the 'decoCurrentNode'
            decoCurrentNode.insertParent(nestedHierToUse);

            for(int childIdx = 0; childIdx < decorations.size(); childIdx++){
                nestedHierToUse.addChild(decorations.get(childIdx));
            }
            // Always transfer the decorationNestedNode to the grouped mode.
            nestedHierToUse.setIsGroupedDecoration(true);
        }
    }

    /**
     * Tells whether the nested node is to be skipped: its decoration is not a calculation
     * decoration, is the decoration of the target node, or belongs to a calculated set at the edge level.
     *
     * @param nestedNode
     * @param targetNode
     * @return true if the nested node is to be skipped
     */
    private boolean calcDecorationAlsoFoundInCogMDX(AbstractMDXNode nestedNode, AbstractMDXSet targetNode)
    {
        // Only nodes of type 1013 can be skipped; every other type returns false.
        if (nestedNode.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
        {
            OLAPHierarchyDecoration nestedDecoNode = nestedNode.getOLAPHierarchyDecorationProperty();

            if (nestedDecoNode.getType() != LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL)
                return true;

            OLAPHierarchyDecoration targetDecoNode = targetNode.getOLAPHierarchyDecorationProperty();
            if (nestedDecoNode == targetDecoNode)
                return true;

            AbstractMDXSet ancestor  = (AbstractMDXSet) (nestedNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST));
            if (ancestor == null)
                ancestor = (AbstractMDXSet) (nestedNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP));


            // A calculated set at edge level is a 1026/1027 set other than the target whose single
            // child (type 1039) directly wraps the nested node.
            if (ancestor != targetNode && nestedNode.isProjectedDescendant((AbstractMDXSet) targetNode.getChild(0)) == true)
            {
                if (ancestor.getNumberChildren() == 1 &&
                        ((ancestor.getChild(0)).getType() == OLAPNodeTypeEnum.MDX_SET) &&
                        ancestor.getChild(0).getChild(0) == nestedNode)
                    return true; // it is a calculated set at the edge level
            }
        }
        return false;
    }
}
