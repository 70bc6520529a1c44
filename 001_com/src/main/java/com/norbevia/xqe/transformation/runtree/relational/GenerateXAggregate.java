/*
 * Turns a projection whose output holds window functions into an XAggregate run-tree node. apply
 * builds a WindowDescriptor per window function through createWindowDescriptor, which also appends
 * each window's key columns to a shared column map. The remaining columns are then appended, and
 * every XColumn is renumbered to its position in that map. Each window function is replaced in the
 * output by a column numbered after the mapped inputs. The map, key length, functions, outputs and
 * descriptors are handed to the new node, which replaces the projection.
 */
package com.norbevia.xqe.transformation.runtree.relational;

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
import com.norbevia.xqe.runtree.relational.XColumn;
import com.norbevia.xqe.runtree.relational.XExpression;
import com.norbevia.xqe.runtree.relational.XSetFunction;
import com.norbevia.xqe.runtree.relational.olapengine.WindowDescriptor;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.CollectionCast;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Replaces a projection containing windowed set functions with an XAggregate node.
 */
public class GenerateXAggregate extends RQETransformation {
    public GenerateXAggregate() {
        mName = "Generate XAggregate node.";

        mPassNumbers = new int[] {9};
        mTypes = new int[] {SQLNodeTypeEnum.SQLPROJECT};
    }

    @SuppressWarnings("unchecked")
	@Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
        SQLProject pNode = (SQLProject) node;
        IXQENodeFactory nodeFactory = env.getNodeFactory(); 
        SQLValueList vList = pNode.getOutputList();
        IXQEQueryNode[] origOutputList = vList.getChildren();
        //get the nodes with SQLWindow
        List<Integer> columnMap = new LinkedList();
        List<XSetFunction> setFunctionList = CollectionCast.downcast(
        		vList.getDescendantsOfTypeOrdered(XNodeTypeEnum.XWINDOWFUNCTION,false),IXQEQueryNode.class,XSetFunction.class);
        //get the list and check for the WindowFrame attributes
        	XSetFunction[] functionList = new XSetFunction[setFunctionList.size()];
            setFunctionList.toArray(functionList);
            WindowDescriptor[] wdList = new WindowDescriptor[functionList.length];
            for(int i=0;i<functionList.length;i++){
            	SQLWindow window =(SQLWindow) functionList[i].getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);
            	// All window keys are added before any other column, so they fill the first
            	// keySetLength slots of the map.
            	wdList[i] = createWindowDescriptor(window,columnMap);
            	// Records the function's index so the descriptor can be matched to functionList.
            	wdList[i].setFunction(i);
            	// The window is read fully into the descriptor above before it is taken out of the
            	// tree.
            	window.detach();
            }
            // Captured now, because the loop below appends the non-key columns to the same map.
            int keySetLength = columnMap.size();
       //get the remaining columns to form the complete list
    	List<XColumn> xList = CollectionCast.downcast(vList.getDescendantsOfTypeOrdered(XNodeTypeEnum.XCOLUMN, XNodeTypeEnum.XWINDOWFUNCTION), IXQEQueryNode.class, XColumn.class);  
        for(int i=0;i<xList.size();i++){
        	XColumn xColumn = xList.get(i);
        	Integer colNo = xColumn.getColumnNo();
        	// A column used in several places gets one slot only.
        	if(!(columnMap.contains(colNo))){
        		columnMap.add(colNo);
        	}
        }
        int[] tempRowList = new int[columnMap.size()];
       	for(int i=0;i<columnMap.size();i++){
        		tempRowList[i] = columnMap.get(i);
        }
       	//fix the ordinals
       	for(int i=0;i<xList.size();i++){
            for(int j=0;j<tempRowList.length;j++){
            	XColumn xColumn = xList.get(i);
            	if(xColumn.getColumnNo()==tempRowList[j])
            	{
            		xColumn.setColumnNo(j);
            		break;
            	}
            }
        }
        for(int i=0;i<functionList.length;i++){
        	XColumn xColumn = (XColumn) nodeFactory.createXNode(XNodeTypeEnum.XCOLUMN); 
        	xColumn.setContextNo(0);
        	// Functions take the slots after the inputs: with 3 mapped inputs, functions 0 and 1
        	// become columns 3 and 4 in context 0.
        	xColumn.setColumnNo(tempRowList.length+i);
        	functionList[i].exchange(xColumn);
        	IXQEQueryNode parent = xColumn.getParent();
        	// The function is out of the tree after the exchange but still points at the parent of
        	// the column that replaced it.
        	functionList[i].setParent(parent);
        }
        // Copied after the exchanges, so the outputs refer to the new function-result columns.
        XExpression[] outputList = new XExpression[vList.getNumberChildren()];
        System.arraycopy(vList.getChildren(), 0, outputList, 0, vList.getNumberChildren());
        List<SQLAlias> aliasList = vList.getAliasList();
        if (aliasList != null) {
            // Alias i belongs to output i; null entries leave that output without an alias.
            for(int i=0; i<aliasList.size(); i++) {
                SQLAlias alias = aliasList.get(i);
                if (alias != null) {
                    outputList[i].setAlias(alias.getName());
                }
            }
        }
        //detach vList from parent
        vList.detach();
        XAggregate xNode = (XAggregate)nodeFactory.createXNode(XNodeTypeEnum.XAGGREGATE);
        // The children captured before any rewrite are re-parented to the new aggregate node.
        for(int i=0; i<origOutputList.length; i++) {
        	origOutputList[i].setParent(xNode);
        }
        xNode.setInputToIntermediateMap(tempRowList);
        xNode.setKeySetLength(keySetLength);
        xNode.setFunctionList(functionList);
        xNode.setOutputList(outputList);
        xNode.setWindowList(wdList);
        node.exchange(xNode, true);
    }
    /**
     * The purpose of this nodeCondition is to only fire if the projection contains a window.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env) {
    	 // Fires only when the projection's output list has at least one SQLWindow descendant.
    	 XQETrace trace = env.getTrace();
         SQLValueList list = ((SQLProject)node).getOutputList();
         //check for windows
         IXQEQueryNode[] windows = list.getDescendantsOfType(SQLNodeTypeEnum.SQLWINDOW, false);
         boolean status = (windows.length!=0);
         if(status){
        	 traceQueryCondition(status, " Projection has SQLAggregate node.", trace);
         }else{
        	 traceQueryCondition(status, " Projection don\'t have a SQLAggregate node.", trace);
         }
         return status;
    }
    
    /*
     * Creates Window Descriptor for XAggregate
     */
    private WindowDescriptor createWindowDescriptor(SQLWindow window,List<Integer> columnMap){
    	// Keys are gathered in the order partition, then order, then compute break. Only keys not
    	// already present extend the set, and the set is then merged into the shared column map.
    	List<Integer> windowKeySet = new LinkedList<Integer> ();
    	SQLPartition partition = (SQLPartition)window.getFirstChildByType(SQLNodeTypeEnum.SQLPARTITION);
    	SQLSortKeyList order = (SQLSortKeyList) window.getFirstChildByType(SQLNodeTypeEnum.SQLSORTKEYLIST);
    	SQLComputeBreak  computeBreak = (SQLComputeBreak) window.getFirstChildByType(SQLNodeTypeEnum.SQLCOMPUTEBREAK);
    	int orderByLength=0;
    	int partitionByLength = 0;
    	WindowDescriptor wd = new  WindowDescriptor();
    	//This forms the complete list of field values in a particular order i.e Partition + Order + AtList
    	if(partition!=null){
	    	// Duplicate partition columns are removed from the tree first, so the length counts
	    	// distinct children.
	    	removeDuplicateFidNode(partition.getChildrenOfType(SQLNodeTypeEnum.SQLFID));	
	    	partitionByLength = partition.getNumberChildren();
	    	wd.setPartitionByLength(partitionByLength);
	    	IXQEQueryNode [] nodeList = partition.getChildrenOfTypeOrdered(SQLNodeTypeEnum.SQLFID);
	    	for(int i=0;i<nodeList.length;i++){
	    		windowKeySet.add(((SQLFid)nodeList[i]).getVirtualColumnNo());
	    	}
    	}else{
    		wd.setPartitionByLength(0);
    	}
  
    	if(order!=null){
    		List<IXQEQueryNode> nodeList = order.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, false);
    		Iterator<IXQEQueryNode> iterator = nodeList.iterator();
    		while(iterator.hasNext()){
    			IXQEQueryNode queryNode = iterator.next() ; 
    			Integer key = ((SQLFid)queryNode).getVirtualColumnNo();
    			// Only new keys count toward the order-by length: PARTITION BY c1 ORDER BY c1, c2
    			// gives an order-by length of 1.
    			if(!windowKeySet.contains(key)){
    				orderByLength++;
    				windowKeySet.add(key);
    			}
    		}
    		wd.setOrderByLength(orderByLength);	
    	}else{
    		wd.setOrderByLength(0);
    	}
    	
    	if(computeBreak!=null){
    		removeDuplicateFidNode(computeBreak.getChildrenOfType(SQLNodeTypeEnum.SQLFID));
    		// The at-list length starts as the larger of the break's child count and the partition
    		// length, and becomes the whole key-set size whenever a break adds a new key. With
    		// partition c1, c2 and order c3, a break on c1 gives max(1, 2) = 2, while a break on
    		// c4 gives 4.
    		int computeBreakLength = Math.max(computeBreak.getNumberChildren(), partitionByLength);
    		IXQEQueryNode [] nodeList = computeBreak.getChildrenOfTypeOrdered(SQLNodeTypeEnum.SQLFID);
	    	for(int i=0;i<nodeList.length;i++){
	    		Integer key = ((SQLFid)nodeList[i]).getVirtualColumnNo();
    			if(!windowKeySet.contains(key)){
    				windowKeySet.add(key);
    				computeBreakLength = windowKeySet.size();
    			}	    			
    		}
	    	wd.setAtListLength(computeBreakLength);
    	}else{
    		wd.setAtListLength(0);
    	}
    	//append the window keys that are not yet in the column map
	    	for(Integer integer : windowKeySet){
	    		// Keys already mapped by an earlier window keep their slot, so windows sharing
	    		// columns share positions.
	    		if (!columnMap.contains(integer)){
	    			columnMap.add(integer);
	    		}
	    	}

	  	  //Computing start and end with default frame is currently represented as Integer.MAX_VALUE
		if(window.getWindowFrameLowerBound()!=null&&window.getWindowFrameUpperBound()!=null){
		    wd.setWindowStart(window.getWindowFrameLowerBound());
		    wd.setWindowEnd(window.getWindowFrameUpperBound());
		}
		else if(window.getWindowFrameLowerBound()!=null&&window.getWindowFrameUpperBound()==null){
			wd.setWindowStart(window.getWindowFrameLowerBound());
			wd.setWindowEnd(0);//meaning the upper bound is the current row
		}else if(window.getWindowFrameLowerBound()==null&&window.getWindowFrameUpperBound()==null){
			wd.setWindowStart(Integer.MAX_VALUE);
			wd.setWindowEnd(Integer.MAX_VALUE);
		}    	
    return wd;    
    }
    
    /**
     * This method extracts the duplicate SQLFid nodes from the list.  
     */
    private void removeDuplicateFidNode(IXQEQueryNode[] nodeList){
    	// Keeps the first node for each virtual column number and extracts later ones from the
    	// tree; for c3, c1, c3 the second c3 is extracted.
    	List<Integer> fidList = new LinkedList<Integer>();
    	for(int i=0;i<nodeList.length;i++){
    		Integer key = ((SQLFid)nodeList[i]).getVirtualColumnNo();
    		if(!fidList.contains(key)){
    				fidList.add(key);
    		}
    		else{
    			nodeList[i].extract();
    		}
    	}
    }
}
