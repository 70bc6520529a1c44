/*
 * A metadata object that identifies itself as a folder and inherits all of its other behaviour
 * from Metadata.
 */
package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.metadata.IFolder;
import com.norbevia.xqe.metadata.MetadataType;

public class Folder extends Metadata implements IFolder
{
  static final long serialVersionUID = 7647274105530911872L;

  public Folder()
  {
  }

  public MetadataType getObjectType() {
    return MetadataType.FOLDER;
  }
}
