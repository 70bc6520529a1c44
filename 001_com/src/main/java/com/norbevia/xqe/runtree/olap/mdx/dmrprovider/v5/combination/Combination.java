/*
 * Holds one candidate query as an ordered list of Selections, together with a lazily built
 * dimension-to-level map and optional lowest-aggregation-level info. decomposeCombination splits a
 * combination into one copy per piece of a decomposed selection. Each piece takes the original
 * selection's position, so the selection order stays aligned across all copies.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination;

import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Combination {

    private List<Selection> selections;

    private Map<IDimension, ILevel> dimensionToLevelMap;
    
    private MDXLevelInfo lowestAggregationLevelInfo;

    Combination() {
        selections = new ArrayList<Selection>();
    }
    
    /**
     * Keeps the caller's list itself, so later addSelection calls also change that list.
     */
    Combination(List<Selection> sels) {
        selections = sels;        
    }

    /**
     * Shallow copy: it creates a new list that holds the same Selection objects, and it always
     * returns a plain Combination.
     */
    public Combination copy() {
        Combination copy = new Combination();
        for (Selection sel : selections) {
            copy.addSelection(sel);
        }
        return copy;
    }

    public void addSelection(Selection selection) {
        selections.add(selection);
    }

    public List<Object> getSelectionList() {
        List<Object> list = new ArrayList<Object>();
        for (Selection sel : selections) {
            list.add(sel.getMembers());
        }
        return list;
    }
    
    public List<Object> getSelectionListWithSummary() {
        List<Object> list = new ArrayList<Object>();
        for (Selection sel : selections) {
            list.add(sel.getMembersWithSummary());
        }
        return list;
    }
    
    public List<Selection> getSelections() {
        return selections;
    }

    public String toString() {
        return selections.toString();
    }

    /**
     * One piece returns this combination unchanged. Otherwise there is one copy per piece, each
     * with s replaced by its piece; for example, three pieces give three combinations.
     */
    List<Combination> decomposeCombination(Selection s) {
        List<Selection> selFromSplit = s.decomposeSelection();
        int combCount = selFromSplit.size();
        List<Combination> toReturn = new ArrayList<Combination>(combCount);
        if (combCount == 1) {
            toReturn.add(this);
            return toReturn;
        }
        for (int i = 0; i < combCount; i++) {
            toReturn.add(this.copy());
        }
        for (int i = 0; i < selFromSplit.size(); i++) {
            Combination combination = toReturn.get(i);
            combination.replaceSelection(s, selFromSplit.get(i));

        }
        return toReturn;
    }

    /**
     * replaces the same member set on the same axis
     * 
     * @param s the selection to replace
     * @param replacement the selection put in its place
     */
    private void replaceSelection(Selection s, Selection replacement) {
        // indexOf relies on Selection equality; remove followed by add at the same index keeps the
        // position.
        int index = selections.indexOf(s);
        selections.remove(index);
        selections.add(index, replacement);
    }

    
    /**
     * Returns the members of the first MeasureSelection, or a new empty list when there is none.
     */
    public List<IMember> getMeasures() {
        for (Selection sel : getSelections()) {
            if (sel instanceof MeasureSelection) {
                return sel.getMembersList();
            }
        }
        return new ArrayList<IMember>();
    }
    
    public boolean hasMeasures() {
        for (Selection sel : getSelections()) {
            if (sel instanceof MeasureSelection) {
                return true;
            }
        }
        return false;
    }
    
    public MeasureSelection getMeasureSelection() {
        for (Selection sel : getSelections()) {
            if (sel instanceof MeasureSelection) {
                return (MeasureSelection)sel;
            }
        }
        return null;
    }
    
    public Map<IDimension, ILevel> getDimensionToLevelMap() {
        // Built on the first call and cached; selections added later do not update it. The
        // measures dimension is skipped. Each dimension maps to its first member's level, and a
        // later selection on the same dimension overwrites an earlier one.
        if (dimensionToLevelMap != null) {
            return dimensionToLevelMap;
        }

        dimensionToLevelMap = new HashMap<IDimension, ILevel>();
        for (Selection sel : getSelections()) {
            IMember mem = sel.getFirstMember();
            IDimension dim = sel.getDimension();
            if (! dim.isMeasuresDimension()) {
                ILevel level = mem.getLevel();
                 dimensionToLevelMap.put(dim, level);
            }
        }
        return dimensionToLevelMap;
    }
    
    public MDXLevelInfo getLowestAggregationLevelInfo()
    {
        return lowestAggregationLevelInfo;
    }
    
    public void setLowestAggregationLevelInfo(MDXLevelInfo levelInfo)
    {
        lowestAggregationLevelInfo = levelInfo;
    }
    
    /**
     * Transform Combination object to array of IMember[].
     * @param cubeHiers hierarchies of the cube, one row per hierarchy
     * @return the members of each selection
     */
    public IMember[][] getSelectionAsArray(final IHierarchy[] cubeHiers){
        // Rows follow selection order rather than hierarchy order, and only the length of
        // cubeHiers is used. Rows beyond the number of selections stay null.
        IMember[][] selectionsOfTheCombination = new IMember[cubeHiers.length][];
        
        int i=0;
        for (Selection aSelection : getSelections() ){
            List<IMember> aSelectionMemberSet = aSelection.getMembersList();
            selectionsOfTheCombination[i] = aSelectionMemberSet.toArray(new IMember[aSelectionMemberSet.size()]);
            i++;
        }    

        return selectionsOfTheCombination;
    }
}
