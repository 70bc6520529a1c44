/*
 * MetadataInfo holds one dataset's store id, uploaded file name and upload time, plus two Parquet
 * absolute paths that are set later through setters. toJSONString writes these five values under
 * the key constants, and fromJSON reads them back. fromJSON returns an object only when every
 * string value is non-empty and the timestamp parses. Any failure it catches is logged as a
 * warning and turned into a null result. The input stream is closed quietly once parsing has been
 * tried.
 */
package com.norbevia.xqe.util.datasets;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.OrderedJSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

import org.apache.commons.io.IOUtils;

/**
 * A simple holder for metadata information related to dataset management
 * (i.e. PQ conversion to persist). This information will be persisted as JSON on
 * permanent storage (i.e. metadataInfo.json).
 */
public class MetadataInfo {

    /**
     * These keys are shared by toJSONString and fromJSON, so changing one makes files already
     * written under the old key unreadable.
     */
    public static final String STORE_ID_KEY = "storeID";
    public static final String UPLOADED_FILE_NAME_KEY = "uploadedFileName";
    public static final String UPLOADED_FILE_TIMESTAMP_KEY = "uploadedFileTimestamp";
    public static final String CA_ABSOLUTE_PATH_KEY = "caPQAbsolutePath";
    public static final String FLINT_ABSOLUTE_PATH_KEY = "flintPQAbsolutePath";

    private String storeID;
    private String uploadedFileName;
    /**
     * toJSONString calls toString on this value, so it must be non-null before serializing.
     */
    private LocalDateTime uploadedFileTimestamp;
    /**
     * Neither path is set by the constructor, yet fromJSON rejects a file in which either path is
     * missing or empty.
     */
    private String caPQAbsolutePath;
    private String flintPQAbsolutePath;

    private static final XQELogger LOGGER =
            XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "DatasetManager", LogLevel.WARN);

    public MetadataInfo(final String theStoreId, final String theUploadedFileName,
                        final LocalDateTime theUploadedFileTimestamp) {
        this.setStoreID(theStoreId);
        uploadedFileName = theUploadedFileName;
        uploadedFileTimestamp = theUploadedFileTimestamp;
    }

    public String getStoreID() {
        return storeID;
    }

    public void setStoreID(String providedStoreID) {
        storeID = providedStoreID;
    }

    public String getUploadedFileName() {
        return uploadedFileName;
    }

    public void setUploadedFileName(final String providedUploadedFileName) {
        uploadedFileName = providedUploadedFileName;
    }

    public LocalDateTime getUploadedFileTimestamp() {
        return uploadedFileTimestamp;
    }

    public void setUploadedFileTimestamp(final LocalDateTime providedUploadedFileTimestamp) {
        uploadedFileTimestamp = providedUploadedFileTimestamp;
    }

    public String getCAPQAbsolutePath() {
        return caPQAbsolutePath;
    }

    public void setCAPQAbsolutePath(final String providedCAPQAbsolutePath) {
        caPQAbsolutePath = providedCAPQAbsolutePath;
    }

    public String getFlintPQAbsolutePath() {
        return flintPQAbsolutePath;
    }

    public void setFlintPQAbsolutePath(final String providedFlintPQAbsolutePath) {
        flintPQAbsolutePath = providedFlintPQAbsolutePath;
    }

    /**
     * Given the input stream from a metadataInfo.json file, return a MetadataInfo object.
     *
     * @param in  Input stream will be closed
     *
     * @return MetadataInfo object or null if parsing failed.
     */
    public static MetadataInfo fromJSON(final InputStream in) {
        MetadataInfo result = null;
        // A null stream returns null at once, with nothing logged and nothing to close.
        if (in == null)
            return result;

        try {
            // Each value fetched below is cast to String, so a non-string JSON value throws
            // ClassCastException, which none of the catch blocks handle.
            OrderedJSONObject metaInfo = (OrderedJSONObject) JSON.parse(in, true);
            String storeId = (String) metaInfo.get(STORE_ID_KEY);
            String uploadedFileName = (String) metaInfo.get(UPLOADED_FILE_NAME_KEY);
            // If the timestamp key is absent, parse receives null and throws NullPointerException,
            // which lands in that catch branch. Text not in ISO local date-time form throws
            // DateTimeParseException instead.
            LocalDateTime uploadedFileTimestamp =
                    LocalDateTime.parse((String) metaInfo.get(UPLOADED_FILE_TIMESTAMP_KEY));
            String caPQPath = (String) metaInfo.get(CA_ABSOLUTE_PATH_KEY);
            String flintPQPath = (String) metaInfo.get(FLINT_ABSOLUTE_PATH_KEY);

            // The timestamp has already been checked by the parse, so these checks cover only the
            // four strings. Only the first failing check's message reaches the
            // IllegalArgumentException log.
            if (storeId == null || storeId.isEmpty()) {
                throw new IllegalArgumentException("The storeID is null or empty.");
            }
            if (uploadedFileName == null || uploadedFileName.isEmpty()) {
                throw new IllegalArgumentException("The uploadedFileName is null or empty.");
            }
            if(caPQPath == null || caPQPath.isEmpty()) {
                throw new IllegalArgumentException("The caPQAbsolutePath is null or empty.");
            }
            if (flintPQPath == null || flintPQPath.isEmpty()) {
                throw new IllegalArgumentException("The flintPQAbsolutePath is null or empty.");
            }

            // Have all info need to create MetadataInfo object.
            result = new MetadataInfo(storeId, uploadedFileName, uploadedFileTimestamp);
            result.setCAPQAbsolutePath(caPQPath);
            result.setFlintPQAbsolutePath(flintPQPath);
        } catch (DateTimeParseException dtpe) {
            if (LOGGER.isOn(LogLevel.WARN)) {
                LOGGER.log("Corrupted value for key 'uploadedFileTimestamp' detected.", dtpe);
            }
            result = null;
        } catch (IllegalArgumentException iae) {
            if (LOGGER.isOn(LogLevel.WARN)) {
                LOGGER.log(iae);
            }
            result = null;
        } catch (NullPointerException ne) {
            if (LOGGER.isOn(LogLevel.WARN)) {
                LOGGER.log("The input stream provided is null", ne);
            }
            result = null;
        } catch (IOException ioe) {
            if (LOGGER.isOn(LogLevel.WARN)) {
                LOGGER.log("Cannot read the provided metadataInfo.json input stream.", ioe);
            }
            result = null;
        } finally {
            // This runs after success and after every caught failure, so the caller's stream is
            // closed in both cases.
            IOUtils.closeQuietly(in);
        }

        return result;
    }

    /**
     * Returns a string of JSON representing this object
     *
     * @return string representing JSON of this object
     */
    public String toJSONString() {
        OrderedJSONObject obj = new OrderedJSONObject();
        obj.put(STORE_ID_KEY, storeID);
        obj.put(UPLOADED_FILE_NAME_KEY, uploadedFileName);
        // LocalDateTime.toString gives the ISO form that LocalDateTime.parse in fromJSON accepts,
        // so a non-null timestamp round-trips.
        obj.put(UPLOADED_FILE_TIMESTAMP_KEY, uploadedFileTimestamp.toString());
        obj.put(CA_ABSOLUTE_PATH_KEY, caPQAbsolutePath);
        obj.put(FLINT_ABSOLUTE_PATH_KEY, flintPQAbsolutePath);
        return obj.toString();
    }
}
