package com.norbevia.xqe.ast.v5Exp_new2.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5MdProjectedItem;
import com.norbevia.xqe.ast.v5.query.V5MemberSet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryItem;
import com.norbevia.xqe.ast.v5.query.V5QueryOperation;
import com.norbevia.xqe.ast.v5.query.V5QueryRef;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberSetReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundSQLQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp_new2.parser.INameBinding;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.TextType;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataBindingException;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.transformation.v5.binding.BindIdentifierNotFoundException;
import com.norbevia.xqe.util.fds.FDSDataTypeEnum;
import com.norbevia.xqe.util.symboltable.SymbolTableForQS;
import com.norbevia.xqemoser.MoserCalculation;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqemoser.MoserQuerySubject;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * 
 * This is a helper class of how name bindings should work with V5, adding
 * referenced and bound to information for Data Items.
 */
public class V5NameBinding implements INameBinding {
	private static XQELogger mErrorLogger = XQELog.getLogger( ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	private PlanningEnvironment planEnv = null;
	private V5QuerySet rootQuerySet = null;
	private V5Query currentQuery = null;
	
	/**
	 * Node whose expression is bound; it is skipped as a binding target and used to find the
	 * symbol table context.
	 */
	private IXQEQueryNode contextNode = null;

	
	// Identifiers that were bound to a data item, a query item or a member set
	private List<ASTMultiPartIdentifier> boundToDataItems = null; 
	
	// Data items of other queries that became referenced through a Query.dataItem reference
	private List<V5DataItem> referencedDataItems = null;

	
	// Result of binding an identifier to a data item
    class BoundDataItem {
		private final V5DataItem dataItem;
		
		private final boolean differentQuery;

		/** 
		 * ctor
		 */
		BoundDataItem( V5DataItem theDataItem, boolean isDifferentQuery) {
			dataItem = theDataItem;
			differentQuery = isDifferentQuery;
		}
	}
	
	/** ctor for general binding scenario where objects are referenced.  
	 * 
	 * @param thePlanEnv Planning environment for this planning session; used by all name bindings in the session
	 * @param theRootQuerySet RootQuerySet for this query, if non null, capable of referenced data items 
	 * @param theCurrentQuery Current Query for this query, if non null, capable of querying metadata
	 * @param theContextNode Node whose expression is being bound
	 */
	public V5NameBinding( PlanningEnvironment thePlanEnv, V5QuerySet theRootQuerySet,  V5Query theCurrentQuery, IXQEQueryNode theContextNode) {
		planEnv = thePlanEnv;
		rootQuerySet = theRootQuerySet;
		currentQuery = theCurrentQuery;
		contextNode = theContextNode;
	}
	/** ctor for name binding without a query set, current query or context node.
	 * 
	 */
	public V5NameBinding( PlanningEnvironment thePlanEnv) {
		this(thePlanEnv, null, null, null);
	}

	/**
	 * Bind the model part of a member unique name to a model object.
	 *
	 * @param memberUniqueName ASTMemberUniqueName node to bind
	 */
	@Override
	public void bindMemberUniqueName(ASTMemberUniqueName memberUniqueName){
		// Binding within the context of the dimensional or relational model
		MetadataConnectionContext metadataConnContext = null;
		
		// The connection context is pushed for the current query so the model lookup resolves
		// against that query's data source; the finally block closes it even when the security
		// check throws.
		try{	
			metadataConnContext = planEnv.pushMetadataConnectionContext(currentQuery);

			IMetadata metaData = bindModelIdentifier( memberUniqueName.getModel(), false);

			if (metaData == null) {
				
				memberUniqueName.setStatus(ASTMemberUniqueName.MUNStatusEnum.MODEL_BIND_FAILED);
				
			} else {
				// Binding succeeded
				if(MetadataType.isROLAP(metaData) && isModelSecurityCheckRequired()) {
					checkModelSecurity(metaData.getID(), metaData); // Can throw exception
				}
					
				memberUniqueName.setStatus(ASTMemberUniqueName.MUNStatusEnum.MODEL_BOUND);
				memberUniqueName.setPropertyValue("metadata", metaData);
			}
		}finally{
			if (metadataConnContext != null) metadataConnContext.close();
		}
	}

	public IMetadata bindModelIdentifier(String model, boolean putExceptionInResponse) {
		IMetadata metadata = null;
		
		if (MetricsService.isEnabled()) {
			MetricsService.startCollectingMetric(planEnv.getRequestEnvironment(), "mfwRequest");
		}
		// Two flags filled in by pushContextForMoser so the finally block pops exactly what was
		// pushed, even if the push step or the binding throws part way.
		boolean[] bPush = new boolean[] { false, false };
		try {
			pushContextForMoser(bPush);
			metadata = planEnv.bindMetadataReference(model);
		}	catch(DataSourceException e) {
			throw e;
		} catch(MetadataBindingException ex) {
			metadata = null;
		} catch(XQERuntimeException xre) {
			// Only callers that ask for it get the error added to the response, and never for
			// validate requests; otherwise it is logged and the binding yields null.
			if (putExceptionInResponse && !planEnv.getRequestEnvironment().isValidateRequest()) {
				planEnv.getRequestEnvironment().getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(0, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, xre));
				metadata = null;
			} else {
				mErrorLogger.log(xre);
				metadata = null;
			}
		} finally {
			// Pops mirror pushContextForMoser: bPush[0] means a symbol table was pushed, bPush[1]
			// means a self entry was also pushed, and that only happens after the table push, so
			// it is popped inside that branch.
			if (bPush[0]) {
				planEnv.popSymbolTable();
				if (bPush[1]) {
					planEnv.getSymbolTableStack().popSelf();
				}
			}
			if (MetricsService.isEnabled()) {
				MetricsService.endCollectingMetric(planEnv.getRequestEnvironment(), "mfwRequest");
			}
		}
		
		// Record the model data source on the current query the first time it is resolved
		if (currentQuery != null && currentQuery.getModelDataSource() == null){
			currentQuery.setModelDataSource(getModelDataSource(metadata));
		}
		
		return metadata;
	}

	// Pushes the symbol table of the context data item's query subject; bPush records what was pushed
	private void pushContextForMoser( boolean[] bPush) {
		// Only data items carry "contextMetadata"; any other context node binds without an extra
		// symbol table.
		if (false == (contextNode instanceof V5DataItem)) {
			return;
		}
		Object contextMetadata = contextNode.getPropertyValue("contextMetadata");
		IQuerySubject qs = null;
		boolean isQueryItem = true;
		MoserQuerySubject.SearchScope[] scopes = null;
		MoserQueryItem queryItem = null;
		if (contextMetadata instanceof MoserQueryItem) {
			queryItem = (MoserQueryItem) contextMetadata;
			qs = queryItem.getQuerySubject();
		} else if (contextMetadata instanceof MoserCalculation) {
			isQueryItem = false;
			IMetadata parent = ((MoserCalculation) contextMetadata).getParentObject();
			if (parent instanceof IQuerySubject) {
				qs = (IQuerySubject) parent;
			} else if (parent instanceof MoserQueryItem) {
				MoserQueryItem qItem = (MoserQueryItem) parent;
				qs = qItem.getQuerySubject();
			}
			scopes = ((MoserCalculation) contextMetadata).getScopesForExpr();
		}
		// A calculation whose parent is neither a query subject nor a query item leaves qs null,
		// so nothing is pushed and both flags stay false.
		if (qs == null) {
			return;
		}
		bPush[0] = true;
		// A query item context also pushes itself as "self" so references resolve relative to that
		// item; a calculation gets a table with no item and, when present, its own search scopes.
		if (isQueryItem) {
			bPush[1] = true;
			planEnv.pushSymbolTable(new SymbolTableForQS(qs, queryItem, false));
			planEnv.getSymbolTableStack().pushSelf(queryItem);
		} else {
			SymbolTableForQS t = new SymbolTableForQS(qs, null, true);
			if (scopes != null) {
				t.setScope(scopes);
			}
			planEnv.pushSymbolTable(t);
		}
	}
	/**
	 * Bind a V5 multi part identifier to either a data item (local, member set, or diff query), a query item,
	 * a SQL query item, or a model object
	 * 
	 * 
	 * @param multiPartIdentifier to bind
	 * 
	 * 1) Check for bind to model object for a module
	 * 2) Check for bind to data item (same query, then different query)
	 * 	  Bind to stand alone member set identifier as well
	 * 3) Check for bind to query item from group or drill operation
	 * 4) Check for bind to SQL query item
	 * 5) Check for member set referring to several data items
	 * 6) Check for model object by calling bindToModel method
	 */
	@Override
	public void bindMultiPartIdentifier( ASTMultiPartIdentifier multiPartIdentifier) {
		boolean bindingSuccessful = false;
		
		if (currentQuery != null) {
			if (this.planEnv != null) {
				boolean canBindModelObject = true;
				// During validate, a context node with a non-empty "contextIdentifier" skips the
				// direct module lookup and goes straight to the data item checks below;
				// contextNode must be non-null on this path.
				if (("validate").equals(planEnv.getRequestEnvironment().getOperationName())) {
					Object contextIdentifier = contextNode.getPropertyValue("contextIdentifier");
					if ((contextIdentifier != null) && (contextIdentifier instanceof String) && (!((String)contextIdentifier).isEmpty())) {
						canBindModelObject = false;
					}
				}
				if ( canBindModelObject ) {
					MetadataConnection conn = planEnv.getMetadataConnection();
					if (conn != null) {
						String type = conn.getModelType();
						
						// For module models the whole native name is first tried as a model
						// object, ahead of data items, so a module object shadows a data item with
						// the same name.
						if ( ("module").equals(type) ) {
							IMetadata metadata = bindModelIdentifier( multiPartIdentifier.getNativeName(), true);
							if (metadata != null) {
								if (isModelSecurityCheckRequired()) {
									checkModelSecurity(multiPartIdentifier.getNativeName(), metadata);
								}
								multiPartIdentifier.setStatus(ASTMultiPartIdentifier.IdentifierStatusEnum.BOUND_MODEL_OBJECT);
								multiPartIdentifier.setPropertyValue("metadata", metadata);
								multiPartIdentifier.setFDSDataType( getMetadataFDSDataType(metadata));
								if (MetadataType.isMeasure( metadata )) {
									multiPartIdentifier.setIsMeasure();
								}
								else if (MetadataType.isQueryItem( metadata ) && ((IQueryItem)metadata).isProperty()) {
									multiPartIdentifier.setIsExplicitProperty();
								}
								bindingSuccessful = true;
							}
						}
					}
				}
			}
			
			if (false == bindingSuccessful) {
				BoundDataItem boundDataItem = bindToDataItem(multiPartIdentifier.getNameParts());
	
				// A data item that resolves to the node being bound is ignored, so an expression
				// never binds to itself and the later steps are tried instead.
				if ((boundDataItem != null)&&(false == boundDataItem.dataItem.equals(contextNode))) {
	
					multiPartIdentifier.setStatus(ASTMultiPartIdentifier.IdentifierStatusEnum.BOUND_DATA_ITEM);
					multiPartIdentifier.setPropertyValue("refDataItem", boundDataItem.dataItem);
					
					if (boundDataItem.differentQuery) {
						multiPartIdentifier.setPropertyValue("isQueryRefItem", Boolean.TRUE);
					}
					
					addBoundToDataItem(multiPartIdentifier);
					
					bindingSuccessful = true;
				}
			}
			
			if (false == bindingSuccessful) {
				V5QueryItem queryItem = getQueryItemReference(multiPartIdentifier.getNameParts());
				if (null != queryItem) {
					
					multiPartIdentifier.setPropertyValue("refQueryItem", queryItem);
					multiPartIdentifier.setPropertyValue("refDataItem", getDataItemReference(queryItem));
					multiPartIdentifier.setStatus(ASTMultiPartIdentifier.IdentifierStatusEnum.BOUND_QUERY_ITEM);
					
					addBoundToDataItem(multiPartIdentifier);
					
					bindingSuccessful = true;
				}
			}

			if (false == bindingSuccessful) {
				SQLQueryItem sqlQueryItem = getSQLQueryItemReference(multiPartIdentifier.getNameParts());
				if (null != sqlQueryItem) {
					multiPartIdentifier.setStatus(ASTMultiPartIdentifier.IdentifierStatusEnum.BOUND_SQL_QUERY_ITEM);
				
					multiPartIdentifier.setFDSDataType(v5DataTypeToFDS(sqlQueryItem.getDataType()));
					bindingSuccessful = true;
				}
			}
			
			if (!bindingSuccessful) {
				ArrayList<V5DataItem> refDataItems = getMemberSetReferredDataItems(multiPartIdentifier.getNameParts());

				// A single referred data item was already bound as a data item above
				if (refDataItems.size() > 1) {

					multiPartIdentifier.setStatus(ASTMultiPartIdentifier.IdentifierStatusEnum.BOUND_MEMBER_SET);
					multiPartIdentifier.setPropertyValue("refDataItemsToValueSets", refDataItems);

					addBoundToDataItem(multiPartIdentifier);

					bindingSuccessful = true;
				}
			}
		}
				
		// A single part name that matched nothing is left with its status unchanged; only
		// multi-part names fall back to the model, where a miss becomes BIND_FAILED or throws
		// outside validate requests.
		if( !bindingSuccessful && multiPartIdentifier.getNameParts().length > 1 ) {
			// Fall back to binding against the model

			IMetadata metadata = bindToModel(multiPartIdentifier.getNativeName(), multiPartIdentifier.getNameParts());
			
			if (metadata != null) {
				multiPartIdentifier.setStatus(ASTMultiPartIdentifier.IdentifierStatusEnum.BOUND_MODEL_OBJECT);
				multiPartIdentifier.setPropertyValue("metadata", metadata);
				multiPartIdentifier.setFDSDataType( getMetadataFDSDataType(metadata));
				if (MetadataType.isMeasure( metadata )) {
					multiPartIdentifier.setIsMeasure();
				}
				else if (MetadataType.isQueryItem( metadata ) && ((IQueryItem)metadata).isProperty()) {
					multiPartIdentifier.setIsExplicitProperty();
				}
			}
			else {
				multiPartIdentifier.setStatus(ASTMultiPartIdentifier.IdentifierStatusEnum.BIND_FAILED);
			}
		}
	}
	
	/**
	 * Bind a V5 multi part identifier to either a data item (local, member set, or diff query), a query item,
	 * a SQL query item or a member set, and return the matching bound reference node.
	 * 
	 * @param multiPartIdentifier to bind
	 * @return the bound reference node, or null if nothing was bound
	 */
	public IXQEQueryNode bindMultiPartIdentifier( V5MultiPartIdentifier multiPartIdentifier) {
		// Package identifiers are never bound here; null tells the caller to keep the identifier
		// as is.
		if (MetadataUtil.isIdForPackage( multiPartIdentifier.getIdentifier())) {
			return null;
		}
		if( currentQuery != null ) {
			IXQENodeFactory nodeFactory = planEnv.getNodeFactory();
			BoundDataItem boundDataItem = bindToDataItem(multiPartIdentifier.getNameParts());
			if (boundDataItem != null) {
				// Skips a data item that contains this identifier, so the reference cannot point
				// back into its own definition; the other binding kinds are then tried.
				if (!multiPartIdentifier.isAncestor(boundDataItem.dataItem)) {
					V5BoundDataItemReference newNode = (V5BoundDataItemReference)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
					newNode.setIdentifier(multiPartIdentifier.getIdentifier());
					newNode.setRefDataItem(boundDataItem.dataItem);
					if (boundDataItem.differentQuery) {
						newNode.setIsQueryRefItem();
					}
					return newNode;
				}
			}
			V5QueryItem queryItem = getQueryItemReference(multiPartIdentifier.getNameParts());
			if (null != queryItem) {
				V5BoundQueryItemReference newNode = (V5BoundQueryItemReference)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE);
				newNode.setIdentifier(multiPartIdentifier.getIdentifier());
				newNode.setRefQueryItem(queryItem);
				newNode.setRefDataItem(getDataItemReference(queryItem));
				return newNode;
			}
			SQLQueryItem sqlQueryItem = getSQLQueryItemReference(multiPartIdentifier.getNameParts());
			if (null != sqlQueryItem) {
				V5BoundSQLQueryItemReference newNode = (V5BoundSQLQueryItemReference)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE);
				newNode.setIdentifier(multiPartIdentifier.getIdentifier());
				return newNode;
			}
			ArrayList<V5DataItem> refDataItems = getMemberSetReferredDataItems(multiPartIdentifier.getNameParts());
			if (refDataItems.size() > 1) {
				V5BoundMemberSetReference newNode = (V5BoundMemberSetReference)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE);
				newNode.setIdentifier(multiPartIdentifier.getIdentifier());
				newNode.setRefDataItems(refDataItems);
				return newNode;
			}
		}
		
		return null;
	}
	
	//////////////////////////////////////////////////////
	// private methods for binding within current query
	//////////////////////////////////////////////////////

	// Finds Data Item references in both the current query and different query.
	private BoundDataItem bindToDataItem( String[] nameParts) {
		
		V5DataItem dataItemRef = getDataItemReferenceSameQuery(nameParts);
		
		boolean differentQuery=false;
		if (dataItemRef == null) {			
			dataItemRef = getDataItemReferenceDifferentQuery(nameParts);
			differentQuery = true;
		}
		
		if (dataItemRef != null ) {
			dataItemRef.setIsReferenced();
			return new BoundDataItem(dataItemRef, differentQuery);
		}
		
		return null;
	}
	
	//Finds Data Item references in the current query only.
	private V5DataItem getDataItemReferenceSameQuery(String[] nameParts) {
			V5DataItem dataItem = null;
			String firstPartName = nameParts[0];
			
			if( nameParts.length == 1 ) {
				
				if(currentQuery != null && firstPartName.length() > 0 ) {
					String refDataItemName = firstPartName;
					
					V5Selection selection = currentQuery.getV5Selection();
					dataItem = selection.getDataItemByRefName( refDataItemName );
				}

				if (dataItem == null) {
					ArrayList<V5DataItem> refDataItems = getMemberSetReferredDataItems(nameParts);
					if (refDataItems.size() == 1) {
						dataItem = refDataItems.get(0);
					}
				}
			}
			else if( rootQuerySet.getV5Query( firstPartName ) != null ) {
				if( currentQuery != null && nameParts.length == 2) {
					// i.e. Query.dataItem
					
					if( currentQuery.getV5QueryName().equals( firstPartName )) {
						String refDataItemName = nameParts[1];
						
						V5Selection selection = currentQuery.getV5Selection();
						dataItem =  selection.getDataItemByRefName( refDataItemName );
					}
				}
			}
			
			return dataItem;				
		}
	
	/**
	 * Returns a new list, empty when nothing matches, so callers can always test its size.
	 * Duplicate member sets pointing at the same data item add it once; for example two sets named
	 * "S" on data item "A" give [A].
	 */
	private ArrayList<V5DataItem> getMemberSetReferredDataItems(String[] nameParts) {
		
		ArrayList<V5DataItem> refDataItems = new ArrayList<V5DataItem>();
		if (nameParts.length != 1) {
			// Member set references are always single part identifiers.
			return refDataItems;
		}
		if( currentQuery == null ) {
			return refDataItems;
		}
		
		List<IXQEQueryNode> memberSets = currentQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.MEMBERSET, false);
		if (memberSets == null || memberSets.isEmpty()) {
			return refDataItems;
		}
		
		String refName = nameParts[0];
		IXQEQueryNode memberSet = null;
		for (ListIterator<IXQEQueryNode> it = memberSets.listIterator(); it.hasNext();) {
			memberSet = it.next();
			String memberSetName = (String)((V5MemberSet)memberSet).getPropertyValue("name");
			if (memberSetName.equals(refName)) {

				String memberSetRefDataItem = (String)((V5MemberSet)memberSet).getPropertyValue("refDataItem");
				
				V5Selection selection = currentQuery.getV5Selection();
				V5DataItem dataItem =  selection.getDataItemByRefName( memberSetRefDataItem );

				if (refDataItems.contains(dataItem) == false) {
					refDataItems.add(dataItem);
					dataItem.setIsReferenced();
				}
			}
		}
		return refDataItems;
	}

	/**
	 * Binding to another query's data item marks that query and all its data items referenced, and
	 * records the newly marked ones so the caller can process them.
	 */
	private V5DataItem getDataItemReferenceDifferentQuery( String[] nameParts) {
		V5DataItem dataItem = null;
		
		if( nameParts.length == 2) {
			// i.e. Query.dataItem
			
			V5Query queryRef = rootQuerySet.getV5Query( nameParts[0] );
			if (queryRef != null && currentQuery != null) {
				// If it is the same query, it should have been bound earlier
				if (queryRef != currentQuery) {
					V5Selection selection = queryRef.getV5Selection();
					dataItem = selection.getDataItemByRefName(nameParts[1]);
					if (dataItem != null) {
						queryRef.setIsReferenced();
						
						// Set all data items in the query that is being referenced to be referenced
						for (IXQEQueryNode dataItemNode : queryRef.getV5Selection().getChildren()) {
							V5DataItem dataItemOther = (V5DataItem) dataItemNode;
							if (dataItemOther.isReferenced() == false) {
								dataItemOther.setIsReferenced();
								addReferencedDataItem(dataItemOther);
							}
						}
					}
				}
			}
		}
		
		return dataItem;				
	}
	
	/**
	 * This returns a query item whose given name is in a group or a drill operation
	 * @param nameParts operation name and query item name
	 * @return the matching query item, or null
	 */
	private V5QueryItem getQueryItemReference(String[] nameParts) {
		// Only the first group or drill operation of the source is searched, and the first query
		// item with a matching name wins.
		if (nameParts.length != 2) { //nameParts[0]: group name, [1]: query item name
			return null;
		}

		if (currentQuery == null) {
			return null;
		}

		V5Source source = currentQuery.getV5Source();
		V5QueryOperation queryOperation = (V5QueryOperation) source.getFirstChildByType(V5NodeTypeEnum.QUERYOPERATION);
		if (queryOperation == null) {
			return null;
		}

		String queryOperationName = (String) queryOperation.getPropertyValue("name");
		V5QueryItem queryItem = null;

		if (nameParts[0].equals(queryOperationName)) {
			IXQEQueryNode[] queryItems = queryOperation.getDescendantsOfType(V5NodeTypeEnum.QUERYITEM, false);
			for (IXQEQueryNode queryItemNode : queryItems) {
				String queryItemName = ((V5QueryItem) queryItemNode).getName();
				if (nameParts[1].equals(queryItemName)) {
					queryItem = (V5QueryItem) queryItemNode;
					break;
				}
			}
		}
		return queryItem;
	}
	
	/**
	 * The query item's position selects the data item at the same position in the first referenced
	 * query's selection; for example the third query item maps to that selection's third data
	 * item, and a position past its end gives null. Assumes the source has a query operation with
	 * a query reference, as getQueryItemReference has already found one.
	 */
	private V5DataItem getDataItemReference(V5QueryItem queryItem) {
		V5Source source = currentQuery.getV5Source();
		V5QueryOperation queryOperation = (V5QueryOperation) source.getFirstChildByType(V5NodeTypeEnum.QUERYOPERATION);
		V5QueryRef firstV5QueryRefNode = (V5QueryRef) queryOperation.getFirstChildByType(V5NodeTypeEnum.QUERYREF);
		String firstV5QueryRefName = (String) firstV5QueryRefNode.getPropertyValue("refQuery");
		V5Query firstV5QueryRef = rootQuerySet.getV5Query(firstV5QueryRefName);
		V5Selection queryRefSelection = firstV5QueryRef.getV5Selection();
		
		int queryItemPos = queryItem.getParent().getPositionOfChild(queryItem);

		if (queryItemPos < queryRefSelection.getNumberChildren()) {

			// Query Items are generated from the Data Items indicated by the 'refQuery's selection.
			V5Query[] referencedV5Queries = queryOperation.getReferencedV5Queries(this.planEnv);

			// Mark the referenced queries and all their data items as referenced.
			for (IXQEQueryNode queryRefNode : referencedV5Queries) {
				V5Query queryRef = (V5Query) queryRefNode;
				// allReparsed stays true only if the query and all its data items were already
				// referenced; clearing "isParsed" then forces a reparse only when something became
				// referenced here.
				boolean allReparsed = queryRef.isReferenced();
				queryRef.setIsReferenced();
				V5Selection selection = queryRef.getV5Selection();
				for (IXQEQueryNode dataItemNode : selection.getChildrenOfType(V5NodeTypeEnum.DATAITEM)) {
					V5DataItem dataItem  = (V5DataItem) dataItemNode;
					allReparsed &= dataItem.isReferenced();
					dataItem.setIsReferenced();
				}				
				if (!allReparsed) { 
					//only if we set IsReferenced on an un-referenced dataItem
					//that we have to reparse the dataItem and its descendants
					queryRef.setPropertyValue("isParsed", null);
				}
			}
			
			return (V5DataItem)queryRefSelection.getChild(queryItemPos);
		}
		return null;
	}
	
	/**
	 * Matches "queryName.item" against the source's first child when it is a query of the matching
	 * name; a first part naming a V5 query is left to the data item binding. Needs at least two
	 * name parts once the query name matches.
	 */
	private SQLQueryItem getSQLQueryItemReference(String[] nameParts) {
		if (currentQuery == null) {
			return null;
		}
		SQLQueryItem foundQueryItem = null;
		String firstPartName = nameParts[0];
		if (rootQuerySet.getV5Query(firstPartName) != null) {
			// The first part names a V5 query, so this is not a SQL query item reference.
			return null;
		}
		V5Source source = currentQuery.getV5Source();
		if (source.getNumberChildren() > 0) {
			IXQEQueryNode query = source.getChild(0);
			if (query.getType() == V5NodeTypeEnum.SQLQUERY && ((String) query.getPropertyValue("name")).equals(firstPartName)) {

				//traverse through the direct query children for inline or standalone SQL query items
				for (IXQEQueryNode queryItemNode : query.getChildren()) {
					if (queryItemNode.getType() == V5NodeTypeEnum.MDPROJECTEDITEM) {
						String name = (String) ((V5MdProjectedItem) queryItemNode).getPropertyValue("name");
						if (name != null && name.equals(nameParts[1])) {
							foundQueryItem = new SQLQueryItem(name, null);
							break;
						}	
					} else if (queryItemNode.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
						SQLQueryBlock qBlock = (SQLQueryBlock) queryItemNode;
						List<String> nameList = qBlock.getDerivedColumnList();
						SQLQueryItemList itemList = qBlock.getQueryItemList();
						// When the query block has a derived column list, its entry at the same
						// index names the column instead of the item's own name.
						for (int i = 0; i < itemList.size(); i++) {
							SQLQueryItem queryItem = itemList.get(i);
							String name;
							if (nameList != null) {
								name = nameList.get(i);
							} else {
								name = queryItem.getName();
							}
							if (name != null && name.equals(nameParts[1])) {
								foundQueryItem = queryItem;
								break;
							}	
						}
					}
					if(foundQueryItem != null) {
						break;
					}
				}	
			}
		}
		return foundQueryItem;
	}
			
	/**
	 * In validate requests a missing identifier is reported and null returned; in other requests
	 * it is reported and then thrown.
	 */
	private IMetadata bindToModel(String identifier, String[] nameParts) {
		MetadataConnectionContext metadataConnContext = null;
				
		MetadataConnection mdConnection = null;
				
		IMetadata metadata = null;
		try {
			metadataConnContext = planEnv.pushMetadataConnectionContext(this.currentQuery);
			
			mdConnection = planEnv.getMetadataConnection();
			if (mdConnection != null && nameParts.length > 1) {
			
				metadata = bindModelIdentifier(identifier, true);
			}
					
			if (metadata == null) {
				planEnv.getRequestEnvironment().getResponseMessageFolder().appendPlanningResponseMessage(
					new ResponseMessage(0,
					ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
					XQEMessageKeys.V5_IdentifierNotFound, identifier), contextNode, planEnv.getRoot());
				if (!planEnv.getRequestEnvironment().isValidateRequest()) {
					throw new BindIdentifierNotFoundException(identifier);
				} else {
					return null;
				}
			}
			
			if (isModelSecurityCheckRequired()) {
				checkModelSecurity(identifier, metadata);
			}
		} finally {
			if (metadataConnContext != null) metadataConnContext.close();
		}
		return metadata;
	}
	
	/**
	 * External queries are always checked; internal ones, marked by a relational subquery or the
	 * request, only when the query asks for it.
	 */
	private boolean isModelSecurityCheckRequired () {
		if (currentQuery != null) {
			// A query with a relational subquery, or one flagged as internal, is treated as an internal query.
			boolean internalQuery = (currentQuery.getPropertyValue("relationalSubquery") != null) ||
					planEnv.getRequestEnvironment().getInternalQuery();
			
			if (internalQuery == false) {
				// For external queries, we will check security of the model..
				return true;
			} else if (currentQuery.isModelSecurityCheckRequired()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only objects from the MFW model are checked. Inaccessible relational objects are reported as
	 * not found rather than as restricted. Outside validate requests the error is also thrown
	 * after it is recorded.
	 */
	public void checkModelSecurity(String identifier, IMetadata metadata) {
		if (metadata.isMFW()) {
			IMetadata mfwMetadata = metadata;
			boolean accessible =  mfwMetadata.isAccessible();
			
			if (!accessible) {
				// default is inaccessible object
				IMessageKey.Param1 param1 = XQEMessageKeys.MD_InaccessibleObjectDueToModelSecurity;
				if(MetadataType.isROLAP(metadata)) {
					// Relational objects are reported as not found
					param1 = XQEMessageKeys.V5_IdentifierNotFound;
				}
				
				// write back possible error
				planEnv.getRequestEnvironment().getResponseMessageFolder().appendPlanningResponseMessage(
						new ResponseMessage(0,
						ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
						new XQERuntimeException(param1, identifier)));
				if (!planEnv.getRequestEnvironment().isValidateRequest()) {
					throw new XQERuntimeException(param1, identifier);
				}
			}
		}
	}

	public List<ASTMultiPartIdentifier> getBoundToDataItems() {
		return boundToDataItems;
	}
		
	private void addBoundToDataItem(ASTMultiPartIdentifier multiPartIdentifier) {
		if (boundToDataItems == null) {
			boundToDataItems = new ArrayList<ASTMultiPartIdentifier>();
		}
		boundToDataItems.add(multiPartIdentifier);		
	}

	public List<V5DataItem> getReferencedDataItems() {
		return referencedDataItems;
	}
	
	private void addReferencedDataItem(V5DataItem dataItem) {
		if (referencedDataItems == null) {
			referencedDataItems = new ArrayList<V5DataItem>();
		}
		referencedDataItems.add(dataItem);		
	}
	
	/**
	 * Members and measures map to MEMBER, hierarchies and the measures dimension to HIERARCHY;
	 * other objects fall back to their data type, and may give null.
	 */
	public static FDSDataTypeEnum getMetadataFDSDataType(IMetadata metaData) {
		FDSDataTypeEnum fdsDataType = null;

		if ((metaData.getObjectType() == MetadataType.MEMBER ) || (MetadataType.isMeasure(metaData))) {
			fdsDataType = FDSDataTypeEnum.MEMBER;

		} else if	(metaData.getObjectType() == MetadataType.HIERARCHY || ((metaData.getObjectType() == MetadataType.DIMENSION) && ((IDimension)metaData).isMeasuresDimension())) {
			
			fdsDataType = FDSDataTypeEnum.HIERARCHY;

		} else if (metaData.getObjectType() == MetadataType.LEVEL) {
			
			fdsDataType = FDSDataTypeEnum.LEVEL;
		} else if (metaData.getObjectType() == MetadataType.NAMED_SET ) {
			fdsDataType = FDSDataTypeEnum.MEMBERSET;
		} else if(MetadataType.isCalculation( metaData )) {
			if (((ICalculation)metaData).getCalcType().equals("namedSet")) {
				fdsDataType = FDSDataTypeEnum.MEMBERSET;
			}
			else {
				fdsDataType = FDSDataTypeEnum.ANY;
			}
		} else {
			IDataType dataType = metaData.getDataType();
			if (dataType != null) {
				fdsDataType = v5DataTypeToFDS(dataType);
			}
		}
		return fdsDataType;
	}

	/**
	 * Order matters: date and interval are checked before numeric and text, and a type matching
	 * none gives null.
	 */
	public static FDSDataTypeEnum v5DataTypeToFDS(	IDataType dataType) {
		FDSDataTypeEnum fdsDataType = null;
		if (dataType == null) {
			return null;
		}
		if (dataType.isDate()) {
			fdsDataType = FDSDataTypeEnum.DATE;
		}
		else if (dataType.isInterval()) {
			fdsDataType = FDSDataTypeEnum.TIMEINTERVAL;
		}
		else if (dataType.isNumeric()) {
			fdsDataType = FDSDataTypeEnum.NUMERIC;
		}
		else if (dataType instanceof TextType) {
			fdsDataType = FDSDataTypeEnum.STRING;
		}
		else if (dataType.isTime()) {
			fdsDataType = FDSDataTypeEnum.TIME;
		}
		return fdsDataType;
	}
	
	
	// Data source of the metadata's cube, otherwise the connection's only data source
	private IModelDataSource getModelDataSource(IMetadata metadata) {

		ICube cube = MetadataUtil.getCube(metadata);
		if (cube != null) {
			return cube.getModelDataSource();

		} else {
			List<IModelDataSource> modelDataSources = planEnv.getMetadataConnection().getModelDataSources();
			if (modelDataSources.size() == 1) {
				return modelDataSources.get(0);
			}
		}
		return null;
	}

}
