package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Information about the default convergence level for a dimension/hierarchy.
 * 
 */
public class ROLAPMetaDefaultConvergenceLevel extends ROLAPMetaObject {
}
