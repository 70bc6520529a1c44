package org.apache.hadoop.fs;

import org.apache.hadoop.fs.permission.FsPermission;

/**
 * Reaches the protected setters of {@link FileStatus} from outside its package: it stands in
 * FileStatus's package so that the flint file systems can rewrite the owner, group and
 * permission of a status they hand on.
 */
public final class FileStatusDefiler {
    /**
     * Only static helpers, so the class is never instantiated.
     */
    private FileStatusDefiler() { }

    /**
     * Changes the given status in place, so every holder of that object sees the new value.
     */
    public static void setOwner(FileStatus status, String owner) {
        status.setOwner(owner);
    }

    public static void setGroup(FileStatus status, String group) {
        status.setGroup(group);
    }

    public static void setPermission(FileStatus status, FsPermission permission) {
        status.setPermission(permission);
    }
}
