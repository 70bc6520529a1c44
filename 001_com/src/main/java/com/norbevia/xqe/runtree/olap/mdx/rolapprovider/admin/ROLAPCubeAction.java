/*
 * Six named actions that can be applied to a cube.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

public enum ROLAPCubeAction
{
    QUERY,
    REFRESH_DATA_CACHE,
    REFRESH_MEMBER_CACHE,
    REFRESH_SECURITY,
    START,
    STOP
}
