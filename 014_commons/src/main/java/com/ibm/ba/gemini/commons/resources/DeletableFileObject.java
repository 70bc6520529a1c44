/*
 * Deletes a Commons VFS file object and turns a FileSystemException into a false result, logged
 * only at debug level so the caller decides whether to warn.
 */
package com.ibm.ba.gemini.commons.resources;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DeletableFileObject allows for a FileObject to be enqueued with the DeleteOnShutdownHook
 */
public class DeletableFileObject implements Deletable {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(DeletableFileObject.class);
    private FileObject fileObject;

    public DeletableFileObject(FileObject fileObject) {
        super();
        this.fileObject = fileObject;
    }

    @Override
    public boolean delete() {
        boolean deleted = true;
        try {
            // Only an exception sets the result to false, so a file object that does not exist
            // still yields true.
            fileObject.delete();
        } catch (FileSystemException e) {
            LOGGER.debug("Could not delete {}", fileObject, e);
            deleted = false;
        }
        return deleted;
    }



}
