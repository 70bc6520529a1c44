package com.ibm.cognos.aurora.api.model;

import java.util.Iterator;

/**
 * Reads a batch of members of a hierarchy as member records.
 */
public interface IMemberLoader
{
    Iterator<MemberRecord> load();
}
