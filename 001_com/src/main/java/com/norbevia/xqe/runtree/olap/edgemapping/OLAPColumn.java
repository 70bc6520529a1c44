/*
 * A column type that takes all its behaviour from AbstractOLAPColumn.
 */
package com.norbevia.xqe.runtree.olap.edgemapping;

public class OLAPColumn extends AbstractOLAPColumn {
}
