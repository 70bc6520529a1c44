package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLComputeBreak;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLPartition;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XAggregate;
import com.norbevia.xqe.runtree.relational.XExpression;
import com.norbevia.xqe.runtree.relational.XSetFunction;
import com.norbevia.xqe.runtree.relational.olapengine.WindowDescriptor;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorColumn;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;
import com.norbevia.xqe.util.CollectionCast;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * Transforms a projection whose output list contains windowed aggregate functions into a
 * XAggregate node.
 * 
 *         <br />
 *         Source pattern: 301015: SQLProject <br />
 *         Target pattern: 501188: XAggregate <br />
 *         
 *         Every windowed set function gets a window descriptor holding the lengths of its
 *         partition by, order by and at list keys. The set functions in the output list are
 *         replaced by vector columns that refer to the function results.<br />
 *         
 *         Example:
 *         SELECT COUNT(column_name) OVER (PARTITION BY column_name ORDER BY column_name AT CLAUSE
 *         colum_name) FROM table_name; 
 *         
 *         <br>
 *         <br>
 *         SQLProj
 *         <br>
 *          (SQLValueList)conid1.fid1,900->COUNT (SQLWindow),(SQLWindow) /SQLSortKeyList
 *         <br>
 *         <br>
 *         <br>
 *         MAPS TO:
 *         <br>
 *               XAggregate conid1.fid1,conid1.fid2 
 *           <br>
 *               (pbc = 1, obc =1, atc =1)
 *         <br>
 */
public class GenerateXVectorAggregate extends RQEVectorTransformation {

	public GenerateXVectorAggregate() {
		mName = "Generate XVectorAggregate node.";
		mTypes = new int[] { SQLNodeTypeEnum.SQLPROJECT };
	}
	
	/**
	 * @see com.norbevia.xqe.transformation.relational.RQEVectorTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
		// The window keys are collected before the remaining columns, so the first keySetLength
		// entries of the column map are always window keys.
		SQLProject projectNode = (SQLProject) node;
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		SQLValueList vList = projectNode.getOutputList();
		IXQEQueryNode[] origOutputList = vList.getChildren();
		List<Integer> columnMap = new LinkedList<Integer>();
		
		List<XSetFunction> setFunctionList = CollectionCast.downcast(vList.getDescendantsOfTypeOrdered(XNodeTypeEnum.XWINDOWFUNCTION,
				                                                                                          false),IXQEQueryNode.class, XSetFunction.class);
		
		// Functions are taken in tree order; index i here is the function number stored in the
		// window descriptor and the offset of its result column.
		XSetFunction[] functionList = new XSetFunction[setFunctionList.size()];
		setFunctionList.toArray(functionList);
		// creates wd window descriptors for each functionList. This holds the values of range of each partitions
		WindowDescriptor[] wdList = new WindowDescriptor[functionList.length];

		// creates a window descriptor for each windowed function and orders the key set of 
		// partition keys, followed by order by keys and at while looping through windowdescriptor list.
		for (int i=0;i< functionList.length;i++)
		{
			SQLWindow window = (SQLWindow) functionList[i].getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);
			wdList[i]= createWindowDescriptor(window,columnMap);
			wdList[i].setFunction(i);			
			// The window is detached once its keys are recorded, so the later column scan no
			// longer finds its key fields.
			window.detach();
		}
		
		// Taken before the other columns are appended, so it counts only the distinct window keys
		// across all functions.
		int keySetLength = columnMap.size();
		
		// Vector columns below a set function are skipped, so this collects only columns
		// referenced directly by the output list.
		List<XVectorColumn> xList = CollectionCast.downcast(vList.getDescendantsOfTypeOrdered(XNodeTypeEnum.XVECTORCOLUMN, XNodeTypeEnum.XWINDOWFUNCTION), IXQEQueryNode.class, XVectorColumn.class);

		// appends the remaining referenced columns after the window keys.
		for (int i=0;i<xList.size();i++)
		{
			XVectorColumn xColumn = xList.get(i);
			Integer colNo = xColumn.getColumnNo();
			if(!columnMap.contains(colNo)){
				columnMap.add(colNo);
			}
		}
		
		// Position j holds the input column number placed at intermediate slot j; for example,
		// window key 5 then column 2 gives {5, 2}.
		int[] tempRowList = new int[columnMap.size()];
		for (int i =0;i<columnMap.size();i++){
			tempRowList[i] = (int) columnMap.get(i);
		}
		// Each vector column is renumbered from its input column number to its slot in the
		// intermediate record; with {5, 2}, column 2 becomes 1.
		for (int i=0;i<xList.size();i++)
		{
			for (int j=0;j<tempRowList.length;j++)
			{
				XVectorColumn xColumn = xList.get(i);
				if(xColumn.getColumnNo() == tempRowList[j])
				{
					xColumn.setColumnNo(j);
					break;
				}
			}
		}
		
		// Update the output list to return aggregate function entry.
		for (int i=0;i<functionList.length;i++)
		{
			XVectorColumn xColumn = (XVectorColumn) nodeFactory.createXNode(XNodeTypeEnum.XVECTORCOLUMN);
			xColumn.setContextNo(0);
			// Function results follow all mapped columns: with two mapped columns, function 0
			// reads slot 2 and function 1 reads slot 3.
			xColumn.setColumnNo(tempRowList.length+i);
			xColumn.setDataType(functionList[i].getDataType());
			functionList[i].exchange(xColumn);
			// The function keeps a parent link to the node that now holds its replacement column,
			// although it is no longer in the tree.
			IXQEQueryNode parent = xColumn.getParent();
			
			functionList[i].setParent(parent);
		}
		
		// Create the output list and copy the aliases into it
		
		XExpression[] outputList = new XExpression[vList.getNumberChildren()];
		// Taken after the exchanges, so the output entries are the vector columns and not the set
		// functions.
		System.arraycopy(vList.getChildren(), 0, outputList, 0, vList.getNumberChildren());
		List<SQLAlias> aliasList = vList.getAliasList();
		if (aliasList != null) {
			for (int i = 0; i < aliasList.size(); i++) {
				SQLAlias alias = aliasList.get(i);
				if (alias != null) {
					// Aliases are matched to output entries by position.
					outputList[i].setAlias(alias.getName());
				}
			}
		}
		vList.detach();
		
		XAggregate xNode = (XAggregate) nodeFactory.createXNode(XNodeTypeEnum.XVECTORAGGREGATE); 
		
		// The original output nodes are re-parented to the aggregate because the value list that
		// held them has been detached.
		for (int i=0;i<origOutputList.length;i++)
		{
			origOutputList[i].setParent(xNode);
		}
		
		xNode.setInputToIntermediateMap(tempRowList);
		xNode.setKeySetLength(keySetLength);
		xNode.setFunctionList(functionList);
		xNode.setOutputList(outputList);
		xNode.setWindowList(wdList);
		
		// One vector slot for each output entry.
		xNode.setVectorizationContext(new XVectorContext(outputList.length));
		
		node.exchange(xNode, true);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env) {
		XQETrace trace = env.getTrace();
		SQLValueList list = ((SQLProject) node).getOutputList();
		// Only a windowed function makes the projection a candidate; a projection without a window
		// is left to other transforms.
		IXQEQueryNode[] windows = list.getDescendantsOfType(SQLNodeTypeEnum.SQLWINDOW, false);
		boolean status = windows.length != 0;
		
		if (status) {
			traceQueryCondition(status, " Projection has SQLAggregate node.", trace);
		} else {
			traceQueryCondition(status, " Projection don't have a SQLAggregate node.", trace);
		}
		return status;
	}
	
	/**
	 * This method will create a window descriptor for every windowed aggregate function in the list.
	 * Window descriptor will set the range of every partition by key, order by key and at list lengths.
	 * 
	 * @param window
	 * @param columnMap 
	 * @return windowDescripotr for a single windowing function.
	 */
	private WindowDescriptor createWindowDescriptor(SQLWindow window, List<Integer> columnMap)
	{
		/*
		 * Column map will hold virtual column numbers, which need to be concatenated into 
		 * vector record.
		 */
		List<Integer> windowKeySet = new LinkedList<Integer>();
		// Any of partition, order and compute break may be absent; a missing part gets length 0.
		SQLPartition partition = (SQLPartition) window.getFirstChildByType(SQLNodeTypeEnum.SQLPARTITION);
		SQLSortKeyList order = (SQLSortKeyList) window.getFirstChildByType(SQLNodeTypeEnum.SQLSORTKEYLIST);
		SQLComputeBreak computeBreak = (SQLComputeBreak) window.getFirstChildByType(SQLNodeTypeEnum.SQLCOMPUTEBREAK);
		int orderByLength = 0;
		int partitionByLength = 0;
		
		WindowDescriptor wd = new WindowDescriptor();
		//creates an window descriptor and sets the right range of each partitions based on each keyset category.

		if (partition != null) {
			
			// There are chances that partition list can have redundant keys, like (PARTITION BY COLUMN1,COLUMN1,COLUMN2).
			// Only non-redundant fid nodes are used for create partition descriptor.
			removeDuplicateFidNode(partition.getChildrenOfType(SQLNodeTypeEnum.SQLFID)); 
			partitionByLength = partition.getNumberChildren();
			wd.setPartitionByLength(partitionByLength);
			IXQEQueryNode[] nodeList = partition.getChildrenOfTypeOrdered(SQLNodeTypeEnum.SQLFID);
			for (int i=0;i<nodeList.length;i++)
			{
				windowKeySet.add(((SQLFid) nodeList[i]).getVirtualColumnNo());
			}
		}
		else {
			wd.setPartitionByLength(0);
		}
		if(order != null)
		{
			List<IXQEQueryNode> nodeList = order.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, false);
			Iterator<IXQEQueryNode> iterator = nodeList.iterator();
			while (iterator.hasNext()) {
			   IXQEQueryNode queryNode = iterator.next();
			   Integer key = ((SQLFid) queryNode).getVirtualColumnNo();
			   // An order key already used as a partition key is skipped and not counted, so the
			   // order by length counts only new keys.
			   if(!windowKeySet.contains(key))
			   {
				   orderByLength++;
				   windowKeySet.add(key);
			   }
			}
			wd.setOrderByLength(orderByLength);
		}
		else {
			wd.setOrderByLength(0);
		}
		
		if (computeBreak != null) {
			removeDuplicateFidNode(computeBreak.getChildrenOfType(SQLNodeTypeEnum.SQLFID)); 
			// The at list length begins at no less than the partition length; every new key sets
			// it to the total key count so far, e.g. two partition keys plus one new at key give
			// 3.
			int computeBreakLength = Math.max(computeBreak.getNumberChildren(), partitionByLength);
			IXQEQueryNode[] nodeList = computeBreak.getChildrenOfTypeOrdered(SQLNodeTypeEnum.SQLFID);
			for (int i=0;i<nodeList.length;i++)
			{
				Integer key = ((SQLFid) nodeList[i]).getVirtualColumnNo();
				if(!windowKeySet.contains(key))
				{
					windowKeySet.add(key);
					computeBreakLength = windowKeySet.size();
				}
			}
			wd.setAtListLength(computeBreakLength);
		} else {
			wd.setAtListLength(0);
		}
		
		/*
		 *  updates the column map to hold virtual column numbers of partition by colums, followed 
		 *  by order by columns and at list columns.
		 */
		for(Iterator iter =  windowKeySet.iterator(); iter.hasNext();)
		{
			Integer columnKey = (Integer)iter.next();
			// A key shared by several windows is stored once, so functions can share key columns.
			if(!columnMap.contains(columnKey))
			{
				columnMap.add(columnKey);
			}
		}
		
		if (window.getWindowFrameLowerBound() != null && window.getWindowFrameUpperBound() != null) {			
			wd.setWindowStart(window.getWindowFrameLowerBound());
			wd.setWindowEnd(window.getWindowFrameUpperBound());
		} 
		else if(window.getWindowFrameLowerBound() != null && window.getWindowFrameUpperBound() == null){
			wd.setWindowStart(window.getWindowFrameLowerBound());
			// A lower bound without an upper bound ends the window at 0.
			wd.setWindowEnd(0);
		}
		else if(window.getWindowFrameLowerBound() == null && window.getWindowFrameUpperBound() == null){			
			// With no frame bounds, MAX_VALUE on both ends marks an unbounded window.
			wd.setWindowStart(Integer.MAX_VALUE);
			wd.setWindowEnd(Integer.MAX_VALUE);
		}
		
		return wd;    
	}

	/*
	 * There are chances that partition list can have redundant keys, like (PARTITION BY COLUMN1,COLUMN1,COLUMN2).
	 * Only non-redundant fid nodes must be used for create partition descriptor.
	 * 
	 * This methods removes all the duplicate nodes from the given list of nodes.
	 */
	private void removeDuplicateFidNode(IXQEQueryNode[] nodeList) {
		List<Integer> fidList = new LinkedList<Integer>();
		Integer key;
		for (int i = 0; i < nodeList.length; i++) {
			key = (Integer) ((SQLFid) nodeList[i]).getVirtualColumnNo();

			if (!fidList.contains(key)) {
				fidList.add(key);
			} else {
				// The first occurrence of a virtual column is kept and each later one is removed
				// from the tree; the array itself is left unchanged.
				nodeList[i].extract();
			}
		}
	}

}
