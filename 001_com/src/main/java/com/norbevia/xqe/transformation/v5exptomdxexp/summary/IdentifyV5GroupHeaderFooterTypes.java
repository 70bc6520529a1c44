package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5exptomdxexp.handlingreplicas.RemoveReplicasFromGroupBodyHeaderFooter;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

import java.util.List;

/**
 * Condition: v5 query has been updated by RemoveReplicasFromGroupBodyHeaderFooter ( summary generation must be applied after replica removal) 
 * This transformation determines how each used header/footer of a V5Query can be processed to generate the desired summaries
 *
 */
public class IdentifyV5GroupHeaderFooterTypes extends
		AbstractV5ToCogMDXTransformation {
	
    public IdentifyV5GroupHeaderFooterTypes ()
    {
        mName = "Identify V5 Group Header/Footer reday for summary generation, local or mdx.";
        // Runs in the same pass as IdentifyV5SummaryTypeforLocalSummary. Ordering between the two
        // comes from the node conditions, not the pass number.
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5NodeTypeEnum.GROUPHEADER,
                V5NodeTypeEnum.GROUPFOOTER};
    }

    public static final String PROPERTY_SUMMARY_TYPE = "summaryType";
    public static final String PROPERTY_SUMMARY_LOCAL = "summaryLocal";
    public static final String PROPERTY_SUMMARY_MDX = "summaryMDX";

    /**
     * node condition check
     * 
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment pPlanEnv)
    {
        //trace entrance
        XQETrace trace = pPlanEnv.getTrace();
        //check if it is done
        if (node.getPropertyValue(PROPERTY_SUMMARY_TYPE)!=null){
            traceNodeCondition(false, "The transformation was already applied.", trace);
            return false;
        }

        //the transformation requires running removal of replicas if there are any 
        if (RemoveReplicasFromGroupBodyHeaderFooter.queryCondition(node, pPlanEnv, null) &&
                RemoveReplicasFromGroupBodyHeaderFooter.nodeCondition(node, null) )
        {
            traceNodeCondition(false, "Apply first RemoveReplicasFromGroupBodyHeaderFooter.", trace);
            return false;
        }
       
        //check whether the supported rollup property is set or not
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // A null value means IdentifyV5SummaryTypeforLocalSummary has not run on the enclosing
        // query yet. That transformation always sets it.
        if (mdxQuery.hasSupportedRollupTypeOnly() == null)
        {
            traceNodeCondition(false, "Need to resolve the v5 summary type firt.", trace);
            return false;
        }                
        //check parent of node
        IXQEQueryNode parent = node.getParent();
        if (parent.getType()!= V5NodeTypeEnum.VALUESET){
            traceNodeCondition(false, "The parent node is not a V5 Value Set.", trace);
            return false;
        }        
        
        //check grand parent of node. The condition does not apply if there is a sort
        IXQEQueryNode grandparent = parent.getParent();
        if (grandparent.getType() == V5NodeTypeEnum.SORT)
        {        
            traceNodeCondition(false, "The grandparent node is V5 Sort.", trace);
            return false;
        }        
        //check for nested detail value sets 
        List<IXQEQueryNode> vvs = parent.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);
        int nChildren = vvs.size();
        if (nChildren > 0)
        {
            traceNodeCondition(false, "There is nested detail valueSet to be processed.", trace);
            return false;
        }        
        //check if this node has children
        nChildren = node.getNumberChildren();
        // A header/footer with no data item refs gives nothing to summarize.
        if ( nChildren == 0)
        {
            traceQueryCondition(false, "This node has no child.", trace);
            return false;
        }
            
        //pass all above checks       
        traceNodeCondition(true,  "This node is ready for summary generation, as a local or mdx summary.", trace);
        return true;           
        
    }

    private boolean isSupportedRollupAggregate (V5DataItemRef refDataItem, V5DataItem dataItem, boolean localProcessing)
    {
        //get the v5 exp ast node
        IXQEQueryNode theDataItem = refDataItem.getChild(0);
        //get the rollupAggregate 
        String rollupPropertyString = dataItem.getRollupAggregateProperty();
        // Every header/footer item must carry a rollupAggregate. A missing one aborts planning
        // instead of falling back to MDX.
        if (null == rollupPropertyString)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "header or footer item has no rollupAggregate");
        }
        V5RollupAggregateEnum rollupType= V5RollupAggregateEnum.valueOfV5String(rollupPropertyString);
        //for Essbase or SAP BW, resolve a calculated rollup from the measure
        MDXQuery mdxQuery = (MDXQuery)refDataItem.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // requires processing only for Essbase or SAP BW
        if (requiresLocalAggr(mdxQuery) && rollupType == V5RollupAggregateEnum.CALCULATED)
        {
            // a calculated rollup is only supported on a member
            if(!theDataItem.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
            {
               return false;
            }
            // Re-reads the rollup through the shared helper. A measure whose summary function is
            // sum, maximum or minimum turns CALCULATED into TOTAL, MAXIMUM or MINIMUM; anything
            // else stays CALCULATED.
            rollupType = IdentifyV5SummaryTypeforLocalSummary.getRollupAggregate(mdxQuery, refDataItem, dataItem);

        }
        //check if it is a simple or numeric value expression
        if ( !theDataItem.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION) &&  !V5ToCogMDXUtilities.isCoercableToNumericValueExpression(theDataItem))
        {
            // only counts are supported on other expressions
            if ( rollupType !=  V5RollupAggregateEnum.COUNT && rollupType !=  V5RollupAggregateEnum.COUNT_DISTINCT)
            {
                return false;
            }
            //a property can only be counted if it is a business key and the summary is processed locally
        	if (theDataItem.isOfCategory(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY))
        	{
        		BaseProperty property = (BaseProperty)theDataItem.getChild(1);
                if (property.getPropertyMetadata() != null)
                {
				    IQueryItem queryItem = property.getPropertyMetadata();
                    if (localProcessing && queryItem.isBusinessKey())
                    {
                        return true;
                    }
                }
                throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedAggregateAttribute, rollupType.getName(),
                        (String)refDataItem.getPropertyValue("refDataItem"));
            }
        }
        // a member with a non-numeric data type only supports count
        if ((theDataItem.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER))
        {
            IMember member = ((BaseMember) theDataItem).getMember();
            if ( null != member && !member.getDataType().isNumeric())
            {
                if (rollupType != V5RollupAggregateEnum.COUNT) 
                {
                    return false;
                }  
            }
        }   
        return true;
    }
    
    /**
     * returns true if it is an essbase or sap bw query only.
     */
    
    public boolean requiresLocalAggr(MDXQuery mdxQuery)
    {
		return (DataSourceTypeEnum.isEssbase(mdxQuery.getMDXFrom().getDataSourceType())) ||
		        (DataSourceTypeEnum.isSAPBW(mdxQuery.getMDXFrom().getDataSourceType()));
    }
    
    private boolean isSupportedLocalProcessingFooter(IXQEQueryNode node, PlanningEnvironment pPlanEnv, MDXQuery mdxQuery)
    {

        //identify which ones are supported for local processing.
        String refQueryName = mdxQuery.getRefQueryProperty();

        V5QuerySet v5QuerySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query query = v5QuerySet.getV5Query(refQueryName);       
       //get columns
        IXQEQueryNode valueSets = node.getParent();
        //get rowset for valueSet and walk up the parent rowsets until an empty header rowset is found
        RSAPIEdgeRowset rsapiEdgeRowset = (RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset");
	    RSAPIEdgeRowset temp = rsapiEdgeRowset.getHeaderRowset();
	    // Walks up the parent rowsets, keeping in temp the header rowset of the last one visited.
	    // The loop stops once that header is non-null and empty, or when the rowset chain runs
	    // out.
	    while (rsapiEdgeRowset!=null && (temp == null || !temp.isEmpty()))
	    {
	        temp = rsapiEdgeRowset.getHeaderRowset();
	        rsapiEdgeRowset = rsapiEdgeRowset.getParentRowset();
	    }
	    // This is true only when the walk stopped on an empty header rowset. Reaching the top of
	    // the chain without finding one leaves it false.
	    boolean firstAxisEmpty = temp != null && temp.isEmpty();
	    
	    if (firstAxisEmpty) 
	    {
	        //check which axis have some data. 
	        List<IXQEQueryNode> tempList =  valueSets.getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET, false);
            MDXHierInfo hierInfos;
            boolean firstAxisNotEmpty = false;
            for (IXQEQueryNode valueSet: tempList)
            {
	            hierInfos =((AbstractMDXSet)valueSet).getHierarchyInfo();
	            if (hierInfos != null && (hierInfos.getNumberOfNonMeasureHierarchiesProjected()> 0))
                {
	                firstAxisNotEmpty = true;
	                break;
                }            
            }
            // No value set projects a non-measure hierarchy. Every other header and footer of the
            // query is forced to an MDX summary here, and once their summary type is set, their
            // own node condition fails. This node gets the MDX type from apply because of the
            // false return.
            if (!firstAxisNotEmpty) {
                IXQEQueryNode[] otherFooterHeaders = mdxQuery.getDescendantsOfTypes(new int[]{V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER}, false);
                for (IXQEQueryNode otherFooterHeader: otherFooterHeaders)
                {
                    if (otherFooterHeader !=node)
                    {
                        otherFooterHeader.setPropertyValue(PROPERTY_SUMMARY_TYPE, IdentifyV5GroupHeaderFooterTypes.PROPERTY_SUMMARY_MDX);
                    }
                }
                return false;   
            }
        }

       // collect the nodes that may refer to the rolled up data item
        int[] types1 = new int[]{OLAPNodeTypeEnum.COGMDX_NEST, OLAPNodeTypeEnum.COGMDX_GROUP};
        List<IXQEQueryNode> valueSetList = valueSets.getDescendantsOfTypesOrdered(types1, false);
        //add the value sets of the query to the list.
        valueSetList.addAll(mdxQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false));
        // Comes from the data source capabilities alone and is the same for every item of this
        // node.
        boolean localProcessing = doLocalV5Summary(mdxQuery, pPlanEnv);
       //check the type of  each rollup used in group header/footer
        for (IXQEQueryNode refDataItemNode : node.getChildren())
        {
            
            String dataItemRef = ((V5DataItemRef)refDataItemNode).getDataItemRefProperty();
            V5DataItem dataItem = query.getV5Selection().getDataItemByRefName(dataItemRef);
            // One unsupported item makes the whole header/footer non-local.
            if (!isSupportedRollupAggregate((V5DataItemRef)refDataItemNode, dataItem, localProcessing))
            {//atleast one is not supported
                return false;
            } 
            //check if the data item is referenced by one of the collected nodes
            IXQEQueryNode dataItemNode = dataItem.getChild(0);
            String dataItemName = null;
            // When the data item wraps another data item, the inner name is the one referenced by
            // value sets and sets.
            if (dataItemNode.getType() == V5NodeTypeEnum.DATAITEM)
            {
                dataItemName = ((V5DataItem)dataItemNode).getNameProperty();                
            }
            else
            {
                dataItemName = dataItem.getNameProperty();
            }
            boolean isRollupOn = false;
            for (int j = 0; j <  valueSetList.size(); j++)
            {
                //try to find the refDataItem in the source list
                String name =    (String)valueSetList.get(j).getPropertyValue("refDataItem");
                // Names must match exactly, case included. Nodes without a refDataItem property
                // are skipped.
                if (name !=null && dataItemName.compareTo(name)  == 0)
                {   // we found the source
                    isRollupOn = true;
                    break;
                }

            }//inner for loop end 
            // The rolled-up item must be referenced by a collected value set or set, otherwise the
            // local summary has no source.
            if (!isRollupOn)
                return false;   
                
        }
        return true;

    }
    
    /**
     * doLocalV5Summary
     */
    public static boolean doLocalV5Summary(IXQEQueryNode cogMDXQueryNode, PlanningEnvironment pPlanEnv)
    {	
    	IDataSourceCapabilities dsc = ((MDXQuery)cogMDXQueryNode).getCapabilities();
    	
    	// The capability must be present before the location is read.
    	if(!dsc.isSupported("v5.summary.local"))
    		return false;       
        
        // An unset location defaults to "remote", which gives false. Only "balance" and "local"
        // enable local summaries.
        String value = dsc.getStringValue("v5.summary.location", "remote");
        if (value.equals("balance") || value.equals("local"))
        {
            return true;
        }
        return false;
    }
    
    
    /**
     * Apply transformation
     * 
     */
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment pPlanEnv) {
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        //verify if local processing is possible. If it is not, the other
        //headers/footers may be marked for mdx summaries as well.
        boolean supportedLocalProcessingFooter =isSupportedLocalProcessingFooter( node, pPlanEnv, mdxQuery );
       //determine if this Header/Footer can be done locally
        if (node.getType() == V5NodeTypeEnum.GROUPFOOTER
                && mdxQuery.hasSupportedRollupTypeOnly().equals(Boolean.TRUE)
				&& supportedLocalProcessingFooter)
		{
			node.setPropertyValue(PROPERTY_SUMMARY_TYPE, PROPERTY_SUMMARY_LOCAL);
			
	    } else{
	        //use default case
	        node.setPropertyValue(PROPERTY_SUMMARY_TYPE, PROPERTY_SUMMARY_MDX);
	        	       
	    }
         
 
    }

}
