/*
 * Turns OLAP members into MemberRecord values through a template: load() stores the iterator that
 * the subclass's loadImpl() returns and hands back this object as the record iterator. Each next()
 * copies one member's unique name, caption, parent name, level number as depth, children
 * cardinality and ordinal into a single shared record. A record is therefore overwritten by the
 * following call, and callers must copy it to keep it. hasNext() and next() need load() to have
 * run first.
 */
package com.ibm.cognos.aurora.qls.model.member;

import com.ibm.cognos.aurora.api.model.IMemberLoader;
import com.ibm.cognos.aurora.api.model.MemberRecord;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapLevel;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMember;

import java.util.Iterator;

/**
 * Strategy pattern defining operations to load members from an OLAP model
 */
public abstract class AbstractMembersLoaderOLAP implements IMemberLoader, Iterator<MemberRecord> {
    /**
     * A non-thread-safe member factory that allocates memory only for a single record.
     */
    private final MemberRecord currentRecord = new MemberRecord();
    protected final IOlapHierarchy physicalHierarchy;
    
    /**
     * Stays null until load(), so iterating before load() fails with a NullPointerException.
     */
    private Iterator<IOlapMember> memberIterator;

    public AbstractMembersLoaderOLAP(IOlapHierarchy hierarchy) {
        this.physicalHierarchy = hierarchy;
    }
    
    @Override
    final public boolean hasNext() {
        return memberIterator.hasNext();
    }

    @Override
    final public MemberRecord next() {
        IOlapMember olapMember = memberIterator.next();
        IOlapLevel currentLevel = olapMember.getLevel();
        currentRecord.setMemberUniqueName(olapMember.getUniqueName());
        currentRecord.setCaption(olapMember.getCaption());
        currentRecord.setParentUniqueName(olapMember.getParentUniqueName());
        currentRecord.setDepth(currentLevel.getLevelNumber());
        currentRecord.setChildrenCardinality(olapMember.getChildrenCardinality());
        currentRecord.setOrdinal(olapMember.getOrdinal());
        return currentRecord;
    }
    
    @Override
    final public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    final public Iterator<MemberRecord> load() {
        // Calling load() again replaces the iterator with a fresh loadImpl() result and restarts
        // iteration.
        memberIterator = loadImpl();
        return this;
    }
    
    abstract public Iterator<IOlapMember> loadImpl();
}
