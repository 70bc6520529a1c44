package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryItem;
import com.norbevia.xqe.ast.v5.query.V5QueryOperation;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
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
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 *This class binds query items to the source items on which they are based.  
 *The data type properties on the bound query items are also set.
 */
public final class BindV5QueryItem extends Transformation
{
    /**
     * Presence of this property, not its value, marks a query operation as bound; isBound only
     * tests for non-null.
     */
    private static final String PROP_BOUND_QUERY_ITEMS = "queryItemsBound";
    
    public BindV5QueryItem()
    {
        mName = "Augment a V5 query item with data type information.";

        // Run in the 22nd pass.
        mPassNumbers = new int[] { 22 };
        
        mTypes = new int[] { V5NodeTypeEnum.QUERYOPERATION };
        
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
        // Bottom-up order means nested query operations are seen before the operations that
        // contain them, which hasNestedUnboundQuery relies on.
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    /**
     * 
     * @param node IXQEQueryNode
     * @param environment PlanningEnvironment
     * @see com.norbevia.xqe.query.engine.Transformation#apply(IXQEQueryNode, PlanningEnvironment)
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5QueryOperation queryOperation = (V5QueryOperation) node;
        IXQEQueryNode mainQuery = queryOperation.getAncestorOfType(V5NodeTypeEnum.QUERY);
                
        // Find the list of queries referenced by this query operation narrative.
        IXQEQueryNode[] queryRefs = queryOperation.getReferencedV5Queries(environment);
        
        // Find all the query item descendants.
        IXQEQueryNode[] queryItems = queryOperation.getDescendantsOfType(V5NodeTypeEnum.QUERYITEM, false);
        for(IXQEQueryNode qItem : queryItems)
        {
            bindQueryItem((V5QueryItem)qItem, mainQuery, queryOperation, queryRefs, environment);
        }
        
        // Marking the operation bound stops passesNodeCondition from selecting it again under the
        // unlimited iteration setting.
        setBound(queryOperation);
    }
    
    /**
     * bindQueryItem
     * 
     * @param qItem
     * @param mainQuery
     * @param queryOperation
     * @param queryRefs
     * @param environment
     */
    private void bindQueryItem(V5QueryItem qItem, IXQEQueryNode mainQuery, V5QueryOperation queryOperation, IXQEQueryNode[] queryRefs, PlanningEnvironment environment)
    {
        // Get QRD for this query if one is specified.
        V5QueryResultDefinition qrdNode = getQrdReferencingThisQuery((V5Query) mainQuery);
        
        IDataType dataType = null;
        
        String queryItemName = (String) qItem.getPropertyValue("name");
 
        // Both arrays are indexed in step with queryRefs, so slot i always describes the same
        // referenced query.
        IDataType[] dataTypes = new IDataType[queryRefs.length];
        V5DataItem[] v5DataItems = new V5DataItem[queryRefs.length];
        
        boolean refQueriesAreAllRelational = true;
        int indexInSelectionList = -1; 
        
        for(int i=0; i < queryRefs.length; i++)
        {
            V5Query queryRef = (V5Query) queryRefs[i];
            if(!queryRef.isTabular() && !queryRef.isRelStyle())
            {
                refQueriesAreAllRelational = false;
            }

            V5Selection selection = queryRef.getV5Selection();
            IXQEQueryNode[] dataItems = selection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);

                // Only the first referenced query is searched by name; the index found there is
                // reused by position for every later query.
                if(i==0)  //search by name the first query referenced for the matching data item
                {
                	for(int j=0; (j < dataItems.length) && indexInSelectionList == -1; j++)
	                {
	                    V5DataItem dataItem = (V5DataItem)dataItems[j];
	                    if(dataItem.getNameProperty().equals(queryItemName))
	                    {
	                    	indexInSelectionList = j; //match found on first query
	                    	break;
	                    }
	            	}
                }
                // When no name matches, the query item's position among its siblings is used
                // instead, provided that position exists in the selection.
                if(indexInSelectionList == -1)
	            {    // not found by name
	                //Find the matching V5DataItem by the position of the V5QueryItem.
	                indexInSelectionList = qItem.getParent().getPositionOfChild(qItem);
		            if(indexInSelectionList >= dataItems.length)
		            {
		            	indexInSelectionList = -1;
		            }
	            }
                
                // Neither name nor position gave a data item, so the set operation cannot be
                // formed for this query item.
                if(indexInSelectionList == -1)
                {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidQueryOperation, queryItemName, (String)(queryOperation.getPropertyValue("name"))); 
                }
                V5DataItem dataItem = (V5DataItem)dataItems[indexInSelectionList];
            
            v5DataItems[i] = dataItem;
            
            dataTypes[i] = dataItem.getDataType();            
            // An unresolved metadata type is compared as varchar so that the compatibility check
            // below can still proceed.
            if(dataTypes[i] != null && dataTypes[i].getSubType() == DataSubType.METADATATYPE )
        	{	//data type not yet resolved
                dataTypes[i] = DataTypeFactory.getVarcharType();	//for compatibility checking
        	}
        }
        // init dataType to the first non-null data type
        for(int i=0; i < queryRefs.length; i++)
        {
            if(dataTypes[i] != null)
            {
                dataType = dataTypes[i];
                break;
            }
        }
        
        // All referenced data items lacked a type; varchar becomes the common type and each of
        // them is cast to it below.
        if(dataType == null) 
        {	//default to VarChar when no referenced query provides a data type
        	dataType = DataTypeFactory.getVarcharType ();
        }
        
        for(int i=0; i < queryRefs.length; i++)
        {
            // The common type is widened step by step; a null entry in dataTypes is passed to the
            // comparator along with the rest.
            IDataType compatibleType = DataTypeComparator.getCompatibleType(dataType, dataTypes[i]);
            if(compatibleType != null)  //the types are compatible
            {
                dataType = compatibleType;
		    }
		    else
            {
		    	boolean relationalQuery = false;
		    	if(refQueriesAreAllRelational )
		    	{
		            V5DataItem v5DataItem = v5DataItems[i];
		            // An incompatible type is tolerated only when every referenced query is
		            // tabular or relational, a result definition exists and the item is an
		            // aggregate.
		            if(qrdNode != null && v5DataItem.isAggregate())
		            {
		                relationalQuery = true;
		            }
		    	}
                if(relationalQuery)
                {
                    // use the data type of the first query
                    dataType = dataTypes[0];
                    // Breaking here skips the remaining compatibility checks, so the first query's
                    // type wins even if later types also disagree.
                    break;
                }
                else
                {
                	// Builds a space-separated list of all the types for the error message; a null
                	// entry is written as a placeholder word.
                	String datatypes="";
                	for (IDataType current : dataTypes)
                	{
                		if (current != null)
                		{
                			datatypes +=  (current.getTypeName()+" " );
                		}
                		else
                		{
                			datatypes += "nullDataTypePtr ";
                		}
                			
                	}
                    throw new XQERuntimeException(XQEMessageKeys.PLN_IncompatibleDataTypesInSetOperation, queryItemName,  (String)(queryOperation.getPropertyValue("name")), datatypes);
                }
            }
        }
        
        // Only data items with no type of their own get a cast; typed items keep their type even
        // when it differs from the common one.
        for(int i=0; i < queryRefs.length; i++)
        {
            if(dataTypes[i] == null)
            {
                // cast the data items that have no data type
        		V5DataItem dataItem =  v5DataItems[i];
            	dataItem.setCastDataType(dataType);
            }
        }
        qItem.setDataType(dataType);
        // The outer query's reference to this item, when one exists, receives the same common
        // type.
        V5BoundDataItemReference exp = getDataItemExpression(queryOperation, queryItemName);
        if ( exp != null )
        	exp.setDataType(dataType);
    }
    
    
  /**
 * Get QRD for this query if one is specified.
 * QRD may be null.
 */
  private V5QueryResultDefinition getQrdReferencingThisQuery( V5Query mainQuery) {
	  V5QueryResultDefinition qrdNode = null; 
	  // Without the referencedByRootQRD property the result definition is a direct child of the
	  // query; otherwise it is looked up by query name in the root query set.
	  if (mainQuery.getPropertyValue("referencedByRootQRD") == null) {
		  qrdNode = (V5QueryResultDefinition) mainQuery
				.getFirstChildByType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
	  } else {
		  // search the qrd's of the root query set for the one referencing this query
		  V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(mainQuery);
		  String mainQueryName = mainQuery.getV5QueryName();
		  IXQEQueryNode[] qrds = rootQuerySet
				.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		  for (IXQEQueryNode qrd : qrds) {
			  V5QueryResultDefinition v5Qrd = (V5QueryResultDefinition) qrd;
			  if (v5Qrd.getRefQueryProperty().equals(mainQueryName)) {
				  qrdNode = v5Qrd;
				  break;
			  }
		  }
	  }
	  // Null when no result definition refers to this query.
	  return qrdNode;
  }
    
    
    /**
     * getDataItemExpression
     * 
     * Get the expression from the parent of the V5QueryOperation that references
     * the given query item of the query operation.
     *  
     * @param queryOperation
     * @param name
     * @return V5BoundDataItemReference
     */
    
    V5BoundDataItemReference getDataItemExpression(V5QueryOperation queryOperation, String name) 
    {
    	V5BoundDataItemReference nodeV5DIRef = null;
    	//	get the name of the query operation
    	String nameOperationQuery = (String)queryOperation.getPropertyValue ("name");
    	
    	//get the corresponding data items in the parent V5query
    	V5Query opParent = (V5Query) queryOperation.getAncestorOfType(V5NodeTypeEnum.QUERY);
    	V5Selection opSelection = opParent.getV5Selection();
    	IXQEQueryNode[] dataItemsOp = opSelection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
    	for (IXQEQueryNode dataItem : dataItemsOp) {
    		//must check to see if name is the query operation name plus the query item name
    		List<IXQEQueryNode> nodesV5DIRef = dataItem.getDescendantsOfTypeOrdered (V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
    		if (nodesV5DIRef.size() > 0)
    		{
    			nodeV5DIRef =  (V5BoundDataItemReference)nodesV5DIRef.get (0);
    		
    			String[] s = nodeV5DIRef.getNameParts();
    			// A match needs exactly two name parts: the query operation name followed by the
    			// query item name.
    			if (s.length == 2 && s[0].equals(nameOperationQuery)  && s[1].equals(name)) {
    				return nodeV5DIRef;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * 
     * @param node IXQEQueryNode
     * @param environment PlanningEnvironment
     * @return boolean
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        V5QueryOperation queryOperation = (V5QueryOperation) node;
        if (isBound(queryOperation))
        {
            traceQueryCondition(false, "The query operation is already bound.", trace);
            return false;
        }
        
        //
        // Find the list of queries referenced by this query operation narrative.
        //
        IXQEQueryNode[] queryRefs = queryOperation.getReferencedV5Queries(environment);
        // With no referenced queries there is nothing to bind, so the node is skipped without a
        // trace.
        if (queryRefs.length == 0)
            return false;

        //
        // If one of the dependent queries isn't bound yet no need to proceed.
        //
        for(IXQEQueryNode queryRef : queryRefs)
        {
            if (hasNestedUnboundQuery((V5Query)queryRef))
            {
                traceQueryCondition(false, "One of the dependent queries is not bound yet.", trace);
                return false;
            }
        }

        traceQueryCondition(true, "The query items in this query need to be set.", trace);
        return true;
    }
    
    //Determine if this query has any sub-queries that need to be bound.
    private boolean hasNestedUnboundQuery(V5Query query)
    {
        //
        // Check the source query in case it hasn't been bound yet.
        //
        V5Source source = query.getV5Source();
        
        // A query whose source is itself an unbound query operation must wait until that operation
        // has been bound.
        IXQEQueryNode v5QueryOperation = source.getFirstChildByType(V5NodeTypeEnum.QUERYOPERATION);
        if (v5QueryOperation != null)
        {
            if (!isBound(v5QueryOperation))
                return true;
        }

        V5Selection selection = query.getV5Selection();
        IXQEQueryNode[] dataItems = selection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        for(IXQEQueryNode dataItem : dataItems)
        {
            V5DataItem di = (V5DataItem)dataItem;
            IXQEQueryNode exp = di.getExpr();
            if(exp != null)
            {
            	// the first data item whose expression is not of type 201023 decides
            	if (exp.getType() != V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL)
            	{
                    // Only the first data item whose expression is not of type 201023 is examined;
                    // a null type there means the query is not yet bound.
                    return (di.getDataType() == null);
            	}
            }
        }

        return false;
    }
    
    /**
     * 
     * @param query Object
     * @return boolean
     */
    private boolean isBound(IXQEQueryNode query)
    {
        Object obj = query.getPropertyValue(PROP_BOUND_QUERY_ITEMS);
        if(obj == null)
            return false;
        
        return true;
    }
    
    /**
     * 
     * @param query Object
     */
    private void setBound(IXQEQueryNode query)
    {
        query.setPropertyValue(PROP_BOUND_QUERY_ITEMS, (Boolean)true);
    }
}
