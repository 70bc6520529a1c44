package com.ibm.cognos.aurora.qls.model.member;

import com.ibm.cognos.aurora.api.model.physical.olap.IOlapCube;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMember;
import com.ibm.cognos.aurora.api.query.provider.dim.ETreeOp;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * A strategy to load children members in an OLAP database, given a context object
 */
public class ChildMembersLoaderOLAP extends AbstractMembersLoaderOLAP {
    private final String mun;

    /**
     * 
     * @param hierarchy hierarchy
     * @param memberName member of which we need children
     */
    public ChildMembersLoaderOLAP(IOlapHierarchy hierarchy, String memberName) {
        super(hierarchy);
        this.mun = memberName;
    }

    @Override
    public Iterator<IOlapMember> loadImpl() {
        IOlapCube cube = physicalHierarchy.getCube();
        // Only the direct children of the named member are requested, not deeper descendants.
        List<IOlapMember> children = cube.fetchMembers(mun, EnumSet.of(ETreeOp.CHILDREN));
        // When the member has no children the iterator is simply empty.
        return children.iterator();
    }
}
