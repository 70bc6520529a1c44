/*
 * Holds members chosen from one hierarchy, storing a lone member directly and several as a list,
 * and takes the dimension from the first member's level. Accessors hand the members out as a raw
 * object, a list, the first member, or a list extended with the default member of the dimension's
 * default hierarchy. decomposeSelection returns the selection itself as a one-element list.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;

import java.util.ArrayList;
import java.util.List;

public class Selection {

    private Object members; // member or list of members representing a
    // selection of members from a single hierarchy

    private IDimension dimension;

    /**
     * A one-element list is unwrapped to its member, so isSlicer reports true for it; an empty
     * list is kept as a list and leaves dimension null.
     */
    Selection(List<IMember> mems) {
        if (mems.size() == 1)
            members = mems.get(0);
        else
            members = mems;

        if (!mems.isEmpty())
            dimension = mems.get(0).getLevel().getDimension();
    }

    Selection(IMember member) {
        members = member;
        dimension = member.getLevel().getDimension();
    }

    /**
     * Ignores the rule and gives the same result as the no-argument form.
     */
    protected List<Selection> decomposeSelection(AggregateCombinationRule rule) {
        return decomposeSelection();
    }

    int size() {
        if (members instanceof List<?>)
            return ((List<?>)members).size();
        else if (members instanceof IMember)
            return 1;
        else
            return 0;
    }

    @SuppressWarnings("unchecked")
    public List<IMember> getMembersList() {
        // Returns the stored list itself, so changes made by the caller change this selection; a
        // lone member gets a new list instead.
        if (members instanceof List<?>)
            return (List<IMember>)members;
        List<IMember> memsList = new ArrayList<IMember>();
        memsList.add((IMember)members);
        return memsList;
    }

    @SuppressWarnings("unchecked")
    public IMember getFirstMember() {
        if (members instanceof List<?>)
            return ((List<IMember>)members).get(0);
        return (IMember)members;
    }

    Object getMembers() {
        if (members instanceof List<?>)
            return (List<IMember>)members;
        return members;
    }

    @SuppressWarnings("unchecked")
    public List<IMember> getMembersListWithSummary() {
        // Works on a copy; for members A and B on a non-root level the result is A, B, then the
        // default member.
        if (members instanceof List<?>) {
            List<IMember> memsList = new ArrayList<IMember>((List<IMember>)members);
            IMember mem = memsList.get(0);
            if (!mem.getLevel().isRootLevel()) {
                memsList.add(
                        mem.getDimension().getDefaultHierarchy().getDefaultMember());
            }
            return memsList;
        }
        List<IMember> memsList = new ArrayList<IMember>();
        memsList.add((IMember)members);
        IMember mem = memsList.get(0);
        if (!mem.getLevel().isRootLevel()) {
            memsList.add(mem.getDimension().getDefaultHierarchy().getDefaultMember());
        }
        return memsList;
    }

    Object getMembersWithSummary() {
        return getMembersListWithSummary();
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toString() {
        String closingBracket = "]";
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // For members A and B the builder holds "[A, B, " before the trim, giving "[A, B]"; an
        // empty list gives "[]".
        if (members instanceof List<?>) {
            for (Object o : (List<?>)members) {
                sb.append(o).append(", ");
            }
            // strip the trailing separator, if any member was written
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        else {
            sb.append(members);
        }
        sb.append(closingBracket);
        return sb.toString();
    }

    public IDimension getDimension() {
        return dimension;
    }
    
    /**
     * True whenever a lone member is stored, including one built from a one-element list.
     */
    public boolean isSlicer(){
    	if(members instanceof List<?>)
    		return false;
    	else
    		return true;
    }

    protected List<Selection> decomposeSelection() {
    	List<Selection> selections = new ArrayList<Selection>(1);
    	selections.add(this);
    	return selections;
    }
}
