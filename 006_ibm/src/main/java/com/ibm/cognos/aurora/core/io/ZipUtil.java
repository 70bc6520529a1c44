/*
 * Moves directory trees to and from zip archives through one shared copy helper. zipDirectory
 * walks the tree recursively, naming each entry by its path under the root with "/" separators;
 * unzip writes each entry under a target directory after checking that its canonical path stays
 * inside it. Every stream is closed in a finally block, so a failing copy still releases its
 * files.
 */
package com.ibm.cognos.aurora.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs a directory tree into a zip archive and unpacks one into a directory.
 */
public final class ZipUtil
{
    /**
     * Size of the buffer allocated for each copy call.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private ZipUtil()
    {
    }

    /**
     * Writes the files under the directory into the archive, with paths relative to it.
     */
    public static void zipDirectory(File dir, File archive) throws IOException
    {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive));
        try
        {
            // The empty prefix names top-level children "name" and nested ones "sub/name".
            addDirectory(zos, dir, "");
        }
        finally
        {
            zos.close();
        }
    }

    private static void addDirectory(ZipOutputStream zos, File dir, String path) throws IOException
    {
        // listFiles gives null when dir is not a directory or cannot be listed; such a directory
        // adds no entries.
        File[] children = dir.listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            String name = path + child.getName();
            if (child.isDirectory())
            {
                // Directory entries end in "/", which is how ZipEntry.isDirectory recognises them
                // when unpacking; empty directories are kept this way.
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
                addDirectory(zos, child, name + "/");
            }
            else
            {
                zos.putNextEntry(new ZipEntry(name));
                InputStream in = new FileInputStream(child);
                try
                {
                    copy(in, zos);
                }
                finally
                {
                    in.close();
                }
                zos.closeEntry();
            }
        }
    }

    /**
     * Writes the entries of the archive under the directory; an entry whose path would leave the
     * directory is refused.
     */
    public static void unzip(File archive, File dir) throws IOException
    {
        // The trailing separator makes the prefix test pass only for paths inside dir, so a
        // sibling such as "out2" does not pass for "out".
        String root = dir.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(new FileInputStream(archive));
        try
        {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry())
            {
                File target = new File(dir, e.getName());
                // Canonical paths resolve ".." segments before the comparison, so an entry such as
                // "../x" is refused with IOException.
                if (!target.getCanonicalPath().startsWith(root))
                {
                    throw new IOException("Zip entry outside the target directory: " + e.getName());
                }
                if (e.isDirectory())
                {
                    target.mkdirs();
                }
                else
                {
                    // Parents are made here because an archive need not list directory entries
                    // before their files.
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try
                    {
                        copy(zis, out);
                    }
                    finally
                    {
                        out.close();
                    }
                }
                zis.closeEntry();
            }
        }
        finally
        {
            zis.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[BUFFER_SIZE];
        // Reads until -1 marks the end of the stream or current zip entry; closing either stream
        // is left to the caller.
        for (int n = in.read(buf); n >= 0; n = in.read(buf))
        {
            out.write(buf, 0, n);
        }
    }
}
