package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5exptomdxexp.handlingreplicas.RemoveReplicasFromGroupBodyHeaderFooter;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Transform data items in a non-detail group's groupBody.
 * 
 * @see AbstractV5ToCogMDXTransformation
 */
public class TransformNonDetailGroupBodyItems extends AbstractV5ToCogMDXTransformation 
{
    
    /**
     * Construct the transformation.
     */
    public TransformNonDetailGroupBodyItems ()
    {
        mName = "Transform data items in a non-detail group's groupBody."; //$NON-NLS-1$
        mPassNumbers = new int[] {3};
        mTypes = new int[] {V5NodeTypeEnum.GROUPBODY};
    }
    

    
    /**
     * Method to process each data item in the groupBody.
     * Member properties projecting the same hierarchy (and level) as the valueSet
     * are merged into the valueSet's edge rowset and removed; measures are kept
     * and marked; all other items are flagged as not applicable and removed.
     *
     * @param queryNode the query node to transform into its representation in the AST.
     * @param environment the current planning environment.
     */
    public void apply ( 
        final IXQEQueryNode queryNode,
        final PlanningEnvironment environment)
    {
        int indexDataItemRefProcessed = 0;

        // passesNodeCondition guarantees the parent is a 101057 value set and its other children
        // are already MDX nodes, so these casts hold.
        V5ValueSet valueSet = (V5ValueSet) queryNode.getParent();
        AbstractMDXNode projSet = (AbstractMDXNode)valueSet.getChild(0);
        // Stays null when the set projects no hierarchy, is context dependent, or projects more
        // than one level; the level check is then skipped.
        ILevel valueSetSingleNonContextDependentProjLevel = null;

        MDXHierInfo valueSetProjHierInfo = projSet.getHierarchyInfo();
        IHierarchy hierarchy = null;
        if (valueSetProjHierInfo.getNumProjectedHierarchies() > 0)
        {
          hierarchy = projSet.getHierarchyInfo().getProjectedHierarchy(0);
          // only a single, context independent projected level is used for the level check below
          if (!projSet.isContextDependent(hierarchy))
          {
            MDXLevelInfo v5ProjLevelInfo = projSet.getLevelInfo();
            if (v5ProjLevelInfo.getNumProjectedLevels(hierarchy) == 1)
              valueSetSingleNonContextDependentProjLevel = v5ProjLevelInfo.getProjectedLevel(hierarchy, 0);
          }
        }
        
        RSAPIEdgeRowset edgeRowset = valueSet.getRSAPIEdgeRowset();
        RSAPIDataItem groupBodyRefItem = edgeRowset.getRefDataItem();

        // The index advances only for kept measures; detached items shift later siblings down, so
        // the same index is re-read.
        while (indexDataItemRefProcessed < queryNode.getNumberChildren())
        {
          boolean notApplicable = false;
          // Re-read each iteration since earlier steps may alter the value set's first child.
          projSet = (AbstractMDXNode)valueSet.getChild(0);
          V5DataItemRef dataItemRef = (V5DataItemRef)queryNode.getChild(indexDataItemRefProcessed);
          
          AbstractMDXNode expr = (AbstractMDXNode)dataItemRef.getChild(0);

          MDXHierInfo exprHierInfo = expr.getHierarchyInfo();
          if (expr.getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)
          {
            // a member property must project the same single hierarchy as the valueSet
            if (
                (valueSetProjHierInfo.getNumProjectedHierarchies() > 1 ||
                  !valueSetProjHierInfo.compareProjectedHierarchies(exprHierInfo)))
            {
              notApplicable = true;
            }
            
            // also check for mismatched levels on this hierarchy; if member's level is not unique we're ok
            MDXLevelInfo v5DataItemLevelInfo = expr.getLevelInfo();
            // A level mismatch counts only when both sides project exactly one level on the
            // hierarchy.
            if (valueSetSingleNonContextDependentProjLevel != null &&
                  v5DataItemLevelInfo.getNumProjectedLevels(hierarchy) == 1 &&
                !valueSetSingleNonContextDependentProjLevel.equals(v5DataItemLevelInfo.getProjectedLevel(hierarchy, 0)))
              notApplicable = true;
            
            if (notApplicable == false)
            {
              // i. look up the data item ordinal, falling back to the original name
              String nonDetail = dataItemRef.getDataItemRefProperty();
              // -1 means the name was not found; the original name is then tried, and -1 may still
              // be used below if both lookups fail.
              int dataItemOrdinal = edgeRowset.getDataItemOrdinalByName(nonDetail);
              if (dataItemOrdinal == -1)
              {
                nonDetail = (String)dataItemRef.getPropertyValue("orgName");
                if (nonDetail != null)
                  dataItemOrdinal = edgeRowset.getDataItemOrdinalByName(nonDetail);
              }
              
              // ii. associate our additional reference data item with the valueset
              valueSet.appendDataItemIndexProjectingSameSet(edgeRowset.getRowsetId(), dataItemOrdinal);
              
              // iii. add the data item index to the edgeRowset's RefDataItem
              groupBodyRefItem.addAdditionalDataItemIndex(dataItemOrdinal);
              
              // iv. update the associated set
              HandleRowsProjectingDuplicatedSets.updateQueryOfAssociatedSet(dataItemRef, valueSet);
              
              // v. remove the data item ref node
              dataItemRef.detach();
              
              // vi. associate the property set with the valueset's projected set
              if (projSet.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
              {
                AbstractMDXSet abstractMDXSet = (AbstractMDXSet)expr;
                AbstractMDXSet valueSetCubeSet = (AbstractMDXSet)projSet;
                HandleRowsProjectingDuplicatedSets.associateProjectSets(abstractMDXSet, valueSetCubeSet);
              }
            }
          }
          else
          {
            // if we have an indirection node (query calculation) then see if we must dig down to the original calculation to see if it is a measure
            boolean measureProjectUsingCalc = exprHierInfo.projectsMeasures();
            if (!measureProjectUsingCalc)
            { // now if not a measure, then if a calcMemberReference, drill down to master node
              // Unwraps at most one single-child set and one calculated member reference before
              // testing the measure category.
              if (expr.getType() == OLAPNodeTypeEnum.MDX_SET && expr.getNumberChildren() == 1)
                expr = (AbstractMDXNode)((MDXSet)expr).getChild(0); // drill down through indirection
              if (expr.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
                expr = (AbstractMDXNode)((MDXCalculatedMemberReference)expr).getDefinition().getChild(0);
              if (expr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)) // does the calculation project a measure?
                measureProjectUsingCalc = true;
            }
            if (measureProjectUsingCalc)
            {
              // keep the non-detail measure and mark the groupBody
              indexDataItemRefProcessed++;
              queryNode.setPropertyValue("nonDetailGroupBodyValue", Boolean.TRUE);
            }
            else
            {
              notApplicable = true;
            }
          }
        
          // handle 'not applicable' items here
          if (notApplicable)
          {
            // Not-applicable items are flagged on their data item and then removed, so the loop
            // sees the next sibling at the same index.
            RSAPIDataItem rsapiDataItem = (RSAPIDataItem)(dataItemRef.getPropertyValue("RSAPIRefDataItem"));
            rsapiDataItem.setNotApplicableGroupbody();
            queryNode.detachChild(indexDataItemRefProcessed);
          }
        }

        // A group body left empty after processing is removed from its value set.
        if (queryNode.getNumberChildren() == 0)
        {
          queryNode.detach();
        }

    }


    /**
     * Check that the GroupBody node is within a V5Edge
     *
     * @param node the node about to be transformed into its representation in the MDX AST.
     * @param environment the current planning environment.
     * @return true if this node is within a V5Edge.
     */
    public boolean passesQueryCondition (
        final IXQEQueryNode node, 
        final PlanningEnvironment environment)
    {
        if (!super.passesQueryCondition(node, environment))
            return false;
       
        XQETrace trace = environment.getTrace();
        
        boolean status = false;
        if (null != node.getAncestorOfType(V5NodeTypeEnum.EDGE))
        {
            status = true;
            traceQueryCondition(status, "The V5GroupBody node is within a " +
                       "V5Edge.", trace);
        }
        else
        {
            traceQueryCondition(status, "The V5GroupBody node is not within a " +
                              "V5Edge.", trace);
        }

        return status;
        
    }
    
    /**
     * Check that the GroupBody's parent is a non-detail valueset and that
     * all nodes involved are ready.
     *
     * @param node the node about to be transformed into its representation in the MDX AST.
     * @param environment the current planning environment.
     * @return true if this node's parent is a non-detail valueset and the node is ready.
     */
    public boolean passesNodeCondition (
        final IXQEQueryNode node, 
        final PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // only non-detail groupBody measures are left to be processed
        if (node.getBooleanPropertyValue("nonDetailGroupBodyValue") != null)
        {
            traceQueryCondition(false, "The V5GroupBody node has only " +
                                        "non-detail groupbody measures to be processed.",trace);
            return false; // wait
        }
        
        boolean groupbodyReplicaCondition = false;
        // Replicas of an ancestor value set must be removed by that transformation first; its node
        // condition is consulted only when its query condition holds.
        if (RemoveReplicasFromGroupBodyHeaderFooter.queryCondition(node, environment, null))
            groupbodyReplicaCondition = RemoveReplicasFromGroupBodyHeaderFooter.nodeCondition(node, null);

        if (groupbodyReplicaCondition == true)
        {
            traceQueryCondition(false, "The V5GroupBody node has replica of an" +
                                        " ancestor valueset to be processed.", trace);
            return false; // wait
        }

        // the parent must be a non-detail valueset
        IXQEQueryNode parentNode = node.getParent();
    
        if (parentNode  == null ||
            parentNode.getType() != V5NodeTypeEnum.VALUESET)
        {
            traceQueryCondition(false, "The V5GroupBody node is not within a " +
                                 "V5ValueSet.", trace);
            return false;
        }
        
        V5ValueSet myvs = (V5ValueSet)parentNode;
        String detailType = myvs.getRefDataItemProperty();
        // An empty or null reference data item marks a detail value set, which this transformation
        // does not handle.
        if ( detailType == null  ||
             detailType.length() == 0)
        {
            traceQueryCondition(false, "The V5GroupBody node is a detail.", trace);
            return false;
        }
    
        // wait until the other children of the valueset are transformed into MDX nodes
        for (int i=0; i<parentNode.getNumberChildren(); i++)
        {
            IXQEQueryNode child = parentNode.getChild(i);
            // Any sibling not yet of category 1001 makes the whole check wait.
            if (child == node || child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
                continue;
    
            traceQueryCondition(false, " need to wait children nodes "+
                                       "tranformed into AbstractMDXSet nodes.", trace);
            return false;
        }

        // wait until every data item ref has an MDX child and an RSAPIDataItem
        for (int i=0; i<node.getNumberChildren(); i++)
        {
            IXQEQueryNode child = node.getChild(i);
    
            // Every data item ref needs an MDX first child and its RSAPI data item, since apply
            // casts and uses both without checking.
            if (child == null || 
                child.getNumberChildren() == 0 ||
                !child.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
            {
                traceQueryCondition(false, " The V5GroupBody node has a" +
                                           " V5DataItemRef child node that has"+
                                           " no MDX child node.", trace);
                return false;
            }

            if (child.getPropertyValue("RSAPIRefDataItem") == null)
            {
                traceQueryCondition(false, " The V5GroupBody node has a" +
                                           " V5DataItemRef child node that has"+
                                           " no RSAPIDataItem property.", trace);
                return false;
            }
        }
        traceQueryCondition(true, " The V5GroupBody node is a nondetail" +
                                    " that is not a member property or measure.", trace);
        return true;
    }
    
}
