package com.ibm.cognos.aurora.qls.model.member;

import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMember;

import java.util.Iterator;

/**
 * A means to return all members of a hierarchy (with no special order). 
 */
public class HierarchyMemberLoaderOLAP extends AbstractMembersLoaderOLAP {
    
    public HierarchyMemberLoaderOLAP(IOlapHierarchy hierarchy) {
        super(hierarchy);
    }

    @Override
    public Iterator<IOlapMember> loadImpl() {
        // Order is whatever the hierarchy returns; no sorting is applied here.
        return physicalHierarchy.getMembers().iterator();
    }
}
