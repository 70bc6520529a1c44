/*
 * Assigns each query item of a set operation one data type that is compatible across all its
 * operand queries. passesNodeCondition admits only items in a version ONE query set that sit under
 * a query operation and have no type yet. It also requires every query item in each referenced
 * query to already have a type. apply then uses selectDataItems to find the data item at the same
 * selection position in each referenced query and folds their types with DataTypeComparator. It
 * stores the result on the query item and on the matching bound reference found by
 * getDataItemExpression.
 */
package com.norbevia.xqe.transformation.v5.binding.todeprecate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryItem;
import com.norbevia.xqe.ast.v5.query.V5QueryOperation;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.utils.V5Version;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

public final class BindV5QueryItemCompatible extends Transformation 
{
	/**
	 * Bit flags recording which kinds of operand type were seen; BOTH means metadata-subtype
	 * operands were mixed with operands of other types.
	 */
	final static int METADATA = 0x01;
	final static int OTHER = 0x02;
	final static int BOTH = (METADATA | OTHER);
	
    public BindV5QueryItemCompatible()
    {
        mName = "Coerce Level reference to members caption for set operation."; 
        // Runs in planning pass 21 on QUERYITEM nodes, with no limit on how many iterations it may
        // apply in.
        mPassNumbers = new int[] { 21 }; 
        mTypes = new int[] { V5NodeTypeEnum.QUERYITEM };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
    {     	
    	V5QueryItem query_item = (V5QueryItem) node;
    	/* Set DataType */
    	String name = (String) node.getPropertyValue("name");
    	V5QueryOperation queryOperation = (V5QueryOperation) node.getAncestorOfType(V5NodeTypeEnum.QUERYOPERATION);
    	IDataType dataTypeCompatible = null;
    	V5DataItem[] dataItems = selectDataItems(node);
    	IDataType[] dataTypes = new IDataType[dataItems.length];
    	// flagType gathers the METADATA and OTHER bits, and datatypes collects the original type
    	// names for messages.
    	int flagType = 0;
    	String datatypes = "";
    	for(int i=0; i<dataItems.length; i++)
    	{
    		dataTypes[i] = dataItems[i].getDataType();
    		datatypes += dataTypes[i].getTypeName() + " ";
    		// Metadata-subtype operands are compared as varchar, but datatypes already holds their
    		// original type name, so messages still show what each operand really had.
    		if(dataTypes[i].getSubType() == DataSubType.METADATATYPE)
    		{
    			flagType |= METADATA;
    			dataTypes[i] = DataTypeFactory.getVarcharType();
    		}
    		else
    		{
    			flagType |= OTHER;
    		}
    	}
		// Each operand is compared with the type accumulated so far, and the final result is the
		// type kept. With one operand the loop never runs and the type stays null.
		for(int i=0; i<dataItems.length-1; i++)
    	{
			// The first step compares operands 0 and 1; each later step compares the running
			// result with the next operand. With types A, B and C this computes
			// compatible(compatible(A, B), C).
			dataTypeCompatible = DataTypeComparator.getCompatibleType(i == 0 ? dataTypes[i] : dataTypeCompatible, 
																		dataTypes[i+1]);
			// A null from the comparator means no common type exists, so planning stops with an
			// error naming the item, the operation and every original operand type.
			if(dataTypeCompatible==null)
				throw new XQERuntimeException(XQEMessageKeys.PLN_IncompatibleDataTypesInSetOperation, 
											name, (String)queryOperation.getPropertyValue("name"), datatypes);
    	}
		// Mixing metadata and other types is not rejected; once a common type has been found, it
		// only adds a planning message with the same message key.
		if(flagType == BOTH)
		{
			ResponseMessage warnMessage = new ResponseMessage
													(1,
													ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
													XQEMessageKeys.PLN_IncompatibleDataTypesInSetOperation,
													name, (String)queryOperation.getPropertyValue("name"), datatypes);
			environment.getResponseMessageFolder().appendPlanningResponseMessage(warnMessage);
		}
    	query_item.setDataType(dataTypeCompatible);
    	// The bound reference in the enclosing query's selection gets the same type, so the
    	// expression agrees with the item; if none matches, only the item is updated.
    	V5BoundDataItemReference exp = getDataItemExpression(queryOperation, name);
    	if(exp != null)
    		exp.setDataType(dataTypeCompatible);
    }
	
    /**
     * Scans the data items of the enclosing query's selection and looks only at the first bound
     * reference in each, in descendant order. It returns the first reference whose name has
     * exactly two parts: the operation name followed by the item name. Otherwise it returns null.
     */
    V5BoundDataItemReference getDataItemExpression(V5QueryOperation queryOperation, String name)
    {
    	String nameOperationQuery = (String) queryOperation.getPropertyValue("name");
    	IXQEQueryNode current = queryOperation.getAncestorOfType(V5NodeTypeEnum.QUERY);
    	
    	V5Query opParent = (V5Query) current;
    	V5Selection opSelection = opParent.getV5Selection();
    	IXQEQueryNode[] dataItemsOp = opSelection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
    	for(IXQEQueryNode dataItem : dataItemsOp)
    	{	
    		List<IXQEQueryNode> nodesV5DIRef = 
    			dataItem.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
    		if(nodesV5DIRef.size()>0)
    		{
    			V5BoundDataItemReference nodeV5DIRef = 
    									(V5BoundDataItemReference) nodesV5DIRef.get(0);
    			String[] nameParts = nodeV5DIRef.getNameParts();
    			if(nameParts.length==2)
    				if(nameParts[0].equals(nameOperationQuery) && nameParts[1].equals(name))
    					return nodeV5DIRef;
    		}
    	}
    	return null;
    }
    
    V5DataItem[] selectDataItems(IXQEQueryNode node)
    {
    	String name = (String) node.getPropertyValue("name");
    	V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    	V5QueryOperation queryOperation = (V5QueryOperation) node.getAncestorOfType(V5NodeTypeEnum.QUERYOPERATION);
    	// The ordered query references give the operand order, and the first reference alone
    	// decides which selection position is used.
    	IXQEQueryNode[] v5QueryRefs = queryOperation.getChildrenOfTypeOrdered(V5NodeTypeEnum.QUERYREF);
    	int indexInSelectionList = -1;
    	
    	/* Get position index of query item in selection list of the first query reference */
    	String queryName = (String)v5QueryRefs[0].getPropertyValue("refQuery");
    	V5Query query = querySet.getV5Query(queryName);
    	V5Selection selection = query.getV5Selection();
    	// The first choice is the position of the data item that the item's name refers to in the
    	// first referenced selection.
    	V5DataItem dataItem = selection.getDataItemByRefName(name);
    	if(dataItem != null)
    	   	indexInSelectionList = selection.getPositionOfChild(dataItem);
    	if(indexInSelectionList == -1)
    	{
    		IXQEQueryNode[] dataItems = selection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
    		// The fallback is the item's own position under its parent; for example, the third
    		// child gives index 2, which is rejected if the first selection has only two data
    		// items.
    		indexInSelectionList = node.getParent().getPositionOfChild(node);
    		if(indexInSelectionList >= dataItems.length)
    			indexInSelectionList = -1;
    	}
    	if(indexInSelectionList == -1)
    		throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidQueryOperation,
    				name, (String)queryOperation.getPropertyValue("name"));
    	
    	/* Find data items with obtained index */
    	V5DataItem[] dataItems = new V5DataItem[v5QueryRefs.length];
    	for(int i=0; i<v5QueryRefs.length; i++)
    	{
        	queryName = (String)v5QueryRefs[i].getPropertyValue("refQuery");
        	query = querySet.getV5Query(queryName);
        	selection = query.getV5Selection();
        	dataItems[i] = (V5DataItem)selection.getChild(indexInSelectionList);
    	}
    	return dataItems;    	
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,  PlanningEnvironment environment)
    {
        // status stays false unless every check below passes.
        boolean status = false;
        XQETrace trace = environment.getTrace();
        String reason = null;
        
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        
        // The checks run in order, and the first one that fails supplies the traced reason.
        if(querySet.getV5Version(null) != V5Version.ONE)
        	reason = "It is not old stack compatibility mode."; 
        else if(node.getAncestorOfType(V5NodeTypeEnum.QUERYOPERATION) == null)
        	reason = "The query item is not within QUERYOPERATION."; 
    	else if(((V5QueryItem)node).getDataType()!= null)
    		reason = "The query item already has data type information.";
        else
        {
        	/* Process other check about nested query */
        	V5QueryOperation queryOperation = (V5QueryOperation) node.getAncestorOfType(V5NodeTypeEnum.QUERYOPERATION);
        	IXQEQueryNode[] v5QueryRefs = queryOperation.getChildrenOfType(V5NodeTypeEnum.QUERYREF);
        	// Any query item anywhere in a referenced query that still lacks a data type rejects
        	// this node, because its operand types could not be compared yet.
        	for(int i=0; i<v5QueryRefs.length; i++)
        	{
        		String queryName = (String)v5QueryRefs[i].getPropertyValue("refQuery");
        		V5Query query = querySet.getV5Query(queryName);    		
        		IXQEQueryNode[] queryItems = query.getDescendantsOfType(V5NodeTypeEnum.QUERYITEM, false);
        		for(int j=0; j<queryItems.length; j++)
        		{
        			V5QueryItem queryItem = (V5QueryItem) queryItems[j];
        			if(queryItem.getDataType() == null)
        			{
        				reason = "The query item referes nested query with unresolved data type.";
        	    		break;
        			}
        		}
        		if(reason!=null)
        			break;
        	}
        	// No unresolved nested item was found, so the node qualifies.
        	if(reason==null || status)
        	{
        		status = true;
        		reason = "The query item of set operation has to get compatible data types with old stack compatibility.";
        	}
        }
        
        // The outcome and its reason are recorded in the planning trace whether or not the node
        // qualifies.
        traceNodeCondition(status, reason, trace);                   
        return status;       
    }

}
