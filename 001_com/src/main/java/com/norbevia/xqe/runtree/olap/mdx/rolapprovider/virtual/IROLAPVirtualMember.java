/*
 * Adds to the ROLAP member contract the source members, both as a Pair array and as an ordered
 * IMember array.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.util.Pair;

public interface IROLAPVirtualMember extends IROLAPMember
{
@Override
Pair[] getSourceMembers();
IMember[] getOrderedSourceMembers();

}
