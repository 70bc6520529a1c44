/*
 * Collects, for one parent rowset, the group header, group body and group footer element
 * positions, together with the context values that go with each group. Positions added through the
 * add methods are kept sorted by data item ordinal, in lists that are created on the first add.
 * The header and footer context setters drop context entries that belong to the grouping rowset of
 * the first stored header or footer, so the matching add method must be called before them. Empty
 * context lists are stored as null, and each getter returns the stored list itself.
 */
package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultsets.ContextBase;

import java.util.ArrayList;
import java.util.List;

public class ValueSetReplicas {
	/**
	 * Stays -1 until a caller sets an ordinal; nothing in this class reads it.
	 */
	private int sourceDataItemOrdinal = -1;

	public int getSourceDataItemOrdinal() {
		return sourceDataItemOrdinal;
	}

	public void setSourceDataItemOrdinal(int aSourceDataItemOrdinal) {
		this.sourceDataItemOrdinal = aSourceDataItemOrdinal;
	}

	/**
	 * Starts at -1, the same value that RSAPITabularRow uses for NO_ANCESTOR_ROWSET.
	 */
	private int parentRowsetId = -1;

	public int getParentRowsetId() {
		return parentRowsetId;
	}

	public void setParentRowsetId(int aRowsetId) {
		parentRowsetId = aRowsetId;
	}

	private String parentName = null;

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String aName) {
		parentName = aName;
	}

	List<IValue> groupHeaderContext = null;

	public List<IValue> getGroupHeaderContext() {
		return groupHeaderContext;
	}

	/**
	 * Must follow at least one addGroupHeader, since the grouping rowset id comes from
	 * groupHeaders.get(0). The caller's list is edited in place and then kept, so later changes to
	 * it show through the getter. Each entry is cast to ContextBase, and its rowset to
	 * RSAPIEdgeRowset.
	 */
	public void setGroupHeaderContext(List<IValue> aContext) {
		//remove from context any rowset matching this group header's grouping rowset
	    for (int j=0; j< aContext.size(); j++) {
	        RSAPIEdgeRowset aRowset = (RSAPIEdgeRowset)((ContextBase)aContext.get(j)).getRowset();
	        // Entries with no rowset are always kept.
	        if (aRowset == null) {
	            continue;
	        }
	        if (aRowset.getRowsetId() == groupHeaders.get(0).getEdgeRowset().getGroupingRowset().getRowsetId()) {
	            // Removal shifts the next entry into index j, so step back to check it next.
	            aContext.remove(j);
	            j--;
	        }
	    }
	    // An empty result is stored as null, so callers must test for null rather than for an
	    // empty list.
	    if (aContext.isEmpty()){
	        aContext  = null;
	    }
	    groupHeaderContext = aContext;
  	}

    private List<RSAPIEdgeElementPosition> groupHeaders = null;
    public List<RSAPIEdgeElementPosition> getGroupHeaders() {
        return groupHeaders;
    }
    
    public void addGroupHeader(RSAPIEdgeElementPosition aHeader){
        if (groupHeaders == null) {
            groupHeaders = new ArrayList<RSAPIEdgeElementPosition>();
        }
        addElementPositionToOrderedList(aHeader ,  groupHeaders);
    }

	List<IValue> groupBodyDataItemRefsContext = null;

	public List<IValue> getGroupBodyDataItemRefsContext() {
		return groupBodyDataItemRefsContext;
	}

	/**
	 * Unlike the header and footer setters, this one filters nothing. The list must be non-null
	 * and is kept as given, or as null when it is empty.
	 */
	public void setGroupBodyDataItemRefsContext(List<IValue> aContext){
    	if (aContext.isEmpty()) {
    		aContext = null;
    	}
    	groupBodyDataItemRefsContext = aContext;
    }

    private List<RSAPIEdgeElementPosition> groupBodyDataItemRefs = null;
    public List<RSAPIEdgeElementPosition> getGroupBodyDataItemRefs() {
        return groupBodyDataItemRefs;
    }
    
    public void addGroupBodyDataItemRef(RSAPIEdgeElementPosition aDataItemRef){
        if (groupBodyDataItemRefs == null) {
            groupBodyDataItemRefs = new ArrayList<RSAPIEdgeElementPosition>();
        }
        
        addElementPositionToOrderedList(aDataItemRef, groupBodyDataItemRefs);
    }
    
    //inserts the element position ordered by data item ordinal
    private void addElementPositionToOrderedList(RSAPIEdgeElementPosition elemPos, List<RSAPIEdgeElementPosition> elemPosList){
        
        int dataItemOrdinal = elemPos.getDataItemOrdinal();
        
        int i;
        
        // With ordinals [1, 3, 5], adding another 3 stops at the 5 (index 2) and gives [1, 3, 3,
        // 5], so equal ordinals keep their arrival order. Adding 7 finds no larger ordinal and
        // falls through to the append.
        for (i=0;i<elemPosList.size();i++) {
            RSAPIEdgeElementPosition currGroupBody = elemPosList.get(i);
            if (currGroupBody.getDataItemOrdinal() > dataItemOrdinal) {
                elemPosList.add(i, elemPos);
                // -1 records that the element was already inserted; after a full loop i equals the
                // list size, which is never negative.
                i = -1;
                break;
            }
        }

        if (i > -1) {
            elemPosList.add(elemPos);
        }
    }

	List<IValue> groupFooterContext = null;
	public List<IValue> getGroupFooterContext(){
	    return groupFooterContext;
	}

	/**
	 * Needs groupFooters to be non-empty. Context rowsets with neither a parent nor a nested
	 * rowset are always kept; a matching grouping rowset is removed in place, and the entry shifted
	 * into its index is checked next, as in setGroupHeaderContext.
	 */
	public void setGroupFooterContext(List<IValue> aContext) {
        for (int j=0; j< aContext.size(); j++) {
            RSAPIEdgeRowset aRowset = (RSAPIEdgeRowset)((ContextBase)aContext.get(j)).getRowset();
            if (aRowset == null) {
                continue;
            }
            boolean isAloneGroupRowset =
                    aRowset.getParentRowset() == null &&
                    aRowset.getNestedRowset() == null;
                    if (isAloneGroupRowset) continue;
                    // Only the first footer's grouping rowset is used, so footers added later with
                    // other grouping rowsets do not change what is removed.
                    if (aRowset.getRowsetId() == groupFooters.get(0).getEdgeRowset().getGroupingRowset().getRowsetId()) {
                aContext.remove(j);
                j--;
            }
        }
        if (aContext.isEmpty()){
            aContext  = null;
        }
        groupFooterContext = aContext;
	}

    private List<RSAPIEdgeElementPosition> groupFooters = null;
    public List<RSAPIEdgeElementPosition> getGroupFooters() {
        return groupFooters;
    }

    public void addGroupFooter(RSAPIEdgeElementPosition aFooter){
        if (groupFooters == null) {
            groupFooters = new ArrayList<RSAPIEdgeElementPosition>();
        }
        addElementPositionToOrderedList(aFooter, groupFooters);
    }

    /**
     * A null position list is reported as 0; the source ordinal and the three context lists are
     * left out.
     */
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("parentRowsetId=");
    	sb.append(this.parentRowsetId);
    	sb.append(" parentName=");
    	sb.append(this.getParentName());
    	sb.append(" groupHeaders=");
    	if (getGroupHeaders() == null) {
    		sb.append(0);
    	} else {
    		sb.append(getGroupHeaders().size());
    	}    
    	sb.append(" groupBody=");
    	if (getGroupBodyDataItemRefs() == null) {
    		sb.append(0);
    	} else {
    		sb.append(getGroupBodyDataItemRefs().size());
    	}
    	sb.append(" groupFooters=");
    	if (getGroupFooters() == null) {
    		sb.append(0);
    	} else {
    		sb.append(getGroupFooters().size());
    	}
    	return sb.toString();
    }
}
