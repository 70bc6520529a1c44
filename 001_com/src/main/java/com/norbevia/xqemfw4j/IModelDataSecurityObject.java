package com.norbevia.xqemfw4j;

import com.norbevia.xqe.metadata.IMetadata;

import java.util.List;

/**
 * Security object identifiers are exposed alongside the ordinary metadata of the object.
 */
public interface IModelDataSecurityObject extends IMetadata {

    /**
     * @return Returns the list of security object identifiers
     */
    public List<String> getSecurityObjects();
}
