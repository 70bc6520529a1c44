/*
 * Folder node type with no members beyond EVirtualFolderNode.
 */
package com.ibm.datatools.dwe.emf.node;

public class EReferenceFolderNode extends EVirtualFolderNode {

}
