/*
 * For a data item flagged showall, builds a separate query set that plans just that item and
 * attaches it to the data item. passesNodeCondition waits until the owning query set reports its
 * unreferenced QRDs and queries removed, and it skips items that already have a subquery set.
 * apply deep-copies the whole query set under a planning environment without tracing, moves the
 * model path and type onto the copy's source, and renames the first query and QRD. It then prunes
 * the copy: it clears the first showall flag, drops detail filters and slicer member sets that do
 * not mention the item, removes edge suppression, and keeps only the edge group holding the item's
 * value set. The pruned tree is registered in the sub environment, indexed and stored on the
 * original data item.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5SlicerMemberSet;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;

import java.util.Iterator;
import java.util.Set;

/**
 * This transformation creates a subQuery set rooted at the V5QuerySet node
 * for a data item tagged as showall.
 * The original model query is used, with the query and result spec changed.
 */
public class CreateV5QuerySetForShowAll
    extends Transformation
{
    /**
     * The name of the created V5Query. 
     */
    public static final String FOR_SHOW_ALL     = "ForShowAll"; //$NON-NLS-1$
    
    /**
     * The name of the created qrd. 
     */
    private static final String FOR_SHOW_ALL_QRD = "ForShowAll_QRD"; //$NON-NLS-1$
    
    /**
     * Constructor for the CreateV5QuerySetForShowAll class.
     */
    public CreateV5QuerySetForShowAll()
    {
        mName = "Create the V5QuerySet for the node V5ShowAllResultSet.";
        mPassNumbers = new int[] {4};
        mTypes = new int[]
        {
            V5NodeTypeEnum.DATAITEM
        };
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment)
    {
        V5DataItem v5DataItem = (V5DataItem)node;

        V5QuerySet v5QuerySet =
            (V5QuerySet) v5DataItem.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

        // Both the copy and the final registration go through this derived environment, created
        // from the current execution environment and planning environment.
        PlanningEnvironment subQueryEnvironment = V5SubQueryBuilder.
            createPlanningEnvironmentWithoutTracing(environment.getExecutionEnvironment(), environment);

        IXQENodeFactory nodeFactory = subQueryEnvironment.getNodeFactory();
        V5QuerySet subQuerySet = (V5QuerySet)nodeFactory.deepCopyNode(v5QuerySet);
        // The copy still carries the flags passesNodeCondition waited for; they are dropped here,
        // and the loop below removes every remaining query set property as well.
        subQuerySet.removeProperty("unreferencedQRDsRemoved");
        subQuerySet.removeProperty("unreferencedQueriesRemoved");
        
        // Set the model on the V5Source node
        V5Source subV5Source = (V5Source)subQuerySet.getFirstDescendantOfTypeOrdered(
            V5NodeTypeEnum.SOURCE, false);

        // remove all properties on the V5QuerySet node, moving the model ones to the source.
        Set<String> keySet = subQuerySet.getProperties().keySet();
        Iterator<String>  iter = keySet.iterator();
        while (iter.hasNext())
        {
            String currKey = iter.next();

            // Only modelPath and modelType survive, moved onto the first source node found in the
            // copy; all other query set properties are lost.
            if ("modelPath".equals(currKey))
            {
                subV5Source.setModel((String)
                    subQuerySet.getPropertyValue(currKey));
            }
            else if ("modelType".equals(currKey))
            {
                subV5Source.setStringPropertyValue("modelType", 
                                                   (String)subQuerySet.getPropertyValue(
                                                   "modelType"));
            }
            subQuerySet.removeProperty(currKey);
        }

        // Get the only V5Query
        V5Query subQuery = (V5Query)subQuerySet.getFirstChildByType(V5NodeTypeEnum.QUERY);

        // Set V5Query name to "ForShowAll"
        subQuery.setStringPropertyValue("name", FOR_SHOW_ALL);

        // Set V5QRD name to the query name + "ForShowAll_QRD"
        V5QueryResultDefinition subQRD = (V5QueryResultDefinition)subQuerySet.
            getFirstChildByType(V5NodeTypeEnum.QUERYRESULTDEFINITION);

        // The QRD name combines the query's name with FOR_SHOW_ALL_QRD, and setRefQueryProperty
        // points the QRD at the renamed query.
        subQRD.setStringPropertyValue("name", subQuery.getV5QueryName() +
            FOR_SHOW_ALL_QRD);
        subQRD.setRefQueryProperty(subQuery.getV5QueryName());
        
        // Remove showall flag on the data item
        IXQEQueryNode[] dataItems = 
            subQuery.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);

        // Any non-null showall value, even false, selects a data item. Only the first such item
        // returned is reset, and its context is cleared.
        for(IXQEQueryNode dataItem : dataItems)
        {
            if(((V5DataItem) dataItem).getShowAllProperty() != null)
            {
                ((V5DataItem) dataItem).setShowAllProperty(false);
                ((V5DataItem) dataItem).setContextProperty(null);
                break;
            }
        }

        // Remove the extra detail filters from the query
        String dataItemName = v5DataItem.getNameProperty();

        IXQEQueryNode[] datailFilters = subQuery.
            getDescendantsOfType(V5NodeTypeEnum.DETAILFILTER, false);
        for(IXQEQueryNode datailFilter : datailFilters)
        {
            // A filter is kept only when its original expression text contains the data item name
            // as a plain substring. For an item named Year, a filter on [Year] or [FiscalYear]
            // stays and one on [Month] is removed.
            String stringFilterExpr = ((V5DetailFilter) datailFilter).getOriginalExpression();
            
            // Detail filters without an expression are removed too.
            if (null == stringFilterExpr || stringFilterExpr.isEmpty()) 
            {
                datailFilter.detach();
            }
            else if (!stringFilterExpr.contains(dataItemName))
            {
                datailFilter.detach();
            }
        }

        // Remove the extra slicer filters
        IXQEQueryNode[] slicers = subQuery.
            getDescendantsOfType(V5NodeTypeEnum.V5_SLICER, false);
        for(IXQEQueryNode slicer : slicers)
        {
            IXQEQueryNode[] slicerMemberSets = slicer.
                getDescendantsOfType(V5NodeTypeEnum.SLICERMEMBERSET, false);
            for(IXQEQueryNode slicerMemberSet : slicerMemberSets)
            {
                // Member sets follow the same substring rule as detail filters, and a slicer left
                // with no children at all is removed with them.
                String slicerMemberSetExpr = ((V5SlicerMemberSet)
                    slicerMemberSet).getExpression();
                
                // Slicer member sets without an expression are removed too.
                if (null == slicerMemberSetExpr || slicerMemberSetExpr.isEmpty())
                {
                    slicerMemberSet.detach();
                }
                else if (!slicerMemberSetExpr.contains(dataItemName))
                {
                    slicerMemberSet.detach();
                }
            }
            if(slicer.getNumberChildren() == 0)
            {
                slicer.detach();
            }
        }

        // Remove the extra valueSets
        V5Edge v5Edge = (V5Edge)subQRD.getFirstChildByType(V5NodeTypeEnum.EDGE);

        // Remove the edge suppression
        IXQEQueryNode v5EdgeSuppression = 
            v5Edge.getFirstChildByType(V5NodeTypeEnum.EDGESUPPRESSION);
        if(v5EdgeSuppression != null)
        {
            v5EdgeSuppression.detach();
        }

        // Value sets are searched at every depth under the edge; the first match sets targetGroup
        // and ends the search.
        IXQEQueryNode[] valueSets = v5Edge.
            getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);

        // Setup a group to save while removing others
        V5EdgeGroup targetGroup = null;
        for(IXQEQueryNode valueSet : valueSets)
        {
            V5ValueSet currV5ValueSet = (V5ValueSet)valueSet;
            // A value set whose refDataItem names the data item keeps its place, and every other
            // child of its parent group, compared by identity, is detached before the search
            // stops.
            if (currV5ValueSet.getRefDataItemProperty() != null && 
               (currV5ValueSet.getRefDataItemProperty().equals(v5DataItem.getNameProperty())))
            {
                // Keep this group and remove all other items in parent
                targetGroup = (V5EdgeGroup)currV5ValueSet.getParent();
                IXQEQueryNode[] targetGroupChildren = targetGroup.getChildren();
                for(IXQEQueryNode currChild: targetGroupChildren)
                {
                    if(currChild != currV5ValueSet)
                    {
                        currChild.detach();
                    }
                }
                
                break;
            }
            // without a refDataItem, find the data item ref in the groupBody
            else if (currV5ValueSet.getRefDataItemProperty() == null)
            {
                // A value set without refDataItem is stripped before it is known to match. All
                // children except its group body and the sort items for this data item are
                // removed, even when the search then moves on to the next value set.
                IXQEQueryNode[] valueSetChildren = currV5ValueSet.getChildren();
                for(IXQEQueryNode currChild: valueSetChildren)
                {
                    // keep the group body and the sort item of the data item
                    if (currChild.getType() != V5NodeTypeEnum.GROUPBODY)
                    {
                        if(currChild.getType() == V5NodeTypeEnum.SORTITEM)
                        {
                            if(!(((V5SortItem)currChild).getRefDataItem().equals(
                            	v5DataItem.getNameProperty())))
                            {
                                currChild.detach();
                            }
                        }
                        else
                        {
                            currChild.detach();
                        } 
                    }
                  
                }
                
                // Keep this group and remove all other items in parent
                V5GroupBody v5GroupBody = (V5GroupBody)currV5ValueSet.getChild(0);
                // The group body is taken as child 0 after the stripping above. Within it only
                // data item refs to this item remain, and finding one sets targetGroup to the
                // value set's parent.
                IXQEQueryNode[] groupBodyChildren = v5GroupBody.getChildren();
                
                for (IXQEQueryNode currChild: groupBodyChildren)
                {
                    if (currChild.getType() != V5NodeTypeEnum.DATAITEMREF)
                    {
                        currChild.detach();
                    }
                    else
                    {
                        if ((((V5DataItemRef)currChild).getDataItemRefProperty().equals(
                        		v5DataItem.getNameProperty())))
                        {
                            targetGroup = (V5EdgeGroup)currV5ValueSet.getParent();
                        }
                        else
                        {
                            currChild.detach();
                        }
                    }
                    
                }
                             
                // targetGroup can be non-null here only if this value set matched, because both
                // the first branch and this block stop the loop once it is set.
                if (targetGroup != null)
                {          
                    IXQEQueryNode[] targetGroupChildren = targetGroup.getChildren();
                    for(IXQEQueryNode currChild: targetGroupChildren)
                    {
                        if(currChild != currV5ValueSet)
                        {
                            currChild.detach();
                        }
                    }                   
                    break;
                }                  
            }
        }

        // Remove all the children that are not the saved group
        IXQEQueryNode[] edgeChildren = v5Edge.getChildren();
        // Every edge child except the kept group is removed; with targetGroup null, this leaves
        // the edge with no children.
        for(IXQEQueryNode currChild: edgeChildren)
        {
            if(currChild != targetGroup)
            {
                currChild.detach();
            }
        }

        // The copy is registered in the sub environment and indexed, then stored on the original
        // data item. That stored set makes passesNodeCondition reject the item afterwards.
        V5SubQueryBuilder.registerTreeInEnvironment(subQueryEnvironment, subQuerySet);
        subQuerySet.addToIndex();
        v5DataItem.setShowAllSubQuerySet(subQuerySet);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node,
                                       final PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // The data item has not been tagged as showall
        V5DataItem v5DataItem = (V5DataItem) node;
        // Boolean.TRUE.equals treats a missing showall value the same as false.
        if (!Boolean.TRUE.equals(v5DataItem.getShowAllProperty()))
        {
            traceNodeCondition(false, "The data item has not set the showall flag.", trace);
            return false;
        }

        // The data item already has a V5QuerySet 
        if(v5DataItem.getShowAllSubQuerySet() != null)
        {
            traceNodeCondition(false, "The data item has a showall V5QuerySet already.", trace);
            return false;
        }

        V5QuerySet v5QuerySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

        if (v5QuerySet == null)
        {
            traceNodeCondition(false, "No V5QuerySet node is found.", trace);
            return false;
        }

        // Wait until unreferenced QRDs and queries are removed
        if (!v5QuerySet.getUnreferencedQRDsRemoved() ||
            !v5QuerySet.getUnreferencedQueriesRemoved())
        {
            // Planning waits here until both flags are set on the original query set, because
            // apply copies whatever queries and QRDs remain and then takes the first of each.
            traceNodeCondition(false, "Wait until unrefrenced queries and qrds are removed.", trace);
            return false;
        }
        traceNodeCondition(true, "Can create the V5ShowAll node.", trace);

        return true;
    }
}
