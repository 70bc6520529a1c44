/*
 * Loads one member together with its ancestors. It asks the hierarchy's cube for that member name
 * with the ANCESTORS and SELF tree operations and passes the resulting list's iterator to the base
 * loader, which converts each member into a record.
 */
package com.ibm.cognos.aurora.qls.model.member;

import com.ibm.cognos.aurora.api.model.physical.olap.IOlapCube;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMember;
import com.ibm.cognos.aurora.api.query.provider.dim.ETreeOp;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Strategy that fetches a given member and its ancestors
 */
public class MemberAndAncestorsLoader extends AbstractMembersLoaderOLAP {

    private final String mun;

    public MemberAndAncestorsLoader(IOlapHierarchy hierarchy, String memberName) {
        super(hierarchy);
        this.mun = memberName;
    }

    @Override
    public Iterator<IOlapMember> loadImpl() {
        IOlapCube cube = physicalHierarchy.getCube();
        // Combining both operations in one request returns the member and its ancestors in a
        // single list, and the records follow the order the cube returns.
        List<IOlapMember> members = cube.fetchMembers(mun, EnumSet.of(ETreeOp.ANCESTORS, ETreeOp.SELF));
        return members.iterator();
   }
}
