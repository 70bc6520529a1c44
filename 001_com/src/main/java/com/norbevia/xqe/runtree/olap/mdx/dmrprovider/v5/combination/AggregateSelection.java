package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;

import java.util.ArrayList;
import java.util.List;

public class AggregateSelection extends Selection {
    
    private AggregateCombinationRule aggRule = null;

    //TODO: only need to pass in mems !
    AggregateSelection(List<IMember> mems, IDimension dim) {
        super(mems);
    }
    
    /**
     * Returns an empty list when the rule does not cover this dimension. Otherwise each non-leaf
     * member gets its own selection, while all leaf members share one selection placed last.
     */
    protected List<Selection> decomposeSelection(AggregateCombinationRule rule) {
        if (!rule.containsDimension(this.getDimension()))
        {
            return new ArrayList<Selection>();
        }
        List<Selection> selections = new ArrayList<Selection>(size());
        List<IMember> leafLevelMembers = new ArrayList<IMember>();
        for (IMember m : this.getMembersList()) {
            // add all members that are not from the last level as a new selection
            if (!m.getLevel().isLeafLevel()) {
                selections.add(new Selection(m));
            } else {
                // add 'last-level members' in a separate selection
                leafLevelMembers.add(m);
            }
        }
        if (!leafLevelMembers.isEmpty()) {
            selections.add(new Selection(leafLevelMembers));
        }

        return selections;
    }
    
    public AggregateCombinationRule getRule()
    {
        return aggRule;
    }
    
    public void setRule(AggregateCombinationRule rule)
    {
        aggRule = rule;
    }

}
