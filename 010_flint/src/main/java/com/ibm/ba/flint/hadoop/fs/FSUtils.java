/*
 * Static helpers on a Hadoop FileSystem for saving a list of ByteBuffers to one file and for
 * deleting paths or a directory's contents. The throwing variants pass IOException on, while the
 * quiet ones log a warning and return false instead. cleanDirectory and cleanDirectoryQuietly call
 * delete and deleteQuietly on each listed child.
 */
package com.ibm.ba.flint.hadoop.fs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FSUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FSUtils.class);

    private FSUtils() {
    }

    /**
     * Each buffer is drained from its position to its limit in list order. The stream is closed by
     * try-with-resources even if a write fails, and the total is logged only on success.
     */
    public static long saveToFile(FileSystem fs, Path path, List<ByteBuffer> buffers, boolean overwrite) throws IOException {
        long bytesWritten = 0;
        try (FSDataOutputStream out = fs.create(path, overwrite)) {
            for (ByteBuffer buf : buffers) {
                bytesWritten += copyToStream(buf, out);
            }
        }
        LOGGER.debug("Saved {} bytes to file: {}", bytesWritten, path);
        return bytesWritten;
    }

    public static boolean delete(FileSystem fs, Path path, boolean recursive) throws IOException {
        LOGGER.debug("Deleting path (recursive:{}): {}", recursive, path);
        // A missing path returns false with a warning instead of reaching fs.delete.
        if (fs.exists(path)) {
            return fs.delete(path, recursive);
        }
        LOGGER.warn("Path does not exist: {}", path);
        return false;
    }

    public static boolean deleteQuietly(FileSystem fs, Path path, boolean recursive) {
        try {
            return delete(fs, path, recursive);
        } catch (IOException ex) {
            LOGGER.warn("Failed to delete path (recursive:{}): {}", recursive, path, ex);
            return false;
        }
    }

    public static boolean cleanDirectory(FileSystem fs, Path dir) throws IOException {
        LOGGER.debug("Cleaning directory: {}", dir);
        // Stops at the first child whose deletion returns false, leaving earlier deletions in
        // place.
        for (FileStatus stat : fs.listStatus(dir)) {
            if (!delete(fs, stat.getPath(), true)) {
                return false;
            }
        }
        return true;
    }

    public static boolean cleanDirectoryQuietly(FileSystem fs, Path dir) {
        LOGGER.debug("Cleaning directory: {}", dir);
        boolean result = true;
        try {
            if (fs.exists(dir)) {
                for (FileStatus stat : fs.listStatus(dir)) {
                    // &= keeps going after a failed child so every child is attempted; a missing
                    // directory or a listing failure gives false.
                    result &= deleteQuietly(fs, stat.getPath(), true);
                }
            } else {
                result = false;
            }
        } catch (IOException ex) {
            LOGGER.warn("Failed to clean directory: {}", dir, ex);
            result = false;
        }
        return result;
    }

    private static long copyToStream(ByteBuffer buf, OutputStream out) throws IOException {
        byte[] copyBuf = null;
        long bytesWritten = 0;
        while (buf.hasRemaining()) {
            if (buf.hasArray()) {
                int len = buf.remaining();
                // arrayOffset plus position finds the first unread byte even for a sliced buffer,
                // and the position is moved to the limit by hand because writing the array leaves
                // the buffer untouched.
                out.write(buf.array(), buf.arrayOffset() + buf.position(), len);
                buf.position(buf.position() + len);
                bytesWritten += len;
            } else {
                if (null == copyBuf) {
                    // Allocate new buffer on-demand (only if needed).
                    copyBuf = new byte[8192];
                }
                // Buffers without an accessible array go through an 8192-byte scratch array, so
                // 20000 bytes are written as 8192, 8192 and 3616.
                int len = Math.min(copyBuf.length, buf.remaining());
                buf.get(copyBuf, 0, len);
                out.write(copyBuf, 0, len);
                bytesWritten += len;
            }
        }
        return bytesWritten;
    }
}
