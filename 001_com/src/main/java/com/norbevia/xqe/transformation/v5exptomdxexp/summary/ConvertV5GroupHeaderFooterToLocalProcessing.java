package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ListReportSummary;
import com.norbevia.xqe.ast.localprocessing.v5.V5ListReportSummaryRule;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXNest;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.List;

/**
 * 
 * <br>Transformation name: ConvertV5GroupHeaderFooterToLocalProcessing
 *
 * <br>Purpose: Convert the summaries of a V5ValueSet into V5ListReportSummary nodes that reference a local MDXNest or MDXGroup.
 * 
 * Transformation categories:
 *   <ul>
 *   <li>V5Query Tree
 *   </ul>
 *
 */
public final class ConvertV5GroupHeaderFooterToLocalProcessing extends
        AbstractV5ToCogMDXTransformation
{
    public ConvertV5GroupHeaderFooterToLocalProcessing() 
    {
        // The name mentions only footers, but the node condition accepts any summary type except
        // "summaryMDX".
        mName = "Convert V5 Group Footer to V5ListReportSummary for local processing.";
        mPassNumbers = new int[]{3};
        mTypes = new int[]{V5NodeTypeEnum.GROUPFOOTER};
    }

    /**
     * Do the transformation.
     * 
     * @param   node
     *          Node on which to operate.
     * 
     * @param   env
     *          PlanningEnvironment to use.
     *  
     * 	Replace the summaries of a v5:ValueSet by summaries that can be processed by the limited local processing. 
     *  
     * 1.  for each child V5DataItemRef, resolve its query data item and, according to the 
     *     corresponding name, find the MDXNest, MDXGroup or V5ValueSet to consume.
     * 2.  Transform it into a V5ListReportSummary grouping node using the appropriate 
     *     RSAPIRowset and data item. 
     * 3.  Insert the resulting summaries as parents of the query node of the list query.
     * 4.  Detach the node.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) 
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        String qRefName = mdxQuery.getRefQueryProperty();
        V5QuerySet rootQuerySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query v5Query = rootQuerySet.getV5Query(qRefName);
        V5ValueSet valueSet = (V5ValueSet)node.getParent();
        V5DataItemRef v5DataItemRef = (V5DataItemRef)node.getChild(0);
        V5DataItem v5DataItem = v5Query.getV5Selection().getDataItemByRefName(v5DataItemRef.getDataItemRefProperty());
        // nest (1026) or group (1027) node types
        int[] nestOrGroup = new int[2];
        nestOrGroup[0] = OLAPNodeTypeEnum.COGMDX_NEST;
        nestOrGroup[1] = OLAPNodeTypeEnum.COGMDX_GROUP;
        // Both MDXNest and MDXGroup nodes under the value set are collected in document order, so
        // the first match by refDataItem below wins.
        List<IXQEQueryNode> mdxNestsOrGroupsNodes = valueSet.getDescendantsOfTypesOrdered(nestOrGroup,false);
        RSAPIEdgeRowset valueSetRowSet = valueSet.getRSAPIEdgeRowset();
        RSAPIDataItem valueSetRSAPIDataItem = valueSet.getRSAPIDataItem();
        // Nodes of type 101057 anywhere in the MDX query are appended after the value set's own
        // nests and groups, so a nest or group under the value set takes precedence on a name
        // clash.
        List<IXQEQueryNode> mdxNestsGroupsNodes = mdxQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET,false);
        for (int i = 0; i < mdxNestsGroupsNodes.size();i++)
        {
            //add the nests inside the MDXNestGroups for local processing.
            mdxNestsOrGroupsNodes.add(mdxNestsGroupsNodes.get(i));
        }
        
        //get parent
        IXQEQueryNode lpNodeLocation = mdxQuery.getParent();
        //lpNodeLocation is the location to insert the summaries.
        //here, we adjust it to point to the query node of the list query.
        while (lpNodeLocation.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE)&&
        		lpNodeLocation.getParent().isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE))
        {
        	lpNodeLocation = lpNodeLocation.getParent();
        }
        
        IXQEQueryNode[] children = node.getChildren();
        for ( int i = 0;i < children.length;i++ )
        {
            // Every child is cast to V5DataItemRef, so the node is expected to hold only data item
            // references.
            v5DataItemRef = (V5DataItemRef)children[i];
            v5DataItem = v5Query.getV5Selection().getDataItemByRefName(v5DataItemRef.getDataItemRefProperty());

            // Would be used  to find MDXNest based on refDataItem
            IXQEQueryNode v5DataItemChild = v5DataItem.getChild(0);
            String dataItemRef;
            // When the data item wraps another data item (type 101003), the inner name is matched,
            // because the nests and groups are keyed by that name.
            if ( v5DataItemChild.getType() == V5NodeTypeEnum.DATAITEM)
            {
                //does not consider the <%Member>.<attribute> just yet.
                dataItemRef = ((V5DataItem)v5DataItemChild).getNameProperty();          
            }
            else
            {
                dataItemRef = v5DataItem.getNameProperty();         
            }

            //looking for the MDXNest that represents the group for the above Data item Ref
            RSAPIEdgeRowset edgeRowset = null;
            RSAPIDataItem rsapiDataItem = null;
            String refDataItem = null;
            // The first candidate whose refDataItem equals the name is used. A candidate with no
            // refDataItem makes compareTo throw.
            for ( int j = 0;j < mdxNestsOrGroupsNodes.size();j++ )
            {
                IXQEQueryNode mdxNest = mdxNestsOrGroupsNodes.get(j);
                refDataItem = (String)mdxNest.getPropertyValue("refDataItem");
                if ( dataItemRef.compareTo(refDataItem) == 0 )
                {
                    if (mdxNest.getType() == OLAPNodeTypeEnum.COGMDX_NEST)
                    {
                        //get the MDXNest
                        edgeRowset = ((CogMDXNest)mdxNest).getRSAPIEdgeRowset();
                        rsapiDataItem = ((CogMDXNest)mdxNest).getFirstRSAPIDataItem();
                    }
                    else
                    	if (mdxNest.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
                        {
                            //get the MDXGroup
                            edgeRowset = ((CogMDXGroup)mdxNest).getRSAPIEdgeRowset();
                            rsapiDataItem = ((CogMDXGroup)mdxNest).getFirstRSAPIDataItem();
                        }
                        else
                        {
                            // Anything that is neither a nest nor a group is handled as a
                            // V5ValueSet.
                            edgeRowset = ((V5ValueSet)mdxNest).getRSAPIEdgeRowset();
                            rsapiDataItem = ((V5ValueSet)mdxNest).getRSAPIDataItem();
                        }
                    break;
                }
            }

            // A data item ref with no matching nest or group gets no summary and is silently
            // dropped when the node is detached.
            if (edgeRowset != null)
            {
                V5ListReportSummary lpSummary = 
                    (V5ListReportSummary)nodeFactory.createNode(LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY);
                V5ListReportSummaryRule lpSummaryRule = 
                    (V5ListReportSummaryRule)nodeFactory.createNode(LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE);

                lpSummaryRule.setDetailRSAPIRowset(edgeRowset);
                lpSummaryRule.setDetailDataItem(rsapiDataItem);
                
                // The detail side of the rule was set above; these variables are reused for the
                // summary's own rowset and item, taken from the node and the ref.
                edgeRowset = ( RSAPIEdgeRowset )node.getPropertyValue("RSAPIEdgeRowset");
                rsapiDataItem = (RSAPIDataItem)v5DataItemRef.getPropertyValue("RSAPIRefDataItem");
                
                // the fact datatype is inherited from the source data item and may not suit the summary,
                // so use double (to be compatible with all sums, avg, max, etc)
                if (rsapiDataItem.isCustomProperty())
                {
                    // Custom properties carry their type separately, so the property data type is
                    // set instead of the item data type.
                    rsapiDataItem.setPropertyDataType(DoubleType.DOUBLETYPE);                   
                }
                else
                {
                    rsapiDataItem.setDataType(DoubleType.DOUBLETYPE);                   
                }
                rsapiDataItem.setUsage(RSAPIUsage.FACT);
                
                lpSummaryRule.setRSAPIRowset(edgeRowset);
                lpSummaryRule.setDataItem(rsapiDataItem);
                
                // set function type and data type based on the rollup aggregate
                V5RollupAggregateEnum rollupAggregate = setLocalSummaryAggregationType(v5DataItem, lpSummaryRule, rsapiDataItem);
                
                lpSummaryRule.setSummaryForRSAPIRowset(valueSetRowSet);
                lpSummaryRule.setSummaryForDataItem(valueSetRSAPIDataItem);
                lpSummaryRule.setDistinctProperty(isDistinctRequired(rollupAggregate, v5DataItemRef));
                
                //insert the summary as parent of lpNodeLocation
                lpNodeLocation.insertParent(lpSummary);
                lpSummary.addChild(lpSummaryRule);
            }           
        }
        // The value set node is removed even when no summary was created.
        node.detach();
    }

    /**
     * Determine function type and data type for the LocalSummary rule based on the rollup aggregate
     * @param v5DataItem    The data item in the query that this ValueSet is summarizing
     * @param lpSummaryRule The local summary rule to set the function and/or data type on 
     * @param rsapiRefDataItem  The data item in the edge rowset that holds the summary value
     * @return  The rollup aggregate of the data item
     */
    private V5RollupAggregateEnum setLocalSummaryAggregationType(V5DataItem v5DataItem, V5ListReportSummaryRule lpSummaryRule, RSAPIDataItem rsapiRefDataItem)
    {
        // the rollupAggregateProperty of the V5DataItem will contain the rollup field name if using a roll up aggregate
        V5RollupAggregateEnum rollupAggregate = V5RollupAggregateEnum.valueOfV5String(v5DataItem.getRollupAggregateProperty());
        
        // Any rollup other than max, min, avg or a count falls through to "sum".
        switch (rollupAggregate)
        {
            case MAXIMUM:               
                lpSummaryRule.setSummaryFunction("max");                
                break;
            case MINIMUM:               
                lpSummaryRule.setSummaryFunction("min");                
                break;
            case AVERAGE:             
                lpSummaryRule.setSummaryFunction("avg");
                break;
            case COUNT_DISTINCT:
            case COUNT:
                // Counts produce whole numbers, so the double type set by the caller is replaced
                // with integer here.
                if (rsapiRefDataItem.isCustomProperty())
                {
                    rsapiRefDataItem.setPropertyDataType(IntegerType.INTEGERTYPE);                  
                }
                else
                {
                    rsapiRefDataItem.setDataType(IntegerType.INTEGERTYPE);                  
                }
                rsapiRefDataItem.setUsage(RSAPIUsage.FACT);
                lpSummaryRule.setSummaryFunction("count");
                break;      
            default:                
                    lpSummaryRule.setSummaryFunction("sum");
                    break;
        }
        
        return rollupAggregate;
    }

    /**
     * Determine if the request requires a distinct count operation or not
     * @param rollupAggregate
     *          The rollup aggregate enum value
     * @param v5DataItemRef
     *          The data item reference that specifies the expression to be summarized
     * @return  true if the request is a count distinct
     */
    private boolean isDistinctRequired(V5RollupAggregateEnum rollupAggregate, V5DataItemRef v5DataItemRef)
    {
        boolean bDistinct = false;

        if (rollupAggregate == V5RollupAggregateEnum.COUNT_DISTINCT)
        { 
            bDistinct = true;
        }
        else
        { 
            // a count whose first child is of category 1021 is also counted distinct
            if (rollupAggregate == V5RollupAggregateEnum.COUNT)
            {
                IXQEQueryNode queryItem = v5DataItemRef.getChild(0);
                // A plain COUNT becomes distinct when the ref's first child is of category 1021.
                if (queryItem.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
                {
                    bDistinct = true;
                }
            }
        }
        return bDistinct;
    }
    
    /**
     * Validate the node before the transformation
     * 
     * @param node
     *          Node on which to operate.
     *          
     * @param env
     *          PlanningEnvironment to use.
     *          
     * @return  true if this node is suitable for transformation.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        // Summaries only ready for footer generation.
        if (node.getPropertyValue("summaryType") == null)
        {
            traceNodeCondition(false,
                "This node is not ready for summary generation.", trace);
            return false;
        }

        // This transformation is only applied to local processing summaries
        if (node.getPropertyValue("summaryType") == "summaryMDX")
        {
            traceNodeCondition(false,
                "This node will be transformed to a MDX summary.", trace);
            return false;
        }
        traceNodeCondition(true,
            "This node will be transformed to a local summary.", trace);

        return true;
    }
}
