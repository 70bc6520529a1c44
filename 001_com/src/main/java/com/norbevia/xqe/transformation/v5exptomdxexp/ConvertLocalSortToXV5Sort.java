/*
 * Turns a TNodeSort node into local sort specs on an XV5Sort node and then removes the TNodeSort
 * from the tree. passesNodeCondition admits a node only if it has sort items, has no
 * report-summary ancestor, the query's capabilities ask for local sorting, and supportLocalSort
 * can match every sort item to a data item. apply finds the edge index by name and hands off to
 * convertTNodeSortToXV5Sort, which finds the rowset and column for each item, adds one sort spec
 * per item and detaches it. Each lookup uses the dataset of an enclosing XV5Reform when there is
 * one, and otherwise the nearest RSAPIDataset ancestor.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeSort;
import com.norbevia.xqe.ast.olap.TNodeSortItem;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.runtree.v5.XV5Reform;
import com.norbevia.xqe.runtree.v5.XV5Sort;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * ConvertLocalSortToXV5Sort - Convert TNodeSort to XV5Sort
 */ 
public class ConvertLocalSortToXV5Sort extends AbstractV5ToCogMDXTransformation
{
	/**
	 * Property keys read from the TNodeSort and the enclosing V5Edge; STRING_DESCENDING is
	 * compared against each sort item's order string.
	 */
	public static final String STRING_NAME = "name";
	public static final String STRING_REFDATAITEM = "refDataItem";
	public static final String STRING_DESCENDING = "descending";

	public ConvertLocalSortToXV5Sort()
	{
		mName        = "Convert TNodeSort To XV5Sort for local sorting";
		mPassNumbers = new int[] { 3 };
		mTypes       = new int[] { OLAPNodeTypeEnum.TNODE_SORT };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.query.engine.Transformation#
	 * apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 * com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public void apply(IXQEQueryNode from, PlanningEnvironment environment)
	{
		// The V5Edge name is the key for finding the matching RSAPIEdge by position in the
		// dataset's edge array.
		V5Edge edge = (V5Edge) from.getAncestorOfType( V5NodeTypeEnum.EDGE );
		String edgeName = (String) edge.getPropertyValue( STRING_NAME );

		// A dataset held by an enclosing XV5Reform takes precedence over the RSAPIDataset
		// ancestor.
		XV5Reform xNode = (XV5Reform) from.getAncestorOfType(  XNodeTypeEnum.XV5REFORM );
		RSAPIDataset rsapiDataset ;
		if (xNode != null) {
			rsapiDataset = xNode.getDataSet();
		} else {
			rsapiDataset = (RSAPIDataset) from.getAncestorOfType( RSAPINodeTypeEnum.DATASET );
		}

		RSAPIEdge[] edges = rsapiDataset.getEdges();
		// The loop stops at the first edge whose name matches, so edgeNum is that edge's index. If
		// no edge matches, edgeNum ends equal to edges.length and the check below throws.
		int edgeNum = 0;
		for ( edgeNum = 0; edgeNum < edges.length; edgeNum++ )
			if ( edges[edgeNum].getName().equals(edgeName) )
				break;
		if ( edgeNum >= edges.length )  // Should always find the name
			throw new InternalError ( "Bad index" );

		convertTNodeSortToXV5Sort((TNodeSort)from, environment, edgeNum);
	}
	
	static public void convertTNodeSortToXV5Sort( TNodeSort tNodeSort, 
			PlanningEnvironment environment, int edgeNum)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		XV5Reform xNode = 
			(XV5Reform) tNodeSort.getAncestorOfType(  XNodeTypeEnum.XV5REFORM );
		
		RSAPIDataset rsapiDataset ;
		if (xNode != null) 
		{
			rsapiDataset = xNode.getDataSet();
		}
		else
		{
			rsapiDataset = (RSAPIDataset) tNodeSort.getAncestorOfType( RSAPINodeTypeEnum.DATASET );
		}
		// The RSAPIDataset ancestor is always read here, even when rsapiDataset came from an
		// XV5Reform. The XV5Sort insertion and the edge/rowset indices in the sort specs use this
		// dataset, while the column lookup uses rsapiDataset.
		RSAPIDataset originalDataset = (RSAPIDataset) tNodeSort.getAncestorOfType( RSAPINodeTypeEnum.DATASET );
		
		// If there is no xv5sort a ancestor of TNodeSort, then add one.
		XV5Sort xSort = (XV5Sort) tNodeSort.getAncestorOfType(XNodeTypeEnum.XV5SORT);
		// An existing XV5Sort ancestor is reused, so several TNodeSorts under one dataset add
		// their specs to a single sort node. Otherwise a new one is inserted as parent of the
		// dataset's first child.
		if(xSort == null) 
		{
			xSort = (XV5Sort)nodeFactory.createXNode(XNodeTypeEnum.XV5SORT);
			IXQEQueryNode topNode = originalDataset.getChild(0);
			topNode.insertParent(xSort);
		}

		// Use the data source capabilities to determine how nulls are ordered when sorting.
		
		MDXQuery mdxQuery = (MDXQuery) tNodeSort.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
		IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();		
		// The null ordering is derived from the capabilities of the enclosing MDXQuery, with
		// NullBehavior.ZERO_FIRST passed in alongside them, and is stored on the XV5Sort.
		NullBehavior nullBehavior = NullBehavior.getDataSourceNullOrderBehavior(capabilities, NullBehavior.ZERO_FIRST);
		xSort.setNullBehaviorFromCofig(nullBehavior);
		
		// Find the rowsetID to use
		RSAPIEdgeRowset[] rowsets = rsapiDataset.getEdge(edgeNum).getRowsets();
		String sValueSet = tNodeSort.getPropertyValue( STRING_NAME ).toString();
		// Rowset names are compared after cutting off any "_rm_" suffix, so a rowset named
		// "Sales_rm_d" matches a TNodeSort named "Sales". If no name matches, rowsetId equals
		// rowsets.length when it is used to index below.
		int rowsetId = 0;
		for ( rowsetId = 0; rowsetId < rowsets.length; rowsetId++ )
		{
			String rowsetName = rowsets[rowsetId].getName();
			// might ends with "_rm_d" or "_rm_", cut it off
			rowsetName = getOriginalRowsetName(rowsetName);	
			if (rowsetName.equals(sValueSet.toString()))
				break;
		}
		RSAPIDataItem[] dataItems = rowsets[rowsetId].getDataItems();

		IXQEQueryNode[] sortItemNodes = tNodeSort.getChildrenOfTypeOrdered(OLAPNodeTypeEnum.TNODE_SORTITEM);
		
		// The refDataItem string used in TNodeSort object.
		String vsRefDataItem = (String) tNodeSort.getPropertyValue( STRING_REFDATAITEM );
		
		// An "edgeID" property on the TNodeSort overrides the edge index computed by the caller.
		// The result is used both to read the original dataset's rowsets and as the edge number in
		// every sort spec.
		int edgeNumber;
		if(tNodeSort.getPropertyValue("edgeID")== null) {
			edgeNumber = edgeNum;		
		}
		else{
			edgeNumber = (Integer) tNodeSort.getPropertyValue("edgeID");
		}
		
		RSAPIEdgeRowset[] oriRowsets = originalDataset.getEdge(edgeNumber).getRowsets();
		// Same name match as above, but against the original dataset's rowsets. If nothing
		// matches, the index is passed on as oriRowsets.length.
		int oriRowsetID = 0;
		String vsName = tNodeSort.getPropertyValue( STRING_NAME ).toString();
		for ( oriRowsetID = 0; oriRowsetID < oriRowsets.length; oriRowsetID++ )
		{
			String rowsetName = oriRowsets[oriRowsetID].getName();
			rowsetName = getOriginalRowsetName(rowsetName);	
			if (rowsetName.equals(vsName.toString()))
				break;
		}

		for ( int i = 0; i != sortItemNodes.length; i ++)
		{
			TNodeSortItem sortItem = (TNodeSortItem)sortItemNodes[i];

			// columnNum stays -1 when the sort item refers to the same data item as the
			// TNodeSort's refDataItem, which marks a sort on the value set itself rather than on a
			// projected column.
			int columnNum = -1;
			
			// The refDataItem string used in TNodeSortItem object.
			String siRefDataItem = sortItem.getRefDataItem();
			
			if ( vsRefDataItem == null ||
			     !vsRefDataItem.equals(siRefDataItem) )
			{
				// Otherwise the item's refDataItem must name a data item of the chosen rowset. For
				// example, with data items [A, B] and refDataItem "B", columnNum becomes 1; an
				// unknown name throws UnsupportedOperationException.
				for ( columnNum = 0; columnNum != dataItems.length; columnNum ++)
					if ( dataItems[columnNum].getName().equals(siRefDataItem) )
						break;
				if ( columnNum >= dataItems.length )
					throw new UnsupportedOperationException("Local sorting of a non-projected dataItem");
			}

			String strOrdering = sortItem.getSortOrder();
			// Only the exact, case-sensitive string "descending" gives a descending sort. Any
			// other value, such as "ascending" or "", counts as ascending.
			boolean isAscending = (strOrdering.compareTo(STRING_DESCENDING) != 0)?true:false;
			
			xSort.addSortSpec( edgeNumber, oriRowsetID, columnNum, isAscending );

			// Each item is detached once its spec is recorded. Afterwards exactly one child (the
			// non-sort-item input) must remain, otherwise InternalError is thrown.
			tNodeSort.detachChild(sortItem);
		}

		if ( tNodeSort.getNumberChildren() != 1 )
			throw new InternalError ( "TNodeSort still has children" );

		// With its sort items moved into the XV5Sort, the TNodeSort node itself is then removed
		// from the tree.
		tNodeSort.extract();
	}
	
	/**
	 * This function determines whether we should enable local sort processing
	 * for the given cogMDXQueryNode: the data source must support local sorting
	 * and the sort location must be local.
	 */
	static public boolean doLocalSort( IXQEQueryNode cogMDXQueryNode, PlanningEnvironment environment )
	{
		// Get datasource capabilities.
		IDataSourceCapabilities capabilities = 
			((MDXQuery)cogMDXQueryNode).getCapabilities();

		// Check whether local sort processing is supported at the cube level
		if ( !capabilities.isSupported( "v5.sort.local" ))
			return false;

		// Retrieve the sort location.
		String location = capabilities.getStringValue( "v5.sort.location", "unspecified" );
		// check if sort location is not local,  then return false
		if ( ! location.equals( "local" ) )
			return false;

		//otherwise return true.
		return true;
	}

	
	/**
	 * Repeats the edge, rowset and column lookups of convertTNodeSortToXV5Sort without changing
	 * the tree. It returns false where that method would throw UnsupportedOperationException for
	 * an unmatched data item, letting passesNodeCondition reject the node before apply runs.
	 * Unlike the conversion, it ignores any "edgeID" property.
	 */
	static public boolean supportLocalSort(IXQEQueryNode node, PlanningEnvironment env )
	{
		// This flag is never changed: a true result means every sort item resolved.
		boolean supported = true;

		V5Edge edge = (V5Edge) node.getAncestorOfType( V5NodeTypeEnum.EDGE );
		String edgeName = (String) edge.getPropertyValue( STRING_NAME );

		XV5Reform xNode = (XV5Reform) node.getAncestorOfType(  XNodeTypeEnum.XV5REFORM );
		RSAPIDataset rsapiDataset ;
		if (xNode != null) {
			rsapiDataset = xNode.getDataSet();
		} else {
			rsapiDataset = (RSAPIDataset) node.getAncestorOfType( RSAPINodeTypeEnum.DATASET );
		}

		RSAPIEdge[] edges = rsapiDataset.getEdges();
		int edgeNum = 0;
		for ( edgeNum = 0; edgeNum < edges.length; edgeNum++ )
			if ( edges[edgeNum].getName().equals(edgeName) )
				break;
		
		RSAPIEdgeRowset[] rowsets = rsapiDataset.getEdge(edgeNum).getRowsets();
		String sValueSet = node.getPropertyValue( STRING_NAME ).toString();
		int rowsetId = 0;
		for ( rowsetId = 0; rowsetId < rowsets.length; rowsetId++ )
		{
			String rowsetName = rowsets[rowsetId].getName();
			// might ends with "_rm_d" or "_rm_", cut it off
			rowsetName = getOriginalRowsetName(rowsetName);	
			if (rowsetName.equals(sValueSet.toString()))
				break;
		}
		RSAPIDataItem[] dataItems = rowsets[rowsetId].getDataItems();

		IXQEQueryNode[] sortItemNodes = node.getChildrenOfTypeOrdered(OLAPNodeTypeEnum.TNODE_SORTITEM);
		
		// The refDataItem string used in TNodeSort object.
		String vsRefDataItem = (String) node.getPropertyValue( STRING_REFDATAITEM );

		for ( int i = 0; i != sortItemNodes.length; i ++)
		{
			TNodeSortItem sortItem = (TNodeSortItem)sortItemNodes[i];

			int columnNum = -1;
			
			// The refDataItem string used in TNodeSortItem object.
			String siRefDataItem = sortItem.getRefDataItem();
			
			if ( vsRefDataItem == null ||
			     !vsRefDataItem.equals(siRefDataItem) )
			{
				for ( columnNum = 0; columnNum < dataItems.length; columnNum ++)
					if ( dataItems[columnNum].getName().equals(siRefDataItem) )
						break;
				if ( columnNum >= dataItems.length ) {
					return false;
				}
			}
		}
		return supported;
	}
	
	/**
	 * Returns true if the TNodeSort has sort items, is not a descendant
	 * of a report summary, and local sort processing is both required
	 * and supported.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
    
		// Only the count matters here, so the unordered child lookup is enough.
		IXQEQueryNode[] sortItemNodes = node.getChildrenOfType( OLAPNodeTypeEnum.TNODE_SORTITEM );
		// If the TNodeSort node does not contain any TNodeSortItem children nodes,
		// return false.
		if ( sortItemNodes.length == 0 )
		{
			traceNodeCondition(
					false, 
					"The TNodeSort node does not have any TNodeSortItem child nodes.",
					trace);
			return false;
		}

		// Any COGMDX_REPORTSUMMARY ancestor, however far up, rules the node out.
		IXQEQueryNode[] summaries = node.getAncestorsOfType(  OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY );
		if ( summaries.length != 0 )
		{
			traceNodeCondition(
					false, 
					"V5ValueSet is a descendant of a Report Summary",
					trace);
			return false;
		}

		
		// doLocalSort casts this MDX_QUERY ancestor to MDXQuery. It requires "v5.sort.local" to be
		// supported and "v5.sort.location" to equal "local"; a missing location defaults to
		// "unspecified" and fails.
		IXQEQueryNode cogMDXQueryNode =
		 	node.getAncestorOfType(  OLAPNodeTypeEnum.MDX_QUERY);
		
		if (!doLocalSort(cogMDXQueryNode, environment)) {
			traceNodeCondition(
					false, 
					"Local sort processing not required.",
					trace);
			return false;
		}
		
		if ( !supportLocalSort(node, environment)) {
			traceNodeCondition(
					false, 
					"Local sort processing not supported.",
					trace);
			return false;
		}
			

		traceNodeCondition(
				true, 
				"Local sort processing required.",
				trace);
		
		return true;
	}

	/**
	 * Cuts the rowset name off at the first "_rm_".
	 */
	private static String getOriginalRowsetName(String name)
	{
		// The cut is made at the first "_rm_", so "Rows_rm_d" and "Rows_rm_" both give "Rows", and
		// "a_rm_b_rm_" gives "a". Names without "_rm_" are returned unchanged.
		int idx = name.indexOf("_rm_");
		if(idx != -1){
			name = name.substring(0,idx);
		}
		return name;
	}
}
