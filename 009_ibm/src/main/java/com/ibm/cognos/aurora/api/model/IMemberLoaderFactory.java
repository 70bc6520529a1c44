package com.ibm.cognos.aurora.api.model;

/**
 * Makes the member loaders of one hierarchy: all members, those between two depths, the roots, one
 * member, or the children of a member.
 */
public interface IMemberLoaderFactory
{
    IMemberLoader createHierarchyMembersLoader();

    IMemberLoader createHierarchyMembersLoader(int startDepth, int endDepth);

    IMemberLoader createRootMembersLoader();

    IMemberLoader createMemberLoader(String uniqueName);

    IMemberLoader createChildMembersLoader(IMember aMember);
}
