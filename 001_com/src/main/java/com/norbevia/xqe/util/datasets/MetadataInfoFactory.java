package com.norbevia.xqe.util.datasets;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Holds utility methods for metadataInfo.json related activities. Read/writing
 * of metadataInfo.json on permanent storage.
 */
@SuppressWarnings({"nls"})
public abstract class MetadataInfoFactory {

    // Names related to metadata
    public static final String MD_FILE_NAME = "metadataInfo.json";
    public static final String SUCCESS_FILE_NAME = "_SUCCESS";
    public static final String PATH_SEPARATOR = "/";
    public static final DateFormat DATE_FORMAT_UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static {
        DATE_FORMAT_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final XQELogger LOGGER =
            XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "DatasetManager", LogLevel.WARN);

    private MetadataInfoFactory() {
    }

    /**
     * Reads a metadataInfo.json (i.e. MD_FILE_NAME) and returns the corresponding MetadataInfo object.
     * If there is an error in reading, returns null and the 'metadata' directory will be purged.
     *
     * @param metadataDir    the metadata directory to do the reading
     *
     * @return MetadataInfo object or null if error reading metadata
     */
    public static MetadataInfo readMetadataInfo(final String metadataDir) {
        MetadataInfo result = null;
        // Both the JSON file and the _SUCCESS marker must exist. Without the marker the JSON file
        // is not read.
        File successF = new File(metadataDir + PATH_SEPARATOR + SUCCESS_FILE_NAME);
        File metaInfoF = new File(metadataDir + PATH_SEPARATOR + MD_FILE_NAME);

        if (successF.exists() && metaInfoF.exists()) {
            InputStream metaInfoStream = null;
            try {
                metaInfoStream = new FileInputStream(metaInfoF);
                result = MetadataInfo.fromJSON(metaInfoStream);
            } catch (FileNotFoundException fe) {
                if (LOGGER.isOn(LogLevel.WARN)) {
                    LOGGER.log("Cannot read metadataInfo.json file.", fe);
                }
            } finally {
                IOUtils.closeQuietly(metaInfoStream);
            }
        }

        // In case of an error parsing the metadata, destroy everything because it cannot be trusted
        if (result == null) {
            // A null result for any reason, including missing files, deletes the whole metadata
            // directory. A failure to delete it is only logged.
            try {
                FileUtils.deleteDirectory(new File(metadataDir));
            } catch (IOException ioe) {
                if (LOGGER.isOn(LogLevel.WARN)) {
                    LOGGER.log("Deleting metadata directory due to corrupt contents during READ operation failed.", ioe);
                }
            }
        }

        return result;
    }

    /**
     * Persists the mdInfo object to the metadata directory.
     * metadataInfo.json contains the information of the provided MetadataInfo object,
     * and a _SUCCESS file marks a completed write.
     *
     * @param metadataDir  the directory where the metadata will be persisted
     * @param mdInfo      MetadataInfo object
     *
     * @return true if the metadata was written and the _SUCCESS file was created; else false.
     */
    public static boolean persistMetadataInfoToLocalFS(final String metadataDir, final MetadataInfo mdInfo) {
        boolean result = false;

        // Create metadata directory if it does not exist.
        File mdDirectory = new File(metadataDir);
        if (!mdDirectory.exists()) {
            // The result of mkdirs is not checked. If the directory is still missing, the later
            // write fails with an IOException, which is caught below.
            mdDirectory.mkdirs();
        }

        File successF = new File(metadataDir + PATH_SEPARATOR + SUCCESS_FILE_NAME);
        File metaInfoF = new File(metadataDir + PATH_SEPARATOR + MD_FILE_NAME);

        BufferedWriter writer = null;
        try {
            // Force-Delete existing metadata info
            if (successF.exists()) {
                FileDeleteStrategy.FORCE.delete(successF);
            }
            if (metaInfoF.exists()) {
                FileDeleteStrategy.FORCE.delete(metaInfoF);
            }

            writer = Files.newBufferedWriter(metaInfoF.toPath());
            writer.write(mdInfo.toJSONString());
            writer.close();
            // Returns false if the marker already exists or if any step above throws an
            // IOException.
            result = successF.createNewFile();
        } catch (IOException ioe) {
            if (LOGGER.isOn(LogLevel.WARN)) {
                LOGGER.log("Deleting contents of metadata directory during PERSIST operation failed.", ioe);
            }
        } finally {
            IOUtils.closeQuietly(writer);
        }

        return result;
    }
}
