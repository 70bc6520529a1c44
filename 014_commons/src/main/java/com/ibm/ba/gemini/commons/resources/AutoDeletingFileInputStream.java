package com.ibm.ba.gemini.commons.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URI;

/**
 * AutoDeletingFileInputStream is an AutoDeletingInputStream over a file that will try and delete
 * the file backing it when the stream is closed.
 *
 */
public class AutoDeletingFileInputStream extends AutoDeletingInputStream {

    /**
     * Constructor
     * @param file - The underlying file. The constructor creates the files input stream.
     * @throws FileNotFoundException if the underlying file does not exist
     */
    public AutoDeletingFileInputStream(File file) throws FileNotFoundException {
        // The FileInputStream is opened before the super call, so a missing file throws before any
        // deletion hook exists.
        super(new FileInputStream(file), new DeletableFile(file));
    }
    
    /**
     * Constructor
     * @param uri - The underlying file. The constructor creates the files input stream.
     * @throws FileNotFoundException if the underlying file does not exist
     */
    public AutoDeletingFileInputStream(URI uri) throws FileNotFoundException {
        // Only file URIs are accepted; other schemes make File reject the URI.
        this(new File(uri));
    }
}
