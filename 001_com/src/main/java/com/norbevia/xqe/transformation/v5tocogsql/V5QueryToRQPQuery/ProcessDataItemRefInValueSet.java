/*
 * Turns each V5 value set into data items and sort items on the RQP query side, running in pass 11
 * top-down over VALUESET nodes. apply works out whether the value set is the last one under its
 * edge. It then handles the value set's own refDataItem, then its group body, then its group
 * header and footer children. Sorting goes through processSort, which either adds an ascending or
 * explicit sort via createSortItem (which skips duplicates) or hands off to
 * createSortItemBasedOnFacetInfo; that path follows the modeller's facet sort items and may add V5
 * data items and V5 sort items to the V5 query. Setting bJoinGraph through setUsedByJoinGraph
 * switches apply and processGroupBody to a reduced path that only builds a projection list from
 * each reference's detail context.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSortItem;
import com.norbevia.xqe.ast.rqp.RQPSortList;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5GroupFooter;
import com.norbevia.xqe.ast.v5.result.V5GroupHeader;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.symboltable.SymbolTableForQS;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqemoser.MoserSortItem;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Handle V5DataItemRef items and 
 * transform them to RQPDataItem objects
 */

public class ProcessDataItemRefInValueSet extends RQPTransformation
{
	/**
	 * When true, apply processes only the group body, and processGroupBody builds bare RQP data
	 * items under a newly added projection list; only setUsedByJoinGraph sets it, so it has to be
	 * called before apply to take effect.
	 */
	protected boolean bJoinGraph = false;
	public ProcessDataItemRefInValueSet()
	{
		super();
		mName = "ProcessDataItemRefInValueSet";
		// Pass 11 only, and the mTypes filter limits apply to nodes of VALUESET type, so the cast
		// of node to V5ValueSet below relies on this registration.
		mPassNumbers = new int[] { 11 };
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
		mTypes = new int[]{ V5NodeTypeEnum.VALUESET };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		// Join-graph mode returns before the edge lookup, so the value set needs no enclosing
		// V5Edge here, but processGroupBody still resolves an RQP query above it.
		if(bJoinGraph){
			//need to set this properly
			boolean isLastValueSet =true;
			IXQEQueryNode gb = node.getFirstChildByType(V5NodeTypeEnum.GROUPBODY);
			if(gb != null)
				processGroupBody(gb, env, isLastValueSet);
			return;
		}
		V5ValueSet valueSet = (V5ValueSet) node;
		RQPQuery rootQuery = (RQPQuery) valueSet.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
		V5Edge v5Edge = (V5Edge) valueSet.getAncestorOfType(V5NodeTypeEnum.EDGE);
		// Value sets under the edge come back in order and the last one is compared by reference;
		// for an edge holding value sets A, B and C, only C gets isLastValueSet true.
		List<IXQEQueryNode> ancestorValueSets = v5Edge.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);
		V5ValueSet lastValueSet = (V5ValueSet) ancestorValueSets.get(ancestorValueSets.size()-1);
		boolean isLastValueSet = (valueSet == lastValueSet);
		String refDataItem = valueSet.getRefDataItemProperty();
		V5Query query = rootQuery.getRefV5Query();
		// Any non-null "sourceModule" on the referenced V5 query is copied to the root RQP query
		// as boolean true, whatever its original value.
		if (query != null && query.getPropertyValue("sourceModule") != null)
		{
			rootQuery.setPropertyValue("sourceModule", true);
		}
		// The value set's own grouping item is created before the body items, so any sort item it
		// gets is added to the root sort list ahead of sorts from body items.
		if (refDataItem != null)
		{
			processValueSetRefDataItem(env, valueSet, isLastValueSet, rootQuery, refDataItem);
		}

		// Body, header and footer are handled in this order; the header and footer items go to the
		// parent RQP query, not the root query.
		IXQEQueryNode gb = node.getFirstChildByType(V5NodeTypeEnum.GROUPBODY);
		if(gb != null)
			processGroupBody(gb, env, isLastValueSet);
		
		IXQEQueryNode gh = node.getFirstChildByType(V5NodeTypeEnum.GROUPHEADER);
		if(gh != null)
			processGroupHeaderFooter(gh, env);
		
		IXQEQueryNode gf = node.getFirstChildByType(V5NodeTypeEnum.GROUPFOOTER);
		if(gf != null)
			processGroupHeaderFooter(gf, env);
		
	}

	//process DI
	private void processValueSetRefDataItem(PlanningEnvironment environment, V5ValueSet valueSet, boolean isLastValueSet, 
											RQPQuery rootQuery, String refDataItem)
	{
		// The value set's ref item is looked up in the root query's V5 selection and turned into a
		// grouping item flagged as the value set's own ref item; processSort runs last so that
		// every flag it may read is already in place.
		V5DataItem v5DataItem = rootQuery.getRefV5Query().getV5Selection().getDataItemByRefName(refDataItem);
		RQPDataItem rqpDI = createGroupingItemInRootQuery(environment, rootQuery, refDataItem, v5DataItem);
		rqpDI.setValueSetRefDataItem(true);
		rqpDI.setValueSet(valueSet);
		if (isLastValueSet)
		{
			rqpDI.setBelongsToLastValueSet(true);
		}
		addFormat(valueSet, v5DataItem, rqpDI);
		// The column is registered under the value set's "name" property, read raw here rather
		// than through getNameProperty.
		rootQuery.registerRowsetNameAndColumnName(environment, (String)valueSet.getPropertyValue("name"), refDataItem);
		processSort(rootQuery, v5DataItem, valueSet, rqpDI, environment);
	}

	private RQPDataItem createGroupingItemInRootQuery(PlanningEnvironment environment, RQPQuery rootQuery, String preferredName, V5DataItem v5DataItem)
	{
		// clone the expression in root query
		IXQEQueryNode itemExpr = null;
		// An aggregate V5 item contributes its aggregate expression only when auto-summary is on;
		// otherwise the detail context is used, and either way a deep copy is added rather than
		// the V5 node itself.
		if (v5DataItem.isAggregate() && rootQuery.isAutoSummaryTRUE()) 
		{
			itemExpr = environment.getNodeFactory().deepCopyNode(v5DataItem.getAggregateExpression(environment));
		}
		else
		{
			itemExpr = environment.getNodeFactory().deepCopyNode(v5DataItem.getDetailContext(environment));
		}

		RQPDataItem rqpDataItemInRQ = rootQuery.createRQPDataItem(environment, preferredName);
		rqpDataItemInRQ.addChild(itemExpr);
		rqpDataItemInRQ.setGroupingItem(true);
		
		//carry an explicit sort attribute over to the new item
		String sortAttribute = (String)v5DataItem.getPropertyValue("sort");
		// Any non-null sort attribute marks the item as explicitly sorted, "none" included; only
		// the exact, case-sensitive value "descending" flips the direction.
		if (sortAttribute != null)
		{
			rqpDataItemInRQ.setExplicitSort();
			if (sortAttribute.equals("descending"))
			{
				rqpDataItemInRQ.setDescending();
			}
		}
		return rqpDataItemInRQ;
	}

	/**
	 * Decides whether rqpDataItem gets a sort item: an explicit V5 sort attribute comes first,
	 * then facet-driven sorting, then the AutoSort governor; every path that does not return early
	 * ends in an ascending sort through createSortItem.
	 */
	private void processSort (RQPQuery rootQuery, V5DataItem v5DataItem, V5ValueSet valueSet, RQPDataItem rqpDataItem, PlanningEnvironment environment)
	{
		// Sort items are keyed by the name the RQP item actually carries, read back from the item
		// rather than taken from the V5 data item.
		String rqpDataItemName = rqpDataItem.getName();

		// Under a parent of node type 101006 only the descending direction of the data item is copied
		if (rootQuery.getParent() != null && rootQuery.getParent().getType() == V5NodeTypeEnum.QUERY)
		{
			String sortValue = (String) v5DataItem.getPropertyValue("sort");
			if (sortValue != null && sortValue.equals("descending"))
			{
				rqpDataItem.setDescending();
			}
			// Returning here skips explicit, facet and automatic sorts entirely for a root query
			// whose parent is a V5 query.
			return;
		}

		String sort = (String) v5DataItem.getPropertyValue("sort");
		if (sort != null)
		{
			// An explicit sort other than "none" (compared case-insensitively) is passed straight
			// through as the direction; when the expression has moving or running aggregates, a
			// localized warning is added instead and control falls through to the automatic rules
			// below.
			if (!sort.equalsIgnoreCase("none"))
			{
				if (!RQPUtilities.hasMovingRunningInExpression(v5DataItem))
				{
					RQPSortItem sortItem = RQPSortItem.create(environment, rqpDataItemName, sort);
					sortItem.setPropertyValue("explicitSort", "true"); 
					sortItem.setValueSetNameProperty(valueSet.getNameProperty());
					rootQuery.addToSortList(environment, sortItem);
					return;
				}
				else
				{
					String nagMsg = XQEMessages.getMessage(XQEMessageKeys.WRN_NoSortForRunningMovingAggregates, XQEMessages.getCurrProductLocale());
					environment.getExecutionEnvironment().addNag(nagMsg);
				}
			}
		}

		//Sort the set if the refDataItem is the data item itself.
		String refDataItem = valueSet.getRefDataItemProperty();
		// For a value set that has a refDataItem, only the data item that is that ref can get a
		// sort; every other body item returns at the else below without one.
		if (refDataItem != null)
		{
			if(RQPUtilities.hasMovingRunningInExpression(v5DataItem))
			{
			    environment.getExecutionEnvironment().addNag(XQEMessageKeys.WRN_NoSortForRunningMovingAggregates.toString());
			    return;
			}

			if (refDataItem.equals(v5DataItem.getNameProperty()))
		    {
				// AutoSort NONE is treated as MINIMAL when the V5 projection has moving or running
				// aggregates, and otherwise means no sort; values other than NONE and MINIMAL go
				// straight to the ascending sort.
				Governors.AutoSort autoSort = rootQuery.getGovernors().getAutoSort();				
				if(autoSort.equals(Governors.AutoSort.NONE))
				{
					if(!rootQuery.v5ProjectionHasMovingOrRunning())
						return;
					
					autoSort = Governors.AutoSort.MINIMAL;
				}
				List<IXQEQueryNode> valueSets = rootQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false/*Nested ValueSet*/);
				int lastValueSet = valueSets.size();
				// Under MINIMAL, facet sort items win; if none apply, no sort is added when the
				// number of value sets equals this value set's depth. For example, with three
				// value sets, one whose getDepth returns 3 gets no sort, while one returning 1
				// reaches the ascending sort.
				if(autoSort.equals(Governors.AutoSort.MINIMAL))
				{
					if(createSortItemBasedOnFacetInfo(rootQuery, v5DataItem, valueSet, rqpDataItemName, environment, refDataItem))
						return;
					else
					{
						if(lastValueSet == valueSet.getDepth())
							return;
					}
				}
		    }
			else
				return;
		}
		else
		{
			// A value set without refDataItem sorts only under auto-summary: facet sorts first,
			// then only auto-sort items, and only when AutoSort is ALL or the projection has
			// moving or running aggregates.
			if(!rootQuery.isAutoSummaryTRUE())
				return;
		
			if(createSortItemBasedOnFacetInfo(rootQuery, v5DataItem, valueSet, rqpDataItemName, environment, refDataItem))
				return;
			
			if(!RQPUtilities.isAutoSortItem( v5DataItem ) )
	    		return;

			Governors.AutoSort autoSort = rootQuery.getGovernors().getAutoSort();	    		
			
		    if(autoSort.equals(Governors.AutoSort.ALL) || rootQuery.v5ProjectionHasMovingOrRunning())
		    {
		    	//create sort
		    }
		    else
		    	return;
		}
		// refDataItem may be null here, in which case the new sort item is not marked as a level
		// key.
		createSortItem(rootQuery, valueSet, rqpDataItemName, environment, refDataItem, "ascending");
		return;
	}
	/**
	 * Returns true, meaning the caller must add no sort of its own, whenever the first child is a
	 * bound model identifier of a MoserQueryItem whose facet the modeller set explicitly, even if
	 * no facet sort item ends up matching; otherwise it returns false without side effects.
	 */
	private boolean createSortItemBasedOnFacetInfo(RQPQuery rootQuery, V5DataItem v5DataItem,  
			V5ValueSet valueSet, String rqpDataItemName,
			PlanningEnvironment environment, String refDataItem)
	{
		//check if V5DataItem expression match the sort item metadata
		IXQEQueryNode expression = v5DataItem.getChild(0);
		if(expression != null && expression.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
		{
			IMetadata exprMd = ((V5BoundModelIdentifier)expression).getMetadata();
			if(!(exprMd instanceof MoserQueryItem))
				return false;
			MoserQueryItem qi = (MoserQueryItem)exprMd;
			IFacet facet = qi.getFacet();
			if(facet == null )
				return false;
			if(!facet.isExplicitlySetByModeler())
				return false;
			//get Multimodel Mode getNullable property
			boolean nullable = qi.isNullable();
			ISortItem[] sortItems = facet.getSortItems();
			// An existing V5 sort item for this RQP item name overrides the facet's direction, and
			// the facet's null placement is written onto it.
			IXQEQueryNode v5SortItem = getMatchingSortItem(valueSet, rqpDataItemName);
			for(ISortItem si : sortItems)
			{
				MoserSortItem sortItem = (MoserSortItem)si;
				String ref = sortItem.getRefObject();
				
				// Without a matching V5 sort item, the direction is the facet's sort when it has
				// one and "ascending" otherwise.
				String sortDirection = "ascending";
				if (v5SortItem == null) //When no sort is specified
				{
					if (sortItem.getSort() != null)
						sortDirection = sortItem.getSort().toString();
				}
				else
				{
					sortDirection = v5SortItem.getPropertyValue("sortOrder").toString();
				}
				
				ISortItem.NullPlacementType nullPlace = sortItem.getNullPlacement();
				if (v5SortItem != null) 
				{
					// On the V5 sort item, a facet with no null placement is recorded as "last".
					if (nullPlace == null || nullPlace == ISortItem.NullPlacementType.NULL_LAST)
					{
						v5SortItem.setPropertyValue("nullPlace", "last");
					}
					else if (nullPlace == ISortItem.NullPlacementType.NULL_FIRST)
					{
						v5SortItem.setPropertyValue("nullPlace", "first");
					}
				}
				//if the Sortitem is the same as QI, 
				if(ref != null)
				{
					// Only the last dot-separated part of the reference is compared with the query
					// item's name; for example "X.Y.Z" is compared as "Z", and a reference with no
					// dot is compared whole.
					String[] parts = ref.split("\\.");
					String refName = ref;
					if(parts.length > 1)
						refName = parts[parts.length-1];
					if(refName.equals(exprMd.getName()))
					{
						//create sortitem using rqpDataItemName
						RQPSortItem rqpSortItem = createSortItem(rootQuery, valueSet, rqpDataItemName, environment, refDataItem, sortDirection);
						// createSortItem returns null when a sort for this name already exists;
						// setSortOrder is then skipped and setNullsPlacement does nothing.
						if (rqpSortItem != null)
							rqpSortItem.setSortOrder(sortDirection);

						// Add the attribute "nulls" only 
						// if the detail expression of the sortItem is of a nullable column.
						if (!nullable)
						{
							nullPlace = null;
						}
						setNullsPlacement(rqpSortItem, nullPlace);
					}
					else
					{
						// A facet sort item naming another item is bound to a new model
						// identifier; unresolved references are bound relative to the query item's
						// query subject.
						V5BoundModelIdentifier mi = bindSortReference (environment, ref, qi.getQuerySubject(), sortItem.isResolvedReference());
						
						if (mi != null)
						{
							if (mi.getMetadata() instanceof MoserQueryItem)
							{
								nullable = ((MoserQueryItem) mi.getMetadata()).isNullable();
								if (!nullable)
								{
									nullPlace = null;
								}
							}
							
							// When the root query already has an RQP item with the same
							// expression, the sort is placed on it; otherwise the sort is
							// expressed on the V5 side, either as a new V5 sort item or by
							// retargeting the existing one.
							RQPDataItem refDi = rootQuery.getRQPDataItemWithSameExpression(mi);
							
							if (refDi != null)
							{
								RQPSortItem rqpSortItem = createSortItem(rootQuery, valueSet, refDi.getName(), environment, refDataItem, sortDirection);
								setNullsPlacement(rqpSortItem, nullPlace);
							}
							else 
							{
								if (v5SortItem == null)
									createGroupSortItem(rootQuery, valueSet, environment, mi, refName, sortDirection, nullPlace);
								else
									adjustGroupSortItem(rootQuery, environment, mi, refName, sortDirection, nullPlace, v5SortItem);
							}
						}
					}
				}

			}
			//facet sort items have been handled
			return true;
		}
		else
			return false;
		
	}
	/**
	 * Searches every SORTITEM descendant of the value set, not only direct children, and returns
	 * the first whose refDataItem equals the name, or null when none does.
	 */
	private IXQEQueryNode getMatchingSortItem(V5ValueSet valueSet, String rqpDataItemName)
	{
		List<IXQEQueryNode> v5SortItems = valueSet.getDescendantsOfTypeOrdered(V5NodeTypeEnum.SORTITEM, false);
		if(v5SortItems.isEmpty())
			return null;
		else
		{
			for(IXQEQueryNode sortItem : v5SortItems)
			{
				String refDataItem = (String) sortItem.getPropertyValue("refDataItem");
				if(refDataItem  != null && refDataItem.equals(rqpDataItemName))
					return sortItem;
			}
		}
		return null;
	}

	private void setNullsPlacement(RQPSortItem rqpSortItem, ISortItem.NullPlacementType nullPlace)
	{
		// A null sort item (from a duplicate) or a null placement (from a non-nullable column)
		// leaves the sort item unchanged.
		if (rqpSortItem == null || nullPlace == null )
			return;
		if (nullPlace == ISortItem.NullPlacementType.NULL_LAST)
		{
			rqpSortItem.setPropertyValue("nullOrdering", SQLSortKey.NullOrdering.NULLS_LAST);
		} 
		else if (nullPlace == ISortItem.NullPlacementType.NULL_FIRST) 
		{
			rqpSortItem.setPropertyValue("nullOrdering", SQLSortKey.NullOrdering.NULLS_FIRST);
		}
		
	}
	/**
	 * Reuses the V5 data item whose expression matches mi, or else creates one named refName whose
	 * expression and detail context are mi, then appends a new V5 sort item under the value set
	 * that points at it.
	 */
	private void createGroupSortItem(RQPQuery rootQuery,  
			V5ValueSet valueSet, 
			PlanningEnvironment environment,
			V5BoundModelIdentifier mi,
			String refName, String sortDirection, ISortItem.NullPlacementType nullPlace)
	{
		V5Query query = rootQuery.getRefV5Query();
		V5Selection selection = query.getV5Selection();
		V5DataItem newDataItem = null;
		//see if this group Sort Item also appears in regular dataItem
		newDataItem = selection.getDataItemByExpression(mi);
		//if this item does not exist create new one
		if(newDataItem  == null)
		{
			XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

			newDataItem = (V5DataItem) environment.getNodeFactory().createNode(V5NodeTypeEnum.DATAITEM);
			selection.addChild(newDataItem);
			newDataItem.setPropertyValue("name", refName);
			newDataItem.addChild(mi);
			// The configuration flag defaults to true, so a new facet sort data item aggregates
			// with "minimum" unless the flag is explicitly disabled; its rollup aggregate is
			// always "none".
			if(config.getBooleanProperty("queryPlanning.generateMinOnFacetSortItem[@enabled]", true))
				newDataItem.setAggregateProperty("minimum");
			else
				newDataItem.setAggregateProperty("none");
			newDataItem.setRollupAggregateProperty("none");
			newDataItem.setDetailContext(mi);
			AggregateExpressionBuilder b = new AggregateExpressionBuilder(environment);
			newDataItem.setAggregateExpression(b.generateAggregateExpression("none", mi));
		}
		V5SortItem sortItem = (V5SortItem)environment.getNodeFactory().createNode(V5NodeTypeEnum.SORTITEM);
		valueSet.addChild(sortItem);
		String dataItemName = (String)newDataItem.getPropertyValue("name");
		sortItem.setPropertyValue("refDataItem", dataItemName);
		sortItem.setStringPropertyValue("sortOrder", sortDirection);
		// With no null placement, the V5 sort item gets no "nullPlace" property at all.
		if (nullPlace == ISortItem.NullPlacementType.NULL_LAST)
		{
			sortItem.setPropertyValue("nullPlace", "last");
		} 
		else if (nullPlace == ISortItem.NullPlacementType.NULL_FIRST) 
		{
			sortItem.setPropertyValue("nullPlace", "first");
		}
		
	}
	/**
	 * Uses the same find-or-create logic for the data item as createGroupSortItem, but rewrites
	 * the existing V5 sort item's reference, order and null placement instead of adding a new one.
	 */
	private void adjustGroupSortItem(RQPQuery rootQuery,  
			PlanningEnvironment environment,
			V5BoundModelIdentifier mi,
			String refName, String sortDirection, ISortItem.NullPlacementType nullPlace,
			IXQEQueryNode v5SortItem)
	{
		V5Query query = rootQuery.getRefV5Query();
		V5Selection selection = query.getV5Selection();
		V5DataItem newDataItem = null;
		//see if this group Sort Item also appears in regular dataItem
		newDataItem = selection.getDataItemByExpression(mi);
		//if this item does not exist create new one
		if(newDataItem  == null)
		{
			XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			newDataItem = (V5DataItem) environment.getNodeFactory().createNode(V5NodeTypeEnum.DATAITEM);
			selection.addChild(newDataItem);
			newDataItem.setPropertyValue("name", refName);
			newDataItem.addChild(mi);
			if(config.getBooleanProperty("queryPlanning.generateMinOnFacetSortItem[@enabled]", true))
				newDataItem.setAggregateProperty("minimum");
			else
				newDataItem.setAggregateProperty("none");
			newDataItem.setRollupAggregateProperty("none");
			newDataItem.setDetailContext(mi);
			AggregateExpressionBuilder b = new AggregateExpressionBuilder(environment);
			newDataItem.setAggregateExpression(b.generateAggregateExpression("none", mi));
		}
		String dataItemName = (String)newDataItem.getPropertyValue("name");
		v5SortItem.setPropertyValue("refDataItem", dataItemName);
		v5SortItem.setPropertyValue("sortOrder", sortDirection);
		if (nullPlace == ISortItem.NullPlacementType.NULL_LAST)
		{
			v5SortItem.setPropertyValue("nullPlace", "last");
		} 
		else if (nullPlace == ISortItem.NullPlacementType.NULL_FIRST) 
		{
			v5SortItem.setPropertyValue("nullPlace", "first");
		}
	}
	
	private V5BoundModelIdentifier bindSortReference(PlanningEnvironment environment, String ref, IQuerySubject qs, boolean isResolved)
	{
		IMetadata sortMetadata = null;
	    if(!isResolved)
	    {
	    	try {
				// The query-subject symbol table is popped in finally, so the environment's symbol
				// stack stays balanced even if binding throws.
				environment.pushSymbolTable(new SymbolTableForQS(qs, null, true));
		    	sortMetadata = environment.bindMetadataReference(ref);
			}
	    	finally
	    	{
	    		environment.popSymbolTable();
	    	}
    	}
	    else
	    {
	    	// References already marked resolved bind directly on the metadata connection, with no
	    	// query-subject scope.
	    	sortMetadata = environment.getMetadataConnection().bindMetadataReference(ref);
	    }
	    // A reference that binds to nothing yields null, and the caller then skips that facet sort
	    // item.
	    if(sortMetadata == null)
	    	return null;
	    V5BoundModelIdentifier mi = (V5BoundModelIdentifier) environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
	    mi.setMetadata(sortMetadata);
	    mi.setIsUnwound();
	    mi.setIdentifier(sortMetadata.getUniqueID());

	    return mi;
	}
	/**
	 * Returns the new sort item, or null when existSortItem finds one already; a non-null
	 * refDataItem marks it as a level key.
	 */
	private RQPSortItem createSortItem(RQPQuery rootQuery,  
			V5ValueSet valueSet, String rqpDataItemName, PlanningEnvironment environment, String refDataItem,
			String sortDirection)
	{
		if (!existSortItem(valueSet, rqpDataItemName, rootQuery))
		{
			RQPSortItem rqpSortItem = RQPSortItem.create(environment, rqpDataItemName, sortDirection);
			rqpSortItem.setValueSetNameProperty(valueSet.getNameProperty());
			if (refDataItem != null)
			{
				rqpSortItem.setPropertyValue("levelKey", true);
			}
			rootQuery.addToSortList(environment, rqpSortItem);
			return rqpSortItem;
		}
		return null;
	}

	//check if there exists a V5SortItem or RQPSortItem for DI in any level
	private boolean existSortItem(V5ValueSet valueSet, String rqpDataItemName, RQPQuery rootQuery)
	{
		//for refDataItem/autoSummary case: check this node's sortList for V5SortItem
		IXQEQueryNode[] sortItems = valueSet.getChildrenOfType(V5NodeTypeEnum.SORTITEM);
		for (IXQEQueryNode sort : sortItems)
		{
			if (((V5SortItem)sort).getRefDataItem().equals(rqpDataItemName))
			{
				return true;
			}
		}
		RQPSortList rqpSortList = (RQPSortList) rootQuery.getFirstChildByType(RQPNodeTypeEnum.RQPSORTLIST);
		if (rqpSortList == null)
		{
			return false;
		}
		for (IXQEQueryNode sort : rqpSortList.getChildren())
		{
			// Each RQP sort list entry's first child is cast to a self reference, and its
			// projection name is compared with the candidate name.
			RQPDataItemSelfRef rqpDataItemSelfRef = (RQPDataItemSelfRef) (sort).getChild(0);
			if (rqpDataItemSelfRef.getRefProjection().getName().equals(rqpDataItemName))
			{
				return true;
			}
		}
		return false;
	}
	//starts from V5GroupBody childeren can be DI or dataItemRef
	//we want to create a DI instance in RQPQuery (could be root query) for each one of them
	private void processGroupBody(IXQEQueryNode gb, PlanningEnvironment environment, boolean isLastValueSet)
	{
		V5ValueSet v5ValueSet = ((V5ValueSet)gb.getParent());
		RQPQuery rootQuery = null;
		 // Items are always created in the root RQP query above the value set, even when the value
		 // set sits in a nested RQP query.
		 rootQuery = RQPQuery.getRQPQuery(v5ValueSet).getRootRQPQuery();
		V5Selection v5Selection = null;
		V5ValueSet nestedValueSet = null;
		IXQEQueryNode projs = null;
		if(!bJoinGraph){
		    v5Selection = rootQuery.getRefV5Query().getV5Selection();
			nestedValueSet = RQPUtilities.getNestedValueSet(rootQuery, v5ValueSet);
		}
		else{
			// In join-graph mode each group body adds its own new projection list to the root
			// query.
			projs = environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPPROJECTIONLIST);
		    rootQuery.addChild(projs);
		}
		for (int i = 0; i < gb.getNumberChildren(); i++)
		{
			// Every group body child is cast to V5DataItemRef; any other child type would fail
			// here.
			V5DataItemRef v5DataItemRef = (V5DataItemRef)gb.getChild(i);
			V5DataItem v5DataItem = null;
			if(!bJoinGraph)
			    v5DataItem = v5Selection.getDataItemByRefName(v5DataItemRef.getDataItemRefProperty());
			else
			     v5DataItem = (V5DataItem)v5DataItemRef.getPropertyValue("refDI");
			RQPDataItem rqpDataItemInRQ = null;
			
			if(bJoinGraph)
			{
				rqpDataItemInRQ = (RQPDataItem)environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPDATAITEM);
				rqpDataItemInRQ.setName(v5DataItem.getNameProperty());
				// Join-graph items take the "detailContext" property node itself as their child,
				// not a copy.
				IXQEQueryNode detailExpr = (IXQEQueryNode)v5DataItem.getPropertyValue("detailContext");
				rqpDataItemInRQ.addChild(detailExpr);
				projs.addChild(rqpDataItemInRQ);
			}
			//we don't collapse everything into the last V5Valueset, but only collapse the groupItems
			else
			{
				// Under auto-summary in the last value set, grouping items get a copied grouping
				// expression, while others reference a copy of the data item ref and keep any
				// "lookup" flag. In non-last value sets, items reference a copy of the ref and are
				// tied to the nested value set.
				if (rootQuery.isAutoSummaryTRUE())
				{
					if (isLastValueSet)
					{
						// check groupingColumn
						if (v5DataItem.isGroupingItem())
						{
							rqpDataItemInRQ = createGroupingItemInRootQuery(environment, rootQuery, v5DataItem.getNameProperty(), v5DataItem);
						}
						else
						{
							rqpDataItemInRQ = rootQuery.createRQPDataItem(environment, v5DataItem.getNameProperty());
							rqpDataItemInRQ.addChild(environment.getNodeFactory().deepCopyNode(v5DataItemRef));

							Boolean b = (Boolean)v5DataItem.getPropertyValue("lookup");
							if (b != null)
								rqpDataItemInRQ.setPropertyValue("lookup", b);
						}
						rqpDataItemInRQ.setBelongsToLastValueSet(true);
					}
					else
					{
						rqpDataItemInRQ = rootQuery.createRQPDataItem(environment, v5DataItem.getNameProperty());
						rqpDataItemInRQ.addChild(environment.getNodeFactory().deepCopyNode(v5DataItemRef));
						rqpDataItemInRQ.setNestedValueSet(nestedValueSet);
					}
				}
				else
				{
					// Without auto-summary, the last value set uses the detail context directly
					// and other value sets use a copy of the ref; moduleLocation is carried over
					// in both cases.
					rqpDataItemInRQ = rootQuery.createRQPDataItem(environment, v5DataItem.getNameProperty());

					Object loc = v5DataItem.getPropertyValue("moduleLocation");
					if (loc != null)
					{
						rqpDataItemInRQ.setPropertyValue("moduleLocation", loc);
					}

					IXQEQueryNode detailExpr = v5DataItem.getDetailContext(environment);
					if (isLastValueSet)
					{
						rqpDataItemInRQ.addChild(detailExpr);
						rqpDataItemInRQ.setBelongsToLastValueSet(true);
					}
					else
					{
						rqpDataItemInRQ.addChild(environment.getNodeFactory().deepCopyNode(v5DataItemRef));
						rqpDataItemInRQ.setNestedValueSet(nestedValueSet);
					}
				}
				
				rqpDataItemInRQ.setValueSet(v5ValueSet);
				//if v5 grouping DI present; persist it on RQPDataItem
				@SuppressWarnings("unchecked") List<V5DataItem> groupingItems = (List<V5DataItem>) v5DataItem.getPropertyValue("rollupGroupingItems");
				if (groupingItems != null)
				{
					rqpDataItemInRQ.setPropertyValue("rollupGroupingItems", groupingItems);
				}
				
				// Rollup expressions with a rollup aggregate that is null, "automatic" or "none"
				// are flagged for automatic rollup.
				if (v5DataItem.getPropIsRollupExpression()) {
					String rollupAggregate = v5DataItem.getRollupAggregateProperty();
					if (rollupAggregate == null ||
					rollupAggregate.equals("automatic") ||
					rollupAggregate.equals("none")) {
						rqpDataItemInRQ.setAutomaticRollup(true);
					}
				}
				
				rqpDataItemInRQ.setPropIsRollupExpression(  v5DataItem.getPropIsRollupExpression());
				
				if(v5DataItem.getCastDataType() != null){
					IDataType dataType = v5DataItem.getCastDataType();
					rqpDataItemInRQ.setCastDataType(dataType);
				}
				addFormat(v5DataItemRef, v5DataItem, rqpDataItemInRQ); 
				//currency belongs on the RSAPI item not the RQP item
				String aggr = v5DataItem.getAggregateProperty();
				// Count and countDistinct items get no currency code; a null aggregate still gets
				// one, because equals is called on the literals.
				if (!"count".equals(aggr) && !"countDistinct".equals(aggr))
					addCurrency(v5DataItemRef, v5DataItem, environment);
								
				// Each body item is sorted and then registered as a column of the rowset named by
				// the value set.
				processSort(rootQuery, v5DataItem, v5ValueSet, rqpDataItemInRQ, environment);
				rootQuery.registerRowsetNameAndColumnName(environment, v5ValueSet.getNameProperty(), v5DataItem.getNameProperty());
			}
		}
	}
	// add currency to RSAPIDataItem
	private void addCurrency(IXQEQueryNode v5DataItemRef, V5DataItem v5DataItem, PlanningEnvironment environment)
	{
		// The currency goes on the RSAPI item attached to the data item ref, not on the RQP item,
		// and nothing is written when the ref has no RSAPI item.
		String currency = getCurrency(v5DataItem.getDetailExpression(), environment);
		if (currency != null)
		{
			RSAPIDataItem rsapiDataItem = (RSAPIDataItem)v5DataItemRef.getPropertyValue("RSAPIRefDataItem");
			if(rsapiDataItem != null)
				rsapiDataItem.setCurrencyCode(currency);
		}
	}
	
	/**
	 * Follows the expression recursively: aggregate, moving and running functions of the listed
	 * subtypes pass through to their first argument; for example, a total over a bound query item
	 * yields that query item's currency. Any other subtype or node type yields null.
	 */
	private String getCurrency(IXQEQueryNode expression, PlanningEnvironment env)
	{
		String currency = null;
		switch (expression.getType())
		{
		case V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER :
		{
			V5BoundModelIdentifier newNode = (V5BoundModelIdentifier) env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);		
			MetadataConnection mc = env.getMetadataConnection();
			String identifier = ((V5MultiPartIdentifier)expression).getIdentifier();
			newNode.setMetadata(mc.bindMetadataReference(identifier));
			newNode.setIdentifier(identifier);
			currency = getCurrencyProperty(newNode);
			// The temporary identifier exists only to read the bound metadata's currency and is
			// detached before the method returns.
			newNode.detach();
			break;
		}
		case V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN :
		case V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN :
		{
			switch (((V5AggregateFunction)expression).getSubType())
			{
			case V5AggregateFunctionSubtype.SUBTYPE_AVERAGE :
			case V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM :
			case V5AggregateFunctionSubtype.SUBTYPE_MINIMUM :
			case V5AggregateFunctionSubtype.SUBTYPE_TOTAL :
			case V5AggregateFunctionSubtype.SUBTYPE_MOVING_AVERAGE :
			case V5AggregateFunctionSubtype.SUBTYPE_MOVING_TOTAL :
			case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_AVERAGE :
			case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_DIFFERENCE :
			case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_MAX :
			case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_MIN :
			case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_TOTAL :
				currency = getCurrency(expression.getChild(0),env);
				break;
			}
			break;
		}
		case V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE :
		{
			V5BoundDataItemReference diRef = (V5BoundDataItemReference) expression;
			// A data item reference uses its target's own "currency" property first and only falls
			// back to recursing into the target's detail expression when that is null.
			currency = (String) diRef.getRefDataItem().getPropertyValue("currency");
			if (currency == null)
				currency = getCurrency(diRef.getRefDataItem().getDetailExpression(), env);
			break;
		}
		case V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER :
		{
			currency = getCurrencyProperty((V5BoundModelIdentifier)expression);
			break;
		}
		default:
			break;
		}

		return currency;
	}
	
	private String getCurrencyProperty(V5BoundModelIdentifier v5Id){
		String currency = null;
		// Only query items and calculations carry a currency; any other bound metadata yields
		// null.
		if (v5Id.isQueryItem())
		{
			currency = ((IQueryItem)v5Id.getMetadata()).getCurrency();
		}
		else if (v5Id.isCalculation())
		{
			currency = ((ICalculation)v5Id.getMetadata()).getCurrency();
		}
		return currency;
	}
	//If there is no custom format propertieson the V5DataItem copy the format info off of the DataItemRef
	//If there are custom format information on the DataItem then we still need the information about the currency from the dataitemRef
	//as it is not calculated in the custom format case.
	private void addFormat(IXQEQueryNode v5DataItemRef, V5DataItem v5DataItem, RQPDataItem rqpDataItemInRQ)
	{
		String format = (String)v5DataItem.getPropertyValue("customFormat");
		if (format == null)
		{
			// Without a custom format, the RSAPI item reference is copied as is, null included;
			// with one, the format is applied only when an RSAPI item exists.
			rqpDataItemInRQ.setPropertyValue("RSAPIRefDataItem", v5DataItemRef.getPropertyValue("RSAPIRefDataItem"));
		}
		else
		{
			RSAPIDataItem rsapiDataItem = (RSAPIDataItem)v5DataItemRef.getPropertyValue("RSAPIRefDataItem");
			if(rsapiDataItem != null)
				RQPUtilities.setFormatOfRSAPIDataItem(format, rsapiDataItem, rqpDataItemInRQ);
		} 
	}
	//starts from V5GroupHeader/V5Footer childeren DI
	//we want to create a DI instance in RQPQuery (could be root query) for each one of them
	private void processGroupHeaderFooter(IXQEQueryNode gf, PlanningEnvironment environment)
	{
		RQPQuery rootQuery = RQPQuery.getRQPQuery(gf);
		// Header and footer items go into the parent of the header's own RQP query, unlike body
		// items, which go into the root query.
		rootQuery = rootQuery.getParentRQPQuery();
		IXQEQueryNode v5ValueSet = gf.getParent();
		processGroupHeaderFooterChildren(environment, rootQuery, gf, (V5ValueSet) v5ValueSet);
	}
	
	/**
	 * Collects the grouping data items of the value sets under the same edge, in order, up to and
	 * including v5ValueSet, or excluding it for footers. For value sets A (ref "Year"), B (no ref)
	 * and C (ref "Month"), a header at C gives [Year, Month] and a footer at C gives [Year].
	 */
	public static List<V5DataItem> getGroupingItems(IXQEQueryNode v5ValueSet, RQPQuery rootQuery, boolean isForFooter) 
	{
		V5Edge v5Edge = (V5Edge) v5ValueSet.getAncestorOfType(V5NodeTypeEnum.EDGE);
		List<IXQEQueryNode> ancestorValueSets = v5Edge.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);
		HashSet<V5DataItem> groupingColumns = new LinkedHashSet<V5DataItem>();
		V5Selection v5Selection = rootQuery.getRootRQPQuery().getRefV5Query().getV5Selection();

		for (IXQEQueryNode vs : ancestorValueSets) {
			//footer uses ancestorValuesets upto and not including the valueset within which footer is present
			if (isForFooter && vs == v5ValueSet) {
				break;
			}
			V5ValueSet v5VSet = (V5ValueSet) vs;	
			String refDataItem = v5VSet.getRefDataItemProperty();
			// Value sets with a null or empty refDataItem contribute nothing, and the loop stops
			// at v5ValueSet only when it has a ref, so without one the loop carries on past it.
			if (refDataItem != null && !refDataItem.equals("")) {
				groupingColumns.add(v5Selection.getDataItemByRefName(refDataItem));
				if (vs == v5ValueSet) {
					break;
				}
			} 
		}
		// The LinkedHashSet drops duplicate data items while keeping first-seen order; the result
		// is an empty list, never null.
		if (groupingColumns.size() > 0) {
			return new ArrayList<V5DataItem>(groupingColumns);
		}
		return new ArrayList<V5DataItem>();
	}

	//arg is the group header/footer objs
	private void processGroupHeaderFooterChildren (PlanningEnvironment environment, RQPQuery rootQuery, IXQEQueryNode v5GroupHeaderFooter, 
			V5ValueSet v5ValueSet)
	{
		String groupHeaderFooterName  = null;
		boolean isHeaderItem = false;
		V5Selection v5Selection = rootQuery.getRefV5Query().getV5Selection();
		if(v5GroupHeaderFooter instanceof V5GroupHeader)
		{
			groupHeaderFooterName = (String)v5GroupHeaderFooter.getPropertyValue("name");
			isHeaderItem = true;
		}
		else if(v5GroupHeaderFooter instanceof V5GroupFooter)
		{
			groupHeaderFooterName = (String)v5GroupHeaderFooter.getPropertyValue("name");
			isHeaderItem = false;
		}
		// Each child is cast to V5DataItemRef and becomes an RQP item holding a deep copy of that
		// child, marked as a header or footer item; the footer level is set to the value set for
		// headers as well.
		for(int i = 0; i < v5GroupHeaderFooter.getNumberChildren(); i++)
		{
			V5DataItemRef v5DataItemRef = (V5DataItemRef)v5GroupHeaderFooter.getChild(i);
			V5DataItem v5DataItem = v5Selection.getDataItemByRefName(v5DataItemRef.getDataItemRefProperty());
			RQPDataItem rqpDataItemInRQ = rootQuery.createRQPDataItem(environment, v5DataItem.getNameProperty());
			IXQEQueryNode itemExpr = environment.getNodeFactory().deepCopyNode(v5GroupHeaderFooter.getChild(i));
			rqpDataItemInRQ.addChild(itemExpr);
			rqpDataItemInRQ.setFooterLevel(v5ValueSet);
			if(isHeaderItem)
			rqpDataItemInRQ.setIsHeaderItem(true);
			else
			rqpDataItemInRQ.setIsFooterItem(true);
			
			addFormat(v5DataItemRef, v5DataItem, rqpDataItemInRQ);

			// The column is registered under the header or footer node's "name", which stays null
			// when the node is neither a V5GroupHeader nor a V5GroupFooter.
			rootQuery.registerRowsetNameAndColumnName(environment, groupHeaderFooterName, v5DataItem.getNameProperty());
		}		
	}
	/**
	 * One-way switch: nothing in this class resets bJoinGraph to false.
	 */
	public void setUsedByJoinGraph(){
		bJoinGraph = true;
	}
}
