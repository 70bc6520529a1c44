/*
 * Folder of hierarchies that adds nothing to MFWFolder beyond being its own type.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

public class MFWHierarchyFolder extends MFWFolder {

    
    MFWHierarchyFolder(MFWMetadataConnection mfwConnection,
            MFWMultiRequestHandle[] mfwHandles) {
        super(mfwConnection, mfwHandles);
    }
}
