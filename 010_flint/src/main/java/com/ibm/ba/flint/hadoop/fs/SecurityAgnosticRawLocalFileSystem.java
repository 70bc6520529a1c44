package com.ibm.ba.flint.hadoop.fs;

import java.io.IOException;

import org.apache.hadoop.fs.FSLinkResolver;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileStatusDefiler;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * Local filesystem that reports a fixed owner, group and default permissions for every status it
 * returns, and ignores permission changes.
 */
public class SecurityAgnosticRawLocalFileSystem extends RawLocalFileSystem {

    private static void setDummyPermissions(FileStatus status) {
        FileStatusDefiler.setOwner(status, "nobody");
        FileStatusDefiler.setGroup(status, "nobody");
        if (status.isDirectory()) {
            FileStatusDefiler.setPermission(status, FsPermission.getDirDefault());
        } else {
            FileStatusDefiler.setPermission(status, FsPermission.getFileDefault());
        }
    }

    @Override
    public void setPermission(Path p, FsPermission permission) {
        // Do nothing (pretend it succeeded).
    }

    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        FileStatus status = super.getFileStatus(f);
        setDummyPermissions(status);
        return status;
    }

    /*
     * Resolves symlinks to fully qualified paths and applies dummy permissions.
     */
    @Override
    public FileStatus getFileLinkStatus(final Path f) throws IOException {
        // The status comes from getFileLinkStatus, and any symlink target is qualified against this
        // filesystem's URI before the fixed owner, group and permissions are applied.
        FileStatus status = super.getFileLinkStatus(f);
        if (status.isSymlink()) {
            Path targetQual = FSLinkResolver.qualifySymlinkTarget(this.getUri(),
                    status.getPath(), status.getSymlink());
            status.setSymlink(targetQual);
        }
        setDummyPermissions(status);
        return status;
    }

    @Override
    public FileStatus[] listStatus(Path f) throws IOException {
        FileStatus[] list = super.listStatus(f);
        // Each returned status is changed in place before the array is handed back.
        for (FileStatus fileStatus : list) {
            setDummyPermissions(fileStatus);
        }
        return list;
    }
}
