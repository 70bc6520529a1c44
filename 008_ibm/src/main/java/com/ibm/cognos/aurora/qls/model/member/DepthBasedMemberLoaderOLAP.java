package com.ibm.cognos.aurora.qls.model.member;

import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMember;

import java.util.Iterator;

/**
 * Strategy to load the members of a hierarchy within a range of depths
 */
public class DepthBasedMemberLoaderOLAP extends AbstractMembersLoaderOLAP {
    private final int start;
    private final int end;

    /**
     * 
     * @param hierarchy hierarchy
     * @param startDepth first depth to load
     * @param endDepth last depth to load (inclusive)
     */
    public DepthBasedMemberLoaderOLAP(IOlapHierarchy hierarchy,
            int startDepth, int endDepth) {
        super(hierarchy);
        this.start = startDepth;
        this.end = endDepth;
        // Rejects negative starts and empty or reversed ranges; equal depths load a single level.
        if(start >= 0 && end >= start)
            return;
        throw new IllegalStateException();
    }

    @Override
    public Iterator<IOlapMember> loadImpl() {
        // The second argument is a count of levels: depths 2 to 4 give 4-2+1 = 3.
        return physicalHierarchy.getLevelMembers(start, end-start+1).iterator();
    }
}
