package com.ibm.ba.gemini.commons.resources;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * AutoDeletingInputStream is an input stream over a resource that deletes the resource when the
 * stream is closed. The resource is deleted once, after the underlying stream is closed, even if
 * closing it fails.
 */
public class AutoDeletingInputStream extends FilterInputStream {
    private final Deletable deletable;
    private boolean closed = false;

    /**
     * @param in the stream reading the resource
     * @param deletable the resource to delete on close
     */
    public AutoDeletingInputStream(InputStream in, Deletable deletable) {
        super(in);
        this.deletable = deletable;
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing, so the resource is never deleted twice.
        if (closed) {
            return;
        }
        // Set before closing, so a failed close is neither retried nor followed by a second
        // delete.
        closed = true;
        try {
            super.close();
        } finally {
            // In finally so a failing close still deletes; if delete throws, its exception
            // replaces the one from close.
            deletable.delete();
        }
    }
}
