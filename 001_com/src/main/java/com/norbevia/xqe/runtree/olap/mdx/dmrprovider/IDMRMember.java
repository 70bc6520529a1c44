/*
 * Member contract for DMR cubes: finds child members by business key value, holds named properties
 * and a v5 name, and registers children in a business-key map along with their index among
 * siblings.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;

public interface IDMRMember extends IMemberCubics
{
	IMember getChildMemberAsPerBusinessKeyValue(Value childMemberBusinessKeyValue);
	IMember searchChildMemberAsPerBusinessKeyValue(Value childMemberBusinessKeyValue);
    boolean hasProperty(String propertyName);
    void setProperty(String propertyName, Object propertyValue);
    String getV5Name();
    void setV5Name(String v5Name);
    @Override
    Value getBusinessKeyValue();
    void addChildToBusinessKeyMap(IDMRMember child);
    @Override
    void setIndexInParentsChildren(int index);
}
