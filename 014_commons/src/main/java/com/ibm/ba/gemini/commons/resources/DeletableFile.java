/*
 * Deletes a local file through java.nio and reports failure as false rather than as an exception,
 * so a queue of deletables can log the failure and go on.
 */
package com.ibm.ba.gemini.commons.resources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A deletable file allows for a file to be enqueued with the DeleteOnShutdownHook
 *
 */
public class DeletableFile implements Deletable {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(DeletableFile.class); 
    private File file;
    
    
    public DeletableFile(File file) {
        super();
        this.file = file;
    }


    @Override
    public boolean delete() {
        boolean deleted = true;
        try {
            // A file that is already gone still counts as deleted; a non-empty directory or an I/O
            // error lands in the catch.
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            LOGGER.debug("Could not delete {}", file, e);
            deleted = false;
        }
        return deleted;
    }

    
    
}
