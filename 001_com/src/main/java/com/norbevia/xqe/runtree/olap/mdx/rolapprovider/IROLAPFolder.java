/*
 * Declares a metadata folder tree within a ROLAP cube: children are general metadata items, found
 * by name, and any child can be traced back to its enclosing folder.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.metadata.IFolder;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.ILocalizedString;

import java.util.List;

public interface IROLAPFolder extends IFolder
{
    List<IMetadata> getChildren();

    IMetadata findChild(String name);

    IROLAPFolder findParent(IMetadata child);

    IROLAPFolder getParent();

    IROLAPCube getCube();

    ILocalizedString getLocalizedCaption();

    /**
     * Takes a security manager and yields the folder view to use under it.
     */
    IROLAPFolder applySecurity(SecurityManagerInterface aSecurityManager);
    
    boolean isVisible();

}
