/*
 * Relabels measure data items of a list-report dataset with captions fetched from the SAP BW cube
 * when the cube uses replacement variables. passesNodeCondition looks for a single-cube list
 * report whose replacement variables are not yet marked as set, with at least one qualifying
 * measure item. apply then runs a member query on the measures hierarchy, passing along the
 * query's SAP variables. It collects the returned members and copies each matching caption onto
 * its data item. The MDX query is flagged at the end of apply, so later visits to the same dataset
 * are rejected.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSAPVariables;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQueryFactory;
import com.norbevia.xqe.runtree.olap.querytemplates.MemberQueryBasedOnLevel;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

public final class SetRSAPIDataItemLabelForSAPReplacementVariable extends SAPBWTransformation
{
    /**
     * Registers for pass 52 on RSAPI dataset nodes, which is what lets apply and
     * passesNodeCondition cast the node to RSAPIDataset.
     */
    public SetRSAPIDataItemLabelForSAPReplacementVariable() {
	super();
	mName = "Set RSAPIDataItem label for SAP replacement variable.";
        mPassNumbers = new int[] { 52 };
        mTypes = new int[] { RSAPINodeTypeEnum.DATASET };
	return;
    }

    /**
     * Reads index 0 of the from-cube array without checking it, relying on passesNodeCondition
     * having confirmed exactly one MDXFromCube under the query.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
	RSAPIDataset dataset = (RSAPIDataset)node;
	IXQEQueryNode[] fromCubes = dataset.getDescendantsOfType( OLAPNodeTypeEnum.MDX_FROM_CUBE, false);
	ICube cube = ((MDXFromCube)fromCubes[0]).getCube();
	MemberQueryBasedOnLevel customQuery = (MemberQueryBasedOnLevel)CustomQueryFactory.createCustomQuery("MemberQueryBasedOnLevel", cube);
	MDXQuery mdxQuery = (MDXQuery)node.getFirstDescendantOfTypeOrdered( OLAPNodeTypeEnum.MDX_QUERY, false);
	// The level name given is the measures hierarchy's unique name, so the query returns the
	// cube's measures.
	customQuery.setLevelName(cube.getMeasuresHierarchy().getUniqueName());
	MDXSAPVariables sapVariables = (MDXSAPVariables)mdxQuery.getPropertyValue("sapVariables");
	String strSAPvars = null;
	// SAP variables are forwarded only when there is at least one; otherwise null is passed and
	// the query runs without a variables clause.
	if (null != sapVariables && sapVariables.getSAPVariableCount() > 0)
	{
	    strSAPvars = "SAP VARIABLES "+sapVariables.toString();
	}
	customQuery.setVariables(strSAPvars);
	IHybridResultSet queryResult = null;
	// The data context is pushed before execution and popped in finally, so the stack stays
	// balanced even if the query or the labelling throws; the result set is released there as
	// well.
	XDataContext dataContext = environment.getExecutionEnvironment().pushDataContext();
	try
	{
	    queryResult = customQuery.execute(dataContext);
	    setLabelsWithMDXResult(queryResult, node);
	}
	finally
	{
	    environment.getExecutionEnvironment().popDataContext(dataContext);
	    if ( null != queryResult ) queryResult.release();
	}
	// Only reached when the query and the labelling complete; the flag makes passesNodeCondition
	// reject this query from then on.
	mdxQuery.setSAPReplacementVariableIsSet();
	environment.setTreeHasBeenModified();
    }

    /**
     * Gathers the members from axis 0, then visits every rowset of every edge; a rowset with no
     * data items contributes its reference data item instead, if it has one.
     */
    private void setLabelsWithMDXResult(IHybridResultSet hybridResultSet, IXQEQueryNode node)
    {
	XIterator xIt = null;
	List<IMember> members = new ArrayList<IMember>(); 
	try
	{
	    // With no axes the member list stays empty, so no label is changed.
	    if (hybridResultSet.getNumAxes() > 0)
	    {
		xIt = hybridResultSet.getAxisIterator(0);
		ITuple tuple = (ITuple) xIt.next();
		// The iterator returns null at the end; each tuple contributes only its first member, and
		// the iterator is released in finally.
		while(tuple != null)
		{
		    IMember member = tuple.getMember(0);
		    members.add(member);
		    tuple = (ITuple) xIt.next();
		}
	    }
	}
	finally
	{
	    if ( null != xIt ) xIt.release();
	}

	RSAPIDataset dataset = (RSAPIDataset)node;
	IXQEQueryNode[] fromCubes = dataset.getDescendantsOfType( OLAPNodeTypeEnum.MDX_FROM_CUBE, false);
	ICube cube = ((MDXFromCube)fromCubes[0]).getCube();
	RSAPIEdge[] edges = dataset.getEdges();
	for ( int i=0; i<edges.length; i++)
	{
	    RSAPIEdgeRowset[] edgeRowsets = edges[i].getRowsets();
	    for ( int j=0; j<edgeRowsets.length; j++)
	    {
		RSAPIDataItem[] dataItems = edgeRowsets[j].getDataItems();
		if ( dataItems.length == 0 )
		{
		    if (edgeRowsets[j].getRefDataItem() != null)
		    {
			setRSAPIDataItemLabel(edgeRowsets[j].getRefDataItem(), cube, members);
		    }
		}
		else
		{
		    for(int k=0; k<dataItems.length; k++)
		    {
			setRSAPIDataItemLabel(dataItems[k], cube, members);
		    }
		}
	    }
	}
	return;
    }

    /**
     * Rejects in this order: base check, not a list report, no or several from-cubes, no
     * replacement variable, already set; then scans the items the same way setLabelsWithMDXResult
     * does and accepts on the first qualifying one.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
	XQETrace trace = environment.getTrace();
	if ( super.passesNodeCondition(node,environment) == false ) return false;
	
	MDXQuery mdxQuery = (MDXQuery)node.getFirstDescendantOfTypeOrdered( OLAPNodeTypeEnum.MDX_QUERY, false);
	if (!mdxQuery.isListReport())
	{
	    traceQueryCondition(false, "The MDXQuery is xtab. The label won't be used in RSAPIDataItem.", trace);
	    return false;
	}
	
	IXQEQueryNode[] fromCubes = mdxQuery.getDescendantsOfType( OLAPNodeTypeEnum.MDX_FROM_CUBE, false);
	if (fromCubes == null || fromCubes.length == 0)
        {
	    traceQueryCondition(false, "There is no valid MDXFromCube in the query.", trace);
            return false;
        }
        if (fromCubes.length != 1)
	{
	    traceQueryCondition(false, "Either a constent query or a multi-Cube query.", trace);
	    return false;
	}
	ICube cube = ((MDXFromCube)fromCubes[0]).getCube();
	if (!cube.hasSAPReplacementVariable())
	{
	    traceQueryCondition(false, "There is no sap replacement variable in the query.", trace);
	    return false;
	}
	if (mdxQuery.isSAPReplacementVariableSet())
	{
	    traceQueryCondition(false, "The SAP replacement varialbe is already set.", trace);
	    return false;
	}

	RSAPIDataset dataset = (RSAPIDataset)node;
	StringBuilder msg = new StringBuilder();
	boolean status = false;
	RSAPIEdge[] edges = dataset.getEdges();
	for (int i = 0; i < edges.length; i++)
	{
	    RSAPIEdgeRowset[] edgeRowsets = edges[i].getRowsets();
	    for ( int j=0; j<edgeRowsets.length; j++)
	    {
		RSAPIDataItem[] dataItems = edgeRowsets[j].getDataItems();
		if ( dataItems.length == 0 )
		{
		    // A rowset without data items is judged by its reference data item, and a null
		    // reference counts as not qualifying.
		    status = (edgeRowsets[j].getRefDataItem() != null && checkRSAPIDataItemCondition(edgeRowsets[j].getRefDataItem(), cube, msg) );
		    if (status)
		    {
			traceNodeCondition(status, msg.toString(), trace);
			return status;
		    }
		}
		else
		{
		    for(int k=0; k<dataItems.length; k++)
		    {
			status = checkRSAPIDataItemCondition(dataItems[k], cube, msg);
			if (status)
			{
			    traceNodeCondition(status, msg.toString(), trace);
			    return status;
			}
		    }
		}
	    }
	}
	// Reached only when no item qualified, so status is false here.
	traceQueryCondition(status, "There is no sap replacement varialbe in the query.", trace);
	return status;
    }

    /**
     * An item qualifies when its model reference resolves to a hierarchy whose dimension is the
     * measures dimension and the cube reports a replacement variable used on that dimension; items
     * with no hierarchy never qualify.
     */
    private boolean checkRSAPIDataItemCondition(RSAPIDataItem rsapiItem, ICube cube, StringBuilder msg)
    {
	IMetadata iMetadata = rsapiItem.getModelReference();
	IHierarchy hierarchy = MetadataUtil.getHierarchy(iMetadata);
	if (hierarchy == null)
	{
	    return false;
	}
	IDimension dimension = hierarchy.getDimension();
	if (cube.isReplacementVariableUsed(dimension) && hierarchy.getDimension().isMeasuresDimension())
	{
	    msg.append("Found a measure with replacement variable.");
	    return true;
	}
	return false;
    }

    /**
     * Uses the same test as checkRSAPIDataItemCondition, then compares the item's member unique
     * name with each member returned by the query.
     */
    private void setRSAPIDataItemLabel(RSAPIDataItem rsapiItem, ICube cube, List<IMember> members)
    {
	IMetadata iMetadata = rsapiItem.getModelReference();
	IHierarchy hierarchy = MetadataUtil.getHierarchy(iMetadata);
	if (hierarchy == null)
	{
	    return;
	}
	IDimension dimension = hierarchy.getDimension();
	if (cube.isReplacementVariableUsed(dimension) && dimension.isMeasuresDimension())
	{
	    // The cast relies on a qualifying measure item's model reference being a member.
	    IMember iMember = (IMember)iMetadata;
	    if (cube.isReplacementVariableUsed(hierarchy.getDimension()))
	    {
		for(IMember hybridResultMember: members)
		{
		    // The loop does not stop at a match, so if several returned members share the unique
		    // name the last caption wins; with no match the label is left unchanged.
		    if (hybridResultMember.getUniqueName().equals(iMember.getUniqueName()))
		    {
			rsapiItem.setLabel(hybridResultMember.getCaption());
		    }
		}
	    }
	}
    }
}
