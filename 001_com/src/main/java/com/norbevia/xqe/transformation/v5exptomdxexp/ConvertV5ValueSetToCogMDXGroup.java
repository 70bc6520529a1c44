package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPEmptyRowDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPEmptyValueSetDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsProjectedDescendant;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Replace V5ValueSet with CogMDXGroup in order to allow transformations to work with dimensions and measures in a general
 * OLAP-agnostic way.  
 */
public final class ConvertV5ValueSetToCogMDXGroup extends AbstractV5ToCogMDXTransformation
{
    /**
     * Constructor.
     */
    public ConvertV5ValueSetToCogMDXGroup()
    {
        mName = "Convert V5ValueSet To CogMDXGroup.";
        mPassNumbers = new int[] {3};
        mTypes = new int [] {V5NodeTypeEnum.VALUESET};
    }

    // Used by transformation engine to invoke transformations.
    @Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {    
        IXQENodeFactory factory = environment.getNodeFactory();
        
        V5ValueSet v5ValueSet = (V5ValueSet) node;
        
        // Collect all of the information that we need from the original node and the tree
        String refDataItemName = v5ValueSet.getRefDataItemProperty();
        IXQEQueryNode origParent = v5ValueSet.getParent();
        // These decorations are re-inserted around the query only when the value set has no
        // aggregate or count ancestor; in that case they are dropped.
        List<OLAPEmptyRowDecoration>  emptyRowDecosForCols = v5ValueSet.transferEmptyRowDecorationsProperty(); 
        OLAPEmptyValueSetDecoration emptyValueSetDecoration = (OLAPEmptyValueSetDecoration) v5ValueSet.getPropertyValue("emptyValueSetDeco");
        // Both ancestor lookups have to happen before the exchange further down, because after the
        // swap the original node is no longer in the tree.
        IXQEQueryNode aggParent = v5ValueSet.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_AGGREGATE);
        IXQEQueryNode countParent = v5ValueSet.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_COUNT);
    
        // create new cogset group
        CogMDXGroup replaceGroup = (CogMDXGroup) factory.createNode(OLAPNodeTypeEnum.COGMDX_GROUP);        
        replaceGroup.setRefDataItemProperty(refDataItemName);
        RSAPIDataItem dataItem = v5ValueSet.getRSAPIDataItem();
        replaceGroup.setRSAPIDataItem(dataItem);
        RSAPIEdgeRowset rowset = (RSAPIEdgeRowset) v5ValueSet.getPropertyValue("RSAPIEdgeRowset");
        // Only a rowset still marked NOT is reclassified, so a spacer type that is already set is
        // kept. A null rowset skips this and stays null on the group.
        if (rowset != null && rowset.isCrosstabSpace() == RSAPIEdgeRowset.CrosstabSpaceType.NOT)
        {
            if (v5ValueSet.isSpacerCellValue())
            {
                rowset.setIsCrosstabSpace(RSAPIEdgeRowset.CrosstabSpaceType.WITHCELLVALUE);
            }
            else if (v5ValueSet.isSpacerNoCellValue())
            {
                rowset.setIsCrosstabSpace(RSAPIEdgeRowset.CrosstabSpaceType.NOCELLVALUE);
            }
        }
        replaceGroup.setRSAPIEdgeRowset(rowset);
        replaceGroup.setDataItemIndexesProjectingSameSet(v5ValueSet.getDataItemIndexesProjectingSameSet());
        replaceGroup.setSpacerReplacement(v5ValueSet.isSpacerReplacement());
        if (v5ValueSet.hasDiffHierOrderOnSiblingPath())
        {
            replaceGroup.setHasDiffHierOrderOnSiblingPath(CogMDXGroup.HAS_DIFF_HIER_ORDER_ON_SIBLING_PATH_TRUE);
        }
        Boolean treatedAsReportSummary = (Boolean) v5ValueSet.getPropertyValue("treatedAsReportSummary");
        if (treatedAsReportSummary != null)
            replaceGroup.setPropertyValue("treatedAsReportSummary", treatedAsReportSummary);
        
        // Carry the typeOfCurrentContextGroup property over onto a node marked as nonDetailGroupBodyValue.
        if (v5ValueSet.isNonDetailGroupBodyValue())
        {
            replaceGroup.setNonDetailGroupBodyValue(true);
            String typeOfCurrentContextGroup = (String)v5ValueSet.getPropertyValue("typeOfCurrentContextGroup");
            if (typeOfCurrentContextGroup != null)
                replaceGroup.setPropertyValue("typeOfCurrentContextGroup", typeOfCurrentContextGroup);
        }
                
        V5Query v5Query = (V5Query) v5ValueSet.getAncestorOfType(V5NodeTypeEnum.QUERY);
        
        MDXQuery mdxQuery = (MDXQuery) v5ValueSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // mdxQuery is dereferenced unconditionally below, both for the V5Query fallback and for
        // the decoration insertion point.
        if (mdxQuery == null)
        {
            v5ValueSet.throwInternalError("Error finding MDXQuery node.");
        }
        
        // When the value set has no enclosing V5Query, the one referenced by the MDX query is used
        // instead.
        if (v5Query == null)
        {
            v5Query = mdxQuery.getRefV5Query();
        }
        
        // With no rowset and no nested node of this type, the group is forced to non-detail.
        // Otherwise the detail flag and its automatic setting both come from the value set.
        if (rowset == null && 
            v5ValueSet.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false).length == 0)
        {
            replaceGroup.setPropertyValue("detail", "false");
       }
        else
        {
            String detail;
            if (v5ValueSet.isReportDetail())
            {
                detail = "true";
            }
            else
            {
                detail = "false";
            }
            replaceGroup.setPropertyValue("detail", detail);
            replaceGroup.setDetailAutomatic(v5ValueSet.getIsDetailAutomatic());
        }
        
        CogMDXReportSummary.updateRefSummary(v5ValueSet, replaceGroup);

        // The spacer list can only be copied when the parent is a V5EdgeGroup, so the cast depends
        // on this type check.
        if (origParent.getType() == V5NodeTypeEnum.EDGEGROUP)
        {
            replaceGroup.setSpacerList(((V5EdgeGroup)origParent).getSpacerList());
        }
        
        // An empty context array is treated like null and leaves the group's context names
        // untouched.
        if (v5ValueSet.getContextProperty() != null && v5ValueSet.getContextProperty().length > 0)
            replaceGroup.setContextNames(v5ValueSet.getContextProperty());
        
        // Swap the new cogset group for the original V5ValueSet node.        
        origParent.exchangeChildNode(v5ValueSet, replaceGroup, true);
        
        // The hierarchy is read from the new group after the swap and given to every decoration
        // inserted below.
        IHierarchy hier = replaceGroup.getFirstSetHierarchy();
        
        if (aggParent == null && countParent == null) 
        {
            if ((emptyRowDecosForCols != null || emptyValueSetDecoration != null))
            {
                // Find the point to insert the EmptyRow nodes.
                IXQEQueryNode p = mdxQuery.getParent();
                // Climb while the parent is still a decoration, stopping at the dataset-type node.
                // Decorations that belong to another edge also stop the climb; those with ordinal
                // -1 or this rowset's edge ordinal are passed. The new decorations therefore sit
                // above the ones for this edge and below those for other edges.
                while(p.getType() != RSAPINodeTypeEnum.DATASET
                   && p.getParent().isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE) 
                   && (!p.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE)
                       || ((OLAPEdgeDecoration)p).getEdgeOrdinalProperty() == -1
                       || (rowset != null && ((OLAPEdgeDecoration)p).getEdgeOrdinalProperty() == rowset.getEdge().getOrdinal()))) 
                {
                    p = p.getParent();
                }
                
                if (emptyValueSetDecoration != null)
                {
                    // The empty value set decoration goes in first and becomes the new insertion
                    // point, so the empty row decorations all end up above it.
                    p.insertParent(emptyValueSetDecoration);
                    emptyValueSetDecoration.setHierarchy(hier);
                    p = emptyValueSetDecoration;
                }
                
                // Wrap the insertion point with each of the empty row decorations.
                if (emptyRowDecosForCols != null)
                {
                    for (OLAPEmptyRowDecoration emptyRowDeco : emptyRowDecosForCols)
                    {
                        emptyRowDeco.setHierarchy(hier);
                        // Each insertion wraps the current point p, and p does not move, so each
                        // later decoration in the list sits nearer to p than the earlier ones.
                        p.insertParent(emptyRowDeco);
                    }
                }
            }
        }
        
        if (rowset != null)
        {
            // The caption is only set when the group has no ancestor of this type.
            if (replaceGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) == null)
            {
                // if this is the only v5 ref on the edge, set the V5 caption on the calc ref
                AbstractMDXSet expr = (AbstractMDXSet) replaceGroup.getChild(0);
                List<IXQEQueryNode> l = new ArrayList<IXQEQueryNode>();
                IsProjectedDescendant  condition = new IsProjectedDescendant(expr);
                int[] types = {OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
                condition.setNodeTypes(types);
                // Only projected descendants of the listed type inside the group's first child are
                // collected.
                expr.getDescendantsForCondition(l, condition, false);
                // With zero matches or more than one, no reference is captioned, because the data
                // item name cannot be tied to a single reference.
                if (l.size() == 1)
                {
                    MDXCalculatedMemberReference ref = (MDXCalculatedMemberReference) l.get(0);
                    ref.setV5Caption(refDataItemName);
                }
            }
        }
        
        // node is the original value set, which is now detached, so this flag has to be copied
        // onto the replacement explicitly.
        if (node.getPropertyValue("Wrapped Measure") != null)
        {
            replaceGroup.setPropertyValue("Wrapped Measure", true);
        }
    }

    /**
     * Checks that the condition for transformation to be applied to this V5ValueSet is satisfied
     * @param node The V5ValueSet node to be transformed
     * @param environment The transformation environment 
     * @return True if the transformation is able to be applied, false otherwise.
     */
    @Override
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {        
    	// The base class condition has to pass first. After that, only value sets whose
    	// isReportSummary is null qualify.
    	if (!super.passesQueryCondition(node, environment)) {
    		return false;
    	} else {
    		V5ValueSet vs = (V5ValueSet)node;
    		if (vs.isReportSummary() == null) {
    			traceQueryCondition(true, "The V5ValueSet node 'isReportSummary' property has been set.", environment.getTrace());
    			return true;
    		} else {
    			traceQueryCondition(false, "The V5ValueSet node 'isReportSummary' property has not been set.", environment.getTrace());
    			return false;
    		}
    	}
    }
    
    /**
     * Checks that the condition for transformation to be applied to this V5ValueSet is satisfied
     * @param node The V5ValueSet node to be transformed
     * @param environment The transformation environment 
     * @return True if the transformation is able to be applied, false otherwise.
     */
    @Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {          
    	XQETrace t = environment.getTrace();
        // Each rejection below returns false and leaves the node for another transformation or
        // pass. Only the two unsupported cases further down throw.
        if (node.getChildrenOfType(V5NodeTypeEnum.GROUPFOOTER).length != 0)
        {
            // footer filters are not handled by this transformation
            traceNodeCondition(false, "The V5ValueSet node has a V5GroupFooter child node.", t);
            return false;
        }
        
        if (node.getChildrenOfType(V5NodeTypeEnum.GROUPBODY).length != 0) 
        {
            // group body filters are not handled by this transformation
            traceNodeCondition(false, "The V5ValueSet node has a V5GroupBody child node.", t);
            return false;
        }	
        
        if (node.getPropertyValue("refDataItem") == null)
        {            
            traceNodeCondition(false, "The V5ValueSet node has no refDataItem property.", t);
            return false;
        }     
        
        // V5SortItems should be converted to CogMDXOrderSpecs before this pass
        if (node.getChildrenOfType(V5NodeTypeEnum.SORTITEM).length > 0) 
        {
            traceNodeCondition(false, "The V5ValueSet node has unresolved V5SortItem nodes.", t);
            return false;
        }
        // child0 is read before the child-count check, and the count check runs first in the
        // condition that follows.
        IXQEQueryNode child0 = node.getChild(0);
        // The first child must be a set expression; at most one further child other than
        // self reference expressions is allowed, and it must be a set expression too.
        if ( node.getNumberChildren() >= 1 && child0.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        {
            IXQEQueryNode targetSet = null;
            // Index 0 was checked above, so scanning starts at 1. Among the remaining children,
            // only one that is not of the skipped type may be present.
            int cnt = 1;
            while(cnt < node.getNumberChildren())
            {
                IXQEQueryNode childAt = node.getChild(cnt++);                
                if (childAt.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
                {
                    // self reference expressions are skipped
                }
                else 
                {
                    if (targetSet != null)
                    {
                        traceNodeCondition(false, "The V5ValueSet node has invalid number of child expression.", t);
                        return false;
                    }
                    
                    targetSet = childAt;
                }

            }
            
            // A value set with only the first child, plus any skipped children, leaves targetSet
            // null and still passes.
            if (targetSet != null && !targetSet.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
            {
                traceNodeCondition(false, "The inner projected expression is not a set expression.", t);
                return false;
            }
            
            // The projected-hierarchy count comes from the first child alone, never from
            // targetSet.
            MDXHierInfo hiInfo = ((AbstractMDXNode) child0).getHierarchyInfo();
            
            // Grouping on a data item that projects multiple hierarchies is not supported.
            if (hiInfo.getNumProjectedHierarchies() != 1)
            {
                V5ValueSet vs = (V5ValueSet)node;
                String name = vs.getRefDataItemProperty();
                throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedMultidimensionalDataItem, name);
            }
            IHierarchy hierarchy = hiInfo.getProjectedHierarchy(0);
            
            // Grouping on a cell value is not supported for MDX in a non-crosstab report
            // when the hierarchy belongs to the measures dimension.
            RSAPIDataset rsapiDataset = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
            // The shell check comes before getDimension, so the dimension is only queried for a
            // hierarchy that is not a shell. The check only applies when the root node is of this
            // type and the dataset is not a crosstab.
            if (environment.getRoot().getType() == V5NodeTypeEnum.QUERYSET
                && !rsapiDataset.isCrossTabReport()
                && !hierarchy.isShell()    
                && hierarchy.getDimension().isMeasuresDimension())
            {
                // Both refDataItem and name are converted with toString here. refDataItem was
                // already checked for null above.
                throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsuppGroupingOnCellValueExpression, 
                			node.getPropertyValue("refDataItem").toString(),
                			node.getPropertyValue("name").toString());
                
            }
                       
            traceNodeCondition(true, "The V5ValueSet contains valid expressions.", t);
            return true;
        }
        traceNodeCondition(false, "The V5ValueSet contains invalid expression type.", t);
        return false;
    }
    
}
