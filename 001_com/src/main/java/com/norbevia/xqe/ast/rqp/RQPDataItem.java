/*
 * A named projection node whose child 0 is its expression; nearly all other state lives in node
 * properties keyed by the constants below. Flags are read in two ways. isFooterItem, isHeaderItem,
 * isBridgeKey, belongsToLastValueSet, isValueSetRefDataItem, isCaseRowNumberExpr,
 * isNonProjectedSortItem and isAscending test only whether a value is stored. isGroupingItem,
 * hasExplicitSort, getPropIsRollupExpression, getAutomaticRollup and the distinct/do-not-remove
 * getters read the stored value. Moving an item between queries also rewrites the query name on
 * RQPDataItemRef nodes. copyPropertiesFrom carries flags, value sets and bridge data over from
 * another item.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5SummaryFunction;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DetectNoOpAggregates;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ProcessDataItemRefInValueSet;

import java.util.ArrayList;
import java.util.List;

public class RQPDataItem extends RQPNode {

	public final static String PROP_OBJECT_QUERYITEM = "queryItem";
	public final static String PROP_REF_SUMMARYFILTER = "RefSummaryFilter";	
	public final static String PROP_BOOL_GROUPINGITEM = "groupingItem";
	public final static String PROP_BOOL_ISHEADERITEM = "isHeaderItem";
	public final static String PROP_AUTOMATIC_ROLLUP = "automaticRollup";
	public final static String PROP_BOOL_ISFOOTERITEM = "isFooterItem";
	public final static String PROP_BOOL_ISBRIDGEKEY = "isBridgeKey";
	public final static String PROP_STRING_BRIDGESTREAM = "bridgeStream";
	public final static String PROP_VALUESET = "valueSet";
	public final static String PROP_NESTED_VALUESET = "nestedValueSet";
	public final static String PROP_BOOL_VALUESET_REFDATAITEM = "valueSetRefDataItem";
	public final static String PROP_BOOL_FORMAT_RESOLVED = "formatResolved";
	public final static String PROP_AGGREGATE_ONLY_ON_FIRST_ROW = "aggregateOnlyOnFirstRow";
	public final static String PROP_AGGR_ONSHAREDDIM = "aggrOnSharedDim";
	public final static String PROP_ORIGINAL_V5NAME = "originalV5Name";
	public final static String PROP_BOOL_BELONG_TO_LASTVALUESET = "belongsToLastValueSet";
	public final static String PROP_BOOL_IS_DESCENDING = "isDescending";
	public final static String PROP_BOOL_EXPLICIT_SORT = "explicitSort";
	public final static String PROP_SAME_EXPS = "sameExps";
	private final static String PROP_IS_CASE_ROWNUMBER_EXPR = "isCaseRowNumberExpr";
    private final static String PROP_IS_CASE_ROWNUMBER_EXPR_FORDISTINCT = "isCaseRowNumberExprForDistinct";
	private final static String PROP_BOOL_IS_NON_PROJECTED_SORTITEM = "isNonProjectedSortItem";
	private final static String PROP_BOOL_IS_NULLABLE = "isNullable";
	public static final String PROP_BOOL_DO_NOT_REMOVE = "doNotRemoveProjection";
	
	RQPDataItem() {
		
	}
	
	public int getType() {
		return RQPNodeTypeEnum.RQPDATAITEM;
	}

	public boolean isGroupingItem() {
		// Needs the flag to be both present and true, so setGroupingItem(false) reads false here,
		// unlike most flags in this class. The presence check runs first, so an unset (null) value
		// is never unboxed.
		return isBooleanPropertySet(PROP_BOOL_GROUPINGITEM) && getBooleanPropertyValue(PROP_BOOL_GROUPINGITEM);
	}

	public void setGroupingItem(boolean b) {
		setPropertyValue(PROP_BOOL_GROUPINGITEM, b);
	}
	
	public boolean belongsToLastValueSet() {
		// Presence only: after setBelongsToLastValueSet(false) this still returns true.
		return isBooleanPropertySet(PROP_BOOL_BELONG_TO_LASTVALUESET);
	}
	
	/**
	 * True whenever any Boolean is stored under the key, whether it is true or false; only an
	 * absent value gives false.
	 */
	private boolean isBooleanPropertySet(String propName) {
        Boolean b = getBooleanPropertyValue(propName);
        // this means it has not been set
        if (b == null) {
            return false;
        }
		return true;
	}

	public void setBelongsToLastValueSet(boolean b) {
		setPropertyValue(PROP_BOOL_BELONG_TO_LASTVALUESET, b);
	}
	
	public boolean isAscending() {
		// Ascending unless setDescending has been called; nothing in this class removes the
		// descending property again.
		return !isBooleanPropertySet(PROP_BOOL_IS_DESCENDING);
	}
	
	public void setDescending() {
		setPropertyValue(PROP_BOOL_IS_DESCENDING, Boolean.TRUE);
	}
	
	public void setExplicitSort() {
		setPropertyValue(PROP_BOOL_EXPLICIT_SORT, Boolean.TRUE);
	}
	
	public boolean hasExplicitSort() {
        // An unset value reads as false; otherwise the stored value is returned.
        Object obj = getBooleanPropertyValue(PROP_BOOL_EXPLICIT_SORT);
        if (obj == null) {
            return false;
        }
        return ((Boolean)obj).booleanValue();
	}
	
	public boolean isFooterHeaderItem() {
		return isFooterItem() || isHeaderItem();
	}
	
	public boolean isFooterItem() {
		return isBooleanPropertySet(PROP_BOOL_ISFOOTERITEM);
	}
	
	public boolean isHeaderItem() {
		return isBooleanPropertySet(PROP_BOOL_ISHEADERITEM);
	}
	
	public boolean isBridgeKey() {
		return isBooleanPropertySet(PROP_BOOL_ISBRIDGEKEY);
	}
	
	public String getBridgeStream() {
		return (String)getPropertyValue(PROP_STRING_BRIDGESTREAM);
	}

	
	public V5ValueSet getFooterLevel() {
		// Reads the same PROP_VALUESET property as getValueSet, but only for footer or header
		// items; other items get null even when a value set is stored.
		if ( ! isFooterHeaderItem()) return null;
		
		return (V5ValueSet)getPropertyValue(PROP_VALUESET);
	}
	
	public V5ValueSet getValueSet() {
		return (V5ValueSet)getPropertyValue(PROP_VALUESET);
	}
	
	public void setValueSet(V5ValueSet vs) {
		setPropertyValue(PROP_VALUESET, vs);
	}

	public V5ValueSet getNestedValueSet() {
		return (V5ValueSet)getPropertyValue(PROP_NESTED_VALUESET);
	}
	
	public void setNestedValueSet(V5ValueSet vs) {
		setPropertyValue(PROP_NESTED_VALUESET, vs);
	}
	
	public boolean isValueSetRefDataItem() {
		// Presence test, so setValueSetRefDataItem(false) still makes this return true.
		return getPropertyValue(PROP_BOOL_VALUESET_REFDATAITEM) != null;
	}
	
	public void setValueSetRefDataItem(boolean b) {
		setPropertyValue(PROP_BOOL_VALUESET_REFDATAITEM, b);
	}
	
	public void setFooterLevel(V5ValueSet vs) {
		setValueSet(vs);
	}
	
	/**
	 * The footer/header test comes first. A footer item that also has a nested value set therefore
	 * yields its footer level. A non-footer item yields its nested value set, and any other item
	 * yields null.
	 */
	public V5ValueSet getRollupScope() {
		if (isFooterHeaderItem()) {
			return getFooterLevel();
		} else if (isGroupBodyItemOfNonLastValueSet()) {
			return getNestedValueSet();
		}
		
		return null;
	}

	/**
	 * The refQuery argument becomes the item's name; no expression child is added, so callers must
	 * add child 0 themselves.
	 */
	public static RQPDataItem create(PlanningEnvironment planEnv, String refQuery) {
		RQPDataItem dataItem = (RQPDataItem) planEnv.getNodeFactory().createNode(RQPNodeTypeEnum.RQPDATAITEM);
		dataItem.setName(refQuery);
		return dataItem;		
	}

	public static RQPDataItem create(PlanningEnvironment planEnv, String name, V5DataItem v5Item) {
		RQPDataItem dataItem = create(planEnv, name);
		XQENodeFactory xqeNodeFactory = planEnv.getNodeFactory();
		// The V5 item's detail expression, copied through the node factory, becomes child 0 and so
		// the value returned by getExpression. Of the V5 item's properties, only "sort" is carried
		// over.
		dataItem.addChild(xqeNodeFactory.deepCopyNode(v5Item.getDetailExpression()));
		String sortProp = (String) v5Item.getPropertyValue("sort");
		if(sortProp != null) {
			dataItem.setPropertyValue("sort", sortProp);
		}
		return dataItem;
	}

	public IXQEQueryNode getExpression() {
		return this.getChild(0); 
	}
	
	/**
	 * Same node means equal. Against another data item, compareTo's expression is first checked
	 * against this one using comparePropValue; if that fails, the check runs the other way with
	 * property comparison off. Against any other node, this item's expression is compared to that
	 * node directly with properties ignored.
	 */
	public boolean isSameExpression(IXQEQueryNode compareTo, boolean comparePropValue) {
		if (this == compareTo)
			return true;
		if (compareTo.getType() == this.getType()) {
			RQPDataItem compareItem = (RQPDataItem)compareTo;
			if (compareItem.getExpression().isSameExpression(this.getExpression(), comparePropValue)) {
				return true;
			}
			IXQEQueryNode thisAsRef = this.getExpression();
			return thisAsRef.isSameExpression(compareItem.getExpression(), false); 
		} else {
			IXQEQueryNode thisAsRef = this.getExpression();
			return thisAsRef.isSameExpression(compareTo, false);
		}
	}
	
	public void moveToQuery(PlanningEnvironment planEnv, RQPQuery queryToMoveTo) {
		// The source query must be captured before the move, because once the item is moved,
		// getRQPQuery(this) returns the destination query.
		RQPQuery queryToMoveFrom = RQPNode.getRQPQuery(this);
		RQPProjectionList projList = queryToMoveTo.getOrCreateProjectionList(planEnv);
		this.move(projList);
		// Runs after the move, so references are searched under the parent of the destination
		// query rather than the source query.
		updateDataItemRefsToThis(queryToMoveFrom.getName(), queryToMoveTo.getName());
	}
	
	private void updateDataItemRefsToThis(String oldQueryName, String newQueryName) {
		RQPQuery rqpQuery = RQPNode.getRQPQuery(this).getParentRQPQuery();
		IXQEQueryNode refsToUpdate[] = rqpQuery.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
		String thisName = this.getName(); 
		for (int i = 0; i < refsToUpdate.length; i++) {
			RQPDataItemRef itemRef = (RQPDataItemRef) refsToUpdate[i];
			// A reference is retargeted only when both its item name and its old query name match,
			// so same-named items of other queries are left alone.
			if ((thisName.equals(itemRef.getName()) &&
					(oldQueryName.equals(itemRef.getQueryName())) )) {
				itemRef.setQueryName(newQueryName);
			}
		}
	}

	public static String getRQPDataItemNameForAggregateType(int v5SubType) {
		// The V5 aggregate subtype is mapped to a SQL aggregate subtype, and that function's name
		// gets "1" appended. For example, a function name X yields the item name X1.
		StringBuilder newNameBuf = new StringBuilder(SQLAggregate.getAggregateFunctionName((ReplaceV5SummaryFunction.convertV5AggregateFunctionSubTypeToSqlAggregateSubtype(v5SubType, false))));
		newNameBuf.append(1);
		return newNameBuf.toString();
	}
	
	public void copyPropertiesFrom(IXQEQueryNode compareTo) {
		RQPDataItem compareItem = null;
		// The source may be a data item or any node inside one; in the latter case the nearest
		// data item ancestor is used, and with no such ancestor nothing is copied.
		if(compareTo.getType() == RQPNodeTypeEnum.RQPDATAITEM) {
			compareItem = (RQPDataItem)compareTo;
		} else {
			compareItem = (RQPDataItem)compareTo.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
			if(compareItem == null) {
				return;
			}
		}
		
		// Flags are only ever set to true and values only copied when non-null, so flags or values
		// already on this item are never cleared.
		if(compareItem.isGroupingItem()) {
			setGroupingItem(true);
		}
		if(compareItem.isFooterItem()) {
			setIsFooterItem(true);
		}
		if(compareItem.isHeaderItem()) {
			setIsHeaderItem(true);
		}
		V5ValueSet valueSet = compareItem.getValueSet();
		if (valueSet != null) {
			setValueSet(valueSet);
		}
		if (compareItem.belongsToLastValueSet()) {
			setBelongsToLastValueSet(true);
		}
		if(compareItem.isValueSetRefDataItem()) {
			setValueSetRefDataItem(true);
		}
		valueSet = compareItem.getNestedValueSet();
		if (valueSet != null) {
			setNestedValueSet(valueSet);
		}
		// Any stored value for forSummaryFilter is copied as true, not as its original value.
		if(compareItem.getPropertyValue("forSummaryFilter") != null) {
			setPropertyValue("forSummaryFilter", true);
		}
		if (compareItem.isBridgeKey()) {
			setIsBridgeKey(true);
		}
		String bridgeStream = compareItem.getBridgeStream();
		if (compareItem.getBridgeStream() != null) {
			setBridgeStream(bridgeStream);
		}
		Object loc = compareItem.getPropertyValue("moduleLocation");
		if(loc != null) {
			setPropertyValue("moduleLocation", loc);
		}		
	}


	public void updateReferencesWithExpression(PlanningEnvironment planEnv, IXQEQueryNode newExpr) {
		RQPQuery containingRQPQuery = getParentRQPQuery();
		// Every reference found in the query returned by getParentRQPQuery() is replaced, and each
		// gets its own deepCopyNode of newExpr so no node is shared between positions.
		IXQEQueryNode[] refsToThisDataItem = containingRQPQuery.getDataItemRefsTo(this);
		for (IXQEQueryNode ref: refsToThisDataItem) {
			ref.exchange(planEnv.getNodeFactory().deepCopyNode(newExpr));
		}
	}
	
	public boolean hasHigherScopeThanValueSetOfReferenceDataItemInParentQuery() {
		
		RQPQuery containingRQPQuery = RQPNode.getRQPQuery(this);
		RQPQuery parentQuery = containingRQPQuery.getParentRQPQuery();
		IXQEQueryNode[] refsToThisDataItem = parentQuery.getDataItemRefsTo(this);
		// When the parent query reports no references, the answer is false.
		if (refsToThisDataItem == null) {
			return false;
		}
		for (IXQEQueryNode ref: refsToThisDataItem) {
			// References outside a data item, or inside one without a value set, are skipped.
			RQPDataItem containingRQPDataItem = (RQPDataItem)ref.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
			if (containingRQPDataItem != null &&
					containingRQPDataItem.getValueSet() != null) {
				List<V5DataItem> v5GroupingList = ProcessDataItemRefInValueSet.getGroupingItems(containingRQPDataItem.getValueSet(), parentQuery, containingRQPDataItem.isFooterHeaderItem());
				IXQEQueryNode[] parentQueryGroupingItems = DetectNoOpAggregates.convertListV5DataItemToIXQEQueryNodeArray(parentQuery, v5GroupingList);
				IXQEQueryNode[] summaryGroupingItems = containingRQPQuery.getGroupingItems();
				// Both grouping lists empty gives false. An empty summary list with a non-empty
				// parent list gives true, and a non-empty summary list with an empty parent list
				// gives false. Each of these returns at the first qualifying reference.
				if( (summaryGroupingItems == null || summaryGroupingItems.length == 0) &&
					(parentQueryGroupingItems == null || parentQueryGroupingItems.length == 0)) {
					return false;
				}
				else if(summaryGroupingItems == null || summaryGroupingItems.length == 0){
					return true;
				}
				else if(parentQueryGroupingItems == null || parentQueryGroupingItems.length == 0) {
					return false;
				}
				
				// Fewer summary grouping items that form a subset of the parent's means a coarser,
				// higher scope. For example, a summary grouped by one item whose parent value set
				// groups by that item plus one more yields true. Otherwise the loop moves on to
				// the next reference.
				if (summaryGroupingItems.length < parentQueryGroupingItems.length &&
					RQPSummaryQuery.groupingItemsAreSubsetOf(parentQueryGroupingItems, summaryGroupingItems)) {
					return true;
				}
				
				
			}
		}
		return false;
	}
	
	
	public String getOriginalName() {
		String origName = (String) getPropertyValue(PROP_ORIGINAL_V5NAME);
		if (origName != null) {
			return origName;
		}
		// An unset original name is returned as an empty string, never null.
		return "";
	}
	
	public void setOriginalName(String v5DataItemName) {
		setPropertyValue(PROP_ORIGINAL_V5NAME, v5DataItemName);
	}

	/* Function which constructs and returns references to this dataItem */
	public IXQEQueryNode[] getAllReferencesToMe() {
		RQPQuery parentRQPQuery = RQPNode.getRQPQuery(this).getParentRQPQuery();
		List<IXQEQueryNode> refList = new ArrayList<IXQEQueryNode>();
		// Candidates come from the parent query of this item's own query and are kept only when
		// isReferenceTo matches this item; no match gives an empty array.
		IXQEQueryNode[] allRefs = parentRQPQuery.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false, RQPNodeTypeEnum.RQPQUERY);
		for (IXQEQueryNode r : allRefs) {
			if (((RQPDataItemRef) r).isReferenceTo(this)) {
				refList.add(r);
			}
		}
		IXQEQueryNode[] returnArray = new IXQEQueryNode[refList.size()];
		refList.toArray(returnArray);
		return returnArray;
	}
	
	public boolean isGroupBodyItemOfNonLastValueSet() {
		// True exactly when a nested value set is stored, which is also the test getRollupScope
		// uses to fall back to the nested value set.
		if (getNestedValueSet() != null) {
			return true;
		}
		return false;
	}

	public boolean isCaseRowNumberExpr() {
		return isBooleanPropertySet(PROP_IS_CASE_ROWNUMBER_EXPR);
	}

	public void setIsRowNumberExpr() {
		setPropertyValue(PROP_IS_CASE_ROWNUMBER_EXPR, true);
	}
	
	public boolean isNonProjectedSortItem() {
		return isBooleanPropertySet(PROP_BOOL_IS_NON_PROJECTED_SORTITEM);
	}
	
	public void setIsNonProjectedSortItem() {
		setPropertyValue(PROP_BOOL_IS_NON_PROJECTED_SORTITEM, true);
	}
	
	public void moveToQuery(PlanningEnvironment planEnv, RQPSummaryQuery targetQuery) {
		String newSumQueryName = targetQuery.getName();
		//New queryName must be set for all references also
		IXQEQueryNode[] allRefs = this.getAllReferencesToMe();
		for (IXQEQueryNode itemRef: allRefs) {
			((RQPDataItemRef)itemRef).setQueryName(newSumQueryName);
		}
		this.detach();
		// This overload is chosen when the target's static type is RQPSummaryQuery; the item is
		// detached first and then appended to the target's projection list.
		targetQuery.addToProjectionList(planEnv, this);
	}

	public void setIsHeaderItem(boolean b) {
		setPropertyValue(PROP_BOOL_ISHEADERITEM, b);
	}
	
	public void setIsFooterItem(boolean b) {
		setPropertyValue(PROP_BOOL_ISFOOTERITEM, b);
	}

	public void setIsBridgeKey(boolean b) {
		setPropertyValue(PROP_BOOL_ISBRIDGEKEY, b);
	}

	public void setBridgeStream(String b) {
		setPropertyValue(PROP_STRING_BRIDGESTREAM, b);
	}

	public void setPropIsRollupExpression(Boolean b) {
		setPropertyValue("isRollupExpression", b);
	}
	
	public boolean getPropIsRollupExpression() {
        // Unset reads as false; otherwise the stored Boolean is returned.
        Boolean bool = getBooleanPropertyValue("isRollupExpression");
        if (bool == null) {
        	return false;
        }
		return bool;
	}
	
	public void setAutomaticRollup(Boolean b) {
		setPropertyValue(PROP_AUTOMATIC_ROLLUP, b);
	}
	
	public boolean getAutomaticRollup() {
        // Unset reads as false; otherwise the stored Boolean is returned.
        Boolean bool = getBooleanPropertyValue(PROP_AUTOMATIC_ROLLUP);
        if (bool == null) {
        	return false;
        }
		return bool;
	}
	
	public Boolean getIsNullableProperty() {
		// Three states: null means the property was never set, as distinct from an explicit false.
		return (Boolean) getPropertyValue(PROP_BOOL_IS_NULLABLE);
	}
	
	public void setIsNullableProperty(Boolean b) {
		setPropertyValue(PROP_BOOL_IS_NULLABLE, b);
	}
	
	public IDataType getCastDataType() {
		return (IDataType)getPropertyValue("castDataType");
	}

	public void setCastDataType(IDataType dataType) {
		setPropertyValue("castDataType", dataType);				
	}
	
	public String getFormat() {
		String formatString = null;
		// Check that this RQPDI expression tree contains only 1 child
		// If it does and it is a V5QueryNode then get the format
		if (1 == getNumberChildren()) {
			IXQEQueryNode child = getChild(0);
			if (child instanceof V5QueryNode) {
				formatString = ((V5QueryNode)child).getFormat();
			}
		}
		return formatString;
	}
	
	
	/**
	 * Marks this projection so that it is not removed.
	 */
	public void setDoNotRemove() {
		setPropertyValue(PROP_BOOL_DO_NOT_REMOVE, Boolean.TRUE);
	}

	/**
	 * See the comment on the setter method
	 */
	public boolean getDoNotRemove() {
		// Compares against the Boolean.TRUE instance that setDoNotRemove stores; an unset property
		// reads as false.
		return Boolean.TRUE == getPropertyValue(PROP_BOOL_DO_NOT_REMOVE);
	}
	
    /**
     * Marks this item as a row-number CASE expression used for distinct processing,
     * separate from the flag set by setIsRowNumberExpr().
     */
    public void setIsRowNumberForDistinct() {
      setPropertyValue(PROP_IS_CASE_ROWNUMBER_EXPR_FORDISTINCT, Boolean.TRUE);
    }

    /**
     * See the comment on the setter method
     */
    public boolean getIsRowNumberForDistinct() {
        Boolean b = (Boolean)getPropertyValue(PROP_IS_CASE_ROWNUMBER_EXPR_FORDISTINCT);
        // Unset reads as false; otherwise the stored value decides.
        return (b != null && b);
    }

}
