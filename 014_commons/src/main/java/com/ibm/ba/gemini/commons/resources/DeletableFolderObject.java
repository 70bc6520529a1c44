package com.ibm.ba.gemini.commons.resources;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DeletableFolderObject allows for a FileObject (folder) to be enqueued with the DeleteOnShutdownHook
 */
public class DeletableFolderObject implements Deletable {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(DeletableFolderObject.class);
    private FileObject folderObject;

    /**
     * @param f - The folder object to delete
     */
    public DeletableFolderObject(FileObject f) {
        folderObject = f;
    }

    @Override
    public boolean delete() {
        boolean deleted = true;
        try {
            // AllFileSelector removes the folder together with everything under it, not only an
            // empty folder.
            folderObject.delete(new AllFileSelector());
        } catch (FileSystemException e) {
            // A partial failure can leave some children deleted and others not.
            LOGGER.debug("Could not delete {}", folderObject, e);
            deleted = false;
        }
        return deleted;
    }


}
