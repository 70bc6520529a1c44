/*
 * Declares an empty interface, leaving implementers no members to supply.
 */
package com.norbevia.xqe.runtree.olap.mdx.security;

public interface IUserSecurityContext
{
}
