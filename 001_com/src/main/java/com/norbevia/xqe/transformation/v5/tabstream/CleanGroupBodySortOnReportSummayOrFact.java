/*
 * Cleans up value sets in tabular-stream result definitions (pass 3) whose data item is a report
 * summary or a fact item. passesNodeCondition accepts such a value set while it still has sort
 * items or any group body not marked "wrapTo". apply detaches every sort item and removes group
 * bodies with no data item references. For the remaining bodies, a report summary nested under an
 * outer edge group has them marked "wrapTo"; in every other case their referenced RSAPI data items
 * are flagged as not-applicable group bodies and the body is detached. After apply, each surviving
 * body carries "wrapTo" and no sorts remain, so the condition no longer holds for that node.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.trace.XQETrace;

public final class CleanGroupBodySortOnReportSummayOrFact extends Transformation
{

	/**
	 * Constructor.
	 */
	public CleanGroupBodySortOnReportSummayOrFact()
	{
		mName        = "Clean Group Body and sort defined on report summary or fact.";
		mPassNumbers = new int[] { 3 };
		mTypes       = new int[] { V5NodeTypeEnum.VALUESET };
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		//if there is sort defined. Sort must be applied to restoring child rowsets as well.
		//remove the sort from the edge
		IXQEQueryNode[] sorts = node.getChildrenOfType( V5NodeTypeEnum.SORTITEM );
		for( IXQEQueryNode sort : sorts )
		{
			sort.detach();
		}
		V5QueryResultDefinition v5QRD = (V5QueryResultDefinition)node.getAncestorOfType( V5NodeTypeEnum.QUERYRESULTDEFINITION );
		IXQEQueryNode rsapiNode = v5QRD.getAncestorOfType( RSAPINodeTypeEnum.DATASET );
		V5Edge edge = (V5Edge)node.getAncestorOfType( V5NodeTypeEnum.EDGE );
		V5Query v5Query = v5QRD.getV5Query();
		V5Selection selection = v5Query.getV5Selection();
		String refDataItemName = ((V5ValueSet)node).getRefDataItemProperty();
		V5DataItem dataItem = selection.getDataItemByRefName( refDataItemName );
		//check the valueset and its group body layout.
		//report summary
		boolean isReportSummary = TabStreamUtil.getReportSummaryDetailEdgeGroup( (V5ValueSet)node, dataItem, null ) != null;
		// Only meaningful for report summaries: the first lookup finds the value set's own edge
		// group, and the second looks for another edge group above it.
		boolean hasParentGroup = false;
		if( isReportSummary )
		{
			IXQEQueryNode edgeGroup = node.getAncestorOfType( V5NodeTypeEnum.EDGEGROUP );
			if( edgeGroup != null )
			{
				edgeGroup = edgeGroup.getAncestorOfType( V5NodeTypeEnum.EDGEGROUP );
				hasParentGroup = edgeGroup != null;
			}
		}
		IXQEQueryNode[] groupBodys = node.getChildrenOfType( V5NodeTypeEnum.GROUPBODY );
		for( IXQEQueryNode aBody : groupBodys )
		{
			IXQEQueryNode[] refItems = aBody.getChildrenOfType( V5NodeTypeEnum.DATAITEMREF );
			// A body with no data item references has nothing to keep, so it is removed whatever
			// the layout.
			if( refItems.length == 0 )
			{
				aBody.detach();
			}
			else
			{
				// Only a nested report summary keeps its body; a top-level report summary and
				// every fact item take the else branch.
				if( isReportSummary && hasParentGroup )
				{
					//wrap the group body.
					aBody.setPropertyValue( "wrapTo", Boolean.TRUE );
				}
				else
				{
					//not report summary report, not applicable group body
					for( IXQEQueryNode aItem : refItems )
					{
						V5DataItemRef ref = (V5DataItemRef)aItem;
						String refName = ref.getDataItemRefProperty();
						// The RSAPI data item is found by the enclosing dataset, the edge name,
						// the value-set name and the referenced item name, in that combination.
						RSAPIDataItem item = TabStreamUtil.getRSAPIDataItemByName( rsapiNode
							, (String)edge.getPropertyValue("name")
							, ((V5ValueSet)node).getNameProperty()
							, refName);
						// The flag is set on the RSAPI item before the body is detached, so the
						// dataset still carries it after the V5 group body is gone.
						item.setNotApplicableGroupbody();
					}
					aBody.detach();
				}
			}
		}
	}

	public boolean passesNodeCondition(final IXQEQueryNode node
			, final PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;
		V5QueryResultDefinition v5QRD = (V5QueryResultDefinition)node.getAncestorOfType( V5NodeTypeEnum.QUERYRESULTDEFINITION );
		// Only result definitions with a "tabstreamDefinition" property qualify; a null query or
		// selection also leaves status false.
		if( v5QRD != null && v5QRD.getPropertyValue( "tabstreamDefinition" ) != null )
		{
			V5Query v5Query = v5QRD.getV5Query();
			if( v5Query != null )
			{
				V5Selection selection = v5Query.getV5Selection();
				if( selection != null )
				{
					String refDataItemName = ((V5ValueSet)node).getRefDataItemProperty();
					V5DataItem dataItem = selection.getDataItemByRefName( refDataItemName );
					if(TabStreamUtil.getReportSummaryDetailEdgeGroup( (V5ValueSet)node, dataItem, null ) != null
						|| TabStreamUtil.isFactItem( dataItem ) )
					{
						IXQEQueryNode[] sorts = node.getChildrenOfType( V5NodeTypeEnum.SORTITEM );
						// Any sort item is enough. Otherwise one group body without "wrapTo" is
						// enough, so a value set whose bodies were all marked by apply fails here.
						status = sorts.length > 0;
						if( !status )
						{
							IXQEQueryNode[] groupBodys = node.getChildrenOfType( V5NodeTypeEnum.GROUPBODY );
							for( IXQEQueryNode gB : groupBodys )
							{
								if( gB.getPropertyValue( "wrapTo" ) == null )
								{
									status = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		if( status )
		{
			super.traceNodeCondition( status, "need to clean group body and sort.", trace );
		}
		else
		{
			super.traceNodeCondition( status, "no group body and sort to be cleaned.", trace );
		}
		return status;
	}

}
