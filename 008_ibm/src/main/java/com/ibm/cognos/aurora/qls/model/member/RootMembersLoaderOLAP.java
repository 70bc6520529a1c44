/*
 * Supplies the root members of an OLAP hierarchy to the base loader by returning an iterator over
 * the physical hierarchy's roots.
 */
package com.ibm.cognos.aurora.qls.model.member;

import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMember;

import java.util.Iterator;

public class RootMembersLoaderOLAP extends AbstractMembersLoaderOLAP {
    
    public RootMembersLoaderOLAP(IOlapHierarchy hierarchy) {
        super(hierarchy);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<IOlapMember> loadImpl() {
        // physicalHierarchy is inherited from AbstractMembersLoaderOLAP and set by the super
        // constructor.
        return physicalHierarchy.getRootMembers().iterator();      
    }
    
}
